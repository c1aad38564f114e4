/*
 * Shared protocol constants and one mutable flag. SocketCmd holds four-hex-digit message ids: 8xxx
 * ids come from the center, and 0xxx ids are sent by the terminal. SocketOperate tags which
 * request is in flight, so a general reply can be matched to it.
 */
package com.elnevan.android.taxi.driver.driver_utils;

/**
 * 常量：与调度中心通讯的消息ID和当前socket操作方式
 */
public class Constants {

	/**token是否已通过调度中心验证，未通过时只发送验证token的指令*/
	public static boolean CHECK_TOKEN = false;

	/**
	 * socket消息ID（十六进制，4位）
	 */
	public static class SocketCmd {
		/**平台通用应答*/
		public static final String COMMONE_MSG_ID = "8001";
		/**终端通用应答*/
		public static final String TERMINAL_COMMON_REPLY_MSG_ID = "0001";
		/**服务中心下发新订单*/
		public static final String CENTER_PUSH_NEW_ORDER_MSG_ID = "8B00";
		/**服务中心下发抢单结果*/
		public static final String CENTER_PUSH_GET_ORDER_RESULT_MSG_ID = "8B01";
		/**服务中心下发订单费用*/
		public static final String CENTER_PUSH_ORDER_PRICE_MSG_ID = "8B02";
		/**服务中心下发乘客确认完成订单*/
		public static final String CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID = "8B03";
		/**服务中心下发乘客支付信息*/
		public static final String CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID = "8B04";
		/**服务中心下发系统参数*/
		public static final String CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID = "8B05";
		/**服务中心强制司机下线*/
		public static final String CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID = "8B06";
		/**服务中心取消订单*/
		public static final String CENTER_PUSH_CANCEL_ORDER_MSG_ID = "8B09";
		/**司机去接乘客（预约单）*/
		public static final String DRIVER_GO_TO_GET_PASSENGER_MSG_ID = "0B02";
		/**司机接到乘客*/
		public static final String DRIVER_GET_PASSENGER_MSG_ID = "0B03";
		/**司机提交车费*/
		public static final String DRIVER_SUBMIT_PRICE_MSG_ID = "0B04";
		/**司机上下班*/
		public static final String DRIVER_ON_OFF_DUTY_MSG_ID = "0B05";
		/**验证token*/
		public static final String CHECK_TOKEN_MSG_ID = "0B06";
		/**司机到达目的地（完成订单）*/
		public static final String DRIVER_FINISH_ORDER_MSG_ID = "0B07";
		/**司机取消订单*/
		public static final String DRIVER_CANCEL_ORDER_MSG_ID = "0B08";
	}

	/**
	 * 当前socket的操作方式，收到通用应答时据此分发
	 */
	public enum SocketOperate {
		/**
		 * ServiceLocation stores getValue() in curSocketOperate before writing each command. The
		 * numbers 1 to 8 are distinct, so a reply maps back to exactly one operation.
		 */
		GET_ORDER(1), FINISH_ORDER(2), CANCEL_ORDER(3), ON_OFF_DUTY(4), GET_PASSENGER(5),
		GO_TO_GET_PASSENGER(6), SUBMIT_PRICE(7), CHECK_TOKEN(8);

		/**
		 * Kept as a boxed Integer, and getValue returns the same box.
		 */
		private final Integer value;

		SocketOperate(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}
}
