/*
 * Fills a list with toy rows, each showing a toy name and an image fetched by URL. getView follows
 * the usual recycled-view pattern: it inflates a row and stores a ViewHolder in its tag only when
 * no view is passed in, and otherwise reads the holder back from the tag. Images are loaded
 * through a shared BitmapUtil instance that the constructor obtains once.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.ToyData;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;

import java.util.ArrayList;

public class ToyListAdapter extends BaseAdapter {
	/**
	 * The toy list.
	 */
	private ArrayList<ToyData> toydatas;

	/**
	 * The context.
	 */
	private Context context;
	private BitmapUtil bitmapUtil;

	/**
	 * Instantiates a new toy list adapter.
	 * 
	 * @param toydatas
	 *            the toy data
	 * @param context
	 *            the context
	 */
	public ToyListAdapter(ArrayList<ToyData> toydatas, Context context) {
		this.toydatas = toydatas;
		this.context = context;
		bitmapUtil = BitmapUtil.getInstance(context);
	}

	@Override
	public int getCount() {
		return toydatas.size();
	}

	@Override
	public Object getItem(int position) {
		return toydatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = View.inflate(context, R.layout.toy_item, null);
			holder.toyimg = (ImageView) v.findViewById(R.id.toyimg);
			holder.toyname = (TextView) v.findViewById(R.id.toyname);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		/* 获取position位置的一条数据 */
		ToyData toyinfo = toydatas.get(position);
		holder.toyname.setText(toyinfo.getName());
		// The image URL is the HttpConnector.GET_HEADER_IMG prefix followed by the toy's imgurl,
		// and BitmapUtil loads it into this row's ImageView.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG+toyinfo.getImgurl(), holder.toyimg);
		v.getHeight();
		return v;
	}

	/**
	 * The Class ViewHolder.
	 */
	class ViewHolder {
		ImageView toyimg;
		TextView toyname;
	}
}
