package com.caldavia.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.caldavia.Database.ConfigStore;
import com.caldavia.Database.TeeResult;
import com.caldavia.Database.TeeSecureStore;
import com.caldavia.support.AppLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * caldaVia client device management API.
 * <p>
 * Handles device registration, hardware identifier resolution, key
 * derivation, token generation, client activation and identity signature
 * generation.
 * </p>
 *
 * <h3>Usage overview</h3>
 * <ol>
 *   <li>Call {@link #getInstance(Context)}</li>
 *   <li>Call {@link #register(String)} to store device metadata</li>
 *   <li>Call {@link #buildSignature()}, {@link #buildSerialHash()},
 *       and {@link #computeKey(String, String, String, String, String, String, String)}</li>
 *   <li>Call {@link #activate(String, byte[], String)}</li>
 *   <li>Call {@link #generateToken(String)} to produce tokens</li>
 * </ol>
 *
 * <h3>Storage layout</h3>
 * <ul>
 *   <li><b>DATA1</b> — Encrypted {@link RequestInfo} with a 4-byte trailing checksum</li>
 *   <li><b>DATA2</b> — Encrypted {@link SessionData} with a 4-byte trailing checksum</li>
 * </ul>
 *
 * <b>Thread safety:</b> This class is not thread-safe.
*/
public class DeviceIdentity
{
	/** Singleton instance. */
	@SuppressLint("StaticFieldLeak") private static DeviceIdentity instance = new DeviceIdentity();
	/** Application context (set via {@link #getInstance(Context)}). */
	@SuppressLint("StaticFieldLeak") private static Context context;
	/** SharedPreferences for DATA1/DATA2 storage. */
	private static SharedPreferences prefs;
	/** Token from generate() — returned by generateToken(). */
	private String token;
	/** Code produced by the most recent activation. */
	private String code;
	/** 120-byte key built from 7 checksum fields. */
	private byte[] keyBytes;
	/** Hex initial value computed from the device ID. */
	private String initValue;
	/** Cached Android ID to avoid repeated Settings.Secure lookups. */
	private String androidId;

	/** Device identifier (serial or composite hash). */
	private String deviceId;

	/** Hardware serial number. */
	private String serial;

	// ========================================================================
	// Singleton
	// ========================================================================

	/** Private constructor — use {@link #getInstance(Context)}. */
	private DeviceIdentity() {}

	/**
	 * Get the singleton instance of {@code DeviceIdentity}.
	 * <p>
	 * Stores a reference to the given {@link Context} on every call.
	 * </p>
	 *
	 * @param ctx the application Context
	 * @return the singleton instance
	 */
	public static DeviceIdentity getInstance(Context ctx)
	{
		// Every call replaces the shared context and prefs, so storage uses the context passed
		// most recently.
		context = ctx;
		prefs = context.getSharedPreferences(".caldaVia", Context.MODE_PRIVATE);
		return instance;
	}

	// ========================================================================
	// Device identity management lifecycle
	// ========================================================================

	/**
	 * Check whether the stored device identity is still present in secure storage.
	 *
	 * @return {@code "0000"} if the identity is healthy, or {@code "M036"}
	 *         if neither stored id exists on Android 10 and above
	 */
	public String checkStatus()
	{
		// Only Android 10 and above with DATA2 present are checked. Everything else reports
		// "0000".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasData2())
		{
			boolean hasSecond = TeeSecureStore.withContext(context).hasStoredId(2);
			boolean hasFirst = TeeSecureStore.withContext(context).hasStoredId(1);
			if (!hasSecond && !hasFirst)
				return "M036";
		}
		return "0000";
	}

	/**
	 * Core activation logic — called by {@link #activate(String, byte[], String)}.
	 *
	 * @param challenge   challenge in hex, padded to 8 bytes
	 * @param payload     bytes added to the MAC input
	 * @param timestamp   server time (yyyyMMddHHmmss); if null, the stored server time is used
	 * @return 0 on success, 30-32 on failure
	 */
	private int doActivate(String challenge, byte[] payload, String timestamp)
	{
		// --- Read ---
		byte[] data1 = loadData1();
		int timeStepSeconds = 30;
		if (data1 == null)
			return 30;

		// --- Decrypt with baseline key "000" ---
		RequestInfo req = decodeClient(data1, deriveKey("000"));
		if (req == null)
			return 31;

		// --- Verify trailing checksum ---
		if (!verifyClient(req, data1))
			return 32;

		// --- Parse header as the time step in seconds ---
		try
		{
			// header gives the time step in seconds. If it is not an integer, the default of 30
			// stays.
			timeStepSeconds = Integer.parseInt(req.header);
		}
		catch (NumberFormatException ex) {ex.printStackTrace();}

		// --- Build MAC input ---
		ArrayList<byte[]> parts = new ArrayList<>();
		// The MAC input order is method, one zero byte, challenge padded to 8, payload, then the
		// time-step counter padded to 8. Anything that checks the code must build the same order.
		parts.add(req.method.getBytes(StandardCharsets.US_ASCII));

		byte[] zeroByte = new byte[1];
		parts.add(zeroByte);

		parts.add(ByteCodec.hexToBytesPadded(challenge, 8));

		parts.add(payload);

		byte[] counter;
		if (timestamp == null)
			counter = RandomBytes.timeStepCounter(context, timeStepSeconds);
		else
			counter = RandomBytes.timeStepCounter(timeStepSeconds, timestamp);

		parts.add(ByteCodec.leftPad(counter, 8));

		// MAC of all fields using path as the key
		byte[] toHash = concatAll(parts);

		byte[] hash = ByteCodec.hmacSha1(toHash, ByteCodec.hexToBytes(req.path));

		code = formatCode(hash, req);

		// --- Write ---
		storeData1(serializeClient(req));
		return 0;
	}

	/**
	 * Generate a token from the stored client configuration.
	 *
	 * @param timestamp  server time (yyyyMMddHHmmss); if null, the stored server time is used
	 * @return 0 on success, 30-32 on failure
	 */
	private int generate(String timestamp)
	{
		byte[] data1 = loadData1();
		int timeStepSeconds = 30;
		if (data1 == null)
			return 30;

		RequestInfo req = decodeClient(data1, deriveKey("000"));
		if (req == null)
			return 31;

		if (!verifyClient(req, data1))
			return 32;

		try
		{
			timeStepSeconds = Integer.parseInt(req.header);
		}
		catch (NumberFormatException ex) {ex.printStackTrace();}

		byte[] counter;
		if (timestamp == null)
			counter = RandomBytes.timeStepCounter(context, timeStepSeconds);
		else
			counter = RandomBytes.timeStepCounter(timeStepSeconds, timestamp);

		tailDigits(counter);

		byte[] prefix = ByteCodec.hexToBytesPadded("00", 129);

		// The token input differs from activation: method, "00" padded to 129 bytes, then the
		// time-step counter unpadded.
		ArrayList<byte[]> parts = new ArrayList<>();
		parts.add(req.method.getBytes(StandardCharsets.US_ASCII));
		parts.add(prefix);
		parts.add(counter);

		token = formatCode(ByteCodec.hmacSha1(concatAll(parts), ByteCodec.hexToBytes(req.path)), req);

		storeData1(serializeClient(req));
		return 0;
	}

	/**
	 * Turn a MAC into a decimal code, keeping the number of trailing digits
	 * given after "SHA1-" in the request method.
	 */
	private String formatCode(byte[] hash, RequestInfo req)
	{
		String code =  deriveCode(hash, req);

		// The digit count comes from the one character after "SHA1-". For example, "SHA1-6" turns
		// code "0123456789" into "456789".
		int codeLength = parseShaDigit(req);
		// deriveCode always returns 10 digits, so a count above 10 returns the whole code.
		if(code.length() >= codeLength)
			code = code.substring(code.length()-codeLength);
		return code;
	}

	private boolean verifyClient(RequestInfo req, byte[] data)
	{
		// --- Verify trailing checksum ---
		byte[] data1d = ByteCodec.decrypt3Des(data, deriveClientKey());
		long checksum = ByteCodec.bytesToLong(req.data);
		return checkChecksum(checksum, data1d);
	}

	private boolean verifyIdRecord(SessionData data, byte[] data2)
	{
		// --- Verify trailing checksum ---
		byte[] data1d = ByteCodec.decrypt3Des(data2, deriveIdRecordKey());
		long checksum = ByteCodec.bytesToLong(data.payload);
		return checkChecksum(checksum, data1d);
	}

	/**
	 * Computes the last four decimal digits of the value; the result is not used.
	 * @param data
	 */
	private void tailDigits(byte[] data)
	{
		String b16Data = ByteCodec.toHexString(data);
		BigInteger val16 = new BigInteger(b16Data, 16);
		String decimal = val16.toString();
		String lastFour = decimal.substring(decimal.length() - 4);
	}

	private int buildKey(
		String value1,
		String value2,
		String value3,
		String value4,
		String value5,
		String value6,
		String value7)
	{
		ArrayList<byte[]> parts = new ArrayList<>();

		String[] inputs = {value1, value2, value3, value4, value5, value6, value7};
		for(int i = 0; i < inputs.length; i++)
		{
			byte[] pad;
			if ( inputs[i] != null)
			{
				// Fit to 16 characters
				inputs[i] = ByteCodec.padLeftZeros(inputs[i], 16);
				pad = inputs[i].getBytes(StandardCharsets.US_ASCII);
			}
			else {
				pad = new byte[16];
			}
			parts.add(pad);
		}
		// 7 fields of 16 bytes plus these 8 zero bytes make the 120-byte key.
		parts.add(new byte[8]);
		keyBytes = concatAll(parts);

		return 0;
	}

	private boolean checkChecksum(long crcHeader, byte[] data1d)
	{
		// --- Compare against the checksum of everything but the last 4 bytes ---
		long crcBody = ByteCodec.crc32(ByteCodec.copyRange(data1d, 0, data1d.length - 4));
		return crcHeader == crcBody;
	}

	/**
	 * Dynamic truncation of the MAC into a 10-digit decimal string.
	 * @param hash
	 * @param reqInfo
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	private String deriveCode(final byte[] hash, final RequestInfo reqInfo)
	{
		int idx = hash[hash.length - 1] & 0xf;
		byte[] msCode = {hash[idx], hash[idx + 1], hash[idx + 2], hash[idx + 3]};

		String b16Data = ByteCodec.toHexString(hash);
		// The nibble is doubled because the offset counts hex characters. A last byte of 0x5A
		// gives nibble A = 10, which reads hex characters 20-27, that is bytes 10-13. The hash
		// needs at least 19 bytes.
		int firstNum = 2 * Integer.parseInt(b16Data.substring(b16Data.length() -1), 16);
		// Masking to 31 bits gives at most 2147483647, which has 10 digits. So the modulo never
		// changes the value, and the format only zero-pads it to 10 digits.
		double dintMax = Long.parseLong(b16Data.substring(firstNum, firstNum+8), 16) & 0x7fffffffL;
		double maxValue = Math.pow(10,10);
		return String.format("%010d", (long)(dintMax % maxValue));
	}

	private int parseShaDigit(RequestInfo reqInfo)
	{
		String mReq = reqInfo.method;
		if (mReq != null)
		{
			// grab 1 digit after "SHA1-"
			String strShaDigit = mReq.substring(mReq.indexOf("SHA1-") + 5, mReq.indexOf("SHA1-") + 6);
			return Integer.parseInt(strShaDigit);
		}
		else
			return 6;
	}

	/**
	 * Get the current code stored in DATA2.
	 *
	 * @return the stored code
	 */
	private String getStoredCode()
	{
		// This needs a parseable DATA2. If it is missing or cannot be decoded, idRec is null and
		// this throws.
		SessionData idRec = parseIdRecord(loadData2());
		return idRec.label;
	}

	/**
	 * Decrypt and parse {@link RequestInfo} from raw encrypted DATA1 bytes.
	 * <p>
	 * Returns {@code null} if the data cannot be decoded.
	 * </p>
	 *
	 * @param data       encrypted DATA1 bytes, or null
	 * @param baselineKey  the key (from {@link #deriveKey(String)})
	 * @return the decoded {@link RequestInfo}, or null if parsing failed
	 */
	private RequestInfo decodeClient(byte[] data, byte[] baselineKey)
	{
		ByteCodec.bytesToLong(baselineKey);
		// parseClient decrypts with the key from the DATA2 label. baselineKey is used only for the
		// url field below.
		RequestInfo reqInfo = parseClient(data);
		if(reqInfo != null)
		{
			// Decrypt the url field and split it into path and query
			byte[] oscData = ByteCodec.decrypt3Des(ByteCodec.hexToBytes(reqInfo.url), baselineKey);
			// The first 20 decrypted bytes become path, the MAC key for activate and generate. The
			// next 4 become query.
			reqInfo.path = ByteCodec.toHexString(ByteCodec.copyRange(oscData, 0, 20));
			reqInfo.query = ByteCodec.toHexString(ByteCodec.copyRange(oscData, 20, 4));
		}
		return reqInfo;
	}

	/**
	 * Decrypt DATA1 and parse its fields by byte offset.
	 */
	private RequestInfo parseClient(byte[] data)
	{
		if (data == null)
			return null;

		// --- Derive key and decrypt ---
		byte[] keyBytes = deriveClientKey();
		byte[] data1d = ByteCodec.decrypt3Des(data, keyBytes);

		// The record needs 96 bytes: 92 of body and a 4-byte checksum. The offsets are magic 0-2
		// (not checked), url 3-26, method 27-54, content type 55-70, status 71, header 72-79, body
		// 80-87, then single bytes for timeout, retries, port and flags at 88-91.
		if (data1d == null || data1d.length < 92 + 4)
			return null;

		RequestInfo reqInfo = new RequestInfo();

		// ---- 92-byte body ----
		reqInfo.url = ByteCodec.toHexString(ByteCodec.copyRange(data1d, 3, 24));
		reqInfo.method = new String(ByteCodec.copyRange(data1d, 27, 28), StandardCharsets.US_ASCII);
		reqInfo.contentType = new String(ByteCodec.copyRange(data1d, 55, 16), StandardCharsets.US_ASCII);
		// Masking with 0xFF keeps each single-byte field in 0-255.
		reqInfo.status = ByteCodec.copyRange(data1d, 71, 1)[0] & 0xFF;
		reqInfo.header = new String(ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data1d, 72, 8)), StandardCharsets.UTF_8);
		reqInfo.body = new String(ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data1d, 80, 8)), StandardCharsets.UTF_8);
		reqInfo.timeout = ByteCodec.copyRange(data1d, 88, 1)[0] & 0xFF;
		reqInfo.retries = ByteCodec.copyRange(data1d, 89, 1)[0] & 0xFF;
		reqInfo.port = ByteCodec.copyRange(data1d, 90, 1)[0] & 0xFF;
		reqInfo.flags = ByteCodec.copyRange(data1d, 91, 1)[0] & 0xFF;

		// ---- 4-byte trailing checksum ----
		reqInfo.data = ByteCodec.copyRange(data1d, 92, 4);

		return reqInfo;
	}

	/**
	 * Serialize a {@link RequestInfo} with a 4-byte trailing checksum and
	 * encrypt it with a new code, which is then stored in DATA2.
	 */
	private byte[] serializeClient(RequestInfo reqInfo)
	{
		ArrayList<byte[]> parts = new ArrayList<>();

		// --- 3 chars magic number ---
		parts.add("OSC".getBytes(StandardCharsets.UTF_8));

		// --- url ---
		parts.add(ByteCodec.hexToBytes(reqInfo.url));

		// --- method ---
		parts.add(reqInfo.method.getBytes(StandardCharsets.UTF_8));

		// --- content type ---
		parts.add(reqInfo.contentType.getBytes(StandardCharsets.US_ASCII));

		// --- Status as 1 byte ---
		byte[] status = new byte[1];
		status[0] = (byte) reqInfo.status;
		parts.add(status);

		// --- header as 8 bytes ---
		parts.add(ByteCodec.padRight(reqInfo.header.getBytes(StandardCharsets.UTF_8), 8));

		// --- body as 8 bytes ---
		parts.add(ByteCodec.padRight(reqInfo.body.getBytes(StandardCharsets.UTF_8), 8));

		// --- Timeout as 1 byte ---
		byte[] timeout = new byte[1];
		timeout[0] = (byte) reqInfo.timeout;
		parts.add(timeout);

		// --- Retries as 1 byte ---
		byte[] retries = new byte[1];
		retries[0] = (byte) reqInfo.retries;
		parts.add(retries);

		// --- Port as 1 byte ---
		byte[] port = new byte[1];
		port[0] = (byte) reqInfo.port;
		parts.add(port);

		// --- Flags as 1 byte ---
		byte[] flags = new byte[1];
		flags[0] = (byte) reqInfo.flags;
		parts.add(flags);

		// Trailing 4-byte checksum
		byte[] plain = concatAll(parts);
		// The checksum covers the 92 plain bytes. Only the last 4 bytes of its 8-byte encoding are
		// kept.
		byte[] crcEncoded  = ByteCodec.longToBytes(ByteCodec.crc32(plain));
		byte[] crcBytes = new byte[4];
		ByteCodec.copyInto(crcEncoded, crcBytes, 4);
		parts.add(crcBytes);

		// Encrypt with a key from a new code and store that code in DATA2
		String code = TokenEncoder.randomDigits(getDeviceId());
		byte[] key = deriveKey(code);

		byte[] data1d = ByteCodec.encrypt3Des(concatAll(parts), key);
		updateCode(code);

		return data1d;
	}

	/**
	 * Concatenate all arrays in order.
	 */
	private byte[] concatAll(ArrayList<byte[]> parts)
	{
		int total = 0;
		for (int i = 0; i < parts.size(); i++)
			total += parts.get(i).length;

		byte[] joined = new byte[total];
		int pos = 0;
		for (int i = 0; i < parts.size(); i++)
		{
			byte[] part = parts.get(i);
			for (int k = 0; k < part.length; k++)
			{
				joined[pos] = part[k];
				pos++;
			}
		}
		return joined;
	}

	/**
	 * Store the given encrypted client info into DATA1.
	 * @param data
	 */
	private void storeData1(byte[] data)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DATA1", ByteCodec.toHexString(data));
		editor.apply();
	}

	/**
	 * Save the given record to persistent storage.
	 */
	private void storeData2(byte[] data)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DATA2", ByteCodec.toHexString(data));
		editor.apply();
	}

	/**
	 * Load raw encrypted DATA1 bytes from persistent storage.
	 *
	 * @return the encrypted DATA1 bytes, or null if not found
	 */
	private byte[] loadData1()
	{
		// An empty string counts as absent.
		if(prefs.getString("DATA1", "").isEmpty())
			return null;
		else
			return ByteCodec.hexToBytes(prefs.getString("DATA1", ""));
	}

	/**
	 * Load raw encrypted DATA2 bytes from persistent storage.
	 *
	 * @return the encrypted DATA2 bytes, or null if not found
	 */
	private byte[] loadData2()
	{
		if(prefs.getString("DATA2", "").isEmpty())
			return null;
		else
			return ByteCodec.hexToBytes(prefs.getString("DATA2", ""));
	}

	/**
	 * Parse raw encrypted DATA2 bytes into a {@link SessionData} record.
	 *
	 * @return the decrypted {@link SessionData}, or null if parsing failed
	 */
	private SessionData parseIdRecord(byte[] data)
	{
		if (data == null)
			return null;

		// --- Derive key and decrypt ---
		byte[] data2d = ByteCodec.decrypt3Des(data, deriveIdRecordKey());

		// Layout: magic 0-2, name 3-12, token 13-44, host 45-63, user 64-78, label 79-81, version
		// 82, length 83, checksum 84-87.
		if (data2d == null || data2d.length < 84)
			return null;

		SessionData idRec = new SessionData();
		byte[] magic = ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data2d, 0, 3 ));
		String greetMsg = new String(magic, StandardCharsets.UTF_8);
		byte[] name = ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data2d, 3, 10));
		idRec.name = new String(name, StandardCharsets.UTF_8);
		byte[] token = ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data2d, 13, 32));
		idRec.token = new String(token, StandardCharsets.UTF_8);
		byte[] host = ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data2d, 45, 19));
		idRec.host = new String(host, StandardCharsets.UTF_8);
		byte[] user = ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data2d, 64, 15));
		idRec.user = new String(user, StandardCharsets.UTF_8);
		byte[] label = ByteCodec.trimTrailingZeros(ByteCodec.copyRange(data2d, 79, 3));
		idRec.label = new String(label, StandardCharsets.UTF_8);
		idRec.version = ByteCodec.copyRange(data2d, 82, 1)[0] & 0xFF;
		idRec.length = ByteCodec.copyRange(data2d, 83, 1)[0] & 0xFF;
		idRec.payload = ByteCodec.copyRange(data2d, 84, 4);

		return idRec;
	}

	/**
	 * Build a cipher key from a code and the device ID.
	 * @param code
	 * @return
	 */
	private byte[] deriveKey(String code)
	{
		TokenEncoder tokenEncoder = new TokenEncoder();
		// getDeviceId is null until resolveDeviceId has succeeded, so every key built before that
		// uses a null device ID.
		return tokenEncoder.buildKey(code, getDeviceId());
	}

	/**
	 * Key for DATA1, derived from the code stored in DATA2.
	 */
	private byte[] deriveClientKey()
	{
		return deriveKey(getStoredCode());
	}

	/**
	 * Build a composite device identifier from ABI, brand, Android ID, model
	 * and a random UUID, ordered by a random permutation and hashed.
	 * <p>
	 * On first use the parts are generated and saved to secure storage;
	 * afterwards they are read back from it.
	 * </p>
	 */
	private TeeResult resolveUuid()
	{
		TeeResult teeResult = TeeSecureStore.withContext(context).getSecureValue("m_uuid");
		if(!teeResult.code.equals("0000"))
			return teeResult;

		String uuidStr = teeResult.value;
		String abi;
		String brd;
		String model;
		String rand;
		// m_uuid is written last. If any earlier store fails, m_uuid stays absent and the next
		// call generates every part again instead of reading a partial set.
		if(uuidStr == null) {
			// No stored UUID yet: generate and save all parts
			abi = Build.SUPPORTED_ABIS[0];
			if(abi == null || abi.isEmpty())
				abi = "ABI";

			brd = Build.BRAND;
			if(brd == null || brd.isEmpty())
				brd = "BRAND";

			androidId = getAndroidId();
			if(androidId == null || androidId.isEmpty())
				androidId = "ANDROID_ID";

			model = Build.MODEL;
			if(model == null || model.isEmpty())
				model = "MODEL";

			uuidStr = UUID.randomUUID().toString();
			if(uuidStr.isEmpty())
				uuidStr = "UUID";

			rand = randomDigits();

			TeeResult resultAbi = TeeSecureStore.withContext(context).storeSecureValue("m_abi", abi);
			if(!resultAbi.code.equals("0000")) return resultAbi;

			TeeResult resultBrd = TeeSecureStore.withContext(context).storeSecureValue("m_brand", brd);
			if(!resultBrd.code.equals("0000")) return resultBrd;

			TeeResult resultAndroidId = TeeSecureStore.withContext(context).storeSecureValue("m_android_id", androidId);
			if(!resultAndroidId.code.equals("0000")) return resultAndroidId;

			TeeResult resultModel = TeeSecureStore.withContext(context).storeSecureValue("m_model", model);
			if(!resultModel.code.equals("0000")) return resultModel;

			TeeResult resultRand = TeeSecureStore.withContext(context).storeSecureValue("m_random", rand);
			if(!resultRand.code.equals("0000")) return resultRand;

			TeeResult resultUuidStr = TeeSecureStore.withContext(context).storeSecureValue("m_uuid", uuidStr);
			if(!resultUuidStr.code.equals("0000")) return resultUuidStr;
		}
		else {
			// Read the stored parts back
			TeeResult resultAbi = TeeSecureStore.withContext(context).getSecureValue("m_abi");
			if(!resultAbi.code.equals("0000")) return resultAbi;
			abi = resultAbi.value;

			TeeResult resultBrd = TeeSecureStore.withContext(context).getSecureValue("m_brand");
			if(!resultBrd.code.equals("0000")) return resultBrd;
			brd = resultBrd.value;

			TeeResult resultAid = TeeSecureStore.withContext(context).getSecureValue("m_android_id");
			if(!resultAid.code.equals("0000")) return resultAid;
			// This replaces the cached field, so later getAndroidId calls return the stored value,
			// not a fresh Settings lookup.
			androidId = resultAid.value;

			TeeResult resultModel = TeeSecureStore.withContext(context).getSecureValue("m_model");
			if(!resultModel.code.equals("0000")) return resultModel;
			model = resultModel.value;

			TeeResult resultRand = TeeSecureStore.withContext(context).getSecureValue("m_random");
			if(!resultRand.code.equals("0000")) return resultRand;
			rand = resultRand.value;
		}

		// rand picks the order of the parts by index: abi 0, brand 1, Android ID 2, model 3, UUID
		// 4. For example, "31042" gives model + brand + abi + UUID + Android ID.
		String composite = pickBySeed(new String[]{abi, brd, androidId, model, uuidStr}, rand);
		String digest = null;
		// If the digest algorithm is missing, the result is still "0000" but with a null value.
		try {digest = ByteCodec.sha256Hex(composite);}catch (NoSuchAlgorithmException ex){ex.printStackTrace();}

		teeResult = new TeeResult();
		teeResult.code = "0000";
		teeResult.value = digest;
		return teeResult;
	}

	/**
	 * Read the hardware serial, using the stored copy where available.
	 * <p>
	 * On API 26 and above the serial is only read with READ_PHONE_STATE
	 * and is saved to secure storage once read.
	 * </p>
	 */
	@SuppressLint("HardwareIds")
	private TeeResult resolveSerial()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From API 26 a previously stored serial is returned before the hardware is asked
			// again.
			TeeResult stored = TeeSecureStore.withContext(context).getSecureValue("m_serial");
			if (!stored.code.equals("0000"))
				return stored;
			String storedSerial = stored.value;
			if (storedSerial != null && !storedSerial.isEmpty())
				return stored;
		}

		String serial;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Without the permission the serial is null and is not stored.
			if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
				serial = Build.getSerial();
			else
				serial = null;
		}
		else
			serial = Build.SERIAL;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && serial != null)
		{
			TeeResult stored = TeeSecureStore.withContext(context).storeSecureValue("m_serial", serial);
			if (!stored.code.equals("0000"))
				return stored;
		}

		TeeResult result = new TeeResult();
		result.code = "0000";
		result.value = serial;
		return result;
	}

	@SuppressLint("HardwareIds")
	private String getSerial()
	{
		return serial;
	}

	private String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Random permutation of the digits 0-4.
	 *
	 * @return 5-digit string
	 */
	private String randomDigits()
	{
		Random rnd = new Random();
		String[] v = {"0", "1", "2", "3", "4"};

		// swap each position with a random one
		for (int i = 0; i < v.length; i++) {
			int test = rnd.nextInt(v.length);
			String temp = v[test];
			v[test] = v[i];
			v[i] = temp;
		}

		StringBuilder id = new StringBuilder();
		for (String k : v)
			id.append(k);

		return id.toString();
	}

	/**
	 * Android ID, cached after first read.
	 *
	 * @return the device's Android ID
	 */
	@SuppressLint("HardwareIds")
	private String getAndroidId() {
		if (androidId == null) {
			androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}


	/**
	 * Upper-case hex checksum of the string.
	 * @return
	 */
	private String hexHash(String mask)
	{
		long hint = ByteCodec.crc32(mask.getBytes(StandardCharsets.UTF_8));
		String strCkSum = Long.toHexString(hint);
		return strCkSum.toUpperCase();
	}

	/**
	 * Concatenate the parts in the order given by the seed digits.
	 */
	private String pickBySeed(String[] parts, String seed)
	{
		StringBuilder cube = new StringBuilder();
		for(int i = 0; i < parts.length; i++)
		{
			// seed must have at least parts.length characters, each a digit below parts.length.
			int idx = Integer.parseInt(seed.charAt(i) + "");
			cube.append(parts[idx]);
		}
		return cube.toString();
	}

	/**
	 * Save the given record to persistent storage.
	 */
	private void saveIdRecord(String name, String token, String host, String user)
	{
		SessionData idRec = new SessionData();
		idRec.name = name;
		idRec.token = token;
		idRec.host = host;
		idRec.user = user;
		// A fresh record starts with label "000". Until the first serializeClient, DATA1 is read
		// with deriveKey("000"), the same key decodeClient uses for the url field.
		idRec.label = "000";
		idRec.version = 1;
		idRec.length = 0;

		// --- Serialize + encrypt ---
		byte[] cData2d = serializeIdRecord(idRec);
		storeData2(cData2d);
	}

	private byte[] serializeIdRecord(SessionData idRec)
	{
		ArrayList<byte[]> parts = new ArrayList<>();
		// 3+10+32+19+15+3+1+1 = 84 bytes before the checksum, matching the offsets in
		// parseIdRecord.
		parts.add("IDG".getBytes(StandardCharsets.UTF_8));
		parts.add(ByteCodec.padRight(idRec.name.getBytes(StandardCharsets.UTF_8), 10));
		parts.add(ByteCodec.padRight(idRec.token.getBytes(StandardCharsets.UTF_8), 32));
		parts.add(ByteCodec.padRight(idRec.host.getBytes(StandardCharsets.UTF_8), 19));
		parts.add(ByteCodec.padRight(idRec.user.getBytes(StandardCharsets.UTF_8), 15));
		parts.add(ByteCodec.padRight(idRec.label.getBytes(StandardCharsets.UTF_8), 3));
		byte[] version = new byte[1];
		version[0] = (byte) idRec.version;
		parts.add(version);
		byte[] length = new byte[1];
		length[0] = (byte) idRec.length;
		parts.add(length);

		// Trailing 4-byte checksum
		byte[] data2d = concatAll(parts);
		byte[] crcEncoded  = ByteCodec.longToBytes(ByteCodec.crc32(data2d));
		byte[] crcBytes = new byte[4];
		ByteCodec.copyInto(crcEncoded, crcBytes, 4);
		parts.add(crcBytes);

		// --- Derive key and encrypt ---
		return ByteCodec.encrypt3Des(concatAll(parts), deriveIdRecordKey());
	}

	/**
	 * Build the 24-byte DATA2 key from the SHA-1 of the device ID written three times.
	 *
	 * @return 24-byte key, or null on error
	 */
	private byte[] deriveIdRecordKey()
	{
		// With no resolved device ID, getBytes throws. The catch swallows it and this returns
		// null.
		String clientKey = getDeviceId();
		try
		{
			byte[] input = clientKey.getBytes(StandardCharsets.US_ASCII);
			ArrayList<byte[]> parts = new ArrayList<>();
			parts.add(input);
			parts.add(input);
			parts.add(input);

			byte[] key = ByteCodec.concatBytes(parts);
			key = ByteCodec.sha1(key);
			key = ByteCodec.padRight(key, 24);
			return key;
		}
		catch (Exception ex) {ex.printStackTrace();}

		return null;
	}

	/**
	 * Compute the initial value as the device ID in hex, three times. Its first 24 bytes read as
	 * hex are the key deriveKey("000") builds, so the server can build it from this value.
	 * @return 0 on success, 10 on error
	 */
	private int computeInitValue()
	{
		int rtnValue = 0;
		String clientKey = getDeviceId();
		try
		{
			byte[] input = clientKey.getBytes(StandardCharsets.US_ASCII);
			byte[] input2 = clientKey.getBytes(StandardCharsets.US_ASCII);
			byte[] input3 = clientKey.getBytes(StandardCharsets.US_ASCII);

			initValue = ByteCodec.toHexString(input)
				+ ByteCodec.toHexString(input2)
				+ ByteCodec.toHexString(input3);
			AppLogger.debug("InitialValue", "initValue computed");
		}
		catch (Exception ex){rtnValue = 10;ex.printStackTrace();}
		return rtnValue;
	}

	// ========================================================================
	// Public API — getters / queries
	// ========================================================================

	/**
	 * @return true if DATA2 is set
	 */
	private boolean hasData2()
	{
		return !prefs.getString("DATA2", "").isEmpty();
	}

	/**
	 * Check the trailing checksum of the record stored in DATA2.
	 *
	 * @return true if the record is valid, false otherwise
	 */
	public boolean isValid()
	{
		byte[] data2 = loadData2();
		if(data2 == null)
			return false;
		SessionData idRec = parseIdRecord(data2);
		if(idRec == null)
			return false;
		return verifyIdRecord(idRec, data2);
	}

	/**
	 * clear DATA2
	 */
	public void clearData2()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DATA2", "");
		editor.apply();
	}

	/**
	 * @return true if DATA1 is set
	 */
	public boolean hasData1()
	{
		return !prefs.getString("DATA1", "").isEmpty();
	}

	/**
	 * Check the trailing checksum of the client info stored in DATA1.
	 * @return
	 */
	public boolean isClientValid()
	{
		byte[] data1 = loadData1();

		boolean isValid = true;
		isValid &= data1 != null;
		RequestInfo reqClient = parseClient(data1);
		isValid &= reqClient != null;
		if (isValid)
			isValid = verifyClient(reqClient, data1);

		return isValid;
	}

	/**
	 * @return the last 8 characters of the stored name
	 */
	public String getShortId()
	{
		byte[] data2 = loadData2();
		if(data2 == null)
			return "";
		SessionData idRec = parseIdRecord(data2);
		if(idRec == null)
			return "";
		String shortcode = idRec.name;
		if (shortcode.length() > 8)
			return shortcode.substring(shortcode.length() - 8);
		return shortcode;
	}

	public String getInitValue()
	{
		// The status is ignored. On failure this returns whatever initValue held before, which is
		// null on first use.
		computeInitValue();
		return initValue;
	}

	public void saveData1(String data1d) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DATA1", data1d);
		editor.apply();
	}

	/**
	 * Generate a token.
	 *
	 * @param timestamp  server time (yyyyMMddHHmmss); if null, the stored server time is used
	 * @return the token string
	 * @throws DeviceException if generation fails with code 30, 31, or 32
	 */
	public String generateToken(String timestamp) throws DeviceException
	{
		int ret = generate(timestamp);
		if (ret != 0)
			throw new DeviceException(ret);
		return token;
	}

	/**
	 * Activate this device and rewrite DATA1.
	 *
	 * @param challenge  challenge in hex, padded to 8 bytes
	 * @param data       bytes added to the MAC input
	 * @param timestamp  server time (yyyyMMddHHmmss); if null, the stored server time is used
	 * @return the activation code
	 * @throws DeviceException if activation fails with code 30, 31, or 32
	 */
	public String activate(String challenge, byte[] data, String timestamp) throws DeviceException
	{
		int ret = doActivate(challenge, data, timestamp);
		if (ret != 0)
			throw new DeviceException(ret);

		return code;
	}

	/**
	 * Store or update the code in DATA2.
	 *
	 * @param code  new code
	 */
	public void updateCode(String code)
	{
		// This needs an existing DATA2. With none, parseIdRecord returns null and this throws.
		SessionData idRec = parseIdRecord(loadData2());
		idRec.label = code;

		byte[] data2d = serializeIdRecord(idRec);
		storeData2(data2d);
	}

	/**
	 * Build the key from the checksums of seven values; null values use
	 * "0000000000000000".
	 *
	 * @return the key bytes
	 * @throws DeviceException if building fails
	 */
	public byte[] computeKey(String value1, String value2, String value3, String value4,
		String value5, String value6, String value7) throws DeviceException
	{
		// Each checksum is hex without leading zeros, and buildKey pads it to 16 characters. A
		// null value becomes sixteen '0' characters, so the null branch in buildKey is never
		// reached from here.
		int ret = buildKey(value1 != null ? hexHash(value1) : "0000000000000000",
			value2 != null ? hexHash(value2) : "0000000000000000",
			value3 != null ? hexHash(value3) : "0000000000000000",
			value4 != null ? hexHash(value4) : "0000000000000000",
			value5 != null ? hexHash(value5) : "0000000000000000",
			value6 != null ? hexHash(value6) : "0000000000000000",
			value7 != null ? hexHash(value7) : "0000000000000000");
		if (ret != 0)
			throw new DeviceException(ret);
		return keyBytes;
	}

	/**
	 * Store a new identity record with the given name and the current time.
	 */
	@SuppressLint("SimpleDateFormat")
	public void register(String name)
	{
		// This overwrites DATA2 and resets the label to "000", so a DATA1 written under another
		// label no longer matches the key derived from DATA2. The pattern is exactly 19
		// characters, which fills the 19-byte host field. hh is a 12-hour clock.
		saveIdRecord(name, "", new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(new Date()), "");
	}

	/**
	 * Resolve the device ID from storage, the hardware serial or the
	 * composite identifier.
	 *
	 * @return "0000" on success, or the error code from storage
	 */
	@SuppressLint("NewApi")
	public String resolveDeviceId()
	{
		// deviceId is cached until reset(). Stored serial wins, then a stored UUID selects the
		// composite id. With neither stored, Android 10 and above use the composite id and older
		// versions read the hardware serial.
		if (deviceId == null)
		{
			TeeResult resultSerial = TeeSecureStore.withContext(context).getSecureValue("m_serial");
			if (!resultSerial.code.equals("0000"))
				return resultSerial.code;
			String serial = resultSerial.value;

			TeeResult resultUuid = TeeSecureStore.withContext(context).getSecureValue("m_uuid");
			if (!resultUuid.code.equals("0000"))
				return resultUuid.code;
			String uuidStr = resultUuid.value;

			if (serial == null || serial.isEmpty())
			{
				TeeResult teeResult;
				if (uuidStr == null || uuidStr.isEmpty())
				{
					// Below Android 10 use the hardware serial
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							teeResult = resolveSerial();
							if(!teeResult.code.equals("0000")) return teeResult.code;
							serial = teeResult.value;
						} else {
							teeResult = resolveSerial();
							if(!teeResult.code.equals("0000")) return teeResult.code;
							serial = teeResult.value;
						}
						// this.serial is set only on the hardware-serial path, so buildSerialHash
						// and buildSignature return null when the id came from storage or from the
						// composite.
						this.serial = serial;
					} else {
						teeResult = resolveUuid();
						if(!teeResult.code.equals("0000")) return teeResult.code;
						serial = teeResult.value;
					}
				}
				else {
					// A UUID is already stored: use the composite identifier
					teeResult = resolveUuid();
					if(!teeResult.code.equals("0000")) return teeResult.code;
					serial = teeResult.value;
				}
			}
			// This can be null, for example when the serial needs READ_PHONE_STATE and the
			// permission is not granted. The method still returns "0000", and the next call
			// resolves again because deviceId is still null.
			deviceId = serial;
		}
			return "0000";
	}

	/**
	 * Digest of the hardware serial and the Android ID.
	 *
	 * @return the digest, or null if there is no serial or on error
	 */
	public String buildSerialHash() {
		String serial = getSerial();
		if (serial != null) {
			try {
				return ByteCodec.sha256Hex(serial + getAndroidId());
			}catch (Exception ex){ex.printStackTrace();}
		}
		return null;
	}

	public String buildSignature()
	{
		String serial = getSerial();
		if(serial != null)
		{
			try
			{
				String mLayer = ByteCodec.sha256Hex(serial + ConfigStore.getInstance().read(context));
				String serialLayer = ByteCodec.sha256Hex(buildSerialHash());

				String method = ByteCodec.sha256Hex(mLayer+serialLayer+ByteCodec.sha256Hex(serial + buildSerialHash()));
				// The signature is three digests joined: the serial-hash layer, the digest of that
				// layer with method, then method.
				return serialLayer + ByteCodec.sha256Hex(serialLayer + method) + method;
			}
			catch (Exception ex){ex.printStackTrace();}
		}
		return null;
	}

	// ========================================================================
	// Lifecycle
	// ========================================================================

	/**
	 * Reset cached identity values, forcing them to be resolved again.
	 */
	public void reset()
    {
        androidId = null;
        // serial is kept. The next resolveDeviceId reads storage again.
        deviceId = null;
    }

	/**
     * Return the content type of the client info stored in DATA1.
     *
     * @return the content type, or empty string if no valid DATA1
     */
	public String getClientKey()
	{
		byte[] data1 = loadData1();
		if(data1 == null)
			return "";
		RequestInfo reqInfo = parseClient(data1);
		if(reqInfo == null)
			return "";
		return reqInfo.contentType;
	}

	/**
     * Return the last 10 chars of the client key followed by the suffix.
	 * @param suffix
	 * @return
	 */
	public String suffixedId(String suffix)
	{
		String clientKey = getClientKey();
		// This needs a content type of at least 10 characters. An empty result from getClientKey
		// throws StringIndexOutOfBoundsException.
		String tail10 = clientKey.substring(clientKey.length() - 10);
		return tail10 + suffix;
	}
}
