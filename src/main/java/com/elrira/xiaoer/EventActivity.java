/*
 * Shows two paged lists of events, current sign-ups and history, switched by two tabs in the top
 * bar and fed by background requests. onCreate wires the views, then a GetEventsThread fetches
 * page one of the current list; the history list is fetched the first time its tab opens. Each
 * request thread runs off the main thread and hands the raw response to MyHandler as a Message
 * whose what code names the action. The handler parses the JSON, builds item views and advances
 * the page counter. Pull-down refresh and pull-up load-more pick the list from EVENT_TYPE: refresh
 * clears and refills it, while load-more appends unless the last response's end field was 0.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动
 *
 */
public class EventActivity extends Activity implements View.OnClickListener {
    /**
     * Message what codes. Each request thread carries one, and MyHandler switches on it to decide
     * whether to append to, replace, or fill the first page of the current or history list.
     */
    private static final int ON_LOAD_EVENT = 1;
    private static final int ON_REFRESH_EVENT = 2;
    private static final int ON_LOAD_OLDEVENT = 3;
    private static final int ON_REFRESH_OLDEVENT = 4;
    /**
     * GET_EVENT and GET_HIS_EVENT mark first loads, the only cases besides parse errors that
     * dismiss the loading dialog.
     */
    private static final int GET_EVENT = 5;
    private static final int GET_HIS_EVENT = 6;
    private PullToRefreshLayout refresh_view;
    private Context context;
    private RelativeLayout rlEventTop;
    private RelativeLayout rlBack;
    private LinearLayout llType;
    private TextView tvEventNow;//活动报名
    private TextView tvEventOld;//历史
    private LinearLayout llEvent;
    private LinearLayout llHisEvent;
    /**
     * Shown in onCreate before the first request and dismissed when a first-load response or a
     * parse error arrives; each dismissal checks isShowing first.
     */
    Dialog loading;
    /**
     * These hold the page list stored by a first load or a refresh; load-more pages are added to
     * the views but not to these lists.
     */
    private List<Event> eventsNow;
    private List<Event> eventsBefore;
    private BitmapUtil bitmapUtil;
    /**
     * Next page to request, starting at 1; each successful response adds one, and refresh resets
     * it to 1 first. Example: the first load asks for page 1 and leaves 2, load-more asks for 2
     * and leaves 3, and a refresh asks for 1 again and leaves 2.
     */
    private int pageNum = 1;
    /**
     * Same page rule as pageNum, for the history list.
     */
    private int pageNumHis = 1;
    private MyHandler myHandler;
    /**
     * Tab currently shown, compared against EVENT_NOW and EVENT_BEFORE by onClick and the refresh
     * listener; it starts on the current list.
     */
    private int EVENT_TYPE = 0;//区别是哪个
    private int EVENT_NOW = 0;//活动报名
    private int EVENT_BEFORE = 1;//历史活动

