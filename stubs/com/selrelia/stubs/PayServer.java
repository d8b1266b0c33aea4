/*
 * STAND-IN for the app's back end (the pay host, the update and statistics host and the captcha
 * service), which can't be had here. A small in-memory server on 127.0.0.1 that answers every action
 * the app sends from what earlier requests told it; it prints the codes it issues (captcha, SMS) to
 * its log, which stands for the captcha picture and the phone. See README.md.
 */
package com.selrelia.stubs;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MD5Hash;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PayServer {

	/** The version the update check compares with, and what it offers when they differ. */
	public String latestVersion = "2.2.0";
	public boolean forceUpdate;
	public String updateUrl = "http://127.0.0.1/posmini.apk";
	/** An H5 business page served at /h5, for HtmlActivity. */
	public String h5Page = "<html><body><a id='pay' href='hf://pay?orderno=H5001&amount=12.5'>pay</a>"
			+ " <a id='back' href='hf://back'>back</a></body></html>";

	/** An action whose reply comes later than the app waits (its work is done at once). */
	public volatile String slowAction;

	public final List<String> log = new ArrayList<String>();
	final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>(); // phone ->
	final Map<String, String> sessions = new HashMap<String, String>(); // SessionId -> CustId or phone
	final Map<String, String> captchas = new HashMap<String, String>();
	final Map<String, String> smsCodes = new HashMap<String, String>(); // phone or CustId|MtId -> code
	final Map<String, Map<String, String>> merchants = new HashMap<String, Map<String, String>>();
	final Map<String, Map<String, String>> cashCards = new HashMap<String, Map<String, String>>();
	final Map<String, String> deviceOwner = new HashMap<String, String>(); // MtId -> CustId, "" released
	final Map<String, Map<String, String>> signIns = new HashMap<String, Map<String, String>>();
	final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, Map<String, String>> refunds = new HashMap<String, Map<String, String>>();
	final Map<String, String> uids = new HashMap<String, String>();

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1;

	private PayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free port and points the app's address settings at it. */
	public static PayServer start() throws IOException {
		PayServer payServer = new PayServer();
		String base = "http://127.0.0.1:" + payServer.server.getAddress().getPort() + "/";
		Helper.httpPayUrl = base;
		Helper.httpUpdateUrl = base;
		Helper.captchaUrl = base + "captcha?sessionID=";
		return payServer;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Creates an account as register would, with the password hash the app sends. */
	public synchronized String addUser(String phone, String name, String pwdHash) {
		Map<String, String> user = new HashMap<String, String>();
		user.put("LoginId", phone);
		user.put("CustId", String.valueOf(60000000 + nextId++));
		user.put("UserName", name);
		user.put("LoginPwd", pwdHash);
		users.put(phone, user);
		return user.get("CustId");
	}

	public synchronized Map<String, String> cashCard(String custId) {
		return cashCards.get(custId);
	}

	public synchronized Map<String, String> merchant(String custId) {
		return merchants.get(custId);
	}

	public synchronized boolean hasUser(String phone) {
		return users.containsKey(phone);
	}

	/** Binds a reader to an account, as action/bind/bind does. */
	public synchronized void bindDevice(String mtId, String custId) {
		deviceOwner.put(mtId, custId);
	}

	/** Records a paid order of an earlier day or time, as doPay does; returns its OrdId. */
	public synchronized String addPaidOrder(String custId, String mtId, String amount, String cardNo,
			String acctDate, String sysTime) {
		String ordId = acctDate + sysTime + String.format("%04d", nextId++);
		Map<String, String> order = new HashMap<String, String>();
		order.put("CustId", custId);
		order.put("MtId", mtId);
		order.put("OrdId", ordId);
		order.put("OrdAmt", amount);
		order.put("CardNo", cardNo);
		order.put("TransStat", "S");
		order.put("OrdStat", "S");
		order.put("BusiType", "R");
		order.put("AcctDate", acctDate);
		order.put("SysTime", sysTime);
		orders.put(ordId, order);
		return ordId;
	}

	public synchronized Map<String, String> order(String ordId) {
		return orders.get(ordId);
	}

	/** Ends every session, as the server does after a long pause. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** The last word of the newest log line that starts with prefix: an issued code. */
	public synchronized String lastLogged(String prefix) {
		for (int i = log.size() - 1; i >= 0; i--) {
			String line = log.get(i);
			if (line.startsWith(prefix)) return line.substring(line.lastIndexOf(' ') + 1);
		}
		return null;
	}

	private void print(String line) {
		log.add(line);
		System.out.println("[server] " + line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "application/json; charset=UTF-8";
		synchronized (this) {
			if (path.equals("captcha")) {
				String session = exchange.getRequestURI().getQuery().replaceFirst("^sessionID=", "");
				String code = String.format("%04d", random.nextInt(10000));
				captchas.put(session, code);
				print("captcha " + session + " " + code);
				body = png(80, 30);
				type = "image/png";
			} else if (path.equals("h5")) {
				body = h5Page.getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			} else {
				String request = read(exchange.getRequestBody());
				JSONObject reply;
				try {
					reply = answer(path, request, exchange.getRequestHeaders().getFirst("SessionId"));
				} catch (JSONException e) {
					reply = refuse("001", "请求格式错误");
				}
				body = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		if (path.equals(slowAction)) {
			try {
				Thread.sleep(31000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	JSONObject answer(String action, String body, String sessionId) throws JSONException {
		if (action.equals("checkupdate_posmini.php")) return checkUpdate(form(body));
		if (action.equals("postbe.php")) return postbe(form(body));
		JSONObject req = new JSONObject(body.substring(body.indexOf('=') + 1));
		if (action.equals("mini/login")) return login(req);
		if (action.equals("registerSendSms")) return registerSendSms(req);
		if (action.equals("register")) return register(req);
		if (!action.startsWith("action/")) return refuse("001", "未知请求");
		String custId = sessionId == null ? null : sessions.get(sessionId);
		if (custId == null || !custId.equals(req.optString("CustId"))) return refuse("899", "会话已失效");
		switch (action) {
		case "action/query/mini/queryUserInfo": return queryUserInfo(custId);
		case "action/management/autoCashCardSetting": return store(cashCards, custId, req);
		case "action/mer/queryMerInfo": return queryMerInfo(custId);
		case "action/mer/modifyMerInfo": return store(merchants, custId, req);
		case "action/query/queryBindStat": return queryBindStat(custId, req.getString("MtId"));
		case "action/bind/bind": return bind(custId, req.getString("MtId"));
		case "action/bind/releaseSendSms": return releaseSendSms(custId, req);
		case "action/bind/v2/release": return release(custId, req);
		case "action/trade/signIn": return signIn(custId, req.getString("MtId"));
		case "action/trade/advanced/doPay": return doPay(custId, req, false);
		case "action/trade/doPersonalPay": return doPay(custId, req, true);
		case "action/query/queryPayOrder":
		case "action/query/queryPersonalPayOrder": return queryPayOrder(custId, req.getString("OrdId"));
		case "action/trade/sendESalesSlip": return sendESalesSlip(custId, req);
		case "action/query/mini/v2/queryPayOrders": return queryPayOrders(custId, req);
		case "action/query/mini/statisticsSuccPayOrders": return statistics(custId, req);
		case "action/trade/doCancel": return doCancel(custId, req);
		case "action/query/queryRefundOrder": return queryRefundOrder(custId, req.getString("RefOrdId"));
		default: return refuse("001", "未知请求");
		}
	}

	private JSONObject checkUpdate(Map<String, String> form) throws JSONException {
		JSONObject reply = new JSONObject().put("return_code", "1");
		if (latestVersion.equals(form.get("app_version"))) return reply.put("is_need_update", "0");
		return reply.put("is_need_update", "1").put("force_update", forceUpdate ? "1" : "0")
				.put("latest_version", latestVersion).put("string", "新版本" + latestVersion + "已发布")
				.put("update_url", updateUrl);
	}

	private JSONObject postbe(Map<String, String> form) throws JSONException {
		JSONObject reply = new JSONObject().put("return_code", "1");
		if ("get_uid".equals(form.get("act"))) {
			String mac = form.get("mac_id");
			if (!uids.containsKey(mac)) uids.put(mac, String.valueOf(uids.size() + 1));
			return reply.put("uid", uids.get(mac));
		}
		print("postbe " + form.get("function_id") + " " + form);
		return reply;
	}

	private JSONObject login(JSONObject req) throws JSONException {
		Map<String, String> user = users.get(req.getString("LoginId"));
		if (user == null || !user.get("LoginPwd").equals(req.getString("LoginPwd"))) {
			return refuse("001", "用户名或密码错误");
		}
		return ok().put("SessionId", newSession(user.get("CustId"))).put("CustId", user.get("CustId"))
				.put("UserName", user.get("UserName"));
	}

	private JSONObject registerSendSms(JSONObject req) throws JSONException {
		String phone = req.getString("UserMp");
		if (!req.getString("Captcha").equals(captchas.get(req.getString("CaptchaSessionId")))) {
			return refuse("001", "图片验证码错误");
		}
		if (users.containsKey(phone)) return refuse("001", "该手机号已注册");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		print("sms " + phone + " " + code);
		return ok().put("SessionId", newSession(phone));
	}

	private JSONObject register(JSONObject req) throws JSONException {
		String phone = req.getString("LoginId");
		if (users.containsKey(phone)) return refuse("001", "该手机号已注册");
		if (!req.getString("SmsCode").equals(smsCodes.get(phone))) return refuse("001", "短信验证码错误");
		smsCodes.remove(phone);
		String custId = addUser(phone, req.getString("UserName"), req.getString("LoginPwd"));
		users.get(phone).put("CertId", req.getString("CertId"));
		return ok().put("SessionId", newSession(custId)).put("CustId", custId)
				.put("UserName", req.getString("UserName"));
	}

	private JSONObject queryUserInfo(String custId) throws JSONException {
		int count = 0;
		long cents = 0;
		for (Map<String, String> order : orders.values()) {
			if (order.get("CustId").equals(custId) && "S".equals(order.get("OrdStat"))) {
				count++;
				cents += cents(order.get("OrdAmt"));
			}
		}
		Map<String, String> card = cashCards.get(custId);
		return ok().put("CashCardNo", card == null ? "" : mask(card.get("CardId")))
				.put("BindedMtId", boundDevice(custId)).put("TotalOrdCnt", String.valueOf(count))
				.put("TotalOrdAmt", amount(cents));
	}

	private JSONObject queryMerInfo(String custId) throws JSONException {
		JSONObject reply = ok();
		Map<String, String> merchant = merchants.get(custId);
		for (String key : new String[] {"UsrName", "ShortName", "UsrProv", "UsrArea", "MerTel", "MerAddr"}) {
			reply.put(key, merchant == null ? "" : merchant.get(key));
		}
		return reply;
	}

	private JSONObject store(Map<String, Map<String, String>> table, String custId, JSONObject req) throws JSONException {
		table.put(custId, strings(req));
		return ok();
	}

	private JSONObject queryBindStat(String custId, String mtId) throws JSONException {
		String owner = deviceOwner.get(mtId);
		String stat = owner == null ? "K" : owner.equals("") ? "C" : owner.equals(custId) ? "N" : "O";
		return ok().put("BindStat", stat);
	}

	private JSONObject bind(String custId, String mtId) throws JSONException {
		if (deviceOwner.containsKey(mtId) || !boundDevice(custId).equals("")) return refuse("001", "设备不可绑定");
		deviceOwner.put(mtId, custId);
		return ok();
	}

	private JSONObject releaseSendSms(String custId, JSONObject req) throws JSONException {
		String mtId = req.getString("MtId");
		if (!custId.equals(deviceOwner.get(mtId)) || !phoneOf(custId).equals(req.getString("UserMp"))) {
			return refuse("001", "设备未绑定该账户");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(custId + "|" + mtId, code);
		print("sms " + custId + "|" + mtId + " " + code);
		return ok();
	}

	private JSONObject release(String custId, JSONObject req) throws JSONException {
		String key = custId + "|" + req.getString("MtId");
		if (!req.getString("SmsCode").equals(smsCodes.get(key))) return refuse("001", "短信验证码错误");
		smsCodes.remove(key);
		deviceOwner.put(req.getString("MtId"), "");
		return ok();
	}

	private JSONObject signIn(String custId, String mtId) throws JSONException {
		if (!custId.equals(deviceOwner.get(mtId))) return refuse("001", "设备未绑定该账户");
		String ordId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", nextId++);
		Map<String, String> signIn = new HashMap<String, String>();
		signIn.put("CustId", custId);
		signIn.put("MtId", mtId);
		JSONObject reply = ok().put("OrdId", ordId).put("Md5Key", hex(8)).put("PinKey", hex(16))
				.put("PinKvc", hex(8)).put("PackKey", hex(16)).put("PackKvc", hex(8));
		for (String key : new String[] {"Md5Key", "PinKey", "PinKvc", "PackKey", "PackKvc"}) {
			signIn.put(key, reply.getString(key));
		}
		signIns.put(ordId, signIn);
		return reply;
	}

	private JSONObject doPay(String custId, JSONObject req, boolean personal) throws JSONException {
		String ordId = req.getString("OrdId");
		String mtId = req.getString("MtId");
		Map<String, String> signIn = signIns.get(ordId);
		if (signIn == null || !signIn.get("CustId").equals(custId) || !signIn.get("MtId").equals(mtId)
				|| orders.containsKey(ordId)) {
			return refuse("001", "订单不存在");
		}
		String extra = personal ? req.getString("TransType") + req.getString("ProviderOrdId") : "";
		String chk = md5(signIn.get("Md5Key") + custId + mtId + ordId + req.getString("OrdAmt") + extra
				+ req.getString("InfoField") + req.getString("Longitude") + req.getString("Latitude"));
		if (!chk.equals(req.getString("ChkValue"))) return refuse("001", "签名校验失败");
		Map<String, String> order = strings(req);
		Date now = new Date();
		String stat = luhn(termInfo(req.getString("InfoField"))[0]) ? "S" : "F";
		order.put("TransStat", stat);
		order.put("OrdStat", stat);
		order.put("BusiType", personal ? "P" : "R");
		order.put("AcctDate", new SimpleDateFormat("yyyyMMdd").format(now));
		order.put("SysTime", new SimpleDateFormat("HHmmss").format(now));
		order.put("CardNo", termInfo(req.getString("InfoField"))[0]);
		orders.put(ordId, order);
		return orderReply(custId, ordId, order);
	}

	/** The paid order as the pay and the order query answer it. */
	private JSONObject orderReply(String custId, String ordId, Map<String, String> order) throws JSONException {
		Map<String, String> merchant = merchants.get(custId);
		String merName = merchant != null && merchant.get("ShortName").length() > 0 ? merchant.get("ShortName")
				: users.get(phoneOf(custId)).get("UserName");
		JSONObject reply = ok().put("TransStat", order.get("TransStat")).put("MerName", merName).put("OrdId", ordId)
				.put("CardNo", mask(order.get("CardNo"))).put("CurrentDate", order.get("AcctDate"))
				.put("CurrentTime", order.get("SysTime")).put("OrdAmt", order.get("OrdAmt"));
		return "P".equals(order.get("BusiType")) ? reply.put("ProviderCustId", custId) : reply;
	}

	private JSONObject queryPayOrder(String custId, String ordId) throws JSONException {
		Map<String, String> signIn = signIns.get(ordId);
		if (signIn == null || !signIn.get("CustId").equals(custId)) return refuse("001", "订单不存在");
		return orders.containsKey(ordId) ? orderReply(custId, ordId, orders.get(ordId)) : ok().put("TransStat", "I");
	}

	private JSONObject sendESalesSlip(String custId, JSONObject req) throws JSONException {
		Map<String, String> order = orders.get(req.getString("OrdId"));
		if (order == null || !order.get("CustId").equals(custId) || !"S".equals(order.get("TransStat"))) {
			return refuse("001", "订单不存在");
		}
		print("receipt " + req.getString("OrdId") + " phone=" + req.getString("UserMp") + " email="
				+ req.getString("UserEmail"));
		return ok();
	}

	/** The customer's paid orders (refunded ones too) in the request's date range and type. */
	private List<Map<String, String>> select(String custId, JSONObject req) throws JSONException {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String begin = req.getString("BeginDate").length() == 0 ? today : req.getString("BeginDate");
		String end = req.getString("EndDate").length() == 0 ? today : req.getString("EndDate");
		String busiType = req.getString("BusiType");
		List<Map<String, String>> selected = new ArrayList<Map<String, String>>();
		for (Map<String, String> order : orders.values()) {
			String date = order.get("AcctDate");
			if (order.get("CustId").equals(custId) && "S".equals(order.get("TransStat"))
					&& date.compareTo(begin) >= 0 && date.compareTo(end) <= 0
					&& (busiType.length() == 0 || busiType.equals(order.get("BusiType")))) {
				selected.add(0, order);
			}
		}
		return selected;
	}

	private JSONObject queryPayOrders(String custId, JSONObject req) throws JSONException {
		List<Map<String, String>> selected = select(custId, req);
		int size = Integer.parseInt(req.getString("PageSize"));
		int from = (Integer.parseInt(req.getString("PageNum")) - 1) * size;
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(selected.size(), from + size); i++) {
			Map<String, String> order = selected.get(i);
			JSONObject row = new JSONObject();
			for (String key : new String[] {"SysTime", "AcctDate", "OrdId", "OrdAmt", "OrdStat", "BusiType"}) {
				row.put(key, order.get(key));
			}
			page.put(row.put("PayCard", mask(order.get("CardNo"))));
		}
		return ok().put("CurrentDate", new SimpleDateFormat("yyyyMMdd").format(new Date()))
				.put("TotalNum", String.valueOf(selected.size())).put("OrdersInfo", page.toString());
	}

	private JSONObject statistics(String custId, JSONObject req) throws JSONException {
		int total = 0;
		int refunded = 0;
		long totalCents = 0;
		long refundedCents = 0;
		for (Map<String, String> order : select(custId, req)) {
			total++;
			totalCents += cents(order.get("OrdAmt"));
			if ("R".equals(order.get("OrdStat"))) {
				refunded++;
				refundedCents += cents(order.get("OrdAmt"));
			}
		}
		return ok().put("TotalNum", String.valueOf(total)).put("RefundedNum", String.valueOf(refunded))
				.put("TotalAmount", amount(totalCents)).put("RefundedAmount", amount(refundedCents));
	}

	private JSONObject doCancel(String custId, JSONObject req) throws JSONException {
		String ordId = req.getString("OrdId");
		Map<String, String> paid = orders.get(req.getString("PayOrdId"));
		Map<String, String> signIn = signIns.get(ordId);
		if (paid == null || !paid.get("CustId").equals(custId) || !"S".equals(paid.get("OrdStat"))
				|| !paid.get("OrdAmt").equals(req.getString("OrdAmt"))) {
			return refuse("001", "原订单不可退款");
		}
		if (signIn == null || !signIn.get("CustId").equals(custId) || refunds.containsKey(ordId)) {
			return refuse("001", "订单不存在");
		}
		String chk = md5(signIn.get("Md5Key") + custId + req.getString("MtId") + ordId + req.getString("OrdAmt")
				+ req.getString("PayOrdId") + req.getString("InfoField"));
		if (!chk.equals(req.getString("ChkValue"))) return refuse("001", "签名校验失败");
		Map<String, String> refund = strings(req);
		refund.put("TransStat", "S");
		refunds.put(ordId, refund);
		paid.put("OrdStat", "R");
		return ok().put("TransStat", "S");
	}

	private JSONObject queryRefundOrder(String custId, String refOrdId) throws JSONException {
		Map<String, String> refund = refunds.get(refOrdId);
		if (refund == null || !refund.get("CustId").equals(custId)) return refuse("001", "订单不存在");
		return ok().put("TransStat", refund.get("TransStat"));
	}

	private String boundDevice(String custId) {
		for (Map.Entry<String, String> entry : deviceOwner.entrySet()) {
			if (entry.getValue().equals(custId)) return entry.getKey();
		}
		return "";
	}

	private String phoneOf(String custId) {
		for (Map<String, String> user : users.values()) {
			if (user.get("CustId").equals(custId)) return user.get("LoginId");
		}
		return "";
	}

	private String newSession(String owner) {
		String id = hex(16);
		sessions.put(id, owner);
		return id;
	}

	/** The reader's transaction data: hex of "cardNo|orderId|amount". */
	static String[] termInfo(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.US_ASCII).split("\\|");
	}

	/** The bank declines a card number whose check digit is wrong. */
	static boolean luhn(String cardNo) {
		int sum = 0;
		for (int i = 0; i < cardNo.length(); i++) {
			int digit = cardNo.charAt(cardNo.length() - 1 - i) - '0';
			if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/** First 6 digits, the hidden ones as * in groups of four, last 4. */
	static String mask(String cardNo) {
		if (cardNo.length() <= 10) return cardNo;
		StringBuilder middle = new StringBuilder();
		for (int i = 0; i < cardNo.length() - 10; i++) {
			middle.append('*');
			if ((i + 1) % 4 == 0 && i + 1 != cardNo.length() - 10) middle.append(' ');
		}
		return cardNo.substring(0, 6) + " " + middle + " " + cardNo.substring(cardNo.length() - 4);
	}

	private static long cents(String amount) {
		return Math.round(Double.parseDouble(amount) * 100);
	}

	private static String amount(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	private static String md5(String s) {
		return new MD5Hash().getMD5ofStr(s);
	}

	private String hex(int bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) hex.append(String.format("%02X", random.nextInt(256)));
		return hex.toString();
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("RespCode", "000").put("RespDesc", "成功");
	}

	private static JSONObject refuse(String code, String desc) {
		try {
			return new JSONObject().put("RespCode", code).put("RespDesc", desc);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> strings(JSONObject json) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.getString(key));
		}
		return map;
	}

	/** An update-host body: k=v pairs split on & and the first =, values as sent. */
	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return map;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A plain gray PNG, the captcha picture (its code is in the log). */
	private static byte[] png(int width, int height) throws IOException {
		byte[] raw = new byte[(width * 3 + 1) * height];
		for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i % (width * 3 + 1) == 0 ? 0 : 0xCC);
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8),
				(byte) data.length});
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		long value = crc.getValue();
		out.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
	}
}
