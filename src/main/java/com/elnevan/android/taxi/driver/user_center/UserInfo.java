/*
 * Displays the driver's registration profile read from preferences: name, phone, company, the
 * register_yyz_number value and a portrait image. The stored portrait value is passed to
 * Utils.getBitmap, and the layout's own image stays when that returns null. A call icon dials the
 * service number from string resources. All values are read once in onCreateView, so stored
 * changes show only when the view is created again.
 */
package com.elnevan.android.taxi.driver.user_center;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;

public class UserInfo extends Fragment {
	private ActivityMain activity;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_center_user_info, container,
				false);

		// Each field defaults to an empty string, leaving its TextView blank when nothing was
		// stored.
		String driverName = activity.prefs.getString("register_name", "");
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		tvName.setText(driverName);

		String phoneNum = activity.prefs.getString("register_phone_num", "");
		TextView tvPhoneNum = (TextView) view.findViewById(R.id.tv_phone_num);
		tvPhoneNum.setText(phoneNum);

		String companyName = activity.prefs.getString("register_company_name",
				"");
		TextView tvCompanyName = (TextView) view
				.findViewById(R.id.tv_company_name);
		tvCompanyName.setText(companyName);

		String yyzNumber = activity.prefs.getString("register_yyz_number", "");
		TextView tvYYZNumber = (TextView) view.findViewById(R.id.tv_yyz_number);
		tvYYZNumber.setText(yyzNumber);

		String portraitImgUrl = activity.prefs.getString(
				"register_portrait_image", "");
		Bitmap portraitImgBitmap = Utils.getBitmap(activity, portraitImgUrl);
		ImageView ivPortrait = (ImageView) view.findViewById(R.id.iv_portrait);
		if (portraitImgBitmap != null) {
			ivPortrait.setImageBitmap(portraitImgBitmap);
		}

		view.findViewById(R.id.iv_call_service).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String num = activity.getResources().getString(
								R.string.service_number);
						// ACTION_CALL places the call directly instead of opening the dialer, and
						// Android requires the CALL_PHONE permission for it.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + num));
						activity.startActivity(intent);
					}
				});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onCreateView, which runs later, reads preferences and resources through
		// it.
		activity = (ActivityMain) getActivity();
	}

}
