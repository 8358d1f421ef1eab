/*
 * Keeps the client-side state for talking to a set of servers reached through a small list of DNS
 * names, and builds and sends each request. Before a request goes out, a server is chosen by
 * resolving the active list entry, reading its port and probing it with a Check request. The
 * active index rotates on failure and is saved to user.ini so the next start resumes from it.
 * sendRequest tracks consecutive empty replies to update linkState and clear the session. Requests
 * are queued as HandlerTarget entries and moved to state 103, which the abstract run loop in
 * subclasses is left to process. System and user message counters and ids are also kept here, with
 * the ids saved in the same ini file.
 */
package com.elnelor.common;

import android.os.Handler;

import com.elnelor.main.GlobalCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 同步等网络通讯
 */
public abstract class BaseClient implements Runnable {
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;

	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;

	public static final int CODE_100 = 100;
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_105 = 105;

	public static final int CODE_203 = 203;
	public static final int CODE_204 = 204;
	public static final int CODE_205 = 205;
	public static final int CODE_206 = 206;
	public static final int CODE_207 = 207;
	public static final int CODE_208 = 208;
	public static final int CODE_209 = 209;
	public static final int CODE_210 = 210;
	public static final int CODE_211 = 211;
	public static final int CODE_212 = 212;
	public static final int CODE_213 = 213;
	public static final int CODE_214 = 214;
	public static final int CODE_215 = 215;

	public static final int CODE_216 = 216;

	public static final int CODE_218 = 218;
	public static final int CODE_219 = 219;
	public static final int CODE_220 = 220;

	public static final int CODE_222 = 222;
	public static final int CODE_223 = 223;
	public static final int CODE_224 = 224;
	public static final int CODE_225 = 225;

	public static final int CODE_230 = 230;
	public static final int CODE_231 = 231;
	public static final int CODE_232 = 232;
	public static final int CODE_233 = 233;
	public static final int CODE_234 = 234;
	public static final int CODE_235 = 235;
	public static final int CODE_236 = 236;
	public static final int CODE_237 = 237;
	public static final int CODE_238 = 238;
	public static final int CODE_239 = 239;
	public static final int CODE_240 = 240;
	public static final int CODE_241 = 241;
	public static final int CODE_242 = 242;
	public static final int CODE_243 = 243;
	public static final int CODE_244 = 244;
	public static final int CODE_245 = 245;
	public static final int CODE_246 = 246;
	public static final int CODE_247 = 247;
	public static final int CODE_248 = 248;
	public static final int CODE_249 = 249;
	public static final int CODE_250 = 250;

	public static final int FLAG_0 = 0;
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;

	/**
	 * Sizes dnsList and bounds every loop that rotates the active DNS index.
	 */
	static int dnsCount = 2;
	static int defaultPort = 42430;
	static String cryptKey = "CRYPT_KEY_PLACEHOLDER";
	static String cryptSalt = "CRYPT_SALT_PLACEHOLDER";
	String currentServer = "";
	String serverAddress;
	int lastServerTime;
	String allowedOps = "";

	String productName;
	String deviceId;
	String clientId;
	String appName;
	String protocolVersion;
	String userName;

	String altServer;
	String altAddress;
	String pendingKey;
	String dataDir;

	PackedInfo userMsgInfo = new PackedInfo();
	PackedInfo sysMsgInfo = new PackedInfo();
	String unusedText = "";
	public String extraInfo;
	int retryLimit;
	int requestTime;
	String[] dnsList = new String[dnsCount];

	List<HandlerTarget> pendingRequests = new ArrayList<HandlerTarget>();

	public int linkState; // 0：未连接，1：连接成功，2：连接断开
	boolean ready; 
	int failCount; 
	int spareA;
	int spareB;
	String spareText;    

	DebugCls debugCls = new DebugCls(null);
	public String sessionId;
	public int serverPort;
	public boolean online;
	public String displayName;
	
	int ctrlRight;
	
	int activeDns;
	int sessionType;
	int waitLimit;
	int state;
	int errorCount;
	boolean initDone;
	boolean loaded;
	int pendingCode;

	/**
	 * Returns bottom when both bounds are equal; otherwise it adds abs(nextInt) % (top+1) to
	 * bottom, so randomOffset(0, 1) yields 0 or 1.
	 */
	public int randomOffset(int bottom, int top) {
		int result = 0;
		if (bottom == top) {
			result = bottom;
		} else {
			Random ran = new Random(System.currentTimeMillis());
			result = bottom + (Math.abs(ran.nextInt()) % (top+1));
		}
		return result;
	}

