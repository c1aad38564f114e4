/*
 * Holds the data of one order as a plain serializable bean: passenger start and destination
 * coordinates, address and distance text, time strings, contact number, identifiers, tip and
 * status, each read and written through a paired getter and setter with no validation or derived
 * values. Because it implements Serializable, its field set is its serialized form, so renaming or
 * removing fields changes what stored or sent copies can be read back into.
 */
package com.elnevan.android.entity;

import java.io.Serializable;

public class OrderInfo implements Serializable{
	
	/**
	 * Stored as primitives but exposed as Boolean, so both read false until set.
	 */
	boolean isGrab;
	boolean isSuccess;
	/**
	 * Starts as an empty string rather than null, so getInvalidTime on a fresh order returns "";
	 * the other text fields above are null until set.
	 */
	String invalidTime = "";
	String voiceUrl;
	String distanceStr;
	String fromStr;
	String toStr;
	String msgBodySequence;
	String useCarTime;
	
	/**
	 * Unset coordinates read as 0, so the getters cannot tell a point at 0,0 from one never filled
	 * in.
	 */
	double passengerLongitudeDouble = 0;	//乘客起始点
	double passengerlatitudeDouble = 0;

	double goalLongitudeDouble = 0;	//目的地
	double goalLatitudeDouble = 0;

	/**
	 * Also starts empty rather than null.
	 */
	String pasengerMobile = "";

	String orderId;
	String type;
	String description;
	
	// 订单状态
	private int status;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Kept as text and null until set.
	 */
	private String tipPrice;

	public String getTipPrice() {
		return tipPrice;
	}
	public void setTipPrice(String tipPrice) {
		this.tipPrice = tipPrice;
	}
	public Boolean getIsGrab() {
		return isGrab;
	}
	/**
	 * The Boolean argument is unboxed into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setIsGrab(Boolean isGrab) {
		this.isGrab = isGrab;
	}
	public Boolean getIsSuccess() {
		return isSuccess;
	}
	/**
	 * Same unboxing rule: null is not accepted.
	 */
	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public String getDistanceStr() {
		return distanceStr;
	}
	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}
	public String getFromStr() {
		return fromStr;
	}
	public void setFromStr(String fromStr) {
		this.fromStr = fromStr;
	}
	public String getToStr() {
		return toStr;
	}
	public void setToStr(String toStr) {
		this.toStr = toStr;
	}
	public String getMsgBodySequence() {
		return msgBodySequence;
	}
	public void setMsgBodySequence(String msgBodySequence) {
		this.msgBodySequence = msgBodySequence;
	}
	public String getUseCarTime() {
		return useCarTime;
	}
	public void setUseCarTime(String useCarTime) {
		this.useCarTime = useCarTime;
	}
	public String getInvalidTime() {
		return invalidTime;
	}
	public void setInvalidTime(String invalidTime) {
		this.invalidTime = invalidTime;
	}
	public double getPassengerLongitudeDouble() {
		return passengerLongitudeDouble;
	}
	public void setPassengerLongitudeDouble(double passengerLongitudeDouble) {
		this.passengerLongitudeDouble = passengerLongitudeDouble;
	}
	public double getPassengerlatitudeDouble() {
		return passengerlatitudeDouble;
	}
	public void setPassengerlatitudeDouble(double passengerlatitudeDouble) {
		this.passengerlatitudeDouble = passengerlatitudeDouble;
	}
	public double getGoalLongitudeDouble() {
		return goalLongitudeDouble;
	}
	public void setGoalLongitudeDouble(double goalLongitudeDouble) {
		this.goalLongitudeDouble = goalLongitudeDouble;
	}
	public double getGoalLatitudeDouble() {
		return goalLatitudeDouble;
	}
	public void setGoalLatitudeDouble(double goalLatitudeDouble) {
		this.goalLatitudeDouble = goalLatitudeDouble;
	}
	public String getPasengerMobile() {
		return pasengerMobile;
	}
	public void setPasengerMobile(String pasengerMobile) {
		this.pasengerMobile = pasengerMobile;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
