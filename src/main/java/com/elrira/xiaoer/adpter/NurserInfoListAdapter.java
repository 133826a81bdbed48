/*
 * Lists nurses with avatar, name, title, age, work number and background, plus a bind button,
 * recycling rows through a ViewHolder tag. The age comes from the birth date through TimeUtil, and
 * the avatar is loaded in the background, then rounded by ImageHandler. The bind button's look and
 * clickability follow the nurse's numeric status. A bind click does not bind here: it checks login
 * and profile state, then either shows a dialog or sends message 2 with the row position to the
 * Handler given by the owning screen.
 */
package com.elrira.xiaoer.adpter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.NurserInfo;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.TimeUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.ArrayList;

public class NurserInfoListAdapter extends BaseAdapter {
	private ArrayList<NurserInfo> nurserInfos;
	private Context context;
	/**
	 * Handler of the owning screen; it receives what 2 with arg2 set to the clicked position.
	 */
	private Handler mHandler;

	public NurserInfoListAdapter(ArrayList<NurserInfo> nurserInfos, Context context, Handler _handler) {
		this.nurserInfos = nurserInfos;
		this.context = context;
		mHandler = _handler;
	}

	@Override
	public int getCount() {
		return nurserInfos.size();
	}

	@Override
	public Object getItem(int arg0) {
		return nurserInfos.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup arg2) {
		ViewHolder holder = null;
		if (v == null) {
			holder = new ViewHolder();
			v = View.inflate(context, R.layout.nurserinfo_item, null);
			holder.nurserheadimg = (ImageView) v.findViewById(R.id.nurserhead);
			holder.nursername = (TextView) v.findViewById(R.id.nursername);
			holder.nursertitle = (TextView) v.findViewById(R.id.nursertitle);
			holder.nurserage = (TextView) v.findViewById(R.id.nurserage);
			holder.nurserworknum = (TextView) v.findViewById(R.id.nurserworknum);
			holder.nurserdes = (TextView) v.findViewById(R.id.nurserdes);
			holder.btnapplybinding = (Button) v.findViewById(R.id.btnapplybinding);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		NurserInfo nurserinfo = nurserInfos.get(position);
		holder.nursername.setText(nurserinfo.getName());
		holder.nursertitle.setText(nurserinfo.getTitle());
		String born = nurserinfo.getBorn();
		if (!TextUtils.isEmpty(born)) {
			// A non-empty birth date becomes an age; an empty date, or an empty result, ends as ""
			// so the row shows only "岁".
			born = TimeUtil.calculateYears(born);
		}
		if (TextUtils.isEmpty(born)) {
			born = "";
		}
		holder.nurserage.setText(born + "岁");
		holder.nurserworknum.setText("上岗编号：" + nurserinfo.getWorknum());
		holder.nurserdes.setText(nurserinfo.getDes());
		// The default picture is set first so a recycled row does not keep the previous nurse's
		// face; rows without an avatar keep it.
		holder.nurserheadimg.setImageResource(R.drawable.default_headimg);
		if (!TextUtils.isEmpty(nurserinfo.getAvatar())) {// 加载网络图片
			String path = HttpConnector.GET_HEADER_IMG + nurserinfo.getAvatar();
			// The loaded bitmap comes back as a message to an ImageHandler bound to this row's
			// image view.
			BitmapUtil.getInstance(context).loadBitmap(path, new ImageHandler(holder.nurserheadimg), 0);
		}
		// A new listener is set on each bind, so it captures the current position.
		holder.btnapplybinding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Not logged in: the login dialog opens with request code 100.
				if (AppXiaoer.getUser(context) == null) {
					DialogFactroy
							.getLoginDialog((Activity) context, "绑定育婴师需登录，是否登录？",
									100).show();
				} else {
					// Logged in with a non-empty profile status other than "2": the screen is
					// asked to apply. An empty status or "2" opens the complete-data dialog with
					// request code 200 instead.
					if (!TextUtils.isEmpty(AppXiaoer.getUser(context).getProfileStatus())
							&& !AppXiaoer.getUser(context).getProfileStatus().equals("2")) {
						Message msg = new Message();
						msg.what = 2;
						msg.arg2 = position;
						mHandler.sendMessage(msg);
					} else {
						DialogFactroy.getCompleteDataDialog((Activity) context, "绑定育婴师需添加宝宝，是否去添加？",
								200).show();
					}
				}
			}
		});
		// Clickable is reset first because rows are recycled. Only status 1 or 4 turns it back on.
		// Every status sets its own label, so a recycled row never keeps another nurse's label.
		holder.btnapplybinding.setClickable(false);
		// The status arrives as text and is trimmed before parsing; text that is not a number
		// makes Integer.valueOf throw NumberFormatException.
		int status = Integer.valueOf(nurserinfo.getStatus().trim());
		// Statuses 1 and 4 share the clickable azure "申请绑定" look.
		if (status == 1 || status == 4) {
			holder.btnapplybinding.setClickable(true);
			holder.btnapplybinding.setTextColor(context.getResources().getColor(R.color.azure));
			holder.btnapplybinding.setText("申请绑定");
			holder.btnapplybinding.setBackgroundResource(R.drawable.applybinding_btn_bg);
		}
		// Status 2 and status 3 both use white text on their own background and stay not
		// clickable.
		if (status == 2) {
			holder.btnapplybinding.setClickable(false);
			holder.btnapplybinding.setTextColor(context.getResources().getColor(R.color.white));
			holder.btnapplybinding.setText("已申请");
			holder.btnapplybinding.setBackgroundResource(R.drawable.applied_btn_bg);
		}
		if (status == 3) {
			holder.btnapplybinding.setClickable(false);
			holder.btnapplybinding.setTextColor(context.getResources().getColor(R.color.white));
			holder.btnapplybinding.setText("已绑定");
			holder.btnapplybinding.setBackgroundResource(R.drawable.binded_btn_bg);
		}
		return v;
	}

	/**
	 * Bound to the UI thread that creates it in getView, so it may set the image.
	 */
	private class ImageHandler extends Handler {
		ImageView imageView;

		ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			// The bitmap is rounded before display.
			bitmap = RoundCorner.toRoundBitmap(bitmap);
			imageView.setImageBitmap(bitmap);
		}
	}

	class ViewHolder {
		ImageView nurserheadimg;// 育婴师头像
		TextView nursername;// 育婴师姓名
		TextView nursertitle;// 育婴师职务
		TextView nurserage;// 育婴师年龄
		TextView nurserworknum;// 育婴师上岗编号
		TextView nurserdes;// 育婴师上岗背景
		Button btnapplybinding;// 申请绑定
	}
}
