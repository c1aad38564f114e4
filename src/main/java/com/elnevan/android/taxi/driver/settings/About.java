/*
 * Shows the app's name and its version name, taken from the package info, in one text view.
 */
package com.elnevan.android.taxi.driver.settings;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

/**
 * 关于软件：软件名称和版本
 */
public class About extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.about, container, false);
		PackageInfo packageInfo = Utils.getPackageInfo(getActivity());
		// Without package info the version falls back to 1.0, so the view reads the app name, a
		// line break, then 版本 V1.0.
		String versionName = packageInfo == null ? "1.0" : packageInfo.versionName;
		TextView tvAbout = (TextView) layout.findViewById(R.id.tv_about);
		tvAbout.setText(getResources().getString(R.string.app_name) + "\n版本 V" + versionName);
		return layout;
	}
}
