/*
 * Displays the list of regions received in the "thirdRegions" intent extra and returns the tapped
 * region to the caller. LvThirdRegionListener puts that region's code and name into a result
 * intent and finishes the activity. ProvinceAdpter renders each row from the same list, so the
 * list order fixes both what is shown and what is returned.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.Region;

import java.util.List;

public class ThirdRegionActivity extends Activity {

	private Context context;
	private RelativeLayout rlTop;
	private TextView tvTitle;
	private String province, city;
	private ListView lvRegion;
	private List<Region> thirdRegions;

	private final int REQUEST_REGION = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region);
		context = this;
		getValue();
		findView();
		initData();
	}

	@SuppressWarnings("unchecked")
	private void getValue() {
		Intent intent = getIntent();
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		// Both the adapter and the click listener read this list directly, so the caller must
		// supply it; a missing extra leaves it null.
		thirdRegions = (List<Region>) intent.getSerializableExtra("thirdRegions");
	}

	private void findView() {
		lvRegion = (ListView) findViewById(R.id.lvRegion);
		rlTop = (RelativeLayout) findViewById(R.id.rlLoginTop);
		// The title is a TextView inside the shared top bar, made visible and retitled in
		// initData.
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
	}

	private void initData() {
		lvRegion.setAdapter(new ProvinceAdpter());
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.region_choose);
		lvRegion.setOnItemClickListener(new LvThirdRegionListener());
	}

	private class LvThirdRegionListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
			String code = thirdRegions.get(position).getCode();
			String area = thirdRegions.get(position).getName();
			Intent intent = new Intent();
			intent.putExtra("code", code);
			intent.putExtra("area", area);
			// The result code is SecondRegionActivity.REQUEST_REGION_CITY, not this class's
			// REQUEST_REGION. The choice travels in the extras "code" and "area".
			setResult(SecondRegionActivity.REQUEST_REGION_CITY, intent);
			finish();
		}
	}

	private class ProvinceAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			return thirdRegions.size();
		}

		@Override
		public Object getItem(int position) {
			return thirdRegions.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are simply the list positions.
			return arg0;
		}

		@Override
		public View getView(int position, View v, ViewGroup viewGroup) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered. The name is set on every
			// call because a reused row may previously have shown a different position.
			if (v == null) {
				holder = new ViewHolder();
				v = View.inflate(context, R.layout.region_item, null);
				holder.tvRegion = (TextView) v.findViewById(R.id.tvRegion);
				holder.province = thirdRegions.get(position);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.tvRegion.setText(thirdRegions.get(position).getName());

			return v;
		}

	}

	/**
	 * Per-row cache stored in the view's tag, so findViewById runs only once per inflated row.
	 */
	public class ViewHolder {
		public TextView tvRegion;
		public Region province;
	}

}
