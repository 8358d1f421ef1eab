/*
 * Stand-in for the app's back-end server, which can't be had. It is not that server: it answers
 * the client's CFSCP commands on 127.0.0.1 from what it was sent and what it holds while it runs
 * (the accounts of stubs/accounts.txt and those registered since, bound devices, scan orders,
 * suggestions and synced records), and it serves the book folder stubs/book/ over HTTP for the
 * client's HttpUpdate. Billing and licences stay unpaid: no reply grants a product, a licence,
 * a review period or a balance; payment polls answer "wait", and Order4, Register, BalanceBuy,
 * TransToAlipay and RefundOrder refuse.
 *
 * CFSCP: one request and one reply per connection, each a 4-byte header
 * [len_hi][len_lo][0xFC][session] (len counts the header) and UTF-8 text. Requests read
 * "Cmd,<header fields>:<p0>|<p1>|..."; the reply is written plain (session 0) in one write.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
	static final String HOST = "127.0.0.1";
	// The growth a 普通会员 (level 0) needs for the next level.
	static final String NEXT_LEVEL_GROWTH = "100";

	static class Account {
		String name, password, nickname, phone, email, referrer, invite, kind, regDate, alipay, alipayName, token;
		final List<String> devices = new ArrayList<String>();	// "Phone:<deviceId>" or "Pad:<deviceId>"
	}

	final File dir;
	int port;
	int httpPort;
	boolean verbose;
	ServerSocket socket;
	HttpServer http;
	Thread acceptThread;
	String announce = "noch";
	String forceUpdate = "";	// the Login reply's force update: flag,url,message ("" = none)
	int orderCount;
	final SecureRandom random = new SecureRandom();
	final List<Account> accounts = new ArrayList<Account>();
	final Map<String, String> sessions = new HashMap<String, String>();	// device id -> account name
	final Map<String, String> orders = new HashMap<String, String>();		// unpaid scan order id -> account name
	final Map<String, String> records = new LinkedHashMap<String, String>();	// "table\recId" -> row
	final List<String> suggestions = new ArrayList<String>();
	final List<String> requests = new ArrayList<String>();	// every request, in the order it came

	/**
	 * dir holds accounts.txt, announce.txt and the book folder book/. A port of 0 picks a free one.
	 */
	public StandInServer(File dir, int port, int httpPort) {
		this.dir = dir;
		this.port = port;
		this.httpPort = httpPort;
	}

	public void start() throws IOException {
		loadAccounts(new File(dir, "accounts.txt"));
		List<String> announceLines = dataLines(new File(dir, "announce.txt"));
		if (!announceLines.isEmpty())
			announce = announceLines.get(0).replace('|', ' ');
		InetAddress loopback = InetAddress.getByName(HOST);
		socket = new ServerSocket(port, 50, loopback);
		port = socket.getLocalPort();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/book", this::serveBook);
		http.start();
		httpPort = http.getAddress().getPort();
		acceptThread = new Thread(this::acceptLoop, "StandInServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		http.stop(0);
	}

	public int getPort() {
		return port;
	}

	public int getHttpPort() {
		return httpPort;
	}

	/** The value for the client's sysconfig.ini [System] BookRoot. */
	public String getBookRoot() {
		return "http://" + HOST + ":" + httpPort + "/book";
	}

	/**
	 * Points a client at a stand-in: sets [System] DDNS1 and DDNS2 in filesDir/mainconfig.txt and
	 * [System] BookRoot in filesDir/sysconfig.ini (UTF-8, no BOM), keeping the files' other lines.
	 */
	public static void writeSettings(File filesDir, int port, int httpPort) throws IOException {
		filesDir.mkdirs();
		File mainConfig = new File(filesDir, "mainconfig.txt");
		write(mainConfig, pointAt(read(mainConfig), port));
		File sysConfig = new File(filesDir, "sysconfig.ini");
		write(sysConfig, setIni(read(sysConfig), "System", "BookRoot", "http://" + HOST + ":" + httpPort + "/book"));
	}

	/** Runs the stand-in on its own: [port (default 42430)] [httpPort (default 0)] [dir (default stubs)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 42430;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		StandInServer server = new StandInServer(new File(args.length > 2 ? args[2] : "stubs"), port, httpPort);
		server.verbose = true;
		server.start();
		System.out.println("CFSCP port: " + server.getPort());
		System.out.println("BookRoot: " + server.getBookRoot());
		server.acceptThread.join();
	}

	// ---- CFSCP ----

	void acceptLoop() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				client.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte[] header = new byte[4];
				in.readFully(header);
				int length = ((header[0] & 255) << 8) | (header[1] & 255);
				if ((header[2] & 255) != 0xFC || length < 4) continue;
				byte[] body = new byte[length - 4];
				in.readFully(body);
				String request = new String(body, StandardCharsets.UTF_8);
				String reply;
				try {
					reply = answer(request);
				} catch (RuntimeException e) {
					reply = "fail|" + e;
				}
				if (verbose) System.out.println(request + "\n  -> " + reply);
				byte[] payload = reply.getBytes(StandardCharsets.UTF_8);
				byte[] packet = new byte[payload.length + 4];
				packet[0] = (byte) (packet.length >> 8);
				packet[1] = (byte) packet.length;
				packet[2] = (byte) 0xFC;
				packet[3] = 0;
				System.arraycopy(payload, 0, packet, 4, payload.length);
				OutputStream out = client.getOutputStream();
				out.write(packet);
				out.flush();
			} catch (IOException e) {
				if (verbose && !socket.isClosed()) e.printStackTrace();
			}
		}
	}

	synchronized String answer(String request) {
		int colon = request.indexOf(':');
		String head = colon < 0 ? request : request.substring(0, colon);
		String para = colon < 0 ? "" : request.substring(colon + 1);
		requests.add(request);
		String[] h = head.split(",", -1);
		String cmd = h[0];
		// The device model (field 3) may hold commas, so the device id is counted from the right.
		String dev = h.length >= 6 ? h[h.length - 5] : "";
		String[] p = Arrays.copyOf(para.split("\\|", -1), 12);
		for (int i = 0; i < p.length; i++)
			if (p[i] == null || p[i].equals("null")) p[i] = "";
		switch (cmd) {
		case "Check":
		case "UserOperate":
			return "success";
		case "Login":
			return login(dev);
		case "Suggest":
			suggestions.add(para);
			return "success";
		case "Sync":
			return sync(para);
		case "GetBookDownUrl":
			String file = p[0] + "." + p[1];
			if (p[0].length() == 0 || !new File(new File(dir, "book"), file).isFile())
				return "fail|没有该课本的下载";
			return "success|" + getBookRoot() + "/" + file + "|" + p[0];
		case "Register":
			return "fail|不能办理授权";
		case "AccountRegister":
			return register(p);
		case "AccountLogin":
		case "AccountAutoLogin":
			return accountLogin(p, dev);
		case "AccountLogout":
			Account current = session(dev);
			if (current != null && current == find(p[0])) sessions.remove(dev);
			return "success";
		case "AccountBindDevice":
			return bindDevice(p, dev);
		case "AccountUnbindDevice":
			return unbindDevice(p);
		case "ResetPassReady":
			Account a = find(p[0]);
			if (a == null) return "fail|帐号不存在";
			return "success|" + a.name + ",帐号/phone,手机号码";
		case "ResetPassword":
			return resetPassword(p);
		case "AccountModPass":
			return modifyPassword(p);
		case "AccountModify":
			return modifyAccount(p);
		case "RecommendTotal":
			return recommendTotal(p);
		case "CustomerList":
			return customerList(p);
		case "TransOrder":
			// Only paid orders are listed, and none was paid.
			String denied = check(find(p[0]), p[1]);
			return denied != null ? denied : "success|0";
		case "AccountTrans":
			return session(dev) == null ? "fail|请先登录会员" : "success|0";
		case "TransToAlipay":
			denied = check(session(dev), p[0]);
			if (denied != null) return denied;
			return parseAmount(p[1]) <= 0 ? "fail|提现金额不正确" : "fail|余额不足";
		case "BalanceBuy":
			denied = check(session(dev), p[0]);
			return denied != null ? denied : "fail|余额不足";
		case "RefundOrder":
			denied = check(session(dev), p[0]);
			if (denied != null) return denied;
			return orders.containsKey(p[1]) ? "fail|该订单未付款，无需退款" : "fail|订单不存在";
		case "ScanReady2":
			return scanReady(p);
		case "PayCompleteByAccount":
			return orders.containsKey(p[0]) ? "wait|30" : "fail|||订单不存在";
		case "PayCompleteByAlipayInfo":
			return orders.containsKey(p[0]) ? "fail|||未找到该支付宝帐号的付款记录" : "fail|||订单不存在";
		case "CancelScan":
			return orders.remove(p[0]) != null ? "success" : "fail|订单不存在";
		case "Order4":
			return "fail|||未找到该订单的付款记录";
		default:
			return "fail|未知命令 " + cmd;
		}
	}

	String login(String dev) {
		// Fields: status, sync interval, server time, -, ctrlRight, licence (empty = unchanged), -,
		// pay type, SN, announcement, review end (0 = none), web URL, force update, settings,
		// notice, account level, growth speed.
		String now = Long.toString(System.currentTimeMillis() / 1000);
		String webUrl = "http://" + HOST + ":" + httpPort + "/";
		return String.join("|", "success", "60", now, "", "0", "", "", "", "", announce, "0", webUrl, forceUpdate,
				"noch", "noch", "0", "1");
	}

	/** The parameter is action\table\recId\version\query\row; the row is kept under table and recId. */
	String sync(String para) {
		String[] s = para.split("\\\\", 6);
		if (s.length < 6) return "fail|格式错误";
		String key = s[1] + "\\" + s[2];
		if (s[0].equals("Delete")) records.remove(key);
		else if (s[0].equals("DeleteAll")) records.keySet().removeIf(k -> k.startsWith(s[1] + "\\"));
		else records.put(key, s[5]);
		return "success";
	}

	String register(String[] p) {
		// account, password, nickname, phone, email, qq, "", referrer code
		if (p[0].length() < 4 || p[1].length() < 4) return "fail|帐号和密码最少4个字符";
		if (p[3].length() == 0) return "fail|请填写手机号码";
		if (find(p[0]) != null || find(p[3]) != null) return "fail|该帐号或手机号已注册";
		if (p[7].length() > 0 && byInvite(p[7]) == null) return "fail|推荐人代码不存在";
		int invite = 100000;
		for (Account other : accounts)
			invite = Math.max(invite, parseInt(other.invite));
		add(new String[] { p[0], p[1], p[2], p[3], p[4], p[7], Integer.toString(invite + 1), "",
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()) });
		return "success";
	}

	String accountLogin(String[] p, String dev) {
		Account a = find(p[0]);
		String denied = check(a, p[1]);
		if (denied != null) return denied;
		sessions.put(dev, a.name);
		// The 23-field account record; products (9), points (8), balance (13), level (7) and
		// growth (16) stay empty or 0, because nothing was paid; 17 is the growth that the next
		// level needs. 19 and 20 are the Alipay account for withdrawals and its holder's name.
		String bound = indexOfDevice(a, dev) >= 0 ? "1" : "0";
		return String.join("|", "success", a.name, a.nickname, a.token, "", dev, a.regDate, "0", "0", "",
				String.join(",", a.devices), bound, "", "0", a.invite, a.referrer, "0", NEXT_LEVEL_GROWTH, "", a.alipay, a.alipayName,
				a.token, a.kind);
	}

	String bindDevice(String[] p, String dev) {
		// account, password, terminal type ("Phone-<model>" or "Pad-<model>"); the device id is the
		// request header's.
		Account a = find(p[0]);
		String denied = check(a, p[1]);
		if (denied != null) return denied;
		if (dev.length() == 0) return "fail|设备号为空";
		if (indexOfDevice(a, dev) < 0) a.devices.add((p[2].startsWith("Pad") ? "Pad:" : "Phone:") + dev);
		return "success||" + String.join(",", a.devices);
	}

	String unbindDevice(String[] p) {
		// account, device row ("Type:<id>"), password
		Account a = find(p[0]);
		String denied = check(a, p[2]);
		if (denied != null) return denied;
		String id = p[1].substring(p[1].indexOf(':') + 1);
		if (indexOfDevice(a, id) < 0) return "fail|该设备未绑定";
		// Unbinding costs 20 points, and no account holds points.
		return "fail|解绑设备需要扣除20积分，您的积分不足";
	}

	String resetPassword(String[] p) {
		// account, answers "key,value/key,value", new password
		Account a = find(p[0]);
		if (a == null) return "fail|帐号不存在";
		if (p[1].length() == 0) return "fail|请填写验证信息";
		for (String answer : p[1].split("/")) {
			String[] kv = answer.split(",", 2);
			String expected = kv[0].equals("phone") ? a.phone : kv[0].equals("email") ? a.email : null;
			if (expected == null || kv.length < 2 || !kv[1].trim().equals(expected))
				return "fail|验证信息不正确";
		}
		if (p[2].length() < 4) return "fail|新密码最少4个字符";
		a.password = p[2];
		return "success";
	}

	String modifyPassword(String[] p) {
		// account, old password, new password
		Account a = find(p[0]);
		String denied = check(a, p[1]);
		if (denied != null) return denied;
		if (p[2].length() < 4) return "fail|新密码最少4个字符";
		a.password = p[2];
		return "success";
	}

	String modifyAccount(String[] p) {
		// account, password, nickname, phone, email, qq, -, Alipay account, its holder's name
		Account a = find(p[0]);
		String denied = check(a, p[1]);
		if (denied != null) return denied;
		a.nickname = p[2];
		a.phone = p[3];
		a.email = p[4];
		return "success";
	}

	String recommendTotal(String[] p) {
		// account, password, own referral code -> month, year and total income, customer count
		Account a = find(p[0]);
		String denied = check(a, p[1]);
		if (denied != null) return denied;
		return "success|0|0|0|" + customers(a).size();
	}

	String customerList(String[] p) {
		// token -> count, then phone,level,growth,registration date per customer
		Account a = find(p[0]);
		if (a == null) return "fail|请先登录会员";
		List<Account> list = customers(a);
		StringBuilder reply = new StringBuilder("success|" + list.size());
		for (Account c : list)
			reply.append('|').append(c.phone).append(",0,0,").append(c.regDate);
		return reply.toString();
	}

	String scanReady(String[] p) {
		// book code, unit mask, list price, pay amount, account, referrer
		Account a = find(p[4]);
		if (a == null) return "fail|||请先登录会员";
		int price = parseInt(p[2]);
		if (parseInt(p[1]) <= 0 || price <= 0) return "fail|||请选择要购买的课本";
		String tradeId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", ++orderCount % 1000);
		orders.put(tradeId, a.name);
		// trade id, product, price, amount to pay, seconds to pay, payer, QR text, -, QR image file
		// (the client shows <filesDir>/qrpay.png, else the asset of that name; it fetches neither)
		return String.join("|", "success", tradeId, p[0], Integer.toString(price), price + ".00", "1800",
				a.nickname, "pay:" + tradeId, "-", "qrpay.png");
	}

	// ---- accounts ----

	void loadAccounts(File file) throws IOException {
		accounts.clear();
		for (String line : dataLines(file))
			add(line.split("\\|", -1));
	}

	/** The trimmed lines of a UTF-8 data file that are neither blank nor // comments; none for no file. */
	static List<String> dataLines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (!file.isFile()) return lines;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.replace("\uFEFF", "").trim();
			if (line.length() > 0 && !line.startsWith("//")) lines.add(line);
		}
		return lines;
	}

	/** name|password|nickname|phone|email|referrer|inviteCode|kind|regDate|alipay|alipayName */
	void add(String[] f) {
		f = Arrays.copyOf(f, 11);
		for (int i = 0; i < f.length; i++)
			if (f[i] == null) f[i] = "";
		Account a = new Account();
		a.name = f[0];
		a.password = f[1];
		a.nickname = f[2];
		a.phone = f[3];
		a.email = f[4];
		a.referrer = f[5];
		a.invite = f[6];
		a.kind = f[7];
		a.regDate = f[8];
		a.alipay = f[9];
		a.alipayName = f[10];
		a.token = String.format("%016x", random.nextLong());
		accounts.add(a);
	}

	/** An account by name, phone or token. */
	Account find(String key) {
		if (key == null || key.length() == 0) return null;
		for (Account a : accounts)
			if (a.name.equalsIgnoreCase(key) || a.phone.equals(key) || a.token.equals(key)) return a;
		return null;
	}

	Account byInvite(String code) {
		for (Account a : accounts)
			if (a.invite.equals(code)) return a;
		return null;
	}

	Account session(String dev) {
		String name = sessions.get(dev);
		return name == null ? null : find(name);
	}

	List<Account> customers(Account a) {
		List<Account> list = new ArrayList<Account>();
		for (Account c : accounts)
			if (a.invite.length() > 0 && c.referrer.equals(a.invite)) list.add(c);
		return list;
	}

	int indexOfDevice(Account a, String id) {
		for (int i = 0; i < a.devices.size(); i++)
			if (a.devices.get(i).endsWith(":" + id)) return i;
		return -1;
	}

	/** null when the account exists and the password is right, else the fail reply. */
	static String check(Account a, String password) {
		if (a == null) return "fail|帐号不存在或未登录";
		return a.password.equals(password) ? null : "fail|密码错误";
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double parseAmount(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- HTTP book folder ----

	void serveBook(HttpExchange exchange) throws IOException {
		byte[] body = bookFile(exchange.getRequestURI().getPath().substring("/book".length()));
		int status = 200;
		if (body == null) {
			body = "404 Not Found".getBytes(StandardCharsets.UTF_8);
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The bytes served for a path under book/, or null. root.ini is served with each listed size
	 * set to what is served for that path, and mainconfig.txt with DDNS1/DDNS2 set to this
	 * stand-in, so that downloading it keeps the client pointed here.
	 */
	byte[] bookFile(String path) throws IOException {
		File base = new File(dir, "book").getCanonicalFile();
		File file = new File(base, path).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) return null;
		if (file.getName().equals("mainconfig.txt"))
			return pointAt(read(file), port).getBytes(StandardCharsets.UTF_8);
		if (!file.getName().equals("root.ini")) return Files.readAllBytes(file.toPath());
		StringBuilder list = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int bar = line.indexOf('|');
			if (line.startsWith("/") && !line.startsWith("//") && bar > 0) {
				byte[] listed = bookFile(line.substring(0, bar));
				if (listed != null) line = line.substring(0, bar) + "|" + listed.length;
			}
			list.append(line).append("\r\n");
		}
		return list.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- ini text ----

	static String pointAt(String mainConfig, int port) {
		String address = HOST + ":" + port;
		return setIni(setIni(mainConfig, "System", "DDNS1", address), "System", "DDNS2", address);
	}

	/** Sets key = value in [section] of ini text, adding the line or the section when missing. */
	static String setIni(String text, String section, String key, String value) {
		List<String> lines = new ArrayList<String>(Arrays.asList(text.replace("\uFEFF", "").split("\r?\n")));
		if (lines.size() == 1 && lines.get(0).length() == 0) lines.clear();
		int insertAt = -1;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.equalsIgnoreCase("[" + section + "]")) {
				insertAt = i + 1;
			} else if (insertAt >= 0) {
				if (line.startsWith("[")) break;
				int eq = line.indexOf('=');
				if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
					lines.set(i, key + " = " + value);
					insertAt = -2;
					break;
				}
				if (line.length() > 0) insertAt = i + 1;
			}
		}
		if (insertAt == -1) {
			lines.add("[" + section + "]");
			insertAt = lines.size();
		}
		if (insertAt >= 0) lines.add(insertAt, key + " = " + value);
		return String.join("\r\n", lines) + "\r\n";
	}

	static String read(File file) throws IOException {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
