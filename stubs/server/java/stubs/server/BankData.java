/*
 * Stands in for the bank's customer and transaction records behind the transaction server: the customers
 * (ID, activation code), their transactions as the bank would hold them, the app versions it accepts, read
 * from stubs/server/data/bank.json; and the devices bound at sign-up (kept in memory only).
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BankData {

    /** Status codes as the app reads them (TransactionStatusText). */
    static final String SUCCESS = "00";
    static final String WAITING = "01";
    static final String OVERTIME = "03";
    static final String CANCELLED = "04";

    static final class Customer {
        String userId;
        String activationCode;
        String activationExpires;   // yyyy/MM/dd, inclusive; empty: no expiry
        int timeStep;
        int codeDigits;
        int wrongActivations;
        final List<Txn> txns = new ArrayList<>();
        Device device;              // the bound device, if any (a new sign-up replaces it)
    }

    static final class Txn {
        Customer owner;
        String id;
        String status;
        String channel;
        String type;
        String date;                // yyyy/MM/dd HH:mm:ss
        String action;
        String challenge;
        String authCode;
        String code;
        final List<String[]> items = new ArrayList<>();
        String openUrlScheme;

        /** The list entry (TxnList): TxnID, TxnStatus, TxnChannel, TxnType, TxnDate. */
        Map<String, Object> listEntry() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TxnID", id);
            m.put("TxnStatus", status);
            m.put("TxnChannel", channel);
            m.put("TxnType", type);
            m.put("TxnDate", date);
            return m;
        }

        /**
         * The TxnData text, always the same for this transaction (its transaction code is computed over its
         * CRC32): TxnID, TxnAction, Challenge, AuthCode, TxnChannel, TxnType, TxnDate, TxnCode,
         * TxnItem1-n / TxnValue1-n, OpenUrlScheme.
         */
        String dataText() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TxnID", id);
            m.put("TxnAction", action);
            m.put("Challenge", challenge);
            m.put("AuthCode", authCode);
            m.put("TxnChannel", channel);
            m.put("TxnType", type);
            m.put("TxnDate", date);
            m.put("TxnCode", code);
            for (int i = 0; i < items.size(); i++) {
                m.put("TxnItem" + (i + 1), items.get(i)[0]);
                m.put("TxnValue" + (i + 1), items.get(i)[1]);
            }
            m.put("OpenUrlScheme", openUrlScheme);
            return Json.write(m);
        }
    }

    static final class Device {
        String deviceId;            // 10 characters; the app sends its last 8
        Customer owner;
        String deviceData;
        BankCrypto.Perso perso;
        String pushId = "";
        String deviceOs = "";
        String name;
        String status;              // 0 normal, 1 registering, 2 locked, 3 blocked (InfoFragment)
        String registerDate;

        String shortId() {
            return deviceId.substring(deviceId.length() - 8);
        }
    }

    String minimumVersion;
    String latestVersion;
    int persoMaxAgeDays;
    int activationTries;
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<String, Txn> txns = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();   // by the last 8 characters of the ID

    static BankData load(Path file) throws IOException {
        Map<String, Object> root = Json.object(Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        BankData d = new BankData();
        Map<String, Object> versions = Json.object(root.get("versions"));
        d.minimumVersion = Json.string(versions, "minimum", "0");
        d.latestVersion = Json.string(versions, "latest", d.minimumVersion);
        d.persoMaxAgeDays = (int) Json.number(root, "persoMaxAgeDays", 365);
        d.activationTries = (int) Json.number(root, "activationTries", 5);
        for (Object o : Json.array(root.get("customers"))) {
            Map<String, Object> c = Json.object(o);
            Customer cu = new Customer();
            cu.userId = Json.string(c, "userId", "").toUpperCase();
            cu.activationCode = Json.string(c, "activationCode", "");
            cu.activationExpires = Json.string(c, "activationExpires", "");
            cu.timeStep = (int) Json.number(c, "timeStep", 30);
            cu.codeDigits = (int) Json.number(c, "codeDigits", 6);
            if (cu.userId.isEmpty() || cu.timeStep <= 0) {
                throw new IOException(file + ": customer without userId or with a bad timeStep");
            }
            d.customers.put(cu.userId, cu);
            Object list = c.get("transactions");
            for (Object t : list == null ? new ArrayList<>() : Json.array(list)) {
                Txn tx = txn(Json.object(t), file);
                tx.owner = cu;
                cu.txns.add(tx);
                if (d.txns.put(tx.id, tx) != null) {
                    throw new IOException(file + ": TxnID " + tx.id + " twice");
                }
            }
        }
        return d;
    }

    private static Txn txn(Map<String, Object> t, Path file) throws IOException {
        Txn tx = new Txn();
        tx.id = Json.string(t, "TxnID", "");
        tx.status = Json.string(t, "TxnStatus", WAITING);
        tx.channel = Json.string(t, "TxnChannel", "");
        tx.type = Json.string(t, "TxnType", "");
        tx.date = Json.string(t, "TxnDate", "");
        tx.action = Json.string(t, "TxnAction", "1");
        tx.challenge = Json.string(t, "Challenge", "");
        tx.authCode = Json.string(t, "AuthCode", "");
        tx.code = Json.string(t, "TxnCode", "");
        tx.openUrlScheme = Json.string(t, "OpenUrlScheme", "");
        if (tx.id.isEmpty() || !tx.challenge.matches("([0-9A-Fa-f]{2}){1,8}")) {
            throw new IOException(file + ": transaction " + tx.id + " needs a TxnID and a Challenge of 2-16 hex digits");
        }
        Object items = t.get("Items");
        if (items != null) {
            for (Object pair : Json.array(items)) {
                List<Object> p = Json.array(pair);
                tx.items.add(new String[] {String.valueOf(p.get(0)), String.valueOf(p.get(1))});
            }
        }
        if (tx.items.size() > 6) {
            throw new IOException(file + ": transaction " + tx.id + " has more than 6 items");
        }
        return tx;
    }

    /** A device by the ID the app sends: its last 8 characters (a 10-character ID is cut the same way). */
    Device device(String deviceId) {
        if (deviceId == null || deviceId.length() < 8) {
            return null;
        }
        return devices.get(deviceId.substring(deviceId.length() - 8));
    }
}
