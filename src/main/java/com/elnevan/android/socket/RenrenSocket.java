/*
 * Builds hex-string frames for a socket protocol, writes them as bytes, registers each sent frame
 * for resending and reports it to an HTTP log endpoint. acceptOrder assembles a frame from fixed
 * fields, the next serial from ServiceLocation and the order id, runs it through ConvertUtil's
 * check-code, escaping and wrapping steps, then hands it to writeSocket. writeSocket reads the
 * message type and serial from fixed character offsets, queues a DownCountCmd in ServiceLocation's
 * shared list, writes the bytes and starts uploadLog; frames other than the token-check type go
 * out only while Constants.CHECK_TOKEN is true. reWriteSocket writes without queuing or logging.
 */
package com.elnevan.android.socket;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.ServiceLocation;
import com.elnevan.android.taxi.driver.driver_utils.Constants;
import com.elnevan.android.taxi.driver.driver_utils.ConvertUtil;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class RenrenSocket {
	private static final String IDENTIFICATION = "7E";
	private static final String UP_CANCEL_ORDER = "8F09";
	public static final String UP_HEART = "0002";
	private static final String UP_ORDER = "8F00";

	/**
	 * Starting countdown given to every DownCountCmd queued by writeSocket.
	 */
	public static final int RESEND_WAIT_TIME = 20;

	public static final String RESULT_SUCCESS = "00";
	public static final String RESULT_FAILURE = "01";
	public static final String RESULT_ERROR = "02";

	//接单
	public static boolean acceptOrder(Socket socket, OrderInfo order, ServiceLocation service){
		System.out.println("acceptOrder------------");

		String msgID = "0B01";
		String msgBodyLength = "0004";
		String isuSign = "100005138044";
		int serial = service.getOrderSerial();
		// The sequence field uses one more than the service's current order serial, formatted by
		// ServiceLocation.getSerialNumber.
		String msgBodySequence = ServiceLocation.getSerialNumber(serial + 1);
		String operateId = order.getOrderId();//订单号
		// Fields are joined in a fixed order with fixed widths (4, 4, 12 and 4 characters before
		// the order id); writeSocket reads characters 2–6 and 22–26 of the finished string, so
		// changing these widths moves what it reads.
		String cmd = msgID;
		cmd += msgBodyLength;
		cmd += isuSign;
		cmd += msgBodySequence;
		cmd += operateId;

		//添加校验码
		cmd = ConvertUtil.addCheckCode(cmd);

		//转义
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = ConvertUtil.addInstruction(cmd);
		System.out.println("cmd:" + cmd);

		return writeSocket(socket, cmd); 
	}
	// 普通收发流程
	public static boolean writeSocket(Socket socket,String cmd) {
		boolean isSuccess = false;
		try {
			//将需要发送的socket命令存入监听队列
			List<DownCountCmd> downCountCmdList = ServiceLocation.getDownCountCmdList();
			DownCountCmd downCountCmd = new DownCountCmd();
			downCountCmd.setCmd(cmd);
			downCountCmd.setDownCountTime(RESEND_WAIT_TIME);
			// cmd must be at least 26 characters; a shorter one throws
			// StringIndexOutOfBoundsException, which the IOException handler below does not catch.
			String cmdType = cmd.substring(2, 6);
			System.out.println("=======cmd add cmdType:" + cmdType);
			downCountCmd.setCmdType(cmdType);
			downCountCmd.setResendCount(0);
			String serialCode = cmd.substring(22, 26);
			System.out.println("=======cmd add:" + serialCode);
			downCountCmd.setSerialCode(serialCode);

			// Token-check frames are queued and sent regardless of CHECK_TOKEN; every other type
			// needs it true.
			if(cmdType.equals(Constants.SocketCmd.CHECK_TOKEN_MSG_ID)){
				// Queued before the write, so a frame whose write throws IOException stays in the
				// list.
				downCountCmdList.add(downCountCmd);
				System.out.println("-------checke:" + socket);
				byte[] cmdByte = ConvertUtil.stringToByte(cmd);
				OutputStream os;

				os = socket.getOutputStream();
				os.write(cmdByte);
				os.flush();
				// Runs after flush, so only frames that were written get logged.
				uploadLog(cmd);

			}else{
				if(Constants.CHECK_TOKEN){
					downCountCmdList.add(downCountCmd);
					byte[] cmdByte = ConvertUtil.stringToByte(cmd);
					OutputStream os;
					os = socket.getOutputStream();
					os.write(cmdByte);
					os.flush();

					uploadLog(cmd);

				}else{
					System.out.println("======token inavlid======");
					// Returns false without queuing, writing or logging.
					return false;
				}

			}
			// Reached only when no IOException was thrown.
			isSuccess = true;

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("-------服务端写异常--------");  
		}
		return isSuccess;
	}
	/**
	 * Writes raw bytes with no queuing, token check or logging; returns false on IOException.
	 */
	private static boolean writeSocket(Socket socket,byte[] cmdByte){
		boolean isSuccess = false;
		OutputStream os;
		try {
			os = socket.getOutputStream();
			os.write(cmdByte);
			os.flush();
			isSuccess = true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccess;

	}
	//发送消息
	public static boolean reWriteSocket(Socket socket, String cmd){
		boolean isSuccess = false;
		try {
			// A null or closed socket gives false with nothing written; no DownCountCmd is added
			// here.
			if(socket != null && !socket.isClosed()){
				byte[] cmdByte = ConvertUtil.stringToByte(cmd);
				OutputStream os;
				os = socket.getOutputStream();
				os.write(cmdByte);
				os.flush();
				isSuccess = true;
			}
		} catch (IOException e) {
			System.out.println("---------------");
			e.printStackTrace();
			System.out.println("-------服务端写异常--------");  
			e.printStackTrace();
		}

		return isSuccess;

	}

	// 每两个字符后加一个空格输出
	private static void print4Byte(String str){
		char[] chars = str.toCharArray();
		int count = 0;
		for(int i = 0; i < chars.length; i++){
			System.out.print(chars[i]);
			count++;
			if(count == 2){
				count = 0;
				System.out.print(" ");
			}
		}
		System.out.println();
	}

	/**
	 * Null or empty gives "00000000"; otherwise the id is parsed as a decimal int and rendered as
	 * eight lowercase hex digits, e.g. "300" gives "0000012c". Non-numeric or out-of-range ids
	 * throw NumberFormatException.
	 */
	public static String orderIdToOperateId(String orderId){
		String operateId = "";
		if(orderId == null||orderId.length() == 0){
			for(int i = 0; i < 8; i++){
				operateId += "0";
			}
		}else{

			int orderIdInt = Integer.parseInt(orderId);
			operateId = bytesToHexString(intToByte4(orderIdInt));

		}
		return operateId;
	}

	/**
	 * Big-endian: the most significant byte goes to index 0, e.g. 300 gives {0, 0, 1, 44}.
	 */
	public static byte[] intToByte4(int i) {
		byte[] targets = new byte[4];
		targets[3] = (byte) (i & 0xFF);
		targets[2] = (byte) (i >> 8 & 0xFF);
		targets[1] = (byte) (i >> 16 & 0xFF);
		targets[0] = (byte) (i >> 24 & 0xFF);
		return targets;
	}
	/**
	 * Null or empty input returns null, not "".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF stops sign extension, e.g. byte -1 becomes 255 and prints "ff";
			// values under 16 get a leading 0.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();

	}

	private static String encodeParam(String value) {
		try {
			// If UTF-8 is reported unsupported, the raw value is used unencoded.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static void uploadLog(String cmd){
		// Frames of 21 characters or fewer are not logged, and heartbeat frames are skipped.
		if(cmd.length() > 21){
			String msgId = cmd.substring(2, 6);
			System.out.println("upload log:" + msgId);
			if(!msgId.equals(RenrenSocket.UP_HEART)){
				// Characters 11–22 of the frame are sent as the username parameter.
				final String phoneNum = cmd.substring(11, 22);
				System.out.println("upload log:" + phoneNum);
				// Each logged frame gets its own thread, so the caller never waits on the request;
				// the response body is discarded and failures are only printed.
				new Thread(){
					@Override
					public void run(){
						HttpClient httpclient = new DefaultHttpClient();

						HttpGet request;
						String url = "http://203.0.113.10:8061/BKingAPI.ashx?__from=android&module=Public&action=APPLog&username=" +
								encodeParam(phoneNum) + "&logcontent=" + encodeParam(cmd);
						System.out.println("url:" + url);
						request = new HttpGet(Utils.serverUrl(url));
						String responseBody=null;

						// Create a response handler
						BasicResponseHandler hander=new BasicResponseHandler();

						try {
							responseBody = httpclient.execute(request, hander);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Each thread's client is shut down after its single request.
						httpclient.getConnectionManager().shutdown();

					}
				}.start();

			}
		}
	}
}
