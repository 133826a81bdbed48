/*
 * Shows a list of coupon cards. Each row has an image, a title, a shortened description, a price
 * and a claim button whose label and enabled state follow the card status. Rows are recycled
 * through a ViewHolder stored as the row tag, and that holder also carries the row's Card so the
 * shared click listener can find it. A click either sends the user to complete their profile, or
 * makes a MyHandler for that row and starts a GetCardThread, which posts the server reply back
 * through it. The handler must be created before the thread, because the thread copies the
 * adapter's current handler in its constructor.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.CompleteDataActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.Card;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券列表适配器
 */
public class MyCardListAdpter extends BaseAdapter implements View.OnClickListener {
	/**
	 * The constructor keeps the caller's list itself, so setOnLoadCps adds into that same list
	 * object.
	 */
	public List<Card> cps;
	private Context context;
	private BitmapUtil bitmapUtil;
	/**
	 * Handler of the most recent claim click; GetCardThread reads it once, when it is constructed.
	 */
	private MyHandler myHandler;
	/**
	 * Loaded on the first click and then kept for the adapter's life.
	 */
	private User user;

	public MyCardListAdpter(List<Card> cps, Context context) {
		this.cps = cps;
		this.context = context;
		bitmapUtil = BitmapUtil.getInstance(context);
	}

	/**
	 * 更新后数据
	 * 
	 * @param cps
	 */
	public void setOnLoadCps(List<Card> cps) {
		// Appends a page of cards; nothing here calls notifyDataSetChanged, so the new rows appear
		// only after the caller does.
		this.cps.addAll(cps);
	}

	/**
	 * 刷新后数据
	 * 
	 * @param cps
	 */
	public void setOnRefreshCps(List<Card> cps) {
		// Empties the previous list object before switching the reference, so anyone still holding
		// the old list sees it empty.
		this.cps.clear();
		this.cps = cps;
	}

	@Override
	public int getCount() {
		return cps.size();
	}

	@Override
	public Object getItem(int arg0) {
		return cps.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (v == null) {
			holder = new ViewHolder();
			v = View.inflate(context, R.layout.card_item, null);
			holder.ivImg = (ImageView) v.findViewById(R.id.ivImg);
			holder.tvCardTitle = (TextView) v.findViewById(R.id.tvCardTitle);
			holder.tvCardContent = (TextView) v.findViewById(R.id.tvCardContent);
			holder.tvCardPrice = (TextView) v.findViewById(R.id.tvCardPrice);
			holder.btnGet = (Button) v.findViewById(R.id.btnGet);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		Card card = cps.get(position);
		holder.card = card;
		String desStr = card.getDes();
		// Descriptions longer than 11 characters are cut to the first 10 plus "...": a
		// 15-character text shows 10 characters and the dots, while one of exactly 11 shows whole.
		if (desStr.length() > 11) {
			desStr = desStr.substring(0, 10);
			desStr += "...";
		}
		// Only status 1 enables the button; 2, 3 and 4 show their text on a disabled button.
		int cardStatus = cps.get(position).getStatus();
		holder.btnGet.setEnabled(false);
		if (cardStatus == 1) {
			holder.btnGet.setText("可领用");
			holder.btnGet.setEnabled(true);
		} else if (cardStatus == 2) {
			holder.btnGet.setText("领用完");
		} else if (cardStatus == 3) {
			holder.btnGet.setText("已过期");
		} else if (cardStatus == 4) {
			holder.btnGet.setText("已领用");
		}
		// The image address is the middle-size header prefix joined with the card's image name.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + card.getImg(), holder.ivImg);
		holder.tvCardTitle.setText(card.getTitle());
		holder.tvCardContent.setText(desStr);
		holder.tvCardPrice.setText("￥" + card.getPrice());
		// One listener, the adapter itself, serves every row; onClick finds the row again from the
		// clicked view.
		holder.btnGet.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The button sits three levels below the row's LinearLayout root, which carries the
		// ViewHolder as its tag; moving the button in the layout breaks this cast.
		LinearLayout parent = (LinearLayout) v.getParent().getParent().getParent();
		ViewHolder holder = (ViewHolder) parent.getTag();
		if (user == null) {
			user = AppXiaoer.getUser(context);
		}
		// Any profile status other than "0" opens CompleteDataActivity with the card and origin
		// code 3 instead of claiming.
		if (!user.getProfileStatus().equals("0")) {
			Intent intent = new Intent();
			intent.setClass(context, CompleteDataActivity.class);
			intent.putExtra("fromWhere", 3);// 3--领取优惠卷 进入完善资料界面
			intent.putExtra("card", holder.card);
			ToastUtil.showToast("完善资料才能领取", context);
			context.startActivity(intent);
		} else {
			// Each claim thread keeps the handler made for its own row, so a second click before the
			// first reply arrives does not redirect the first reply.
			myHandler = new MyHandler(holder);
			new GetCardThread(holder).start();
		}
	}

	/**
	 * Bound to the thread that creates it, which is the UI thread of the click, so it may change
	 * the row's button.
	 */
	private class MyHandler extends Handler {
		ViewHolder holder;

		MyHandler(ViewHolder holder) {
			this.holder = holder;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Code 0 locks the button as claimed; the server's "result" text is shown as a
				// toast whatever the code, and a reply that is not JSON only prints the stack
				// trace.
				int code = jsonObj.getInt("code");
				if (code == 0) {
					holder.btnGet.setEnabled(false);
					holder.btnGet.setText("已领用");
				}
				ToastUtil.showToast(jsonObj.getString("result"), context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does the network call off the UI thread and hands the raw reply string to its handler
	 * unparsed.
	 */
	private class GetCardThread extends Thread {
		ViewHolder holder;
		MyHandler myHandler;

		GetCardThread(ViewHolder holder) {
			this.holder = holder;
			this.myHandler = MyCardListAdpter.this.myHandler;
		}

		public void run() {
			super.run();
			if (user == null) {
				AppXiaoer.getUser(context);
			}
			String result = HttpConnector.getCard(user.getId(), holder.card.getId() + "",
					HttpConnector.GET_CARD);
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	public class ViewHolder {
		/**
		 * The Card currently shown in the row, rebound on every getView call.
		 */
		public Card card;
		ImageView ivImg;
		TextView tvCardTitle, tvCardContent, tvCardPrice;
		Button btnGet;
	}

}
