// Stand-in for the taxi company's server, not the real one: the state it keeps (drivers, orders, money, files, log lines).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the stand-in server. Every public method is synchronized on this object; code that changes the
 * public fields of a Driver or an Order directly must hold the same lock ({@code synchronized (data) {...}}).
 */
public class Data {

    public static class Company {
        public String id, name;
    }

    public static class Income {
        public long timeSec;
        public double fee;
    }

    /** A withdrawal, settled at once (its amount counts in the driver's withdrawnTotal). */
    public static class Withdrawal {
        public long timeSec;
        public int tradeType;   // 4 bank card, 1 Alipay (as the app sends it)
        public int bankCode;    // 1 + index in the app's bank_type list; 0 for Alipay
        public String account;
        public double amount;
    }

    /** An account binding: type 0 bank card (bankName set), type 1 Alipay. */
    public static class Binding {
        public String accountName = "", account = "", bankName = "";
    }

    /** A duty setting: 0 off-car orders, 1 return orders, 2 shift change. */
    public static class Duty {
        public boolean set;
        public int isOn;
        public String phone = "", address = "", changeTime = "", sliceTime = "";
        public int radius;
    }

    public static class Driver {
        public String id;                 // WorkNo, also the app's driver_unique_code
        public String phone, pwd, name, sex = "", idCard = "", companyId = "", permitNumber = "", carNo = "", terminal = "";
        public String portrait = "";      // file name in the file store, "" if none
        public String permitImage = "";
        public String token = "";         // issued by DriverLoginCheck
        public int verifyStatus;          // 1 reviewing, 3 verified
        public double balance;            // RMBMoney
        public double withdrawnTotal;     // TradeFair
        public double pendingWithdraw;    // NodoneTixian (withdrawals settle at once, so it stays 0)
        public int integral, target = 100, star = 1;
        public String ranking = "";
        public final List<Income> incomes = new ArrayList<>();
        public final List<Withdrawal> withdrawals = new ArrayList<>();
        public final Binding[] bindings = {new Binding(), new Binding()};
        public final Duty[] duties = {new Duty(), new Duty(), new Duty()};
    }

    /** Status: 0 new (not taken yet), 9 accepted, 10 appointment accepted, 2 passenger aboard, 12 arrived, 3 done, 5 cancelled by passenger/centre, 6 cancelled by driver. */
    public static class Order {
        public long orderId;
        public String driverId;           // WorkNo of the driver who took it, null while nobody has
        public long createTime;           // ms
        public String startAddr = "", endAddr = "";
        public int type;                  // 0 real-time, 1 appointment, 2 arranged
        public double startLat, startLng, endLat, endLng;
        public double payTotal;
        public int status;
        public String passengerPhone = "";
        public String voiceUrl = "";      // "/files/<name>" as returned by putFile (or an absolute URL), "" if none
    }

    public static class Weather {
        public String city, weather, temperature;
        public double lat, lng;
    }

    public static class AuthCode {
        public String code;
        public long timeMillis;
    }

    public final List<Company> companies = new ArrayList<>();
    public final List<Weather> weather = new ArrayList<>();
    public final Map<String, AuthCode> authCodes = new HashMap<>();
    public String versionNo = "1.0", introductions = "";

    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextOrderId = 100001;
    private int nextFileNo = 1;

    /** Reads /standin/seed.json from the class path. */
    public static Data load() {
        try (InputStream in = Data.class.getResourceAsStream("/standin/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/standin/seed.json not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            Data data = new Data();
            data.seed(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            return data;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the seed", e);
        }
    }

    private void seed(JSONObject seed) throws Exception {
        JSONArray arr = seed.getJSONArray("companies");
        for (int i = 0; i < arr.length(); i++) {
            Company c = new Company();
            c.id = arr.getJSONObject(i).getString("COMPANYID");
            c.name = arr.getJSONObject(i).getString("COMPANYNAME");
            companies.add(c);
        }
        arr = seed.getJSONArray("weather");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Weather w = new Weather();
            w.city = o.getString("city");
            w.lat = o.getDouble("lat");
            w.lng = o.getDouble("lng");
            w.weather = o.getString("weather");
            w.temperature = o.getString("temperature");
            weather.add(w);
        }
        JSONObject v = seed.getJSONObject("version");
        versionNo = v.getString("VersionNo");
        introductions = v.getString("Introductions");
        arr = seed.getJSONArray("drivers");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Driver d = new Driver();
            d.id = o.getString("WorkNo");
            d.phone = o.getString("phone");
            d.pwd = o.getString("pwd");
            d.name = o.getString("Name");
            d.sex = o.getString("Sex");
            d.idCard = o.getString("IdCard");
            d.companyId = o.getString("CompanyId");
            d.permitNumber = o.getString("TaxiDriverPermitNumber");
            d.carNo = o.getString("CarNo");
            d.terminal = o.getString("Terminal");
            d.verifyStatus = o.getInt("VerifyStatus");
            d.integral = o.getInt("Integral");
            d.target = o.getInt("Target");
            d.ranking = o.getString("Ranking");
            d.star = o.getInt("Star");
            d.balance = o.getDouble("RMBMoney");
            if (o.has("HeadImgPng")) {
                d.portrait = "portrait" + d.id + ".png";
                putFile(d.portrait, java.util.Base64.getDecoder().decode(o.getString("HeadImgPng")));
            }
            drivers.put(d.id, d);
            JSONArray list = o.getJSONArray("orders");
            for (int j = 0; j < list.length(); j++) {
                JSONObject s = list.getJSONObject(j);
                Order order = new Order();
                order.driverId = d.id;
                order.createTime = LocalDate.now().minusDays(s.getInt("daysAgo")).atTime(LocalTime.parse(s.getString("at")))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                order.type = s.getInt("type");
                order.startAddr = s.getString("StartAddr");
                order.endAddr = s.getString("EndAddr");
                order.startLat = s.getDouble("StartLat");
                order.startLng = s.getDouble("StartLng");
                order.endLat = s.getDouble("EndLat");
                order.endLng = s.getDouble("EndLng");
                order.payTotal = s.getDouble("PayTotal");
                order.passengerPhone = s.getString("MobilePhone");
                order.status = 3;
                addOrder(order);
                Income income = new Income();
                income.timeSec = order.createTime / 1000;
                income.fee = order.payTotal;
                d.incomes.add(income);
            }
        }
    }

