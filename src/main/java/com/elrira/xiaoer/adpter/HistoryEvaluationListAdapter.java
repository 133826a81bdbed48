/*
 * Lists HistoryStageData entries, each with its stage, the week after birth and the number of past
 * evaluations. Views are reused through a ViewHolder tag, and the count text and color are reset
 * on every bind.
 */
package com.elrira.xiaoer.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.HistoryStageData;

import java.util.ArrayList;

public class HistoryEvaluationListAdapter extends BaseAdapter {
	private ArrayList<HistoryStageData> historydata ;
	private Context context;
	
	public HistoryEvaluationListAdapter(ArrayList<HistoryStageData> historydata,Context context){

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
			convertView = View.inflate(context, R.layout.historyevaluation_item, null);
			holder.stagename = (TextView)convertView.findViewById(R.id.stagename);
			holder.weeknum = (TextView)convertView.findViewById(R.id.weeknum);
			holder.evaluanum = (TextView)convertView.findViewById(R.id.evaluanum);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		HistoryStageData historyinfo = historydata.get(position);
		
		// For example, stage 2 is shown as "第2关键期".
		holder.stagename.setText("第" + historyinfo.getStage() + "关键期");
		holder.weeknum.setText("宝宝出生后第" + historyinfo.getWeeknum() + "周");
		// The zero text and gray color are set on every call, so a recycled row that showed a
		// positive count does not stay azure.
		String shownum="历史评测0次";
		holder.evaluanum.setTextColor(context.getResources().getColor(R.color.gray));
		// The null check runs before parsing. Integer.valueOf throws NumberFormatException for a
		// non-numeric count. A count of "0" or below keeps the gray zero text, and "3" gives
		// "历史评测3次" in azure.
		if(historyinfo.getNum()!=null&&Integer.valueOf(historyinfo.getNum())>0){
			shownum="历史评测" + historyinfo.getNum() + "次";
			holder.evaluanum.setTextColor(context.getResources().getColor(R.color.azure));
		}
		holder.evaluanum.setText(shownum);
		return convertView;
	}

	class ViewHolder {
		private TextView stagename;
		private TextView weeknum;
		private TextView evaluanum;
	}

}
