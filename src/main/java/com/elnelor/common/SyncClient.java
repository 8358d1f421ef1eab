/*
 * Runs the device's background sync thread and builds the requests it sends to the server. Each
 * pass of run picks a server, resends any register or pay command saved in user.ini, then drains
 * the inherited pendingRequests queue in FIFO order. Each reply goes through dispatchResponse,
 * which writes it to localDb or keyData, or forwards it to the Handler attached to the request.
 * The public send* methods only fill a parameter array and enqueue it with a message code, so UI
 * threads never talk to the server directly. The constructor must finish reading sysconfig.ini and
 * the local database before run starts, since the loop relies on the intervals, DDNS list and
 * syncMode it sets.
 */
package com.elnelor.common;

import android.os.Handler;
import android.os.Message;

import com.elnelor.main.GlobalCache;
import com.elnelor.struct.SERVER_INFO;

import java.util.ArrayList;
import java.util.List;

//设备同步客户端
public class SyncClient extends BaseClient {
	/**
	 * Local store for config, pending sync records and system key/value settings; most replies end
	 * up written here.
	 */
	public LocalDatabase localDb;
	/**
	 * License and clock store taken from GlobalCache; Login and register replies save licenses
	 * into it.
	 */
	KeyData keyData;
	/**
	 * Receives message 249 when the account level changes; if it is still null, sendMessage drops
	 * that message.
	 */
	public Handler uiHandler;	
	
	/**
	 * Host and port used only for "Upload" requests, set once in the constructor.
	 */
	String uploadHost;
	int  uploadPort;
	public int retryCount;
	
	//应用渠道
	String channel;		
	//是否允许客户端离线运行
	boolean offlineMode;	
	
	//服务器返回的公告信息
	public String announceInfo;	

	String versionCode;
	/**
	 * Local clock in seconds at construction time.
	 */
	int startTime;
	String updateWebUrl;
	String upgradeUrl;
	String qqService;
	String webSite;
	/**
	 * Read from sysconfig.ini with defaults of 300 s, 10 s and 0 s; this class only stores them.
	 */
	int findServerInterval;
	int adInterval;
	int adHideTime;
	//同步间隔(秒)
	int syncInterval;
	//同步模式：0只处理队列，1同时上传本地同步记录，2清空队列
	int syncMode;
	//演示状态下的直连IP
	String directIp = "";
	//当前选定的服务器地址
	String selectedServer = "";
	/**
	 * Checked by run after each pass and by processQueue on each loop, so a stop takes effect only
	 * at those points.
	 */
	boolean stopped;
	/**
	 * Filled by applyServerConfig from reply fields 1 and 2; an empty field leaves the previous
	 * values in place.
	 */
	SERVER_INFO primaryServer = new SERVER_INFO();
	SERVER_INFO secondaryServer = new SERVER_INFO();
	/**
	 * Set true by a successful Login reply and false by a failed one.
	 */
	boolean loggedIn;
	int loginRetry;
	//网站根地址，以/结尾
	public String webUrl;
	//当前帐号
	String account;
			
