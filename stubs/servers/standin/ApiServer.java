// Stand-in for the taxi company's server, not the real one: its HTTP API (BKingAPI.ashx), the log sink and the file store.
package standin;

import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /BKingAPI.ashx?__from=android&module=M&action=A&... or POST /BKingAPI.ashx?__from=android with a form body
 * (module, action, fields); GET /files/<name>. The log port answers Public/APPLog only.
 * Answers {"Result":"OK","Msg":...} or {"Result":"<readable error>"}.
 */
public class ApiServer {

    /** The app's res/values/arrays.xml bank_type list: BankCode = 1 + index. */
    static final String[] BANKS = {"中国工商银行", "中国建设银行", "中国银行", "中国农业银行", "交通银行", "招商银行", "平安银行"};
    static final long AUTH_CODE_VALID_MS = 10 * 60 * 1000;
    static final double DAILY_WITHDRAW_LIMIT = 1000;

    private final Data data;
    private final HttpServer api, log;
    private final ExecutorService pool;

    private ApiServer(Data data, HttpServer api, HttpServer log, ExecutorService pool) {
        this.data = data;
        this.api = api;
        this.log = log;
        this.pool = pool;
    }

    public static ApiServer start(Data data, String host, int apiPort, int logPort) throws IOException {
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        HttpServer api = HttpServer.create(new InetSocketAddress(host, apiPort), 0);
        HttpServer log;
        try {
            log = HttpServer.create(new InetSocketAddress(host, logPort), 0);
        } catch (IOException e) {
            api.stop(0);
            pool.shutdownNow();
            throw e;
        }
        ApiServer server = new ApiServer(data, api, log, pool);
        api.createContext("/BKingAPI.ashx", server::handleApi);
        api.createContext("/files/", server::handleFile);
        log.createContext("/BKingAPI.ashx", server::handleLog);
        api.setExecutor(pool);
        log.setExecutor(pool);
        api.start();
        log.start();
        return server;
    }

    public void stop() {
        api.stop(0);
        log.stop(0);
        pool.shutdownNow();
    }

    public Data data() {
        return data;
    }

    // ------------------------------------------------------------------ HTTP

    /** Request parameters, names matched case-insensitively, plus the Host header for URLs handed out. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        String host;

        String get(String name) {
            String v = params.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v.trim();
        }

        /** For the fields the app URL-encodes itself before its own form/URL encoding. */
        String getDecodedAgain(String name) {
            return decode(get(name));
        }

