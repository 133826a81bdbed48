/*
 * Recovers a forgotten password either by phone code or by email, chosen by the "get_pwd_type"
 * extra. In phone mode, an 11-character number enables the code button, the server sends a code,
 * and a 4-character code enables reset, which clears the stored user and moves to
 * SetPwdbyPhoneActivity. In mail mode the code row is hidden, the second field takes an email
 * address checked by a regex, and a success reply closes the screen. Each network call runs on its
 * own Thread and posts a Message whose what value picks the branch in MyHandler on the main
 * thread. After a code is sent, UncountThread posts a once-per-second TIMER countdown to the same
 * handler.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPsdActivity extends Activity implements OnClickListener,
        TextWatcher {
    private RelativeLayout rlAuchCode;
    private TextView tvGetPwd, tvText1, tvText2;
    private EditText etPhoneMail, etAuchCode;
    private Button btnAuchCode, btnReset;
    private ImageView ivPhoneMail;
    private Dialog dialog;
    /**
     * Set from the intent; -1 when the extra is missing, in which case neither mode's check in
     * onTextChanged runs and btnReset takes the phone reset path.
     */
    private int type/* 忘记密码的方式 */;
    public static int GET_PWD_BY_PHONE = 0, GET_PWD_BY_MAIL = 1;

    /**
     * Message what codes that route results in MyHandler; TIMER must stay distinct from these
     * three because the handler switches on all four.
     */
    private final int SEND_AUCH_CODE = 1, RESET_PWD = 2, GET_PWD = 3;
    public final int TIMER = 4;

    private MyHandler myHandler;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getpsd);
        type = getIntent().getIntExtra("get_pwd_type", -1);
        context = this;
        findView();
        initData();
        // init must run after findView because it writes the views, and it creates the dialog
        // before any click can show it.
        init();
    }

    private void findView() {
        View rlLoginTop = findViewById(R.id.rlLoginTop);
        tvGetPwd = (TextView) rlLoginTop.findViewById(R.id.tvGetPwd);

        etPhoneMail = (EditText) findViewById(R.id.etPhoneMail);
        etAuchCode = (EditText) findViewById(R.id.etAuchCode);
        btnAuchCode = (Button) findViewById(R.id.btnAuthCode);
        btnReset = (Button) findViewById(R.id.btnReset);
        tvText1 = (TextView) findViewById(R.id.tvText1);
        tvText2 = (TextView) findViewById(R.id.tvText2);
        ivPhoneMail = (ImageView) findViewById(R.id.tvPhoneMail);
        rlAuchCode = (RelativeLayout) findViewById(R.id.rlAuchCode);

        // This lookup searches the whole content view, and its result replaces the one found
        // inside rlLoginTop.
        tvGetPwd = (TextView) findViewById(R.id.tvGetPwd);
    }

    private void initData() {
        myHandler = new MyHandler();
        btnAuchCode.setOnClickListener(this);
        btnReset.setOnClickListener(this);

        // Both fields share one watcher, so every edit in either field runs onTextChanged, which
        // checks both fields.
        etPhoneMail.addTextChangedListener(this);
        etAuchCode.addTextChangedListener(this);

        tvGetPwd.setVisibility(View.VISIBLE);
        // The reset button starts disabled and is only enabled from onTextChanged.
        btnReset.setEnabled(false);
    }

    private void init() {
        if (type == GET_PWD_BY_MAIL) {
            ivPhoneMail.setImageResource(R.drawable.mail);
            // INVISIBLE hides the code row but keeps its space in the layout.
            rlAuchCode.setVisibility(View.INVISIBLE);
            tvText1.setText(R.string.getpsd_text3);
            tvText2.setText(R.string.getpsd_text4);
            // In mail mode the code field is reused as the email field, which is why the mail
            // branches read etAuchCode.
            etAuchCode.setHint(R.string.login_input_mail);
            btnReset.setText(R.string.getpsd);
            tvGetPwd.setText(R.string.getpsd_by_mail);
        }
        // Shared by all three requests; touching outside cannot close it, and MyHandler dismisses
        // it.
        dialog = DialogFactroy.getDialog(context, "发送中请稍后");
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        boolean hasNetwork;
        switch (v.getId()) {
            // 发送验证码
            case R.id.btnAuthCode:
                // Network is checked before each request; without it only a toast is shown and no
                // thread starts.
                hasNetwork = NetworkUtil.checkNetworkInfo(context);
                if (hasNetwork) {
                    // The phone number is read at click time and passed to the thread, which does
                    // not touch the views.
                    GetAuchCodeThread getAuchCodeThread = new GetAuchCodeThread(
                            etPhoneMail.getText().toString());
                    getAuchCodeThread.start();
                    dialog.show();
                } else {
                    ToastUtil.showToast(getString(R.string.no_network), context);
                }
                break;
            case R.id.btnReset:
                hasNetwork = NetworkUtil.checkNetworkInfo(context);
                // In mail mode the reset button requests a password email for the address in
                // etAuchCode; any other type resets by phone with the number and the code.
                if (type == GET_PWD_BY_MAIL) {
                    if (hasNetwork) {
                        // 发送邮箱
                        GetPWDThread getPwdThread = new GetPWDThread(
                                etAuchCode.getText().toString());
                        getPwdThread.start();
                        dialog.show();
                    } else {
                        ToastUtil.showToast(getString(R.string.no_network),
                                context);
                    }
                } else {
                    // 重设密码
                    if (hasNetwork) {
                        ResertPwdThread resertPwdThread = new ResertPwdThread(
                                etPhoneMail.getText().toString(), etAuchCode
                                .getText().toString());
                        resertPwdThread.start();
                        dialog.show();
                    } else {
                        ToastUtil.showToast(getString(R.string.no_network),
                                context);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // In mail mode the reset button is enabled once the address matches; nothing here disables
        // it again.
        if (type == GET_PWD_BY_MAIL) {// 邮箱找回密码
            String eL = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            Pattern p = Pattern.compile(eL);
            Matcher m = p.matcher(etAuchCode.getText().toString());
            boolean b = m.matches();
            System.out.println(etAuchCode.getText().toString());
            System.out.println(b);
            if (b) {
                btnReset.setEnabled(true);
            }

        } else if (type == GET_PWD_BY_PHONE) {// 手机找回密码
            // The code button follows the phone length both ways on every edit: enabled at exactly
            // 11 characters, disabled otherwise.
            if (etPhoneMail.getText().toString().length() == 11)
                btnAuchCode.setEnabled(true);
            else
                btnAuchCode.setEnabled(false);
            // A 4-character code enables reset; shorter or longer input later does not disable it.
            if (etAuchCode.getText().toString().length() == 4)
                btnReset.setEnabled(true);
        }

    }

    /**
     * Sends the phone number and entered code to RESET_PWD and posts the reply tagged RESET_PWD.
     */
    private class ResertPwdThread extends Thread {
        String phone;
        String auchCode;

        public ResertPwdThread(String phone, String auchCode) {
            this.phone = phone;
            this.auchCode = auchCode;
        }

        @Override
        public void run() {
            super.run();
            String result = HttpConnector.resetPwd(phone, auchCode,
                    HttpConnector.RESET_PWD);

            // msg.what tells MyHandler which request this reply belongs to.
            Message msg = new Message();
            msg.obj = result;
            msg.what = RESET_PWD;

            myHandler.sendMessage(msg);
        }
    }

    private class GetAuchCodeThread extends Thread {
        String phone;

        public GetAuchCodeThread(String phone) {
            this.phone = phone;
        }

        @Override
        public void run() {
            super.run();
            // Asks the server to send a code to the phone using the SEND_MSG_TYPE_RES message
            // type.
            String result = HttpConnector.sendAuchCodeMsg(phone,
                    HttpConnector.SEND_CODE_MSG, HttpConnector.SEND_MSG_TYPE_RES);

            Message msg = new Message();
            msg.obj = result;
            msg.what = SEND_AUCH_CODE;

            myHandler.sendMessage(msg);
        }
    }

    /**
     * 用邮箱找回密码线程
     *
     */
    private class GetPWDThread extends Thread {
        String mail;

        public GetPWDThread(String mail) {
            this.mail = mail;
        }

        @Override
        public void run() {
            super.run();
            // Sends the entered address to GET_PWD_BY_MAIL and posts the reply tagged GET_PWD.
            String result = HttpConnector.getPwdByMail(mail,
                    HttpConnector.GET_PWD_BY_MAIL);

            Message msg = new Message();
            msg.obj = result;
            msg.what = GET_PWD;

            myHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the main thread and handles every request reply and each countdown tick.
     */
    private class MyHandler extends Handler {
        int i = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int actionType = msg.what;
            // Runs for every message, TIMER ticks included; dismissing a dialog that is not
            // showing does nothing.
            dialog.dismiss();
            String result = (String) msg.obj;
            switch (actionType) {
                case SEND_AUCH_CODE:
                    JSONObject jsonResult;
                    try {
                        jsonResult = new JSONObject(result);
                        // Code 0 means the code was sent: it starts the countdown and disables the
                        // button; 1 and 3 each show their own toast, and any other code shows
                        // nothing.
                        int code = jsonResult.getInt("code");
                        if (code == 0) {
                            ToastUtil
                                    .showToast(
                                            getString(R.string.getpsd_request_success),
                                            context);
                            // Each successful send starts its own countdown thread.
                            UncountThread uncountThread = new UncountThread();
                            uncountThread.start();
                            btnAuchCode.setEnabled(false);
                        } else if (code == 1) {
                            ToastUtil
                                    .showToast(
                                            getString(R.string.getpsd_request_failedbyservice),
                                            context);
                        } else if (code == 3) {
                            ToastUtil
                                    .showToast(
                                            getString(R.string.getpsd_requset_failedbynumerror),
                                            context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case RESET_PWD:
                    dialog.dismiss();

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int code = jsonObj.getInt("code");
                        // On code 0 the logged-in user is cleared both in memory and in
                        // preferences before the phone number and "fromwhere" = "getpwd" are
                        // passed to SetPwdbyPhoneActivity and this screen finishes.
                        if (code == 0) {
                            ToastUtil.showToast(jsonObj.getString("result"),
                                    context);
                            // 清除用户数据，跳转设置密码页面
                            AppXiaoer.setUser(null);
                            PreferencesUtil.setUser(context, null);
                            Intent intent = new Intent();
                            intent.putExtra("fromwhere", "getpwd");
                            intent.putExtra("phone", etPhoneMail.getText()
                                    .toString());
                            intent.setClass(context, SetPwdbyPhoneActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtil.showToast(jsonObj.getString("result"),
                                    context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_PWD:
                    try {
                        JSONObject objObj = new JSONObject(result);
                        int code = objObj.getInt("code");
                        // The server's "result" text is shown for any code, but only code 0 closes
                        // the screen.
                        ToastUtil.showToast(objObj.getString("result"), context);
                        if (code == 0) {// 邮件发送成功
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case TIMER:
                    // arg1 is the seconds left; ticks from 60 to 1 show the number and keep the
                    // button disabled, and the tick carrying 0 restores the label and enables it.
                    int waitSec = msg.arg1;
                    if (waitSec <= 0) {// 已经过60s
                        btnAuchCode.setText(R.string.getpsd_authcode);
                        btnAuchCode.setEnabled(true);
                    } else {// 正在计时
                        btnAuchCode.setText(waitSec + "");
                        btnAuchCode.setEnabled(false);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    private class UncountThread extends Thread {
        /**
         * Counts the seconds left; alive is never cleared here, so the loop ends by the break
         * below.
         */
        private int waitSec = 60;
        boolean alive = true;

        @Override
        public void run() {
            while (alive) {
                Message msg = myHandler.obtainMessage();
                msg.what = TIMER;
                msg.arg1 = waitSec;
                // Sends 60, 59, … 0, that is 61 ticks about a second apart, so the final tick with
                // 0 is what restores the button.
                myHandler.sendMessage(msg);
                try {
                    // An interrupt is ignored and the countdown just carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                waitSec--;
                // Stops once the value 0 has been sent and waitSec drops to -1.
                if (waitSec < 0) {
                    break;
                }
            }
        }
    }
}
