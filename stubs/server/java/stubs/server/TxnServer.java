/*
 * Stands in for the bank's CaldaVia transaction server (WSGW/WSGW.asmx/CaldaviaSvc), as the SDK's
 * TxnServerClient and KtbApi speak to it: plain HTTP POST of form fields, `Method` selects the call, one JSON
 * object per reply. It binds devices (perso data under the key K0 built from DeviceData), checks sign-up
 * tokens and transaction codes at the device's time step (one step either side), lists and serves the
 * customer's transactions encrypted as the SDK decrypts them, and keeps device names and push tokens.
 * Failures answer a ReturnCode from the app's own list (com.brasanor.util.ErrorMessages) and change nothing.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Requests arrive on the shared thread pool, but `call`, `reset` and `setVersions` all lock this
 * handler, so every call sees one `BankData` at a time, and `reset` throws away all bound devices
 * and counters by reloading the file. `handle` answers 405 to anything but POST. Otherwise it
 * always answers HTTP 200 with a JSON object, and any runtime or crypto exception from a call
 * becomes a `SYSTEM_ERROR` reply.
 */
final class TxnServer implements HttpHandler {

    static final String PATH = "/WSGW/WSGW.asmx/CaldaviaSvc";

    // ReturnCodes, from the app's list (ErrorMessages / strings.xml alert_message_00xx)
    static final String OK = "0000";
    static final String DEVICE_UNKNOWN = "0001";      // 本裝置尚未綁定或綁定已失效
    static final String CUSTOMER_UNKNOWN = "0002";    // 查無您的客戶資料
    static final String ACTIVATION_WRONG = "0003";    // 啟用碼錯誤
    static final String ACTIVATION_EXPIRED = "0004";  // 啟用碼已失效
    static final String ACTIVATION_LOCKED = "0005";   // 啟用碼輸入錯誤次數已達上限
    static final String DEVICE_LOCKED = "0007";       // 本裝置已被鎖定
    static final String DEVICE_BLOCKED = "0008";      // 本裝置已停用
    static final String DEVICE_MISMATCH = "0010";     // 裝置驗證失敗 (ESN or DeviceData not this device's)
    static final String PUSH_FAILED = "0011";         // 推播服務註冊失敗
    static final String TIME_MISMATCH = "0014";       // 裝置時間與系統時間不一致
    static final String TOKEN_WRONG = "0015";         // 裝置驗證碼錯誤
    static final String NOT_CONFIRMED = "0016";       // 裝置綁定尚未完成
    static final String TXN_UNKNOWN = "0020";         // 查無此筆交易
    static final String TXN_OVERTIME = "0021";        // 此筆交易已逾時
    static final String TXN_DONE = "0022";            // 此筆交易已處理完成
    static final String TXN_CODE_WRONG = "0023";      // 交易驗證碼錯誤
    static final String NAME_FAILED = "0030";         // 裝置暱稱設定失敗
    static final String BAD_REQUEST = "0043";         // 傳送的資料格式有誤
    static final String SYSTEM_ERROR = "0045";        // 系統發生錯誤

    /** A code that matches within this many steps but not within one is a clock problem, not a wrong code. */
    private static final int CLOCK_SKEW_STEPS = 20;
    private static final int MAX_NAME = 30;

    private final Path dataFile;
    private final boolean log;
    private final SecureRandom random = new SecureRandom();
    private BankData bank;

    TxnServer(Path dataFile, boolean log) throws IOException {
        this.dataFile = dataFile;
        this.log = log;
        this.bank = BankData.load(dataFile);
    }

    /** Reads the data file again and forgets every bound device. */
    synchronized void reset() throws IOException {
        bank = BankData.load(dataFile);
    }

