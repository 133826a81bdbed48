/*
 * Wraps the app's server API as blocking static calls that return the raw reply text. Most request
 * methods fill a HashMap; paramsParseString turns it into a URL-encoded form string,
 * getHttpBufferedReader POSTs that string and returns a reader only for an HTTP 200 reply, and
 * readBuffer joins the reply's lines. Image uploads instead put their parameters in the query
 * string, open the POST through getHttpURLConnection and stream one multipart file part. Errors
 * before the reply is read are printed and, like a non-200 reply, reach callers only as an empty
 * string. getHttpBufferedReader also changes a JVM-wide keep-alive property.
 */
package com.elrira.xiaoer.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so the class is used without instances, and each request opens its own
 * new HttpURLConnection rather than sharing one.
 */
public class HttpConnector {

	/**
	 * Charset name used to URL-encode values in both paramsParseString overloads and to decode
	 * upload replies; getHttpBufferedReader writes the body and decodes its reply with its own
	 * "utf8" literal instead.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Common prefix of the endpoints below; each endpoint string repeats it in full rather than
	 * being built from this constant.
	 */
	public static final String DOMAIN_NAME = "http://app-server.example:801/api";
	/**
	 * Most endpoints end with '?', but getHttpBufferedReader sends parameters in the POST body and
	 * never appends to the URL, so for those calls the query string stays empty; only the upload
	 * helpers append encoded parameters after the '?'.
	 */
	public static final String GET_MAIN_DATA = "http://app-server.example:801/api/index/userinfos?";
	public static final String USER_LOGIN = "http://app-server.example:801/api/user/login?";
	public static final String GET_USER_DATA = "http://app-server.example:801/api/user/sync?";
	/**
	 * Target of uploadPic, which appends the encoded userid after the '?'; DATA_BABY_HEADER below
	 * is the matching target of uploadBabyPic.
	 */
	public static final String DATA_USER_HEADER = "http://app-server.example:801/api/user/avatar?";
	public static final String DATA_BABY_HEADER = "http://app-server.example:801/api/user/bbavatar?";
	public static final String SEND_CODE_MSG = "http://app-server.example:801/api/user/msg/code?";
	public static final String RESET_PWD = "http://app-server.example:801/api/user/check/msgcode?";
	public static final String GET_PWD_BY_MAIL = "http://app-server.example:801/api/user/password/email/prereset?";
	public static final String RESET_NEW_PWD = "http://app-server.example:801/api/user/password/reset?";
	public static final String CHECK_OUT_MAIL = "http://app-server.example:801/api/user/check/email?";
	public static final String REGISTER_BY_PHONE = "http://app-server.example:801/api/user/reg/phone?";
	public static final String REGISTER_BY_MAIL = "http://app-server.example:801/api/user/reg/email?";
	public static final String GET_ALL_PROVINCE = "http://app-server.example:801/api/common/area/root?";
	public static final String GET_SECOND_REGION = "http://app-server.example:801/api/common/area/node?";
	public static final String COMPLETE_DATA = "http://app-server.example:801/api/user/edit?";
	public static final String GET_TITLE = "http://app-server.example:801/api/index/info/tab?";
	public static final String GET_INFORMATIONS = "http://app-server.example:801/api/index/info/list?";
	/**
	 * Unlike most endpoints this one, GET_HOT_TOPIC and GET_EXPERTQA_TOPIC have no trailing '?',
	 * which changes nothing for getHttpBufferedReader because it uses the URL exactly as given.
	 */
	public static final String GET_BANNER = "http://app-server.example:801/api/index/banner";
	public static final String GET_EXPERTS = "http://app-server.example:801/api/index/expert?";
	/**
	 * GET_EXPERT_TOPIC and GET_MY_RELEASE_TOPIC point at the same path.
	 */
	public static final String GET_EXPERT_TOPIC = "http://app-server.example:801/api/topic/mypub?";
	public static final String GET_EVENTS = "http://app-server.example:801/api/index/activity/all?";
	public static final String GET_HIS_EVENTS = "http://app-server.example:801/api/index/activity/his?";
	/**
	 * Used directly by ApplyBindingNursers, which takes no url argument.
	 */
	public static final String APPLY_BINDING_NURSER = "http://app-server.example:801/api/eva/bindnurser?";
	public static final String GET_EVENT_DETAILS = "http://app-server.example:801/api/activity/detail?";
	public static final String GET_HOT_TOPIC = "http://app-server.example:801/api/topic/hot";
	public static final String GET_EXPERTQA_TOPIC = "http://app-server.example:801/api/qa/hot";
	public static final String EVENT_APPLY = "http://app-server.example:801/api/activity/reg?";
	public static final String GET_ALL_TOPIC = "http://app-server.example:801/api/topic/all?";
	public static final String GET_ALL_EXPERT_QUESTION = "http://app-server.example:801/api/qa/publist?";
	public static final String GET_TOPIC_BY_SORT = "http://app-server.example:801/api/topic/cat?";
	public static final String GET_MY_QUESTIONS = "http://app-server.example:801/api/qa/answers?";
	public static final String SEND_COMMENT = "http://app-server.example:801/api/comment/commit?";
	public static final String GET_COMMENTS = "http://app-server.example:801/api/comment/list?";
	public static final String COLLECT_TOPIC = "http://app-server.example:801/api/topic/fav?";
	public static final String CANCLE_COLLECT_TOPIC = "http://app-server.example:801/api/topic/unfav?";
	public static final String DELETE_TOPIC = "http://app-server.example:801/api/topic/del?";
	public static final String COLLECT_INFORMATION = "http://app-server.example:801/api/info/fav?";
	public static final String CANCEL_COLLECT_INFORMATION = "http://app-server.example:801/api/info/unfav?";
	public static final String WHETHER_COLLECT_INFORMATION = "http://app-server.example:801/api/info/faved?";
	public static final String GET_TOPICDETAILS = "http://app-server.example:801/api/topic/detail?";
	public static final String GET_NOTICE = "http://app-server.example:801/api/notice/list?";
	public static final String GET_QUS_DETAIL = "http://app-server.example:801/api/qa/detail?";
	public static final String SEND_QUESTION = "http://app-server.example:801/api/qa/ask?";
	public static final String SEND_TOPIC = "http://app-server.example:801/api/topic/send?";
	public static final String GET_EXPERT = "http://app-server.example:801/api/expert/detail?";
	public static final String GET_MY_REG_EVENT = "http://app-server.example:801/api/activity/myreg?";
	public static final String GET_MY_RELEASE_TOPIC = "http://app-server.example:801/api/topic/mypub?";
	public static final String GET_MY_COLLECT_TOPIC = "http://app-server.example:801/api/topic/myfav?";
	public static final String GET_MY_COLLECT_INFORMATION = "http://app-server.example:801/api/info/myfav?";
	public static final String GET_MY_COLLECT_EXPERT = "http://app-server.example:801/api/expert/myfav?";
	public static final String GET_MY_CARDS = "http://app-server.example:801/api/cp/list?";
	public static final String CANCEL_COLLECT_EXPERT = "http://app-server.example:801/api/expert/unfav?";
	public static final String GET_MY_COLLECT_EVENT = "http://app-server.example:801/api/activity/myfav?";
	public static final String COLLECT_EVENT = "http://app-server.example:801/api/activity/fav?";
	public static final String CANCEL_COLLECT_EVENT = "http://app-server.example:801/api/activity/unfav?";
	public static final String COLLECT_EXPERT = "http://app-server.example:801/api/expert/fav?";
	public static final String SAVE_BABY_DATA = "http://app-server.example:801/api/baby/save?";
	public static final String GET_CARD = "http://app-server.example:801/api/cp/receive?";
	/**
	 * The evaluation endpoints from here to GET_NURSER_LIST_INFO are fixed inside their methods
	 * instead of being passed in by the caller.
	 */
	public static final String GET_EVALUATION_INFO = "http://app-server.example:801/api/eva/baby?";
	public static final String GET_TOY_INFO = "http://app-server.example:801/api/eva/tool?";
	public static final String GET_HOSTORY_ITEM_INFO = "http://app-server.example:801/api/eva/history?";
	public static final String GET_HOSTORY_DETAIL_INFO = "http://app-server.example:801/api/eva/stage/history?";
	public static final String GET_NURSER_LIST_INFO = "http://app-server.example:801/api/eva/nursers?";
	/**
	 * Ends with "id=" so a caller appends the id directly to the string; no method in this class
	 * URL-encodes such an appended value. INFORMAITON_URL follows the same pattern.
	 */
	public static final String GET_MY_CARD_DEATILS = "http://app-server.example:801/api/cp/detail?id=";
	public static final String GET_TRAIN = "http://app-server.example:801/api/index/train?";
	/**
	 * These three paths end with '/' so a name can be appended as the last path segment; SIX_TRAIN
	 * and SHARE_URL end the same way.
	 */
	public static final String GET_HEADER_IMG = "http://app-server.example:801/api/upload/";
	public static final String GET_HEADER_IMG_MIDDLE = "http://app-server.example:801/api/upload/middle/";
	public static final String GET_HEADER_IMG_SMALL = "http://app-server.example:801/api/upload/small/";
	/**
	 * Target of the private uploadTopicImage(Map, File), which appends the encoded index after the
	 * '?'.
	 */
	public static final String UP_LOAD_TOPIC_IMAGE = "http://app-server.example:801/api/topic/img?";
	public static final String CP_RECEIVE_ADD_INFO = "http://app-server.example:801/api/cp/receive/addinfo?";
	public static final String ACTIVITYS_ADD_INFO = "http://app-server.example:801/api/activity/reg/addinfo?";
	public static final String SIX_TRAIN = "http://app-server.example:801/api/train/cat/";
	public static final String USER_THIRD_LOGIN = "http://app-server.example:801/api/third/login?";
	public static final String NOTICE_DETAILS = "http://app-server.example:801/api/notice/detail?";
	public static final String GET_ALL_MY_QUESTIONS = "http://app-server.example:801/api/qa/asklist?";
	public static final String INFORMAITON_URL = "http://app-server.example:801/api/info/detail?id=";
	public static final String SHARE_URL = "http://app-server.example:801/api/share/";

