/*
 * Lists questions put to experts: who was asked, an answered-or-not prefix on the title, and a
 * friendly time. Instead of using the recycled view, it keeps one inflated view per position in a
 * map and hands that back on later calls, binding the question to the holder only when the view is
 * first made. A row click reads the holder from the row tag and opens ExpertQusDetailsActivity
 * with the question id.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrira.xiaoer.ExpertQusDetailsActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.QuestionAnswer;
import com.elrira.xiaoer.until.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class QuestionListAdpter extends BaseAdapter implements View.OnClickListener {
	public List<QuestionAnswer> questionAnswers;
	private Context context;
	/**
	 * Keyed by list position; entries are dropped only in setRefreshQuestion, so the map grows
	 * with the rows shown.
	 */
	private HashMap<Integer, View> viewMaps; // 保存每个位置的View对象

	private class ViewHolder {
		TextView tvUserName, tvContent, tvtime;
		QuestionAnswer questionAnswer;
	}

	public QuestionListAdpter(List<QuestionAnswer> questionAnswers, Context context) {
		this.questionAnswers = questionAnswers;
		this.context = context;
		viewMaps = new HashMap<Integer, View>();

	}

	/**
	 * Appends; cached views keep their questions, and new positions get views on first display.
	 */
	public void setLoadQuestion(List<QuestionAnswer> questionAnswers) {
		this.questionAnswers.addAll(questionAnswers);
	}

	public void setRefreshQuestion(List<QuestionAnswer> questionAnswers) {
		// The new list replaces the reference without clearing the old one.
		this.questionAnswers = questionAnswers;
		// cached item views belong to the old list
		viewMaps.clear();
	}

	@Override
	public int getCount() {
		return questionAnswers.size();
	}

	@Override
	public Object getItem(int position) {
		return questionAnswers.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup viewGroup) {
		View view = null;
		ViewHolder holder = null;
		// The convertView argument is ignored; each position owns its view from the map.
		if (viewMaps.get(position) == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.topic_sort_item, null);
			holder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
			holder.tvtime = (TextView) view.findViewById(R.id.tvtime);
			holder.tvContent = (TextView) view.findViewById(R.id.tvContent);
			// Bound once at inflation; later calls for this position reuse this question until the
			// map is cleared.
			holder.questionAnswer = questionAnswers.get(position);
			viewMaps.put(position, view);
			view.setTag(holder);

		} else {
			view = viewMaps.get(position);
			holder = (ViewHolder) view.getTag();
		}
		String time = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			// The time must match "yyyy-MM-dd HH:mm:ss"; if parsing fails, the stack trace is
			// printed and time stays null.
			date = dateFormat.parse(holder.questionAnswer.getTime());
			time = TimeUtil.friendlyTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		view.setOnClickListener(this);
		String status = "";
		// Status 1 adds "【未回答】", 2 adds "【已回答】", and any other value adds no prefix.
		if (holder.questionAnswer.getStatus() == 1) {
			status = "【未回答】";
		} else if (holder.questionAnswer.getStatus() == 2) {
			status = "【已回答】";
		}

		holder.tvUserName.setText("向" + holder.questionAnswer.getName() + "教授提问");
		holder.tvContent.setText(status + holder.questionAnswer.getTitle());
		holder.tvtime.setText(time);
		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The clicked view is the row root, whose tag is the holder.
		ViewHolder holder = (ViewHolder) v.getTag();
		intent.setClass(context, ExpertQusDetailsActivity.class);
		QuestionAnswer questionAnswer = holder.questionAnswer;
		int id = questionAnswer.getId();
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

}
