/*
 * Holds up to two NewOrder pages in a ViewPager. Arguments passed when the fragment is created
 * become the first page. addOrder appends another order, refreshes the adapter and selects page
 * index 1. The adapter reads listFragment directly, so the list is the single source of pages.
 * getListFragment hands out that live list, and the pager sees changes to it on its next refresh.
 */
package com.elnevan.android.taxi.driver.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnevan.android.entity.OrderInfo;
import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;

import java.util.ArrayList;

public class OrderContainer extends Fragment{
	
	private ActivityMain activity;
	protected ViewPager mPager;
	protected MyViewPagerAdapter adapter;
	
	public  ArrayList<NewOrder> getListFragment() {
		return listFragment;
	}

	protected ArrayList<NewOrder> listFragment = new ArrayList<NewOrder>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		activity = (ActivityMain)getActivity();
		
		// Without arguments the container starts with no pages.
		if(getArguments() != null){
			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(getArguments());
			listFragment.add(newOrder);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_container, container, false);
		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		// The pages are nested inside this fragment, so they are managed by the child fragment
		// manager.
		adapter = new MyViewPagerAdapter(getChildFragmentManager());

		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return layout;
	}
	
	/**
	 * Returns false and adds nothing once two pages exist. With 0 or 1 pages the order is wrapped
	 * in a bundle under "order" and appended. Before onCreateView, adapter and mPager are null, so
	 * the order is only queued; it appears once the adapter is created.
	 */
	public boolean addOrder(OrderInfo order){
		boolean suc = true;
		if(listFragment.size() < 2){
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(bundle);
			listFragment.add(newOrder);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
			if(mPager != null){
				mPager.setCurrentItem(1);
			}
		}else {
			suc = false;
		}
		return suc;
	}
	
	public class MyViewPagerAdapter extends FragmentStatePagerAdapter2{
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			log("getItem(" + position + ")");
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Identity comparison is used. Fragments still in the list keep their slot, and any
			// other fragment gets POSITION_NONE, which makes the pager drop that page on
			// notifyDataSetChanged.
			log("getItemPosition(" + object + ")");
			for (NewOrder item : listFragment) {
				if (object == item) {
					log("PagerAdapter.POSITION_UNCHANGED");
					return PagerAdapter.POSITION_UNCHANGED;
				}
			}
			log("PagerAdapter.POSITION_NONE");
			return PagerAdapter.POSITION_NONE;
		}
	}
	
	/**
	 * All callbacks are empty, so changing pages has no side effect here.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			
		}
		
	}
	
	/**
	 * The tag is the runtime class's simple name, so a subclass logs under its own name.
	 */
	private void log(String text) {
		Log.e(getClass().getSimpleName(), text);
	}
}