	//构造
	public SyncClient(String dataDir, String username, String xmlName, String xmlCode,
			String channel, String deviceCode, LocalDatabase localDb, boolean offlineMode) {
		// The base class receives the storage and identity values first; the config reads below
		// need localDb and dataDir.
		super(dataDir, username, xmlName, xmlCode, deviceCode);
		
		this.versionCode = GlobalCache.versionCode;
		
		this.channel = channel;	
		
		this.localDb = localDb;
		this.offlineMode = offlineMode;	
		
		this.keyData = GlobalCache.keyData;		
		
		//初始化变量
		this.syncInterval = 30;
		this.startTime = StrCls.currentSeconds();
		
		// Offline clients start in mode 0, so processQueue returns at once unless a demo direct IP
		// is set.
		this.syncMode = offlineMode ? 0 : 1;
		this.announceInfo = "";		
		// Seeds lastServerTime from keyData so getServerTime can run ahead of the device clock
		// before the first Login.
		this.lastServerTime = keyData.getCurTime();		
		
		//从系统配置当中读出DDNS与IP地址
		ConfigFile sysConfig = new ConfigFile();
		sysConfig.load(dataDir + "sysconfig.ini");		
		
		this.updateWebUrl = sysConfig.getString("System", "UpdateWebURL", "");
		this.upgradeUrl = sysConfig.getString("System", "UpgradeURL", "");
		
		this.qqService = sysConfig.getString("System", "QQService", "QQ客服:100000000");
		this.webSite = sysConfig.getString("System", "WebSite", "");		
			
		//服务主机信息
		this.dnsList[0] = localDb.getMainConfig("System", "DDNS1", "203.0.113.10:2430");
		this.dnsList[1] = localDb.getMainConfig("System", "DDNS2", "ddns.example:15115");
		
		this.findServerInterval = sysConfig.getInt("System", "FindSvrInterval", 300);	//默认为每5分钟寻找一次服务器
		// This config value replaces the 30 set above; a successful Login reply later overwrites
		// it with the server's interval.
		this.syncInterval = sysConfig.getInt("System", "SyncInterval", 60);				//默认为1分钟同步一次
		this.adInterval = sysConfig.getInt("System", "ADInterval", 10);						//10秒更新一次广告
		this.adHideTime = sysConfig.getInt("System", "ADHideTime", 0);	//0秒后广告窗体隐藏
		// Stored raw here; setOperateFilter is what wraps a later value in commas.
		this.allowedOps = sysConfig.getString("System", "OperateFilter", "");

		this.announceInfo = localDb.getSystemString("AnnounceInfo", "");		
		this.webUrl = localDb.getSystemString("WebURL", "");
						
		//文件上传服务器地址与端口
		uploadHost = "192.168.1.102";
		uploadPort = 42420;
				
		//是否进入演示状态
		GlobalCache.demoMode = StrCls.isTrue(sysConfig.getString("System", "DEBUG_VER", "0"));
		if (GlobalCache.demoMode) {			
			//使用直连IP
			this.directIp = sysConfig.getString("System", "DirectIP", "192.168.2.13");
			this.serverPort = 2432;
		}
	}
	
	//执行同步线程(定时同步)
	@Override
	public void run() {
		// The only way out of this loop is stopped being true after a pass; any exception is
		// printed, followed by a 1 s pause before the loop resumes.
		while (true) {
			try {	
				//选择一个服务器
				selectedServer = selectServer();
				
				//处理未发送的注册指令
				if(selectedServer.length() > 0) {
					// The argument is the selected server address; the saved register command is
					// resent before queued requests so it goes first.
					handleResponse(selectedServer);				
								
					//处理队列当中的请求
					processQueue();				
				}
				
				//如果线程停止,则立即退出
				if(this.stopped) {
					return;
				}
				
				//等待以准备下次连接，其间如果有UI线程发来的消息及队列记录都将立即处理
				waitSeconds(syncInterval, false);				
			} 
			catch(Exception ex) {
				ex.printStackTrace();
				waitSeconds(1, false);
			}
			
			//循环运行
		}
	}
	
	//发送一条未同步的记录，找到时返回true
	boolean sendPendingRecord() {
		// The table list has a fixed 100 slots, which getActiveTableNames fills and counts.
		String[] tableNames = new String[100];
		boolean ok = false;
		
		int activeCount = localDb.getActiveTableNames(tableNames);
		int i = 0;
		// Scans tables in order and queues only the first non-empty record it finds, then pauses 3
		// s; at most one record per call.
		while(i < activeCount) {
			String sql = localDb.getRecord(tableNames[i]);
			
			if(sql.equals("") != true) {				
				enqueueSync(sql);				
				waitSeconds(3, false);
				
				//找到了记录
				ok = true;
				break;
			}
			
			i++;
		}
		
		return ok;
	}
	
