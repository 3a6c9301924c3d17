/*
 * Turns a UTC yyyyMMddHHmmss timestamp into the count of whole time steps since the Unix epoch, as
 * eight big-endian bytes, taking the timestamp either as an argument or from ServerTimeStore. A
 * timestamp that fails to parse is printed and yields a counter of zero.
 */
package com.caldavia.crypto;

import android.content.Context;

import com.caldavia.support.ServerTimeStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RandomBytes {

    public final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * For "19700101000130" and a 30-second step, 90 seconds divided by 30 gives counter 3.
     */
    public static byte[] timeStepCounter(int timeStepSeconds, String timestamp) {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timeCounter = 0;
        try {
            timeCounter = timestampFormat
                    .parse(timestamp)
                    .getTime() / 1000 / timeStepSeconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ByteCodec.longToBytes(timeCounter);
    }

    public static byte[] timeStepCounter(Context context, int timeStepSeconds) {
        // An unsaved server time comes back as "", which fails to parse, so the counter is zero.
        String timestamp = ServerTimeStore.getServerTime(context);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timeCounter = 0;
        try {
            timeCounter = timestampFormat
                    .parse(timestamp)
                    .getTime() / 1000 / timeStepSeconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ByteCodec.longToBytes(timeCounter);
    }

}