	/**
	 * dataDir is joined directly with "user.ini", so it must already end in a path separator;
	 * userName is also stored as the server address sent in every request.
	 */
	BaseClient(String dataDir, String userName, String version, String productName, String deviceId) {
		this.dataDir = dataDir;
		this.userName = userName;
		this.appName = version;
		this.deviceId = deviceId;
		this.productName = productName;
		protocolVersion = "1";
		setServerAddress(userName);
		extraInfo = "";
		errorCount = 0;
		state = BaseClient.CODE_100;
		failCount = 0;
		ready = false;
		online = false;
		linkState = 0;
		waitLimit = 300;
		resetSysMsgState();
		resetUserMsgState();
		sysMsgInfo.id = FileCls.readIniInt(dataDir+"user.ini", "Announce", "SysMsgId", 0);
		userMsgInfo.id = FileCls.readIniInt(dataDir+"user.ini", "Announce", "UserMsgId", 0);
		ctrlRight = FileCls.readIniInt(dataDir+"user.ini", "System", "CtrlRight", 0);
		
		// The random 0 or 1 is the default passed for when the ini holds no activeDDNS value,
		// spreading first use across the two entries.
		activeDns = FileCls.readIniInt(dataDir+"user.ini", "System", "activeDDNS", randomOffset(0, 1));
		initDone = true;		
		loaded = true;
	}
	
	void setServerAddress(String address) {
		serverAddress = address;
	}
	String getServerAddress() {
		return serverAddress;
	}

	public abstract void run();

	// DNS
	public String getDnsName() {
		// Shows the index one-based, so activeDns 0 gives "DNS1".
		return String.format("DNS%d", activeDns+1);
	}
	
	public void setActiveDns(int index) {
		activeDns = index;
		FileCls.writeIniInt(this.dataDir+"user.ini", "System","activeDDNS", index);
	}

	/**
	 * A cached currentServer is returned at once and marks the link connected. Otherwise each list
	 * entry is tried once, starting at activeDns and rotating, for example 1 then 0 when dnsCount
	 * is 2. The first entry that resolves and passes checkServer is saved as active. It returns an
	 * empty string when none works and does not set currentServer.
	 */
	protected String selectServer() {
		String server;
		if (currentServer.length() > 0) {
			linkState = 1;
			server = currentServer;
			return server;			
		}
		for (int i = 0; i < dnsCount; i++) {
			// dnsList is created full of nulls, so its entries must be filled before this runs.
			server = resolveHost(dnsList[activeDns]);
			if (server.length() > 0) {
				// The port must be set before the probe, because sendRequest reads serverPort.
				parsePort(dnsList[activeDns]);
				if (checkServer(server)) {
					setActiveDns(activeDns);
					return server;					
				}
			}
			activeDns = (activeDns+1)%dnsCount;
		}
		return "";		
	}	