	//执行远程请求
	void processQueue() {
		HandlerTarget fc;
		String execRet;
		String[] texts;
		
		//正在处理队列请求
		while(true) {
			// Mode 0 stops queue work unless a direct IP exists. With syncMode 0 and directIp "",
			// it breaks at once; in demo mode directIp is set, so the queue still runs.
			if(stopped || (syncMode == 0 && directIp.length() == 0)) {
				//客户端同步线程终止或线程已经在离线模式运行
				break;
			}
			
			// Mode 2 discards every queued request without sending it, updating the state once per
			// dropped request.
			if(syncMode == 2) {
				//清空所有队列请求
				while (pendingRequests.size() != 0) {
					fc = pendingRequests.get(0);
					pendingRequests.remove(0);	
					
					setState(BaseClient.CODE_101);
				}				
				
				//结束队列处理
				break;
			}
			
			// Requests are taken from index 0, so they are sent in the order they were queued.
			while(pendingRequests.size() != 0)
			{
				fc = pendingRequests.get(0);
				pendingRequests.remove(0);
				
				execRet = sendRequest(selectedServer, fc.command, fc.params);
				
				//特殊处理
				if(fc.command.equals("Sync")) {
					String syncPri = "", syncTable = "";
					
					texts = StrCls.split(execRet, CTextDB.SEPARATOR);	//texts[0]是请求执行结果
					String[] commandTexts = StrCls.splitPadded(fc.params, CTextDB.ESCAPE, 20);
					syncTable = commandTexts[1];
					syncPri = commandTexts[2];
					
					if(texts[0].equals("success"))				
					{
						//服务端同步数据成功
						localDb.removeRecord(syncTable, syncPri);
					}
					else if(texts[0].equals("RecordExists") || texts[0].equals("RecordTooOlder")) {
						//服务端已经存在更新的记录
						localDb.removeRecord(syncTable, syncPri);
						
						//去掉结果标识后的其余内容
						int textCount = texts.length - 1;
						for(int j = 0; j < textCount; j++) {
							texts[j] = texts[j + 1];
						}
						String recordText = StrCls.join(texts, CTextDB.SEPARATOR, textCount);
						
						//把这个结果保存起来
						localDb.updateRecordField(syncTable, syncPri, recordText);
					}
					else {
						//其它原因
						localDb.flagRecord(syncTable, syncPri);
					}					
				}
				
				//文件上传
				if(fc.command.equals("Upload")) {
					// Slots 0 and 1 of the params are passed to sendFileSmallHeader along with the
					// fixed upload host and port.
					texts = StrCls.splitPadded(fc.params, CTextDB.ESCAPE, 20);
					
					FileCls.sendFileSmallHeader(this.uploadHost, this.uploadPort, 
							texts[0], texts[1], 5000);
				}
				
				//向UI线程发送处理结果
				dispatchResponse(fc.command, fc, execRet);				
				
				// Set after every request, whatever its reply.
				setState(BaseClient.CODE_101);
				
				//每个指令之间暂停1秒钟
				waitSeconds(1, false);
			}
			
			// In mode 1, once the queue is empty, one local record is pushed. If none is found, it
			// waits a full syncInterval; otherwise it loops again at once.
			if(syncMode == 1 && sendPendingRecord() != true) {
				//等待
				waitSeconds(syncInterval, true);				
			}
		}		
	}
	
