package com.elnevan.android.taxi.driver.driver_utils;

/**
 * 订单
 */
public class Order {

    /**
     * 订单类型
     */
    public int type;

    /**
     * 订单id
     */
    public int id;
    /**
     * 下单时间
     */
    public long time;
    /**
     * 手机号码
     */
    public String phoneNum;
    /**
     * 预约 出发地址
     */

    public String addrStart;
    /**
     * 目的地址
     */
    public String addrEnd;
    /**
     * 出发地址经纬度
     */
    public double addrStartLongitude;
    /**
     * Pairs with the longitude above; the constructor takes each latitude before its longitude.
     */
    public double addrStartLatitude;

    /**
     * Destination coordinates; DatabaseHelper stores them in text columns and reads them back as
     * doubles.
     */
    public double addrEndLongitude;
    public double addrEndLatitude;


    /**
     * 价格
     */
    public double fee;

    /**
     * 订单状态
     */
    public int status;

    public String driverPhoneNum;

    public String operateId;

    public String voiceUrl;

    /**
     * distance, tipPrice, useTime and km are not constructor arguments; they stay null until
     * assigned, as getOrder does after construction.
     */
    public String distance;

    public String tipPrice;
    /**
     * These encrypted variants, passengerPayResult and payType are not written to the history
     * table by DatabaseHelper.
     */
    public String tipPriceDesEncrypt;

    public String useTime;
    public String feeDesEncrypt;

    public String passengerPayResult;

    public String km;

    public String payType;
    
    public String getPassengerPayResult() {
		return passengerPayResult;
	}
	
	public void setPassengerPayResult(String passengerPayResult) {
		this.passengerPayResult = passengerPayResult;
	}

    /**
     * @param id                  orderid
     * @param driverPhoneNum
     * @param type                订单类型
     * @param addrStart           起始地址
     * @param addrEnd             目的地址
     * @param addrStartLatitude   起始地址纬度
     * @param addrStartLongitude  起始地址经度
     * @param addrEndLatitude     目的地址纬度
     * @param addrEndLongitude    目的地址经度
     * @param fee                 价格
     * @param status              状态
     * @param phoneNum            手机号码
     * @param voiceUrl
     */
    public Order(int id, String driverPhoneNum, int type, long time, String addrStart, String addrEnd,
                 double addrStartLatitude, double addrStartLongitude, double addrEndLatitude,
                 double addrEndLongitude, double fee, int status, String phoneNum,
                 String operateId,String voiceUrl
                 ) {
        // The parameter order differs from the field order: driverPhoneNum comes second and
        // operateId comes before voiceUrl, so positional callers must match it.
        this.id = id;
        this.type = type;
        this.time = time;
        this.addrStart = addrStart;
        this.addrEnd = addrEnd;
        this.addrStartLatitude = addrStartLatitude;
        this.addrStartLongitude = addrStartLongitude;
        this.addrEndLatitude = addrEndLatitude;
        this.addrEndLongitude = addrEndLongitude;
        this.fee = fee;
        this.driverPhoneNum = driverPhoneNum;
        this.status = status;
        this.phoneNum = phoneNum;
        this.operateId = operateId;
        this.voiceUrl = voiceUrl;
    }
}