    public synchronized Driver driverByPhone(String phone) {
        for (Driver d : drivers.values()) {
            if (d.phone.equals(phone)) {
                return d;
            }
        }
        return null;
    }

    public synchronized Driver driverById(String workNo) {
        return workNo == null ? null : drivers.get(workNo);
    }

    /** Adds a driver with the next free WorkNo (set into d.id). */
    public synchronized Driver addDriver(Driver d) {
        int max = 10000;
        for (String id : drivers.keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(id));
            } catch (NumberFormatException e) {
                // not numeric, not counted
            }
        }
        d.id = String.valueOf(max + 1);
        drivers.put(d.id, d);
        return d;
    }

    public synchronized Company company(String id) {
        for (Company c : companies) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** A new order nobody has taken yet (status 0, driverId null), created now. */
    public synchronized Order newOrder(int type, String startAddr, String endAddr, double startLat, double startLng,
                                       double endLat, double endLng, String passengerPhone) {
        Order o = new Order();
        o.type = type;
        o.createTime = System.currentTimeMillis();
        o.startAddr = startAddr == null ? "" : startAddr;
        o.endAddr = endAddr == null ? "" : endAddr;
        o.startLat = startLat;
        o.startLng = startLng;
        o.endLat = endLat;
        o.endLng = endLng;
        o.passengerPhone = passengerPhone == null ? "" : passengerPhone;
        return addOrder(o);
    }

    /** Stores the order; an orderId of 0 gets the next free id. */
    public synchronized Order addOrder(Order o) {
        if (o.orderId == 0) {
            o.orderId = nextOrderId;
        }
        nextOrderId = Math.max(nextOrderId, o.orderId + 1);
        orders.put(o.orderId, o);
        return o;
    }

    public synchronized Order order(long orderId) {
        return orders.get(orderId);
    }

    /** The driver's orders, newest first. */
    public synchronized List<Order> ordersOf(String driverId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (driverId != null && driverId.equals(o.driverId)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> Long.compare(b.createTime, a.createTime));
        return list;
    }

    /** Income of a finished order: listed and added to the balance. */
    public synchronized void addIncome(String driverId, double fee, long timeMillis) {
        Driver d = driverById(driverId);
        if (d == null) {
            throw new IllegalArgumentException("no driver " + driverId);
        }
        Income income = new Income();
        income.timeSec = timeMillis / 1000;
        income.fee = fee;
        d.incomes.add(income);
        d.balance = Math.round((d.balance + fee) * 100) / 100.0;
    }

    /** Stores a file; returns its path "/files/<name>". */
    public synchronized String putFile(String name, byte[] bytes) {
        files.put(name, bytes.clone());
        return "/files/" + name;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** A file name not used yet, e.g. "img3.png". */
    public synchronized String newFileName(String prefix, String ext) {
        String name;
        do {
            name = prefix + (nextFileNo++) + ext;
        } while (files.containsKey(name));
        return name;
    }

    public synchronized String newToken() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** Issues a fresh 4-digit code for the phone (the SMS). */
    public synchronized String newAuthCode(String phone) {
        AuthCode c = new AuthCode();
        c.code = String.format("%04d", random.nextInt(10000));
        c.timeMillis = System.currentTimeMillis();
        authCodes.put(phone, c);
        return c.code;
    }

    /** The last code sent to the phone, null if none (tests: the driver reading the SMS). */
    public synchronized String lastAuthCode(String phone) {
        AuthCode c = authCodes.get(phone);
        return c == null ? null : c.code;
    }

    /** Publishes a new app version; the APK is served as file "driver.apk". */
    public synchronized void publishVersion(String versionNo, String introductions, byte[] apk) {
        this.versionNo = versionNo;
        this.introductions = introductions;
        putFile("driver.apk", apk);
    }

    public synchronized void addLog(String line) {
        logLines.add(line);
    }

    /** A copy of the log lines received by APPLog ("<username> <logcontent>"). */
    public synchronized List<String> logLines() {
        return new ArrayList<>(logLines);
    }
}
