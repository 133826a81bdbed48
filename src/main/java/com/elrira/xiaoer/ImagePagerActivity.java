/*
 * Full-screen image browser with one ViewPager page per image name, starting at the image the user
 * tapped. Names come from the "images" extra. instantiateItem creates a new ImageView for each
 * page, asks BitmapUtil to fill it from GET_HEADER_IMG plus the name and adds it to the pager;
 * destroyItem removes that same view again.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;

import java.util.List;

/**
 * 图片浏览：一页一张，从点击的那张开始
 * Extras: "images" (List<String> of image names, Serializable) and "image_index" (int).
 */
public class ImagePagerActivity extends Activity {

	private ViewPager vpImage;
	private List<String> images;
	private BitmapUtil bitmapUtil;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		// Intent extras come back as plain Serializable, hence the unchecked cast to List<String>.
		images = (List<String>) getIntent().getSerializableExtra("images");
		// Without an "image_index" extra the pager starts on the first image; setCurrentItem
		// follows setAdapter so the page count is already known.
		int index = getIntent().getIntExtra("image_index", 0);
		bitmapUtil = BitmapUtil.getInstance(this);

		vpImage = (ViewPager) findViewById(R.id.vpImage);
		vpImage.setAdapter(new ImagePagerAdapter());
		vpImage.setCurrentItem(index);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView, as returned by instantiateItem, so an
			// identity comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + images.get(position), imageView);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object here is the ImageView returned by instantiateItem, so removing it undoes
			// that addView.
			container.removeView((View) object);
		}
	}
}
