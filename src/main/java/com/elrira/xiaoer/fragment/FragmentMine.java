/*
 * Shows the signed-in user's profile screen and sends taps on its rows to other activities. Each
 * time the fragment resumes, CheckUser first resets every field to the signed-out look. If
 * AppXiaoer.getUser then returns a user, it fills in the nickname, avatar, area and the first
 * baby's name and age. The avatar arrives later through ImageHandler. onClick reads the user again
 * on every tap, so only the settings button works without a signed-in user; any other tap shows a
 * shared login dialog.
 */
package com.elrira.xiaoer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.AppSetingActivity;
import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.CompleteDataActivity;
import com.elrira.xiaoer.MessageActivity;
import com.elrira.xiaoer.MyBabyAcitivity;
import com.elrira.xiaoer.MyCardActivity;
import com.elrira.xiaoer.MyCollectActivity;
import com.elrira.xiaoer.MyEventActivity;
import com.elrira.xiaoer.MyTopicActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.StringUtil;
import com.elrira.xiaoer.view.DialogFactroy;

public class FragmentMine extends Fragment implements View.OnClickListener {
    private Context context;
    private View mineView;
    private TextView tvTitle, tvEdit;
    private Button btnBack;
    private ImageButton mIbImageBtn;
    private RelativeLayout rlImg, rlMyMsg, rlMyEvent, rlMyCollect, rlMyTopic, rlMyCard, rlMyBaby;
    private TextView tvRegion, tvBabyName, tvBabyAge;
    private ImageView ivBabyHeader, ivGps, ivBg;
    /**
     * Created on first need in CheckUser and kept for later resumes.
     */
    private BitmapUtil bitmapUtil;
    /**
     * Built on the first tap made without a user and reused for every later such tap.
     */
    private Dialog loginDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the activity is captured as context only after the view
        // exists; findView and init both depend on the inflated views.
        mineView = inflater.inflate(R.layout.fragment_mine, null);

        context = getActivity();

