/*
 * Builds the info-centre screen: a ViewPager whose adapter always reports a single page, and that
 * page is a button made in code which pushes a ReportMissings fragment through ActivityMain's
 * addFragment. The host activity is cached in onCreate so that the click listener, which runs
 * later, can reach it.
 */
package com.elnevan.android.taxi.driver.info_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;

/**
 * 信息中心：标签页，失物招领页可进入失物上报
 */
public class InfoCenter extends Fragment {
	private ActivityMain activity;
	ViewPager mPager;
	LinearLayout tabs;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the fragment is only attached to ActivityMain; any other host throws
		// ClassCastException here.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center, container, false);
		tabs = (LinearLayout) layout.findViewById(R.id.tabs);
		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		// The button is made anew on each onCreateView, so a recreated view gets a fresh page.
		final Button pageReportMissings = new Button(activity);
		pageReportMissings.setId(R.id.btn_report_missings);
		pageReportMissings.setText("失物上报");
		pageReportMissings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new ReportMissings());
			}
		});
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page object is the button view itself, which is why identity comparison is
				// enough here.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pageReportMissings);
				return pageReportMissings;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		return layout;
	}
}
