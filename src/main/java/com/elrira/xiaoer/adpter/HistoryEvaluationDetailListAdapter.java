/*
 * Lists HistoryStageDetailData entries, each showing the baby's age in months and days and the
 * evaluation time; views are reused through a ViewHolder stored as the row's tag.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.HistoryStageDetailData;

import java.util.ArrayList;

public class HistoryEvaluationDetailListAdapter extends BaseAdapter {
	private ArrayList<HistoryStageDetailData> historydata ;
	private Context context;
	
	public HistoryEvaluationDetailListAdapter(ArrayList<HistoryStageDetailData> historydata,Context context){

		this.historydata = historydata;
		
		this.context = context;
	}

	@Override
	public int getCount() {
		return historydata.size();
	}

	@Override
	public Object getItem(int position) {
		return historydata.get(position);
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
			convertView = View.inflate(context, R.layout.historyevaluationdetail_item, null);
			holder.babymonth = (TextView)convertView.findViewById(R.id.babymonth);
			holder.evatime = (TextView)convertView.findViewById(R.id.evatime);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		HistoryStageDetailData historydetailinfo = historydata.get(position);
		
		// For example, month 3 and day 12 give "宝宝3个月12天".
		holder.babymonth.setText("宝宝" + historydetailinfo.getBaby_month() + "个月" + historydetailinfo.getBaby_day() + "天");
		holder.evatime.setText(historydetailinfo.getTime());	
		return convertView;
	}

	/**
	 * Holds the row's two TextViews so that a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		private TextView babymonth;
		private TextView evatime;
	}

}
