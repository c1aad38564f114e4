/*
 * Pairs a fragment, typed only as Object so any kind fits, with a display title.
 */
package com.elnevan.android.taxi.driver.driver_utils;

public class FragmentInfo {
    public Object fragment;
    public String title;

    public FragmentInfo(Object fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }
}