    /** The app versions check_Update compares with, until the next reset (StubServers.setVersions). */
    synchronized void setVersions(String minimum, String latest) {
        bank.minimumVersion = minimum;
        bank.latestVersion = latest;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = form(readAll(ex.getRequestBody()));
            Map<String, Object> reply;
            try {
                reply = call(form);
            } catch (RuntimeException | GeneralSecurityException e) {
                e.printStackTrace();
                reply = reply(SYSTEM_ERROR, "系統發生錯誤");
            }
            if (log) {
                System.out.println("[stub txn] " + form.get("Method") + " " + form.getOrDefault("TxnID", "")
                        + " -> " + reply.get("ReturnCode"));
            }
            byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    synchronized Map<String, Object> call(Map<String, String> f) throws GeneralSecurityException {
        String method = f.getOrDefault("Method", "");
        switch (method) {
            case "get_ServerTime": return serverTime();
            case "signup_Device": return signup(f, true);
            case "simple_Signup": return signup(f, false);
            case "confirm_Signup": return confirmSignup(f);
            case "register_Device": return registerDevice(f);
            case "check_Update": return checkUpdate(f);
            case "update_Perso": return updatePerso(f);
            case "get_XTxnList": return txnList(f);
            case "get_XTxn": return txn(f);
            case "verify_SignOTP": return verify(f);
            case "cancel_Txn": return cancel(f);
            case "get_DevInfo": return devInfo(f);
            case "set_XDevInfo": return setDevInfo(f);
            default: return reply(BAD_REQUEST, "unknown Method: " + method);
        }
    }

    // ---- calls ----

    private Map<String, Object> serverTime() {
        Map<String, Object> r = reply(OK, "success");
        r.put("ServerTime", utcNow());
        return r;
    }

    private Map<String, Object> signup(Map<String, String> f, boolean withCode) throws GeneralSecurityException {
        BankData.Customer c = bank.customers.get(f.getOrDefault("UserIdNum", "").trim().toUpperCase());
        if (c == null) {
            return reply(CUSTOMER_UNKNOWN, "customer not found");
        }
        if (withCode) {
            if (c.wrongActivations >= bank.activationTries) {
                return reply(ACTIVATION_LOCKED, "activation code locked");
            }
            if (expired(c.activationExpires)) {
                return reply(ACTIVATION_EXPIRED, "activation code expired");
            }
            if (!c.activationCode.equals(f.getOrDefault("ActivPwd", ""))) {
                c.wrongActivations++;
                return reply(ACTIVATION_WRONG, "wrong activation code");
            }
            c.wrongActivations = 0;
        }
        String deviceData = f.getOrDefault("DeviceData", "");
        byte[] k0 = BankCrypto.k0(deviceData);
        if (k0 == null) {
            return reply(BAD_REQUEST, "DeviceData is not hex");
        }

        BankData.Device d = new BankData.Device();
        d.deviceId = newDeviceId();
        d.owner = c;
        d.deviceData = deviceData;
        d.perso = BankCrypto.newPerso(c.timeStep, c.codeDigits);
        d.pushId = f.getOrDefault("PushID", "");
        d.deviceOs = f.getOrDefault("DeviceOS", "");
        d.name = "Android";
        d.status = "1";
        d.registerDate = taipeiDate();
        // binding a new phone replaces the customer's previous one
        if (c.device != null) {
            bank.devices.remove(c.device.shortId());
        }
        c.device = d;
        bank.devices.put(d.shortId(), d);

        Map<String, Object> r = reply(OK, "signup success");
        r.put("DeviceID", d.deviceId);
        r.put("PersoData", BankCrypto.persoData(d.perso, k0));
        return r;
    }

    private Map<String, Object> confirmSignup(Map<String, String> f) {
        BankData.Device d = bank.device(f.get("DeviceID"));
        if (d == null) {
            return reply(DEVICE_UNKNOWN, "device not bound");
        }
        String blocked = blockedStatus(d);
        if (blocked != null) {
            return reply(blocked, "device locked");
        }
        final BankCrypto.Perso p = d.perso;
        String bad = checkCode(f.get("OTP"), p.timeStep, t -> BankCrypto.token(p, t), TOKEN_WRONG);
        if (bad != null) {
            return reply(bad, "token refused");
        }
        d.status = "0";
        return reply(OK, "confirm success");
    }

    private Map<String, Object> registerDevice(Map<String, String> f) {
        BankData.Device d = bank.device(f.get("DeviceID"));
        if (d == null) {
            return reply(DEVICE_UNKNOWN, "device not bound");
        }
        String pushId = f.getOrDefault("PushID", "");
        if (pushId.isEmpty()) {
            return reply(PUSH_FAILED, "no PushID");
        }
        d.pushId = pushId;
        if (!f.getOrDefault("DeviceOS", "").isEmpty()) {
            d.deviceOs = f.get("DeviceOS");
        }
        // CaldaViaBoxAPI.registerDevice reads ReturnMsg as JSON object text
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("DeviceID", d.shortId());
        msg.put("PushID", d.pushId);
        msg.put("DeviceOS", d.deviceOs);
        msg.put("Message", "register success");
        return reply(OK, Json.write(msg));
    }

    private Map<String, Object> checkUpdate(Map<String, String> f) {
        String ver = f.getOrDefault("VerNo", "");
        if (ver.isEmpty()) {
            return reply(BAD_REQUEST, "no VerNo");
        }
        String persoUpdate = "N";
        String deviceId = f.getOrDefault("DeviceID", "");
        if (!deviceId.isEmpty() && !"blank".equals(deviceId)) {
            BankData.Device d = bank.device(deviceId);
            if (d == null) {
                return reply(DEVICE_UNKNOWN, "device not bound");
            }
            long ageMillis = System.currentTimeMillis() - d.perso.created;
            if (ageMillis > bank.persoMaxAgeDays * 86_400_000L) {
                persoUpdate = "Y";
            }
        }
        String verUpdate = compareVersions(ver, bank.minimumVersion) < 0 ? "Y"
                : compareVersions(ver, bank.latestVersion) < 0 ? "U" : "N";
        Map<String, Object> r = reply(OK, "success");
        r.put("VerUpdate", verUpdate);
        r.put("PersoUpdate", persoUpdate);
        return r;
    }

    private Map<String, Object> updatePerso(Map<String, String> f) throws GeneralSecurityException {
        BankData.Device d = bank.device(f.get("DeviceID"));
        if (d == null) {
            return reply(DEVICE_UNKNOWN, "device not bound");
        }
        String blocked = blockedStatus(d);
        if (blocked != null) {
            return reply(blocked, "device locked");
        }
        String deviceData = f.getOrDefault("DeviceData", "");
        if (!deviceData.equalsIgnoreCase(d.deviceData)) {
            return reply(DEVICE_MISMATCH, "DeviceData is not the bound device's");
        }
        d.perso = BankCrypto.newPerso(d.owner.timeStep, d.owner.codeDigits);
        if (!f.getOrDefault("PushID", "").isEmpty()) {
            d.pushId = f.get("PushID");
        }
        Map<String, Object> r = reply(OK, "perso updated");
        r.put("PersoData", BankCrypto.persoData(d.perso, BankCrypto.k0(deviceData)));
        r.put("ServerTime", utcNow());
        return r;
    }

    private Map<String, Object> txnList(Map<String, String> f) throws GeneralSecurityException {
        BankData.Device d = bank.device(f.get("DeviceID"));
        String bad = usable(d);
        if (bad != null) {
            return reply(bad, "device refused");
        }
        List<BankData.Txn> txns = new ArrayList<>(d.owner.txns);
        txns.sort((a, b) -> b.date.compareTo(a.date));     // newest first (TransationActivity takes the first)
        List<Object> list = new ArrayList<>();
        for (BankData.Txn t : txns) {
            list.add(t.listEntry());
        }
        Map<String, Object> r = reply(OK, "success");
        r.put("TxnList", BankCrypto.sealText(d.perso.clientKey, Json.write(list)));
        return r;
    }

    private Map<String, Object> txn(Map<String, String> f) throws GeneralSecurityException {
        BankData.Device d = bank.device(f.get("DeviceID"));
        String bad = usable(d);
        if (bad != null) {
            return reply(bad, "device refused");
        }
        BankData.Txn t = ownTxn(d, f.get("TxnID"));
        if (t == null) {
            return reply(TXN_UNKNOWN, "transaction not found");
        }
        Map<String, Object> r = reply(OK, "success");
        r.put("TxnStatus", t.status);
        r.put("TxnData", BankCrypto.sealText(last10(d.perso.clientKey) + t.id, t.dataText()));
        return r;
    }

    private Map<String, Object> verify(Map<String, String> f) {
        BankData.Device d = bank.device(f.get("DeviceID"));
        String bad = usable(d);
        if (bad != null) {
            return reply(bad, "device refused");
        }
        if (!d.perso.esn().equals(f.get("ESN"))) {
            return reply(DEVICE_MISMATCH, "ESN is not the device's");
        }
        final BankData.Txn t = ownTxn(d, f.get("TxnID"));
        if (t == null) {
            return reply(TXN_UNKNOWN, "transaction not found");
        }
        String closed = notPending(t);
        if (closed != null) {
            return reply(closed, "transaction not pending");
        }
        final BankCrypto.Perso p = d.perso;
        final String dataText = t.dataText();
        String wrong = checkCode(f.get("SignOTP"), p.timeStep, c -> BankCrypto.txnCode(p, t.challenge, dataText, c),
                TXN_CODE_WRONG);
        if (wrong != null) {
            return reply(wrong, "transaction code refused");
        }
        t.status = BankData.SUCCESS;
        return reply(OK, "verify success");
    }

    private Map<String, Object> cancel(Map<String, String> f) {
        BankData.Device d = bank.device(f.get("DeviceID"));
        String bad = usable(d);
        if (bad != null) {
            return reply(bad, "device refused");
        }
        BankData.Txn t = ownTxn(d, f.get("TxnID"));
        if (t == null) {
            return reply(TXN_UNKNOWN, "transaction not found");
        }
        String closed = notPending(t);
        if (closed != null) {
            return reply(closed, "transaction not pending");
        }
        t.status = BankData.CANCELLED;
        return reply(OK, "cancel success");
    }

    private Map<String, Object> devInfo(Map<String, String> f) {
        BankData.Device d = bank.device(f.get("DeviceID"));
        if (d == null) {
            return reply(DEVICE_UNKNOWN, "device not bound");
        }
        Map<String, Object> r = reply(OK, "success");
        r.put("DeviceName", d.name);
        r.put("DeviceStatus", d.status);
        r.put("RegisterDate", d.registerDate);
        return r;
    }

    private Map<String, Object> setDevInfo(Map<String, String> f) {
        BankData.Device d = bank.device(f.get("DeviceID"));
        String bad = usable(d);
        if (bad != null) {
            return reply(bad, "device refused");
        }
        if (!d.perso.esn().equals(f.get("ESN"))) {
            return reply(DEVICE_MISMATCH, "ESN is not the device's");
        }
        String name;
        try {
            name = BankCrypto.openUrlSafe(d.perso.clientKey, f.getOrDefault("DeviceName", "")).trim();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return reply(NAME_FAILED, "DeviceName does not decrypt");
        }
        if (name.isEmpty() || name.length() > MAX_NAME) {
            return reply(NAME_FAILED, "DeviceName empty or longer than " + MAX_NAME);
        }
        d.name = name;
        return reply(OK, "success");
    }

    // ---- rules ----

    /** Null when the device may work on transactions: bound, confirmed, neither locked nor blocked. */
    private static String usable(BankData.Device d) {
        if (d == null) {
            return DEVICE_UNKNOWN;
        }
        String blocked = blockedStatus(d);
        if (blocked != null) {
            return blocked;
        }
        return "0".equals(d.status) ? null : NOT_CONFIRMED;
    }

    private static String blockedStatus(BankData.Device d) {
        if ("2".equals(d.status)) {
            return DEVICE_LOCKED;
        }
        if ("3".equals(d.status)) {
            return DEVICE_BLOCKED;
        }
        return null;
    }

    private BankData.Txn ownTxn(BankData.Device d, String txnId) {
        BankData.Txn t = txnId == null ? null : bank.txns.get(txnId);
        return t != null && t.owner == d.owner ? t : null;
    }

    private static String notPending(BankData.Txn t) {
        if (BankData.WAITING.equals(t.status)) {
            return null;
        }
        return BankData.OVERTIME.equals(t.status) ? TXN_OVERTIME : TXN_DONE;
    }

    /**
     * Null when `given` is the code at the bank's current time step or one either side; `wrongCode` when
     * it matches nowhere near; TIME_MISMATCH when it matches only further away (the device clock is off).
     */
    private static String checkCode(String given, int timeStep, java.util.function.LongFunction<String> codeAt,
                                    String wrongCode) {
        if (BankCrypto.matchesNearNow(given, timeStep, codeAt)) {
            return null;
        }
        if (given != null && !given.isEmpty()) {
            long now = BankCrypto.counter(System.currentTimeMillis(), timeStep);
            for (long t = now - CLOCK_SKEW_STEPS; t <= now + CLOCK_SKEW_STEPS; t++) {
                if (given.equals(codeAt.apply(t))) {
                    return TIME_MISMATCH;
                }
            }
        }
        return wrongCode;
    }

    /** Compares dotted version numbers part by part (1.10 > 1.9; missing parts count as 0). */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? leadingNumber(pa[i]) : 0;
            long y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int n = 0;
        while (n < s.length() && n < 9 && Character.isDigit(s.charAt(n))) {
            n++;
        }
        return n == 0 ? 0 : Long.parseLong(s.substring(0, n));
    }

    private static boolean expired(String lastDay) {
        if (lastDay == null || lastDay.isEmpty()) {
            return false;
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            return System.currentTimeMillis() >= fmt.parse(lastDay).getTime() + 86_400_000L;
        } catch (ParseException e) {
            return false;
        }
    }

    private String newDeviceId() {
        String id;
        do {
            id = "BN" + String.format("%08d", random.nextInt(100_000_000));
        } while (bank.devices.containsKey(id.substring(2)));
        return id;
    }

    private static String last10(String s) {
        return s.substring(s.length() - 10);
    }

    private static String utcNow() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(System.currentTimeMillis()));
    }

    private static String taipeiDate() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        return fmt.format(new Date(System.currentTimeMillis()));
    }

    private static Map<String, Object> reply(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ReturnCode", code);
        r.put("ReturnMsg", msg);
        return r;
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