	/**
	 * True only for a non-empty reply whose first field is "success"; exceptions are caught and
	 * give false.
	 */
	private boolean checkServer(String address) {
		boolean result = false;
		try {
			String message = sendRequest(address, "Check", "0");
			String[] str = StrCls.splitPadded(message, CTextDB.SEPARATOR, 4);
			if (message.length() != 0 && str[0].equals("success")) {
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	// DNS
	String resolveHost(String name) {
		int index = name.indexOf(":");
		String domain = name;
		if (index > 0) {
			domain = name.substring(0, index);
		}
		return FileCls.resolveHostAddress(domain);
	}
	/**
	 * "host:8080" sets port 8080; a name without a colon falls back to defaultPort 42430.
	 */
	void parsePort(String name) {
		int index = name.indexOf(":");
		if (index > 0) {
			String portStr = name.substring(index+1, name.length());
			serverPort = StrCls.parseInt(portStr);
		} else {
			serverPort = defaultPort;
		}
	}  
    
    String sendRequest(String server, String command, String[] para, int count) {
    	// Only the first count entries of para are joined with CTextDB.SEPARATOR into one
    	// parameter string.
    	String text = StrCls.join(para, CTextDB.SEPARATOR, count);
    	return sendRequest(server, command, text);
    }

    
    String sendRequest(String server, String command, String para) {
		requestTime = StrCls.currentSeconds();
    	// Header fields are joined with commas and the parameters follow a colon; for example
    	// command "Check" with para "0" ends in "...,<extraInfo>:0".
    	String text = String.format("%s,%s,%s,%s,%s,%s,%s,%s:%s"
				, command, productName, deviceId, serverAddress, clientId, appName, GlobalCache.versionCode, extraInfo, para);
		CFSCP socket = new CFSCP();
		socket.setSession(0, sessionType);
		socket.setKeys(cryptKey, cryptSalt);
		String result = socket.sendMessage(server, serverPort, text, 5000);
		// An empty reply counts as a failure. From the third in a row the session is cleared and a
		// connected link (1) becomes broken (2), while an unconnected link (0) stays 0. Any
		// non-empty reply resets the counter and marks the link connected.
		if (result.equals("")) {
			failCount++;
			
			if (failCount >= 3) {
				sessionId = "";
				if (linkState == 1) {
					linkState = 2;
				}
			}
			result = "";
		} else {
			failCount = 0;
			linkState = 1;						
		}
		return result;
	}
    
    public int nextDns() {
    	// Advances and saves the index; with dnsCount 2 an index of 1 wraps to 0.
    	activeDns = (activeDns+1)%dnsCount;
		FileCls.writeIniInt(this.dataDir+"user.ini", "System","activeDDNS", activeDns);
    	return activeDns;
    }
    
    // link connection
    String sendRequestWithFailover(String method, String para) {
    	String result;
		int count = 0;
		do  {
			if (currentServer.length() > 0) {
				result = sendRequest(currentServer, method, para);
				if (!StrCls.isEmpty(result)) {
					return result;
				}	

			}			
			nextDns();
			currentServer = resolveHost(dnsList[activeDns]);
			if (currentServer.length() > 0) {
				parsePort(dnsList[activeDns]);
				if (checkServer(currentServer)) {
					result = sendRequest(currentServer, method, para);
					return result;
				}			
			}
			count++;
		} while (count < BaseClient.dnsCount);
		return "";
	}

    private void sleepMs(int ms) {
    	try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
	/**
	 * Polls every 100 ms for seconds*10 steps, so waitSeconds(3, true) sleeps up to 30 times. With
	 * errorOut it returns false as soon as state leaves 100 or 101, for example when
	 * enqueueRequest sets 103. Otherwise it returns true after the full wait.
	 */
	protected boolean waitSeconds(int seconds, boolean errorOut) {
		int count = seconds * 10;
		for (int i = 0; i < count; i++) {
			if (errorOut && state != BaseClient.CODE_100 && state != BaseClient.CODE_101) {
				return false;
			}
			sleepMs(100);
		}
		return true;
	}
	
	/**
	 * Each request is stored with its parameters already joined, and the state moves to 103 to
	 * signal pending work.
	 */
	void enqueueRequest(String method, String[] params, 
							int paramCount, int id, Handler target) {
		HandlerTarget info = new HandlerTarget();
		info.command = method;
		info.params = StrCls.join(params, CTextDB.SEPARATOR, paramCount);
		info.code = id;
		info.handler = target;
		pendingRequests.add(info);
		setState(BaseClient.CODE_103);
	}

	public void setPendingCode(int code) {
		// sessionId must be non-null here; an empty session leaves pendingCode unchanged.
		if (!sessionId.equals("")) {
			pendingCode = code;
		}
	}

	void setState(int s) {
		state = s;
	}
	
	void markBusy() {
		setState(BaseClient.CODE_103);
	}
	
	void enqueueSync(String table) {
		// Queued with code 0 and no handler, so no caller is told of the result.
		enqueueRequest("Sync", new String[] { table }, 1, 0, null);
	}
	
    /**
     * System messages take priority. If any are counted, their state is reset and the saved id
     * advances; only otherwise are user messages handled the same way. It returns false when
     * neither has a count, and the system timestamp is updated in every case.
     */
    boolean consumeMessage(PackedInfo info) {
    	boolean result = true;
    	sysMsgInfo.time = StrCls.currentSeconds();
    	if (sysMsgInfo.count > 0) {
    		resetSysMsgState();
            sysMsgInfo.id++;
            FileCls.writeIniInt(dataDir+"user.ini", "Announce", "SysMsgId", sysMsgInfo.id);
    	} else {
            userMsgInfo.time = StrCls.currentSeconds();
    		if (userMsgInfo.count > 0) {
    			resetUserMsgState();
                userMsgInfo.id++;
                FileCls.writeIniInt(dataDir +"user.ini", "Announce", "UserMsgId", userMsgInfo.id);                    
    		} else {
    			result = false;
    		}
    	}
    	return result;
    }
	
	void resetUserMsgState() {
		userMsgInfo.text = "";
		userMsgInfo.time = 0;
		userMsgInfo.count = 0;
		userMsgInfo.message = "";
	}
	
	void resetSysMsgState() {
		sysMsgInfo.text = "";
		sysMsgInfo.time = 0;
		sysMsgInfo.count = 0;
		sysMsgInfo.message = "";
	}	
	
	public void reportUserOperate(String target, String text) {
		// An empty allowedOps permits every target; otherwise the target must appear between
		// commas, so ",a,b," allows "a" but not "ab".
		if ((allowedOps.length() <= 0) || (allowedOps.indexOf("," + target + ",") >= 0)) {
			enqueueRequest("UserOperate", new String [] { target, text }, 2, BaseClient.CODE_206, null);
		}
	}
	
    public void sendSuggestion(String text, Handler handler) {
		String[] str = new String[] { text };
		enqueueRequest("Suggest", str, 1, BaseClient.CODE_206, handler);
	}
    
	/**
	 * Returns whichever is later, local epoch seconds or lastServerTime, so the value never drops
	 * below the last recorded server time.
	 */
	public int getServerTime() {
		int t = (int)(System.currentTimeMillis()/1000);
		if (lastServerTime > t) {
			t = lastServerTime;
		}
		return t;
	}
	

}
