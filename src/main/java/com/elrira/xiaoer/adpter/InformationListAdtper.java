/*
 * Lists Information items with a title, read count, favorite count, a top marker and an image
 * loaded through BitmapUtil. Each row's ViewHolder carries the Information it currently shows.
 * onClick reads that holder from the clicked view's tag and opens InformationContentActivity with
 * the item's id and title, so it expects a view tagged by getView.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrira.xiaoer.InformationContentActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.Information;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;

import java.util.List;

public class InformationListAdtper extends BaseAdapter implements View.OnClickListener {
	private List<Information> informations ;
	private Context context;
	private BitmapUtil bitmapUtil;
	public InformationListAdtper(List<Information> informations,Context context){
		this.informations = informations;
		this.context = context;
		bitmapUtil = BitmapUtil.getInstance(context);
	}
	/**
	 * The current list object is cleared before the reference is replaced. If the same list object
	 * is passed back in, it is emptied first and the adapter ends up with no items.
	 */
	public void setRefreshInformations(List<Information> informations) {
		this.informations.clear();
		this.informations = informations;
	}
	/**
	 * Appends in place, so the current list must be mutable.
	 */
	public void setLoadInformations(List<Information> informations) {
		this.informations.addAll(informations);
	}
	@Override
	public int getCount() {
		return informations.size();
	}

	@Override
	public Object getItem(int position) {
		return informations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.information_item, null);
			holder.ivInformation = (ImageView)convertView.findViewById(R.id.ivInformation);
			holder.tvInformation = (TextView)convertView.findViewById(R.id.tvInformation);
			holder.tvCollect = (TextView)convertView.findViewById(R.id.tvCollect);
			holder.tvRead = (TextView)convertView.findViewById(R.id.tvRead);
			holder.ivTop =(ImageView)convertView.findViewById(R.id.ivTop);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Information information = informations.get(position);
		// Set on every call, so a recycled row opens the information it now shows.
		holder.information = information;
		holder.tvInformation.setText(information.getTitle());
		holder.tvRead.setText(information.getClicknum()+"");
		holder.tvCollect.setText(information.getFavnum()+"");
		// Visibility is set in both branches so a recycled row does not keep the top marker of the
		// item it showed before.
		if(information.isIstop()){
			holder.ivTop.setVisibility(View.VISIBLE);
		}else{
			holder.ivTop.setVisibility(View.GONE);
		}
		// The URL is the GET_HEADER_IMG prefix followed by the item's image URL.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + information.getImgurl(), holder.ivInformation);
		
		
		
		return convertView;
	}
	
	public class ViewHolder{
		ImageView ivInformation;		//图片
		TextView tvInformation;	//标题
		TextView tvRead;			//阅读
		TextView tvCollect;			//收藏
		ImageView ivTop;
		public Information information;
	}
	@Override
	public void onClick(View v) {
		// The clicked view's tag must be this adapter's ViewHolder; any other tag makes the cast
		// fail.
		ViewHolder holder = (ViewHolder) v.getTag();
		int id = holder.information.getId();
		String title = holder.information.getTitle();
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.setClass(context, InformationContentActivity.class);
		context.startActivity(intent);
	}
}
