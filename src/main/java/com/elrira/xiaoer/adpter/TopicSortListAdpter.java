/*
 * Binds a list of Topic entries to list rows and opens a detail screen when a row is tapped. Each
 * row view is inflated once per position and kept in a position-keyed map, so getView ignores the
 * recycled view it is given and returns the same View for a position until setRefreshTopic clears
 * the map. setLoadTopic appends to the current list and setRefreshTopic swaps in a new one;
 * neither calls notifyDataSetChanged, so the caller must. The adapter is also the click listener
 * of every row and reads the topic back from the row's tag.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.R;
import com.elrira.xiaoer.TopicDetailsActivity;
import com.elrira.xiaoer.entity.QuestionAnswer;
import com.elrira.xiaoer.entity.Topic;
import com.elrira.xiaoer.until.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TopicSortListAdpter extends BaseAdapter implements
		View.OnClickListener {

	/**
	 * The constructor stores the passed list itself, so setLoadTopic's addAll also changes the
	 * caller's list.
	 */
	public List<Topic> topics;
	private Context context;
	/**
	 * Maps a list position to the row View built for it; only setRefreshTopic empties it.
	 */
	private HashMap<Integer, View> viewMaps;
	private List<QuestionAnswer> qus;

	public TopicSortListAdpter(List<Topic> topics, Context context) {
		this.topics = topics;
		this.context = context;
		viewMaps = new HashMap<Integer, View>();

	}

	/**
	 * Appends a page of topics; positions already cached keep their views, and new positions get
	 * views on their first getView call.
	 */
	public void setLoadTopic(List<Topic> topics){
		this.topics.addAll(topics);
	}

	public void setRefreshTopic(List<Topic> topics){
		this.topics = topics;
		// cached item views belong to the old list
		viewMaps.clear();

	}

	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		ViewHolder holder;
		View view;
		// A cached row is reused only for its own position, so holder.topic, which is set when the
		// row is inflated, still matches that position.
		if (viewMaps.get(position) == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.topic_sort_item, null);
			holder.rlTitle = (RelativeLayout) view.findViewById(R.id.rlTitle);
			holder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
			holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			holder.tvtime = (TextView) view.findViewById(R.id.tvtime);
			holder.tvContent = (TextView) view.findViewById(R.id.tvContent);
			holder.ivHasHot = (ImageView) view.findViewById(R.id.ivHasHot);
			holder.ivHasImg = (ImageView) view.findViewById(R.id.ivHasImg);
			holder.topic = topics.get(position);
			viewMaps.put(position, view);
			view.setTag(holder);
		} else {
			view = viewMaps.get(position);
			holder = (ViewHolder) view.getTag();
		}

		String time = null;
		// Topic times are parsed with this pattern; if parsing fails, the stack trace is printed
		// and time stays null, and that null is what tvtime is given.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			Date date = dateFormat.parse(holder.topic.getTime());
			time = TimeUtil.friendlyTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		view.setOnClickListener(this);
		holder.tvUserName.setText(holder.topic.getUname());
		holder.tvTitle.setText(holder.topic.getUtitle());
		holder.tvContent.setText(holder.topic.getTitle());
		holder.tvtime.setText(time);
		// The hot and image icons are only ever made visible here and never hidden, so their
		// default state comes from the layout.
		if (holder.topic.isIsrec()) {
			holder.ivHasHot.setVisibility(View.VISIBLE);
		}
		if (holder.topic.getImgnum() > 0) {
			holder.ivHasImg.setVisibility(View.VISIBLE);
		}
		return view;
	}

	private class ViewHolder {
		Topic topic;
		TextView tvUserName;
		TextView tvTitle;
		RelativeLayout rlTitle;
		TextView tvtime;
		TextView tvContent;
		ImageView ivHasHot;
		ImageView ivHasImg;
	}

	/**
	 * Runs for any tapped row: the row's tag is the ViewHolder set in getView, and only the topic
	 * id is passed to TopicDetailsActivity under the extra key "id".
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		ViewHolder holder = (ViewHolder) v.getTag();
		intent.setClass(context, TopicDetailsActivity.class);
		Topic topic = holder.topic;
		int id = topic.getId();
		intent.putExtra("id", id);
		context.startActivity(intent);

	}
}
