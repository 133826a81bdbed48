/*
 * Binds a list of Event objects to list rows in one of two layouts, chosen on every getView call
 * by the static EVENT_STATUS field that all instances share. setRefreshEvents swaps the list
 * reference and setLoadEvents appends to the current list in place; getCount, getItem and getView
 * all read whichever list is current. In the now mode each row is built from the event_now_item
 * layout: its image is loaded through BitmapUtil from HttpConnector.GET_HEADER_IMG plus the event
 * URL, and it shows the address, the people count, the title and a label chosen from the event's
 * status code. In the before mode an information_item row is inflated, and its image and title
 * views are looked up.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;

import java.util.List;

public class EventListAdpter extends BaseAdapter {
	
	/**
	 * Obtained once in the constructor through BitmapUtil.getInstance(context) and used for every
	 * row image.
	 */
	private BitmapUtil bitmapUtil;
	Context context;
	List<Event> events;
	
	public static final int NOW_STATUS = 0 ;
	public static final int BEFORE_STATUS = 1 ;
	
	/**
	 * Static, so a change affects every instance of this adapter. It is read on each getView call
	 * and applies to rows bound after the change. A value that is neither NOW_STATUS nor
	 * BEFORE_STATUS makes getView return convertView exactly as it was passed in.
	 */
	public static int EVENT_STATUS = NOW_STATUS;
	
	/**
	 * Static scratch value that holds the status code of the row being bound while getView picks
	 * its label.
	 */
	private static int STATUS ;
	
	public EventListAdpter(Context context,List<Event> events){
		
		this.context = context;
		this.events = events;
		
		bitmapUtil = BitmapUtil.getInstance(context);
		
	}
	/**
	 * Only swaps the reference and does not notify observers itself.
	 */
	public void setRefreshEvents(List<Event> events) {
		this.events = events;
	}
	/**
	 * Appends in place, so the list passed to the constructor or to setRefreshEvents must be
	 * mutable.
	 */
	public void setLoadEvents(List<Event> events) {
		this.events.addAll(events);
	}
	
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across a refresh or a load.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is only reused when it was made in the same mode: rows of the now mode
		// carry a ViewHolderNow tag, rows of the before mode none.
		if(EVENT_STATUS == NOW_STATUS){
			ViewHolderNow holder = null;
			// A null tag also fails the instanceof test, so a recycled before-mode row is never
			// reused here.
			if(convertView == null || !(convertView.getTag() instanceof ViewHolderNow)){
				holder = new ViewHolderNow();
				convertView = View.inflate(context, R.layout.event_now_item, null);
				holder.ivEvent= (ImageView)convertView.findViewById(R.id.ivEvent);
				holder.tvEventAddress = (TextView)convertView.findViewById(R.id.tvEventAddress);
				holder.tvEventPeopleNum = (TextView)convertView.findViewById(R.id.tvEventPeopleNum);
				holder.tvEventTitle = (TextView)convertView.findViewById(R.id.tvEventTitle);
				holder.tvEventType = (TextView)convertView.findViewById(R.id.tvEventType);
				
				holder.event = events.get(position);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolderNow) convertView.getTag();
			}
			// The URL is the GET_HEADER_IMG prefix with the event's own URL appended.
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + events.get(position).getUrl(),holder.ivEvent);
			holder.tvEventAddress.setText(events.get(position).getAddress());
			// The count gets the 人 suffix; for example, a total of 12 is shown as "12人".
			holder.tvEventPeopleNum.setText(events.get(position).getTotalnum()+"人");
			holder.tvEventTitle.setText(events.get(position).getTitle());
			// The raw code is written first and is then replaced for codes 0 to 6; any other code,
			// such as 7, stays on screen as the plain number "7".
			holder.tvEventType.setText(events.get(position).getStatus() + "");
			
			STATUS=events.get(position).getStatus();
			if(STATUS==1){
				holder.tvEventType.setText("报名未开始");
			}else if(STATUS==2){
				holder.tvEventType.setText("可报名");
			}else if(STATUS==3){
				holder.tvEventType.setText("已报名");
			}else if(STATUS==4){
				holder.tvEventType.setText("已报满");
			}else if(STATUS==5){
				holder.tvEventType.setText("已截止");
			}else if(STATUS==6){
				holder.tvEventType.setText("已结束");
			}else if(STATUS==0){
				holder.tvEventType.setText("未发布");
			}
		}else if(EVENT_STATUS == BEFORE_STATUS){
			ViewHolderBefore holderBefore = null;
			// Here only a now-mode tag forces a new row; a recycled row whose tag is null is
			// returned unchanged.
			if(convertView == null || convertView.getTag() instanceof ViewHolderNow){
				holderBefore = new ViewHolderBefore();
				convertView = View.inflate(context, R.layout.information_item, null);
				holderBefore.ivEvent= (ImageView)convertView.findViewById(R.id.ivRecipe);
				holderBefore.tvEventTitle = (TextView)convertView.findViewById(R.id.tvRecipe);
			}
		}
		
		return convertView;
	}
	
	public class ViewHolderNow{
		ImageView ivEvent;		   
		TextView tvEventPeopleNum; 
		TextView tvEventAddress;	
		TextView tvEventTitle; 	   
		TextView tvEventType;
		Event event;
		public Event getEvent() {
			return event;
		}
		public void setEvent(Event event) {
			this.event = event;
		}
		public ImageView getIvEvent() {
			return ivEvent;
		}
		public void setIvEvent(ImageView ivEvent) {
			this.ivEvent = ivEvent;
		}
		public TextView getTvEventPeopleNum() {
			return tvEventPeopleNum;
		}
		public void setTvEventPeopleNum(TextView tvEventPeopleNum) {
			this.tvEventPeopleNum = tvEventPeopleNum;
		}
		public TextView getTvEventAddress() {
			return tvEventAddress;
		}
		public void setTvEventAddress(TextView tvEventAddress) {
			this.tvEventAddress = tvEventAddress;
		}
		public TextView getTvEventTitle() {
			return tvEventTitle;
		}
		public void setTvEventTitle(TextView tvEventTitle) {
			this.tvEventTitle = tvEventTitle;
		}
		public TextView getTvEventType() {
			return tvEventType;
		}
		public void setTvEventType(TextView tvEventType) {
			this.tvEventType = tvEventType;
		}
		
	}
	public class ViewHolderBefore{
		ImageView ivEvent;		  
		TextView tvEventPeopleNum; 
		TextView tvEventAddress;	
		TextView tvEventTitle;
		TextView tvEventType;
		Event event;
	}
}
