/*
 * Shows a fixed explanation screen: the fragment only inflates its layout and keeps no state or
 * listeners.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnevan.android.taxi.driver.R;

/**
 * 如何提升信誉等级的说明
 */
public class HowToUpgrade extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The view is not attached to the container here; the fragment manager adds it itself.
		return inflater.inflate(R.layout.user_center_how_to_upgrade, container, false);
	}
}
