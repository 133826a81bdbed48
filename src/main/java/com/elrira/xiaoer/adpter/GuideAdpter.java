/*
 * Pages four guide images in a ViewPager. Each page is inflated the first time it is requested and
 * cached in viewItems, so a later request adds the cached view back to the container. destroyItem
 * only detaches a page from the container and leaves it in the cache. The last page also shows
 * three buttons wired to the listener passed to the constructor.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.elrira.xiaoer.R;

import java.util.ArrayList;
import java.util.List;

public class GuideAdpter extends PagerAdapter{
	private Context context;
	
	private List<View> viewItems;
	
	private View.OnClickListener myBtnOnClickListenser;
	/**
	 * Fixed at 4 to match the four entries of imgs; getCount returns this value.
	 */
	private int pages = 4;
	
	private int[] imgs = {R.drawable.guide_img1,
						  R.drawable.guide_img2,
						  R.drawable.guide_img3,
						  R.drawable.guide_img4,
						};
	
	public GuideAdpter(Context context,View.OnClickListener myBtnOnClickListenser){
		this.context = context;
		viewItems = new ArrayList<View>();	
		this.myBtnOnClickListenser = myBtnOnClickListenser;
	}

	@Override
	public int getCount() {
		
		return pages;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page object is its view, so the identity test is enough.
		return arg0 == arg1;
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		View view = viewItems.get(position);
		((ViewPager) container).removeView(view);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		View view;
		// A new page is appended at the end of the cache, so a cache index matches its position
		// only when pages are first created in ascending order 0, 1, 2, 3.
		if (position > viewItems.size() - 1) {
			view = View.inflate(context, R.layout.guide_item, null);
			view.setBackgroundResource(imgs[position]);
			// Only the last page, index 3 with four images, shows the start, login and register
			// buttons.
			if (position == imgs.length - 1) {
				View btnRightNow = view.findViewById(R.id.btnRightNow);
				btnRightNow.setVisibility(View.VISIBLE);
				btnRightNow.setOnClickListener(myBtnOnClickListenser);
				View btnLogin = view.findViewById(R.id.btnLogin);
				btnLogin.setVisibility(View.VISIBLE);
				btnLogin.setOnClickListener(myBtnOnClickListenser);
				View btnRegister = view.findViewById(R.id.btnRegister);
				btnRegister.setVisibility(View.VISIBLE);
				btnRegister.setOnClickListener(myBtnOnClickListenser);
			}
			viewItems.add(view);
		} else {
			view = viewItems.get(position);
		}
		container.addView(view);
		return view;
	}
	


}
