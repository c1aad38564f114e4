/*
 * Keeps a TCP connection to the dispatch server, reads whatever bytes arrive, turns them into
 * lowercase hex, cuts complete frames out from between 7e bytes, converts them and dispatches them
 * by their first four hex digits. Each handler reads fields at fixed hex offsets, sends a
 * common-reply frame that echoes the server's message id and sequence number, broadcasts the
 * result inside the app package, and in some cases updates local database rows on a separate
 * thread. The outgoing finish, cancel and common-reply frames all draw from one serial counter
 * stored in SharedPreferences. The same preferences file supplies the heartbeat interval, which a
 * system-parameter message can rewrite. The reader loop, getSocket, reconnect and stop all share
 * the socket field, and a failed read sets it to null.
 */
package com.elnevan.android.socket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.AlarmReceiver;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.ServiceLocation;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.ConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elnevan.android.taxi.driver.driver_utils.Order;
import com.elnevan.android.taxi.driver.driver_utils.ReverseConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable whose run() is the reader loop; start() runs it on its own thread, and the owning
 * ServiceLocation decides how long it lasts.
 */
public class ThreadManager implements Runnable {

  /**
   * host and port are read each time a socket is created in getSocket or reconnect, so setPort
   * only affects later connections.
   */
  private String host = Utils.serverHost("203.0.113.10");
  private int port = 6223;

  private int mode = 0; //是否接单状态标识  0为空闲


  /**
   * Set by dealReceiveNewOrder to the 8-hex-digit id of the most recently pushed order;
   * finishOrder and cancelOrder put this value into their frames.
   */
  private String currentOrderIdStr = ""; //当前正处于接单的订单id

  /**
   * Hex text left over after the last complete frame; dealCenterMsg puts it in front of the next
   * read, and ReadText clears it when a read fails so old partial data is not joined to a new
   * connection.
   */
  private String unread = ""; //已收到但未处理的数据（十六进制）

  boolean test = true;

  /**
   * Public and set by callers before they send a request; the common-reply branch of dealCenterMsg
   * uses it to pick the broadcast and then resets it to 0, so only one pending operation is
   * tracked at a time.
   */
  public int curSocketOperate; /*当前socket的操作方式*/

  /**
   * Starts at 0, so the first pass of run() sends a heartbeat straight away.
   */
  private long lastTimeSendHeart;

  private String tel;        /*司机电话号码*/
  private String openId;    /*微信openid*/

  private ServiceLocation service;

  private volatile boolean threadSuspended;/*volatile 告诉程序这是一个多线程同步变量*/

  private Thread myThread;

  /**
   * null means no connection; ReadText then returns null at once, and the write methods skip
   * sending.
   */
  private Socket socket;

  public SharedPreferences prefs;

  /**
   * The cast means the Context passed in must be a ServiceLocation or a ClassCastException is
   * thrown. The preferences file is named after the app_name string resource and holds heart_time,
   * orderSerial and register_phone_num.
   */
  public ThreadManager(Context c) {
    service = (ServiceLocation) c;
    prefs = c.getSharedPreferences(
        c.getResources().getString(R.string.app_name),
        Context.MODE_PRIVATE);
  }

  /**
   * 启动 thread
   */
  public void start() {
    // The new thread runs run(), which keeps going as long as the service still returns this
    // instance.
    myThread = new Thread(this, "myThread");
    myThread.start();
  }

  @Override
  public void run() {

    log("run()");
    // This is the only exit condition; interrupting the thread in stop() does not end the loop by
    // itself, and neither does closing the socket.
    while (ServiceLocation.getSocketThreadManager() == this) {
      // When a socket is connected, each pass may wait up to about one second inside readStream.
      String readtext = ReadText(socket);
      if (readtext != null)
        log("readtext:" + readtext);

      // A null, a literal "0" or blank text is skipped, so only real hex data reaches the frame
      // parser.
      if (readtext != null && !readtext.equals("0") && readtext.trim().length() > 0) {
        dealCenterMsg(readtext);
      }

      // 心跳间隔(秒)
      int heartTime = prefs.getInt("heart_time", 60) * 1000;
      // The heartbeat is sent from this thread whether or not a socket is connected, and the
      // timestamp is updated after the call returns.
      if(System.currentTimeMillis() - lastTimeSendHeart >= heartTime) {
        service.sendHeart();
        lastTimeSendHeart = System.currentTimeMillis();
      }
    }/*end while*/

  }

