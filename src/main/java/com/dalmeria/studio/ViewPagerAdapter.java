/*
 * A FragmentStatePagerAdapter over a RecordSet that wires itself to its pager in the constructor.
 * Page fragments come from the subclass's getFragment. The pager's own callbacks keep track of the
 * current fragment and forward page selections.
 */
package com.dalmeria.studio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.dalmeria.studio.data.RecordSet;

/**
 * Pages of fragments made from a RecordSet. The adapter binds itself to its pager when it is
 * made, then calls onSetAdapter; onPageChanged follows every page selection.
 */
public abstract class ViewPagerAdapter extends FragmentStatePagerAdapter {
	private final ViewPager mPager;
	private final RecordSet mData;
	private final int mPageCount;
	private Fragment mCurrentFragment;

	/** One page per record, on the pager viewPagerId of the activity. */
	public ViewPagerAdapter(DalmeriaActivity activity, int viewPagerId, RecordSet data) {
		// This form makes one page per record, taking the count from the set at construction.
		this(activity.getSupportFragmentManager(), activity, (ViewPager) activity.findViewById(viewPagerId), data, data.size());
	}

	public ViewPagerAdapter(FragmentManager manager, DalmeriaActivity activity, ViewPager pager, RecordSet data, int pageCount) {
		super(manager);
		mPager = pager;
		mData = data;
		mPageCount = pageCount;
		// The fields are assigned before this call because the pager reads getCount from the
		// adapter as soon as the adapter is set.
		pager.setAdapter(this);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onPageChanged(position);
			}
		});
		onSetAdapter(data, pageCount);
	}

	/** The fragment of page position; null leaves the page empty. */
	public abstract Fragment getFragment(RecordSet data, int position);

	public void onSetAdapter(RecordSet data, int pageCount) {}

	public void onPageChanged(int position) {}

	@Override
	public Fragment getItem(int position) {
		final Fragment fragment = getFragment(mData, position);
		// A blank Fragment stands in for null, since the pager needs a fragment object for every
		// position.
		return fragment != null ? fragment : new Fragment();
	}

	@Override
	public int getCount() {
		// The count is fixed when the adapter is made, so records added to the set later do not
		// add pages.
		return mPageCount;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager calls this with the object of the page it shows, so the field follows swipes;
		// it stays null until the first call.
		mCurrentFragment = (Fragment) object;
	}

	/** The fragment of the page shown. */
	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}

	public int getCurrentPosition() {
		return mPager.getCurrentItem();
	}

	public ViewPager getPager() {
		return mPager;
	}
}
