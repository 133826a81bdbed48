package com.elrira.xiaoer.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's server, http://app-server.example:801/api (the real one can't be had).
 * A small working server on com.sun.net.httpserver: state in memory, content seeded from
 * stubs/seed.json (read relative to the working directory, the project root), answering every
 * call of net/HttpConnector and the pages the WebViews load.
 * Requests are POST with a URL-encoded k=v&k=v body (UTF-8, null sent as the text "null");
 * uploads are multipart with the boundary "******". API replies are always HTTP 200 with
 * {"code": int (0 = success), "result": message, ...}. There is no SMS or mail gateway: codes and
 * mails are printed to stdout, and a test reads them with lastCode / lastMail.
 * The JVM must resolve app-server.example to this machine (-Djdk.net.hosts.file=stubs/hosts).
 */
public class Server implements HttpHandler, ServerControl {

	static final String HOST = "app-server.example";
	static final int PORT = 801;
	static final String BASE = "http://app-server.example:801/api";
	static final String SEED = "stubs/seed.json";
	static final int PAGE = 10;
	static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	static final String MBEAN = "com.elrira.xiaoer:type=ServerStandIn";

	private static Server running;

	/**
	 * Starts the server once per JVM and returns the running one. When another class loader has
	 * already started it, the returned Server forwards the test accessors to that one.
	 */
	public static synchronized Server start() {
		if (running == null) {
			try {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName name = new ObjectName(MBEAN);
				if (mbs.isRegistered(name)) {
					running = new Server(JMX.newMBeanProxy(mbs, name, ServerControl.class));
					return running;
				}
				final Server s = new Server();
				final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
				http.createContext("/", s);
				http.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "xiaoer-server");
					t.setDaemon(true);
					return t;
				}));
				// started from a daemon thread so that the dispatcher thread is a daemon too
				Thread starter = new Thread(http::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				mbs.registerMBean(new StandardMBean(s, ServerControl.class), name);
				System.out.println("[server] listening on " + HOST + ":" + PORT);
				running = s;
			} catch (Exception e) {
				throw new RuntimeException("server stand-in failed to start", e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- test accessors

	/** The last SMS code issued to this phone, or null. */
	public synchronized String lastCode(String phone) {
		if (peer != null) return peer.lastCode(phone);
		return sms.get(phone);
	}

	/** The last mail sent to this address (header and text), or null. */
	public synchronized String lastMail(String address) {
		if (peer != null) return peer.lastMail(address);
		return mails.get(address);
	}

	/** The expert answers a question (the app has no expert side). */
	public synchronized boolean answer(int questionId, String content) {
		if (peer != null) return peer.answer(questionId, content);
		QuestionS q = question(questionId);
		if (q == null) return false;
		q.answer = content;
		q.answerTime = now();
		q.answerRead = false;
		return true;
	}

	/** The nurse accepts a user's binding request. */
	public synchronized boolean confirmNurser(String userId, String nurserId) {
		if (peer != null) return peer.confirmNurser(userId, nurserId);
		if (!"2".equals(bindings.get(userId + "/" + nurserId))) return false;
		bindings.put(userId + "/" + nurserId, "3");
		return true;
	}

	/** This user's registration for this event as JSON (with what the apply form sent), or null. */
	public synchronized String registration(String uid, int event) {
		if (peer != null) return peer.registration(uid, event);
		for (Reg g : regs) if (g.event == event && g.uid.equals(uid)) return GSON.toJson(g);
		return null;
	}

	/** The next call to this API path fails: with this code, or for -1 as a lost connection. */
	public synchronized void failNext(String path, int code) {
		if (peer != null) peer.failNext(path, code);
		else failures.put(path, code);
	}

	// ---------------------------------------------------------------- state (seed shapes)

	static class Region { String code, name; List<Region> children; }
	static class Stage { String title, img, content; int fromWeek, toWeek; }
	static class TrainCatS { String cat, name; List<String> q, train; }
	static class Art { int id, cat, clicknum; int[] stages; String title, img, body; boolean istop; }
	static class BannerS { int cat, ref; String img; }
	static class NoticeS { int id, istop; double days; String title, body, time, uid; }
	static class ExpertS { int id, age, popularscore; String name, title, hospital, professional, avatar, des; }
	static class BabyS { String id, name, gender, born, icon; int acquiesce; double bornDays; }
	static class UserS {
		String id, phone = "", email = "", password, nickName = "", name = "", avatar = "", address = "", desc = "",
				district, hasbaby = "", dueDate = "", dueHospital = "", plantform, openid;
		List<BabyS> babys = new ArrayList<BabyS>();
		Set<Integer> favInfo = new LinkedHashSet<Integer>(), favTopic = new LinkedHashSet<Integer>(),
				favExpert = new LinkedHashSet<Integer>(), favEvent = new LinkedHashSet<Integer>(),
				readNotices = new LinkedHashSet<Integer>();
	}
	static class TopicS { int id, uid; String cat, title, content, time; boolean isrec; List<String> imgs; double days; }
	static class CommentS { int topic, uid, expert; String content, time; double days; }
	static class QuestionS {
		int id, uid, expert, overt; String title, content, time, answer, answerTime; boolean answerRead;
		List<String> imgs; double days, answerDays;
	}
	static class EventS {
		int id, type, minnum, totalnum, regnum, review, clicknum; String title, address, contact, phone, des;
		double beginDays, endDays, lat, lng; List<String> imgs; boolean over; transient LocalDateTime begin, end;
	}
	static class CardS { int id, stock; String title, des, img, price; double endDays; transient LocalDateTime end; }
	static class Toy { int id; String name, img, price; int[] stages; }
	static class Nurse { String id, name, title, born, worknum, des, avatar; }
	static class Reg { int id, event; String uid, regcode, name, remark, time, nickname, title, stage, phone, address, district; }
	static class Claim { int id, card; String uid, name, remark, time; }
	static class Eva { int id, stage, month, day; String uid, baby, time; Map<String, Integer> scores; }
	static class Seed {
		String agreement; List<Region> regions; List<Stage> stages; List<TrainCatS> trainCats; List<Art> articles;
		List<BannerS> banners; List<NoticeS> notices; List<ExpertS> experts; List<UserS> users; List<TopicS> topics;
		List<CommentS> comments, expertComments; List<QuestionS> questions; List<EventS> events; List<CardS> cards;
		List<Toy> toys; List<Nurse> nurses;
	}

	final LocalDateTime t0 = LocalDateTime.now();
	final Seed d;
	/** the serving instance when it was started by another class loader */
	final ServerControl peer;
	final Random random = new Random();
	int seq = 1000;
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String[]> codes = new HashMap<String, String[]>(); // phone -> {code, type} not yet checked
	final Map<String, String> sms = new HashMap<String, String>(); // phone -> last code sent
	final Set<String> verified = new java.util.HashSet<String>(); // type + ":" + phone
	final Map<String, String> mails = new HashMap<String, String>();
	final Map<String, String> resetTokens = new HashMap<String, String>(); // token -> user id
	final Map<String, String> bindings = new HashMap<String, String>(); // uid/nurseId -> "2" applied, "3" bound
	final List<Reg> regs = new ArrayList<Reg>();
	final List<Claim> claims = new ArrayList<Claim>();
	final List<Eva> evas = new ArrayList<Eva>();
	final Map<String, Integer> failures = new HashMap<String, Integer>(); // path -> code of its next failure

	Server(ServerControl peer) {
		this.peer = peer;
		d = null;
	}

	Server() throws IOException {
		peer = null;
		String text;
		try (Reader r = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8)) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
			text = sb.toString();
		}
		d = new Gson().fromJson(text, Seed.class);
		Matcher m = Pattern.compile("\"([\\w.-]+\\.png)\"").matcher(text);
		while (m.find()) files.put(m.group(1), png(m.group(1)));
		for (NoticeS n : d.notices) n.time = at(n.days);
		for (UserS u : d.users) for (BabyS b : u.babys) b.born = t0.toLocalDate().plusDays((long) b.bornDays).toString();
		for (TopicS t : d.topics) t.time = at(t.days);
		for (CommentS c : d.comments) c.time = at(c.days);
		for (QuestionS q : d.questions) {
			q.time = at(q.days);
			if (q.answer != null) { q.answerTime = at(q.answerDays); q.answerRead = true; }
		}
		for (EventS e : d.events) { e.begin = t0.plusDays((long) e.beginDays); e.end = t0.plusDays((long) e.endDays); }
		for (CardS c : d.cards) c.end = t0.plusDays((long) c.endDays);
		for (UserS u : d.users) seq = Math.max(seq, Integer.parseInt(u.id));
	}

	// ---------------------------------------------------------------- HTTP

	static class P {
		final Map<String, String> m = new HashMap<String, String>();
		/** the value, or null when absent or sent as the text "null" */
		String s(String k) { String v = m.get(k); return v == null || v.equals("null") ? null : v; }
		String t(String k) { String v = s(k); return v == null ? "" : v.trim(); }
		int i(String k, int def) { try { return Integer.parseInt(t(k)); } catch (NumberFormatException e) { return def; } }
	}

	static class Part { String field, filename; byte[] data; }

	static class Out { int st = 200; String ct, loc; byte[] b = new byte[0]; }

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Out o;
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath().replaceAll("/+", "/");
			String r = path.startsWith("/api/") ? path.substring(4) : path;
			byte[] body = readAll(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			P p = new P();
			parse(uri.getRawQuery(), true, p.m);
			Part part = null;
			if (ct != null && ct.startsWith("multipart/")) part = multipart(body, ct);
			// the app's bodies and the pages' own forms are both URL-encoded
			else parse(new String(body, StandardCharsets.UTF_8), true, p.m);
			synchronized (this) {
				o = route(r, ex.getRequestMethod(), p, part);
			}
		} catch (Exception e) {
			e.printStackTrace();
			o = json(respond(1, "服务器出错：" + e));
		}
		if (o.loc != null) ex.getResponseHeaders().set("Location", o.loc);
		if (o.ct != null) ex.getResponseHeaders().set("Content-Type", o.ct);
		ex.sendResponseHeaders(o.st, o.b.length == 0 ? -1 : o.b.length);
		if (o.b.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(o.b);
			os.close();
		}
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void parse(String q, boolean decode, Map<String, String> into) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			if (decode) {
				try {
					k = URLDecoder.decode(k, "UTF-8");
					v = URLDecoder.decode(v, "UTF-8");
				} catch (Exception ignored) {
					// leave it raw
				}
			}
			if (!k.isEmpty()) into.put(k, v);
		}
	}

	static Part multipart(byte[] b, String ct) {
		String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
		int start = indexOf(b, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		int headEnd = start < 0 ? -1 : indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (headEnd < 0) return null;
		String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
		int from = headEnd + 4, to = lastIndexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
		if (to < from) to = b.length;
		Part p = new Part();
		p.field = group(head, "[; ]name=\"([^\"]*)\"");
		p.filename = group(head, "filename=\"([^\"]*)\"");
		p.data = java.util.Arrays.copyOfRange(b, from, to);
		return p;
	}

	static int indexOf(byte[] b, byte[] pat, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	static int lastIndexOf(byte[] b, byte[] pat) {
		for (int i = b.length - pat.length, hit; i >= 0; i--) if ((hit = indexOf(b, pat, i)) == i) return hit;
		return -1;
	}

	static String group(String s, String re) {
		Matcher m = Pattern.compile(re).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	static Out json(Object o) {
		Out out = new Out();
		out.ct = "application/json;charset=UTF-8";
		out.b = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
		return out;
	}

	static Out html(String title, String body) {
		Out out = new Out();
		out.ct = "text/html;charset=UTF-8";
		out.b = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		return out;
	}

	static Out redirect(String loc) {
		Out out = new Out();
		out.st = 302;
		out.loc = loc;
		return out;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A map from alternating keys and values, kept in order. */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	static Map<String, Object> ok(String result, Object object) { return m("code", 0, "result", result, "object", object); }

	static Map<String, Object> respond(int code, String result) { return m("code", code, "result", result); }

	static <T> List<T> page(List<T> all, int pagenum) {
		int from = Math.max(0, (pagenum - 1) * PAGE);
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	/** A paged list: end is 1 when this page holds items, 0 past the last page. */
	static Map<String, Object> paged(String key, List<?> items) {
		return m(key, items, "end", items.isEmpty() ? 0 : 1);
	}

	static <T> List<T> reversed(java.util.Collection<T> c) {
		List<T> l = new ArrayList<T>(c);
		Collections.reverse(l);
		return l;
	}

	// ---------------------------------------------------------------- routing

	Out route(String r, String method, P p, Part part) {
		if (r.startsWith("/upload/")) return image(r);
		Integer failure = failures.remove(r);
		if (failure != null) {
			Out lost = new Out();
			lost.st = 500;
			return failure < 0 ? lost : json(respond(failure, "服务器忙，请稍后再试"));
		}
		Out page = page(r, method, p);
		if (page != null) return page;
		Object reply = api(r, p, part);
		if (reply == null) {
			System.err.println("[server] no such api: " + method + " " + r);
			return json(respond(1, "没有这个接口：" + r));
		}
		return json(reply);
	}

	Out image(String r) {
		String name = r.substring(r.lastIndexOf('/') + 1);
		byte[] b = files.get(name);
		Out o = new Out();
		if (b == null) {
			o.st = 404;
			o.ct = "text/plain";
			o.b = ("no such file: " + name).getBytes(StandardCharsets.UTF_8);
		} else {
			o.ct = name.endsWith(".png") ? "image/png" : "image/jpeg";
			o.b = b;
		}
		return o;
	}

	String store(Part part, String prefix) {
		String fn = part.filename == null ? "" : part.filename;
		String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".jpg";
		String name = prefix + (++seq) + ext;
		files.put(name, part.data);
		return name;
	}

	Object api(String r, P p, Part part) {
		UserS u = user(p.s("userid"));
		switch (r) {
		// ---- account
		case "/user/msg/code": {
			String phone = p.t("phone"), type = p.t("type");
			if (!phone.matches("^1\\d{10}$")) return respond(3, "手机号码有误");
			if (type.equals("0") && byAccount(phone) != null) return respond(2, "该手机号已注册");
			if (type.equals("1") && byAccount(phone) == null) return respond(3, "该手机号未注册");
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(phone, new String[] { code, type });
			sms.put(phone, code);
			System.out.println("[server] SMS to " + phone + ": 您的晓儿验证码是 " + code);
			return respond(0, "验证码已发送");
		}
		case "/user/check/msgcode": {
			String phone = p.t("phone");
			String[] c = codes.get(phone);
			if (c == null || !c[0].equals(p.t("msgcode")) || !c[1].equals(p.t("type"))) return respond(1, "验证码错误");
			codes.remove(phone);
			verified.add(c[1] + ":" + phone);
			return respond(0, "验证成功");
		}
		case "/user/reg/phone": {
			String phone = p.t("phone");
			if (!verified.contains("0:" + phone)) return respond(1, "请先验证手机号");
			if (byAccount(phone) != null) return respond(2, "该手机号已注册");
			if (p.t("password").length() < 6) return respond(1, "密码至少6位");
			verified.remove("0:" + phone);
			UserS n = newUser();
			n.phone = phone;
			n.password = p.t("password");
			return ok("注册成功", userJ(n));
		}
		case "/user/check/email": {
			String email = p.t("email");
			if (!email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")) return respond(2, "邮箱格式不正确");
			if (byAccount(email) != null) return respond(1, "该邮箱已注册");
			return respond(0, "该邮箱可以使用");
		}
		case "/user/reg/email": {
			String email = p.t("email");
			if (!email.contains("@")) return respond(2, "邮箱格式不正确");
			if (byAccount(email) != null) return respond(1, "该邮箱已注册");
			if (p.t("password").length() < 6) return respond(1, "密码至少6位");
			UserS n = newUser();
			n.email = email;
			n.password = p.t("password");
			return ok("注册成功", userJ(n));
		}
		case "/user/login": {
			UserS a = byAccount(p.t("content"));
			if (a == null || a.password == null || !a.password.equals(p.s("password"))) return respond(1, "账号或密码错误");
			return ok("登录成功", userJ(a));
		}
		case "/third/login": {
			String plat = p.t("plantform"), openid = p.t("openid");
			if (plat.isEmpty() || openid.isEmpty()) return respond(1, "授权信息不完整");
			for (UserS a : d.users) if (plat.equals(a.plantform) && openid.equals(a.openid)) return ok("登录成功", userJ(a));
			UserS n = newUser();
			n.plantform = plat;
			n.openid = openid;
			n.nickName = p.t("nickname");
			n.avatar = p.t("avatar");
			return ok("登录成功", userJ(n));
		}
		case "/user/password/email/prereset": {
			String email = p.t("email");
			UserS a = byAccount(email);
			if (a == null || !email.contains("@")) return respond(1, "该邮箱未注册");
			String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			resetTokens.put(token, a.id);
			String mail = "To: " + email + "\nSubject: 晓儿 找回密码\n\n请打开下面的链接设置新密码：\n" + BASE + "/user/password/email/reset/" + token + "\n";
			mails.put(email, mail);
			System.out.println("[server] mail\n" + mail);
			return respond(0, "重置密码邮件已发送至" + email);
		}
		case "/user/password/reset": {
			String phone = p.t("phone");
			UserS a = byAccount(phone);
			if (a == null) return respond(1, "该手机号未注册");
			if (!verified.contains("1:" + phone)) return respond(1, "请先验证手机号");
			if (p.t("password").length() < 6) return respond(1, "密码至少6位");
			verified.remove("1:" + phone);
			a.password = p.t("password");
			return respond(0, "密码修改成功");
		}
		case "/user/sync":
			return u == null ? respond(1, "用户不存在") : ok("成功", userJ(u));
		case "/user/edit":
			return edit(user(p.s("id")), p);
		case "/user/avatar": {
			if (part == null) return respond(1, "没有收到图片");
			String name = store(part, "avatar");
			if (u != null) u.avatar = name;
			return ok("头像上传成功", name);
		}
		case "/user/bbavatar": {
			if (part == null) return respond(1, "没有收到图片");
			String name = store(part, "baby");
			BabyS b = baby(p.s("babyid"));
			if (b != null) b.icon = name;
			return ok("头像上传成功", name);
		}
		case "/baby/save":
			return saveBaby(u, p);
		case "/common/area/root": {
			List<Object> l = new ArrayList<Object>();
			for (Region g : d.regions) l.add(m("code", g.code, "name", g.name));
			return ok("成功", l);
		}
		case "/common/area/node": {
			List<Region> path = regionPath(p.t("code"));
			if (path == null) return respond(1, "没有这个地区");
			Region g = path.get(path.size() - 1);
			if (g.children == null || g.children.isEmpty()) return respond(2, "没有下级地区");
			List<Object> l = new ArrayList<Object>();
			for (Region c : g.children) l.add(m("code", c.code, "name", c.name));
			return ok("成功", l);
		}
		// ---- home
		case "/index/userinfos": {
			List<Object> babys = new ArrayList<Object>();
			if (u != null) for (BabyS b : babys(u)) babys.add(babyJ(b));
			return ok("成功", m("msgnum", u == null ? 0 : unread(u), "babys", babys, "mallurl", BASE + "/mall"));
		}
		case "/index/banner": {
			List<Object> l = new ArrayList<Object>();
			for (BannerS b : d.banners) l.add(m("id", "id=" + b.ref, "cat", b.cat, "url", b.img));
			return ok("成功", l);
		}
		case "/index/info/tab": {
			BabyS b = baby(p.s("babyid"));
			int current = b == null ? 0 : stageOf(b);
			List<Object> l = new ArrayList<Object>();
			for (int i = 1; i <= d.stages.size(); i++) l.add(m("title", d.stages.get(i - 1).title, "selected", i == current ? 0 : 1));
			return ok("成功", l);
		}
		case "/index/info/list": {
			int stage = p.i("stage", 0), cat = p.i("cat", 0);
			List<Art> all = new ArrayList<Art>();
			for (Art a : d.articles)
				if (a.cat == cat && a.stages.length == 2 && stage >= a.stages[0] && stage <= a.stages[1]) all.add(a);
			all.sort(Comparator.comparing((Art a) -> !a.istop).thenComparing(a -> -a.id));
			List<Object> l = new ArrayList<Object>();
			for (Art a : page(all, p.i("pagenum", 1))) l.add(infoJ(a));
			return ok("成功", paged("infos", l));
		}
		// ---- articles
		case "/info/faved":
			return u == null ? respond(1, "请先登录") : ok("成功", u.favInfo.contains(p.i("id", -1)) ? 1 : 0);
		case "/info/fav":
		case "/info/unfav": {
			if (u == null) return respond(1, "请先登录");
			if (art(p.i("id", -1)) == null) return respond(1, "资讯不存在");
			return toggle(u.favInfo, p.i("id", -1), r.endsWith("/fav"));
		}
		case "/info/myfav": {
			if (u == null) return respond(1, "请先登录");
			List<Object> l = new ArrayList<Object>();
			for (Integer id : page(reversed(u.favInfo), p.i("pagenum", 1))) l.add(infoJ(art(id)));
			return ok("成功", paged("infos", l));
		}
		// ---- experts
		case "/index/expert": {
			List<Object> l = new ArrayList<Object>();
			for (ExpertS e : page(d.experts, p.i("pagenum", 1))) l.add(expertJ(e, null));
			return ok("成功", paged("experts", l));
		}
		case "/expert/detail": {
			ExpertS e = expert(p.i("expertid", -1));
			return e == null ? respond(1, "专家不存在") : ok("成功", expertJ(e, u));
		}
		case "/expert/fav":
		case "/expert/unfav": {
			if (u == null) return respond(1, "请先登录");
			if (expert(p.i("id", -1)) == null) return respond(1, "专家不存在");
			return toggle(u.favExpert, p.i("id", -1), r.endsWith("/fav"));
		}
		case "/expert/myfav": {
			if (u == null) return respond(1, "请先登录");
			List<Object> l = new ArrayList<Object>();
			for (Integer id : page(reversed(u.favExpert), p.i("pagenum", 1))) l.add(expertJ(expert(id), u));
			return ok("成功", paged("experts", l));
		}
		// ---- topics and comments
		case "/topic/hot": {
			List<TopicS> all = newest(d.topics);
			all.sort(Comparator.comparing((TopicS t) -> !t.isrec).thenComparing(t -> -commentsOf(t.id).size()));
			List<Object> l = new ArrayList<Object>();
			for (TopicS t : all.subList(0, Math.min(5, all.size()))) l.add(topicJ(t, null));
			return ok("成功", m("topics", l));
		}
		case "/topic/all":
		case "/topic/cat":
		case "/topic/mypub":
		case "/topic/myfav": {
			List<TopicS> all = new ArrayList<TopicS>();
			String cat = p.t("cat"), uid = p.t("userid");
			if (r.equals("/topic/myfav")) {
				if (u == null) return respond(1, "请先登录");
				for (Integer id : reversed(u.favTopic)) if (topic(id) != null) all.add(topic(id));
			} else {
				for (TopicS t : newest(d.topics))
					if (r.equals("/topic/all") || r.equals("/topic/cat") && cat.equals(t.cat) || r.equals("/topic/mypub") && uid.equals(t.uid + "")) all.add(t);
			}
			List<Object> l = new ArrayList<Object>();
			for (TopicS t : page(all, p.i("pagenum", 1))) {
				Map<String, Object> j = topicJ(t, u);
				if (r.equals("/topic/mypub")) j.put("genre", 1);
				l.add(j);
			}
			return ok("成功", paged(r.equals("/topic/mypub") ? "pubs" : r.equals("/topic/myfav") ? "favs" : "topics", l));
		}
		case "/topic/detail": {
			TopicS t = topic(p.i("id", -1));
			if (t == null) return respond(1, "话题不存在或已删除");
			Object ec = null;
			for (CommentS c : d.expertComments) if (c.topic == t.id && ec == null) {
				ExpertS e = expert(c.expert);
				ec = m("uid", e.id, "name", e.name, "title", e.title, "avatar", e.avatar, "content", c.content);
			}
			List<Object> cs = new ArrayList<Object>();
			for (CommentS c : page(commentsOf(t.id), 1)) cs.add(commentJ(c));
			return ok("成功", m("end", cs.isEmpty() ? 0 : 1, "expertcomment", ec, "topic", topicJ(t, u), "comments", cs));
		}
		case "/comment/list": {
			if (topic(p.i("topicid", -1)) == null) return respond(1, "话题不存在或已删除");
			List<Object> cs = new ArrayList<Object>();
			for (CommentS c : page(commentsOf(p.i("topicid", -1)), p.i("pagenum", 1))) cs.add(commentJ(c));
			return ok("成功", paged("comments", cs));
		}
		case "/comment/commit": {
			if (u == null) return respond(1, "请先登录");
			TopicS t = topic(p.i("topicid", -1));
			if (t == null) return respond(1, "话题不存在或已删除");
			if (p.t("content").isEmpty()) return respond(1, "请输入评论内容");
			CommentS c = new CommentS();
			c.topic = t.id;
			c.uid = Integer.parseInt(u.id);
			c.content = p.t("content");
			c.time = now();
			d.comments.add(c);
			return ok("评论成功", commentJ(c));
		}
		case "/topic/fav":
		case "/topic/unfav": {
			if (u == null) return respond(1, "请先登录");
			if (topic(p.i("id", -1)) == null) return respond(1, "话题不存在或已删除");
			return toggle(u.favTopic, p.i("id", -1), r.endsWith("/fav"));
		}
		case "/topic/del": {
			TopicS t = topic(p.i("id", -1));
			if (t == null) return respond(1, "话题不存在或已删除");
			if (u == null || !u.id.equals(t.uid + "")) return respond(1, "只能删除自己发布的话题");
			d.topics.remove(t);
			d.comments.removeIf(c -> c.topic == t.id);
			for (UserS a : d.users) a.favTopic.remove(t.id);
			return respond(0, "删除成功");
		}
		case "/topic/img": {
			if (part == null) return respond(1, "没有收到图片");
			return ok("上传成功", store(part, "topic"));
		}
		case "/topic/send": {
			if (u == null) return respond(1, "请先登录");
			if (p.t("title").isEmpty() || p.t("content").isEmpty()) return respond(1, "请填写标题和内容");
			if (!p.t("cat").matches("[1-4]")) return respond(1, "请选择话题分类");
			TopicS t = new TopicS();
			t.id = ++seq;
			t.uid = Integer.parseInt(u.id);
			t.cat = p.t("cat");
			t.title = p.t("title");
			t.content = p.t("content");
			t.imgs = names(p.t("img"));
			t.time = now();
			d.topics.add(t);
			return respond(0, "发布成功");
		}
		// ---- expert questions
		case "/qa/hot":
		case "/qa/publist":
		case "/qa/asklist":
		case "/qa/answers": {
			if ((r.equals("/qa/asklist") || r.equals("/qa/answers")) && u == null) return respond(1, "请先登录");
			List<QuestionS> all = new ArrayList<QuestionS>();
			for (QuestionS q : reversed(d.questions)) {
				boolean mine = u != null && u.id.equals(q.uid + "");
				if (r.equals("/qa/asklist") ? mine : r.equals("/qa/answers") ? mine && q.answer != null : q.overt == 1) all.add(q);
			}
			if (r.equals("/qa/hot")) {
				all.sort(Comparator.comparing((QuestionS q) -> q.answer == null));
				all = all.subList(0, Math.min(5, all.size()));
			} else {
				all = page(all, p.i("pagenum", 1));
			}
			List<Object> l = new ArrayList<Object>();
			for (QuestionS q : all) {
				Map<String, Object> j = qaJ(q);
				if (r.equals("/qa/answers")) { j.put("status", q.answerRead ? 0 : 1); j.put("time", q.answerTime); }
				l.add(j);
			}
			if (r.equals("/qa/hot")) return ok("成功", m("questions", l));
			return ok("成功", paged(r.equals("/qa/answers") ? "answers" : "questions", l));
		}
		case "/qa/detail": {
			QuestionS q = question(p.i("id", -1));
			boolean mine = q != null && u != null && u.id.equals(q.uid + "");
			if (q == null || q.overt != 1 && !mine) return respond(1, "问题不存在或未公开");
			if (mine && q.answer != null) q.answerRead = true;
			Map<String, Object> j = ok("成功", null);
			j.remove("object");
			j.put("question", m("id", q.id, "title", q.title, "content", q.content, "uid", q.uid, "uname", personName(q.uid),
					"time", q.time, "imgs", q.imgs == null ? new ArrayList<String>() : q.imgs));
			if (q.answer != null) {
				ExpertS e = expert(q.expert);
				// id is the answering expert's id: the screen opens the expert from it
				j.put("answer", m("id", e.id, "name", e.name, "title", e.title, "avatar", e.avatar, "time", q.answerTime,
						"content", q.answer, "imgs", new ArrayList<String>()));
			}
			return j;
		}
		case "/qa/ask": {
			if (u == null) return respond(1, "请先登录");
			ExpertS e = expert(p.i("expertid", -1));
			if (e == null) return respond(1, "专家不存在");
			if (p.t("title").isEmpty() || p.t("content").isEmpty()) return respond(1, "请填写问题标题和内容");
			QuestionS q = new QuestionS();
			q.id = ++seq;
			q.uid = Integer.parseInt(u.id);
			q.expert = e.id;
			q.title = p.t("title");
			q.content = p.t("content");
			q.overt = p.i("overt", 0) == 1 ? 1 : 0;
			q.imgs = names(p.t("imgs"));
			q.time = now();
			d.questions.add(q);
			return respond(0, "提问成功，请等待" + e.name + "回答");
		}
		// ---- events and tickets
		case "/index/activity/all": {
			int type = p.i("type", 0);
			List<EventS> all = new ArrayList<EventS>();
			for (EventS e : d.events) if (e.type == type && !e.over) all.add(e);
			List<Object> l = new ArrayList<Object>();
			for (EventS e : page(all, p.i("pagenum", 1))) l.add(eventJ(e, u));
			return ok("成功", paged("activity", l));
		}
		case "/index/activity/his": {
			List<EventS> all = new ArrayList<EventS>();
			for (EventS e : reversed(d.events)) if (e.over && art(e.review) != null) all.add(e);
			List<Object> l = new ArrayList<Object>();
			for (EventS e : page(all, p.i("pagenum", 1))) {
				Art a = art(e.review); // a past event is shown by its review article
				l.add(m("id", a.id, "title", e.title, "imgurl", e.imgs.get(0), "favnum", favCount(a.id, "info"), "clicknum", a.clicknum));
			}
			return ok("成功", paged("activity", l));
		}
		case "/activity/detail": {
			EventS e = event(p.i("id", -1));
			if (e == null) return respond(1, "活动不存在");
			e.clicknum++;
			Map<String, Object> j = eventJ(e, u);
			j.put("geo", m("lat", e.lat, "lng", e.lng));
			return ok("成功", j);
		}
		case "/activity/reg":
			return register(u, event(p.i("id", -1)), p);
		case "/activity/reg/addinfo": {
			for (Reg g : regs) if (g.id == p.i("id", -1)) {
				g.name = p.t("name");
				g.remark = p.t("remark");
				return respond(0, "信息已提交");
			}
			return respond(1, "报名记录不存在");
		}
		case "/activity/fav":
		case "/activity/unfav": {
			if (u == null) return respond(1, "请先登录");
			if (event(p.i("id", -1)) == null) return respond(1, "活动不存在");
			return toggle(u.favEvent, p.i("id", -1), r.endsWith("/fav"));
		}
		case "/activity/myfav":
		case "/activity/myreg": {
			if (u == null) return respond(1, "请先登录");
			List<EventS> all = new ArrayList<EventS>();
			if (r.endsWith("myfav")) for (Integer id : reversed(u.favEvent)) all.add(event(id));
			else for (Reg g : reversed(regs)) if (g.uid.equals(u.id)) all.add(event(g.event));
			List<Object> l = new ArrayList<Object>();
			for (EventS e : page(all, p.i("pagenum", 1))) l.add(eventJ(e, u));
			return ok("成功", paged("activity", l));
		}
		// ---- cards
		case "/cp/list": {
			if (u == null) return respond(1, "请先登录");
			List<Object> l = new ArrayList<Object>();
			for (CardS c : page(d.cards, p.i("pagenum", 1))) l.add(cardJ(c, u));
			return ok("成功", paged("cps", l));
		}
		case "/cp/detail": {
			CardS c = card(p.i("id", -1));
			return c == null ? respond(1, "卡券不存在") : ok("成功", cardJ(c, u));
		}
		case "/cp/receive": {
			if (u == null) return respond(1, "请先登录");
			CardS c = card(p.i("id", -1));
			if (c == null) return respond(1, "卡券不存在");
			int st = cardStatus(c, u);
			if (st != 1) return respond(st, st == 4 ? "您已领取过该卡券" : st == 3 ? "卡券已过期" : "卡券已领完");
			Claim cl = new Claim();
			cl.id = ++seq;
			cl.card = c.id;
			cl.uid = u.id;
			cl.time = now();
			claims.add(cl);
			c.stock--;
			Map<String, Object> j = ok("领取成功，还剩" + c.stock + "张", cl.id);
			j.put("receiveid", cl.id);
			return j;
		}
		case "/cp/receive/addinfo": {
			for (Claim cl : claims) if (cl.id == p.i("id", -1)) {
				cl.name = p.t("name");
				cl.remark = p.t("remark");
				return respond(0, "领取信息已提交");
			}
			return respond(1, "领取记录不存在");
		}
		// ---- notices
		case "/notice/list": {
			if (u == null) return respond(1, "请先登录");
			List<NoticeS> all = notices(u);
			List<Object> l = new ArrayList<Object>();
			for (NoticeS n : page(all, p.i("pagenum", 1)))
				l.add(m("id", n.id, "title", n.title, "status", u.readNotices.contains(n.id) ? 0 : 1, "time", n.time, "istop", n.istop));
			return ok("成功", paged("notices", l));
		}
		// ---- evaluation
		case "/eva/baby": {
			if (u == null) return respond(1, "请先登录");
			if (u.babys.isEmpty()) return respond(1, "请先添加宝宝信息");
			return ok("成功", evaluationJ(babys(u).get(0)));
		}
		case "/eva/tool": {
			int stage = p.i("stage", 0);
			List<Object> l = new ArrayList<Object>();
			for (Toy t : d.toys) if (stage >= t.stages[0] && stage <= t.stages[1])
				l.add(m("name", t.name, "imgurl", t.img, "mallurl", BASE + "/mall?toy=" + t.id, "purchase", t.price));
			return ok("成功", m("url", BASE + "/mall?stage=" + stage, "toy", l));
		}
		case "/eva/history": {
			BabyS b = baby(p.s("babyid"));
			if (u == null || b == null || !u.babys.contains(b)) return respond(1, "宝宝信息不存在");
			List<Object> l = new ArrayList<Object>();
			for (int s = 1; s <= d.stages.size(); s++)
				l.add(m("stage", s + "", "weeknum", (d.stages.get(s - 1).fromWeek + 1) + "", "num", results(b, s).size() + ""));
			return ok("成功", l);
		}
		case "/eva/stage/history": {
			BabyS b = baby(p.s("babyid"));
			if (u == null || b == null || !u.babys.contains(b)) return respond(1, "宝宝信息不存在");
			List<Object> l = new ArrayList<Object>();
			for (Eva e : results(b, p.i("stage", 0))) l.add(m("id", e.id + "", "baby_month", e.month + "", "baby_day", e.day + "", "time", e.time));
			return ok("成功", l);
		}
		case "/eva/nursers": {
			List<Object> l = new ArrayList<Object>();
			for (Nurse n : page(d.nurses, p.i("page", 1))) {
				String st = u == null ? null : bindings.get(u.id + "/" + n.id);
				l.add(m("id", n.id, "name", n.name, "title", n.title, "born", n.born, "worknum", n.worknum, "des", n.des,
						"avatar", n.avatar, "status", st == null ? "1" : st));
			}
			return ok("成功", paged("nursers", l));
		}
		case "/eva/bindnurser": {
			if (u == null) return respond(1, "请先登录");
			Nurse n = null;
			for (Nurse x : d.nurses) if (x.id.equals(p.t("nurserid"))) n = x;
			if (n == null) return respond(1, "育婴师不存在");
			String st = bindings.get(u.id + "/" + n.id);
			if (st != null) return respond(1, st.equals("3") ? "您已绑定该育婴师" : "您已申请过，请等待确认");
			bindings.put(u.id + "/" + n.id, "2");
			NoticeS note = new NoticeS();
			note.id = ++seq;
			note.uid = u.id;
			note.title = "绑定育婴师申请已提交";
			note.body = "您已申请绑定育婴师" + n.name + "（上岗编号" + n.worknum + "），请等待确认。";
			note.time = now();
			d.notices.add(note);
			return respond(0, "申请已提交，请等待" + n.name + "确认");
		}
		case "/index/train": {
			if (u == null) return respond(1, "请先登录");
			BabyS b = u.babys.isEmpty() ? null : babys(u).get(0);
			List<Object> l = new ArrayList<Object>();
			for (TrainCatS c : d.trainCats) {
				List<Object> rs = new ArrayList<Object>();
				if (b != null) for (Eva e : results(b, 0)) rs.add(m("score", e.scores.get(c.cat), "stage", e.stage, "time", e.time));
				l.add(m("cat", c.cat, "results", rs));
			}
			return ok("成功", l);
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- account work

	UserS newUser() {
		UserS n = new UserS();
		n.id = (++seq) + "";
		d.users.add(n);
		return n;
	}

	Object edit(UserS u, P p) {
		if (u == null) return respond(1, "用户不存在");
		String phone = p.t("phone");
		UserS other = byAccount(phone);
		if (p.s("nickname") != null && p.t("nickname").length() < 2) return respond(1, "昵称至少2个字");
		if (other != null && other != u) return respond(1, "该手机号已被其他账号使用");
		if (p.s("district") != null && regionPath(p.t("district")) == null) return respond(1, "地区不存在");
		if (p.s("nickname") != null) u.nickName = p.t("nickname");
		if (!phone.isEmpty()) u.phone = phone;
		if (p.s("district") != null) u.district = p.t("district");
		if (p.s("name") != null) u.name = p.t("name");
		if (p.s("avatar") != null) u.avatar = p.t("avatar");
		if (p.s("desc") != null) u.desc = p.t("desc");
		if (p.s("address") != null) u.address = p.t("address");
		if (p.s("hasbaby") != null) u.hasbaby = p.t("hasbaby");
		if (u.hasbaby.equals("n")) {
			if (p.s("due_date") != null) u.dueDate = p.t("due_date");
			if (p.s("hospital") != null) u.dueHospital = p.t("hospital");
		} else if (u.hasbaby.equals("y") && !p.t("bb_name").isEmpty()) {
			BabyS b = p.t("bb_id").isEmpty() ? null : baby(p.t("bb_id"));
			if (b != null && !u.babys.contains(b)) return respond(1, "宝宝信息不存在");
			boolean added = b == null;
			if (added) {
				b = new BabyS();
				b.id = (++seq) + "";
				b.acquiesce = 1;
			}
			String err = setBaby(b, p.t("bb_name"), p.s("bb_gender"), p.s("bb_born"), p.s("bb_icon"));
			if (err != null) return respond(1, err);
			if (added) u.babys.add(b);
			keepDefault(u);
		}
		return ok("资料修改成功", m("user", userJ(u)));
	}

	Object saveBaby(UserS u, P p) {
		if (u == null) return respond(1, "请先登录");
		BabyS b = p.t("bb_id").isEmpty() ? null : baby(p.t("bb_id"));
		if (b != null && !u.babys.contains(b)) return respond(1, "宝宝信息不存在");
		if (p.t("bb_name").length() < 2) return respond(1, "宝宝昵称至少2个字");
		boolean added = b == null;
		if (added) {
			b = new BabyS();
			b.id = (++seq) + "";
		}
		String err = setBaby(b, p.t("bb_name"), p.s("bb_gender"), p.s("bb_born"), p.s("bb_icon"));
		if (err != null) return respond(1, err);
		if (added) u.babys.add(b);
		b.acquiesce = p.i("acquiesce", 1) == 0 ? 0 : 1;
		if (b.acquiesce == 0) for (BabyS o : u.babys) if (o != b) o.acquiesce = 1;
		keepDefault(u);
		u.hasbaby = "y";
		return ok("保存成功", babyJ(b));
	}

	String setBaby(BabyS b, String name, String gender, String born, String icon) {
		if (gender != null && !gender.matches("[mf]")) return "请选择宝宝性别";
		if (gender == null && b.gender == null) return "请选择宝宝性别";
		if (born != null) {
			try {
				LocalDate date = LocalDate.parse(born.trim(), DateTimeFormatter.ofPattern("yyyy-M-d"));
				if (date.isAfter(LocalDate.now())) return "出生日期不能晚于今天";
				b.born = date.toString();
			} catch (Exception e) {
				return "出生日期格式不正确";
			}
		}
		if (b.born == null) return "请选择宝宝出生日期";
		b.name = name;
		if (gender != null) b.gender = gender;
		if (icon != null) b.icon = icon;
		return null;
	}

	/** A user with babies always has one default baby (acquiesce 0). */
	static void keepDefault(UserS u) {
		for (BabyS b : u.babys) if (b.acquiesce == 0) return;
		if (!u.babys.isEmpty()) u.babys.get(0).acquiesce = 0;
	}

	/** The babies, the default one first. */
	static List<BabyS> babys(UserS u) {
		List<BabyS> l = new ArrayList<BabyS>(u.babys);
		l.sort(Comparator.comparingInt(b -> b.acquiesce));
		return l;
	}

	static String profileStatus(UserS u) {
		boolean family = u.hasbaby.equals("y") && !u.babys.isEmpty() || u.hasbaby.equals("n") && !u.dueDate.isEmpty();
		if (family && u.nickName.length() >= 2 && u.district != null && !u.phone.isEmpty()) return "0";
		return u.babys.isEmpty() ? "2" : "1";
	}

	Map<String, Object> userJ(UserS u) {
		List<Object> babys = new ArrayList<Object>();
		for (BabyS b : babys(u)) babys.add(babyJ(b));
		Object area = null;
		List<Region> path = u.district == null ? null : regionPath(u.district);
		if (path != null) {
			StringBuilder sb = new StringBuilder();
			for (Region g : path) sb.append(sb.length() == 0 ? "" : " ").append(g.name);
			area = m("code", u.district, "name", sb.toString());
		}
		String account = !u.phone.isEmpty() ? u.phone : !u.email.isEmpty() ? u.email : u.plantform + "_" + u.openid;
		return m("id", u.id, "account", account, "name", u.name, "nickName", u.nickName, "avatar", u.avatar, "phone", u.phone,
				"address", u.address, "desc", u.desc, "area", area, "babys", babys, "hasbaby", u.hasbaby, "dueDate", u.dueDate,
				"dueHospital", u.dueHospital, "profileStatus", profileStatus(u));
	}

	Map<String, Object> babyJ(BabyS b) {
		return m("id", b.id, "name", b.name, "gender", b.gender, "born", b.born, "icon", b.icon == null ? "" : b.icon,
				"acquiesce", b.acquiesce, "month", (int) age(b).toTotalMonths());
	}

	static Period age(BabyS b) {
		return Period.between(LocalDate.parse(b.born), LocalDate.now());
	}

	List<Region> regionPath(String code) {
		return regionPath(d.regions, code);
	}

	static List<Region> regionPath(List<Region> level, String code) {
		if (level == null) return null;
		for (Region g : level) {
			if (g.code.equals(code)) return new ArrayList<Region>(Collections.singletonList(g));
			List<Region> below = regionPath(g.children, code);
			if (below != null) {
				below.add(0, g);
				return below;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- lookups and views

	UserS user(String id) {
		if (id == null) return null;
		for (UserS u : d.users) if (u.id.equals(id.trim())) return u;
		return null;
	}

	UserS byAccount(String account) {
		if (account == null || account.trim().isEmpty()) return null;
		for (UserS u : d.users) if (account.trim().equals(u.phone) || account.trim().equalsIgnoreCase(u.email)) return u;
		return null;
	}

	BabyS baby(String id) {
		if (id == null) return null;
		for (UserS u : d.users) for (BabyS b : u.babys) if (b.id.equals(id.trim())) return b;
		return null;
	}

	UserS owner(BabyS b) {
		for (UserS u : d.users) if (u.babys.contains(b)) return u;
		return null;
	}

	Art art(int id) { for (Art a : d.articles) if (a.id == id) return a; return null; }
	ExpertS expert(int id) { for (ExpertS e : d.experts) if (e.id == id) return e; return null; }
	TopicS topic(int id) { for (TopicS t : d.topics) if (t.id == id) return t; return null; }
	QuestionS question(int id) { for (QuestionS q : d.questions) if (q.id == id) return q; return null; }
	EventS event(int id) { for (EventS e : d.events) if (e.id == id) return e; return null; }
	CardS card(int id) { for (CardS c : d.cards) if (c.id == id) return c; return null; }
	NoticeS notice(int id) { for (NoticeS n : d.notices) if (n.id == id) return n; return null; }

	Object toggle(Set<Integer> set, int id, boolean add) {
		if (add == set.contains(id)) return respond(1, add ? "已经收藏过了" : "还没有收藏");
		if (add) set.add(id); else set.remove(id);
		return respond(0, add ? "收藏成功" : "已取消收藏");
	}

	int favCount(int id, String kind) {
		int n = 0;
		for (UserS u : d.users)
			if ((kind.equals("info") ? u.favInfo : kind.equals("topic") ? u.favTopic : kind.equals("expert") ? u.favExpert : u.favEvent).contains(id)) n++;
		return n;
	}

	static List<String> names(String joined) {
		List<String> l = new ArrayList<String>();
		for (String s : joined.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
		return l;
	}

	String at(double days) { return t0.plusMinutes((long) (days * 24 * 60)).format(TF); }

	static String now() { return LocalDateTime.now().format(TF); }

	Map<String, Object> infoJ(Art a) {
		return m("id", a.id, "title", a.title, "clicknum", a.clicknum, "favnum", favCount(a.id, "info"), "istop", a.istop, "imgurl", a.img);
	}

	Map<String, Object> expertJ(ExpertS e, UserS viewer) {
		int topics = 0;
		for (TopicS t : d.topics) if (t.uid == e.id) topics++;
		return m("id", e.id, "name", e.name, "title", e.title, "hospital", e.hospital, "age", e.age, "professional", e.professional,
				"avatar", e.avatar, "des", e.des, "popularscore", e.popularscore, "topicnum", topics, "favnum", favCount(e.id, "expert"),
				"faved", viewer != null && viewer.favExpert.contains(e.id) ? 1 : 0);
	}

	/** name, avatar and the line under the name for a topic or comment author (an expert or a user). */
	String personName(int uid) {
		ExpertS e = expert(uid);
		UserS u = user(uid + "");
		return e != null ? e.name : u == null ? "" : u.nickName;
	}

	String personAvatar(int uid) {
		ExpertS e = expert(uid);
		UserS u = user(uid + "");
		return e != null ? e.avatar : u == null ? "" : u.avatar;
	}

	String personTitle(int uid) {
		ExpertS e = expert(uid);
		UserS u = user(uid + "");
		if (e != null) return e.title;
		if (u == null) return "";
		if (!u.babys.isEmpty()) return age(babys(u).get(0)).toTotalMonths() + "个月";
		return u.hasbaby.equals("n") ? "孕期" : "";
	}

	List<TopicS> newest(List<TopicS> topics) {
		List<TopicS> l = new ArrayList<TopicS>(topics);
		// topics posted in the same second: the later one first
		l.sort(Comparator.comparing((TopicS t) -> t.time).thenComparing(t -> t.id).reversed());
		return l;
	}

	List<CommentS> commentsOf(int topic) {
		List<CommentS> l = new ArrayList<CommentS>();
		for (CommentS c : d.comments) if (c.topic == topic) l.add(c);
		l.sort(Comparator.comparing((CommentS c) -> c.time).reversed());
		return l;
	}

	Map<String, Object> topicJ(TopicS t, UserS viewer) {
		List<String> imgs = t.imgs == null ? new ArrayList<String>() : t.imgs;
		return m("id", t.id, "uid", t.uid, "uname", personName(t.uid), "utitle", personTitle(t.uid), "title", t.title,
				"content", t.content, "avatar", personAvatar(t.uid), "thumbnail", imgs.isEmpty() ? personAvatar(t.uid) : imgs.get(0),
				"time", t.time, "cat", t.cat, "commentnum", commentsOf(t.id).size(), "favnum", favCount(t.id, "topic"),
				"imgnum", imgs.size(), "isrec", t.isrec, "imgs", imgs, "faved", viewer != null && viewer.favTopic.contains(t.id) ? 1 : 0);
	}

	Map<String, Object> commentJ(CommentS c) {
		return m("title", personTitle(c.uid), "name", personName(c.uid), "time", c.time, "avatar", personAvatar(c.uid), "content", c.content);
	}

	Map<String, Object> qaJ(QuestionS q) {
		ExpertS e = expert(q.expert);
		return m("id", q.id, "status", q.answer == null ? 1 : 2, "name", e.name, "title", q.title, "utitle", e.title,
				"avatar", e.avatar, "time", q.time);
	}

	int eventStatus(EventS e, UserS u) {
		LocalDateTime n = LocalDateTime.now();
		if (e.over) return 6;
		if (u != null) for (Reg g : regs) if (g.event == e.id && g.uid.equals(u.id)) return 3;
		// grabbing opens a day before a ticket's start: the app counts down to it
		if (n.isBefore(e.begin)) return e.type == 1 && n.plusDays(1).isAfter(e.begin) ? 2 : 1;
		if (n.isAfter(e.end)) return 5;
		return e.regnum >= e.totalnum ? 4 : 2;
	}

	Map<String, Object> eventJ(EventS e, UserS u) {
		String regcode = "";
		if (u != null) for (Reg g : regs) if (g.event == e.id && g.uid.equals(u.id)) regcode = g.regcode;
		LocalDateTime n = LocalDateTime.now();
		long start = Math.max(0, ChronoUnit.SECONDS.between(n, e.begin)), end = Math.max(0, ChronoUnit.SECONDS.between(n, e.end));
		return m("id", e.id, "title", e.title, "address", e.address, "contact", e.contact, "phone", e.phone, "des", e.des,
				"begintime", e.begin.format(TF), "endtime", e.end.format(TF), "minnum", e.minnum, "totalnum", e.totalnum,
				"regnum", e.regnum, "status", eventStatus(e, u), "url", e.imgs.get(0), "imgurl", e.imgs.get(0),
				"favnum", favCount(e.id, "event"), "clicknum", e.clicknum, "regcode", regcode, "startsecond", start + "",
				"endsecond", end + "", "faved", u != null && u.favEvent.contains(e.id) ? 1 : 0, "imgs", e.imgs);
	}

	Object register(UserS u, EventS e, P p) {
		if (u == null) return respond(1, "请先登录");
		if (e == null) return respond(1, "活动不存在");
		String what = e.type == 1 ? "抢票" : "报名";
		int st = eventStatus(e, u);
		if (st == 2 && LocalDateTime.now().isBefore(e.begin)) return respond(1, what + "尚未开始");
		if (st != 2) {
			String[] why = { "活动未发布", what + "尚未开始", "", e.type == 1 ? "您已抢到票" : "您已报名", e.type == 1 ? "票已抢完" : "名额已满", what + "已截止", "活动已结束" };
			return respond(st == 0 ? 1 : st, why[st]);
		}
		Reg g = new Reg();
		g.id = ++seq;
		g.event = e.id;
		g.uid = u.id;
		g.time = now();
		// what the apply form sends besides the ids (the other apply calls send none of it)
		g.nickname = p.s("nickname"); g.title = p.s("title"); g.stage = p.s("stage"); g.phone = p.s("phone");
		g.address = p.s("address"); g.remark = p.s("remark"); g.district = p.s("district");
		if (e.type == 1) {
			do g.regcode = String.format("%08d", random.nextInt(100000000)); while (codeUsed(g.regcode));
		}
		regs.add(g);
		e.regnum++;
		String result = e.type == 1 ? "抢票成功，抢票码" + g.regcode + "，剩余" + (e.totalnum - e.regnum) + "张" : "报名成功";
		return ok(result, g.id);
	}

	boolean codeUsed(String code) {
		for (Reg g : regs) if (code.equals(g.regcode)) return true;
		return false;
	}

	int cardStatus(CardS c, UserS u) {
		if (u != null) for (Claim cl : claims) if (cl.card == c.id && cl.uid.equals(u.id)) return 4;
		if (LocalDateTime.now().isAfter(c.end)) return 3;
		return c.stock <= 0 ? 2 : 1;
	}

	Map<String, Object> cardJ(CardS c, UserS u) {
		return m("id", c.id, "title", c.title, "des", c.des, "img", c.img, "price", c.price, "status", cardStatus(c, u));
	}

	List<NoticeS> notices(UserS u) {
		List<NoticeS> l = new ArrayList<NoticeS>();
		for (NoticeS n : d.notices) if (n.uid == null || u != null && n.uid.equals(u.id)) l.add(n);
		l.sort(Comparator.comparing((NoticeS n) -> -n.istop).thenComparing(Comparator.comparing((NoticeS n) -> n.time).reversed()));
		return l;
	}

	int unread(UserS u) {
		int n = 0;
		for (NoticeS x : notices(u)) if (!u.readNotices.contains(x.id)) n++;
		for (QuestionS q : d.questions) if (u.id.equals(q.uid + "") && q.answer != null && !q.answerRead) n++;
		return n;
	}

	// ---------------------------------------------------------------- evaluation work

	int stageOf(BabyS b) {
		long weeks = ChronoUnit.WEEKS.between(LocalDate.parse(b.born), LocalDate.now());
		for (int i = 0; i < d.stages.size(); i++) if (weeks < d.stages.get(i).toWeek) return i + 1;
		return d.stages.size();
	}

	Map<String, Object> evaluationJ(BabyS b) {
		int s = stageOf(b);
		long days = ChronoUnit.DAYS.between(LocalDate.parse(b.born), LocalDate.now());
		Stage cur = d.stages.get(s - 1);
		Stage pre = s > 1 ? d.stages.get(s - 2) : null, next = s < d.stages.size() ? d.stages.get(s) : null;
		return m("name", b.name, "avatar", b.icon == null ? "" : b.icon, "month", age(b).toTotalMonths() + "个月", "stage", s + "",
				"img", cur.img, "content", cur.content, "stagestatus", "0",
				"preimg", pre == null ? "" : pre.img, "precontent", pre == null ? "" : pre.content,
				"preday", Math.max(0, days - cur.fromWeek * 7L) + "", "prestagestatus", pre == null ? "1" : "0",
				"afterimg", next == null ? "" : next.img, "aftercontent", next == null ? "" : next.content,
				"afterday", Math.max(0, cur.toWeek * 7L - days) + "", "afterstagestatus", next == null ? "1" : "0");
	}

	/** A baby's results, newest first; stage 0 = every stage. */
	List<Eva> results(BabyS b, int stage) {
		List<Eva> l = new ArrayList<Eva>();
		for (Eva e : reversed(evas)) if (e.baby.equals(b.id) && (stage == 0 || e.stage == stage)) l.add(e);
		return l;
	}

	Eva eva(int id) { for (Eva e : evas) if (e.id == id) return e; return null; }

	TrainCatS trainCat(String cat) { for (TrainCatS c : d.trainCats) if (c.cat.equals(cat)) return c; return null; }

	// ---------------------------------------------------------------- pages

	Out page(String r, String method, P p) {
		String[] s = r.split("/"); // "", first, second, ...
		UserS u = user(p.s("userid"));
		if (r.equals("/info/detail")) {
			Art a = art(p.i("id", -1));
			if (a == null) return html("资讯不存在", "");
			a.clicknum++;
			return html(a.title, "<p><img src=\"/api/upload/" + esc(a.img) + "\" width=\"100%\"></p><p>" + esc(a.body)
					+ "</p><p>阅读 " + a.clicknum + " · 收藏 " + favCount(a.id, "info") + "</p>");
		}
		if (r.equals("/notice/detail")) {
			NoticeS n = notice(p.i("id", -1));
			if (n == null || n.uid != null && (u == null || !n.uid.equals(u.id))) return html("公告不存在", "");
			if (u != null) u.readNotices.add(n.id);
			return html(n.title, "<p>" + esc(n.time) + "</p><p>" + esc(n.body) + "</p>");
		}
		if (r.equals("/agreement")) return html("客户端协议", "<p>" + esc(d.agreement) + "</p>");
		if (r.equals("/mall")) {
			int stage = p.i("stage", 0), toy = p.i("toy", 0);
			StringBuilder b = new StringBuilder("<ul>");
			for (Toy t : d.toys)
				if (toy == t.id || toy == 0 && (stage == 0 || stage >= t.stages[0] && stage <= t.stages[1]))
					b.append("<li><img src=\"/api/upload/").append(esc(t.img)).append("\" width=\"48\"> ").append(esc(t.name))
							.append(" ￥").append(esc(t.price)).append(" （适合第").append(t.stages[0]).append("-").append(t.stages[1]).append("关键期）</li>");
			return html(stage > 0 ? "第" + stage + "关键期玩具包" : "晓儿商城", b.append("</ul>").toString());
		}
		if (r.equals("/cp/detail") && method.equals("GET")) {
			CardS c = card(p.i("id", -1));
			if (c == null) return html("卡券不存在", "");
			String[] st = { "", "可领用", "领用完", "已过期", "已领用" };
			return html(c.title, "<p><img src=\"/api/upload/" + esc(c.img) + "\" width=\"100%\"></p><p>￥" + esc(c.price) + "</p><p>"
					+ esc(c.des) + "</p><p>有效期至 " + c.end.format(TF) + "，剩余 " + Math.max(0, c.stock) + " 张，" + st[cardStatus(c, u)] + "</p>");
		}
		if (r.startsWith("/share/") && s.length == 5) return share(s[2], s[3], s[4]);
		if (r.startsWith("/user/password/email/reset/") && s.length == 6) {
			UserS a = user(resetTokens.get(s[5]));
			if (a == null) return html("链接已失效", "");
			if (p.t("password").length() >= 6) {
				a.password = p.t("password");
				resetTokens.remove(s[5]);
				return html("密码已重置", "<p>请用新密码登录。</p>");
			}
			return html("设置新密码", "<form method=\"get\"><p>" + (p.s("password") == null ? "" : "密码至少6位<br>")
					+ "<input type=\"password\" name=\"password\"></p><p><input type=\"submit\" value=\"确定\"></p></form>");
		}
		if (r.startsWith("/train/cat/") && s.length == 6) {
			TrainCatS c = trainCat(s[4]);
			int stage = parse(s[3]), score = parse(s[5]);
			if (c == null || stage < 1 || stage > d.stages.size()) return html("没有这个训练", "");
			String tip = c.train.get(score < 60 ? 0 : score < 85 ? 1 : 2);
			return html(c.name + "训练", "<p>第" + stage + "关键期（" + esc(d.stages.get(stage - 1).title) + "），上次得分 " + score
					+ "</p><p>参考评测：" + esc(c.q.get(stage - 1)) + "</p><p>" + esc(tip) + "</p>");
		}
		if (r.startsWith("/eva/test/") && s.length == 7) return evaTest(s[3], s[4], s[5], parse(s[6]), p);
		if (r.startsWith("/eva/restart/") && s.length == 6) return redirect("/api/eva/test/start/" + s[3] + "/" + s[4] + "/" + s[5]);
		if (r.startsWith("/eva/result/") && s.length == 4) return evaResult(eva(parse(s[3])));
		if (r.startsWith("/eva/history/") && s.length == 5) {
			BabyS b = baby(s[4]);
			UserS o = b == null ? null : owner(b);
			if (o == null || !o.id.equals(s[3])) return html("宝宝信息不存在", "");
			StringBuilder sb = new StringBuilder("<ul>");
			for (Eva e : results(b, 0))
				sb.append("<li><a href=\"/api/eva/result/").append(e.id).append("\">第").append(e.stage).append("关键期 ").append(e.time).append("</a></li>");
			return html(b.name + "的历史评测", sb.append("</ul>").toString());
		}
		if (r.startsWith("/eva/nursers/")) {
			StringBuilder sb = new StringBuilder("<ul>");
			for (Nurse n : d.nurses) sb.append("<li>").append(esc(n.name)).append(" ").append(esc(n.title)).append("：").append(esc(n.des)).append("</li>");
			return html("晓儿育婴师", sb.append("</ul><p>请在客户端“育婴师”中申请绑定。</p>").toString());
		}
		return null;
	}

	static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	Out share(String kind, String uid, String id) {
		int n = parse(id);
		UserS from = user(uid);
		String by = from == null ? "" : "<p>来自晓儿用户 " + esc(from.nickName) + " 的分享</p>";
		if (kind.equals("info") && art(n) != null) return html(art(n).title, "<p>" + esc(art(n).body) + "</p>" + by);
		if (kind.equals("topic") && topic(n) != null) return html("话题：" + topic(n).title, "<p>" + esc(topic(n).content) + "</p>" + by);
		if (kind.equals("expert") && expert(n) != null) {
			ExpertS e = expert(n);
			return html("育儿专家：" + e.name, "<p>" + esc(e.title + " · " + e.hospital) + "</p><p>" + esc(e.des) + "</p>" + by);
		}
		if (kind.equals("activity") && event(n) != null) {
			EventS e = event(n);
			return html("活动：" + e.title, "<p>" + esc(e.address) + "</p><p>" + esc(e.des) + "</p>" + by);
		}
		return html("分享的内容不存在", "");
	}

	static final int[] POINTS = { 100, 60, 20 };
	static final String[] ANSWERS = { "能做到", "有时能", "还不能" };

	/** /eva/test/start/{user}/{baby}/{stage} shows the form; /eva/test/submit/... stores the result. */
	Out evaTest(String action, String uid, String babyId, int stage, P p) {
		BabyS b = baby(babyId);
		UserS o = b == null ? null : owner(b);
		if (o == null || !o.id.equals(uid)) return html("宝宝信息不存在", "<p>请先在“我的宝宝”中添加宝宝。</p>");
		if (stage < 1 || stage > d.stages.size()) return html("没有这个关键期", "");
		boolean complete = true;
		for (TrainCatS c : d.trainCats) complete &= p.s(c.cat) != null;
		if (action.equals("submit") && complete) {
			Eva e = new Eva();
			e.id = ++seq;
			e.uid = uid;
			e.baby = b.id;
			e.stage = stage;
			e.time = now();
			Period age = age(b);
			e.month = (int) age.toTotalMonths();
			e.day = age.getDays();
			e.scores = new LinkedHashMap<String, Integer>();
			for (TrainCatS c : d.trainCats) e.scores.put(c.cat, Math.max(0, Math.min(100, parse(p.t(c.cat)))));
			evas.add(e);
			return redirect("/api/eva/result/" + e.id);
		}
		StringBuilder sb = new StringBuilder();
		if (action.equals("submit")) sb.append("<p>请回答全部题目。</p>");
		sb.append("<p>").append(esc(b.name)).append("，第").append(stage).append("关键期（").append(esc(d.stages.get(stage - 1).title))
				.append("）</p><form method=\"get\" action=\"/api/eva/test/submit/").append(uid).append("/").append(b.id).append("/").append(stage).append("\">");
		int i = 0;
		for (TrainCatS c : d.trainCats) {
			sb.append("<p>").append(++i).append(". 【").append(esc(c.name)).append("】宝宝").append(esc(c.q.get(stage - 1))).append("<br>");
			for (int k = 0; k < POINTS.length; k++)
				sb.append("<label><input type=\"radio\" name=\"").append(c.cat).append("\" value=\"").append(POINTS[k]).append("\"")
						.append(String.valueOf(POINTS[k]).equals(p.s(c.cat)) ? " checked" : "").append(">").append(ANSWERS[k]).append("</label> ");
			sb.append("</p>");
		}
		sb.append("<p><input type=\"submit\" value=\"提交\"></p></form>");
		return html("关键期评测", sb.toString());
	}

	Out evaResult(Eva e) {
		if (e == null) return html("评测结果不存在", "");
		BabyS b = baby(e.baby);
		StringBuilder sb = new StringBuilder("<p>").append(esc(b == null ? "" : b.name)).append("（").append(e.month).append("个月")
				.append(e.day).append("天），第").append(e.stage).append("关键期，").append(e.time).append("</p><table>");
		int total = 0;
		for (TrainCatS c : d.trainCats) {
			int score = e.scores.get(c.cat);
			total += score;
			sb.append("<tr><td>").append(esc(c.name)).append("</td><td>").append(score).append("</td><td><a href=\"/api/train/cat/")
					.append(e.stage).append("/").append(c.cat).append("/").append(score).append("\">训练方法</a></td></tr>");
		}
		sb.append("</table><p>平均分 ").append(total / d.trainCats.size()).append("</p>")
				.append("<p><a href=\"/api/eva/history/").append(e.uid).append("/").append(e.baby).append("\">查看历史评测</a></p>")
				.append("<p><a href=\"/api/eva/restart/").append(e.uid).append("/").append(e.baby).append("/").append(e.stage).append("\">重新评测</a></p>")
				.append("<p><a href=\"/api/eva/nursers/").append(e.uid).append("\">联系育婴师</a></p>");
		return html("评测结果", sb.toString());
	}

	// ---------------------------------------------------------------- images

	/** A small solid PNG whose colour comes from the name (stands in for seeded pictures). */
	static byte[] png(String name) {
		int w = 64, h = 64, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16 & 0xff);
					z.write(rgb >> 8 & 0xff);
					z.write(rgb & 0xff);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2);
			chunk(out, "IHDR", ihdr.array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