        String url(String path) {
            if (path == null || path.isEmpty() || !path.startsWith("/")) {
                return path == null ? "" : path;
            }
            return "http://" + host + path;
        }
    }

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host != null && !host.isEmpty() ? host
                    : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), r.params);
            }
            JSONObject answer;
            synchronized (data) {
                answer = call(r.get("module"), r.get("action"), r);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleLog(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            JSONObject answer;
            if ("Public".equalsIgnoreCase(r.get("module")) && "APPLog".equalsIgnoreCase(r.get("action"))) {
                data.addLog(r.get("username") + " " + r.get("logcontent"));
                answer = ok(null);
            } else {
                answer = fail("不支持的操作");
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET /files/<name>, with an optional single "Range: bytes=a-b". */
    private void handleFile(HttpExchange ex) throws IOException {
        String name = decode(ex.getRequestURI().getRawPath().substring("/files/".length()));
        byte[] bytes = data.file(name);
        if (bytes == null || !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] ab = range.substring(6).split("-", -1);
            long from, to;
            if (ab[0].isEmpty()) {
                from = Math.max(0, bytes.length - Long.parseLong(ab[1]));
                to = bytes.length - 1;
            } else {
                from = Long.parseLong(ab[0]);
                to = ab[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(ab[1]));
            }
            if (from >= bytes.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(bytes, (int) from, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);   // fixed length: sent as Content-Length
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** name=value&... into map (names lower-cased); later values win. */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(name.toLowerCase(Locale.ROOT), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /**
     * Percent-decoding ('+' is a space) into UTF-8 text. Characters below 256 count as raw bytes (a request line
     * is read byte by byte), others as their UTF-8 bytes, so raw non-ASCII text survives too.
     */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    // ------------------------------------------------------------------ answers

    static JSONObject ok(Object msg) throws Exception {
        JSONObject o = new JSONObject();
        o.put("Result", "OK");
        if (msg != null) {
            o.put("Msg", msg);
        }
        return o;
    }

    static JSONObject fail(String text) throws Exception {
        return new JSONObject().put("Result", text);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The plain text of the app's DES text, or null when it cannot be decrypted. */
    static String decrypt(String cipherText) {
        String plain = cipherText.isEmpty() ? null : Utils.desDecryptPost(null, cipherText);
        return plain == null || plain.isEmpty() ? null : plain;
    }

    static long todayStartSec() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static LocalDateTime local(long sec) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(sec), ZoneId.systemDefault());
    }

    private JSONObject call(String module, String action, Req r) throws Exception {
        switch (module + "/" + action) {
            case "Driver/DriverLoginCheck": return login(r);
            case "Driver/GetDriverDetail": return driverDetail(r);
            case "Driver/GetCompanyList": return companyList(r);
            case "Driver/GetDriverTodayInfo": return todayInfo(r);
            case "Driver/GetWeatherInfo": return weather(r);
            case "Public/IsUniquePhone": return isUniquePhone(r);
            case "Public/SendAuthCode": return sendAuthCode(r);
            case "Public/AuthenticatePhoneByCode": return checkAuthCode(r);
            case "Public/UpImage": return upImage(r);
            case "Driver/DriverRegister": return register(r);
            case "Driver/ResetPassword": return resetPassword(r);
            case "Driver/ChangePwd": return changePwd(r);
            case "Driver/GetBankBindingData": return getBinding(r);
            case "Driver/SetBankBindingData": return setBinding(r);
            case "Driver/GetDriverReputation": return reputation(r);
            case "Driver/GetDriverPochetInfo_All":
            case "Driver/GetDriverPochetInfo": return pocket(r);
            case "Pocket/UpdateRechareMent": return withdraw(r);
            case "Driver/GetRechargeDetail": return withdrawals(r);
            case "Driver/GetIncomeDetail": return incomeDetail(r);
            case "Driver/GetYearIncome": return yearIncome(r);
            case "Driver/GetHistoryOrderByDriver": return history(r);
            case "Driver/SetDriverDutyState": return setDutyState(r);
            case "Driver/SetDriverRarelyDuty": return setRarelyDuty(r);
            case "Driver/GetRarelyDutyStateAll": return dutyStates(r);
            case "User/GetVesionNow": return version(r);
            default: return fail("不支持的操作：" + module + "/" + action);
        }
    }

    private Data.Driver driver(Req r) {
        String id = r.get("driverId");
        return data.driverById(id);
    }

    private static final String NO_DRIVER = "司机不存在";

    // ------------------------------------------------------------------ account

    private JSONObject login(Req r) throws Exception {
        Data.Driver d = data.driverByPhone(r.get("phoneNo"));
        if (d == null) {
            return fail("该手机号未注册");
        }
        String pwd = decrypt(r.get("pwd"));
        if (pwd == null || !pwd.equals(d.pwd)) {
            return fail("密码错误");
        }
        if (d.token.isEmpty()) {
            d.token = data.newToken();   // a password check (CarInfo) keeps the terminal's token
        }
        return ok(d.id + "," + d.phone + "," + d.companyId + "," + d.token);
    }

    private JSONObject driverDetail(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        JSONObject m = new JSONObject();
        m.put("VerifyStatus", d.verifyStatus);
        m.put("WorkNo", d.id);
        m.put("HeadImg", d.portrait.isEmpty() ? "" : r.url("/files/" + d.portrait));
        m.put("Name", d.name);
        m.put("TaxiDriverPermitNumber", d.permitNumber);
        m.put("Sex", d.sex);
        m.put("RMBMoney", money(d.balance));
        m.put("Credits", String.valueOf(d.integral));
        m.put("ServiceLevel", String.valueOf(d.star));
        m.put("CarNo", d.carNo);
        m.put("Terminal", d.terminal);
        m.put("CompanyId", d.companyId);
        return ok(m);
    }

    private JSONObject companyList(Req r) throws Exception {
        String keywords = r.get("keywords");
        JSONArray list = new JSONArray();
        for (Data.Company c : data.companies) {
            if (keywords.isEmpty() || c.name.contains(keywords)) {
                list.put(new JSONObject().put("COMPANYID", c.id).put("COMPANYNAME", c.name));
            }
        }
        return ok(new JSONObject().put("CompanyList", list));
    }

    private static boolean isPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private JSONObject isUniquePhone(Req r) throws Exception {
        String phone = r.get("PhoneNo");
        if (!isPhone(phone)) {
            return fail("手机号码格式错误");
        }
        return data.driverByPhone(phone) == null ? ok(null) : fail("该手机号已注册");
    }

    private JSONObject sendAuthCode(Req r) throws Exception {
        String phone = r.get("PhoneNo");
        if (!isPhone(phone)) {
            return fail("手机号码格式错误");
        }
        data.newAuthCode(phone);
        return ok(null);
    }

    private JSONObject checkAuthCode(Req r) throws Exception {
        Data.AuthCode code = data.authCodes.get(r.get("PhoneNo"));
        if (code == null || !code.code.equals(r.get("key"))) {
            return fail("验证码错误");
        }
        if (System.currentTimeMillis() - code.timeMillis > AUTH_CODE_VALID_MS) {
            return fail("验证码已过期，请重新获取");
        }
        return ok(null);
    }

    private JSONObject upImage(Req r) throws Exception {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(r.getDecodedAgain("strbase64").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        String ext;
        if (bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            ext = ".png";
        } else if (bytes.length > 3 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) {
            ext = ".jpg";
        } else {
            return fail("图片数据有误");
        }
        return ok(r.url(data.putFile(data.newFileName("img", ext), bytes)));
    }

    private JSONObject register(Req r) throws Exception {
        String phone = r.get("PhoneNo");
        if (!isPhone(phone)) {
            return fail("手机号码格式错误");
        }
        if (data.driverByPhone(phone) != null) {
            return fail("该手机号已注册");
        }
        String pwd = decrypt(r.getDecodedAgain("pwd"));
        if (pwd == null || pwd.length() < 6) {
            return fail("密码格式有误");
        }
        String name = r.getDecodedAgain("userName").trim();
        if (name.isEmpty()) {
            return fail("请填写姓名");
        }
        if (data.company(r.get("companyid")) == null) {
            return fail("所选公司不存在");
        }
        String portrait = r.get("driverImgName");
        if (portrait.isEmpty() || data.file(portrait) == null) {
            return fail("头像未上传");
        }
        String permitImage = r.get("permitNumberImgName");
        if (permitImage.isEmpty() || data.file(permitImage) == null) {
            return fail("运营资格证照片未上传");
        }
        Data.Driver d = new Data.Driver();
        d.phone = phone;
        d.pwd = pwd;
        d.name = name;
        d.companyId = r.get("companyid");
        d.permitNumber = r.get("permitNumber");
        d.carNo = r.getDecodedAgain("carNumber").trim();
        d.idCard = r.get("identityCard");
        if (d.idCard.length() == 18) {
            d.sex = Character.digit(d.idCard.charAt(16), 10) % 2 == 1 ? "男" : "女";
        }
        d.portrait = portrait;
        d.permitImage = permitImage;
        d.verifyStatus = 1;
        data.addDriver(d);
        return ok(d.id + "," + d.phone);
    }

    private JSONObject resetPassword(Req r) throws Exception {
        Data.Driver d = data.driverByPhone(r.get("PhoneNo"));
        if (d == null) {
            return fail("该手机号未注册");
        }
        String pwd = decrypt(r.get("newpwd"));
        if (pwd == null || pwd.length() < 6) {
            return fail("新密码格式有误");
        }
        d.pwd = pwd;
        return ok(null);
    }

    private JSONObject changePwd(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        String old = decrypt(r.get("opwd"));
        if (old == null || !old.equals(d.pwd)) {
            return fail("原密码错误");
        }
        String pwd = decrypt(r.get("npwd"));
        if (pwd == null || pwd.length() < 6) {
            return fail("新密码格式有误");
        }
        d.pwd = pwd;
        return ok(null);
    }

    private JSONObject reputation(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        JSONObject m = new JSONObject();
        m.put("Integral", d.integral);
        m.put("Target", d.target);
        m.put("Ranking", d.ranking);
        m.put("Star", String.valueOf(d.star));
        return ok(m);
    }

    private JSONObject weather(Req r) throws Exception {
        double lat, lng;
        try {
            lat = Double.parseDouble(r.get("lat"));
            lng = Double.parseDouble(r.get("lng"));
        } catch (NumberFormatException e) {
            return fail("坐标有误");
        }
        Data.Weather best = null;
        double bestDist = Double.MAX_VALUE;
        for (Data.Weather w : data.weather) {
            double dx = (w.lng - lng) * Math.cos(Math.toRadians(lat)), dy = w.lat - lat;
            double dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                bestDist = dist;
                best = w;
            }
        }
        if (best == null) {
            return fail("暂无天气信息");
        }
        JSONObject today = new JSONObject().put("weather", best.weather).put("temperature", best.temperature);
        JSONObject result = new JSONObject().put("currentCity", best.city).put("weather_data", new JSONArray().put(today));
        return ok(new JSONObject().put("results", new JSONArray().put(result)));
    }

    // ------------------------------------------------------------------ money

    private JSONObject getBinding(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int type = toInt(r.get("type"), -1);
        if (type != 0 && type != 1) {
            return fail("账户类型有误");
        }
        Data.Binding b = d.bindings[type];
        return ok(new JSONObject().put("Account", b.account).put("BankCode", type == 0 ? b.bankName : ""));
    }

    private JSONObject setBinding(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int type = toInt(r.get("type"), -1);
        String account = r.get("account");
        String bank = r.get("bankCode");
        if (type == 0) {
            if (!account.matches("\\d{16,19}")) {
                return fail("银行卡号无效");
            }
            if (bankIndex(bank) < 0) {
                return fail("不支持该银行");
            }
        } else if (type == 1) {
            if (account.isEmpty()) {
                return fail("支付宝账号无效");
            }
            bank = "";
        } else {
            return fail("账户类型有误");
        }
        Data.Binding b = d.bindings[type];
        b.accountName = r.get("accountName");
        b.account = account;
        b.bankName = bank;
        return ok(null);
    }

    static int bankIndex(String name) {
        for (int i = 0; i < BANKS.length; i++) {
            if (BANKS[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static double sum(List<Data.Income> incomes, long fromSec) {
        double s = 0;
        for (Data.Income i : incomes) {
            if (i.timeSec >= fromSec) {
                s += i.fee;
            }
        }
        return cents(s);
    }

    private JSONObject pocket(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        JSONObject m = new JSONObject();
        m.put("RMBMoney", money(d.balance));
        m.put("Income", money(sum(d.incomes, Long.MIN_VALUE)));
        m.put("TradeFair", money(d.withdrawnTotal));
        m.put("NodoneTixian", money(d.pendingWithdraw));
        return ok(m);
    }

    private JSONObject todayInfo(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        return ok(new JSONObject().put("Income", money(sum(d.incomes, todayStartSec()))));
    }

    private JSONObject withdraw(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int tradeType = toInt(r.get("tradeType"), -1);
        int bindingType = tradeType == 4 ? 0 : tradeType == 1 ? 1 : -1;
        if (bindingType < 0) {
            return fail("提现方式有误");
        }
        String plain = decrypt(r.get("wallet"));
        double amount;
        try {
            amount = plain == null ? Double.NaN : cents(Double.parseDouble(plain.trim()));
        } catch (NumberFormatException e) {
            amount = Double.NaN;
        }
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) {
            return fail("金额有误");
        }
        if (amount > d.balance + 1e-9) {
            return fail("余额不足");
        }
        Data.Binding b = d.bindings[bindingType];
        if (b.account.isEmpty() || !b.account.equals(r.get("tradeAccount"))) {
            return fail("账户未绑定");
        }
        long today = todayStartSec();
        double todayTotal = amount;
        for (Data.Withdrawal w : d.withdrawals) {
            if (w.timeSec >= today) {
                todayTotal += w.amount;
            }
        }
        if (todayTotal > DAILY_WITHDRAW_LIMIT + 1e-9) {
            return fail("超过每日提现限额");
        }
        Data.Withdrawal w = new Data.Withdrawal();
        w.timeSec = System.currentTimeMillis() / 1000;
        w.tradeType = tradeType;
        w.bankCode = bindingType == 0 ? bankIndex(b.bankName) + 1 : 0;
        w.account = b.account;
        w.amount = amount;
        d.withdrawals.add(w);
        d.balance = cents(d.balance - amount);
        d.withdrawnTotal = cents(d.withdrawnTotal + amount);
        return ok(null);
    }

    private JSONObject withdrawals(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        JSONArray list = new JSONArray();
        for (int i = d.withdrawals.size() - 1; i >= 0; i--) {
            Data.Withdrawal w = d.withdrawals.get(i);
            JSONObject o = new JSONObject();
            o.put("TradeTime", w.timeSec);
            o.put("TradeType", w.tradeType);
            o.put("BankCode", w.bankCode);
            o.put("TradeFair", w.amount);
            o.put("TradeAccount", w.account);
            list.put(o);
        }
        return ok(new JSONObject().put("RechargeList", list));
    }

    private JSONObject incomeDetail(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int pageSize = Math.max(1, toInt(r.get("pageSize"), 100));
        int page = Math.max(0, toInt(r.get("curPage"), 0));   // 0-based
        List<Data.Income> sorted = new java.util.ArrayList<>(d.incomes);
        sorted.sort((a, b) -> Long.compare(b.timeSec, a.timeSec));
        JSONArray list = new JSONArray();
        for (int i = page * pageSize; i < sorted.size() && i < (page + 1) * pageSize; i++) {
            list.put(new JSONObject().put("PayTime", sorted.get(i).timeSec).put("PayFair", sorted.get(i).fee));
        }
        return ok(new JSONObject().put("IncomeList", list));
    }

    private JSONObject yearIncome(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        String yearTime = r.get("yearTime");
        JSONArray list = new JSONArray();
        if ("ALL".equalsIgnoreCase(yearTime)) {
            int thisYear = LocalDate.now().getYear(), first = thisYear;
            for (Data.Income i : d.incomes) {
                first = Math.min(first, local(i.timeSec).getYear());
            }
            double[] totals = new double[thisYear - first + 1];
            for (Data.Income i : d.incomes) {
                int y = local(i.timeSec).getYear();
                if (y <= thisYear) {
                    totals[y - first] += i.fee;
                }
            }
            for (int y = first; y <= thisYear; y++) {
                list.put(new JSONObject().put("StaticTime", String.valueOf(y)).put("PayTotal", cents(totals[y - first])));
            }
        } else if (yearTime.matches("\\d{4}")) {
            int year = Integer.parseInt(yearTime);
            double[] months = new double[13];
            for (Data.Income i : d.incomes) {
                LocalDateTime t = local(i.timeSec);
                if (t.getYear() == year) {
                    months[t.getMonthValue()] += i.fee;
                }
            }
            for (int m = 12; m >= 1; m--) {   // December first: the app reverses the list
                list.put(new JSONObject().put("StaticTime", String.valueOf(m)).put("PayTotal", cents(months[m])));
            }
        } else {
            return fail("年份有误");
        }
        return ok(new JSONObject().put("TimeOrderList", list));
    }

    // ------------------------------------------------------------------ orders

    private JSONObject history(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int pageSize = Math.max(1, toInt(r.get("pageSize"), 10));
        int page = Math.max(1, toInt(r.get("curPage"), 1));   // 1-based
        List<Data.Order> orders = data.ordersOf(d.id);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < orders.size() && i < page * pageSize; i++) {
            Data.Order o = orders.get(i);
            JSONObject j = new JSONObject();
            j.put("OrderID", String.valueOf(o.orderId));
            j.put("CreateDate", fmt.format(new Date(o.createTime)));
            j.put("StartAddr", o.startAddr);
            j.put("EndAddr", o.endAddr);
            j.put("OrderAttritute", o.type + 1);
            j.put("StartLat", String.valueOf(o.startLat));
            j.put("StartLng", String.valueOf(o.startLng));
            j.put("EndLat", String.valueOf(o.endLat));
            j.put("EndLng", String.valueOf(o.endLng));
            j.put("PayTotal", money(o.payTotal));
            j.put("Status", o.status);
            j.put("MobilePhone", o.passengerPhone);
            j.put("VoiceID", r.url(o.voiceUrl));
            list.put(j);
        }
        return ok(new JSONObject().put("OrderList", list));
    }

    // ------------------------------------------------------------------ settings

    private JSONObject setDutyState(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int type = toInt(r.get("dutyType"), -1);
        int isOn = toInt(r.get("isOn"), -1);
        if (type < 0 || type > 2 || (isOn != 0 && isOn != 1)) {
            return fail("参数有误");
        }
        Data.Duty duty = d.duties[type];
        if (isOn == 1) {
            if (type == 0 && duty.phone.isEmpty()) {
                return fail("请先设置离车接单手机号");
            }
            if (type == 1 && duty.address.isEmpty()) {
                return fail("请先设置返程地址");
            }
            if (type == 2 && duty.address.isEmpty()) {
                return fail("请先设置换班地点和时间");
            }
        }
        duty.set = true;
        duty.isOn = isOn;
        return ok(null);
    }

    private JSONObject setRarelyDuty(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        int type = toInt(r.get("dutyType"), -1);
        if (type < 0 || type > 2) {
            return fail("参数有误");
        }
        Data.Duty duty = d.duties[type];
        String address = r.get("address");
        if (type == 0) {
            if (!isPhone(r.get("phoneNo"))) {
                return fail("手机号码格式错误");
            }
            duty.phone = r.get("phoneNo");
        } else {
            if (address.split("\\^", -1)[0].isEmpty()) {
                return fail("请设置地址");
            }
            duty.address = address;
            if (type == 1) {
                int radius = toInt(r.get("radius"), -1);
                if (radius < 0) {
                    return fail("搜索半径有误");
                }
                duty.radius = radius;
            } else {
                duty.changeTime = r.get("changeTime");
                duty.sliceTime = r.get("sliceTime");
            }
        }
        duty.set = true;
        return ok(null);
    }

    private JSONObject dutyStates(Req r) throws Exception {
        Data.Driver d = driver(r);
        if (d == null) {
            return fail(NO_DRIVER);
        }
        JSONArray info0 = new JSONArray(), info1 = new JSONArray(), info2 = new JSONArray();
        Data.Duty[] s = d.duties;
        if (s[0].set) {
            info0.put(new JSONObject().put("MobilePhone", s[0].phone).put("IsOn", s[0].isOn));
        }
        if (s[1].set) {
            info1.put(new JSONObject().put("IsOn", s[1].isOn).put("DestinationAddr", s[1].address).put("SearchRadius", s[1].radius));
        }
        if (s[2].set) {
            info2.put(new JSONObject().put("IsOn", s[2].isOn));
        }
        return ok(new JSONObject().put("info0", info0).put("info1", info1).put("info2", info2));
    }

    private JSONObject version(Req r) throws Exception {
        byte[] apk = data.file("driver.apk");
        String size = apk == null ? "0KB" : apk.length < 1024 * 1024
                ? String.format(Locale.US, "%.1fKB", apk.length / 1024.0)
                : String.format(Locale.US, "%.1fMB", apk.length / 1024.0 / 1024.0);
        JSONObject m = new JSONObject();
        m.put("VersionNo", data.versionNo);
        m.put("Introductions", data.introductions);
        m.put("DownloadHttp", apk == null ? "" : r.url("/files/driver.apk"));
        m.put("FileSize", size);
        return ok(m);
    }
}
