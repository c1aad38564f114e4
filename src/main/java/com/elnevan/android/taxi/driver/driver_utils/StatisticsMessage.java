/*
 * Immutable pair of an axis label and its value string for one chart point.
 */
package com.elnevan.android.taxi.driver.driver_utils;

/**
 * 统计图的一项：时间（横轴标签）和数值（数字字符串）
 */
public class StatisticsMessage {
    private String time;
    private String value;

    public StatisticsMessage(String time, String value) {
        this.time = time;
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }
}
