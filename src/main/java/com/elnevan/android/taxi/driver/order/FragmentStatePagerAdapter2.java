/*
 * The ViewPager drives this adapter in a fixed order: startUpdate, then instantiateItem and
 * destroyItem, then setPrimaryItem, then finishUpdate. instantiateItem and destroyItem only adjust
 * per-fragment counts in mHeld. commitChanges then reconciles mAdded against mHeld in one
 * transaction that runs at once, saving and restoring state through mSavedState. All three maps
 * are keyed by fragment identity. Subclasses supply getItem and the getItemPosition that decides
 * whether a fragment is still in the data.
 */
package com.elnevan.android.taxi.driver.order;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 以 Fragment 为页的 PagerAdapter（同 FragmentStatePagerAdapter 的做法：在 finishUpdate 中
 * 用一个事务把页加到 ViewPager 的容器里或移除，移除时保存其状态），但按 fragment 本身而不是
 * 按位置记账，所以列表中间删掉一页后其余页不会被重建。
 *
 * 页对象是一个 Page 包装（不是 fragment 本身），所以子类按 fragment 比较的 getItemPosition
 * 对它总是返回 POSITION_NONE：notifyDataSetChanged 时 ViewPager 丢掉全部旧页、按新位置重新
 * 取页。仍在列表中的 fragment 在同一次 notifyDataSetChanged 中又被取回，最后一次性对账，
 * 所以它们不会被移除再加入，只有真正不要的页被移除。
 */
public abstract class FragmentStatePagerAdapter2 extends PagerAdapter {

	/** ViewPager 持有的一页 */
	private static class Page {
		final Fragment fragment;

		Page(Fragment fragment) {
			this.fragment = fragment;
		}
	}

	private final FragmentManager mFragmentManager;
	/**
	 * Set in startUpdate and instantiateItem; commitChanges adds fragments into this container, so
	 * it must be known before the first commit.
	 */
	private int mContainerId = View.NO_ID;

	/** ViewPager 当前持有的 fragment 及其页数（一次更新中同一 fragment 可能短暂有两页） */
	private final Map<Fragment, Integer> mHeld = new IdentityHashMap<Fragment, Integer>();
	/** 本适配器已加入 FragmentManager 的 fragment */
	private final Map<Fragment, Boolean> mAdded = new IdentityHashMap<Fragment, Boolean>();
	/** 因离屏被移除的 fragment 的状态，再加入时恢复 */
	private final Map<Fragment, Fragment.SavedState> mSavedState = new IdentityHashMap<Fragment, Fragment.SavedState>();

	private Fragment mCurrentPrimaryItem = null;
	/** notifyDataSetChanged 进行中时推迟提交，结束后统一对账 */
	private boolean mInNotify = false;

	public FragmentStatePagerAdapter2(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * 返回 position 处的 fragment
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		// Fragments are added by container id, so a ViewPager without an id cannot host them.
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
		mContainerId = container.getId();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		mContainerId = container.getId();
		Fragment fragment = getItem(position);
		// Counting rather than flagging lets one fragment be held twice during an update: its new
		// page may be created before its old page is destroyed, so the count goes 1, 2, 1 and the
		// fragment stays held throughout.
		Integer count = mHeld.get(fragment);
		mHeld.put(fragment, count == null ? 1 : count + 1);
		// Only pages not yet added and not primary start hidden, so re-fetching an added or
		// current page leaves its visibility as it is.
		if (fragment != mCurrentPrimaryItem && !mAdded.containsKey(fragment)) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return new Page(fragment);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = ((Page) object).fragment;
		Integer count = mHeld.get(fragment);
		// A missing count is treated like the last one, so the map never holds zero or negative
		// counts.
		if (count == null || count <= 1) {
			mHeld.remove(fragment);
		} else {
			mHeld.put(fragment, count - 1);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Menu visibility and the user-visible hint move from the old primary fragment to the new
		// one only on a change; a null object clears the primary.
		Fragment fragment = object == null ? null : ((Page) object).fragment;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		// Inside notifyDataSetChanged, committing here would remove fragments that are about to be
		// fetched again, so this call is skipped and the commit is left to notifyDataSetChanged.
		if (!mInNotify) {
			commitChanges(false);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		mInNotify = true;
		// The finally resets the flag even if the ViewPager throws, so later finishUpdate calls
		// are not skipped.
		try {
			super.notifyDataSetChanged();
		} finally {
			mInNotify = false;
		}
		// ViewPager 还没布局过时不会在上面同步地重新取页，所以这里只移除已从数据中删掉的页，
		// 其余未被持有的页留到下一次 finishUpdate 再对账
		commitChanges(true);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Page) object).fragment.getView() == view;
	}

	/**
	 * 让 FragmentManager 与 ViewPager 持有的页一致：新页加入，不再持有的页移除。
	 * onlyDeleted 为 true 时，未被持有但仍在数据中的页暂不移除。
	 */
	private void commitChanges(boolean onlyDeleted) {
		FragmentTransaction transaction = null;

		// Iterates over a copy because mAdded is changed inside the loop.
		for (Fragment fragment : new ArrayList<Fragment>(mAdded.keySet())) {
			if (mHeld.containsKey(fragment)) {
				continue;
			}
			// Deleted means the subclass's getItemPosition reports the fragment as no longer in
			// the data.
			boolean deleted = getItemPosition(fragment) == POSITION_NONE;
			if (onlyDeleted && !deleted) {
				continue;
			}
			if (transaction == null) {
				transaction = mFragmentManager.beginTransaction();
			}
			// 仍在数据中的页（只是离屏）保存状态，已删掉的页不保存
			if (fragment.isAdded() && !deleted) {
				mSavedState.put(fragment, mFragmentManager.saveFragmentInstanceState(fragment));
			} else {
				mSavedState.remove(fragment);
			}
			// A removed fragment cannot stay primary; clearing it lets the next setPrimaryItem
			// show whichever page replaces it.
			if (fragment == mCurrentPrimaryItem) {
				mCurrentPrimaryItem = null;
			}
			transaction.remove(fragment);
			mAdded.remove(fragment);
		}

		// This pass adds every held fragment not yet added; mHeld is not changed here, so its key
		// set can be iterated directly.
		for (Fragment fragment : mHeld.keySet()) {
			if (mAdded.containsKey(fragment)) {
				continue;
			}
			if (transaction == null) {
				transaction = mFragmentManager.beginTransaction();
			}
			// The saved state is taken out whether or not it is applied, so it is used at most
			// once.
			Fragment.SavedState state = mSavedState.remove(fragment);
			if (state != null && !fragment.isAdded()) {
				try {
					fragment.setInitialSavedState(state);
				} catch (IllegalStateException e) {
					// 仍处于活动状态（未真正移除）时不能恢复，忽略
				}
			}
			// A fragment the FragmentManager still reports as added is only recorded in mAdded,
			// not added a second time.
			if (!fragment.isAdded()) {
				transaction.add(mContainerId, fragment);
			}
			mAdded.put(fragment, Boolean.TRUE);
		}

		// 已从数据中删掉的页不再保留状态
		for (Fragment fragment : new ArrayList<Fragment>(mSavedState.keySet())) {
			if (getItemPosition(fragment) == POSITION_NONE) {
				mSavedState.remove(fragment);
			}
		}

		if (transaction != null) {
			// The transaction runs synchronously, so isAdded and getView reflect it as soon as
			// this returns; allowing state loss keeps an update after onSaveInstanceState from
			// throwing.
			transaction.commitNowAllowingStateLoss();
		}
	}
}
