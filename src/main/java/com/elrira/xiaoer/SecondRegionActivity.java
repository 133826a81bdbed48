/*
 * Shows a list of second-level regions handed in by the caller and, once the user picks one,
 * fetches that region's child regions on a worker thread. The reply goes to a handler on the UI
 * thread. On success the handler opens ThirdRegionActivity for a result. When that screen returns,
 * this activity forwards the picked city, area and code to its own caller and finishes. The tapped
 * city name and the loading dialog are shared between the click listener, the handler and
 * onActivityResult, so a tap must come before either of the later two runs.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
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

public class SecondRegionActivity extends Activity {
	private TextView tvTitle;
	public static int REQUEST_REGION_CITY=11;
	private RelativeLayout rlTop;
	private ListView lvRegion;
	/**
	 * Second-level regions passed in by the caller under "secondRegions"; both the adapter and the
	 * click listener index it by list position.
	 */
	private List<Region> secondRegions;
	private String province;
	private MyHandler myHandler;
	/**
	 * Name of the last tapped region; set in the click listener and read later both when launching
	 * the third-level screen and when returning the final result.
	 */
	private String city;
	/**
	 * Created lazily on the first tap that finds a network, and reused after that.
	 */
	private Dialog loadingDialog;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region);
		context=this;
		getValue();
		findView();
		initData();
	}
	@SuppressWarnings("unchecked")
	private void getValue() {
		Intent intent=getIntent();
		province=intent.getStringExtra("province");
		secondRegions=(List<Region>) intent.getSerializableExtra("secondRegions");
	}
	private void findView() {
		lvRegion=(ListView) findViewById(R.id.lvRegion);
		rlTop=(RelativeLayout) findViewById(R.id.rlLoginTop);
		tvTitle=(TextView) rlTop.findViewById(R.id.tvGetPwd);	
	}
	private void initData() {
		myHandler=new MyHandler();
		lvRegion.setAdapter(new ProvinceAdpter());
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.region_choose);
		lvRegion.setOnItemClickListener(new LvSecondRegionListener());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Dismisses the spinner left from the tap; this dereference expects a tap to have created
		// the dialog before any result arrives.
		if(loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		if(requestCode==REQUEST_REGION_CITY){
			// A null intent means the third-level screen returned nothing, so this screen stays
			// open.
			if(data!=null){
				String area=data.getExtras().getString("area");
				String code=data.getExtras().getString("code");
				Intent intent=new Intent();
				intent.putExtra("code", code);
				intent.putExtra("city", city);
				intent.putExtra("area", area);
				// The caller receives the chosen area and its code together with the city stored
				// at tap time, with REQUEST_REGION_PROVINCE passed as the result code.
				SecondRegionActivity.this.setResult(ProvinceActivity.REQUEST_REGION_PROVINCE, intent);
				SecondRegionActivity.this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Created in initData on the UI thread, so replies posted from the worker thread are handled
	 * there and may touch views and start activities.
	 */
	private class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result=(String) msg.obj;
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			JSONObject jsonObj;
  			try {
				jsonObj = new JSONObject(result);
				int code=jsonObj.getInt("code");
				// Code 0 carries the child regions as a JSON array in "object"; codes 1 and 2
				// carry a message in "result" that is shown as a toast; any other code is ignored
				// without feedback.
				if(code==0){					
					String objStr=jsonObj.getString("object");
					List<Region> thirdRegions=new Gson().fromJson(objStr, new TypeToken<List<Region>>(){}.getType());
					Intent intent=new Intent();
					intent.setClass(context, ThirdRegionActivity.class);
					intent.putExtra("province",province);	
					intent.putExtra("city", city);
					// Gson builds an ArrayList for a List type token, which is what lets this cast
					// succeed.
					intent.putParcelableArrayListExtra("thirdRegions", (ArrayList<? extends Parcelable>) thirdRegions);
					// Requested with REQUEST_REGION_CITY so that onActivityResult can recognise
					// the reply and forward it.
					startActivityForResult(intent,REQUEST_REGION_CITY);
				}
				else if(code==1){
					ToastUtil.showToast(jsonObj.getString("result"), context);
				}else if(code==2){
					ToastUtil.showToast(jsonObj.getString("result"), context);
				}
				
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	private class ProvinceAdpter extends BaseAdapter{

		@Override
		public int getCount() {
			return secondRegions.size();
		}

		@Override
		public Object getItem(int position) {
			return secondRegions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(context, R.layout.region_item, null);
				holder.tvRegion=(TextView) convertView.findViewById(R.id.tvRegion);
				holder.province=secondRegions.get(position);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// Text is set on every call, not only at inflation, so recycled rows show the name for
			// their current position.
			holder.tvRegion.setText(secondRegions.get(position).getName());
			return convertView;
		}
		
	}
	public class ViewHolder{
		public TextView tvRegion;
		public Region province;
	}
	
	
	private class GetThirdRegionThread extends Thread{
		String code;
		public GetThirdRegionThread(String code) {
			this.code=code;
		}

		@Override
		public void run() {
			super.run();
			// Runs off the UI thread and passes the response string unchanged to the handler,
			// which parses it.
			String result=HttpConnector.getSecondRegion(code,HttpConnector.GET_SECOND_REGION);
			Message msg=myHandler.obtainMessage();
			msg.obj=result;
			myHandler.sendMessage(msg);
		}
		
	}
	private class LvSecondRegionListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String code=secondRegions.get(position).getCode();
			city=secondRegions.get(position).getName();
			boolean hasNetwork=NetworkUtil.checkNetworkInfo(context);
			// Without a network the tap does nothing visible: no dialog, no request and no
			// message, although city has already been updated.
			if(hasNetwork){
				if(loadingDialog==null){
					loadingDialog=DialogFactroy.getDialog(context, getString(R.string.data_loading));
					loadingDialog.setCanceledOnTouchOutside(false);					
				}
				// The isShowing check avoids showing the same dialog twice when taps come faster
				// than replies.
				if(!loadingDialog.isShowing()){
					loadingDialog.show();
				}
				new GetThirdRegionThread(code).start();
			}
		}
		
	}
}
