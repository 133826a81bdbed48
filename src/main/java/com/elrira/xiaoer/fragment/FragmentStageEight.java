/*
 * Shows a paged list of information items for stage 8 and the information type read from
 * InformationActivity, with pull-down refresh and pull-up load-more. Each request runs on its own
 * GetInformationThread. That thread fetches a page over HTTP and posts the raw reply to MyHandler
 * under a code naming the request kind. MyHandler parses the reply on the main thread, updates the
 * shared pagenum, creates or feeds the list adapter, and tells the pull layout how the operation
 * ended. Tapping a row opens the content screen for that item.
 */
package com.elrira.xiaoer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.InformationActivity;
import com.elrira.xiaoer.InformationContentActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.adpter.InformationListAdtper;
import com.elrira.xiaoer.entity.Information;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentStageEight extends Fragment implements PullToRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    /**
     * Message codes that say which kind of request a reply belongs to; MyHandler switches on them.
     */
    private static final int ON_LOAD = 0;
    private static final int ON_REFRESH = 1;
    private static final int GET_INFORMATION = 2;
    private View viewFragment;
    /**
     * Sent as the stage parameter of every request.
     */
    private int stage = 8;
    private PullToRefreshLayout refresh_view;
    private List<Information> informations;
    private InformationListAdtper lvAdpter;
    /**
     * This is the next page for the first load and load-more to request (a refresh asks for page
     * 1). It is read by the worker thread when the request URL is built.
     */
    private int pagenum = 1;
    /**
     * Copied once from InformationActivity's static field when the view is first created, so later
     * changes to that field are not seen.
     */
    private int INFORMATION_TYPE;
    /**
     * Created in onCreateView on the main thread, so replies are handled there, where views may be
     * touched.
     */
    private MyHandler myHandler;
    private Dialog loadingDialog;
    private ListView lvInformation;
    private Context context;
    private boolean isFirstLoading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view re-creation, so the first request runs only once
        // per fragment instance.
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.information_list, null);
            context = getActivity();
            INFORMATION_TYPE = InformationActivity.INFORMATION_TYPE;
            myHandler = new MyHandler();
            findView();
            initData();
            // The initial request is handled by GET_INFORMATION, which creates the adapter. If it
            // fails, the first successful refresh or load-more creates it instead.
            getInformations();
        } else {
            // On re-creation the cached view may still be attached to its old container.
            // removeAllViewsInLayout removes every child of that container without a layout pass
            // before the view is returned to be attached again.
            ViewGroup parent = (ViewGroup) viewFragment.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
        }
        return viewFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isFirstLoading) {
            isFirstLoading = false;
        }
    }

    private void findView() {
        refresh_view = (PullToRefreshLayout) viewFragment.findViewById(R.id.refresh_view);
        lvInformation = (ListView) viewFragment.findViewById(R.id.lvInformation);
    }

    private void initData() {
        loadingDialog = DialogFactroy.getDialog(context);
        refresh_view.setOnRefreshListener(this);
    }

    private void getInformations() {
        // The loading dialog is shown only for this initial request. Refresh and load-more rely on
        // the pull layout's own indicator, though handling their replies still dismisses the
        // dialog if it is showing.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        GetInformationThread getInformationThread = new GetInformationThread(GET_INFORMATION);
        getInformationThread.start();
    }

    private void initView() {
        // Sets the listener and wraps the current informations list in a new adapter; this is
        // called only while no adapter exists yet.
        lvInformation.setOnItemClickListener(this);
        lvAdpter = new InformationListAdtper(informations, context);
        lvInformation.setAdapter(lvAdpter);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reply string comes from the worker thread. Every branch expects JSON with a code
            // field, where 0 means success and the payload is a JSON string under object.
            String result = (String) msg.obj;
            switch (msg.what) {
            case ON_LOAD:
                JSONObject jsonResult;
                try {
                    jsonResult = new JSONObject(result);
                    int code = jsonResult.getInt("code");
                    if (code == 0) {
                        String objStr = jsonResult.getString("object");
                        JSONObject jsonObj = new JSONObject(objStr);
                        // An end of 1 means the page has items; any other value means the list is
                        // exhausted, and pagenum stays as it is. For example, after the first load
                        // pagenum is 2, so a load-more asks for page 2 and success moves pagenum
                        // to 3.
                        int end = jsonObj.getInt("end");
                        if (end == 1) {
                            pagenum++;
                            String infosStr = jsonObj.getString("infos");
                            Gson gson = new Gson();
                            informations = gson.fromJson(infosStr, new TypeToken<List<Information>>() {
                            }.getType());
                            if (lvAdpter == null) {
                                initView();
                            } else {
                                // Only the freshly parsed page is passed to setLoadInformations;
                                // the adapter decides how it joins the rows it already holds.
                                lvAdpter.setLoadInformations(informations);
                                lvAdpter.notifyDataSetChanged();
                            }
                            // The numbers passed to loadmoreFinish/refreshFinish tell the layout
                            // how the operation ended: 0 on success, 1 on a failed reply or a parse
                            // error, 5 when there is no more data.
                            refresh_view.loadmoreFinish(0);
                        } else {
                            ToastUtil.showToast(context.getString(R.string.load_no), context);
                            refresh_view.loadmoreFinish(5);
                        }
                    } else {
                        refresh_view.loadmoreFinish(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    refresh_view.loadmoreFinish(1);
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            case ON_REFRESH:
                try {
                    jsonResult = new JSONObject(result);
                    int code = jsonResult.getInt("code");
                    if (code == 0) {
                        pagenum = 2;
                        String objStr = jsonResult.getString("object");
                        JSONObject jsonObj = new JSONObject(objStr);
                        String infosStr = jsonObj.getString("infos");
                        Gson gson = new Gson();
                        informations = gson.fromJson(infosStr, new TypeToken<List<Information>>() {
                        }.getType());
                        // Refresh hands the adapter the new first page through
                        // setRefreshInformations. pagenum moves past page 1, as after the first load.
                        if (lvAdpter == null) {
                            initView();
                        } else {
                            lvAdpter.setRefreshInformations(informations);
                            lvAdpter.notifyDataSetChanged();
                        }
                        refresh_view.refreshFinish(0);
                    } else {
                        refresh_view.refreshFinish(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    refresh_view.refreshFinish(1);
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            case GET_INFORMATION:
                try {
                    jsonResult = new JSONObject(result);
                    int code = jsonResult.getInt("code");
                    if (code == 0) {
                        // The first page was requested with pagenum 1, so success leaves it at 2,
                        // the page the first load-more asks for.
                        pagenum++;
                        String objStr = jsonResult.getString("object");
                        JSONObject jsonObj = new JSONObject(objStr);
                        String infosStr = jsonObj.getString("infos");
                        Gson gson = new Gson();
                        informations = gson.fromJson(infosStr, new TypeToken<List<Information>>() {
                        }.getType());
                        // A failed reply creates no adapter and calls no finish method, since no
                        // pull gesture is pending; the dialog is still dismissed below.
                        initView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Pull-down asks for page 1 and leaves pagenum alone; only a successful reply sets it to 2,
        // so after a failed refresh the next load-more still asks for the page after the list.
        new GetInformationThread(ON_REFRESH).start();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Uses pagenum as it stands when the thread runs; it advances only when a reply with items
        // is handled.
        new GetInformationThread(ON_LOAD).start();
    }

    private class GetInformationThread extends Thread {
        int what;

        public GetInformationThread(int what) {
            this.what = what;
        }

        @Override
        public void run() {
            super.run();
            // Numbers are sent as strings. Refresh always asks for page 1 and the other kinds ask
            // for the current pagenum. The call blocks this worker thread, not the UI thread.
            String url = HttpConnector.GET_INFORMATIONS;
            String result = HttpConnector.getInformaitons((what == ON_REFRESH ? 1 : pagenum) + "", stage + "",
                    INFORMATION_TYPE + "", url);
            // obtainMessage takes a pooled Message already targeted at myHandler, and sending it
            // moves the reply to the main thread.
            Message msg = myHandler.obtainMessage();
            msg.what = what;
            msg.obj = result;
            myHandler.sendMessage(msg);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        // The row is taken from the adapter, which holds every page loaded so far.
        Information information = (Information) parent.getItemAtPosition(position);
        // Only the id and title go to InformationContentActivity, as the extras id and title, and
        // the activity is started through the host activity's context.
        int id = information.getId();
        String title = information.getTitle();
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.setClass(context, InformationContentActivity.class);
        context.startActivity(intent);
    }

}
