/*
 * Lists ticket events, each with an image, title, address, a count and a status-dependent area.
 * Rows are recycled through a ViewHolder tag, so getView first resets the status badge, the button
 * block and the button colour. It then switches on status 1 to 5: statuses 1 and 2 show the grab
 * button, while 3 to 5 hide it and show a badge image instead.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;

import java.util.List;

/**
 * 抢票列表的适配器
 */
public class TicketListAdpter extends BaseAdapter {
	/**
	 * The caller's list is kept as is; loadList appends into that same object.
	 */
	List<Event> tickets;
	Context context;
	BitmapUtil bitmapUtil;

	public TicketListAdpter(List<Event> tickets, Context context) {
		this.tickets = tickets;
		this.context = context;
		bitmapUtil = BitmapUtil.getInstance(context);
	}

	/**
	 * 刷新后数据列表
	 * 
	 * @param tickets
	 */
	public void refreshList(List<Event> tickets) {
		// Clears the old list object before replacing the reference, so anyone still holding the
		// old list sees it empty.
		this.tickets.clear();
		this.tickets = tickets;
	}

	/**
	 * Appends the next page; notifyDataSetChanged is left to the caller.
	 */
	public void loadList(List<Event> tickets) {
		this.tickets.addAll(tickets);
	}

	@Override
	public int getCount() {
		return tickets.size();
	}

	@Override
	public Object getItem(int arg0) {
		return tickets.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		if (v == null) {
			holder = new ViewHolder();
			v = View.inflate(context, R.layout.robticket_item, null);
			holder.ivImg = (ImageView) v.findViewById(R.id.ivImg);
			holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			holder.tvNum = (TextView) v.findViewById(R.id.tvNum);
			holder.tvAddress = (TextView) v.findViewById(R.id.tvAddress);
			holder.llContent = (LinearLayout) v.findViewById(R.id.llContent);
			holder.btnRobTicket = (Button) v.findViewById(R.id.btnRobTicket);
			holder.ivStateImg = (ImageView) v.findViewById(R.id.ivStateImg);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// The image address is the middle-size header prefix plus the event's URL.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + tickets.get(position).getUrl(), holder.ivImg);
		holder.tvTitle.setText(tickets.get(position).getTitle());
		holder.tvAddress.setText(tickets.get(position).getAddress());
		// The raw count is set here, and for status 2 only it is rewritten with the "人已抢" suffix.
		holder.tvNum.setText(tickets.get(position).getRegnum() + "");
		int ticket_status = tickets.get(position).getStatus();
		// Rows are recycled, so the badge, the button block and the button colour are reset first.
		holder.ivStateImg.setVisibility(View.GONE);
		holder.llContent.setVisibility(View.GONE);
		holder.btnRobTicket.setTextColor(context.getResources().getColor(R.color.azure));
		// Status 1 shows the grey "抢" button with the count INVISIBLE, which keeps its space in
		// the layout.
		if (ticket_status == 1) {
			holder.llContent.setVisibility(View.VISIBLE);
			holder.btnRobTicket.setText("抢");
			holder.tvNum.setVisibility(View.INVISIBLE);
			holder.btnRobTicket.setTextColor(context.getResources().getColor(R.color.gray));
		} else if (ticket_status == 2) {// 抢票
			// Status 2 shows the count and an enabled "抢票" button.
			holder.llContent.setVisibility(View.VISIBLE);
			holder.btnRobTicket.setText("抢票");
			holder.tvNum.setVisibility(View.VISIBLE);
			holder.tvNum.setText(tickets.get(position).getRegnum() + "人已抢");
			holder.btnRobTicket.setEnabled(true);
		} else if (ticket_status == 3) {// 已抢到
			// Statuses 3, 4 and 5 leave the button block hidden and show a badge; any other value
			// shows neither.
			holder.ivStateImg.setVisibility(View.VISIBLE);
			holder.ivStateImg.setImageResource(R.drawable.ticket_has);
		} else if (ticket_status == 4) {// 抢完
			holder.ivStateImg.setVisibility(View.VISIBLE);
			holder.ivStateImg.setImageResource(R.drawable.ticket_full);
		} else if (ticket_status == 5) {// 已结束
			holder.ivStateImg.setVisibility(View.VISIBLE);
			holder.ivStateImg.setImageResource(R.drawable.ticket_stop);
		}
		return v;
	}

	public class ViewHolder {
		ImageView ivImg, ivStateImg;
		TextView tvTitle;
		TextView tvNum;
		TextView tvAddress;
		LinearLayout llContent;
		Button btnRobTicket;
	}

}
