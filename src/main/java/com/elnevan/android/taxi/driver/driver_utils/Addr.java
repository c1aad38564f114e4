/*
 * Plain holder for one address suggestion, built in a single call from city, district and keyword.
 */
package com.elnevan.android.taxi.driver.driver_utils;

/**
 * 地址建议项：城市、区县、关键字
 */
public class Addr {
    public String city;
    public String district;
    public String key;

    public Addr(String city, String district, String key) {
        this.city = city;
        this.district = district;
        this.key = key;
    }
}
