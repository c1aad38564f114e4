/*
 * Plain holder grouping the module, action, code and message of a failure as public strings, which
 * the constructor takes in that order.
 */
package com.elnevan.android.taxi.driver.driver_utils;

/**
 * 接口失败返回的错误信息
 */
public class ErrorMsg {
    public String module;
    public String action;
    public String code;
    public String msg;

    public ErrorMsg(String module, String action, String code, String msg) {
        this.module = module;
        this.action = action;
        this.code = code;
        this.msg = msg;
    }
}