    /**
     * Copies of the end field from the latest response for each list; onLoadMore requests the next
     * page only when the flag is 1 and shows a no-more toast when it is 0. Starting at 1 lets
     * load-more work before any response has set it.
     */
    private int eventNowEnd = 1;
    private int eventBeforeEnd = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The handler is created here on the main thread, so messages from request threads are
        // handled on that thread, where views may be changed; it must exist before initData starts
        // the first thread.
        myHandler = new MyHandler();
        context = EventActivity.this;
        loading = DialogFactroy.getDialog(context);
        loading.show();
        bitmapUtil = BitmapUtil.getInstance(context);
        // findView must run before initData, which makes llEvent visible and starts the request
        // whose response fills it.
        findView();
        initData();
        initView();
    }

    /* 获取控件资源 */
    private void findView() {
        refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refresh_view.setOnRefreshListener(new OnRefreshListener());
        rlEventTop = (RelativeLayout) findViewById(R.id.rlMessageTop);
        llType = (LinearLayout) rlEventTop.findViewById(R.id.llLogin);
        // tvPhoneLogin serves as the current-list tab and tvMailLogin as the history tab; onClick
        // matches on these ids.
        tvEventNow = (TextView) rlEventTop.findViewById(R.id.tvPhoneLogin);
        tvEventOld = (TextView) rlEventTop.findViewById(R.id.tvMailLogin);
        rlBack = (RelativeLayout) rlEventTop.findViewById(R.id.rlBack);
        llEvent = (LinearLayout) findViewById(R.id.llNotices);
        llHisEvent = (LinearLayout) findViewById(R.id.llQuestionAnswer);
    }

    /* 网络请求数据 */
    private void initData() {
        llEvent.setVisibility(View.VISIBLE);
        // Only the current list is fetched at start, using page 1; history waits for its tab.
        new GetEventsThread(GET_EVENT, pageNum).start();
    }

    /* 初始化视图*/
    private void initView() {
        llType.setVisibility(View.VISIBLE);
        tvEventNow.setText("活动报名");
        tvEventOld.setText("历史活动");
        tvEventNow.setOnClickListener(this);
        tvEventOld.setOnClickListener(this);
        rlBack.setOnClickListener(this);
    }

    /*添加View根据数据*/
    private void addEventViews(List<Event> events) {
        if (events != null) {
            for (Event event : events) {
                addEventView(event);
            }
        }
    }

    /*添加一个View*/
    private void addEventView(Event event) {
        // Builds one current-event row, stores the Event as the view's tag so onClick can read it
        // back, and appends the row to llEvent.
        View v = View.inflate(context, R.layout.event_now_item, null);
        ImageView ivEvent = (ImageView) v.findViewById(R.id.ivEvent);
        TextView tvEventAddress = (TextView) v.findViewById(R.id.tvEventAddress);
        TextView tvEventPeopleNum = (TextView) v.findViewById(R.id.tvEventPeopleNum);
        TextView tvEventTitle = (TextView) v.findViewById(R.id.tvEventTitle);
        TextView tvEventType = (TextView) v.findViewById(R.id.tvEventType);
        v.setTag(event);
        v.setOnClickListener(this);
    	
		/*显示数据*/
        tvEventAddress.setText(event.getAddress());
        tvEventPeopleNum.setText(event.getTotalnum() + "人");
        tvEventTitle.setText(event.getTitle());
        tvEventType.setText(event.getStatus() + "");
        // The image URL is the GET_HEADER_IMG prefix followed by the event's url field, and
        // BitmapUtil loads it into the row's image.
        bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + event.getUrl(), ivEvent);
        // The raw status number was written just above; statuses 0 through 6 each replace it with
        // a label, so any other value stays shown as the number.
        int status = event.getStatus();
        if (status == 1) {
            tvEventType.setText("报名未开始");
        } else if (status == 2) {
            tvEventType.setText("可报名");
        } else if (status == 3) {
            tvEventType.setText("已报名");
        } else if (status == 4) {
            tvEventType.setText("已报满");
        } else if (status == 5) {
            tvEventType.setText("已截止");
        } else if (status == 6) {
            tvEventType.setText("已结束");
        } else if (status == 0) {
            tvEventType.setText("未发布");
        }
        llEvent.addView(v);
    }

    /*添加View根据历史数据*/
    private void addEventBeforeViews(List<Event> events) {
        // As in addEventViews, a null list adds nothing.
        if (events != null) {
            for (Event event : events) {
                addEventBeforeView(event);
            }
        }
    }

    /*添加一个View*/
    private void addEventBeforeView(Event event) {
        // History rows use a different layout from current rows. They show the favnum and clicknum
        // counts, take their image from the imgurl field with the middle-size prefix, and go into
        // llHisEvent.
        View v = View.inflate(context, R.layout.information_item, null);
        ImageView ivEvent = (ImageView) v.findViewById(R.id.ivInformation);
        TextView tvEventTitle = (TextView) v.findViewById(R.id.tvInformation);
        TextView tvCollect = (TextView) v.findViewById(R.id.tvCollect);
        TextView tvRead = (TextView) v.findViewById(R.id.tvRead);
        ImageView ivLine = (ImageView) v.findViewById(R.id.ivLine);
        v.setTag(event);
        v.setOnClickListener(this);
        ivLine.setVisibility(View.VISIBLE);
		/*显示*/
        bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + event.getImgurl(), ivEvent);
        tvEventTitle.setText(event.getTitle());
        tvCollect.setText(event.getFavnum() + "");
        tvRead.setText(event.getClicknum() + "");
        llHisEvent.addView(v);
    }

    @Override
    public void onClick(View v) {
        // The tabs, the back button and every item row share this listener; the clicked view's id
        // picks the branch.
        int id = v.getId();
        switch (id) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.tvPhoneLogin:
                // Acts only when switching from the history tab, so tapping the selected tab again
                // does nothing; the current list was loaded at start and is simply shown again.
                if (EVENT_TYPE == EVENT_BEFORE) {
                    tvEventNow.setTextColor(getResources().getColor(R.color.azure));
                    tvEventOld.setTextColor(getResources().getColor(R.color.white));
                    tvEventNow.setBackgroundResource(R.drawable.top_left_selected);
                    tvEventOld.setBackgroundResource(0);
                    llEvent.setVisibility(View.VISIBLE);
                    llHisEvent.setVisibility(View.GONE);
                    EVENT_TYPE = EVENT_NOW;
                }
                break;
            case R.id.tvMailLogin:
                // Switching to history swaps the tab colors and backgrounds, hides llEvent and
                // shows llHisEvent.
                if (EVENT_TYPE == EVENT_NOW) {
                    tvEventNow.setTextColor(getResources().getColor(R.color.white));
                    tvEventOld.setTextColor(getResources().getColor(R.color.azure));
                    tvEventNow.setBackgroundResource(0);
                    tvEventOld.setBackgroundResource(R.drawable.top_right_selected);
                    EVENT_TYPE = EVENT_BEFORE;
                    llEvent.setVisibility(View.GONE);
                    llHisEvent.setVisibility(View.VISIBLE);


                    // Until a history response has been parsed into eventsBefore, every switch to
                    // this tab sends another request for pageNumHis.
                    if (eventsBefore == null) {
                        new GetHisEventsThread(GET_HIS_EVENT, pageNumHis).start();
                    }
                }
                break;

            case R.id.rlEventItem:
                // Item rows carry their Event in the tag set by addEventView; only the id is
                // passed to the detail screen.
                Event event = (Event) v.getTag();
                Intent intent = new Intent();
                intent.setClass(context, EventDetailsActivity.class);
                intent.putExtra("id", event.getId());
                startActivity(intent);
                break;
            case R.id.rlInformationItem:
                // History rows open InformationContentActivity with both the event's id and its
                // title.
                Event hisEvent = (Event) v.getTag();
                int hisId = hisEvent.getId();
                String title = hisEvent.getTitle();
                Intent hisIntent = new Intent();
                hisIntent.putExtra("id", hisId);
                hisIntent.putExtra("title", title);
                hisIntent.setClass(context, InformationContentActivity.class);
                startActivity(hisIntent);
                break;
            default:
                break;
        }
    }

    //获取现在的活动
    private class GetEventsThread extends Thread {
        /**
         * what is echoed back in the Message, so one thread class serves the first load, refresh
         * and load-more.
         */
        int what;
        int pagenum;

        public GetEventsThread(int what, int pagenum) {
            this.what = what;
            this.pagenum = pagenum;
        }

        @Override
        public void run() {
            super.run();
            String result;
            // When getUser returns null, an empty string is sent in place of the user id.
            User user = AppXiaoer.getUser(context);
            if (user == null) {
                result = HttpConnector.getEvents(pagenum + "", "", HttpConnector.GET_EVENTS);
            } else {
                result = HttpConnector.getEvents(pagenum + "", user.getId(), HttpConnector.GET_EVENTS);
            }
            // The raw response string goes to MyHandler unparsed; all parsing and view changes
            // happen there on the main thread.
            Message msg = myHandler.obtainMessage();
            msg.what = what;
            msg.obj = result;
            myHandler.sendMessage(msg);
        }
    }

    //获取历史的活动
    private class GetHisEventsThread extends Thread {
        int what;
        int pagenum;

        public GetHisEventsThread(int what, int pagenum) {
            this.what = what;
            this.pagenum = pagenum;
        }

        @Override
        public void run() {
            // History requests send only the page number, with no user id; the result is passed on
            // the same way as for the current list.
            super.run();
			/*获取历史活动*/
            String result = HttpConnector.getHisEvents(pagenum + "", HttpConnector.GET_HIS_EVENTS);
            Message msg = myHandler.obtainMessage();
            msg.what = what;
            msg.obj = result;
            myHandler.sendMessage(msg);
        }
    }


    private class OnRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // Refresh resets the shown list's page to 1 before starting the request. The handler
            // clears the list only after a response with code 0 parses, so a failure leaves the
            // old rows in place.
            if (EVENT_TYPE == EVENT_NOW) {
                pageNum = 1;
                new GetEventsThread(ON_REFRESH_EVENT, pageNum).start();
            } else if (EVENT_TYPE == EVENT_BEFORE) {
                pageNumHis = 1;
                new GetHisEventsThread(ON_REFRESH_OLDEVENT, pageNumHis).start();
            }

        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            if (EVENT_TYPE == EVENT_NOW) {
                // When the last response gave end as 0, the load-more spinner is closed at once
                // with a toast and no request goes out.
                if (eventNowEnd == 0) {
                    refresh_view.loadmoreFinish(1);
                    ToastUtil.showToast(getResources().getString(R.string.load_no), context);
                } else if (eventNowEnd == 1) {
                    new GetEventsThread(ON_LOAD_EVENT, pageNum).start();
                }
            } else if (EVENT_TYPE == EVENT_BEFORE) {
                if (eventBeforeEnd == 0) {
                    refresh_view.loadmoreFinish(1);
                    ToastUtil.showToast(getResources().getString(R.string.load_no), context);
                } else if (eventBeforeEnd == 1) {
                    new GetHisEventsThread(ON_LOAD_OLDEVENT, pageNumHis).start();
                }
            }

        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every branch parses the same shape: a code field, then an object field read as text
            // and parsed again. That object's activity field holds the event array, and its end
            // field feeds the end flag.
            String result = (String) msg.obj;
            switch (msg.what) {
                case ON_LOAD_EVENT:
                    JSONObject jsonResult;
                    try {
                        jsonResult = new JSONObject(result);
                        int code = jsonResult.getInt("code");
                        // When code is not 0, nothing is added and the load-more ends as failed.
                        if (code == 0) {
                            String objStr = jsonResult.getString("object");
                            JSONObject objObj = new JSONObject(objStr);
                            String activityStr = objObj.getString("activity");
                            Gson gson = new Gson();
                            // The TypeToken subclass keeps the List<Event> element type that
                            // generics would erase, so Gson builds Event objects rather than maps.
                            java.lang.reflect.Type type = new TypeToken<List<Event>>() {
                            }.getType();
                            List<Event> eventsNew = gson.fromJson(activityStr, type);
                            // Load-more only appends; the rows already in llEvent stay.
                            addEventViews(eventsNew);
                            eventNowEnd = objObj.getInt("end");
                            pageNum++;
                            refresh_view.loadmoreFinish(0);
                        } else {
                            refresh_view.loadmoreFinish(1);
                        }
                    } catch (JSONException e) {
                        // Any JSONException thrown before pageNum++ skips the increment, so the
                        // same page is asked for on the next load-more.
                        e.printStackTrace();
                        ToastUtil.showToast(getString(R.string.load_no), context);
                        refresh_view.loadmoreFinish(5);
                    }
                    break;
                case ON_REFRESH_EVENT:
                    try {
                        jsonResult = new JSONObject(result);
                        int code = jsonResult.getInt("code");
                        if (code == 0) {
                            String objStr = jsonResult.getString("object");
                            JSONObject objObj = new JSONObject(objStr);
                            String activityStr = objObj.getString("activity");
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<List<Event>>() {
                            }.getType();
                            eventsNow = gson.fromJson(activityStr, type);
                            eventNowEnd = objObj.getInt("end");
                            // Rows are removed only after the new list has parsed, so the old rows
                            // are cleared and the new ones added within one handler call.
                            llEvent.removeAllViews();
                            addEventViews(eventsNow);
                            pageNum++;
                            refresh_view.refreshFinish(0);
                        } else {
                            refresh_view.refreshFinish(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The timeout toast shows only when the loading dialog was still up, that
                        // is, when a refresh fails before the first load has finished.
                        if (loading.isShowing()) {
                            loading.dismiss();
                            ToastUtil.showToast(getString(R.string.socket_time_out), context);
                        }
                        refresh_view.refreshFinish(1);
                    }
                    break;
                case ON_LOAD_OLDEVENT:

                    try {
                        jsonResult = new JSONObject(result);
                        int code = jsonResult.getInt("code");
                        if (code == 0) {
                            String objStr = jsonResult.getString("object");
                            JSONObject objObj = new JSONObject(objStr);
                            String activityStr = objObj.getString("activity");
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<List<Event>>() {
                            }.getType();
                            // This local list is separate from the eventsBefore field, which
                            // load-more leaves unchanged.
                            List<Event> eventsBefore = gson.fromJson(activityStr, type);
                            addEventBeforeViews(eventsBefore);
                            eventBeforeEnd = objObj.getInt("end");
                            pageNumHis++;
                            refresh_view.loadmoreFinish(0);
                        } else {
                            refresh_view.loadmoreFinish(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showToast(getString(R.string.load_no), context);
                        refresh_view.loadmoreFinish(5);
                    }
                    break;
                case ON_REFRESH_OLDEVENT:
                    try {
                        jsonResult = new JSONObject(result);
                        int code = jsonResult.getInt("code");
                        if (code == 0) {
                            String objStr = jsonResult.getString("object");
                            JSONObject objObj = new JSONObject(objStr);
                            String activityStr = objObj.getString("activity");
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<List<Event>>() {
                            }.getType();
                            eventsBefore = gson.fromJson(activityStr, type);
                            // A history refresh replaces the rows and, by setting eventsBefore,
                            // also counts as the first history load for the tab check in onClick.
                            llHisEvent.removeAllViews();
                            addEventBeforeViews(eventsBefore);
                            eventBeforeEnd = objObj.getInt("end");
                            pageNumHis++;
                            refresh_view.refreshFinish(0);
                        } else {
                            refresh_view.refreshFinish(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refresh_view.refreshFinish(1);
                    }
                    break;
                case GET_EVENT:
                    try {
                        jsonResult = new JSONObject(result);
                        int code = jsonResult.getInt("code");
                        // The dialog is dismissed as soon as code is read, before checking whether
                        // code is 0.
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                        // A non-zero code leaves the list empty and pageNum at 1.
                        if (code == 0) {
                            String objStr = jsonResult.getString("object");
                            JSONObject objObj = new JSONObject(objStr);
                            String activityStr = objObj.getString("activity");
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<List<Event>>() {
                            }.getType();
                            eventsNow = gson.fromJson(activityStr, type);
                            eventNowEnd = objObj.getInt("end");
                            addEventViews(eventsNow);
                            pageNum++;
                            refresh_view.refreshFinish(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loading.isShowing()) {
                            loading.dismiss();
                            ToastUtil.showToast(getString(R.string.socket_time_out), context);
                        }
                        refresh_view.refreshFinish(1);
                    }
                    break;
                case GET_HIS_EVENT:
                    try {
                        jsonResult = new JSONObject(result);
                        int code = jsonResult.getInt("code");
                        // This request starts from a tab click, when the dialog may already be
                        // closed; the isShowing check avoids dismissing it again.
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                        if (code == 0) {
                            String objStr = jsonResult.getString("object");
                            JSONObject objObj = new JSONObject(objStr);
                            String activityStr = objObj.getString("activity");
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<List<Event>>() {
                            }.getType();
                            // Setting eventsBefore here stops the history tab from fetching again
                            // when it is reopened.
                            eventsBefore = gson.fromJson(activityStr, type);
                            eventBeforeEnd = objObj.getInt("end");
                            addEventBeforeViews(eventsBefore);
                            pageNumHis++;
                            refresh_view.refreshFinish(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loading.isShowing()) {
                            loading.dismiss();
                            ToastUtil.showToast(getString(R.string.socket_time_out), context);
                        }
                        refresh_view.refreshFinish(1);
                    }
                    break;
            }
        }
    }
}
