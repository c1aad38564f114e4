/*
 * Hosts two pages in a ViewPager, MonthlyStatics then YearlyStatics, reached by swiping or by
 * tapping tab labels. The tabs layout is read as alternating children: the even indexes hold the
 * tab TextViews, and child 2*i selects page i. onPageSelected colours the selected tab green and
 * the other even children grey. Both page fragments are created anew in each onCreateView and
 * served from listFragment by MyViewPagerAdapter.
 */
package com.elnevan.android.taxi.driver.wallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.ActivityMain;
import com.elnevan.android.taxi.driver.R;

import java.util.ArrayList;

public class IncomeStatics extends Fragment {
    private ActivityMain activity;
    private MonthlyStatics mMonthlyStatics;
    private YearlyStatics mYearlyStatics;
    protected ViewPager mPager;
    protected LinearLayout tabs;
    /**
     * Order here sets the page indexes, 0 for monthly and 1 for yearly. The list is cleared before
     * refilling so a rebuilt view does not append duplicates.
     */
    private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet_income_statics,
                container, false);
        mPager = (ViewPager) layout.findViewById(R.id.viewpager);
        mMonthlyStatics = new MonthlyStatics();
        mYearlyStatics = new YearlyStatics();
        listFragment.clear();
        listFragment.add(mMonthlyStatics);
        listFragment.add(mYearlyStatics);
        tabs = (LinearLayout) layout.findViewById(R.id.tabs);

        // Only even-indexed children get click listeners; child i opens page i/2, so child 2 opens
        // page 1.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (i % 2 == 0) {
                final int currrentItem = i / 2;
                TextView tab = (TextView) tabs.getChildAt(i);
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(currrentItem);
                    }
                });
            }
        }
        // Uses the child fragment manager so the pages are held by this fragment rather than the
        // activity.
        mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());

        return layout;
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // For position 1, child 2 turns green and child 0 turns grey; odd children are left
            // unchanged.
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (position * 2 == i) {
                    TextView tvTab = (TextView) tabs.getChildAt(position * 2);
                    tvTab.setBackgroundColor(getResources().getColor(
                            R.color.tab_bg_green));
                    tvTab.getText().toString();
                } else {
                    if (i % 2 == 0) {
                        TextView tvTab = (TextView) tabs.getChildAt(i);
                        tvTab.setBackgroundColor(getResources().getColor(
                                R.color.tab_bg_grey));
                    }
                }
            }
        }

    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls this only when its fragment manager has no fragment for
            // that position yet; it then hands out the instance stored in listFragment.
            return listFragment.get(position);
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }

    @SuppressWarnings("unused")
    private void log(String string) {
        Log.d(getClass().getSimpleName(), string);
    }

}
