package com.caldavia.Database;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldavia.crypto.ByteCodec;

import java.security.SecureRandom;

/**
 * Per-install seed for the device signature (DeviceIdentity.buildSignature). The software key of
 * TeeSecureStore is derived from that signature, so the seed is made once, kept in private
 * preferences, and read back unchanged on every later call.
 */
public class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();
    private static final String PREFS = "caldaViaConfig";
    private static final String KEY_SEED = "SEED";

    public static ConfigStore getInstance() {
        return instance;
    }

    public synchronized String read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String seed = prefs.getString(KEY_SEED, null);
        if (seed == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            seed = ByteCodec.toHexString(bytes);
            prefs.edit().putString(KEY_SEED, seed).commit();
        }
        return seed;
    }
}
