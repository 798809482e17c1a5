/*
 * Stand-in for the voicemail service's back end: the host behind AppConfig.URL (sessions, account
 * checks, settings, message notices and downloads, message state, VIP, destinations, SMS, call
 * log, caller name, push registration, help and uploads), and the fixed hosts the app names for
 * the login redirect, the crash upload, live-call audio and the ACT contacts proxy. Every reply is
 * computed from an in-memory store that the requests change.
 *
 *   java stubs/BackEnd.java 8089 [dnis:pw ...]     (then set the app's "server" preference to
 *                                                 127.0.0.1:8089 and "proto" to true: plain http)
 *
 * Tests: BackEnd be = BackEnd.start(0); be.port(); be.store...; be.stop().
 * It runs its own small HTTP/1.1 server on a ServerSocket: com.sun.net.httpserver refuses (400)
 * the app's phone-home path, which holds a backtick, before any handler sees it.
 * Hidden names are matched as the app sends them (UtilGenie.ug returns its argument unchanged).
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.*;

public class BackEnd {
	static final String MFE = "/php/znvy_sebagraq~cuc", DELPARMS = "ZHYGVCREZQRYRGR", PH = "/vmpsignup`rg~cuc";
	static final String[] DEST_KEYS = { "dest_name", "dest_num", "destination", "dest_status", "dest_hours", "dest_type", "dest_tz",
			"delay_time", "conn_prot", "series_seq", "dest_wait_time", "dest_wait_time_inbound", "dest_accept_time", "postdial_dtmf", "pin",
			"amd", "context_type", "auto_action", "mobile_mail_enabled", "sms_cti", "dest_device", "os_id", "mobile_email_address",
			"sms_enabled", "bs_carrier_id", "delivery_type", "push_type", "alt_timezone_id", "mwi_always", "q_wait_between_outcall_attempts",
			"q_max_time" };
	static final ZoneId NY = ZoneId.of("America/New_York");

	public final Store store = new Store();
	public boolean verbose;
	private final ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "BackEnd");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, Function<Req, Resp>> routes = new HashMap<>();

	public static void main(String[] args) throws Exception {
		BackEnd be = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		be.verbose = true;
		for (int i = 1; i < args.length; i++)
			be.store.addAccount(args[i].split(":")[0], args[i].split(":")[1]);
		System.out.println("BackEnd listening on 127.0.0.1:" + be.port());
		Thread.currentThread().join();
	}

	/** Starts the stand-in on port (0 picks a free one) of the loopback address. */
	public static BackEnd start(int port) throws IOException {
		return new BackEnd(port);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
	}

	private BackEnd(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		routes.put("/php/start_gui_session.php", this::startSession);
		routes.put("/php/checkpw2.php", this::checkpw);
		routes.put("/php/parmSetter.php", this::parmSetter);
		routes.put(MFE, this::mfe);
		routes.put(PH, this::phoneHome);
		routes.put("/vmpsignup/oss.php", this::signup);
		routes.put("/php/android_reg.php", this::pushReg);
		routes.put("/php/forgot_pw.php", this::forgotPw);
		routes.put("/php/weblogin.php", this::webLogin);
		routes.put("/php/convcallback.php", this::convCallback);
		routes.put("/php/webcall.php", this::webCall);
		routes.put("/php/cnam_frontend.php", this::cnam);
		routes.put("/php/get_preferred_anis2.php", this::vipList);
		routes.put("/php/pref_ani_action.php", this::vipAction);
		routes.put("/php/get_destinations_new.php", this::destinations);
		routes.put("/php/set_destination_status.php", this::destStatus);
		routes.put("/php/save_destination.php", this::saveDest);
		routes.put("/php/save_destination2.php", this::saveDest);
		routes.put("/php/guisendsms.php", this::sendSms);
		routes.put("/php/get_sms_thread.php", this::smsThread);
		routes.put("/php/call_detail.php", this::callDetail);
		routes.put("/php/msgforwarder.php", this::msgForwarder);
		routes.put("/ctigetremoterec2.phtml", this::ctiAudio);
		routes.put("/php/app_help.php", this::appHelp);
		routes.put("/php/android_report.php", q -> upload(q, store.reports));
		routes.put("/php/android_log.php", q -> upload(q, store.logs));
		routes.put("/php/android_exception.php", q -> upload(q, store.crashes));
		routes.put("/php/cancel_vmplus_account.php", this::cancel);
		routes.put("/php/delete_custom_audio.php", q -> deleteGreeting(q, "custom:" + q.p("custom_audio_id")));
		routes.put("/php/delete_scheduled_greeting.php", q -> deleteGreeting(q, "scheduled:" + q.p("scheduled_greeting_id")));
		routes.put("/stub/addaccount", q -> txt(store.addAccount(q.p("dnis"), q.p("pw")).dnis));
		routes.put("/stub/addmessage", q -> txt(store.notice(store.addMessage(q.p("dnis"), q.p("ani"), q.p("cnam"), q.p("type"),
				q.p("dur").isEmpty() ? 5 : Integer.parseInt(q.p("dur")), q.has("text") ? q.p("text") : null))));
		routes.put("/stub/addcall", q -> txt(String.join("\n", store.addCall(q.p("dnis"), q.p("ani"), q.p("cnam")).pushes)));
		routes.put("/stub/adddest", q -> txt(store.addDestination(q.p("dnis"), q.p("name"), q.p("number")).get("dest_num")));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (Exception e) {
				}
			}
		}, "BackEnd-accept");
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> hd = new HashMap<>();
			for (String h; !(h = readLine(in)).isEmpty();)
				if (h.indexOf(':') > 0)
					hd.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			OutputStream out = s.getOutputStream();
			if ("100-continue".equalsIgnoreCase(hd.get("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
			byte[] body = in.readNBytes(Integer.parseInt(hd.getOrDefault("content-length", "0")));
			Req q = new Req(line[1], new String(body, ISO_8859_1), hd.getOrDefault("host", "127.0.0.1:" + port()));
			Resp r;
			try {
				r = handle(q);
			} catch (Exception e) {
				r = new Resp(500, "text/plain", e.toString());
			}
			if (verbose)
				System.out.println(line[0] + " " + q.path + " " + q.p("action") + q.p("op") + " -> " + r.code + " " + r.body.length);
			out.write(("HTTP/1.1 " + r.code + (200 == r.code ? " OK" : " Error") + "\r\nContent-Type: " + r.type + "\r\nContent-Length: "
					+ r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				b.append((char) c);
		}
		return b.toString();
	}

	Resp handle(Req q) {
		Function<Req, Resp> h = routes.get(q.path);
		if (h == null && q.path.endsWith("/socontroller.php"))
			h = this::redirLogin;
		if (h == null && q.path.startsWith("/ESPpreAlpha/api/ACT/") && q.path.endsWith(".phtml"))
			h = this::act;
		if (h == null)
			return new Resp(404, "text/plain", "no such path: " + q.path);
		synchronized (store) {
			return h.apply(q);
		}
	}

	/** One request: decoded path and the form fields of the query and body, in order. */
	static final class Req {
		final String path, body, host;
		final List<String[]> ps = new ArrayList<>();

		Req(String target, String body, String host) {
			int i = target.indexOf('?');
			path = dec(i < 0 ? target : target.substring(0, i), false);
			this.body = body;
			this.host = host;
			if (i >= 0)
				form(target.substring(i + 1));
			if (!body.startsWith("{"))
				form(body);
		}

		private void form(String s) {
			for (String kv : s.split("&"))
				if (!kv.isEmpty())
					ps.add(kv.indexOf('=') < 0 ? new String[] { dec(kv, true), "" }
							: new String[] { dec(kv.substring(0, kv.indexOf('=')), true), dec(kv.substring(kv.indexOf('=') + 1), true) });
		}

		String p(String k) {
			for (String[] kv : ps)
				if (kv[0].equals(k))
					return kv[1];
			return "";
		}

		boolean has(String k) {
			return ps.stream().anyMatch(kv -> kv[0].equals(k));
		}

		List<String> all(String k) {
			List<String> l = new ArrayList<>();
			for (String[] kv : ps)
				if (kv[0].equals(k))
					l.add(kv[1]);
			return l;
		}

		/** The fields the app filled in, without its client tail tokens. */
		Map<String, String> fields() {
			Map<String, String> m = new LinkedHashMap<>();
			for (String[] kv : ps)
				if (!kv[0].startsWith("_x_pf") && !kv[0].startsWith("x-"))
					m.putIfAbsent(kv[0], kv[1]);
			return m;
		}
	}

	static final class Resp {
		final int code;
		final String type;
		final byte[] body;

		Resp(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		// The app refuses any reply whose declared length is exactly 44.
		Resp(int code, String type, String s) {
			this(code, type, (44 == s.getBytes(UTF_8).length ? s + "\n" : s).getBytes(UTF_8));
		}
	}

	/** XML, JSON and text replies all go as text/html: the app reads only html or xml types. */
	static Resp txt(String s) {
		return new Resp(200, "text/html; charset=UTF-8", s);
	}

	static String dec(String s, boolean plus) {
		try {
			return URLDecoder.decode(plus ? s : s.replace("+", "%2B"), UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	static String enc(Object s) {
		return URLEncoder.encode(null == s ? "" : s.toString(), UTF_8);
	}

	/** Element whose text the app URL-decodes. */
	static String el(String name, Object val) {
		return "<" + name + ">" + enc(val) + "</" + name + ">";
	}

	/** Attribute value (plain text, no markup characters). */
	static String at(Object v) {
		return "\"" + String.valueOf(v).replaceAll("[<>&\"]", "") + "\"";
	}

	static String result(String root, String msg, String info) {
		return "<" + root + "><result msg=" + at(msg) + (null == info ? "" : " info=" + at(info)) + "/></" + root + ">";
	}

	static List<String> csv(String s) {
		List<String> l = new ArrayList<>();
		for (String x : s.split(","))
			if (!x.trim().isEmpty())
				l.add(x.trim());
		return l;
	}

	static String digits(Object s) {
		return String.valueOf(s).replaceAll("\\D", "");
	}

	static String dts(long t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
	}

	static String isoTime(long t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(String.valueOf(kv[i]), kv[i + 1]);
		return m;
	}

	// ---------------------------------------------------------------- media

	/** 8-bit mono PCM WAV with a 440 Hz tone. */
	public static byte[] wav(int rate, int secs) {
		int n = rate * Math.max(1, Math.min(secs, 3));
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes(ISO_8859_1)).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
		return b.array();
	}

	/** One-page PDF showing text in Helvetica. */
	public static byte[] pdf(String text) {
		String content = "BT /F1 18 Tf 72 720 Td (" + text.replaceAll("[^ -~]|[()\\\\]", "") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] off = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			off[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : off)
			sb.append(String.format("%010d 00000 n \n", o));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(ISO_8859_1);
	}

	static int rate(String r) {
		switch (r) {
		case "8": return 8000;
		case "11.025": return 11025;
		case "16": return 16000;
		case "44.1": return 44100;
		default: return 22050;
		}
	}

	// ---------------------------------------------------------------- JSON

	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
			return j.toString();
		}
		if (o instanceof Collection) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object v : (Collection<?>) o)
				j.add(json(v));
			return j.toString();
		}
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** Reads JSON into maps, lists, strings (numbers too), booleans and null. */
	static Object parse(String s) {
		int[] i = { 0 };
		return val(s, i);
	}

	private static Object val(String s, int[] i) {
		while (Character.isWhitespace(s.charAt(i[0])))
			i[0]++;
		char c = s.charAt(i[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			i[0]++;
			while (true) {
				while (Character.isWhitespace(s.charAt(i[0])))
					i[0]++;
				if (s.charAt(i[0]) == '}' || s.charAt(i[0]) == ']')
					break;
				if (c == '{') {
					String k = (String) val(s, i);
					while (s.charAt(i[0]) != ':')
						i[0]++;
					i[0]++;
					m.put(k, val(s, i));
				} else
					l.add(val(s, i));
				while (Character.isWhitespace(s.charAt(i[0])))
					i[0]++;
				if (s.charAt(i[0]) == ',')
					i[0]++;
			}
			i[0]++;
			return c == '{' ? m : l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i[0]++; (c = s.charAt(i[0]++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16);
						i[0] += 4;
					} else
						c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
				b.append(c);
			}
			return b.toString();
		}
		int st = i[0];
		while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0)
			i[0]++;
		String t = s.substring(st, i[0]);
		return "true".equals(t) ? Boolean.TRUE : "false".equals(t) ? Boolean.FALSE : "null".equals(t) ? null : t;
	}

	// ---------------------------------------------------------------- sessions and accounts

	Account session(Req q) {
		return store.sessionAccount(q.p("session"));
	}

	Resp startSession(Req q) {
		Account a = store.auth(q.p("dnis"), q.p("pw"));
		if (a == null)
			return txt("<gui_session><result>FAIL</result></gui_session>");
		Session s = store.newSession(a);
		return txt("<gui_session><result>OK</result><sessionId>" + s.id + "</sessionId><sessionExpireTime>" + s.expire / 1000
				+ "</sessionExpireTime></gui_session>");
	}

	Resp checkpw(Req q) {
		Account a = store.accounts.get(q.p("dnis"));
		StringBuilder x = new StringBuilder("<dnis_info>");
		if (a == null || !a.pw.equals(q.p("pw")))
			x.append(el("result", "FAIL")).append(el("error", a == null ? "DNIS error" : "Auth failed")).append(el("errcode", 0));
		else if (0 != a.errcode)
			x.append(el("result", "FAIL")).append(el("error", "Account problem")).append(el("errcode", a.errcode)).append(el("errinfo", a.errinfo));
		else {
			x.append(el("result", "PASS")).append(el("cos", a.cos)).append(el("cosname", a.cosname)).append(el("acttype", a.acttype));
			if ("Y".equals(q.p("send_vmplus_test"))) {
				Map<String, String> reg = store.pushRegs.get(a.dnis);
				if (reg == null)
					x.append(el("pusherr", "NOREG"));
				else
					store.pushes.add(Map.of("regid", reg.getOrDefault("regid", ""), "msg", "text:Test message for " + q.p("phone_number")));
			}
			if (a.vtt)
				x.append(el("vttPackages", "1")).append("<feature_package>").append(el("feature_pkg", "VTT")).append(el("description", "Voicemail to text"))
						.append(el("mrc", "2.99")).append(el("date_added", dts(a.created).substring(0, 10))).append("</feature_package>");
		}
		return txt(x.append("</dnis_info>").toString());
	}

	Resp parmSetter(Req q) {
		Account a = store.accounts.get(q.p("dnis"));
		if (a == null || !a.pw.equals(dec(q.p("pw"), true)))
			return txt("<parm_response><result>FAIL</result><resdesc>" + (a == null ? "Unknown DNIS" : "Invalid password") + "</resdesc><rescode>"
					+ (a == null ? 100 : 101) + "</rescode></parm_response>");
		boolean set = "set".equals(q.p("action"));
		List<String> nums = q.all("parmList[]"), vals = q.all("parmVals[]");
		StringBuilder x = new StringBuilder("<parm_response><result>PASS</result><parm_list>");
		for (int i = 0; i < nums.size(); i++) {
			String n = nums.get(i), r = "OK";
			if (!a.parms.containsKey(n) || (set && i >= vals.size()))
				r = "FAIL";
			else if (set) {
				a.parms.put(n, vals.get(i));
				if ("51".equals(n))
					store.setPassword(a, vals.get(i));
			}
			x.append("<parm>").append(el("parm_num", n)).append(el("parm_val", a.parms.getOrDefault(n, ""))).append(el("parm_result", r)).append("</parm>");
		}
		return txt(x.append("</parm_list></parm_response>").toString());
	}

	Resp signup(Req q) {
		String mn = q.p("mn"), root = "vmplus_account_creation_result";
		if (!mn.matches("\\d{10}"))
			return txt("<" + root + ">" + el("result", "FAIL") + el("reason", "Invalid phone number") + "</" + root + ">");
		if (store.accounts.containsKey(mn))
			return txt("<" + root + ">" + el("result", "DUPE") + "</" + root + ">");
		// accounts made here are the app's own service (cos 2005), the ones CancelActivity cancels
		Account a = store.addAccount(mn, String.format("%06d", new Random(mn.hashCode() + store.seq).nextInt(1000000)), "2005", "Voicemail Plus");
		for (String k : List.of("em", "fn", "ln", "sc", "vc", "cid"))
			a.info.put(k, dec(q.p(k), true));
		a.parms.put("18", a.info.get("em"));
		return txt("<" + root + ">" + el("result", "OK") + el("password", a.pw) + el("cos", a.cos) + el("cosname", a.cosname) + "</" + root + ">");
	}

	Resp pushReg(Req q) {
		Account a = store.accounts.get(q.p("dnis"));
		if (a == null)
			return txt("501,Invalid DNIS");
		if (!a.pw.equals(q.p("pw")))
			return txt("599,Invalid password");
		Map<String, String> reg = q.fields();
		reg.remove("pw");
		store.pushRegs.put(a.dnis, reg);
		return txt("OK");
	}

	Resp forgotPw(Req q) {
		String email = q.p("email");
		Account a = q.has("dnis") ? store.accounts.get(q.p("dnis"))
				: store.accounts.values().stream().filter(x -> !email.isEmpty() && email.equalsIgnoreCase(x.parms.get("18"))).findFirst().orElse(null);
		if (a == null)
			return txt("result=FAIL&msg=" + enc("Account not found"));
		store.reminders.add(Map.of("dnis", a.dnis, "email", a.parms.getOrDefault("18", "")));
		return txt("result=OK");
	}

	Resp redirLogin(Req q) {
		Account a = store.auth(q.p("dnis"), q.p("pw"));
		if (a == null)
			return txt("<redirlogin>" + el("errorMessage", "Invalid login") + el("errorCode", 401) + "</redirlogin>");
		return txt("<redirlogin>" + el("redirUrl", "http://" + q.host + "/php/weblogin.php?session=" + store.newSession(a).id + "&target=" + enc(q.p("target")))
				+ "</redirlogin>");
	}

	Resp webLogin(Req q) {
		Account a = session(q);
		return txt("<html><body>" + (a == null ? "Session expired" : "Signed in to " + a.dnis) + "</body></html>");
	}

	Resp cancel(Req q) {
		Account a = store.auth(q.p("dnis"), q.p("pw"));
		String root = "cancel_vmplus_account";
		if (a == null)
			return txt("<" + root + ">" + el("result", "FAIL") + el("rescode", 401) + el("reason", "Invalid DNIS or password") + "</" + root + ">");
		store.removeAccount(a.dnis);
		store.cancellations.add(Map.of("dnis", a.dnis, "comment", q.p("comment")));
		return txt("<" + root + ">" + el("result", "PASS") + el("rescode", 200) + el("reason", "Account canceled") + "</" + root + ">");
	}

	Resp phoneHome(Req q) {
		String mn = q.p("mn");
		Map<String, String> acts = store.actions.computeIfAbsent(mn, k -> new LinkedHashMap<>());
		if ("ACTION".equals(q.p("event"))) {
			// A lock stays until the store drops it: while locked the app expects it on every call.
			acts.entrySet().removeIf(e -> !"lock".equals(e.getKey()) && e.getValue().equals(q.p("key")));
			store.acks.add(Map.of("mn", mn, "key", q.p("key")));
			return txt("result=OK");
		}
		Map<String, String> dev = q.fields();
		dev.put("time", dts(System.currentTimeMillis()));
		store.devices.put(mn, dev);
		Set<Account> ids = new LinkedHashSet<>();
		for (String n : List.of(mn, q.p("rawnum")))
			if (store.accounts.containsKey(n))
				ids.add(store.accounts.get(n));
		StringBuilder x = new StringBuilder("<phone_home_result><status>OK</status>");
		if (!acts.isEmpty()) {
			x.append("<vmp_actions>");
			acts.forEach((k, v) -> x.append("<").append(k).append(">").append(v).append("</").append(k).append(">"));
			x.append("</vmp_actions>");
		}
		if (store.forceUpdate)
			x.append("<force_update>TRUE</force_update>");
		x.append("<event_response>");
		if (!ids.isEmpty())
			x.append("<subscriber_information><accounts_identified>").append(ids.size()).append("</accounts_identified><vtt_accounts>")
					.append(ids.stream().filter(a -> a.vtt).count()).append("</vtt_accounts></subscriber_information>");
		x.append("<os_information><current_version>").append(store.currentVersion).append("</current_version>");
		if (!store.installCab.isEmpty())
			x.append("<install_cab>").append(store.installCab).append("</install_cab>");
		return txt(x.append("</os_information></event_response></phone_home_result>").toString());
	}

	// ---------------------------------------------------------------- the mail script (MFE)

	Resp mfe(Req q) {
		String act = q.p("action");
		switch (act) {
		case "GET_SMS_CACHE": {
			Account a = store.auth(q.p("dnis"), q.p("pw"));
			if (a == null)
				return txt(result("sms_cache", "ERROR: invalid DNIS or password", null));
			Set<String> boxes = new LinkedHashSet<>(List.of(a.dnis));
			boxes.addAll(csv(q.p("dnis_list")));
			StringBuilder x = new StringBuilder("<sms_cache>");
			for (String b : boxes)
				for (String[] c : store.cache.getOrDefault(b, List.of()))
					x.append("<MESSAGE>").append(el("DOMAINID", c[0])).append(el("SMS_CACHE", c[1])).append("</MESSAGE>");
			return txt(x.length() > 11 ? x.append("</sms_cache>").toString() : result("sms_cache", "OK", null));
		}
		case "CLEAR_SMS_CACHE": {
			Account a = store.auth(q.p("dnis"), q.p("pw"));
			if (a == null)
				return txt(result("sms_cache", "ERROR: invalid DNIS or password", null));
			int n = 0;
			for (List<String[]> l : store.cache.values())
				n += l.removeIf(c -> c[0].equals(q.p("domainid"))) ? 1 : 0;
			return txt(result("sms_cache", 0 < n ? "OK" : "NOT FOUND", null));
		}
		case "GET":
			return media(q);
		case "LOCK_V2": case "UNLOCK_V2": case "DELETE_V2": case "UNDELETE_V2": case "MARK_AS_READ": case "MARK_AS_UNREAD": {
			if (!store.accounts.containsKey(q.p("mdnis")))
				return txt(result("message_info", "ERROR", "Invalid DNIS"));
			List<String> bad = new ArrayList<>();
			for (String id : csv(q.p("domainid"))) {
				Msg m = store.message(q.p("mdnis"), id);
				if (m == null)
					bad.add(id);
				else if (act.contains("LOCK"))
					m.locked = "LOCK_V2".equals(act);
				else if (act.contains("DELETE"))
					m.deleted = "DELETE_V2".equals(act);
				else
					m.read = "MARK_AS_READ".equals(act);
			}
			return txt(bad.isEmpty() ? result("message_info", "OK", null)
					: "<message_info><result msg=\"FAILED\" bad_info=" + at(String.join(",", bad)) + "/></message_info>");
		}
		case DELPARMS: {
			if (!store.accounts.containsKey(q.p("mdnis")))
				return txt(result("message_info", "ERROR", "Invalid DNIS"));
			List<String> missing = new ArrayList<>(), locked = new ArrayList<>();
			for (String id : csv(q.p("domainid"))) {
				Msg m = store.message(q.p("mdnis"), id);
				if (m == null)
					missing.add(id);
				else if (m.locked)
					locked.add(id);
				else
					store.removeMessage(id);
			}
			return txt(!locked.isEmpty() ? result("message_info", "FAILED", "Locked: " + String.join(",", locked))
					: !missing.isEmpty() ? result("message_info", "ERROR", "Message " + String.join(",", missing) + " does not exist")
					: result("message_info", "OK", null));
		}
		case "LISTINFO": case "LISTMOBI": {
			Account a = store.auth(q.p("dnis"), q.p("pw"));
			if (a == null)
				return txt(result("msg_info_response", "ERROR", "Invalid DNIS or password"));
			long use = 0;
			Map<String, int[]> c = new LinkedHashMap<>(); // deleted, new, old
			for (String k : List.of("voicemails", "faxes", "callrecs", "sms"))
				c.put(k, new int[3]);
			for (Msg m : store.messages(a.dnis)) {
				use += m.size();
				String k = "F".equals(m.type) ? "faxes" : "R".equals(m.type) ? "callrecs" : "S".equals(m.type) ? "sms" : "voicemails";
				c.get(k)[m.deleted ? 0 : m.read ? 2 : 1]++;
			}
			StringBuilder x = new StringBuilder("<msg_info quota_limit=\"" + a.quota + "\" quota_usage=\"" + use + "\"");
			String[] st = { "deleted", "new", "old" };
			for (int i = 0; i < 3; i++)
				for (Map.Entry<String, int[]> e : c.entrySet())
					x.append(" ").append(st[i]).append("_").append(e.getKey()).append("=\"").append(e.getValue()[i]).append("\"");
			return txt(x.append("/>").toString());
		}
		case "GET_AD_SETTINGS": {
			Account a = store.accounts.get(q.p("dnis_list"));
			return txt(a == null ? result("ad_settings", "ERROR", "Invalid DNIS") : "<ad_settings><enabled>" + a.ads + "</enabled></ad_settings>");
		}
		case "FORWARD": {
			Msg m = store.message(q.p("mdnis"), q.p("domainid"));
			if (m == null)
				return txt(result("forward_result", "ERROR", "Message " + q.p("domainid") + " does not exist"));
			List<String> badN = new ArrayList<>(), badE = new ArrayList<>();
			for (String n : csv(q.p("dnis_list")))
				if (store.accounts.containsKey(n))
					store.addMessage(n, m.ani, m.cnam, m.type, m.dur, m.text);
				else
					badN.add(n);
			for (String e : csv(q.p("email_list")))
				if (e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					store.emails.add(Map.of("to", e, "domainid", m.id, "from", m.dnis));
				else
					badE.add(e);
			if (badN.isEmpty() && badE.isEmpty())
				return txt(result("forward_result", "OK", null));
			return txt("<forward_result><result msg=\"FAILED\"/>" + (badN.isEmpty() ? "" : "<bad_dnis_list>" + el("dnis", String.join(", ", badN)) + "</bad_dnis_list>")
					+ (badE.isEmpty() ? "" : "<bad_email_list>" + el("email", String.join(", ", badE)) + "</bad_email_list>") + "</forward_result>");
		}
		case "DELETE_SMS_THREAD": {
			Conv c = store.convOf(q.p("mdnis"), q.p("domainid"));
			if (c == null)
				return txt(result("sms_thread_result", "ERROR", "Thread not found"));
			store.convs.remove(c.id);
			return txt(result("sms_thread_result", "OK", null));
		}
		case "DELGREET": {
			Account a = store.accounts.get(q.p("dnis"));
			if (a == null || !a.pw.equals(q.p("pw")))
				return txt("<greeting_result><result msg=\"ERROR\" info=" + at(a == null ? "DNIS not found" : "Invalid password") + ">FAIL</result></greeting_result>");
			return txt(a.greetings.remove(q.p("greeting_type")) ? "<greeting_result><result>OK</result></greeting_result>"
					: "<greeting_result><result>FAIL</result><reason>No such greeting</reason></greeting_result>");
		}
		default:
			return txt(result("message_info", "ERROR", "Unknown action " + act));
		}
	}

	Resp media(Req q) {
		Msg m = store.message(q.p("mdnis"), q.p("domainid"));
		if (m == null)
			return txt(result("message_info", "ERROR", "Message " + q.p("domainid") + " does not exist"));
		switch (q.p("output_format")) {
		case "MP3":
			return "M".equals(m.type) ? txt(result("message_info", "ERROR", "No audio for a missed call"))
					: new Resp(200, "audio/mpeg3", wav(rate(q.p("sample_rate")), m.dur));
		case "MP4":
			return new Resp(200, "video/mpeg4", m.body());
		case "PDF":
			return "F".equals(m.type) ? new Resp(200, "application/pdf", m.body()) : txt(result("message_info", "ERROR", "Not a fax"));
		case "VTT":
			return txt(null == m.text ? "<mail_frontend_response><result>FAIL</result></mail_frontend_response>"
					: "<mail_frontend_response><result>OK</result>" + el("value", m.text) + "</mail_frontend_response>");
		case "SMS":
			return txt(null == m.text ? "<get_sms_thread_result><result>FAIL</result></get_sms_thread_result>"
					: "<sms_message_threads conversation_id=" + at(null == m.conv ? "" : m.conv) + "><sms_thread>" + el("msg_text", m.text)
							+ "</sms_thread></sms_message_threads>");
		default:
			return txt(result("message_info", "ERROR", "Unknown output_format"));
		}
	}

	// ---------------------------------------------------------------- calls, caller name, VIP

	Resp convCallback(Req q) {
		Account a = store.auth(q.p("dnis"), q.p("pw"));
		Conv c = a == null ? null : store.conv(a.dnis, digits(q.p("dest")), !"EXISTING".equals(q.p("getconv")));
		if (c == null)
			return txt("<conv_info>" + el("result", "FAIL") + "</conv_info>");
		if (!q.has("getconv"))
			store.cdr(a.dnis, "DIALOUT", q.p("device"), c.party, "", "0", c.id, "call-through");
		return txt("<conv_info>" + el("result", "PASS") + el("conv_dnis", c.convDnis) + el("conv_id", c.id) + "</conv_info>");
	}

	Resp webCall(Req q) {
		Account a = session(q);
		if (a == null)
			return txt("result=FAIL&msg=" + enc("invalid session"));
		String dest = digits(q.p("dest"));
		if (dest.length() < 3)
			return txt("result=rejected&msg=" + enc("Invalid destination"));
		store.cdr(a.dnis, "DIALOUT", q.p("cur_loc"), dest, "", "0", store.newId(), "callback");
		return txt("result=accepted&dest=" + dest);
	}

	Resp cnam(Req q) {
		Map<?, ?> j = (Map<?, ?>) parse(q.body);
		Account a = store.sessionAccount(String.valueOf(j.get("sessionid")));
		if (a == null)
			return txt(json(map("status", "ERROR", "message", "cannot determine dnis")));
		Map<String, Object> res = new LinkedHashMap<>();
		for (Object o : (List<?>) j.get("nums")) {
			String n = digits(o).replaceFirst("^1(\\d{10})$", "$1");
			Map<String, Object> r = map("nanp_number", n.matches("[2-9]\\d{9}"));
			if (n.matches("[2-9]\\d{9}")) {
				r.put("lec_cnam", "Area code " + n.substring(0, 3));
				String name = store.callerName(n);
				if (name != null) {
					r.put("status", "OK");
					r.put("results", map("name", name, "record_age", "0"));
				} else {
					r.put("status", "ERROR");
					r.put("statusMsg", "not found");
				}
				Vip v = a.vip(n);
				if (v != null)
					r.put("vip_handling", map("vipType", "VIP", "vipPkg", v.pkg, "vipPkgDesc", a.packageText(v.pkg)));
			}
			res.put(String.valueOf(o), r);
		}
		return txt(json(map("status", "OK", "results", res)));
	}

	Resp vipList(Req q) {
		Account a = session(q);
		if (a == null)
			return txt("<pc_response><error msg=\"session error\"/></pc_response>");
		StringBuilder x = new StringBuilder("<pc_response><pc_global max_vip_numbers=\"" + a.maxVip + "\" max_packages=\"" + a.packages.size() + "\"/>");
		for (String[] p : a.packages)
			x.append("<pc_package>").append(el("enabled", p[2])).append(el("package_id", p[0])).append(el("actual_text", p[1])).append("</pc_package>");
		for (Vip v : a.vips)
			x.append("<pc_entry>").append(el("package_id", v.pkg)).append(el("feat_ovr_comment", v.comment)).append(el("keyval", v.keyval))
					.append(el("keyval_type", v.type)).append(el("orig_keyval", v.keyval)).append("</pc_entry>");
		return txt(x.append("</pc_response>").toString());
	}

	Resp vipAction(Req q) {
		Account a = session(q);
		if (a == null)
			return txt("result=FAIL&msg=" + enc("invalid session"));
		String kv = q.p("keyval"), orig = q.p("orig_keyval").isEmpty() || "null".equals(q.p("orig_keyval")) ? kv : q.p("orig_keyval");
		Vip v = a.vip("ADD".equals(q.p("action")) ? kv : orig);
		String err = null;
		switch (q.p("action")) {
		case "ADD":
			if (v != null)
				err = "Number already listed";
			else if (a.vips.size() >= a.maxVip)
				err = "List is full";
			else
				a.vips.add(v = new Vip());
			break;
		case "MODIFY":
		case "DELETE":
			if (v == null)
				err = "Entry not found";
			else if ("DELETE".equals(q.p("action")))
				a.vips.remove(v);
			break;
		default:
			err = "Unknown action";
		}
		if (null == err && !"DELETE".equals(q.p("action"))) {
			if (null == a.packageText(q.p("package"))) {
				a.vips.remove(v);
				return txt("result=FAIL&msg=" + enc("Unknown package"));
			}
			v.pkg = q.p("package");
			v.keyval = kv;
			v.type = q.p("keyval_type");
			v.comment = q.p("comment");
		}
		return txt(null == err ? "result=OK" : "result=FAIL&msg=" + enc(err));
	}

	Resp msgForwarder(Req q) {
		Call c = store.calls.get(q.p("domainid"));
		if (c == null || c.ended)
			return txt("NAK");
		String m = q.p("message");
		c.commands.add(m);
		c.beat = System.currentTimeMillis();
		c.ended = m.matches("CTI\\|0\\|(HANGUP|VOICEMAIL|XFER\\^.*)");
		return txt("ACK " + m);
	}

	Resp ctiAudio(Req q) {
		Call c = store.calls.get(q.p("GetFile"));
		return c == null || c.ended ? new Resp(404, "text/plain", "no such call") : new Resp(200, "audio/wave", wav(8000, 1));
	}

	// ---------------------------------------------------------------- destinations

	Resp destinations(Req q) {
		Account a = session(q);
		if (a == null)
			return txt(json(map("result", "FAIL", "reason", "invalid session")));
		Map<String, Object> locs = new LinkedHashMap<>();
		for (Map<String, String> d : a.dests.values())
			locs.put(String.valueOf(locs.size()), d);
		return txt(json(map("result", "OK", "attributes", map("max_dests", String.valueOf(a.maxDests)), "locations", locs)));
	}

	Resp destStatus(Req q) {
		Account a = session(q);
		Map<String, String> d = a == null ? null : a.dests.get(q.p("dest_num"));
		if (d == null)
			return txt("result=FAIL&msg=" + enc(a == null ? "invalid session" : "No such destination"));
		d.put("dest_status", q.p("dest_status"));
		return txt("result=OK");
	}

	Resp saveDest(Req q) {
		Account a = session(q);
		if (a == null)
			return txt("result=FAIL&msg=" + enc("invalid session"));
		Map<String, String> d = a.dests.get(q.p("dest_num"));
		if ("YES".equals(q.p("delete_flag")))
			return txt(null == a.dests.remove(q.p("dest_num")) ? "result=FAIL&msg=" + enc("No such destination") : "result=OK");
		if (d == null) {
			if (a.dests.size() >= a.maxDests)
				return txt("result=FAIL&msg=" + enc("Too many destinations"));
			d = store.addDestination(a.dnis, q.p("dest_name"), q.p("destination"));
		}
		// the app sends fields it never filled in as "null": they keep the stored value
		for (String k : DEST_KEYS)
			if (q.has(k) && !"dest_num".equals(k) && !"null".equals(q.p(k)))
				d.put(k, q.p(k));
		return txt("result=OK&dest_num=" + d.get("dest_num"));
	}

	// ---------------------------------------------------------------- SMS

	Resp sendSms(Req q) {
		Account a = session(q);
		if (a == null)
			return txt("result=FAIL&msg=" + enc("invalid session"));
		if (q.p("message").isEmpty())
			return txt("result=FAIL&msg=" + enc("Empty message"));
		Conv c = store.convOf(a.dnis, q.p("domainid"));
		if (c == null && !digits(q.p("dest")).matches("1?\\d{10}|011\\d{7,15}"))
			return txt("result=FAIL&msg=" + enc("Invalid destination number"));
		if (c == null)
			c = store.conv(a.dnis, digits(q.p("dest")), true);
		Sms s = new Sms(store.newId(), q.p("message"), true);
		c.msgs.add(s);
		c.last = s.time;
		store.cdr(a.dnis, "SMSSENT", a.dnis, c.party, "", "0", s.id, "sent");
		return txt("result=OK&id=" + s.id);
	}

	Resp smsThread(Req q) {
		Account a = session(q);
		if (a == null)
			return txt("<get_sms_thread_result><error msg=\"session error\"/></get_sms_thread_result>");
		Conv c = q.p("convid").isEmpty() ? store.convOf(a.dnis, q.p("domainid")) : store.convs.get(q.p("convid"));
		if (c == null || !c.dnis.equals(a.dnis))
			return txt("<get_sms_thread_result><result>FAIL</result></get_sms_thread_result>");
		long sent = c.msgs.stream().filter(s -> s.sent).count();
		StringBuilder x = new StringBuilder("<get_sms_thread_result><result>OK</result><sms_message_threads conversation_id=" + at(c.id)
				+ " conversation_dnis=" + at(c.convDnis) + " start_dts=" + at(dts(c.start)) + " last_dts=" + at(dts(c.last)) + " msgs_received="
				+ at(c.msgs.size() - sent) + " msgs_sent=" + at(sent) + " conversation_active=\"1\">");
		// newest first: the app puts each row it reads in front of the rows read before it
		List<Sms> msgs = new ArrayList<>(c.msgs);
		Collections.reverse(msgs);
		for (Sms s : msgs)
			if (!"Y".equals(q.p("singleMsg")) || s.id.equals(q.p("domainid")))
				x.append("<sms_thread>").append(el("msg_text", s.text)).append(el("msg_dts", dts(s.time))).append(el("msg_utime", s.time / 1000))
						.append(el("msg_id", s.id)).append(el("msg_deleted", s.deleted ? 1 : 0)).append(el("msg_type", s.sent ? "SENT" : "RECEIVED"))
						.append(el("msg_source", c.dnis)).append(el("msg_from", s.sent ? c.party : c.dnis)).append(el("msg_sender", s.sent ? c.dnis : c.party))
						.append("</sms_thread>");
		return txt(x.append("</sms_message_threads></get_sms_thread_result>").toString());
	}

	// ---------------------------------------------------------------- call log

	Resp callDetail(Req q) {
		Account a = session(q);
		List<Map<String, String>> recs = a == null ? List.of() : store.cdrs.getOrDefault(a.dnis, List.of());
		if ("true".equals(q.p("cdractivity"))) {
			if (a == null)
				return txt(json(map("status", "FAIL", "results", map("reason", "invalid session"))));
			Map<String, Object> res = map("dnis", a.dnis);
			Map<String, Map<String, Object>> ev = new LinkedHashMap<>();
			for (Map<String, String> r : recs) {
				String t = r.get("evt").contains("VOICEMAIL") ? "VOICEMAILTAKEN" : r.get("evt").contains("FAX") ? "INCOMINGFAX" : r.get("evt");
				if (!List.of("INBOUNDCALL", "VOICEMAILTAKEN", "INCOMINGFAX", "ADMINISTRATOR").contains(t))
					continue;
				Map<String, Object> e = ev.computeIfAbsent(t, k -> map("DNIS", a.dnis, "EVENT_TYPE", k, "FIRST_DTS", r.get("dts"), "RECORD_COUNT", "0"));
				e.put("LAST_DTS", r.get("dts"));
				e.put("RECORD_COUNT", String.valueOf(1 + Integer.parseInt((String) e.get("RECORD_COUNT"))));
			}
			boolean recent = ev.values().stream().anyMatch(e -> !"INCOMINGFAX".equals(e.get("EVENT_TYPE"))
					&& LocalDateTime.parse(((String) e.get("LAST_DTS")).replace(' ', 'T')).isAfter(LocalDateTime.now().minusDays(7)));
			res.put("status", recent);
			for (Map<String, Object> e : ev.values())
				res.put(String.valueOf(res.size() - 2), e);
			return txt(json(map("results", res)));
		}
		if (a == null)
			return txt("<cdr><error msg=\"session error\"/></cdr>");
		LocalDate today = LocalDate.now(), from = today, to = today;
		switch (q.p("period")) {
		case "d": from = to = today.minusDays(1); break;
		case "W": from = today.minusDays(6); break;
		case "w": from = today.minusDays(13); to = today.minusDays(7); break;
		case "M": from = today.withDayOfMonth(1); break;
		case "m": from = today.minusMonths(1).withDayOfMonth(1); to = from.plusMonths(1).minusDays(1); break;
		case "R":
			from = LocalDate.parse(q.p("from"), DateTimeFormatter.BASIC_ISO_DATE);
			to = LocalDate.parse(q.p("to"), DateTimeFormatter.BASIC_ISO_DATE);
			break;
		}
		StringBuilder x = new StringBuilder("<cdr>");
		for (Map<String, String> r : recs) {
			LocalDate d = LocalDate.parse(r.get("dts").substring(0, 10));
			if (d.isBefore(from) || d.isAfter(to))
				continue;
			x.append("<cdr-item>");
			r.forEach((k, v) -> x.append(el(k, v)));
			x.append("</cdr-item>");
		}
		return txt(x.append("</cdr>").toString());
	}

	// ---------------------------------------------------------------- help, uploads, greetings

	Resp appHelp(Req q) {
		Account a = session(q);
		if (a == null)
			return txt(json(map("status", "FAIL", "results", map("reason", "invalid session"))));
		List<Object> res = new ArrayList<>();
		for (String[] i : store.issues)
			if (i[0].isEmpty() || i[0].equalsIgnoreCase(q.p("carrier")))
				res.add(map("en", i[1]));
		return txt(json(map("status", "OK", "results", res)));
	}

	Resp upload(Req q, List<Map<String, String>> into) {
		into.add(q.fields());
		return txt("result=OK&id=" + into.size());
	}

	Resp deleteGreeting(Req q, String key) {
		Account a = session(q);
		return txt(a != null && a.greetings.remove(key) ? "result=OK" : "result=FAIL&msg=" + enc(a == null ? "invalid session" : "Not found"));
	}

	// ---------------------------------------------------------------- ACT contacts proxy

	Resp act(Req q) {
		Account a = store.auth(q.p("dnis"), q.p("pw"));
		if (a == null)
			return txt(json(map("httpStatus", "401", "httpBody", "[]", "errorCode", "401")));
		String token = store.actTokens.computeIfAbsent(a.dnis, k -> "T" + store.newId());
		Map<String, Map<String, Object>> cs = store.actContacts.computeIfAbsent(a.dnis, k -> new LinkedHashMap<>());
		String id = q.p("id"), now = isoTime(System.currentTimeMillis());
		Object body = null;
		switch (q.p("op")) {
		case "GET_ALL_CONTACTS_FOR_GROUP":
			body = new ArrayList<>(cs.values());
			break;
		case "GET_CONTACT_BY_ID":
			body = cs.get(id);
			break;
		case "CREATE_CONTACT": {
			@SuppressWarnings("unchecked")
			Map<String, Object> c = (Map<String, Object>) parse(q.p("body"));
			if (c.get("businessAddress") instanceof Map) {
				Map<?, ?> ad = (Map<?, ?>) c.get("businessAddress");
				for (String[] k : new String[][] { { "city", "city" }, { "state", "state" }, { "address1", "line1" }, { "address2", "line2" }, { "zip", "postalCode" } })
					c.put(k[0], Objects.toString(ad.get(k[1]), ""));
			}
			c.put("id", "C" + store.newId());
			c.put("created", now);
			c.put("edited", now);
			cs.put((String) c.get("id"), c);
			body = c;
			break;
		}
		case "DELETE_CONTACT_BY_ID":
			body = cs.remove(id);
			store.actNotes.remove(id);
			store.actHistory.remove(id);
			break;
		case "GET_CONTACT_NOTES":
			body = cs.containsKey(id) ? store.actNotes.getOrDefault(id, List.of()) : null;
			break;
		case "GET_CONTACT_HISTORY":
			body = cs.containsKey(id) ? store.actHistory.getOrDefault(id, List.of()) : null;
			break;
		case "CREATE_NOTE": {
			Map<?, ?> n = (Map<?, ?>) parse(q.p("body"));
			for (Object c : (List<?>) n.get("Contacts"))
				if (cs.containsKey(String.valueOf(((Map<?, ?>) c).get("ID"))))
					body = store.addActNote(String.valueOf(((Map<?, ?>) c).get("ID")), n.get("NoteText"));
			break;
		}
		case "DELETE_CONTACT_NOTE":
			if (store.actNotes.getOrDefault(id, new ArrayList<>()).removeIf(n -> q.p("noteid").equals(n.get("id"))))
				body = map("deleted", q.p("noteid"));
			break;
		case "DELETE_HISTORY_BY_ID":
			for (String c : cs.keySet())
				if (store.actHistory.getOrDefault(c, new ArrayList<>()).removeIf(h -> id.equals(h.get("id"))))
					body = map("deleted", id);
			break;
		default:
			return txt(json(map("accessToken", token, "httpStatus", "400", "httpBody", "{}", "errorCode", "400")));
		}
		String st = null == body ? "404" : "200";
		return txt(json(map("accessToken", token, "httpStatus", st, "httpBody", json(null == body ? map() : body), "errorCode", "200".equals(st) ? "0" : st)));
	}

	// ---------------------------------------------------------------- the store

	public static final class Account {
		public final String dnis;
		public String pw, cos, cosname, acttype = "", errinfo = "";
		public int errcode, maxVip = 20, maxDests = 5;
		public boolean vtt = true, ads = true;
		public long quota = 20L << 20;
		public final long created = System.currentTimeMillis();
		/** parmSetter numbers and values; 51 is the web password. */
		public final Map<String, String> parms = new LinkedHashMap<>();
		/** {package_id, text, enabled Y/N} */
		public final List<String[]> packages = new ArrayList<>();
		public final List<Vip> vips = new ArrayList<>();
		/** destinations by dest_num, each with every DEST_KEYS field */
		public final Map<String, Map<String, String>> dests = new LinkedHashMap<>();
		/** "VM", "INBOUND", "custom:<id>", "scheduled:<id>" */
		public final Set<String> greetings = new LinkedHashSet<>();
		/** sign-up fields */
		public final Map<String, String> info = new HashMap<>();

		Account(String dnis, String pw) {
			this.dnis = dnis;
			this.pw = pw;
		}

		public Vip vip(String keyval) {
			return vips.stream().filter(v -> v.keyval.equals(keyval)).findFirst().orElse(null);
		}

		String packageText(String id) {
			return packages.stream().filter(p -> p[0].equals(id) && "Y".equals(p[2])).map(p -> p[1]).findFirst().orElse(null);
		}
	}

	public static final class Vip {
		public String pkg, keyval, type, comment;
	}

	public static final class Session {
		public final String id, dnis;
		public long expire;

		Session(String id, String dnis, long expire) {
			this.id = id;
			this.dnis = dnis;
			this.expire = expire;
		}
	}

	/** A message in a mailbox; type is the notice suffix: "" voicemail, F fax, R recording, M missed, S SMS, V video. */
	public static final class Msg {
		public final String id, dnis, type;
		public String ani, ocn = "", cnam, text, conv;
		public int dur;
		public boolean read, deleted, locked;
		public final long time = System.currentTimeMillis();

		Msg(String id, String dnis, String type) {
			this.id = id;
			this.dnis = dnis;
			this.type = type;
		}

		/** The body the download sends: a PDF for a fax, a WAV otherwise. */
		public byte[] body() {
			return "F".equals(type) ? pdf("Fax from " + ani + " " + (null == cnam ? "" : cnam) + " " + dts(time)) : wav(22050, dur);
		}

		long size() {
			return "M".equals(type) ? 0 : body().length;
		}
	}

	public static final class Conv {
		public final String id, dnis, party, convDnis;
		public final long start = System.currentTimeMillis();
		public long last = start;
		public final List<Sms> msgs = new ArrayList<>();

		Conv(String id, String dnis, String party, String convDnis) {
			this.id = id;
			this.dnis = dnis;
			this.party = party;
			this.convDnis = convDnis;
		}
	}

	public static final class Sms {
		public final String id, text;
		public final boolean sent;
		public boolean deleted;
		public final long time = System.currentTimeMillis();

		Sms(String id, String text, boolean sent) {
			this.id = id;
			this.text = text;
			this.sent = sent;
		}
	}

	/** A live call; pushes holds the push messages (extra "msg") the service would send for it. */
	public static final class Call {
		public final String domainid, dnis, ani, cnam, ip;
		public boolean ended;
		public long beat;
		public final List<String> commands = new ArrayList<>(), pushes = new ArrayList<>();

		Call(String domainid, String dnis, String ani, String cnam, String ip) {
			this.domainid = domainid;
			this.dnis = dnis;
			this.ani = ani;
			this.cnam = cnam;
			this.ip = ip;
		}
	}

	public static final class Store {
		public final Map<String, Account> accounts = new LinkedHashMap<>();
		public final Map<String, Session> sessions = new HashMap<>();
		public final Map<String, Msg> messages = new LinkedHashMap<>();
		/** pending notices by mailbox: {DOMAINID, PFMA notice} */
		public final Map<String, List<String[]>> cache = new HashMap<>();
		public final Map<String, Conv> convs = new LinkedHashMap<>();
		/** call detail records by mailbox */
		public final Map<String, List<Map<String, String>>> cdrs = new HashMap<>();
		public final Map<String, Map<String, String>> pushRegs = new HashMap<>();
		/** phone-home fields by mn; vmp_actions to send by mn (name -> value) */
		public final Map<String, Map<String, String>> devices = new HashMap<>(), actions = new HashMap<>();
		/** caller names by 10-digit number */
		public final Map<String, String> names = new HashMap<>();
		/** current issues {carrier or "", text} */
		public final List<String[]> issues = new ArrayList<>();
		public final List<Map<String, String>> reports = new ArrayList<>(), logs = new ArrayList<>(), crashes = new ArrayList<>(), emails = new ArrayList<>(),
				reminders = new ArrayList<>(), pushes = new ArrayList<>(), acks = new ArrayList<>(), cancellations = new ArrayList<>();
		public final Map<String, Call> calls = new LinkedHashMap<>();
		public final Map<String, Map<String, Map<String, Object>>> actContacts = new HashMap<>();
		public final Map<String, List<Map<String, Object>>> actNotes = new HashMap<>(), actHistory = new HashMap<>();
		public final Map<String, String> actTokens = new HashMap<>();
		public String currentVersion = "4.7.3.17", installCab = "";
		public boolean forceUpdate;
		int seq;

		/** Message ids: the server time yyyyMMddHHmmss (New York) and a 6-digit counter. */
		public synchronized String newId() {
			return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(ZonedDateTime.now(NY)) + String.format("%06d", ++seq % 1000000);
		}

		public synchronized Account addAccount(String dnis, String pw) {
			return addAccount(dnis, pw, "2000", "Voicemail Plus");
		}

		public synchronized Account addAccount(String dnis, String pw, String cos, String cosname) {
			Account a = new Account(dnis, pw);
			a.cos = cos;
			a.cosname = cosname;
			String[] p = { "42.207", "0", "220.5", "Y", "53.5", "N", "53.501", "N", "50", pw, "51", pw, "61", "N", "18", "", "231", "", "55", "" };
			for (int i = 0; i < p.length; i += 2)
				a.parms.put(p[i], p[i + 1]);
			a.packages.add(new String[] { "4", "VIP ring through", "Y" });
			a.packages.add(new String[] { "5", "VIP priority", "Y" });
			a.packages.add(new String[] { "6", "Send to voicemail", "Y" });
			accounts.put(dnis, a);
			return a;
		}

		public synchronized void removeAccount(String dnis) {
			accounts.remove(dnis);
			sessions.values().removeIf(s -> s.dnis.equals(dnis));
			messages.values().removeIf(m -> m.dnis.equals(dnis));
			cache.remove(dnis);
		}

		public synchronized void setPassword(Account a, String pw) {
			a.pw = pw;
			a.parms.put("51", pw);
			sessions.values().removeIf(s -> s.dnis.equals(a.dnis));
		}

		Account auth(String dnis, String pw) {
			Account a = accounts.get(dnis);
			return a != null && a.pw.equals(pw) ? a : null;
		}

		Session newSession(Account a) {
			Session s = new Session("S" + newId(), a.dnis, System.currentTimeMillis() + 5L * 86400000);
			sessions.put(s.id, s);
			return s;
		}

		Account sessionAccount(String id) {
			Session s = sessions.get(id);
			return s == null || s.expire < System.currentTimeMillis() ? null : accounts.get(s.dnis);
		}

		/**
		 * Deposits a message and queues its notice for the mailbox's next poll; text is the
		 * transcript (voicemail) or the body (SMS), or null.
		 */
		public synchronized Msg addMessage(String dnis, String ani, String cnam, String type, int dur, String text) {
			Msg m = new Msg(newId(), dnis, null == type ? "" : type);
			m.ani = ani;
			m.cnam = null == cnam ? "" : cnam;
			m.dur = dur;
			m.text = text;
			messages.put(m.id, m);
			if ("S".equals(m.type)) {
				Conv c = conv(dnis, ani, true);
				m.conv = c.id;
				c.msgs.add(new Sms(m.id, text, false));
				c.last = m.time;
			}
			String evt = Map.of("F", "FAX", "R", "CALLRECORDED", "M", "INBOUNDCALL", "S", "SMSRECEIVED").getOrDefault(m.type, "VOICEMAIL");
			cdr(dnis, evt, ani, dnis, m.cnam, "S".equals(m.type) ? "" : String.valueOf(dur), m.id, "M".equals(m.type) ? "no message" : "answered");
			queue(dnis, m.id, notice(m));
			return m;
		}

		public String notice(Msg m) {
			return "PFMA:" + m.id + m.type + "!" + m.dnis + "!" + m.ani + "!" + m.ocn + "!" + m.cnam + "!" + m.dur + "!"
					+ (null != m.text && !"S".equals(m.type) ? 1 : 0);
		}

		/** Changes a message as another device would and queues the status notice: code is one of NOLUDdP. */
		public synchronized void changeMessage(String id, char code) {
			Msg m = messages.get(id);
			switch (code) {
			case 'N': m.read = false; break;
			case 'O': m.read = true; break;
			case 'L': m.locked = true; break;
			case 'U': m.locked = false; break;
			case 'D': m.deleted = true; break;
			case 'd': m.deleted = false; break;
			case 'P': removeMessage(id); break;
			}
			queue(m.dnis, id + "z", "PFMA:" + id + "z!" + m.dnis + "!" + code + "!!!0");
		}

		void queue(String dnis, String id, String notice) {
			cache.computeIfAbsent(dnis, k -> new ArrayList<>()).add(new String[] { id, notice });
		}

		public synchronized void removeMessage(String id) {
			messages.remove(id);
			cache.values().forEach(l -> l.removeIf(c -> c[0].equals(id)));
		}

		public synchronized Msg message(String dnis, String id) {
			Msg m = messages.get(id);
			return m != null && m.dnis.equals(dnis) ? m : null;
		}

		public synchronized List<Msg> messages(String dnis) {
			List<Msg> l = new ArrayList<>();
			for (Msg m : messages.values())
				if (m.dnis.equals(dnis))
					l.add(m);
			return l;
		}

		/** The conversation between a mailbox and a party, made when create is set. */
		public synchronized Conv conv(String dnis, String party, boolean create) {
			for (Conv c : convs.values())
				if (c.dnis.equals(dnis) && c.party.equals(party))
					return c;
			if (!create || party.isEmpty())
				return null;
			Conv c = new Conv("CV" + newId(), dnis, party, String.format("21255%05d", convs.size() + 1));
			convs.put(c.id, c);
			return c;
		}

		Conv convOf(String dnis, String smsId) {
			for (Conv c : convs.values())
				if (c.dnis.equals(dnis) && c.msgs.stream().anyMatch(s -> s.id.equals(smsId)))
					return c;
			return null;
		}

		void cdr(String dnis, String evt, String src, String dest, String cnam, String dur, String did, String disp) {
			Map<String, String> r = new LinkedHashMap<>();
			String[] kv = { "ocn", dnis, "dest", dest, "cnam", cnam, "src", src, "evt", evt, "dur", dur, "did", did, "dts", dts(System.currentTimeMillis()),
					"disp", disp, "rawani", src };
			for (int i = 0; i < kv.length; i += 2)
				r.put(kv[i], kv[i + 1]);
			cdrs.computeIfAbsent(dnis, k -> new ArrayList<>()).add(r);
		}

		String callerName(String number) {
			if (names.containsKey(number))
				return names.get(number);
			String n = null;
			for (Msg m : messages.values())
				if (number.equals(m.ani) && !m.cnam.isEmpty())
					n = m.cnam;
			return n;
		}

		public synchronized Map<String, String> addDestination(String dnis, String name, String number) {
			Account a = accounts.get(dnis);
			Map<String, String> d = new LinkedHashMap<>();
			for (String k : DEST_KEYS)
				d.put(k, "");
			int n = 1 + a.dests.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0);
			String[] kv = { "dest_name", name, "dest_num", String.valueOf(n), "destination", number, "dest_status", "A", "dest_hours", "ALWAYS",
					"dest_type", "1", "dest_tz", "America/New_York", "delay_time", "0", "series_seq", String.valueOf(n), "dest_wait_time", "20",
					"dest_wait_time_inbound", "30", "sms_enabled", "N", "mwi_always", "N" };
			for (int i = 0; i < kv.length; i += 2)
				d.put(kv[i], kv[i + 1]);
			a.dests.put(String.valueOf(n), d);
			return d;
		}

		/** A live call to a mailbox, with the push messages that announce it (and its ACT contact, if any). */
		public synchronized Call addCall(String dnis, String ani, String cnam) {
			String id = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + String.format("%06d", ++seq % 1000000);
			Call c = new Call(id, dnis, ani, null == cnam ? "" : cnam, "127.0.0.1");
			String rn = String.valueOf(calls.size() + 1);
			calls.put(id, c);
			c.pushes.add("SMSCTI:" + id + "!" + rn + "!CALL!" + dnis + "!" + c.cnam + "!" + ani + "!" + c.ip + "!" + accounts.get(dnis).cos + "!MPVRQX");
			for (Map<String, Object> k : actContacts.getOrDefault(dnis, Map.of()).values())
				if (List.of("businessPhone", "mobilePhone", "homePhone").stream().anyMatch(f -> ani.equals(digits(k.get(f)))))
					c.pushes.add("SMSCTI:" + id + "!" + rn + "!CONTACTINFO!200|" + k.get("id") + "|" + k.get("firstName") + "|" + k.get("lastName") + "|" + k.get("company"));
			cdr(dnis, "INBOUNDCALL", ani, dnis, c.cnam, "0", id, "live call");
			return c;
		}

		/** A contact in a mailbox's ACT address book. */
		public synchronized Map<String, Object> addActContact(String dnis, String first, String last, String company, String phone, String email) {
			String now = isoTime(System.currentTimeMillis());
			Map<String, Object> c = map("id", "C" + newId(), "firstName", first, "lastName", last, "company", company, "jobTitle", "", "businessPhone", phone,
					"mobilePhone", "", "homePhone", "", "emailAddress", email, "created", now, "edited", now);
			actContacts.computeIfAbsent(dnis, k -> new LinkedHashMap<>()).put((String) c.get("id"), c);
			return c;
		}

		public synchronized Map<String, Object> addActNote(String contactId, Object text) {
			String now = isoTime(System.currentTimeMillis());
			Map<String, Object> n = map("id", "N" + newId(), "noteText", text, "noteTypeID", 0, "isPrivate", false, "created", now, "edited", now);
			actNotes.computeIfAbsent(contactId, k -> new ArrayList<>()).add(n);
			return n;
		}

		public synchronized Map<String, Object> addActHistory(String contactId, String details) {
			String now = isoTime(System.currentTimeMillis());
			Map<String, Object> h = map("id", "H" + newId(), "details", details, "historyTypeID", 1, "isPrivate", false, "regarding", "", "duration", "0",
					"start", now, "end", now, "created", now, "edited", now);
			actHistory.computeIfAbsent(contactId, k -> new ArrayList<>()).add(h);
			return h;
		}
	}
}