	//设置服务器连接状态
	void applyServerConfig(String execTexts) {
		// Padding to 50 slots keeps indexes 1 to 9 valid on short replies. Each server entry has
		// the form "id::name::level::note", and its flag is reset to 0.
		String[] execTextArr = StrCls.splitPadded(execTexts, CTextDB.SEPARATOR, 50);			
		String[] serverTexts;
		
		//添加第一部主服务器，下同
		if(execTextArr[1].equals("") != true) {
			serverTexts = StrCls.splitPadded(execTextArr[1], "::", 10);
			primaryServer.serverId = StrCls.parseInt(serverTexts[0]);
			primaryServer.serverName = serverTexts[1];
			primaryServer.serverFlag = 0;
			primaryServer.serverLevel = StrCls.parseInt(serverTexts[2]);
			primaryServer.serverNote = serverTexts[3];
		}
		
		//添加第二部主服务器，下同
		if(execTextArr[2].equals("") != true) {
			serverTexts = StrCls.splitPadded(execTextArr[2], "::", 10);
			secondaryServer.serverId = StrCls.parseInt(serverTexts[0]);
			secondaryServer.serverName = serverTexts[1];
			secondaryServer.serverFlag = 0;
			secondaryServer.serverLevel = StrCls.parseInt(serverTexts[2]);
			secondaryServer.serverNote = serverTexts[3];
		}		

		//执行来自服务端的抄读数据指令
		if(execTextArr[3].equals("LocalDataCtrl")) {
			String tableName = execTextArr[4];	
			String priValue = execTextArr[5];
			String fieldName = execTextArr[6];
			String fieldValue = execTextArr[7];
			String condName = execTextArr[8];
			int condType = StrCls.parseInt(execTextArr[9]);
			
			localDb.updateRecordIf(tableName, priValue, fieldName, fieldValue, condName, StrCls.intToBool(condType));				
		}
	}

	
	//发送登录请求
	public void sendLogin() {	
		// Login uses code 211 and a 20-slot array, with 10 slots filled.
		int msgWhat = 211;
		String cmd = "Login";
		String[] execParams = new String[20];
		execParams[0] = "android" + channel;
		execParams[1] = StrCls.intToString(this.keyData.getServiceRight());
		execParams[2] = "";
		execParams[3] = StrCls.intToString(this.keyData.getPayType());
		execParams[4] = this.keyData.getTransId();
		
		//本地保存的登录响应长度
		localDb.getSystemString("RespLen", "0");
		// The stored length of the last changed Login reply, which dispatchResponse saves only
		// when fields 9, 13 or 14 are not "noch".
		execParams[5] = localDb.getSystemString("RespLen", "0");
		execParams[6] = localDb.serializeUserSet();
		execParams[7] = "zh";	//用户界面语言
		execParams[8] = GlobalCache.pendingMessage;
		execParams[9] = GlobalCache.channel;	//记录报名渠道
		
		int paramCount = 10;
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, null);		
	}	
	
	//用于代理客户端注册
	public void sendRegister(String transId, Handler hdltRegLicense) {
		// Like the other send* methods, this fills the leading paramCount slots, and
		// enqueueRequest carries the code and handler so dispatchResponse can route the reply.
		int msgWhat = 212;
		String cmd = "Register";
		String[] execParams = new String[10];
		execParams[0] = transId;
		int paramCount = 1;
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdltRegLicense);			
	}
	
	//通过key注册特定书籍
	public void sendOrder4(String transId, String key, String blName, String sn, int days, int orderType, Handler hdltRegLicense) {			
		int msgWhat = 216;
		String cmd = "Order4";
		String[] execParams = new String[10];
		execParams[0] = transId;
		execParams[1] = key;
		execParams[2] = StrCls.intToString(days);
		execParams[3] = StrCls.intToString(orderType);
		execParams[4] = blName;
		execParams[5] = sn;
		int paramCount = 6;
		
		// Saved to user.ini before queuing, so handleResponse resends it on each pass until a
		// non-empty reply clears it.
		saveRegisterRequest(cmd, execParams, paramCount);
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdltRegLicense);		
	}
	
	//准备扫描
	public void sendScanReady(String isbn, int status, int days, int orderType, String blName, String sn, Handler hdltMsg) {
		int msgWhat = 218;
		String cmd = "ScanReady2";
		String[] execParams = new String[10];
		execParams[0] = isbn;
		execParams[1] = StrCls.intToString(status);		
		execParams[2] = StrCls.intToString(days);
		execParams[3] = StrCls.intToString(orderType);
		execParams[4] = blName;
		execParams[5] = sn;
		int paramCount = 6;
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdltMsg);		
	}
	
	//取消扫描
	public void sendCancelScan(String isbn, Handler hdltMsg) {
		//输入：标识号
		int msgWhat = 239;
		String cmd = "CancelScan";
		String[] execParams = new String[10];
		execParams[0] = isbn;
		int paramCount = 1;
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdltMsg);		
	}
	
	//账户支付完成
	public void sendPayCompleteByAccount(String srvSn, String extId, int rights, int months, Handler hdlt) {
		int msgWhat = 236;
		String cmd = "PayCompleteByAccount";
		String[] execParams = new String[10];
		execParams[0] = srvSn;
		execParams[1] = extId;
		execParams[2] = StrCls.intToString(rights);
		execParams[3] = StrCls.intToString(months);
		int paramCount = 4;
		
		// Saved like Order4, and cleared in dispatchResponse once a non-empty reply arrives.
		saveRegisterRequest(cmd, execParams, paramCount);
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdlt);
	}
	
	//注册支付宝信息
	public void sendPayCompleteByAlipay(String transId, String payInfo, String alipay, String alipayMemo, String sn, Handler hdltMsg) {
		int msgWhat = 222;
		String cmd = "PayCompleteByAlipayInfo";		
		String[] execParams = new String[10];
		execParams[0] = transId;
		execParams[1] = payInfo;
		execParams[2] = alipay;
		execParams[3] = alipayMemo;
		execParams[4] = sn;
		int paramCount = 5;
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdltMsg);		
	}
	
	//获取书籍下载链接
	public void sendGetBookDownUrl(String isbn, Handler hdltMsg) {
		//输入：标识号
		int msgWhat = 214;
		String cmd = "GetBookDownUrl";
		String[] execParams = new String[10];
		execParams[0] = isbn;
		execParams[1] = "apk";
		int paramCount = 2;
		
		enqueueRequest(cmd, execParams, paramCount, msgWhat, hdltMsg);	
	}
	
	//账户：注册帐户
	public void sendAccountRegister(String accountId, String password, String lockCard, String mobile, String nickname, String lockSn, String alipay, String alipayMemo, Handler hdltMsg) {
		int msgWhat = 230;
		String cmd = "AccountRegister";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = password;
		parameters[2] = lockCard;
		parameters[3] = mobile;
		parameters[4] = nickname;
		parameters[5] = lockSn;
		parameters[6] = alipay;
		parameters[7] = alipayMemo;
		int paramCount = 8;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
	
	//账户：资料修改
	public void sendAccountModify(String accountId, String password, String lockCard, String mobile, String nickname, String lockSn, String sn, String alipay, String alipayMemo, Handler hdltMsg) {
		int msgWhat = 237;
		String cmd = "AccountModify";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = password;
		parameters[2] = lockCard;
		parameters[3] = mobile;
		parameters[4] = nickname;
		parameters[5] = lockSn;
		parameters[6] = sn;		
		parameters[7] = alipay;
		parameters[8] = alipayMemo;
		int paramCount = 9;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
	
	//账户：修改密码
	public void sendAccountModPass(String accountId, String password, String newPassword, Handler hdltMsg) {
		int msgWhat = 238;
		String cmd = "AccountModPass";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = password;
		parameters[2] = newPassword;
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
	
	//账户：同步登录
	public void sendAccountLogin(String accountId, String password, Handler hdltMsg) {
		int msgWhat = 231;
		String cmd = "AccountLogin";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = password;
		parameters[2] = "0";
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
		
	//账户：自动同步登录
	public void sendAccountAutoLogin(String accountId, String password, Handler hdltMsg) {
		int msgWhat = 232;
		String cmd = "AccountAutoLogin";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = password;
		parameters[2] = "0";
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
	
	//账户：同步登出
	public void sendAccountLogout(String accountId, Handler hdltMsg) {
		int msgWhat = 233;
		String cmd = "AccountLogout";
		String[] parameters = new String[10];
		parameters[0] = accountId;		
		int paramCount = 1;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);
	}
	
	//账户：绑定设备
	public void sendAccountBindDevice(String accountId, String sn, Handler hdltMsg) {
		int msgWhat = 234;
		String cmd = "AccountBindDevice";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = sn;
		// The local device id from the base class is added to the two caller values.
		parameters[2] = this.deviceId;	//本机设备号
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
	
	//账户：解绑设备
	public void sendAccountUnbindDevice(String accountId, String sn, String oldDeviceId, Handler hdltMsg) {
		int msgWhat = 235;
		String cmd = "AccountUnbindDevice";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		// The old device id goes in slot 1 and sn in slot 2, the reverse of the argument order.
		parameters[1] = oldDeviceId;
		parameters[2] = sn;
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);	
	}
	
	//重设密码准备
	public void sendResetPassReady(String accountId, Handler hdltMsg) {
		int msgWhat = 240;
		String cmd = "ResetPassReady";
		String[] parameters = new String[10];
		parameters[0] = accountId;	
		int paramCount = 1;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//重设密码
	public void sendResetPassword(String accountId, String answers, String newPassword, Handler hdltMsg) {
		int msgWhat = 241;
		String cmd = "ResetPassword";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = answers;
		parameters[2] = newPassword;	
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//推荐统计
	public void sendRecommendTotal(String accountId, String password, String id2, Handler hdltMsg) {
		int msgWhat = 242;
		String cmd = "RecommendTotal";
		String[] parameters = new String[10];
		parameters[0] = accountId;
		parameters[1] = password;
		parameters[2] = id2;	
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//交易订单
	public void sendTransOrder(String senderId, String senderSn, String id2, String category, String categoryId, String info, Handler hdltMsg) {
		int msgWhat = 243;
		String cmd = "TransOrder";
		String[] parameters = new String[10];
		parameters[0] = senderId;
		parameters[1] = senderSn;	
		parameters[2] = id2;
		parameters[3] = category;	
		parameters[4] = categoryId;
		parameters[5] = info;
		int paramCount = 6;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//账户交易
	public void sendAccountTrans(String cate, String info, Handler hdltMsg) {
		int msgWhat = 244;
		String cmd = "AccountTrans";
		String[] parameters = new String[10];
		parameters[0] = cate;
		parameters[1] = info;
		int paramCount = 2;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//客户关系表内的用户认领信息
	public void sendCustomerList(String sn, String id2, Handler hdltMsg) {
		int msgWhat = 250;
		String cmd = "CustomerList";
		String[] parameters = new String[10];
		parameters[0] = sn;
		parameters[1] = id2;
		int paramCount = 2;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//设置支付宝账号
	public void sendSetAlipay(String sn, String alipay, String alipayMemo, Handler hdltMsg) {
		int msgWhat = 245;
		String cmd = "SetAlipay";
		String[] parameters = new String[10];
		parameters[0] = sn;
		parameters[1] = alipay;
		parameters[2] = alipayMemo;
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//请求转账到支付宝账户
	public void sendTransToAlipay(String senderSn, String transData, String id2, Handler hdltMsg) {
		int msgWhat = 246;
		String cmd = "TransToAlipay";
		String[] parameters = new String[10];
		parameters[0] = senderSn;
		parameters[1] = transData;	
		parameters[2] = id2;
		int paramCount = 3;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//退款请求
	public void sendRefundOrder(String senderSn, String senderId, String alipay, String info, Handler hdltMsg) {
		int msgWhat = 247;
		String cmd = "RefundOrder";
		String[] parameters = new String[10];
		parameters[0] = senderSn;
		parameters[1] = senderId;
		parameters[2] = alipay;
		parameters[3] = info;	
		int paramCount = 4;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//书币余额购买
	public void sendBalanceBuy(String senderSn, String senderId, int qty, int maxReaders, String info, Handler hdltMsg) {
		int msgWhat = 248;
		String cmd = "BalanceBuy";
		String[] parameters = new String[10];
		parameters[0] = senderSn;
		parameters[1] = senderId;
		parameters[2] = StrCls.intToString(qty);
		parameters[3] = StrCls.intToString(maxReaders);	
		parameters[4] = info;
		int paramCount = 5;
		
		enqueueRequest(cmd, parameters, paramCount, msgWhat, hdltMsg);		
	}
	
	//获得服务器时间
	@Override
	public int getServerTime() {
		// Returns the later of the local clock and the last server time. For a local time of 1000
		// and lastServerTime of 1200, the result is 1200.
		int t = StrCls.currentSeconds();
		if(lastServerTime > t) {
			t = lastServerTime;
		}
		
		return t;
	}
		
	//设置ListView的操作类型	
	void setOperateFilter(String filterStr) {
		// A filter "a,b" becomes ",a,b,". An empty filter clears only the stored value and leaves
		// allowedOps in memory unchanged.
		if(filterStr.equals("") != true) {
			allowedOps = String.format(",%s,", filterStr);
			
			//更新本地数据表
			localDb.setSystemString("OperateFilter", allowedOps);
		}
		else {
			localDb.setSystemString("OperateFilter", "");
		}
	}
	
	//保存一条注册指令数据，以便到后续处理
	void saveRegisterRequest(String cmd, String[] params, int paramCount) {
		// Joins the first paramCount slots with "|", so ["T1","K"] with a count of 2 gives "T1|K".
		// user.ini holds one command, and a new save overwrites the old one.
		String paramStr = StrCls.join(params, "|", paramCount);
		
		FileCls.writeIniValue(this.dataDir + "user.ini", "Register", "Cmd", cmd);
		FileCls.writeIniValue(this.dataDir + "user.ini", "Register", "Param", paramStr);
	}
	
	//删除Pending输入指令
	void clearRegisterRequest() {
		FileCls.writeIniValue(this.dataDir + "user.ini", "Register", "Cmd", "");
		FileCls.writeIniValue(this.dataDir + "user.ini", "Register", "Param", "");
	}
	
	//重新发送本地保存的注册指令
	void handleResponse(String svrTime) {
		//从本地INI文件当中读出注册命令
		String cmd = FileCls.readIniValue(this.dataDir + "user.ini", "Register", "Cmd", "");
		
		// svrTime holds the server address chosen in run; an empty address means no server was
		// found.
		if(svrTime.equals("") || cmd.equals("")) {
			//没有服务器或没有待发的注册命令，注册不进行
			return;
		}
		
		//读出发送参数
		String params = FileCls.readIniValue(this.dataDir + "user.ini", "Register", "Param", "");
		//发送注册信息
		String execNo32 = sendRequest(svrTime, cmd, params);	
		
		// Any non-empty reply counts as delivered and clears the saved command before the reply is
		// examined.
		if(execNo32.equals("") != true) {
			//注册完毕，删除本地存储的注册信息
			clearRegisterRequest();
			
			// The reply is "success|payType|count"; payType 3 saves a type-1 license with the sn
			// taken from slot 0 of the saved params.
			if(cmd.equals("Order2")) {
				String[] paramTexts = StrCls.splitPadded(params, "|", 10); 
				String sn = paramTexts[0];
				String[] infoTexts = StrCls.splitPadded(execNo32, "|", 10);
				
				if(infoTexts[0].equals("success")) {
					int payType = StrCls.parseInt(infoTexts[1]);
					int count = StrCls.parseInt(infoTexts[2]);
					
					if(payType == 3) {
						this.keyData.saveLicense(1, count, sn);
						localDb.setSystemString("SN", sn);	//本地保存SN信息
					}
				}
			}
			else if(cmd.equals("Order4")) {
				// This branch reads the saved param string: slot 2 is looked up in
				// localDb.bookCode for the count, and slot 3 is the sn.
				String[] infoTexts = StrCls.splitPadded(params, "|", 10);
				if(infoTexts[0].equals("success")) {
					String bookId = infoTexts[2];
					String sn = infoTexts[3];
					int count = localDb.findIntByKey(localDb.bookCode, bookId);
					this.keyData.saveLicense(1, count, sn);						
				}
			}
			else if(cmd.equals("PayComplete")) {
				// The reply is "success|payType|count|sn"; payType 3 saves a type-3 license and
				// stores the sn.
				String[] infoTexts = StrCls.splitPadded(execNo32, "|", 10);
				if(infoTexts[0].equals("success")) {
					int payType = StrCls.parseInt(infoTexts[1]);
					int count = StrCls.parseInt(infoTexts[2]);
					String sn = infoTexts[3];
					if(payType == 3) {
						this.keyData.saveLicense(3, count, sn);
						localDb.setSystemString("SN", sn);	//本地保存SN信息
					}
				}
			}
		}
	}
	
	//基类执行完后，向UI线程发送处理结果
	void dispatchResponse(String cmd, HandlerTarget fc, String execNo32) {
		//特殊处理
		String[] execInfos = StrCls.splitPadded(execNo32, CTextDB.SEPARATOR, 30);	//execInfos[0]是请求执行结果
				
		if(cmd.equals("Login")) {
			if(execInfos[0].equals("success")) {
				// The byte length uses the platform default charset.
				int replyLength = execNo32.getBytes().length;
				
				if(execInfos[9].equals("noch") != true || execInfos[13].equals("noch") != true || 
						execInfos[14].equals("noch") != true) {
					//有内容变化时才保存响应长度
					localDb.setSystemInt("RespLen", replyLength);
				}				
				
				loggedIn = true;
				//同步间隔与服务器时间
				syncInterval = StrCls.parseInt(execInfos[1]);
				lastServerTime = StrCls.parseInt(execInfos[2]);
				this.keyData.setCurTime(lastServerTime);
				
				//Login返回的控制权限
				ctrlRight = StrCls.parseInt(execInfos[4]);
				this.localDb.setSystemInt("CtrlRight", this.ctrlRight);
				
				//授权信息
				String countText = execInfos[5];
				int licenseType = StrCls.parseInt(execInfos[7]);
				String sn = execInfos[8];
				
				// A license is saved only when the count field is non-empty, using the type from
				// field 7 and the sn from field 8.
				if(countText.equals("") != true) {				
					int count = StrCls.parseInt(execInfos[5]);
					
					this.keyData.saveLicense(licenseType, count, sn);
				}
				
				//公告信息
				if(execInfos[9].equals("noch") != true) {
					announceInfo = execInfos[9];
					
					localDb.setSystemString("AnnounceInfo", announceInfo);
				}
					
				//审核到期时间
				int reviewDate = StrCls.parseIntOr(execInfos[10], 0);
				if(reviewDate > 0) {
					localDb.setSystemInt("reviewTime", reviewDate);					
				}
								
				//WebURL地址
				webUrl = execInfos[11];
				localDb.setSystemString("WebURL", webUrl);				
				
				//强制更新信息
				localDb.setSystemString("ForceUpdateInfo", execInfos[12]);
				
				//读出其它设置信息，格式为 键=值;键=值
				String extraSettings = execInfos[13];    
		        // Each "key=value" piece becomes a system setting. For "a=1;b", only a=1 is
		        // stored, because "b" has no "=".
		        if (StrCls.isEmpty(extraSettings) != true && extraSettings.equals("noch") != true)
		        {
		        	String[] paramsArr = StrCls.split(extraSettings, ";");
		        	for(int i = 0; i < paramsArr.length; i++){
		        		String[] tmpTexts = StrCls.split(paramsArr[i], "=");
		        		if(tmpTexts.length >= 2){
		        			localDb.setSystemString(tmpTexts[0], tmpTexts[1]);
		        		}
		        	}
		        }
				
				//通知信息
		        if(execInfos[14].equals("noch") != true) {
		        	localDb.setSystemString("NoticeInfo", execInfos[14]);
				}
				
				//设置帐号档位
				int newAccountLevel = StrCls.parseInt(execInfos[15]);
				localDb.setSystemString("AccountLevel", execInfos[15]);
				// The UI is told about a level change only when a phone is set on the local
				// account.
				if(localDb.account.phone.equals("") != true) {
					if(localDb.account.level != newAccountLevel) {
						//帐号档位发生变化
						sendMessage(uiHandler, 249, execInfos[15]);	//向UI界面发消息						
					}
				}
				
				//增长速度
				localDb.setSystemString("GrowthSpeed", execInfos[16]);
			}
			else {
				// A failed Login resets the retry counter and marks the client logged out.
				loggedIn = false;
				loginRetry = 0;
			}			
		}
		else if(cmd.equals("Register")) {
			//此命令返回销售订单号，如果是空值，则说明执行失败了
			String transId = "";
			if(execInfos[0].equals("success")) {
				transId = execInfos[1];				
			}
			sendMessage(fc.handler, 212, transId);
		}
		else if(cmd.equals("PayInfo")) {
			//转发给支付消息队列
			MsgQueue payMessageQueue = GlobalCache.msgCenter.getQueue("pay");
			payMessageQueue.sendMessage(cmd, execNo32);
		}
		else if(cmd.equals("GetBookDownUrl")) {			
			// A reply "success|U|apk" stores U under the key "apkDownUrl"; an empty URL or name
			// stores nothing.
			String[] textGroup = StrCls.splitPadded(execNo32, "|", 3);
			if(textGroup[0].equals("success") && textGroup[1].length() > 0 && textGroup[2].length() > 0) {
				//设置系统配置项
				localDb.setSystemString(textGroup[2] + "DownUrl", textGroup[1]);
			}
		}
		else if(cmd.equals("Suggest")) {
			if(execInfos[0].equals("success")) {
				//无需处理
			}
		}
		else if(cmd.equals("AllAppId")) {
			if(execInfos[0].equals("success")) {
				//写入到本地数据库中去
				localDb.setSystemString("AllAppId", execInfos[1]);
			}
		}
		else if(cmd.equals("AdBook")) {
			//返回成功长度可能为0
			if(execInfos[0].equals("success") && execInfos[1].length() > 0) {
				// Ad entries separated by "#" are written one per line to adbook.ini.
				List<String> adVector = new ArrayList<String>();
				StrCls.splitInto(execInfos[1], "#", adVector);
				//写入到本地广告书籍文件
				FileCls.writeLines(this.dataDir + "adbook.ini", adVector);
			}
		}
		else {
			// These three commands share the single saved register slot, so a non-empty reply to
			// any of them clears it.
			if(cmd.equals("PayCompleteByAccount") || cmd.equals("PayCompleteByAlipayInfo") 
					|| cmd.equals("Order4")) {
				//成功操作后,清空注册和支付信息
				if(StrCls.isEmpty((execNo32)) != true) {
					clearRegisterRequest();
				}
			}			
			// Every command not handled above gets its raw reply forwarded under its own code.
			sendMessage(fc.handler, fc.code, execNo32);
		}
	}
	
	//发送消息
	void sendMessage(Handler targetHandler, int what, String param) {
		// Requests queued without a Handler get no message.
		if(targetHandler == null) return;	//UserOperate、Sync等请求没有接收者
		Message msg = new Message();
		msg.what = what;
		msg.obj = param;
		targetHandler.sendMessage(msg);
	}
	
	public void setAccount(String newAccount) {
		this.account = newAccount;
	}	
}
