/*
 * Lists each evaluation result carried in the launching Intent's "results" TrainCat as a row with
 * its score and time. Tapping a row returns that result and its list index under result code 0 and
 * closes the screen.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.TrainCat;
import com.elrira.xiaoer.entity.TrainResult;

public class OtherEvaluationActivity extends Activity implements View.OnClickListener{
	private Context context;
	private TrainCat cat;
	private LinearLayout llContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_evaluation);
		findView();
		initData();
		initView();
	}
	private void findView() {
		llContent = (LinearLayout) findViewById(R.id.llContent);
	}
	private void initData() {
		Intent data =getIntent();
		// The launching Intent has to carry extras holding a serialized TrainCat under "results".
		cat = (TrainCat) data.getExtras().getSerializable("results");
		context = this;
	}
	private void initView() {
		for (int i = 0; i < cat.getResults().size(); i++) {
			View view = View.inflate(context, R.layout.evaluation_item, null);
			TextView tvScore = (TextView)view.findViewById(R.id.tvScore);
			TextView tvTime = (TextView)view.findViewById(R.id.tvTime);
			tvScore.setText(cat.getResults().get(i).getScore()+"");
			// Only the row at index 0 gets the highlighted background.
			if (i == 0){
				view.setBackgroundResource(R.drawable.view_style);
			}
			tvTime.setText("测评时间 : "+cat.getResults().get(i).getTime());
			view.setOnClickListener(this);
			// The tag holds the same TrainResult object as the list, so indexOf in onClick finds
			// its position.
			view.setTag(cat.getResults().get(i));
			llContent.addView(view);
		}
	}
	@Override
	public void onClick(View v) {
		TrainResult trainResult = (TrainResult) v.getTag();
		Intent intent = new Intent();
		intent.putExtra("trainResult", trainResult);
		intent.putExtra("index", cat.getResults().indexOf(trainResult));
		setResult(0, intent);
		finish();
	}
}
