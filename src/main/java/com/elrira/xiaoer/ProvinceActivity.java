/*
 * Lists the provinces handed over by the launching intent and, when one is tapped, fetches that
 * province's sub-regions so the user can drill down. A tap with network available shows a loading
 * dialog and starts a background thread that calls HttpConnector. The thread hands the raw
 * response to MyHandler on the main thread, which parses the JSON and, on success, opens
 * SecondRegionActivity with the parsed list. When that screen returns data, onActivityResult
 * combines the province name kept in the province field with the returned city, area and code,
 * passes them to this screen's caller with result code 3, and finishes.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Region;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**  获取详细地址 */
public class ProvinceActivity extends Activity {
	private Context context;

	/**
	 * Request code for launching SecondRegionActivity, checked again in onActivityResult; it is
	 * public, static and not final, so other code can read or change it.
	 */
	public static int REQUEST_REGION_PROVINCE = 10;

	private ListView lvRegion;
	private RelativeLayout rlTop;
	private TextView tvTitle;

	private List<Region> provinces;
	private MyHandler myHandler;

	private Dialog loadingDialog;//加载动画窗口
	/**
	 * Name of the most recently tapped province, set in the click listener before the fetch so it
	 * is still available when the handler and onActivityResult forward it.
	 */
	private String province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region);
		context = this;
		getValue();
		findView();
		initData();
	}

	/**
	 * 获取跳转值
	 */
	private void getValue() {
		// Unchecked cast of the "regions" extra; the list must be present, because the adapter
		// calls size() on it as soon as it is attached.
		provinces = (List<Region>) getIntent().getSerializableExtra("regions");
	}

	private void findView() {
		lvRegion = (ListView) findViewById(R.id.lvRegion);
		rlTop = (RelativeLayout) findViewById(R.id.rlLoginTop);
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
	}

	private void initData() {
		myHandler = new MyHandler();
		// The adapter reads the provinces field directly, so getValue must run before this line.
		lvRegion.setAdapter(new ProvinceAdpter());
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.region_choose);
		lvRegion.setOnItemClickListener(new LvProvinceListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Closes the loading dialog, which may still be up when the sub-region screen returns.
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();

		if (requestCode == REQUEST_REGION_PROVINCE) {
			// A null intent (for example, when the child screen is left without a result set)
			// leaves this screen open; resultCode itself is not checked.
			if (data != null) {
				String city = data.getStringExtra("city");
				String area = data.getStringExtra("area");
				String code = data.getStringExtra("code");
				Intent intent = new Intent();

				intent.putExtra("code", code);
				intent.putExtra("province", province);
				intent.putExtra("city", city);
				intent.putExtra("area", area);
				// The caller receives result code 3 together with the province tapped here and the
				// city, area and code chosen on the next screen.
				setResult(3, intent);
				finish();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	private class LvProvinceListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String code = provinces.get(position).getCode();
			province = provinces.get(position).getName();
			boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
			// Without network the tap does nothing: no dialog, no fetch and no message.
			if (hasNetwork) {

				// The dialog is built on the first tap and reused; the isShowing check keeps
				// repeated taps from calling show twice.
				if (loadingDialog == null) {
					loadingDialog = DialogFactroy.getDialog(context, getString(R.string.data_loading));
					loadingDialog.setCanceledOnTouchOutside(false);
				}
				if (loadingDialog.isShowing() == false) {
					loadingDialog.show();
				}
				new GetSecondRegionThread(code).start();
			}
		}

	}

	private class GetSecondRegionThread extends Thread {
		String code;

		public GetSecondRegionThread(String code) {
			this.code = code;
		}

		@Override
		public void run() {
			super.run();
			// A blocking network call, kept off the main thread; its string result is handed on to
			// the handler unchanged.
			String result = HttpConnector
					.getSecondRegion(code, HttpConnector.GET_SECOND_REGION);
			// myHandler is created on the main thread in initData, so handleMessage runs on the UI
			// thread and may touch views and start activities.
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	@SuppressWarnings("unchecked")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = (String) msg.obj;
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			JSONObject jsonObj;
			try {
				// A response that is not valid JSON is only printed; the dialog has already been
				// dismissed, so the screen simply stays as it was.
				jsonObj = new JSONObject(result);
				int code = jsonObj.getInt("code");
				// Code 0 opens the next level, codes 1 and 2 show the server's "result" text, and
				// any other code is ignored.
				if (code == 0) {
					String objStr = jsonObj.getString("object");
					List<Region> secondRegions = new Gson().fromJson(objStr,
							new TypeToken<List<Region>>() {
							}.getType());
					Intent intent = new Intent();
					intent.setClass(context, SecondRegionActivity.class);
					intent.putExtra("province", province);
					// The cast relies on Gson building an ArrayList for a List type token.
					intent.putParcelableArrayListExtra("secondRegions", (ArrayList<Region>) secondRegions);
					startActivityForResult(intent, REQUEST_REGION_PROVINCE);
				} else if (code == 1) {
					ToastUtil.showToast(jsonObj.getString("result"), context);
				} else if (code == 2) {
					ToastUtil.showToast(jsonObj.getString("result"), context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}


	private class ProvinceAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			return provinces.size();
		}

		@Override
		public Object getItem(int position) {
			return provinces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled. holder.province is set only when a row is first inflated, while
			// the name text is rebound on every call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.region_item, null);
				holder.tvRegion = (TextView) convertView.findViewById(R.id.tvRegion);
				holder.province = provinces.get(position);
				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();
			holder.tvRegion.setText(provinces.get(position).getName());

			return convertView;

		}

	}

	public class ViewHolder {
		public TextView tvRegion;
		public Region province;

	}

}