        // findView must run before init, because init sets listeners and visibility on the views
        // that findView looks up.
        findView();
        init();
        return mineView;
    }

    private void findView() {
        // The title, back button and image button are looked up inside the rlLoginTop header, the
        // rest in the whole layout; the title view has the id tvGetPwd.
        View rlLoginTop = mineView.findViewById(R.id.rlLoginTop);
        btnBack = (Button) rlLoginTop.findViewById(R.id.btnBack);
        tvTitle = (TextView) rlLoginTop.findViewById(R.id.tvGetPwd);
        mIbImageBtn = (ImageButton) rlLoginTop.findViewById(R.id.ibImageBtn);
        tvEdit = (TextView) mineView.findViewById(R.id.tvEdit);
        rlImg = (RelativeLayout) mineView.findViewById(R.id.rlImg);
        tvRegion = (TextView) mineView.findViewById(R.id.tvRegion);
        ivGps = (ImageView) mineView.findViewById(R.id.ivGps);
        ivBabyHeader = (ImageView) mineView.findViewById(R.id.ivBabyHeader);
        tvBabyName = (TextView) mineView.findViewById(R.id.tvBabyName);
        rlMyMsg = (RelativeLayout) mineView.findViewById(R.id.rlMyMsg);
        rlMyEvent = (RelativeLayout) mineView.findViewById(R.id.rlMyEvent);
        rlMyCollect = (RelativeLayout) mineView.findViewById(R.id.rlMyCollect);
        rlMyTopic = (RelativeLayout) mineView.findViewById(R.id.rlMyTopic);
        rlMyCard = (RelativeLayout) mineView.findViewById(R.id.rlMyCard);
        rlMyBaby = (RelativeLayout) mineView.findViewById(R.id.rlMyBaby);
        tvBabyAge = (TextView) mineView.findViewById(R.id.tvbabyAge);
        ivBg = (ImageView) mineView.findViewById(R.id.ivBg);


    }

    @Override
    public void onResume() {
        super.onResume();
        // User data is reloaded on every resume rather than once in onCreateView. Edits made in
        // other screens, or a sign-out, therefore show when the user comes back here.
        CheckUser();
    }

    private void init() {
        tvTitle.setVisibility(View.VISIBLE);
        mIbImageBtn.setImageResource(R.drawable.seting_icon);
        mIbImageBtn.setVisibility(View.VISIBLE);
        // The fragment itself handles every click, and onClick tells the views apart by id.
        mIbImageBtn.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        rlMyMsg.setOnClickListener(this);
        rlMyEvent.setOnClickListener(this);
        rlMyCollect.setOnClickListener(this);
        rlMyTopic.setOnClickListener(this);
        rlMyCard.setOnClickListener(this);
        rlMyBaby.setOnClickListener(this);
        // Back is hidden but keeps its space, since it is set INVISIBLE rather than GONE.
        btnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts from the signed-out state, so a screen that showed a user before never keeps that
     * user's name, age or region once nobody is signed in. The branch below only overwrites fields
     * when a user is present.
     */
    private void CheckUser() {
        // 清除原先用户数据的显示
        ivBg.setImageResource(0);
        tvEdit.setText("请登陆");
        tvBabyName.setText("");
        tvBabyAge.setText("");
        tvRegion.setVisibility(View.INVISIBLE);
        ivGps.setVisibility(View.INVISIBLE);
        ivBabyHeader.setImageResource(R.drawable.ic_launcher);

        // The title falls back to the mine string and is replaced by the nickname only when a user
        // is found.
        tvTitle.setText(getString(R.string.mine));
        User user = AppXiaoer.getUser(context);
        if (user != null) {
            // 显示有用户登录后的界面
            ivBg.setImageResource(R.drawable.mine_bg);
            tvEdit.setText("编辑");

            tvTitle.setText(user.getNickName());

            // 加载用户头像
            String userHeader = user.getAvatar();
            // With no avatar name no request is made, and the launcher icon set above stays.
            if (userHeader != null) {
                if (bitmapUtil == null) {
                    bitmapUtil = BitmapUtil.getInstance(context);
                }
                // The avatar name is appended to the GET_HEADER_IMG prefix. The handler is built
                // here on the main thread, so the loaded bitmap is delivered back on it.
                bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + userHeader, new ImageHandler(ivBabyHeader), 0);
            }
            // 加载地理位置
            if (user.getArea() != null && user.getArea().getName() != null) {
                tvRegion.setText(user.getArea().getName());
            } else {
                tvRegion.setText("未知地区");
            }
            // Region text and GPS icon are shown both when the area name is known and when the
            // unknown-area text is used.
            tvRegion.setVisibility(View.VISIBLE);
            ivGps.setVisibility(View.VISIBLE);

            // 加载宝宝信息
            if (user.getBabys() != null && user.getBabys().size() != 0) {
                // Only the first baby in the list is shown.
                Baby baby = user.getBabys().get(0);
                // A null first entry leaves both baby fields empty from the reset above.
                if (baby != null) {
                    // Names longer than 9 characters go through StringUtil.subString with limit 9;
                    // a 12-character name takes this branch, while a 9-character one takes the
                    // next. In both branches the age is the month count followed by the months
                    // suffix.
                    if (baby.getName() != null && baby.getName().length() > 9) {
                        String str = StringUtil.subString(baby.getName(), 9);
                        tvBabyName.setText(str);
                        tvBabyAge.setText(baby.getMonth() + "个月");
                    } else if (baby.getName() != null && baby.getName().length() <= 9
                            && !TextUtils.isEmpty(baby.getName())) {
                        tvBabyName.setText(baby.getName());
                        tvBabyAge.setText(baby.getMonth() + "个月");
                    } else {
                        // Reached for a null or empty name; the age text stays empty from the
                        // reset.
                        tvBabyName.setText("未设置宝宝信息");
                    }
                }
            } else {
                tvBabyName.setText("未设置宝宝信息");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        User user = AppXiaoer.getUser(context);
        // The user is fetched again on each tap, so a sign-in or sign-out since the last resume is
        // honoured. The settings button passes this check even when there is no user.
        if (user != null || v.getId() == R.id.ibImageBtn) {// 登录后所做的事
            switch (v.getId()) {
                case R.id.ibImageBtn:
                    intent.setClass(context, AppSetingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tvEdit:
                    intent.setClass(context, CompleteDataActivity.class);
                    intent.putExtra("fromWhere", 1);
                    // Started for a result with request code 0 and a fromWhere of 1.
                    // onActivityResult only calls super, so the edited data appears through
                    // CheckUser when onResume runs.
                    startActivityForResult(intent, 0);
                    break;
                case R.id.rlMyMsg:
                    intent.setClass(context, MessageActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rlMyEvent:
                    intent.setClass(context, MyEventActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rlMyCollect:
                    intent.setClass(context, MyCollectActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rlMyTopic:
                    intent.setClass(context, MyTopicActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rlMyCard:
                    intent.setClass(context, MyCardActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rlMyBaby:
                    intent.setClass(context, MyBabyAcitivity.class);
                    startActivity(intent);
                    break;
            }
        } else {
            if (loginDialog == null) {
                loginDialog = DialogFactroy.getLoginDialog(getActivity(), "请先登录");
            }
            loginDialog.show();
        }
    }

    /**
     * Receives the loaded avatar in msg.obj, casts it to Bitmap, and shows it with corners rounded
     * by RoundCorner at a radius of 10.
     */
    private class ImageHandler extends Handler {
        ImageView imageView;

        public ImageHandler(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bitmap = RoundCorner.toRoundCorner((Bitmap) msg.obj, 10);
            imageView.setImageBitmap(bitmap);
        }
    }
}
