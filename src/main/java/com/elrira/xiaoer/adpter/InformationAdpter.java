/*
 * FragmentPagerAdapter that records a Fragment class and an argument Bundle for each page and
 * builds the Fragment only when it is needed. addTab appends a page and notifies the pager.
 * getItem creates the Fragment from the recorded class name and arguments when
 * FragmentPagerAdapter asks for it. getCount is the number of pages added so far.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯各阶段页面的适配器，每一页是一个Fragment
 *
 */
public class InformationAdpter extends FragmentPagerAdapter {
	private Context context;
	private List<TabInfo> tabs = new ArrayList<TabInfo>();

	private static final class TabInfo {
		/**
		 * The class is stored rather than an instance, so each Fragment is created only when the
		 * pager requests it.
		 */
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	public InformationAdpter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		context = activity;
	}

	/**
	 * 添加一页
	 * @param clss
	 * @param args
	 */
	public void addTab(Class<? extends Fragment> clss, Bundle args) {
		tabs.add(new TabInfo(clss, args));
		// Notifying the pager makes it read the new page count.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		// Fragment.instantiate needs a public no-argument constructor on the class and attaches
		// the Bundle as the Fragment's arguments.
		return Fragment.instantiate(context, info.clss.getName(), info.args);
	}

	@Override
	public int getCount() {
		return tabs.size();
	}
}
