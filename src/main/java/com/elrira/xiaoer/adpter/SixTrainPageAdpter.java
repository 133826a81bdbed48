/*
 * Supplies ViewPager pages, each a coloured background with a title and an image taken from three
 * parallel lists indexed by page. Inflated pages are cached in viewItems and reused when the pager
 * asks for that position again, and the page view itself is the key object returned to the pager.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrira.xiaoer.R;

import java.util.ArrayList;
import java.util.List;

public class SixTrainPageAdpter extends PagerAdapter {
	public List<Drawable> imgs;
	private List<String> titles;
	public List<Integer> colors;
	public Context context;
	private List<View> viewItems;

	public SixTrainPageAdpter(Context context, List<Drawable> imgs, List<Integer> colors, List<String> titles) {
		this.imgs = imgs;
		this.colors = colors;
		this.context = context;
		this.titles = titles;
		viewItems = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		// The page count comes only from imgs; colors and titles need at least as many entries, or
		// get fails in instantiateItem.
		return (imgs != null && imgs.size() > 0) ? imgs.size() : 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page from the pager but leaves it in viewItems, so it can be added again
		// later.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		// A page is inflated when its position lies past the end of the cache; otherwise the
		// cached view is reused.
		if (position > viewItems.size() - 1) {
			view = View.inflate(context, R.layout.six_train_item, null);
			viewItems.add(view);
		} else {
			view = viewItems.get(position);
		}
		view.setBackgroundColor(colors.get(position));
		ImageView ivTrain = (ImageView) view.findViewById(R.id.ivTrain);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(titles.get(position));
		// Each drawable must be a BitmapDrawable for this cast to succeed.
		ivTrain.setImageBitmap(((BitmapDrawable) imgs.get(position)).getBitmap());
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// True only for the exact view that instantiateItem returned.
		return arg0 == arg1;
	}
}