  /**
   * 停止 thread
   */
  public synchronized void stop() {
    // The null check makes stop() do nothing if start() was never called or stop() already ran.
    if (myThread != null) {

      if (socket != null) {
        try {
          // Setting the field to null after close makes ReadText return null on later passes
          // instead of reading a closed stream.
          socket.close();
          socket = null;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // The field is cleared before interrupt() so that a second stop() call finds null and does
      // nothing.
      Thread moribund = myThread;
      myThread = null;
      moribund.interrupt();

    }/*end if*/

  }

  /**
   * 暂停 thread
   */
  public synchronized void suspend() {
    // Each call flips the flag; notify() is called only when the flag becomes false, and the
    // method is synchronized because notify() requires holding this object's monitor.
    threadSuspended = !threadSuspended;
    if (!threadSuspended) {
      log("暂停 thread");
      notify();
    }/*end if*/
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getTel() {
    return tel;
  }

  public void setTel(String tel) {
    this.tel = tel;
  }

  public String getOpenId() {
    return openId;
  }

  public void setOpenId(String openId) {
    this.openId = openId;
  }

  /**
   * Creates the socket on first use and reuses it after that. Connection errors are only printed,
   * so the method returns null when the connection fails. The Socket constructor blocks on the
   * network, so on Android this must not be called on the main thread.
   */
  public Socket getSocket() {

    try {

      if (socket == null) {
        log("----init socket-------");
        socket = new Socket(host, port);
      } else {
        log("----had socket-------");
      }

    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return socket;
  }

  public void setSocket(Socket s) {
    socket = s;
  }//setSocket

  //接收回文
  public String ReadText(Socket csocket) {
    // Returns the hex form of whatever bytes arrive within about one second. It returns null when
    // the socket is null, not connected or closed, when nothing arrives in time, or after an
    // exception. Any exception closes the socket and clears both socket and unread, so the next
    // connection starts with empty frame state.
    String strReceiveData = null;

    if (csocket == null) {
      return strReceiveData;
    }

    try {

      if (csocket.isConnected() && !csocket.isClosed()) {

      } else {
        return strReceiveData;
      }

      InputStream is = csocket.getInputStream();

      if (is != null) {

        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

        byte[] data = readStream(is);

        if (data == null) {
          return null;
        }

        outSteam.write(data, 0, data.length);

        // Produces two lowercase hex characters per byte, which is what the regex in dealCenterMsg
        // relies on.
        strReceiveData = bytesToHex(outSteam.toByteArray());//转为hex字符串

        log("接收数据：" + strReceiveData);
      }//if

    } catch (Exception e) {

      // Note that this clears the socket field, not only the csocket parameter.
      log("接收异常");

      try {
        csocket.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      socket = null;
      unread = "";

    }//try

    return strReceiveData;
  }

  /**
   * Polls available() every 50 ms for up to about one second and returns one array sized to the
   * byte count it saw, or null on timeout. The caller then treats null as "nothing read".
   */
  public byte[] readStream(InputStream inStream) throws Exception {
    byte[] b;
    int count = 0;

    // 最多等待1秒，每50毫秒检查一次是否有数据可读
    long beginTime = System.currentTimeMillis();
    // For example, if data becomes available after 120 ms, it is found on the third check, at
    // about 100 ms plus the time the check takes.
    while (count == 0 && (System.currentTimeMillis() - beginTime < 1000)) {
      count = inStream.available();
      if (count > 0) {
        b = new byte[count];
        inStream.read(b);
        return b;
      }
      SystemClock.sleep(50);
    }
    return null;
  }

  /**
   * Runs the blocking Socket constructor on a new thread and assigns the socket field when it
   * succeeds. On failure the error is only printed and the field keeps its previous value.
   */
  public void reconnect() {
    // 重新连接socket
    log("重连 soket");
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          socket = new Socket(host, port);
        } catch (UnknownHostException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    }).start();

  }

  /**
   * Decodes the bytes as GBK; if decoding throws, the method returns an empty string.
   */
  public static String bytesToString(byte[] b) {
    String o = "";
    try {
      o = new String(b, "GBK");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return o;
  }

  /**
   * Masking with 0xFF removes sign extension: byte -1 becomes 255, giving "ff"; byte 10 becomes
   * "a", which is padded to "0a".
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    String tmp = null;
    for (byte b : bytes) {
      // 将每个字节与0xFF进行与运算，然后借助于Integer转化为16进制
      tmp = Integer.toHexString(0xFF & b);
      if (tmp.length() == 1) {// 每个字节转为2个16进制位
        tmp = "0" + tmp;
      }
      sb.append(tmp);
    }

    return sb.toString();

  }

  /**
   * Handles exactly one frame per call and then calls itself with an empty string while unread is
   * not empty, so several frames in one read are processed one after another. A partial frame
   * stays in unread until more data arrives.
   */
  public void dealCenterMsg(String msg) {

    String receiveMsg = "";
    String receiveMsgId;
    //接上次未收全的数据，逐字节找第一条完整报文
    msg = unread + msg;
    // "^(?:..)*?" skips whole two-character pairs, so 7e only matches on a byte boundary. For
    // example, "007e0001aa7e12" skips "00", group 1 is "0001aa", and "12" is left in unread.
    Pattern pat = Pattern.compile("^(?:..)*?7e((?:..)*?)7e", Pattern.CASE_INSENSITIVE);
    Matcher mat = pat.matcher(msg);
    if (mat.find()) {
      receiveMsg = mat.group(1);
      // Bytes before the opening 7e are dropped; everything after the closing 7e is kept for the
      // next call.
      unread = msg.substring(mat.end());
      // msg now holds the whole match, including the 7e delimiters and any skipped leading bytes;
      // this is the text uploaded as a log for frames other than the common reply.
      msg = mat.group();
    } else {
      // No complete frame yet, so the whole buffer is kept and nothing is dispatched.
      unread = msg;
      return;
    }
    // The message id is taken from the payload before conversion; the handlers below receive the
    // converted text, and their fixed offsets apply to that text.
    receiveMsgId = receiveMsg.substring(0, 4);
    log(mat.group(1));

    log("receiveMsg==" + receiveMsg);
    log("receiveMsgId==" + receiveMsgId);

    //转义完整报文
    receiveMsg = ReverseConvertUtil.convertOld(receiveMsg);
    log("after convert receiveMsg==" + receiveMsg);
    String operateId = receiveMsg.substring(24, 32);
    //非通用应答时上传日志
    if (!receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.COMMONE_MSG_ID))
      RenrenSocket.uploadLog(msg);
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.COMMONE_MSG_ID)) {

      log("收到通用应答this.curSocketOperate=" + this.curSocketOperate);

      // The result is the second-to-last byte of the converted text; for example, text ending in
      // "00c3" gives "00".
      String result = msgSubString(receiveMsg.length() - 4, receiveMsg.length() - 2, receiveMsg);

      String serialNum;

      // Hex characters 24 to 28 hold the sequence number the server echoes back; it is matched
      // against the serial codes in the service's shared DownCountCmd list.
      serialNum = msgSubString(24, 28, receiveMsg);//从回文中取
      System.out.println("receive serialNum:" + serialNum);

      List<DownCountCmd> list = ServiceLocation.getDownCountCmdList();
      //搜索并移除对应流水号的指令
      if (list.size() > 0) {
        int len = list.size();
        // Only the first matching command is removed; the loop stops right after removal, so the
        // fixed len never indexes past the shortened list.
        for (int i = 0; i < len; i++) {
          DownCountCmd downCountCmd = list.get(i);
          if (serialNum.equals(downCountCmd.getSerialCode())) {
            System.out.println("cmd remove:" + downCountCmd.getSerialCode());
            list.remove(i);
            break;
          }
        }
      }


      log("收到通用应答返回结果result=" + result);
      log("收到通用应答this.curSocketOperate=" + this.curSocketOperate);

      // Every listed operation except CHECK_TOKEN uses the same broadcast action and differs only
      // in the socketOperate extra. If nothing matches, for example when curSocketOperate is 0, no
      // broadcast is sent, but the command list has still been pruned.
      if (curSocketOperate == Constants.SocketOperate.GET_ORDER.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.GET_ORDER.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.FINISH_ORDER.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.FINISH_ORDER.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.CANCEL_ORDER.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.CANCEL_ORDER.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.ON_OFF_DUTY.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.ON_OFF_DUTY.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.GET_PASSENGER.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.GET_PASSENGER.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.GO_TO_GET_PASSENGER.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.GO_TO_GET_PASSENGER.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.SUBMIT_PRICE.getValue().intValue()) {
        Intent intent = new Intent("socket_broadcast_common_reply");
        Bundle b = new Bundle();
        b.putInt("socketOperate", Constants.SocketOperate.SUBMIT_PRICE.getValue());
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      } else if (curSocketOperate == Constants.SocketOperate.CHECK_TOKEN.getValue().intValue()) {
        Intent intent = new Intent("check_token_broadcast");
        Bundle b = new Bundle();
        b.putString("result", result);
        intent.putExtras(b);
        sendAppBroadcast(intent);
      }
      // The reset stops a later common reply from being attributed to the same operation.
      curSocketOperate = 0;
    } else
    //收到新订单
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_NEW_ORDER_MSG_ID)) {
      log("=====================新订单=====================");
      dealReceiveNewOrder(receiveMsg);
    } else
    //抢单结果信息
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_GET_ORDER_RESULT_MSG_ID)) {
      driverReceiveConfirmOrder(receiveMsg);
    } else
    //取消订单
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_CANCEL_ORDER_MSG_ID)) {
      centerPushCancelOrderMsg(receiveMsg);
    } else
    //推送订单费用信息
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_ORDER_PRICE_MSG_ID)) {
      centerPushOrderPriceMsg(receiveMsg);
    } else
    //乘客发送确认完成
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID)) {
      centerPushPassengerFinishOrderMsg(receiveMsg);
    } else
    //服务中心下发系统参数信息
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID)) {
      centerPushSystemParameterInfoMsg(receiveMsg);
    } else
    //服务中心强制下线信息
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID)) {
      centerPushDriverForceDownInfoMsg(receiveMsg);
    } else
    //乘客发送支付信息
    if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID)) {
      // Ids that match none of these branches get only the logging and the log upload above.
      centerPushPassengerPayInfoMsg(receiveMsg);
    }

    //同一次读到的其余报文
    if (unread.length() > 0)
      dealCenterMsg("");
  }

  /**
   * 司机收到订单结果信息
   *
   * @param receiveMsg
   */
  public void driverReceiveConfirmOrder(String receiveMsg) {

    // Field layout in hex characters: id 0-4, body length 4-8, terminal sign 8-20, sequence 20-24,
    // order id 24-32; the body follows only when the order was granted.
    log("收到抢单结果信息");

    String receiveMsgId = receiveMsg.substring(0, 4);

    String msgBodyLength = receiveMsg.substring(4, 8);
    String isuSign = receiveMsg.substring(8, 20);
    String msgBodySequence = receiveMsg.substring(20, 24);

    String operateId = receiveMsg.substring(24, 32);

    String pasengerMobile = "";
    String description = "";

    // A body length of "0004" means only the 4-byte order id follows, so the page receives an
    // OrderInfo with isSuccess false and nothing else is parsed.
    if (msgBodyLength.equals("0004")) {
      //报文长度是 0004 时, operateId 后面没有消息体
      OrderInfo order = new OrderInfo();
      order.setOrderId(operateId);
      order.setIsSuccess(false);
      //给页面发送广播

      Intent intent = new Intent("socket_broadcast_accpt_order_result");
      Bundle b = new Bundle();
      b.putSerializable("orderDetail", order);
      intent.putExtras(b);
      sendAppBroadcast(intent);


      //发送通用应答
      sendCommonReply(receiveMsgId, msgBodySequence);

    } else {

      // The decimal order id is used only for logging.
      int operateIdInt = Integer.parseInt(operateId, 16);//16进制转10进制
      String operateType = receiveMsg.substring(32, 34);

      String invalidTime = receiveMsg.substring(34, 46);

      String passengerLongitude = receiveMsg.substring(46, 54);
      String passengerlatitude = receiveMsg.substring(54, 62);
      log("解析前：起点：" + passengerLongitude + " " + passengerlatitude);

      String goalLongitude = receiveMsg.substring(62, 70);
      String goalLatitude = receiveMsg.substring(70, 78);
      log("解析前：终点：" + goalLongitude + " " + goalLatitude);

      // Each coordinate is a hex integer divided by 600000; for example, 04c4b400 is 80000000,
      // which gives 133.3333333.
      double passengerLongitudeDouble = Integer.parseInt(passengerLongitude, 16) / 600000.0;
      double passengerlatitudeDouble = Integer.parseInt(passengerlatitude, 16) / 600000.0;

      double goalLongitudeDouble = Integer.parseInt(goalLongitude, 16) / 600000.0;
      double goalLatitudeDouble = Integer.parseInt(goalLatitude, 16) / 600000.0;

      //将结果转换为BigDecimal类型,精度保留6位，后续未位以四舍五入的形式取舍
      BigDecimal passengerLongitudeDecimal = new BigDecimal(passengerLongitudeDouble);
      // Rounds half-up to six decimal places; the example above becomes 133.333333.
      passengerLongitudeDouble = passengerLongitudeDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

      BigDecimal passengerLatitudeDecimal = new BigDecimal(passengerlatitudeDouble);
      passengerlatitudeDouble = passengerLatitudeDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

      BigDecimal goalLongitudeDecimal = new BigDecimal(goalLongitudeDouble);
      goalLongitudeDouble = goalLongitudeDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

      BigDecimal goalLatitudeDecimal = new BigDecimal(goalLatitudeDouble);
      goalLatitudeDouble = goalLatitudeDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

      // The tip here is only logged; it is not put into the OrderInfo.
      String tipPrice = receiveMsg.substring(78, 82);

      log("抢单结果 tipPrice：" + tipPrice);

      List<String> strArray = ReverseConvertUtil.end00StringToArray(receiveMsg.substring(
          82, receiveMsg.length() - 2));

      // The text from offset 82 up to the last byte is split into items; the first is the
      // passenger phone and the second the description, both decoded as GBK. Any missing item
      // leaves its value as "".
      int arraySize = strArray.size();
      if (arraySize > 0) {
        pasengerMobile = ReverseConvertUtil.hexToStringGBK(strArray.get(0));
      }
      if (arraySize > 1) {
        description = ReverseConvertUtil.hexToStringGBK(strArray.get(1));
      }

      log("msgBodyLength==" + msgBodyLength);
      log("isuSign==" + isuSign);
      log("msgBodySequence==" + msgBodySequence);
      log("operateId==" + operateId);
      log("operateIdInt==" + operateIdInt);
      log("operateType==" + operateType);
      log("invalidTime==" + invalidTime);
      log("passengerLongitude==" + passengerLongitude);
      log("passengerlatitude==" + passengerlatitude);
      log("goalLongitude==" + goalLongitude);
      log("goalLatitude==" + goalLatitude);

      log("convert passengerLongitude ==" + passengerLongitudeDouble);
      log("convert passengerlatitude ==" + passengerlatitudeDouble);
      log("convert passengerLongitude ==" + goalLongitudeDouble);
      log("convert goalLongitude ==" + goalLatitudeDouble);
      log("pasengerMobile==" + pasengerMobile);
      log("description==" + description);

      OrderInfo order = new OrderInfo();
      order.setIsSuccess(true);
      order.setMsgBodySequence(msgBodySequence);
      order.setDescription(description);
      order.setOrderId(operateId);
      // The parsed type is replaced with "01", so the broadcast order always carries type "01".
      operateType = "01";
      order.setType(operateType);

      order.setInvalidTime(invalidTime);
      order.setPasengerMobile(pasengerMobile);
      order.setPassengerlatitudeDouble(passengerlatitudeDouble);
      order.setPassengerLongitudeDouble(passengerLongitudeDouble);
      order.setGoalLatitudeDouble(goalLatitudeDouble);
      order.setGoalLongitudeDouble(goalLongitudeDouble);
      //给页面发送广播
      Intent intent = new Intent("socket_broadcast_accpt_order_result");
      Bundle b = new Bundle();
      b.putSerializable("orderDetail", order);
      intent.putExtras(b);

      sendAppBroadcast(intent);

      //发送通用应答
      sendCommonReply(receiveMsgId, msgBodySequence);

    }
  }

  /*
   * 每次服务中心操作后,需要回复通用应答信息
   *
   */
  public void sendCommonReply(String centerMsgId, String centerMsgBodySequence) {
    // Frame fields: own reply id, body length 0005, terminal sign, own serial, the server's
    // sequence (2 bytes), the server's id (2 bytes), and the trailing "00" byte, which makes up
    // the 5 body bytes.
    log("回复通用应答sendCommonReply");

    String msgID = Constants.SocketCmd.TERMINAL_COMMON_REPLY_MSG_ID;
    String msgBodyLength = "0005";
    // Prefixing "0" to the 11-digit phone gives 12 hex characters, matching the 8-20 terminal-sign
    // slot; the default gives "000000000000".
    String isuSign = "0" + prefs.getString("register_phone_num", "00000000000");
    // The serial is incremented and saved before use; getOrderSerial wraps 9999 to 0, so a stored
    // 9999 produces "0001".
    int serialInt = getOrderSerial();
    serialInt++;
    setOrderSerial(serialInt);
    String msgBodySequence = getSerialNumber(serialInt);

    String cmd = msgID;
    cmd += msgBodyLength;
    cmd += isuSign;
    cmd += msgBodySequence;
    cmd += centerMsgBodySequence;
    cmd += centerMsgId;

    // The check code is added first and replace7E7d runs on the result, so any replacement also
    // covers the check code; addInstruction runs last, on the replaced text.
    cmd = ConvertUtil.addCheckCode(cmd + "00");
    cmd = ConvertUtil.replace7E7d(cmd);
    cmd = ConvertUtil.addInstruction(cmd);
    log("cmd:" + cmd);
    // Prints the frame to stdout in byte pairs; for example, "7e01" prints as "7e 01 ".
    char[] chars = cmd.toCharArray();
    int j = 0;
    for (int i = 0, len = chars.length; i < len; i++) {
      System.out.print(chars[i]);
      if (++j == 2) {
        j = 0;
        System.out.print(" ");
      }
    }
    // Without a socket the reply is dropped. This path uses reWriteSocket, while finishOrder and
    // cancelOrder use writeSocket.
    if (socket != null)
      RenrenSocket.reWriteSocket(socket, cmd);

  }

  /**
   * Every message is logged at error level under the tag ThreadManager.
   */
  private static void log(String msg) {
    Log.e("ThreadManager", msg);
  }

  private void sendAppBroadcast(Intent intent) {
    // setPackage limits delivery to receivers in this app's own package.
    intent.setPackage(service.getPackageName());
    service.sendBroadcast(intent);
  }


  /**
   * 把订单完成信息上报给服务中心
   */
  public void finishOrder() {
    // Body length 0004 covers only the 4-byte order id taken from currentOrderIdStr; unlike
    // sendCommonReply, no extra "00" byte is added before the check code.
    log("finishOrder------------");

    // mode is reset to 0 before the frame is built.
    mode = 0;

    String msgID = Constants.SocketCmd.DRIVER_FINISH_ORDER_MSG_ID;
    String msgBodyLength = "0004";
    String isuSign = "0" + prefs.getString("register_phone_num", "00000000000");
    int serialInt = getOrderSerial();
    serialInt++;
    setOrderSerial(serialInt);
    String msgBodySequence = getSerialNumber(serialInt);//消息流水号
    String operateId = currentOrderIdStr;

    String cmd = msgID;
    cmd += msgBodyLength;
    cmd += isuSign;
    cmd += msgBodySequence;
    cmd += operateId;

    cmd = ConvertUtil.addCheckCode(cmd);
    cmd = ConvertUtil.replace7E7d(cmd);
    cmd = ConvertUtil.addInstruction(cmd);

    log("cmd:" + cmd);
    char[] chars = cmd.toCharArray();
    int j = 0;
    for (int i = 0, len = chars.length; i < len; i++) {
      System.out.print(chars[i]);
      if (++j == 2) {
        j = 0;
        System.out.print(" ");
      }
    }


    if (socket != null)
      RenrenSocket.writeSocket(socket, cmd);

  }


  /**
   * 司机取消此订单
   */
  public void cancelOrder() {
    log("cancelOrder------------");

    mode = 0;

    String msgID = Constants.SocketCmd.DRIVER_CANCEL_ORDER_MSG_ID;
    // Body length 0005 is the 4-byte order id plus the 1-byte reason "01".
    String msgBodyLength = "0005";
    String isuSign = "0" + prefs.getString("register_phone_num", "00000000000");
    int serialInt = getOrderSerial();
    serialInt++;
    setOrderSerial(serialInt);
    String msgBodySequence = getSerialNumber(serialInt);//消息流水号
    String operateId = currentOrderIdStr;
    String reason = "01";

    String cmd = msgID;
    cmd += msgBodyLength;
    cmd += isuSign;
    cmd += msgBodySequence;
    cmd += operateId;
    cmd += reason;

    cmd = ConvertUtil.addCheckCode(cmd);
    cmd = ConvertUtil.replace7E7d(cmd);
    cmd = ConvertUtil.addInstruction(cmd);

    log("cmd:" + cmd);
    char[] chars = cmd.toCharArray();
    int j = 0;
    for (int i = 0, len = chars.length; i < len; i++) {
      System.out.print(chars[i]);
      if (++j == 2) {
        j = 0;
        System.out.print(" ");
      }
    }
    log(" ");
    if (socket != null)
      RenrenSocket.writeSocket(socket, cmd);

  }


  /*
   * 服务中心取消订单信息
   *
   */
  public void centerPushCancelOrderMsg(String receiveMsg) {

    // The reply is sent before the page is notified. The broadcast carries an OrderInfo under
    // "newOrder" and the raw id under "opeateId", the key spelled exactly as the receivers expect.
    log("centerPushCancelOrderMsg------------");

    String receiveMsgId = msgSubString(0, 4, receiveMsg);
    String msgBodyLength = msgSubString(4, 8, receiveMsg);
    String isuSign = msgSubString(8, 20, receiveMsg);
    String msgBodySequence = msgSubString(20, 24, receiveMsg);
    String operateId = receiveMsg.substring(24, 32);

    sendCommonReply(receiveMsgId, msgBodySequence);

    log("cancel Order -->operateId:" + operateId);

    Intent intent = new Intent("socket_broadcast_passenger_cancel_order_notice");
    OrderInfo order = new OrderInfo();
    order.setOrderId(operateId);
    order.setMsgBodySequence(msgBodySequence);
    intent.putExtra("newOrder", order);
    intent.putExtra("opeateId", operateId);
    sendAppBroadcast(intent);

    // The database work runs on its own thread so the reader loop is not held up.
    new Thread() {
      @Override
      public void run() {
        DatabaseHelper dbHelper = new DatabaseHelper(service);
        Order order = dbHelper.query(operateId);
        if (order != null) {
          // The stored order is given status 5, and its scheduled alarm is cancelled by id.
          order.status = 5;
          dbHelper.update(order, order.id);
          //取消该订单的闹钟
          Intent intent = new Intent(AlarmReceiver.class.getName());
          intent.putExtra("alarm", true);
          intent.putExtra("appointment_order_id", order.id);
          Utils.cancelAlarm(service, intent, order.id);
        }
      }
    }.start();

  }

  /**
   * 服务中心推送订单费用信息
   *
   * @param receiveMsg
   */
  public void centerPushOrderPriceMsg(String receiveMsg) {

    log("centerPushOrderPriceMsg------------");

    String receiveMsgId = msgSubString(0, 4, receiveMsg);
    String msgBodyLength = msgSubString(4, 8, receiveMsg);
    String isuSign = msgSubString(8, 20, receiveMsg);
    String msgBodySequence = msgSubString(20, 24, receiveMsg);
    String operateId = receiveMsg.substring(24, 32);
    // Hex characters 32-36 hold the trip time and 36-42 the distance as six characters.
    String useTime = receiveMsg.substring(32, 36);//行程时长
    String km = receiveMsg.substring(36, 42);//公里数

    log("km:" + km);

    try {
      // The distance is parsed as decimal to drop leading zeros; for example, "000125" becomes
      // "125". Text that is not decimal is kept unchanged.
      int kmInt = Integer.parseInt(km);
      km = kmInt + "";
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    log("km22:" + km);

    // msgSubString returns null when the text is shorter than 44 characters; in that case price
    // and tip stay "0".
    String receiveMsgTemp = msgSubString(42, receiveMsg.length() - 2, receiveMsg);
    log("receiveMsgTemp:" + receiveMsgTemp);
    String price = "0";
    String tipPrice = "0";

    if (receiveMsgTemp != null) {

      String[] array = ReverseConvertUtil.end00StringToArray(receiveMsgTemp).toArray(new String[0]);
      log("receiveMsgTemp array.length:" + array.length);

      // One item fills only the price, two items fill price and tip, and any other count keeps
      // both defaults of "0". Each value is GBK-decoded here and decrypted later.
      if (array.length == 1) {
        price = array[0];
        log("price:" + price);
        price = ConvertUtil.hexToStringGBK(price);
        log("price 解析:" + price);

      } else if (array.length == 2) {
        price = array[0];
        log("price:" + price);
        price = ConvertUtil.hexToStringGBK(price);
        log("price 解析:" + price);
        tipPrice = array[1];
        log("tipPrice:" + tipPrice);
        tipPrice = ConvertUtil.hexToStringGBK(tipPrice);
        log("tipPrice 解析:" + tipPrice);
      }
    }

    sendCommonReply(receiveMsgId, msgBodySequence);

    log("-----:" + km + " " + price + " " + tipPrice);

    if (!TextUtils.isEmpty(price)) {

      final String finalPrice = price;
      final String finalKm = km;
      final String finalTipPrice = tipPrice;
      new Thread() {
        @Override
        public void run() {
          // Decryption with Utils.desDecryptPost runs on this worker thread.
          String feeStr = Utils.desDecryptPost(service, finalPrice);
          String tipStr = Utils.desDecryptPost(service, finalTipPrice);
          // -1 marks "not parsed". If parseDouble throws, neither the broadcast nor the database
          // update happens. A decrypted fee of exactly -1 also skips the update.
          double fee = -1;
          try {
            log("feeStr 解密:" + feeStr);
            fee = Double.parseDouble(feeStr);
            log("tipStr 解密:" + tipStr);

            Intent intent = new Intent("socket_broadcast_receive_order_price");
            Bundle b = new Bundle();
            b.putString("operateId", operateId);
            b.putString("km", finalKm);

            b.putString("price", feeStr);
            b.putString("tipPrice", tipStr);
            b.putString("useTime", useTime);
            intent.putExtras(b);
            sendAppBroadcast(intent);

          } catch (Exception e) {
            e.printStackTrace();
          }

          if (fee != -1) {
            DatabaseHelper dbHelper = new DatabaseHelper(service);
            Order order = dbHelper.query(operateId);
            if (order != null) {
              log("===order:" + order.operateId + " id:" + order.id);
              order.fee = fee;
              order.km = finalKm;
              log("===order finalDistance:" + finalKm);
              order.tipPrice = tipStr;
              order.useTime = useTime;
              log("收到中心发发车费:" + order.fee);
              dbHelper.update(order, order.id);
            }
          }


        }
      }.start();
    }


  }

  public int getOrderSerial() {
    // A stored value of 9999 or more reads as 0, so after the caller's increment, serials run from
    // 1 to 9999.
    int serial = prefs.getInt("orderSerial", 0);
    if (serial >= 9999) serial = 0;
    return serial;
  }

  public void setOrderSerial(int serial) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("orderSerial", serial);
    // commit() writes synchronously, so the new serial is saved before the frame that uses it is
    // sent.
    editor.commit();
  }

  /**
   * Left-pads the number to four digits; for example, 7 gives "0007" and 123 gives "0123". Callers
   * never pass more than 9999, so the result always has four digits.
   */
  public static String getSerialNumber(int serialInt) {

    String numStr = serialInt + "";
    log("serialInt:" + serialInt);
    char[] charArray = numStr.toCharArray();
    // 左侧补0到4位
    int zeroCount = 4 - charArray.length;
    String zeros = "";
    for (int i = 0; i < zeroCount; i++) {
      zeros += "0";
    }

    log("serialInt 补0:" + serialInt);
    return zeros + numStr;
  }

  /**
   * 截取接受到的字符串中的msg字符串,长度不足时返回null
   *
   * @param start
   * @param end
   * @param msg
   * @return
   */
  public String msgSubString(int start, int end, String msg) {
    // When the text is too short for end, the method returns null instead of throwing; for
    // example, a length of 30 with end 36 gives null. A start past the end still throws.
    int msgLen = msg.length();
    if (msgLen < end) return null;
    return msg.substring(start, end);
  }

  /**
   * 服务中心下发乘客确认完成订单
   *
   * @param receiveMsg
   */
  public void centerPushPassengerFinishOrderMsg(String receiveMsg) {
    // Here the order id is everything from offset 24 up to the last byte, not the fixed 24-32 span
    // the other handlers use.
    log("centerPushPassengerFinishOrderMsg------------");

    String receiveMsgId = msgSubString(0, 4, receiveMsg);
    String msgBodyLength = msgSubString(4, 8, receiveMsg);
    String isuSign = msgSubString(8, 20, receiveMsg);
    String msgBodySequence = msgSubString(20, 24, receiveMsg);
    String operateId = receiveMsg.substring(24, receiveMsg.length() - 2);

    sendCommonReply(receiveMsgId, msgBodySequence);

    Intent intent = new Intent("socket_broadcast_passenger_send_finish_order");
    Bundle b = new Bundle();
    b.putString("operateId", operateId);
    intent.putExtras(b);
    sendAppBroadcast(intent);

    new Thread() {
      @Override
      public void run() {
        DatabaseHelper dbHelper = new DatabaseHelper(service);
        Order order = dbHelper.query(operateId);
        if (order != null) {
          // The stored order is given status 3 on a worker thread, after the reply and the
          // broadcast.
          order.status = 3;
          dbHelper.update(order, order.id);
        }
      }
    }.start();
  }


  /**
   * 服务中心下发乘客支付结果
   *
   * @param receiveMsg
   */
  public void centerPushPassengerPayInfoMsg(String receiveMsg) {
    // Hex characters 32-34 hold the result byte, and the amount runs from 34 up to the last two
    // bytes. Only "01" forwards the decoded amount; any other value sends the fixed failure text
    // under the same key.
    log("centerPushPassengerPayInfoMsg------------");

    String receiveMsgId = msgSubString(0, 4, receiveMsg);
    String msgBodyLength = msgSubString(4, 8, receiveMsg);
    String isuSign = msgSubString(8, 20, receiveMsg);
    String msgBodySequence = msgSubString(20, 24, receiveMsg);
    String operateId = receiveMsg.substring(24, 32);
    String result = receiveMsg.substring(32, 34);
    String moneyTemp = receiveMsg.substring(34, receiveMsg.length() - 4);
    System.out.println("moneyTemp 转义前：" + moneyTemp);
    if (moneyTemp != null && moneyTemp.length() > 0) {
      moneyTemp = ConvertUtil.hexToStringGBK(moneyTemp);
    }
    System.out.println("moneyTemp 转义后：" + moneyTemp);
    String moneyStr = moneyTemp;
    sendCommonReply(receiveMsgId, msgBodySequence);

    if (result.equals("01")) {
      Intent intent = new Intent("socket_broadcast_passenger_pay_order");
      Bundle b = new Bundle();
      b.putString("operateId", operateId);
      b.putString("passengerPayResult", moneyStr);
      intent.putExtras(b);
      sendAppBroadcast(intent);
    } else {
      Intent intent = new Intent("socket_broadcast_passenger_pay_order");
      Bundle b = new Bundle();
      b.putString("operateId", operateId);
      b.putString("passengerPayResult", "支付失败");
      intent.putExtras(b);
      sendAppBroadcast(intent);
    }
  }


  /**
   * 服务中心下发系统参数信息
   *
   * @param receiveMsg
   */
  public void centerPushSystemParameterInfoMsg(String receiveMsg) {

    // paramType is read but never checked, so any parameter's value at offsets 28-36 is stored as
    // heart_time in seconds; for example, "0000001e" gives 30, which run() turns into 30000 ms.
    log("centerPushSystemParameterInfoMsg------------");

    String receiveMsgId = msgSubString(0, 4, receiveMsg);
    String msgBodyLength = msgSubString(4, 8, receiveMsg);
    String isuSign = msgSubString(8, 20, receiveMsg);
    String msgBodySequence = msgSubString(20, 24, receiveMsg);
    String paramType = msgSubString(24, 28, receiveMsg);//参数类型
    String paramValue = msgSubString(28, 36, receiveMsg);//参数值

    //参数值保存为心跳间隔
    if (paramValue != null && paramValue.length() > 0) {
      int heartTime = 0;
      // This throws NumberFormatException for non-hex text. paramValue is null only when the frame
      // is shorter than 36 characters, and the check above skips that case.
      heartTime = Integer.parseInt(paramValue, 16);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("heart_time", heartTime);
      editor.commit();

    }

    sendCommonReply(receiveMsgId, msgBodySequence);
  }

  /**
   * 服务中心强制下线信息
   *
   * @param receiveMsg
   */
  public void centerPushDriverForceDownInfoMsg(String receiveMsg) {

    log("centerPushDriverForceDownInfoMsg------------");

    String receiveMsgId = msgSubString(0, 4, receiveMsg);
    String msgBodyLength = msgSubString(4, 8, receiveMsg);
    String isuSign = msgSubString(8, 20, receiveMsg);
    String msgBodySequence = msgSubString(20, 24, receiveMsg);

    // The reason text runs from offset 24 up to the last two bytes, is GBK-decoded, and is
    // broadcast under the key "driverName".
    String msgBody = msgSubString(24, receiveMsg.length() - 4, receiveMsg);
    String reason = ReverseConvertUtil.hexToStringGBK(msgBody);
    sendCommonReply(receiveMsgId, msgBodySequence);

    Intent intent = new Intent("socket_broadcast_driver_force_down");
    Bundle b = new Bundle();
    b.putString("driverName", reason);
    intent.putExtras(b);
    sendAppBroadcast(intent);
  }

  /**
   * Parses a pushed order, records its id as the current order, sends the common reply, and
   * notifies ActivityMain only when no order is in progress. The id is stored before the rest of
   * the frame is parsed, so it is kept even if a later step throws.
   */
  public void dealReceiveNewOrder(String receiveMsg) {

    String msgBodyLength = receiveMsg.substring(4, 8);
    String isuSign = receiveMsg.substring(8, 20);
    String msgBodySequence = receiveMsg.substring(20, 24);
    String operateId = receiveMsg.substring(24, 32);

    System.out.println("===operateId 新订单：" + operateId);

    currentOrderIdStr = operateId;//记录业务的值

    int operateIdInt = Integer.parseInt(operateId, 16);//16进制转10进制
    String receiveMsgId = receiveMsg.substring(0, 4);

    String operateType = receiveMsg.substring(32, 34);

    String useCarTime = receiveMsg.substring(34, 46);
    // The 12-character use time in yyMMddHHmmss form is converted by Utils.convertStrToCalendar
    // and then turned into a string by concatenation.
    useCarTime = Utils.convertStrToCalendar(useCarTime, "yyMMddHHmmss") + "";

    String description = receiveMsg.substring(46, receiveMsg.length() - 2);
    // The text between offset 46 and the last byte is split into items: the first is the GBK
    // description and the second the voice URL.
    List<String> strArray = ReverseConvertUtil.end00StringToArray(description);

    int arraySize = strArray.size();

    String descriptionCn = "";
    String distanceStr = "";
    String fromStr = "";
    String toStr = "";
    String voiceUrl = "";
    String tipPrice = null;

    log("description1==" + description);

    if (arraySize > 0) {
      description = strArray.get(0);
      log("description1==" + description);
      descriptionCn = ReverseConvertUtil.hexToStringGBK(description);
      log("业务描述==" + descriptionCn);

      // The split is on the full-width comma. Item 0 is the distance text, and item 1 gives the
      // pickup after the full-width colon. Item 2 gives the destination if it contains 目的地, or the
      // tip if it contains 小费. For example, "小费：5元" yields substring(3, 4), which is "5", and the
      // distance text becomes "小费5元，" followed by the original distance text.
      String[] item = descriptionCn.split("，");
      distanceStr = item[0];
      if (item.length > 1) {
        if (item[1].indexOf("：") > -1)
          fromStr = item[1].substring(item[1].indexOf("：")+1);
      }
      log("fromStr==" + fromStr);
      if (item.length > 2) {
        if (item[2].indexOf("目的地") > -1) {
          if (item[2].indexOf("：") > -1)
            toStr = item[2].substring(item[2].indexOf("：")+1);
        }
        if (item[2].indexOf("小费") > -1) {
          if (item[2].indexOf("：") > -1) {
            tipPrice = item[2].substring(item[2].indexOf("：")+1, item[2].length()-1);

            distanceStr = "小费" + tipPrice + "元，" + distanceStr;
          }
        }
      }
      log("toStr==" + toStr);

      // A fourth item is always read as a tip, whatever its label, cutting between the colon and
      // the last character.
      if (item.length > 3) {
        if (item[3].indexOf("：") > -1) {
          tipPrice = item[3].substring(item[3].indexOf("：")+1, item[3].length()-1);
          distanceStr = "小费" + tipPrice + "元，" + distanceStr;
        }
      }
    }

    if (arraySize > 1) {
      voiceUrl = strArray.get(1);
      log("voiceUrl==" + voiceUrl);
      if (voiceUrl != null && voiceUrl.trim().length() > 0) {
        voiceUrl = ReverseConvertUtil.hexToStringGBK(voiceUrl);
      }

    }

    String checkCode = "";
    // The check code is read from a fixed offset and is only logged.
    checkCode = receiveMsg.substring(68, 70);

    log("msgBodyLength==" + msgBodyLength);
    log("isuSign==" + isuSign);
    log("msgBodySequence==" + msgBodySequence);
    log("operateId==" + operateId);
    log("operateIdInt==" + operateIdInt);
    log("operateType==" + operateType);
    log("useCarTime==" + useCarTime);
    log("description==" + description);
    log("checkCode==" + checkCode);
    log("after convert descriptionCn ==" + descriptionCn);
    log("voiceUrl==" + voiceUrl);

    OrderInfo order = new OrderInfo();
    order.setDistanceStr(distanceStr);
    order.setFromStr(fromStr);
    order.setToStr(toStr);
    order.setDescription(descriptionCn);
    order.setOrderId(operateId);
    order.setType(operateType);
    order.setUseCarTime(useCarTime);
    order.setMsgBodySequence(msgBodySequence);
    order.setVoiceUrl(voiceUrl);
    order.setTipPrice(tipPrice);

    //发回应通用报文
    sendCommonReply(receiveMsgId, msgBodySequence);

    // With no order in progress, ActivityMain is started as a new task, which a service context
    // requires, and the reader thread sleeps one second before broadcasting, so no socket reads
    // happen during that time. If an order is in progress, the reply has already gone out but no
    // new-order broadcast is sent.
    if (TextUtils.isEmpty(ActivityMain.currentRealOrderInfoId)) {
      // 没有进行中的订单时，先启动ActivityMain再发送新订单广播
      log("首先启动ActivityMain");
      Intent intentActivity = new Intent(service, ActivityMain.class);
      intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      service.startActivity(intentActivity);
      SystemClock.sleep(1000);
      //发送广播
      log("再发送新订单广播");
      Intent intent = new Intent("socket_broadcast_new_order");
      Bundle b = new Bundle();
      b.putSerializable("newOrder", order);
      intent.putExtras(b);
      sendAppBroadcast(intent);
    }
  }

  //测试新订单

  public void testNewOrder() {
    // This already-extracted frame text goes straight to dealReceiveNewOrder, bypassing the 7e
    // framing and conversion in dealCenterMsg.
    String msg = "8b00004a01342868087200b22557e8fa00150626160700b3cbbfcdbee0c0ebc4fa31323630c3d7a3acb3cbb3b5b5e3a3bab1a6b0b2c7f8c3f1b1a6c2b7342d32a3acc4bfb5c4b5d8a3bab1a6b0b2c7f8cfaac9bd00004d";

    dealReceiveNewOrder(msg);
  }

}
