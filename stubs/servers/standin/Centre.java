/*
 * Stand-in for the taxi company's dispatch centre (not the real one): a TCP server on loopback that speaks
 * the 7E-framed messages that the app's ThreadManager, RenrenSocket and ServiceLocation read and write. It
 * acknowledges each command with the common reply, checks the token against the driver's login, keeps each
 * driver's duty state and orders, and pushes what the start command or a test asks for, standing for a
 * passenger or the centre's staff. No dispatch logic beyond what the app's messages need.
 */
package standin;

import com.baidu.mapapi.search.core.PlaceTable;
import com.elnevan.android.socket.RenrenSocket;
import com.elnevan.android.socket.ThreadManager;
import com.elnevan.android.taxi.driver.driver_utils.Constants.SocketCmd;
import com.elnevan.android.taxi.driver.driver_utils.ConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.ReverseConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Centre {

    private static final Charset GBK = Charset.forName("GBK");

    /** What the centre knows of a driver's terminal. */
    public static class Session {
        public String token;             // the token the terminal showed, checked against the login's
        public boolean onDuty;
        public int dutyChanges;          // on/off duty commands received
        public long lastHeartbeat;
        public final List<String> received = new ArrayList<>();   // "<message id>:<serial>", in order
    }

    /** One connection. */
    public class Terminal {
        final Socket socket;
        public String phone;
        public Data.Driver driver;       // the driver whose checked terminal this is
        private int serial;

        Terminal(Socket socket) {
            this.socket = socket;
        }

        /** Sends one frame; frames are spaced so that each arrives in a read of its own. */
        synchronized void send(String msgId, String body) {
            String head = msgId + String.format("%04x", body.length() / 2) + "0" + (phone == null ? "00000000000" : phone)
                    + String.format("%04x", ++serial);
            String frame = ConvertUtil.addInstruction(ConvertUtil.replace7E7d(ConvertUtil.addCheckCode(head + body)));
            try {
                OutputStream out = socket.getOutputStream();
                out.write(ConvertUtil.stringToByte(frame));
                out.flush();
                Thread.sleep(300);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** While set, the centre reads but answers nothing (standing for a link that loses the replies). */
    public volatile boolean silent;

    private final Data data;
    private final String filesBase;
    private final ServerSocket server;
    private final List<Terminal> terminals = new ArrayList<>();
    private final java.util.Map<String, Session> sessions = new java.util.HashMap<>();
    /** Who bid for which order, in bid order. */
    private final java.util.Map<Long, List<Terminal>> bids = new java.util.HashMap<>();

    /**
     * @param filesBase where the API stand-in serves files, e.g. "http://127.0.0.1:8065" (for voice notes)
     */
    public static Centre start(Data data, String host, int port, String filesBase) throws IOException {
        return new Centre(data, new ServerSocket(port, 50, InetAddress.getByName(host)), filesBase);
    }

    private Centre(Data data, ServerSocket server, String filesBase) {
        this.data = data;
        this.server = server;
        this.filesBase = filesBase;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Terminal t = new Terminal(server.accept());
                    synchronized (terminals) {
                        terminals.add(t);
                    }
                    Thread reader = new Thread(() -> read(t), "centre-terminal");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "centre-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (terminals) {
            for (Terminal t : terminals) {
                t.socket.close();
            }
            terminals.clear();
        }
    }

    /** Splits the byte stream at 7E flags into frames. */
    private void read(Terminal t) {
        try {
            InputStream in = t.socket.getInputStream();
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0x7E) {
                    if (frame != null) {
                        frame.write(b);
                    }
                } else if (frame == null || frame.size() == 0) {
                    frame = new ByteArrayOutputStream();
                } else {
                    handle(t, ThreadManager.bytesToHex(frame.toByteArray()));
                    frame = null;
                }
            }
        } catch (IOException e) {
            // the terminal went away
        }
        synchronized (terminals) {
            terminals.remove(t);
        }
    }

    private void handle(Terminal t, String escaped) {
        String msg = ReverseConvertUtil.convertOld(escaped);
        String withoutCheck = msg.substring(0, msg.length() - 2);
        if (!ConvertUtil.addCheckCode(withoutCheck).equalsIgnoreCase(msg)) {
            return;   // bad check code: dropped
        }
        if (msg.length() != 26 + 2 * Integer.parseInt(msg.substring(4, 8), 16)) {
            return;   // the body is not as long as the header says: dropped
        }
        String msgId = msg.substring(0, 4).toUpperCase(Locale.ROOT);
        String phone = msg.substring(9, 20);
        String serial = msg.substring(20, 24);
        String body = msg.substring(24, msg.length() - 2);
        if (msgId.equals(SocketCmd.CHECK_TOKEN_MSG_ID)) {
            List<String> strings = ReverseConvertUtil.end00StringToArray(body);
            session(phone).token = strings.isEmpty() ? "" : new String(ConvertUtil.stringToByte(strings.get(0)), GBK);
        }
        // a checked terminal is known by the phone in the header (the grab carries another ISU: known by connection)
        Data.Driver d = data.driverByPhone(phone);
        if (d != null && !d.token.isEmpty() && d.token.equals(session(phone).token)) {
            t.driver = d;
            t.phone = phone;
        } else if (t.driver != null && !t.driver.token.equals(session(t.driver.phone).token)) {
            t.driver = null;
        }
        Session session = t.driver == null ? null : session(t.driver.phone);
        if (session != null) {
            synchronized (session.received) {
                session.received.add(msgId + ":" + serial);
            }
        }
        if (silent) {
            return;
        }
        switch (msgId) {
            case RenrenSocket.UP_HEART:
                if (session != null) {
                    session.lastHeartbeat = System.currentTimeMillis();
                }
                return;   // no reply: the app takes every common reply for its pending operation
            case SocketCmd.TERMINAL_COMMON_REPLY_MSG_ID:
                return;
            case SocketCmd.CHECK_TOKEN_MSG_ID:
                reply(t, serial, msgId, session != null);
                return;
            default:
                break;
        }
        if (session == null) {
            reply(t, serial, msgId, false);
            return;
        }
        switch (msgId) {
            case SocketCmd.DRIVER_ON_OFF_DUTY_MSG_ID:
                session.onDuty = body.equals("00");
                session.dutyChanges++;
                reply(t, serial, msgId, true);
                return;
            case "0B01": {                       // the grab, as RenrenSocket.acceptOrder writes it
                Data.Order o = data.order(Long.parseLong(body.substring(0, 8), 16));
                boolean open = o != null && o.driverId == null;
                if (open) {
                    synchronized (bids) {
                        bids.computeIfAbsent(o.orderId, k -> new ArrayList<>()).add(t);
                    }
                }
                reply(t, serial, msgId, open);
                return;
            }
            case SocketCmd.DRIVER_GO_TO_GET_PASSENGER_MSG_ID:
                reply(t, serial, msgId, setStatus(t, body, 9));
                return;
            case SocketCmd.DRIVER_GET_PASSENGER_MSG_ID:
                reply(t, serial, msgId, setStatus(t, body, 2));
                return;
            case SocketCmd.DRIVER_FINISH_ORDER_MSG_ID:
                reply(t, serial, msgId, setStatus(t, body, 12));
                return;
            case SocketCmd.DRIVER_CANCEL_ORDER_MSG_ID:
                reply(t, serial, msgId, setStatus(t, body, 6));
                return;
            case SocketCmd.DRIVER_SUBMIT_PRICE_MSG_ID:
                reply(t, serial, msgId, submitPrice(t, body));
                return;
            default:
                reply(t, serial, msgId, false);
        }
    }

    /** The centre's record of a driver's terminal (by phone). */
    public Session session(String phone) {
        synchronized (sessions) {
            return sessions.computeIfAbsent(phone, k -> new Session());
        }
    }

    private Data.Order ownOrder(Terminal t, String body) {
        Data.Order o = data.order(Long.parseLong(body.substring(0, 8), 16));
        return o != null && t.driver.id.equals(o.driverId) ? o : null;
    }

    private boolean setStatus(Terminal t, String body, int status) {
        Data.Order o = ownOrder(t, body);
        if (o == null) {
            return false;
        }
        synchronized (data) {
            o.status = status;
            if (status == 9) {
                o.type = 0;   // an appointment being fetched becomes the current order
            }
        }
        return true;
    }

    /** Body: order id, pay type (01 online, 02 cash), DES fee 00, DES tip 00. */
    private boolean submitPrice(Terminal t, String body) {
        Data.Order o = ownOrder(t, body);
        List<String> strings = ReverseConvertUtil.end00StringToArray(body.substring(10));
        if (o == null || strings.size() < 1) {
            return false;
        }
        String fee = Utils.desDecryptPost(null, new String(ConvertUtil.stringToByte(strings.get(0)), GBK));
        double amount;
        try {
            amount = Double.parseDouble(fee);
        } catch (Exception e) {
            return false;
        }
        synchronized (data) {
            o.payTotal = amount;
            o.status = 3;
        }
        data.addIncome(t.driver.id, amount, System.currentTimeMillis());
        return true;
    }

    private void reply(Terminal t, String serial, String msgId, boolean ok) {
        t.send(SocketCmd.COMMONE_MSG_ID, serial + msgId + (ok ? "00" : "01"));
    }

    private static String hexOf(String text) {
        return ThreadManager.bytesToHex(text.getBytes(GBK));
    }

    private static String operateId(long orderId) {
        return String.format("%08x", orderId);
    }

    /** The driver's checked terminal, the newest connection first. */
    private Terminal terminal(String phone) {
        synchronized (terminals) {
            for (int i = terminals.size() - 1; i >= 0; i--) {
                Terminal t = terminals.get(i);
                if (t.driver != null && phone.equals(t.driver.phone)) {
                    return t;
                }
            }
        }
        throw new IllegalStateException("driver " + phone + " is not connected with a checked token");
    }

    /**
     * A passenger orders a taxi: the order goes to the driver if on duty.
     *
     * @param type 0 real-time, 1 appointment, 2 arranged
     * @param from pick-up and destination: names of places of 深圳市 in the Baidu stand-in's place table, which give coordinates
     * @param distance from the driver to the pick-up, in metres
     * @param useCarTime for an appointment, when the passenger wants the car (ms)
     * @param voice whether the passenger recorded a voice note
     * @return the order id
     */
    public long pushNewOrder(String phone, int type, String from, String to, int distance, long useCarTime, int tip,
                             String passengerPhone, boolean voice) {
        Terminal t = terminal(phone);
        if (!session(phone).onDuty) {
            throw new IllegalStateException("driver " + phone + " is not on duty");
        }
        PlaceTable.Place start = PlaceTable.find("深圳市", from);
        PlaceTable.Place end = PlaceTable.find("深圳市", to);
        if (start == null || end == null) {
            StringBuilder names = new StringBuilder();
            for (PlaceTable.Place p : PlaceTable.PLACES) {
                if (PlaceTable.sameCity("深圳市", p.city)) {
                    names.append(' ').append(p.name);
                }
            }
            throw new IllegalArgumentException("no place " + (start == null ? from : to) + " in 深圳市; the places are:" + names);
        }
        Data.Order o = data.newOrder(type, from, to, start.latitude, start.longitude, end.latitude, end.longitude, passengerPhone);
        if (voice) {
            String path = data.putFile(data.newFileName("voice", ".amr"), new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
            synchronized (data) {
                o.voiceUrl = path;
            }
        }
        String description = "乘客距离您" + distance + "米，乘车点：" + from + "，目的地：" + to
                + (tip > 0 ? "，小费：" + tip + "元" : "");
        String time = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA).format(new Date(type == 1 ? useCarTime : o.createTime));
        t.send(SocketCmd.CENTER_PUSH_NEW_ORDER_MSG_ID, operateId(o.orderId) + String.format("%02x", type) + time
                + hexOf(description) + "00" + (o.voiceUrl.isEmpty() ? "" : hexOf(filesBase + o.voiceUrl)) + "00");
        return o.orderId;
    }

    /** The centre awards the order to the first driver who bid for it; the others are told they lost. */
    public void awardOrder(long orderId) {
        Data.Order o = data.order(orderId);
        List<Terminal> bidders;
        synchronized (bids) {
            bidders = bids.remove(orderId);
        }
        if (o == null || bidders == null || bidders.isEmpty()) {
            throw new IllegalStateException("nobody bid for order " + orderId);
        }
        Terminal winner = bidders.get(0);
        synchronized (data) {
            o.driverId = winner.driver.id;
            o.status = o.type == 1 ? 10 : 9;
        }
        String time = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA).format(new Date(o.createTime));
        winner.send(SocketCmd.CENTER_PUSH_GET_ORDER_RESULT_MSG_ID, operateId(orderId) + String.format("%02x", o.type) + time
                + degrees(o.startLng) + degrees(o.startLat) + degrees(o.endLng) + degrees(o.endLat) + "0000"
                + hexOf(o.passengerPhone) + "00" + hexOf(o.startAddr + "-" + o.endAddr) + "00");
        for (Terminal loser : bidders.subList(1, bidders.size())) {
            loser.send(SocketCmd.CENTER_PUSH_GET_ORDER_RESULT_MSG_ID, operateId(orderId));
        }
    }

    /** The order went to another driver: the bidders are told they lost. */
    public void refuseOrder(long orderId) {
        List<Terminal> bidders;
        synchronized (bids) {
            bidders = bids.remove(orderId);
        }
        if (bidders != null) {
            for (Terminal loser : bidders) {
                loser.send(SocketCmd.CENTER_PUSH_GET_ORDER_RESULT_MSG_ID, operateId(orderId));
            }
        }
    }

    /** Degrees in 1/600000 as UINT32 hex. */
    private static String degrees(double d) {
        return String.format("%08x", Math.round(d * 600000));
    }

    private Terminal driverTerminal(long orderId) {
        Data.Order o = data.order(orderId);
        if (o == null || o.driverId == null) {
            throw new IllegalStateException("order " + orderId + " has no driver");
        }
        return terminal(data.driverById(o.driverId).phone);
    }

    /**
     * The meter's fare at the end of the trip.
     *
     * @param km in 100 m units, e.g. 125 = 12.5 km
     * @param minutes trip time
     */
    public void pushPrice(long orderId, int km, String fee, String tip, int minutes) {
        driverTerminal(orderId).send(SocketCmd.CENTER_PUSH_ORDER_PRICE_MSG_ID, operateId(orderId)
                + String.format("%04d", minutes) + String.format("%06d", km)
                + hexOf(Utils.desEncryptPost(null, fee)) + "00" + hexOf(Utils.desEncryptPost(null, tip)) + "00");
    }

    /** The passenger confirms the trip is over. */
    public void pushPassengerFinish(long orderId) {
        Terminal t = driverTerminal(orderId);
        synchronized (data) {
            data.order(orderId).status = 3;
        }
        t.send(SocketCmd.CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID, operateId(orderId));
    }

    /** The passenger paid (or failed to pay) the fare online; a payment's amount, the number in the text, is kept on the order. */
    public void pushPayInfo(long orderId, boolean paid, String money) {
        Terminal t = driverTerminal(orderId);
        Matcher amount = Pattern.compile("\\d+(\\.\\d+)?").matcher(money);
        if (paid && amount.find()) {
            synchronized (data) {
                data.order(orderId).payTotal = Double.parseDouble(amount.group());
            }
        }
        t.send(SocketCmd.CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID,
                operateId(orderId) + (paid ? "01" : "00") + hexOf(money) + "00");
    }

    /** The passenger or the centre cancels an order. */
    public void pushCancel(long orderId) {
        Terminal t = driverTerminal(orderId);
        synchronized (data) {
            data.order(orderId).status = 5;
        }
        t.send(SocketCmd.CENTER_PUSH_CANCEL_ORDER_MSG_ID, operateId(orderId));
    }

    /** System parameter: the heartbeat interval in seconds. */
    public void pushHeartInterval(String phone, int seconds) {
        terminal(phone).send(SocketCmd.CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID, "0001" + String.format("%08x", seconds));
    }

    /** The centre takes the driver off duty. */
    public void pushForceDown(String phone, String reason) {
        Terminal t = terminal(phone);
        session(phone).onDuty = false;
        t.send(SocketCmd.CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID, hexOf(reason) + "00");
    }
}
