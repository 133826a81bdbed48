/*
 * Shows one question and, when there is one, an expert's answer, for the question id passed in the
 * launching intent. onCreate binds the views, then initData shows a loading dialog and starts
 * GetQusDetailsThread to fetch the detail JSON off the main thread. The thread posts the raw
 * string to MyHandler, which runs on the main thread, dismisses the dialog, parses the required
 * "question" and optional "answer" objects with Gson and hands both to initView. Images from
 * either part are laid out in rows of imageLineNum thumbnails, and tapping one opens
 * ImagePagerActivity at that image's index. Tapping the expert's avatar opens
 * ExpertDetailsActivity.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.Answer;
import com.elrira.xiaoer.entity.Question;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.TimeUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专家问答详情
 *
 */
public class ExpertQusDetailsActivity extends Activity implements
        OnClickListener {
    private Context context;
    private RelativeLayout rlBack, rlExpertQusTop/* 包含父级布局上的title的布局 */;
    private TextView tvTitle/* title */, tvExpertName/* 专家名字 */,
            tvExpertTitle/* 专家头衔 */, tvExpertTime/* 专家时间状态 */,
            tvExpertContent/* 专家回复内容 */, tvUserName/* 用户名字 */,
            tvUserQusTitle/* 用户提问的标题 */, tvUserQusContent/* 用户提问的内容 */,
            tvUserTime/* 用户问题提出的时间 */;
    private ImageView ivExpertHead;
    private LinearLayout llExpertAnswer/* 专家回答布局 */, llExpertImageContent/* 专家回答图片布局 */,
            llUserQusImageContent/* 用户提问图片布局 */;
    private Dialog loadingDialog;
    private MyHandler myHandler;
    /**
     * id is the question id sent to the server; imageLineNum is how many thumbnails go in each row
     * of both image grids.
     */
    private int id/* 问题的id */, imageLineNum = 3;
    private BitmapUtil bitmapUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_qus);
        context = this;
        // Falls back to -1 when the intent carries no "id" extra, and that value is still sent to
        // the server.
        id = getIntent().getIntExtra("id", -1);
        loadingDialog = DialogFactroy.getDialog(context);
        // findView must run before initData, because initData writes tvTitle and the fetched
        // result is written into these views.
        findView();
        initData();
        rlBack.setOnClickListener(this);
    }

    private void findView() {
        llExpertAnswer = (LinearLayout) findViewById(R.id.llExpertAnswer);
        llExpertImageContent = (LinearLayout) findViewById(R.id.llExpertImageContent);
        llUserQusImageContent = (LinearLayout) findViewById(R.id.llUserQusImageContent);
        rlExpertQusTop = (RelativeLayout) findViewById(R.id.rlExpertQusTop);
        // The title TextView is looked up inside the top bar layout under the id tvGetPwd, not in
        // the whole content view.
        tvTitle = (TextView) rlExpertQusTop.findViewById(R.id.tvGetPwd);
        ivExpertHead = (ImageView) findViewById(R.id.ivExpertHead);
        tvExpertName = (TextView) findViewById(R.id.tvExpertName);
        tvExpertTitle = (TextView) findViewById(R.id.tvExpertTitle);
        tvExpertTime = (TextView) findViewById(R.id.tvExpertTime);
        tvExpertContent = (TextView) findViewById(R.id.tvExpertContent);
        tvUserQusTitle = (TextView) findViewById(R.id.tvUserQusTitle);
        tvUserQusContent = (TextView) findViewById(R.id.tvUserQusContent);
        tvUserTime = (TextView) findViewById(R.id.tvUserTime);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        rlBack = (RelativeLayout) rlExpertQusTop.findViewById(R.id.rlBack);

    }

    private void initData() {
        // The handler is created on the main thread so its messages are handled there, and it must
        // exist before the thread starts because the thread reads myHandler.
        myHandler = new MyHandler();
        bitmapUtil = BitmapUtil.getInstance(context);
        tvTitle.setText("问答详情");
        tvTitle.setVisibility(View.VISIBLE);

        // 创建一个子线程，用于和服务器交互获取后台数据
        loadingDialog.show();
        // The dialog is shown before the thread starts and is closed by MyHandler when the result
        // arrives.
        GetQusDetailsThread getQusDetailsThread = new GetQusDetailsThread();
        getQusDetailsThread.start();

    }

    private void initView(Question question, Answer answer) {
        addQuestionView(question);
        addAnswerView(answer);
    }

    private void addQuestionView(Question question) {
        tvUserQusTitle.setText(question.getTitle());
        tvUserQusContent.setText(question.getContent());
        // The uid is turned into a string so it can be compared with the stored user id; the
        // "name's question" label is only set when someone else asked, otherwise it keeps the
        // layout text.
        String userId = AppXiaoer.getUserId(context), thisId = question
                .getUid()
                + "";
        if (!userId.equals(thisId)) {
            tvUserName.setText(question.getUname() + "的提问:");
        }
        // 计算一下时间
        String userTime = null;
        // Server times are expected as "yyyy-MM-dd HH:mm:ss"; if parsing throws, userTime stays
        // null and null is what gets set.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = dateFormat.parse(question.getTime());
            userTime = TimeUtil.friendlyTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tvUserTime.setText(userTime);

        // 添加图片
        if (question.getImgs().size() > 0)
            addQuestionImage(question);
    }

    private void addAnswerView(final Answer answer) {
        // 如果answer不为空则显示
        if (answer != null) {
            // The answer section is only made visible when the server sent an "answer" object;
            // with no answer it keeps its layout visibility.
            llExpertAnswer.setVisibility(View.VISIBLE);
            // 头像
            bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + answer.getAvatar(),
                    new ImageHandler(ivExpertHead), 0);
            // The avatar loads through ImageHandler so it is rounded before display.
            tvExpertName.setText(answer.getName());
            tvExpertTitle.setText(answer.getTitle());
            // 计算一下时间
            String expertTime = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = dateFormat.parse(answer.getTime());
                expertTime = TimeUtil.friendlyTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tvExpertTime.setText(expertTime);

            // The listener holds the final answer and passes answer.getId() as the "expertId"
            // extra.
            ivExpertHead.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {// 进入专家详情界面
                    Intent intent = new Intent();
                    intent.setClass(context, ExpertDetailsActivity.class);
                    intent.putExtra("expertId", answer.getId());
                    startActivity(intent);
                }
            });

            tvExpertContent.setText(answer.getContent());
            // Image rows are only built when the answer has at least one image.
            if (answer.getImgs().size() > 0)
                addAnswerImage(answer);
        }
    }

    /**
     * 向提问图片布局中添加图片
     *
     * @param question
     */
    private void addQuestionImage(Question question) {
        // One listener is shared by all thumbnails; it learns which was tapped from the view tag.
        QuestionClockLinstenser listener = new QuestionClockLinstenser(question);

        // 创建显示图片的view集合
        ArrayList<View> views = new ArrayList<View>();
        // 把所有的图片添加到views中
        for (int i = 0; i < question.getImgs().size(); i++) {
            // 填充ImageView
            View view = View.inflate(context, R.layout.image_item, null);
            // 找到imageView
            ImageView ivTopicImage = (ImageView) view
                    .findViewById(R.id.ivTopicImage);
            // Each thumbnail URL is GET_HEADER_IMG_MIDDLE followed by the image path from the
            // question.
            bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE
                    + question.getImgs().get(i), ivTopicImage);
            view.setOnClickListener(listener);
            // The tag is the image's position in getImgs(), which the listener reads back as an
            // Integer.
            view.setTag(i);
            views.add(view);
        }

        // 按每行imageLineNum张图片分行，动态添加到llUserQusImageContent布局中
        int count = 0;
        // Float division keeps the remainder before ceil: 7 images / 3 gives 2.33, so 3 rows,
        // where integer division would give 2 and drop the last image.
        double lines = Math.ceil(question.getImgs().size() / (float) imageLineNum);
        for (int i = 0; i < lines; i++) {
            LinearLayout llLine = new LinearLayout(context);
            // (lines - 1) * imageLineNum is the index of the first view in the last row, so every
            // earlier row takes a full imageLineNum views; with 7 images, rows starting at count 0
            // and 3 take 3 each, and the row starting at 6 goes to the else branch.
            if (count < (lines - 1) * imageLineNum) {
                for (int j = 0; j < imageLineNum; j++) {
                    llLine.addView(views.get(count));
                    count++;
                }
            } else {
                // Whatever is left goes in the last row, 1 to imageLineNum views; in the 7-image
                // example that is 7 - 6 = 1.
                int remainImgs = question.getImgs().size() - count;
                for (int j = 0; j < remainImgs; j++) {
                    llLine.addView(views.get(count));
                    count++;
                }
            }
            // Each row is a new horizontal LinearLayout added in order under the question's image
            // area.
            llUserQusImageContent.addView(llLine);
        }
    }

    /**
     * 向回答图片布局中添加图片
     *
     * @param answer
     */
    private void addAnswerImage(Answer answer) {
        // Same grid building as addQuestionImage, but over the answer's images and into
        // llExpertImageContent.
        AnswerClickLinstenser listenser = new AnswerClickLinstenser(answer);

        // 创建显示图片的view集合
        ArrayList<View> views = new ArrayList<View>();
        // 把所有的图片添加到views中
        for (int i = 0; i < answer.getImgs().size(); i++) {
            // 填充ImageView
            View view = View.inflate(context, R.layout.image_item, null);
            // 找到imageView
            ImageView ivTopicImage = (ImageView) view
                    .findViewById(R.id.ivTopicImage);
            bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE
                    + answer.getImgs().get(i), ivTopicImage);
            view.setOnClickListener(listenser);
            view.setTag(i);
            views.add(view);
        }

        // 按每行imageLineNum张图片分行，动态添加到llExpertImageContent布局中
        int count = 0;
        // Same row count as the question grid: ceil(image count / imageLineNum).
        double lines = Math.ceil(answer.getImgs().size() / (float) imageLineNum);
        for (int i = 0; i < lines; i++) {
            LinearLayout llLine = new LinearLayout(context);
            // Rows before the last take full imageLineNum views; the last takes the remainder
            // computed below.
            if (count < (lines - 1) * imageLineNum) {
                for (int j = 0; j < imageLineNum; j++) {
                    llLine.addView(views.get(count));
                    count++;
                }
            } else {
                int remainImgs = answer.getImgs().size() - count;
                for (int j = 0; j < remainImgs; j++) {
                    llLine.addView(views.get(count));
                    count++;
                }
            }
            llExpertImageContent.addView(llLine);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back row in the title bar is registered with this listener, so other ids fall
        // through.
        switch (v.getId()) {
            case R.id.rlBack:
                this.onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Receives a loaded Bitmap in msg.obj from bitmapUtil and shows it, rounded, in the given
     * ImageView; only the expert avatar uses it.
     */
    private class ImageHandler extends Handler {
        ImageView imageView;

        ImageHandler(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bitmap = (Bitmap) msg.obj;
            // RoundCorner turns the bitmap into its round form before it is set.
            bitmap = RoundCorner.toRoundBitmap(bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Handles the one result message from GetQusDetailsThread on the main thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = (String) msg.obj;
            // Closes the loading dialog whether or not the response parses.
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
            try {
                JSONObject jsonResult = new JSONObject(result);
                Answer answer = null;
                // "answer" is optional and answer stays null without it; a missing "question" key
                // throws JSONException and shows the load_no toast instead of any content.
                if (jsonResult.has("answer")) {
                    String answerStr = jsonResult.getString("answer");
                    answer = new Gson().fromJson(answerStr, Answer.class);
                }
                String questionStr = jsonResult.getString("question");
                Question question = new Gson().fromJson(questionStr,
                        Question.class);
                // Both entities are set into the views only after both have parsed.
                initView(question, answer);
            } catch (JSONException e) {
                e.printStackTrace();
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                ToastUtil.showToast(getResources().getString(R.string.load_no),
                        context);
            }

        }
    }

    /**
     * 开启异步请求服务器线程，取得专家问答详情数据
     *
     */
    private class GetQusDetailsThread extends Thread {
        @Override
        public void run() {
            super.run();
            // When no user is logged in, the request is sent with an empty user id.
            User user = AppXiaoer.getUser(context);
            String result;
            if (user != null)
                result = HttpConnector.getQusDetail(id + "", user.getId(),
                        HttpConnector.GET_QUS_DETAIL);
            else
                result = HttpConnector.getQusDetail(id + "", "",
                        HttpConnector.GET_QUS_DETAIL);

            // obtainMessage ties the message to myHandler, so sendMessage delivers the result on
            // the main thread where the views can be changed.
            Message msg = myHandler.obtainMessage();
            msg.obj = result;
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Opens the image pager for the question's images, starting at the tapped thumbnail.
     */
    private class QuestionClockLinstenser implements OnClickListener {
        Question question;

        public QuestionClockLinstenser(Question question) {
            this.question = question;
        }

        @Override
        public void onClick(View v) {
            List<String> images = question.getImgs();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The cast needs the list from getImgs() to be Serializable, otherwise it throws
            // ClassCastException on tap.
            bundle.putSerializable("images", (Serializable) images);
            // The index comes from the tag set when the thumbnail was built, so it always points
            // into the same list.
            bundle.putInt("image_index", (Integer) v.getTag());
            intent.putExtras(bundle);
            intent.setClass(context, ImagePagerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 回答处的图片点击监听
     *
     */
    private class AnswerClickLinstenser implements OnClickListener {
        /**
         * The answer whose image list is sent to the pager; works the same way as the question
         * listener.
         */
        Answer answer;

        public AnswerClickLinstenser(Answer answer) {
            this.answer = answer;
        }

        @Override
        public void onClick(View v) {
            List<String> images = answer.getImgs();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("images", (Serializable) images);
            bundle.putInt("image_index", (Integer) v.getTag());
            intent.putExtras(bundle);
            intent.setClass(context, ImagePagerActivity.class);
            startActivity(intent);
        }
    }

}
