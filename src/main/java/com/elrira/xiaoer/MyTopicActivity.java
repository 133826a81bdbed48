/*
 * Shows the user's own topics in two switchable tabs: topics they published and topics they
 * collected. Each tab is filled page by page from the server. Background threads fetch a page for
 * the user from AppXiaoer.getUser and post the response text, tagged with a request code, to a
 * handler on the main thread. The handler parses the JSON with Gson, adds one row per item to the
 * matching container and advances that tab's page counter. Pull-down reloads page one and replaces
 * the rows, pull-up appends the next page when the server's end flag allows it, and the collected
 * tab is fetched the first time it is opened.
 */
package com.elrira.xiaoer;

import android.app.Activity;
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
import com.elrira.xiaoer.entity.Pub;
import com.elrira.xiaoer.entity.Topic;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.TimeUtil;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the tabs, the back button and every list row, and as the
 * refresh listener for the pull-to-refresh container.
 */
public class MyTopicActivity extends Activity implements View.OnClickListener,
       PullToRefreshLayout.OnRefreshListener
{
       private Context context;
       private RelativeLayout rlMessageTop;
       private LinearLayout llMyReleaseTopic;//我发布的话题列表
       private LinearLayout llMyCollectTopic;//我收藏的话题列表
       private PullToRefreshLayout refresh_view;
       private MyHandler myHandler;
       private TextView tvMyReleaseTopic;//“我发布的”标签
       private TextView tvMyCollectTopic;//“我收藏的”标签
       private LinearLayout llTab;
       /**
        * Request codes carried in Message.what from the fetch threads to MyHandler. Each code
        * picks which list is parsed, whether rows are replaced or appended, and whether a refresh
        * or load-more is finished.
        */
       private static final int GET_MY_RELEASE_TOPIC = 1;//我发表得到话题
       private static final int GET_MY_COLLECT_TOPIC = 2;//我收藏得到话题
       private static final int MY_RELEASE_TOPIC_ON_REFRESH=3;//我发表话题下拉刷新
       private static final int MY_COLLECT_TOPIC_ON_REFRESH=4;//我收藏话题下拉刷新
       private static final int MY_RELEASE_TOPIC_ON_LOAD=5;//我发表话题上拉加载
       private static final int MY_COLLECT_TOPIC_ON_LOAD=6;//我收藏话题上拉加载
       private RelativeLayout rlBack;
       /**
        * Read once in onCreate; both fetch threads send its id with every request.
        */
       private User user=null;
       /**
        * Next page to request for each tab. It starts at 1, goes up after each successful page and
        * is reset to 1 on pull-down. For example, the first load asks for page 1 and leaves 2, one
        * pull-up asks for page 2 and leaves 3, and a refresh asks for page 1 again and leaves 2.
        */
       private int myReleaseTopicPageNum=1;//我发表的话题页码
       private int myCollectTopicPageNum=1;//我收藏的话题页码
       /**
        * Copied from the server's end field after each successful page. onLoadMore fetches only
        * when it is 1 and finishes at once when it is 0, so before any page arrives a pull-up just
        * finishes.
        */
       private int myReleaseTopicEnd=0;//我发表的话题分页标志，为1时可继续加载
       private int myCollectTopicEnd=0;//我收藏的话题分页标志，为1时可继续加载
       /**
        * Active tab; it starts at 0, which equals MY_RELEASE_TOPIC_TYPE, so the published tab is
        * active first. onRefresh, onLoadMore and the row click all branch on it.
        */
       private int MY_TOPIC_TYPE=0;//我话题的类型
       private int MY_RELEASE_TOPIC_TYPE=0;//我发表的话题
       private int MY_COLLECT_TOPIC_TYPE=1;//我收藏的话题
       /**
        * Last parsed page of each list. myCollectTopics stays null until a collected page is
        * parsed, and that is what makes the collected tab load on its first opening.
        */
       List<Pub> myReleasePubs;//解析后的我发表的话题列表
       List<Topic> myCollectTopics;//解析后的我收藏的话题列表
       @Override
       protected void onCreate(Bundle savedInstanceState)
       {
              super.onCreate(savedInstanceState);
              setContentView(R.layout.activity_message);
              context=this;
              user=AppXiaoer.getUser(context);
              // The handler is created here on the main thread, so handleMessage runs there and
              // may touch views. It must exist before initData starts a thread that posts to it.
              myHandler=new MyHandler();
              // Views are looked up first because initData and initView both use them.
              findView();
              initData();
              initView();
       }

       /**
        * Binds the shared layout's views. The published list sits in the container with id
        * llNotices and the collected list in llQuestionAnswer. The two tab labels reuse the
        * tvPhoneLogin and tvMailLogin ids, which is why onClick switches on those ids.
        */
       private void findView()
       {
              rlMessageTop=(RelativeLayout)findViewById(R.id.rlMessageTop);
              llMyReleaseTopic=(LinearLayout)findViewById(R.id.llNotices);
              llMyCollectTopic=(LinearLayout)findViewById(R.id.llQuestionAnswer);
              refresh_view=(PullToRefreshLayout)findViewById(R.id.refresh_view);
              tvMyReleaseTopic=(TextView)rlMessageTop.findViewById(R.id.tvPhoneLogin);
              tvMyCollectTopic=(TextView)rlMessageTop.findViewById(R.id.tvMailLogin);
              llTab=(LinearLayout)rlMessageTop.findViewById(R.id.llLogin);
              rlBack=(RelativeLayout)rlMessageTop.findViewById(R.id.rlBack);
       }

       /**
        * Loads only the first published page; the collected list waits until its tab is opened.
        */
       private void initData()
       {
              new GetMyReleaseTopicThread(myReleaseTopicPageNum,GET_MY_RELEASE_TOPIC).start();
       }

       private void initView()
       {
              llTab.setVisibility(View.VISIBLE);
              tvMyReleaseTopic.setText("我发布的");
              tvMyCollectTopic.setText("我收藏的");
              // Pull-down and pull-up gestures on this container call back into onRefresh and
              // onLoadMore.
              refresh_view.setOnRefreshListener(this);//加载刷新组件
              tvMyReleaseTopic.setOnClickListener(this);
              tvMyCollectTopic.setOnClickListener(this);
              rlBack.setOnClickListener(this);
       }

       /**
        * Makes the published container visible and appends one row per item in list order. It
        * never clears the container, so callers that replace a page remove the old rows first.
        */
       private void addMyReleasePubViews(List<Pub> pubs)
       {
              llMyReleaseTopic.setVisibility(View.VISIBLE);
              for(Pub pub:pubs)
              {
                     addMyReleaseTopicView(pub);
              }
       }
       
       /**
        * Inflates one row for a published item, tags its clickable part with the Pub, prefixes the
        * title with a category label and shows the time in friendly form.
        */
       private void addMyReleaseTopicView(Pub pub)
       {
              View view=View.inflate(context, R.layout.topic_sort_item,null);
              LinearLayout llTopic=(LinearLayout)view.findViewById(R.id.llTopic);
              TextView tvTitle=(TextView)view.findViewById(R.id.tvContent);
              TextView tvTime=(TextView)view.findViewById(R.id.tvtime);
              ImageView ivLine=(ImageView)view.findViewById(R.id.ivLine);
              ivLine.setVisibility(View.VISIBLE);
              // onClick reads this Pub back to get the id for the detail screen.
              llTopic.setTag(pub);
              llTopic.setOnClickListener(this);
              // cat is compared as text. For example, cat "2" with title T shows 【营养】T, and a
              // value outside "1" to "4" sets no title text, leaving the row as inflated.
              String cat=pub.getCat();
              pub.setGenre(1);
              if(pub.getGenre()==1)
              {
                     if (cat.equals("1"))
                     {
                            tvTitle.setText("【教育】" + pub.getTitle());
                     }
                     else if (cat.equals("2"))
                     {
                            tvTitle.setText("【营养】" + pub.getTitle());
                     }
                     else if (cat.equals("3"))
                     {
                            tvTitle.setText("【入园】" + pub.getTitle());
                     }
                     else if (cat.equals("4"))
                     {
                            tvTitle.setText("【心理】" + pub.getTitle());
                     }
              }else if(pub.getGenre()==2)
              {
                     if (cat.equals("1"))
                     {
                            tvTitle.setText("【未回答】" + pub.getTitle());
                     }
                     else if (cat.equals("2"))
                     {
                            tvTitle.setText("【已回答】" + pub.getTitle());
                     }
                     else if (cat.equals("3"))
                     {
                            tvTitle.setText("【退回】" + pub.getTitle());
                     }
                     else if (cat.equals("4"))
                     {
                            tvTitle.setText("【作废（删除）】" + pub.getTitle());
                     }
              }
              String time=null;
              // The time text must match the year-month-day hour:minute:second pattern. If it does
              // not, the ParseException is only printed and time stays null when it is set on
              // tvTime.
              SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              try
              { 
                     Date date=simpleDateFormat.parse(pub.getTime());
                     time=TimeUtil.friendlyTime(date);
              } catch(ParseException e)
              {    
                     e.printStackTrace();
              }
              tvTime.setText(time);
              // Rows are appended at the end, so pages keep the server's order.
              llMyReleaseTopic.addView(view);
       }
       
       /**
        * Appends a row for each collected topic. Like the published version, it never clears the
        * container, and visibility is left to the tab switch in onClick.
        */
       private void addCollectTopicsViews(List<Topic> topics)
       {
              for(Topic topic:topics)
              {
                     addCollectTopicView(topic);
              }
       }
       
       /**
        * Builds a collected-topic row from the same row layout. It fills in the author name, the
        * author title, the category-prefixed title, the friendly time, and the hot and image
        * markers.
        */
       private void addCollectTopicView(Topic topic)
       {
              
              View v=View.inflate(context, R.layout.topic_sort_item,null);
              LinearLayout llTopic=(LinearLayout)v.findViewById(R.id.llTopic);
              TextView tvUserName=(TextView)v.findViewById(R.id.tvUserName);
              TextView tvTitle=(TextView)v.findViewById(R.id.tvTitle);
              TextView tvtime=(TextView)v.findViewById(R.id.tvtime);
              TextView tvContent=(TextView)v.findViewById(R.id.tvContent);
              ImageView ivHasHot=(ImageView)v.findViewById(R.id.ivHasHot);
              ImageView ivHasImg=(ImageView)v.findViewById(R.id.ivHasImg);
              ImageView ivLine=(ImageView)v.findViewById(R.id.ivLine);
              ivLine.setVisibility(View.VISIBLE);
              String time=null;
              llTopic.setOnClickListener(this);
              // onClick reads this Topic tag back when the collected tab is active.
              llTopic.setTag(topic);
              SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              try
              {
                     Date date=simpleDateFormat.parse(topic.getTime());
                     time=TimeUtil.friendlyTime(date);
              } catch(ParseException e)
              {
                     e.printStackTrace();
              }
              v.setOnClickListener(this);
              tvUserName.setText(topic.getUname());
              String cat=topic.getCat();
              // Same category mapping as the published rows; an unknown cat leaves tvContent as
              // inflated.
              if (cat.equals("1"))
              {
                     tvContent.setText("【教育】" + topic.getTitle());
              }
              else if (cat.equals("2"))
              {
                     tvContent.setText("【营养】" + topic.getTitle());
              }
              else if (cat.equals("3"))
              {
                     tvContent.setText("【入园】" + topic.getTitle());
              }
              else if (cat.equals("4"))
              {
                     tvContent.setText("【心理】" + topic.getTitle());
              }
              tvTitle.setText(topic.getUtitle());
              tvtime.setText(time);
              // Markers are only ever turned on. Each row is freshly inflated, so when the flag is
              // off or the image count is zero or less, the layout's own visibility stays.
              if(topic.isIsrec())
              {
                     ivHasHot.setVisibility(View.VISIBLE);
              }
              if(topic.getImgnum()>0)
              {
                     ivHasImg.setVisibility(View.VISIBLE);
              }
              
              // Appended after existing rows, so load-more pages accumulate on screen.
              llMyCollectTopic.addView(v);
       }
       
       /**
        * Reloads page 1 of the active tab. The counter is reset before the thread is built because
        * the thread copies the page number at construction. The handler then replaces all rows and
        * moves the counter to 2.
        */
       @Override
       public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
       {
              if(MY_TOPIC_TYPE==MY_RELEASE_TOPIC_TYPE)
              {
                     myReleaseTopicPageNum=1;
                     new GetMyReleaseTopicThread(myReleaseTopicPageNum,MY_RELEASE_TOPIC_ON_REFRESH).start();
              }else if(MY_TOPIC_TYPE==MY_COLLECT_TOPIC_TYPE)
              {
                     myCollectTopicPageNum=1;
                     new GetMyCollectTopicThread(myCollectTopicPageNum,MY_COLLECT_TOPIC_ON_REFRESH).start();
              }
       }
       
       /**
        * Requests the current page of the active tab when its end flag is 1. When the flag is 0,
        * it finishes the load at once with status 1, the same status the handler uses for
        * failures.
        */
       @Override
       public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
       {
              if(MY_TOPIC_TYPE==MY_RELEASE_TOPIC_TYPE)
              {
                     if(myReleaseTopicEnd==1)
                     {
                            new GetMyReleaseTopicThread(myReleaseTopicPageNum,MY_RELEASE_TOPIC_ON_LOAD).start();
                     }else if(myReleaseTopicEnd==0)
                     {
                            refresh_view.loadmoreFinish(1);
                     }
              }else if(MY_TOPIC_TYPE==MY_COLLECT_TOPIC_TYPE)
              {
                     if(myCollectTopicEnd==1)
                     {
                            new GetMyCollectTopicThread(myCollectTopicPageNum,MY_COLLECT_TOPIC_ON_LOAD).start();
                     }else if(myCollectTopicEnd==0)
                     {
                            refresh_view.loadmoreFinish(1);
                     }
              }
       }
       
       /**
        * Dispatches by view id to the back button, the two tabs and the list rows. Row clicks
        * reach the llTopic case because each row's llTopic carries this listener.
        */
       @Override
       public void onClick(View v)
       {
              switch(v.getId())
              {
                     case R.id.rlBack://返回键
                            onBackPressed();
                            break;
                     case R.id.tvPhoneLogin://我发布的话题
                            // The switch happens only from the other tab, so tapping the active
                            // tab does nothing. The selected label gets the highlight drawable and
                            // azure text; the other gets no background and white text.
                            if(MY_TOPIC_TYPE==MY_COLLECT_TOPIC_TYPE)
                            {
                                   tvMyReleaseTopic.setBackgroundResource(R.drawable.top_left_selected);
                                   tvMyCollectTopic.setBackgroundResource(0);
                                   tvMyReleaseTopic.setTextColor(getResources().getColor(R.color.azure));
                                   tvMyCollectTopic.setTextColor(getResources().getColor(R.color.white));
                                   llMyReleaseTopic.setVisibility(View.VISIBLE);
                                   llMyCollectTopic.setVisibility(View.GONE);
                                   MY_TOPIC_TYPE=MY_RELEASE_TOPIC_TYPE;
                            }
                            
                            break;
                     case R.id.tvMailLogin://我收藏的话题
                            if(MY_TOPIC_TYPE==MY_RELEASE_TOPIC_TYPE)
                            {
                                   tvMyReleaseTopic.setBackgroundResource(0);
                                   tvMyCollectTopic.setBackgroundResource(R.drawable.top_right_selected);
                                   tvMyReleaseTopic.setTextColor(getResources().getColor(R.color.white));
                                   tvMyCollectTopic.setTextColor(getResources().getColor(R.color.azure));
                                   llMyReleaseTopic.setVisibility(View.GONE);
                                   llMyCollectTopic.setVisibility(View.VISIBLE);
                                   MY_TOPIC_TYPE=MY_COLLECT_TOPIC_TYPE;
                                   // The collected list is fetched only while nothing has been
                                   // parsed yet. A failed first fetch leaves it null, so reopening
                                   // the tab tries again, and later visits reuse the rows already
                                   // built.
                                   if(myCollectTopics==null)
                                   new GetMyCollectTopicThread(myCollectTopicPageNum,GET_MY_COLLECT_TOPIC).start();
                            }                                                                                                              
                            break;
                     case R.id.llTopic://话题详情
                            // The tag type follows the active tab: only that tab's container is
                            // shown, so a clicked row holds a Topic on the collected tab and a Pub
                            // on the published tab. Both open TopicDetailsActivity with the item
                            // id under the key id.
                            if(MY_TOPIC_TYPE==MY_COLLECT_TOPIC_TYPE)
                            {
                                   Topic topic=(Topic)v.getTag();
                                   Intent intent=new Intent();
                                   intent.setClass(context,TopicDetailsActivity.class);
                                   int id=topic.getId();
                                   intent.putExtra("id",id);
                                   startActivity(intent);
                            }else if(MY_TOPIC_TYPE==MY_RELEASE_TOPIC_TYPE)
                            {
                                   Pub pub=(Pub)v.getTag();
                                   Intent intent=new Intent();
                                   intent.setClass(context,TopicDetailsActivity.class);
                                   int id=pub.getId();
                                   intent.putExtra("id",id);
                                   startActivity(intent);
                            }
                            break;
              }
       }

       /**
        * Parses the response text for each request code on the main thread. Every case expects a
        * JSON object with code; on code 0 it holds an object with the page list (pubs or favs) and
        * an end flag. JSON errors are printed, and the refresh and load cases then finish with
        * status 1.
        */
       private class MyHandler extends Handler
       {
              @Override
              public void handleMessage(Message msg)
              {
                     super.handleMessage(msg);
                     JSONObject resultObj=null;
                     // The fetch threads put the response string in msg.obj; text that is not a
                     // JSON object throws JSONException and ends in the catch.
                     String result=(String)msg.obj;
                     switch(msg.what)
                     {
                            case MY_RELEASE_TOPIC_ON_REFRESH:
                                   try
                                   {
                                          resultObj=new JSONObject(result);
                                          int code=resultObj.getInt("code");
                                          if(code==0)
                                          {
                                                 //pubs end
                                                 String objStr=resultObj.getString("object");
                                                 // object is read as text and parsed again. getString
                                                 // returns a nested object's JSON text, so this works
                                                 // whether the server nests the object or sends it as
                                                 // a string.
                                                 JSONObject objObj=new JSONObject(objStr);
                                                 String pubsStr=objObj.getString("pubs");
                                                 Gson gson=new Gson();
                                                 // The anonymous TypeToken keeps the List<Pub>
                                                 // element type that erasure would otherwise lose, so
                                                 // Gson builds Pub objects.
                                                 myReleasePubs=gson.fromJson(pubsStr,new TypeToken<List<Pub>>(){}.getType());
                                                 myReleaseTopicEnd=objObj.getInt("end");
                                                 // A refresh replaces the list, so the old rows go
                                                 // before page 1 is added.
                                                 llMyReleaseTopic.removeAllViews();
                                                 addMyReleasePubViews(myReleasePubs);
                                                 // Page 1 was just shown, so the next pull-up asks
                                                 // for page 2.
                                                 myReleaseTopicPageNum++;
                                                 // Status 0 on success; a non-zero code or bad JSON
                                                 // finishes with 1, so the refresh indicator stops
                                                 // either way.
                                                 refresh_view.refreshFinish(0);
                                          }else
                                          {
                                                 refresh_view.refreshFinish(1);
                                          }
                                   } catch(JSONException e)
                                   {
                                          refresh_view.refreshFinish(1);
                                          e.printStackTrace();
                                   }
                                   break;
                            case MY_COLLECT_TOPIC_ON_REFRESH:
                                   try
                                   {
                                          resultObj=new JSONObject(result);
                                          int code=resultObj.getInt("code");
                                          if(code==0)
                                          {
                                                //favs end
                                                 String objStr=resultObj.getString("object");
                                                 JSONObject objObj=new JSONObject(objStr);
                                                 String favsStr=objObj.getString("favs");
                                                 Gson gson=new Gson();
                                                 myCollectTopics=gson.fromJson(favsStr,new TypeToken<List<Topic>>(){}.getType());
                                                 myCollectTopicEnd=objObj.getInt("end");
                                                 // Same replace-then-add as the published refresh,
                                                 // using favs and the collected container.
                                                 llMyCollectTopic.removeAllViews();
                                                 addCollectTopicsViews(myCollectTopics);
                                                 myCollectTopicPageNum++;
                                                 refresh_view.refreshFinish(0);
                                          }else
                                          {
                                                 refresh_view.refreshFinish(1);
                                          }
                                   } catch(JSONException e)
                                   {
                                          e.printStackTrace();
                                          refresh_view.refreshFinish(1);
                                   }
                                   break;
                            case MY_RELEASE_TOPIC_ON_LOAD:
                                   
                                   try
                                   {
                                          resultObj=new JSONObject(result);
                                          int code=resultObj.getInt("code");
                                          if(code==0)
                                          {
                                               //pubs end
                                                 String objStr=resultObj.getString("object");
                                                 JSONObject objObj=new JSONObject(objStr);
                                                 String pubsStr=objObj.getString("pubs");
                                                 Gson gson=new Gson();
                                                 // A load-more page is kept in a local list and
                                                 // appended after the existing rows, while
                                                 // myReleasePubs still holds the page parsed earlier.
                                                 List<Pub> myReleaseNewPubs=gson.fromJson(pubsStr,new TypeToken<List<Pub>>(){}.getType());
                                                 myReleaseTopicEnd=objObj.getInt("end");
                                                 addMyReleasePubViews(myReleaseNewPubs);
                                                 myReleaseTopicPageNum++;
                                                 refresh_view.loadmoreFinish(0);
                                          }else
                                          {
                                                 refresh_view.loadmoreFinish(1);
                                          }
                                                                                        
                                   } catch(JSONException e)
                                   {
                                          refresh_view.loadmoreFinish(1);
                                          e.printStackTrace();
                                   }
                                   break;
                            case MY_COLLECT_TOPIC_ON_LOAD:
                                   try
                                   {
                                          resultObj=new JSONObject(result);
                                          int code=resultObj.getInt("code");
                                          if(code==0)
                                          {
                                                 //favs end
                                                 String objStr=resultObj.getString("object");
                                                 JSONObject objObj=new JSONObject(objStr);
                                                 String favsStr=objObj.getString("favs");
                                                 Gson gson=new Gson();
                                                 // Here the field is overwritten with just the new
                                                 // page before it is appended, while the rows on
                                                 // screen keep every page.
                                                 myCollectTopics=gson.fromJson(favsStr,new TypeToken<List<Topic>>(){}.getType());
                                                 myCollectTopicEnd=objObj.getInt("end");
                                                 addCollectTopicsViews(myCollectTopics);
                                                 myCollectTopicPageNum++;
                                                 refresh_view.loadmoreFinish(0);
                                          }else
                                          {
                                                 refresh_view.loadmoreFinish(1);
                                          }
                                   } catch(JSONException e)
                                   {
                                          e.printStackTrace();
                                          refresh_view.loadmoreFinish(1);
                                   }
                                   break;
                            // First published load: it parses like a refresh but has no rows to
                            // clear and nothing to finish, and a non-zero code leaves the list
                            // unchanged.
                            case GET_MY_RELEASE_TOPIC:
                                   
                                   try
                                   {
                                          resultObj=new JSONObject(result);
                                          int code=resultObj.getInt("code");
                                          if(code==0)
                                          {
                                                 //pubs end
                                                 String objStr=resultObj.getString("object");
                                                 JSONObject objObj=new JSONObject(objStr);
                                                 String pubsStr=objObj.getString("pubs");
                                                 Gson gson=new Gson();
                                                 myReleasePubs=gson.fromJson(pubsStr,new TypeToken<List<Pub>>(){}.getType());
                                                 myReleaseTopicEnd=objObj.getInt("end");
                                                 addMyReleasePubViews(myReleasePubs);
                                                 myReleaseTopicPageNum++;
                                          }                                                                           
                                   } catch(JSONException e)
                                   {
                                          e.printStackTrace();
                                   }
                                   break;
                            // First opening of the collected tab. On success myCollectTopics
                            // becomes non-null, which stops onClick from fetching again.
                            case GET_MY_COLLECT_TOPIC:
                                          try
                                          {
                                                 resultObj=new JSONObject(result);
                                                 int code=resultObj.getInt("code");
                                                 if(code==0)
                                                 {

                                                        //favs end
                                                        String objStr=resultObj.getString("object");
                                                        JSONObject objObj=new JSONObject(objStr);
                                                        String favsStr=objObj.getString("favs");
                                                        Gson gson=new Gson();
                                                        myCollectTopics=gson.fromJson(favsStr,new TypeToken<List<Topic>>(){}.getType());
                                                        myCollectTopicEnd=objObj.getInt("end");
                                                        addCollectTopicsViews(myCollectTopics);
                                                        myCollectTopicPageNum++;
                                                  }
                                             } catch(JSONException e)
                                             {
                                                    e.printStackTrace();
                                             }
                                          break;
                            
                     }
              }
       }

       /**
        * Fetches one page of the user's collected topics off the main thread, because
        * HttpConnector returns the response text directly from the call. It then posts the text
        * with the given request code to myHandler.
        */
       private class GetMyCollectTopicThread extends Thread
       {
              /**
               * The page and request code are fixed at construction, so later changes to the
               * activity's counters do not affect a running request.
               */
              int pagenum;
              int what;
              public GetMyCollectTopicThread(int pagenum,int what)
              {
                     this.pagenum=pagenum;
                     this.what=what;
              }
              @Override
              public void run()
              {
                     super.run();
                     // The page number and user id are sent as strings.
                     String result=HttpConnector.getMyCollectTopics(pagenum+"", String.valueOf(user.getId()),HttpConnector.GET_MY_COLLECT_TOPIC);
                     // obtainMessage takes a Message from the pool that is already targeted at
                     // myHandler.
                     Message msg=myHandler.obtainMessage();
                     msg.what=what;
                     msg.obj=result;
                     myHandler.sendMessage(msg);
              }
       }

       /**
        * Same pattern for the published list; initData, onRefresh and onLoadMore start it.
        */
       private class GetMyReleaseTopicThread extends Thread
       {
              int pagenum;
              int what;
              public GetMyReleaseTopicThread(int pagenum,int what)
              {
                     this.pagenum=pagenum;
                     this.what=what;
              }
              @Override
              public void run()
              {
                     super.run();
                     String result=HttpConnector.getMyReleaseTopics(pagenum+"", String.valueOf(user.getId()),HttpConnector.GET_MY_RELEASE_TOPIC);
                     Message msg=myHandler.obtainMessage();
                     msg.what=what;
                     msg.obj=result;
                     myHandler.sendMessage(msg);
              }
       }
}
