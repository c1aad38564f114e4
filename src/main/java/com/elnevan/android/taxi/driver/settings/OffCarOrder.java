/*
 * Edits the phone number used for off-car orders. The field is filled from the saved preference
 * or, when that is empty, from Utils.getPhoneNum. On save the number is checked for length,
 * committed to preferences, and the Settings fragment is asked to apply the off-car order setting.
 */
package com.elnevan.android.taxi.driver.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;
import com.elnevan.android.taxi.driver.driver_utils.Utils;
import com.elnevan.android.taxi.driver.driver_utils.ViewEditText;

public class OffCarOrder extends Fragment{
	
	private ActivityMain activity;
	
	private Settings settingsFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (ActivityMain)getActivity();
		
		// Looked up by its class-name tag, and used only when Save succeeds.
		settingsFragment = (Settings)getFragmentManager().findFragmentByTag(Settings.class.getName());
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_off_car_order, container, false);
		final ViewEditText etPhoneNum = (ViewEditText)v.findViewById(R.id.et_phone_num);
		String phoneNum = activity.prefs.getString("settings_offcar_phone_num", "");
		// An empty stored value falls back to the number from Utils.getPhoneNum.
		if(TextUtils.isEmpty(phoneNum)){
			phoneNum = Utils.getPhoneNum(activity);
		}
		etPhoneNum.setText(phoneNum);
		// Opens the keyboard at once on this one editable field.
		activity.showSoftKeyboard(etPhoneNum);
		v.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNum = etPhoneNum.getText().toString();
				// Only the length is checked: 10 characters are rejected, while 11 or more pass
				// whatever they contain.
				if(phoneNum.length() < 11){
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				} else {
					// Committed synchronously before the apply call that follows.
					activity.prefs.edit().putString("settings_offcar_phone_num", phoneNum).commit();
					//更改接单设置
					settingsFragment.runTaskSetDriverRarelyDuty(settingsFragment.OFFCAR_ORDER);
				}
			}
		});
		
		return v;
	}
}
