/*
 * Shows experts in rows with an avatar, speciality, name, title, hospital and age; each avatar is
 * loaded through BitmapUtil and delivered to an ImageHandler, which rounds the bitmap before it is
 * set on the row's ImageView. The adapter is also the click listener for every row layout and
 * every consult button. A click finds its expert by reading the name shown in the row and
 * searching the list for that name with findExpert. A row click opens ExpertDetailsActivity with
 * an expertId extra. A button click with no logged-in user shows a login dialog that is created
 * once and then reused; with a user, it opens ReleaseQuestionActivity with id and expertName
 * extras.
 */
package com.elrira.xiaoer.adpter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.ExpertDetailsActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.ReleaseQuestionActivity;
import com.elrira.xiaoer.entity.Expert;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.List;

public class ExpertListAdpter extends BaseAdapter implements View.OnClickListener{
	
	List<Expert> experts;
	Context context;
	private Dialog loginDialog;
	private Activity activity;

	public ExpertListAdpter(List<Expert> experts, Context context,
			Activity activity) {
		this.experts = experts;
		this.context = context;
		// The bitmapUtil field is declared below the constructor but assigned here, before any
		// getView call.
		bitmapUtil = BitmapUtil.getInstance(context);
		this.activity = activity;
	}
	
	BitmapUtil bitmapUtil;
	
	public void setRefreshExperts(List<Expert> experts) {
		this.experts = experts;
	}
	/**
	 * Appends in place, so the list passed to the constructor or to setRefreshExperts must be
	 * mutable.
	 */
	public void setLoadExperts(List<Expert> experts) {
		this.experts.addAll(experts);
	}
	@Override
	public int getCount() {
		return experts.size();
	}

	@Override
	public Object getItem(int position) {
		
		return experts.get(position);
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
			convertView = View.inflate(context, R.layout.expert_item, null);
			holder.rlExpert = (RelativeLayout)convertView.findViewById(R.id.rlExpert);
			holder.ivExpert = (ImageView)convertView.findViewById(R.id.ivExpert);
			holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
			holder.tvExpertName = (TextView)convertView.findViewById(R.id.tvEXpertName);
			holder.tvExpertTitle = (TextView)convertView.findViewById(R.id.tvExpertTitle);
			holder.tvExperthospital = (TextView)convertView.findViewById(R.id.tvHospital);
			holder.tvExpertAge = (TextView)convertView.findViewById(R.id.tvAge);
			holder.btnRefer = (Button)convertView.findViewById(R.id.btnRefer);
			holder.expert = experts.get(position);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Expert expert = experts.get(position);
		// A new handler is made on each bind and tied to this holder's ImageView; it receives the
		// loaded bitmap in msg.obj.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + expert.getAvatar(),new ImageHandler(holder.ivExpert),0);
		holder.tvContent.setText("擅长领域 ： " + expert.getProfessional());
		holder.tvExpertName.setText(expert.getName());
		holder.tvExpertTitle.setText(expert.getTitle());
		holder.tvExperthospital.setText(expert.getHospital());
		holder.tvExpertAge.setText(expert.getAge() + "岁");
		
		// One listener serves all rows and no position is stored on the views, which is why
		// onClick recovers the expert from the displayed name.
		holder.rlExpert.setOnClickListener(this);
		holder.btnRefer.setOnClickListener(this);
		return convertView;
	}
	
	/**
	 * Linear scan that returns the first index whose name equals expertName, or -1 when none does;
	 * with two experts of the same name, both rows resolve to the earlier one.
	 */
	private int findExpert(String expertName) {
		int i =-1;
		for (int index = 0 ; index < experts.size() ; index++){
			if (experts.get(index).getName().equals(expertName)){
				i = index;
				break;
			}
		}
		
		return i;
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.rlExpert:
			// Here v is the rlExpert layout itself, so the name view is found among its children.
			TextView tvEXpertName = (TextView)v.findViewById(R.id.tvEXpertName);
			String expertName = tvEXpertName.getText().toString();
			int position = findExpert(expertName);
			if (position != -1){
				Expert expert = experts.get(position);
				intent.setClass(context, ExpertDetailsActivity.class);
				intent.putExtra("expertId", expert.getId());
				context.startActivity(intent);
			}
			break;
		case R.id.btnRefer:
			User user = AppXiaoer.getUser(context);
			if (user == null){
				// Created on first use with the hosting activity, then kept and shown again on
				// later clicks.
				if (loginDialog==null){
					loginDialog =DialogFactroy.getLoginDialog(activity,"登录后才可向专家咨询");
				}
				loginDialog.show();
			}else {
				// Climbs two parents from the button to reach the view that holds the name, so
				// this depends on how the button is nested in expert_item.
				View rlExpert = (View)v.getParent().getParent();
				TextView nameTv = (TextView)rlExpert.findViewById(R.id.tvEXpertName);
				String name = nameTv.getText().toString();
				int position2 = findExpert(name);
				if (position2 != -1){
					Expert expert = experts.get(position2);
					int id = expert.getId();
					intent.putExtra("id", id);
					intent.putExtra("expertName", expert.getName());
					intent.setClass(context, ReleaseQuestionActivity.class);
					context.startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
		
	}
	
	private class ImageHandler extends Handler{
		ImageView imageView;
		
		private ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The bitmap is passed through RoundCorner.toRoundBitmap before it is displayed.
			Bitmap bitmap = (Bitmap)msg.obj;
			bitmap = RoundCorner.toRoundBitmap(bitmap);
			this.imageView.setImageBitmap(bitmap);
		}
		
	}
	
	private class ViewHolder{
		ImageView ivExpert;
		TextView tvExpertTitle;
		TextView tvExpertName;
		TextView tvExperthospital;
		TextView tvExpertAge;
		TextView tvContent;
		RelativeLayout rlExpert;
		Button btnRefer;
		Expert expert;
	}
}
