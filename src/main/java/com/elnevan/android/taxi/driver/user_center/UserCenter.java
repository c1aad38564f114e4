/*
 * Renders the driver's personal center: star count, name and plate number come from stored
 * preferences, and each of six menu rows opens its own screen. Every row's listener hands a new
 * fragment instance to ActivityMain.addFragment, so the activity owns navigation. onCreate stores
 * the activity before onCreateView runs, and onCreateView depends on it for the preferences.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;

public class UserCenter extends Fragment {
	private ActivityMain activity;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_center, container, false);

		// A missing star value defaults to "1", and a non-numeric value also falls back to one
		// star.
		String driverStar = activity.prefs.getString("driver_star", "1");
		RatingBar ratingStar = (RatingBar) view.findViewById(R.id.ratingBar1);
		int nStar = 1;
		try {
			nStar = Integer.parseInt(driverStar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ratingStar.setNumStars(nStar);

		// Name and plate number default to empty strings, leaving the views blank when nothing was
		// stored.
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		String driverName = activity.prefs.getString("register_name", "");
		tvName.setText(driverName);

		TextView tvPlateNumber = (TextView) view
				.findViewById(R.id.tv_plate_number);
		String driverPlateNumber = activity.prefs.getString(
				"register_plate_number", "");
		tvPlateNumber.setText(driverPlateNumber);

		// A fresh Rating on each tap, so the reputation is fetched again every time the row is
		// opened.
		view.findViewById(R.id.item_rating).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new Rating());
					}
				});

		view.findViewById(R.id.item_user_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new UserInfo());
					}
				});

		view.findViewById(R.id.item_car_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new CarInfo());
					}
				});

		view.findViewById(R.id.item_update_password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new UpdatePassword());
					}
				});

		view.findViewById(R.id.item_card_management).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new CardManagement());
					}
				});

		view.findViewById(R.id.item_alipay).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new AlipayManagement());
					}
				});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

}
