/*
 * Mutable record for one sent command that is still waiting for a reply. ServiceLocation's timer
 * counts it down once per second and then resends it or drops it.
 */
package com.elnevan.android.socket;

/**
 * 等待应答的已发送指令：超时倒计时到了仍未收到应答则重发。
 */
public class DownCountCmd {
	private String cmd;			// 已转义的完整指令（十六进制字符串）
	/**
	 * Lowered by 1 on each one-second tick, so it counts seconds. Reaching 0 triggers a resend or
	 * removal.
	 */
	private int downCountTime;	// 剩余等待时间
	private String cmdType;		// 消息 ID
	private int resendCount;	// 已重发次数
	private String serialCode;	// 流水号，应答按它匹配

	public DownCountCmd() {
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public int getDownCountTime() {
		return downCountTime;
	}

	public void setDownCountTime(int downCountTime) {
		this.downCountTime = downCountTime;
	}

	public String getCmdType() {
		return cmdType;
	}

	public void setCmdType(String cmdType) {
		this.cmdType = cmdType;
	}

	public int getResendCount() {
		return resendCount;
	}

	public void setResendCount(int resendCount) {
		this.resendCount = resendCount;
	}

	public String getSerialCode() {
		return serialCode;
	}

	public void setSerialCode(String serialCode) {
		this.serialCode = serialCode;
	}
}