	// 用于发送短信验证
	public static final int SEND_MSG_TYPE_REG = 0;
	/**
	 * These two codes are sent as the "type" parameter of sendAuchCodeMsg; checkoutCode hardcodes
	 * "0" and resetPwd hardcodes "1", the same values written as text, so changing a constant here
	 * does not change those two methods.
	 */
	public static final int SEND_MSG_TYPE_RES = 1;
	// 链接超时时间
	public static final int TIME_OUT = 60 * 1000;

	public static final int DOWNLOAD_BUFFER_SIZE = 16 * 1024; // 16k

	/**
	 * 8 * 1024 = 8192 bytes, the most each upload helper reads from the image file per loop; a
	 * 20000-byte file therefore takes at least three reads and writes, for example 8192, 8192 and
	 * 3616 bytes.
	 */
	public static final int UPLOAD_BUFFER_SIZE = 8 * 1024;

	// 资讯类型
	public static final int INFORMATION_RECIPE = 1;
	public static final int INFORMAITON_REAR = 2;
	public static final int INFROMAITON_EVALUATION = 3;
	public static final int INFROMATION_ATTENTION = 5;
	public static final int INFROMATION_CUSTOM = 6;

	/**
	 * Configures a POST connection for the upload helpers: 60000 ms connect timeout from TIME_OUT,
	 * output and input enabled, caches off. openConnection does not connect yet, so these settings
	 * apply when the caller first writes. Returns null if the URL cannot be parsed or opened; the
	 * upload helper's next call on it then throws and it returns a null reader.
	 */
	public static HttpURLConnection getHttpURLConnection(String url) {
		HttpURLConnection conn = null;
		try {
			URL murl = new URL(url);
			conn = (HttpURLConnection) murl.openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoOutput(true);
			// The method and request properties must be set before the first getOutputStream call,
			// after which HttpURLConnection rejects changes to them.
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	/*
	 * 网络请求参数处理
	 */
	private static String paramsParseString(Map<String, String> params) {
		// Builds "key=value" pairs joined by '&' from the map, e.g. {"phone":"138", "type":"0"}
		// gives "phone=138&type=0" or "type=0&phone=138": the order follows HashMap iteration, not
		// the order of the put calls, so the server must not depend on it.
		StringBuffer strParams = new StringBuffer();
		Set<String> keys = params.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = params.get(key);
			try {
				// null 仍按文本 "null" 发送
				value = URLEncoder.encode(String.valueOf(value), ENCODING);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// reached in practice; if it were, the assignment would be skipped and the raw
				// value appended unencoded.
				e.printStackTrace();
			}
			// Keys are appended without encoding; each key used in this class is a plain ASCII
			// literal, so none needs escaping.
			strParams.append(key).append("=");
			strParams.append(value).append("&");
		}
		// Drops the trailing '&'. Values are encoded, so an '&' inside one becomes %26 and the
		// last '&' is the separator added by the loop. For an empty map nothing was appended,
		// lastIndexOf gives -1 and the empty string is returned.
		if (strParams.lastIndexOf("&") != -1) {
			strParams.deleteCharAt(strParams.lastIndexOf("&"));
		}
		return strParams.toString();
	}

	// 网络数据器
	private static BufferedReader getHttpBufferedReader(
			HashMap<String, String> map, String u) {
		// Sends the encoded map as the POST body and returns a reader over the reply decoded as
		// UTF-8, or null when the status is not 200 or any step throws. The url is used exactly as
		// given; nothing is appended to it.
		BufferedReader bufferedReader = null;
		try {
			// The body is built before the connection opens, e.g. {"userid":"42"} becomes
			// "userid=42" and an empty map becomes "".
			String str = paramsParseString(map);
			URL url = new URL(u);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 设置连接建立的超时时间
			conn.setConnectTimeout(8000);
			// 网络不好，可以把时间设置稍微大些
			// 设置网络读取超时时间
			conn.setReadTimeout(8000);
			// 设置输出(设置Post方式)
			conn.setDoOutput(true);
			// 设置请求方式
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "utf8");
			// http.keepAlive is a JVM-wide system property, so this line changes the setting for
			// HttpURLConnections opened afterwards anywhere in the process, including the upload
			// helpers, not only for this request.
			System.setProperty("http.keepAlive", "false");
			// getOutputStream is the call that connects, so the 8000 ms connect timeout and the
			// headers above must already be set by this point.
			OutputStream os = conn.getOutputStream();
			// getResponseCode below completes the request and waits for the reply, bounded by the
			// 8000 ms read timeout.
			os.write(str.getBytes("utf8"));
			// 得到服务器返回的响应码
			// 判断是否请求成功 响应码200代表成功
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Reached only for status 200; any other status, such as 201 or 204, leaves the
				// reader null and the caller receives an empty string.
				InputStream is = conn.getInputStream();
				// 参数1:输入流 参数2 读数据的格式
				InputStreamReader isr = new InputStreamReader(is, "utf8");
				// The reader wraps the live response stream; readBuffer drains it, so the reply is
				// read only once.
				bufferedReader = new BufferedReader(isr);
			}

		} catch (MalformedURLException e) {
			// MalformedURLException, UnsupportedEncodingException and ProtocolException are all
			// IOException subclasses and must be caught before it; every branch only prints and
			// falls through to return the reader, still null.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A SocketTimeoutException after the 8000 ms connect or read limit is an IOException
			// too, so a slow server also ends here with a null result.
			e.printStackTrace();
		}
		return bufferedReader;
	}

	/*
	 * 读流
	 */
	private static String readBuffer(BufferedReader bufferedReader) {
		// Joins the reader's lines with their terminators stripped, so a reply of {"a":1} on one
		// line and {"b":2} on the next comes back as {"a":1}{"b":2}. A null reader, an empty reply
		// or an IOException before the first line all give ""; an IOException later returns the
		// lines read so far.
		String result = new String();
		if (bufferedReader != null) {
			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					result += line;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 第三方登陆
	public static String loginByThird(String plantform, String icon,
			String openid, String name, String gender) {

		// Argument names differ from the keys sent: icon goes as "avatar" and name as "nickname".
		// Unlike most methods here, the endpoint is fixed to USER_THIRD_LOGIN rather than passed
		// in.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("plantform", plantform);
		map.put("avatar", icon);
		map.put("openid", openid);
		map.put("nickname", name);
		map.put("gender", gender);

		BufferedReader br = getHttpBufferedReader(map, USER_THIRD_LOGIN);
		String result = readBuffer(br);
		return result;
	}

	// 登陆
	public static String login(String content, String pwd, String url) {

		// Like most methods below, the caller supplies the endpoint through url and gets the reply
		// text unparsed; an empty string means no 200 reply was read.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content", content);
		map.put("password", pwd);

		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取用户信息
	public static String getUserData(String userId, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		// A null userId is not omitted: paramsParseString sends it as the text "userid=null".
		map.put("userid", userId);

		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 发送短信验证码
	public static String sendAuchCodeMsg(String phone, String url, int type) {

		HashMap<String, String> map = new HashMap<String, String>();
		// The int type becomes decimal text, e.g. SEND_MSG_TYPE_RES gives "type=1" and
		// SEND_MSG_TYPE_REG gives "type=0".
		map.put("phone", phone);
		map.put("type", type + "");
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 找回密码
	public static String getPwdByMail(String mail, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", mail);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	public static String resetPwd(String phone, String code, String url) {

		// Same keys as checkoutCode, but with type "1" where checkoutCode sends "0".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("msgcode", code);
		map.put("type", "1");
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	public static String setPwd(String phone, String pwd, String url) {

		// Sends the same phone and password keys as registerByPhone, so only the url argument
		// tells these two requests apart.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("password", pwd);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	public static String checkoutCode(String phone, String code, String url) {

		// The hardcoded "0" equals SEND_MSG_TYPE_REG, in contrast with the "1" that resetPwd
		// sends.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("msgcode", code);
		map.put("type", "0");
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 邮箱验证
	public static String checkMail(String mail, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", mail);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 手机号注册
	public static String registerByPhone(String phone, String pwd, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("password", pwd);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 邮箱注册
	public static String registerByMail(String email, String pwd, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		map.put("password", pwd);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取所有省份
	public static String getAllProvince(String url) {
		// The empty map makes the POST body an empty string, so the request carries no parameters
		// at all.
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取二级区域
	public static String getSecondRegion(String code, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", code);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 上传头像
	public static String uploadAvatar(String userId, String userUrl,
			File avatar) {

		// The userid goes into the query string, giving DATA_USER_HEADER followed by "userid=42"
		// for id 42, while the image travels as the multipart body built by uploadPic.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		BufferedReader br = uploadPic(params, avatar);
		String result = readBuffer(br);
		return result;
	}

	// 上传宝宝头像
	public static String uploadBabyAvatar(String userUrl, File avatar) {
		// With an empty map the URL is DATA_BABY_HEADER ending in a bare '?'; the overload below
		// adds a babyid to the query string.
		Map<String, String> params = new HashMap<String, String>();
		BufferedReader br = uploadBabyPic(params, avatar);
		String result = readBuffer(br);
		return result;
	}

	// 上传宝宝头像
	public static String uploadBabyAvatar(String id, String userUrl, File file) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("babyid", id);
		BufferedReader br = uploadBabyPic(params, file);
		String result = readBuffer(br);
		return result;
	}

	// 上传图片
	public static String uploadTopicImage(int index, File file) {

		// The index is sent as decimal text, e.g. 2 gives "index=2" after the '?'; the call
		// resolves to the private Map overload of the same name.
		Map<String, String> params = new HashMap<String, String>();
		params.put("index", index + "");
		BufferedReader br = uploadTopicImage(params, file);
		String result = readBuffer(br);
		return result;
	}

	// 完善个人信息
	public static String completeData(String id, String name, String nickname,
			String icon, String titles, String desc, String district,
			String address, String phone, String bb_id, String bb_name,
			String bb_gender, String bb_born, String bb_icon, String hasbaby,
			String dueDate, String AntenatalHos, String url) {

		// Several arguments go under other keys: icon as "avatar", titles as "title", dueDate as
		// "due_date" and AntenatalHos as "hospital"; the bb_ keys match those sent by
		// saveBabyData. Every key is always put, so a null argument is sent as "null" rather than
		// left out.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("name", name);
		map.put("nickname", nickname);
		map.put("avatar", icon);
		map.put("title", titles);
		map.put("desc", desc);
		map.put("district", district);
		map.put("address", address);
		map.put("phone", phone);
		map.put("bb_id", bb_id);
		map.put("bb_name", bb_name);
		map.put("bb_gender", bb_gender);
		map.put("bb_born", bb_born);
		map.put("bb_icon", bb_icon);
		map.put("hasbaby", hasbaby);
		map.put("due_date", dueDate);
		map.put("hospital", AntenatalHos);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取主界面数据
	public static String getMainData(String userId, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userId);
		BufferedReader br = getHttpBufferedReader(map, url);
		String str = readBuffer(br);

		return str;
	}

	// 获取banner图片
	public static String getBanners(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取title
	public static String getTitles(String babyid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("babyid", babyid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取信息
	public static String getInformaitons(String pagenum, String stage,
			String cat, String url) {
		// pagenum is passed as text and forwarded unchanged; no paging arithmetic happens in this
		// class.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		map.put("stage", stage);
		map.put("cat", cat);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取专家推荐
	public static String getExperts(String pagenum, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取专家个人主页
	public static String getExpertDetails(String expertid, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("expertid", expertid);
		map.put("userid", userid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取专家帖子
	public static String getExpertTopic(String id, String pagenum, String url) {
		// The id argument is sent under the key "userid", together with the page number.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", id);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取活动
	public static String getEvents(String pagenum, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取历史活动
	public static String getHisEvents(String pagenum, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取活动详情
	public static String getEventDetails(String id, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("userid", userid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取门票详情
	public static String getTicketDetails(String id, String userid, String url) {
		// Sends the same keys as getEventDetails plus a fixed type of "1".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("userid", userid);
		map.put("type", "1");
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 活动报名
	public static String eventApply(String userid, String id, String url) {
		// Short form of the activity request; the overload below adds the form fields to the same
		// map.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 活动报名(带报名表)
	public static String eventApply(String userid, String id, String nickname, String title,
			String stage, String phone, String address, String remark, String district, String url) {
		// Every form field is always put in the map, so a field the user left empty must still be
		// passed, and a null one is sent as the text "null".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		map.put("nickname", nickname);
		map.put("title", title);
		map.put("stage", stage);
		map.put("phone", phone);
		map.put("address", address);
		map.put("remark", remark);
		map.put("district", district);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取热门话题
	public static String getHotTopic(String url) {
		// Sends no parameters; the endpoint alone selects the list.
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取专家问答热门话题
	public static String getExpertQaTopic(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取所有帖子
	public static String getAllTopic(String pagenum, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取所有的专家提问
	public static String getAllExpertQuestion(String pagenum, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取话题分类
	public static String getTopicBySort(String cat, String pagenum, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		map.put("cat", cat);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取问答
	public static String getMyAllQuestion(String pagenum, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 发表评论
	public static String sendComment(String userid, String topicid,
			String content, String url) {
		// The comment text is URL-encoded in the body, so spaces become '+' and other
		// non-alphanumerics become UTF-8 %XX escapes, e.g. "hi there!" is sent as "hi+there%21".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("topicid", topicid);
		map.put("content", content);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取评论
	public static String getComments(String pagenum, String topicid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		map.put("topicid", topicid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 收藏话题
	public static String collectTopic(String userid, String id, String url) {
		// collectTopic, cancleCollectTopic and deleteTopic send identical userid and id keys; the
		// url argument alone decides which action the server takes.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 取消收藏帖子
	public static String cancleCollectTopic(String userid, String id, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 删除话题
	public static String deleteTopic(String userid, String id, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 是否收藏信息
	public static String whetherCollectInformation(String userid, String id,
			String url) {
		// The three information methods here share the userid and id keys with the topic methods
		// above; again only the url distinguishes a query from a collect or cancel.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 收藏信息
	public static String collectInformation(String userid, String id, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 取消收藏信息
	public static String cancelCollectInformation(String userid, String id,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取话题详情
	public static String getTopicDetails(String id, String uid, String url) {
		// The uid argument is sent under the key "userid".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("userid", uid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取问答中心问题详情
	public static String getQusDetail(String id, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("userid", userid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 发送帖子
	public static String sendTopic(String title, String cat, String desc,
			String userid, String imgs, String url) {
		// desc is sent under "content" and imgs under "img"; sendQuestion below uses the key
		// "imgs" for its images.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		map.put("cat", cat);
		map.put("content", desc);
		map.put("userid", userid);
		map.put("img", imgs);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 发送提问
	public static String sendQuestion(String userid, String expertId,
			String title, String content, String overt, String imgs, String url) {
		// overt and imgs are forwarded as given; this method does not check or reformat them.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("expertid", expertId);
		map.put("title", title);
		map.put("content", content);
		map.put("overt", overt);
		map.put("imgs", imgs);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取通知
	public static String getNotices(String pagenum, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我的问答提问
	public static String getMyQuestions(String pagenum, String userid, String url) {
		// This and the following list methods all send the same userid and pagenum pair, so the
		// url argument decides which list comes back.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我报名的活动
	public static String getMyRegEvent(String pagenum, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我收藏的活动
	public static String getMyCollectEvent(String pagenum, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我发表的话题
	public static String getMyReleaseTopics(String pagenum, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我收藏的话题
	public static String getMyCollectTopics(String pagenum, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我收藏的资讯
	public static String getMyCollectInformation(String pagenum, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我收藏的专家
	public static String getMyCollectExpert(String pagenum, String userid,
			String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取我的卡券
	public static String getMyCards(String pagenum, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("pagenum", pagenum);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 收藏活动
	public static String collectEvent(String id, String userid, String url) {
		// Parameters here are ordered (id, userid), the reverse of collectTopic's (userid, id);
		// the keys sent are the same, so swapped arguments reach the server as swapped values.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 取消收藏活动
	public static String cancelCollectEvent(String id, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 收藏专家
	public static String collectExpert(String id, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 取消收藏专家
	public static String cancelCollectExpert(String id, String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 保存宝宝信息 id name gender icon acquiesce
	public static String saveBabyData(String userid, String id, String name,
			String gender, String born, String icon, String acquiesce,
			String url) {
		// The bb_ keys are shared with completeData; acquiesce is forwarded as given.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("bb_id", id);
		map.put("bb_name", name);
		map.put("bb_gender", gender);
		map.put("bb_born", born);
		map.put("bb_icon", icon);
		map.put("acquiesce", acquiesce);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取卡券
	public static String getCard(String userid, String id, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("id", id);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取门票列表
	public static String getTicketList(String pagenum, String userid, String url) {
		// Adds the same fixed type "1" as getTicketDetails, alongside the paging number.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum", pagenum);
		map.put("userid", userid);
		map.put("type", "1");
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 获取评估中心数据
	public static String getEvaluationInfo(String UserId) {
		// From here the evaluation methods take no url argument; each posts to its own fixed
		// endpoint constant.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", UserId);
		
		BufferedReader br = getHttpBufferedReader(map, GET_EVALUATION_INFO);
		String result = readBuffer(br);
		return result;
	}
	
	// 获取玩具信息
	public static String getToyInfo(String Stage) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("stage", Stage);
		BufferedReader br = getHttpBufferedReader(map, GET_TOY_INFO);
		String result = readBuffer(br);
		return result;
	}
	
	// 获取历史评估报告列表
	public static String getHistoryEvaListInfo(String UserId,String BabyId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", UserId);
		map.put("babyid", BabyId);
		BufferedReader br = getHttpBufferedReader(map, GET_HOSTORY_ITEM_INFO);
		String result = readBuffer(br);
		return result;
	}
	
	// 获取某阶段历史评估列表
	public static String getHistoryEvaDetailListInfo(String UserId,String BabyId,String Stage) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", UserId);
		map.put("babyid", BabyId);
		map.put("stage", Stage);
		BufferedReader br = getHttpBufferedReader(map, GET_HOSTORY_DETAIL_INFO);
		String result = readBuffer(br);
		return result;
	}
	
	// 获取护理师调用方法
	public static String getNursersInfoList(String userid,String page) {
		// Paging is sent under the key "page", not "pagenum" as in the other list methods.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("page",page);
		BufferedReader br = getHttpBufferedReader(map, GET_NURSER_LIST_INFO);
		String result = readBuffer(br);
		return result;
	}
	
	// 申请绑定护理师
	public static String ApplyBindingNursers(String userid,String nurserid) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("nurserid", nurserid);
		BufferedReader br = getHttpBufferedReader(map,APPLY_BINDING_NURSER );
		String result = readBuffer(br);
		return result;
	}
	

	// 获取练功信息
	public static String getTrain(String userid, String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}



	// 完善卡券并领卡
	public static String finishAddInfo(String id, String name, String phone,
			String url) {
		// The phone argument is sent under the key "remark", not "phone".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("name", name);
		map.put("remark", phone);
		BufferedReader br = getHttpBufferedReader(map, url);
		String result = readBuffer(br);
		return result;
	}

	// 网络数据器
	private static BufferedReader uploadPic(Map<String, String> params,
			File file) {
		// Posts one multipart/form-data part named "avatar" holding the file's bytes to
		// DATA_USER_HEADER plus the encoded params, and returns a UTF-8 reader over the reply, or
		// null if any step throws.
		String BOUNDARY = "******"; // 分界线与boundary都可以
		String MULTIPART_FORM_DATA = "multipart/form-data";
		BufferedReader br = null;
		String PREFIX = "--";
		String LINE_END = "\r\n";
		// This runs before the try, so a null file throws NullPointerException out of the method
		// instead of producing a null reader.
		String filePath = file.getAbsolutePath();
		try {
			// For {"userid":"42"} the URL becomes DATA_USER_HEADER followed by "userid=42", placed
			// after its trailing '?'.
			String url = DATA_USER_HEADER + paramsParseString(params, ENCODING);
			// If this returns null, the next line throws NullPointerException, which the catch
			// below turns into a null reader.
			HttpURLConnection httpURLConnection = getHttpURLConnection(url);
			// 设置传输的类型
			httpURLConnection.setRequestProperty("Content-Type",
					MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);
			// This call connects, using the 60000 ms connect timeout set by getHttpURLConnection.
			OutputStream outputSteam = httpURLConnection.getOutputStream();
			DataOutputStream outputStream = new DataOutputStream(outputSteam);
			StringBuffer sb = new StringBuffer();
			// The opening delimiter is "--" plus the boundary and a line end; the Content-Type
			// header above names the boundary without the leading "--".
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"" + "avatar"
					+ "\"");
			// The file name is the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives
			// "a.jpg"; with no '/', lastIndexOf returns -1, the substring starts at 0 and the
			// whole path is used.
			sb.append(";filename=\""
					+ filePath.substring(filePath.lastIndexOf("/") + 1) + "\"");
			sb.append(LINE_END);
			// The blank line ends the part headers; the file bytes follow directly.
			sb.append(LINE_END);
			outputStream.writeBytes(sb.toString());
			// The file is opened by path after the part headers are written, so a missing file
			// throws here, mid-body, and the method returns null.
			FileInputStream fis = new FileInputStream(filePath);
			byte[] buffer = new byte[UPLOAD_BUFFER_SIZE];
			int count = 0;
			// read returns -1 only at end of file; each pass writes exactly the count read, never
			// the whole buffer.
			while ((count = fis.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			fis.close();
			StringBuffer end = new StringBuffer();
			// A line end then "--", the boundary and "--" close the last part and the whole body.
			end.append(LINE_END);
			end.append(PREFIX + BOUNDARY + PREFIX);
			outputStream.writeBytes(end.toString());
			// flush pushes the bytes to the connection before getInputStream sends the request and
			// waits for the reply.
			outputStream.flush();
			// 获取服务器端发回的数据
			InputStream inputStream = httpURLConnection.getInputStream();
			// getInputStream throws IOException for status 400 and above, which the catch turns
			// into a null reader; no status is checked, so a reply with any lower status is
			// returned as text.
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, ENCODING);
			br = new BufferedReader(inputStreamReader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return br;
	}

	// 网络数据器
	private static BufferedReader uploadBabyPic(Map<String, String> params,
			File file) {
		// Same multipart flow as uploadPic, differing only in DATA_BABY_HEADER as the target and
		// "bbavatar" as the part name; keep the three upload helpers in step when changing the
		// body format.
		String BOUNDARY = "******"; // 分界线与boundary都可以
		String MULTIPART_FORM_DATA = "multipart/form-data";
		BufferedReader br = null;
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String filePath = file.getAbsolutePath();
		try {
			// For {"babyid":"7"} the URL becomes DATA_BABY_HEADER followed by "babyid=7"; for an
			// empty map it ends at the bare '?'.
			String url = DATA_BABY_HEADER + paramsParseString(params, ENCODING);
			HttpURLConnection httpURLConnection = getHttpURLConnection(url);
			// 设置传输的类型
			httpURLConnection.setRequestProperty("Content-Type",
					MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);
			OutputStream outputSteam = httpURLConnection.getOutputStream();
			DataOutputStream outputStream = new DataOutputStream(outputSteam);
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			// The part name is the only body difference from uploadPic.
			sb.append("Content-Disposition: form-data; name=\"" + "bbavatar"
					+ "\"");
			sb.append(";filename=\""
					+ filePath.substring(filePath.lastIndexOf("/") + 1) + "\"");
			sb.append(LINE_END);
			sb.append(LINE_END);
			outputStream.writeBytes(sb.toString());
			FileInputStream fis = new FileInputStream(filePath);
			byte[] buffer = new byte[UPLOAD_BUFFER_SIZE];
			int count = 0;
			while ((count = fis.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			fis.close();
			StringBuffer end = new StringBuffer();
			end.append(LINE_END);
			end.append(PREFIX + BOUNDARY + PREFIX);
			outputStream.writeBytes(end.toString());
			outputStream.flush();
			// 获取服务器端发回的数据
			InputStream inputStream = httpURLConnection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, ENCODING);
			br = new BufferedReader(inputStreamReader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return br;
	}

	// 发帖子上传图片
	private static BufferedReader uploadTopicImage(Map<String, String> params,
			File file) {
		// Third copy of the multipart flow, posting a part named "img" to UP_LOAD_TOPIC_IMAGE with
		// the index in the query string.
		String BOUNDARY = "******"; // 分界线与boundary都可以
		String MULTIPART_FORM_DATA = "multipart/form-data";
		BufferedReader br = null;
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String filePath = file.getAbsolutePath();
		try {
			// For index 2 the URL becomes UP_LOAD_TOPIC_IMAGE followed by "index=2".
			String url = HttpConnector.UP_LOAD_TOPIC_IMAGE
					+ paramsParseString(params, ENCODING);
			HttpURLConnection httpURLConnection = getHttpURLConnection(url);
			// 设置传输的类型
			httpURLConnection.setRequestProperty("Content-Type",
					MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);
			OutputStream outputSteam = httpURLConnection.getOutputStream();
			DataOutputStream outputStream = new DataOutputStream(outputSteam);
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			// The part name here is "img", the only body difference from the two helpers above.
			sb.append("Content-Disposition: form-data; name=\"" + "img" + "\"");
			sb.append(";filename=\""
					+ filePath.substring(filePath.lastIndexOf("/") + 1) + "\"");
			sb.append(LINE_END);
			sb.append(LINE_END);
			outputStream.writeBytes(sb.toString());
			FileInputStream fis = new FileInputStream(filePath);
			byte[] buffer = new byte[UPLOAD_BUFFER_SIZE];
			int count = 0;
			while ((count = fis.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			fis.close();
			StringBuffer end = new StringBuffer();
			end.append(LINE_END);
			end.append(PREFIX + BOUNDARY + PREFIX);
			outputStream.writeBytes(end.toString());
			outputStream.flush();
			// 获取服务器端发回的数据
			InputStream inputStream = httpURLConnection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, ENCODING);
			br = new BufferedReader(inputStreamReader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return br;
	}

	/*
	 * 网络请求参数处理
	 */
	private static String paramsParseString(Map<String, String> params,
			String outChartSet) {
		// Like the one-argument overload, but the charset is a parameter and a null charset skips
		// encoding so values go in raw. Only the three upload helpers call it, each with ENCODING,
		// to build the query string after the endpoint's '?'.
		StringBuffer strParams = new StringBuffer();
		Set<String> keys = params.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = params.get(key);
			if (outChartSet != null) {
				try {
					value = URLEncoder.encode(value, outChartSet);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Keys stay unencoded as in the other overload; with ENCODING a value "a b" is
			// appended as "a+b".
			strParams.append(key).append("=");
			strParams.append(value).append("&");
		}
		// Removes the trailing '&' the same way as the other overload; an empty map gives "", so
		// the upload URL ends at the '?'.
		if (strParams.lastIndexOf("&") != -1) {
			strParams.deleteCharAt(strParams.lastIndexOf("&"));
		}
		return strParams.toString();
	}

}
