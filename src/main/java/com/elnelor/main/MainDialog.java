/*
 * Builds and drives the app's home screen: on a normal start it prepares local config files, the
 * account database, a background sync client, update checks, the on-screen keyboard and the
 * buttons that open the login, shop, settings, about and book dialogs. After three crashed starts
 * in a row it shows only the previous start log. The constructor fills the shared GlobalCache
 * fields (debug, keyData, database, syncClient, keyBoard) that other dialogs read, so it must
 * finish before they open. A one-second timer keeps the notice bar and link light in step with
 * what the sync client last received, and click listeners hand URLs or new dialogs to the base
 * class.
 */
package com.elnelor.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.account.AccountDialog;
import com.elnelor.account.LoginDialog;
import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StartLog;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.dialog.AboutDialog;
import com.elnelor.dialog.BookDialog;
import com.elnelor.dialog.FSAdView;
import com.elnelor.dialog.ReadDialog;
import com.elnelor.dialog.ScanPayDialog;
import com.elnelor.dialog.SetDialog;
import com.elnelor.dialog.SuggestDialog;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsTimer;
import com.elnelor.struct.BOOK_INFO;

import java.util.ArrayList;
import java.util.List;

class MainDialog extends BaseDialog {

	DebugCls					debugCls;
	KeyData						keyData;
	SyncClient					syncClient;
	LocalDatabase				localDatabase = new LocalDatabase();
	/**
	 * Count returned by loadBookList for the main book; bookList holds the entries themselves.
	 */
	int							bookCount;
	fsButton					placeholderButton = null;
	fsImage						statusLight = null;
	/**
	 * Filled once in the constructor; a book button's tag is an index into this list, and the shop
	 * and pay actions read entry 0.
	 */
	List<BOOK_INFO>				bookList = new ArrayList<BOOK_INFO>();
	fsLabel						noticeLabel;
	fsButton					noticeButton;
	fsButton					loginButton;
	FSAdView					adView;
	HttpUpdate					httpUpdate;
	/**
	 * Set by a subject-grid click and read later by confirmDownloadListener, so the confirm button
	 * only works after a subject has been chosen.
	 */
	String selectedSubject;
	/**
	 * Read when the update dialog's OK button is pressed, so it is assigned before
	 * showUpdateDialog is called.
	 */
	String forceUpdateUrl;
	
	fsImage						noticeImage;
	fsEdit						noticeEdit;
	fsButton					noticeCloseButton;
	fsButton					spareButton;
	
	String 						lastNoticeText;
	
	/**
	 * Shared start log; its crashLoopDetected flag picks which branch the constructor builds.
	 */
	StartLog 					startLog=GlobalCache.startLog;
	
	/**
	 * Shows nothing unless the "ExceptLog" system setting is non-zero; then a 600x800 multi-line
	 * field at the centre lists one "[file]line:method" entry per stack frame.
	 */
	void showStackTrace(Exception ex){
		int exceptLog=localDatabase.getSystemInt("ExceptLog",0);
		if(exceptLog!=0){
			fsEdit textEdit=new fsEdit(layoutRect(center.x,center.y,600,800),context,"",GlobalCache.keyBoard);
			textEdit.multiLine=true;
			addChild(textEdit);
			StackTraceElement[] elements=ex.getStackTrace();
			for(int t=0;t<elements.length;t++){
				textEdit.appendText(String.format("[%s]%d:%s", elements[t].getFileName(),elements[t].getLineNumber(),elements[t].getMethodName()));
			}
		}
	}

	/**
	 * Opens the mall by passing the configured "System/MallUrl" value to postToHandler; the mall
	 * button itself is added only when a mall name is configured.
	 */
	View.OnClickListener mallClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				postToHandler(localDatabase.getMainConfig("System", "MallUrl",""));
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Reads the announcement string, whose fields are separated by '#', and hands one of its
	 * fields to postToHandler when the notice bar is tapped.
	 */
	View.OnClickListener noticeClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				String[] cells=StrCls.split(syncClient.announceInfo, "#");
				if(cells.length>1)
					postToHandler(cells[3]);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Attached to httpUpdate as its check listener; it restarts the download only while
	 * pendingCount is above zero, so a check that finds nothing pending does nothing.
	 */
	View.OnClickListener retryClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				if(httpUpdate.pendingCount>0)
					httpUpdate.start();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * An empty account phone means no user has signed in, so the login dialog opens; otherwise the
	 * account dialog opens. hideWait sits after the try/catch so the wait indicator is closed even
	 * when building the dialog fails.
	 */
	View.OnClickListener loginClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				showWait("请等待...");
				if(StrCls.isEmpty(localDatabase.account.phone)){
					LoginDialog loginDialog=new LoginDialog(context,resources,handler,frame);
					showDialog(loginDialog);
				}else{
					AccountDialog accountDialog=new AccountDialog(context,resources,handler,frame);
					showDialog(accountDialog);
				}
			}catch(Exception ex){
				showStackTrace(ex);
			}
			hideWait();
		}
	};
	
	View.OnClickListener subjectClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				// The tag is split on '_' and the last character of the first part is dropped; for
				// example, a tag "eng2_x" gives the subject "eng".
				String[] cells=StrCls.split(v.getTag().toString(),"_");
				selectedSubject=cells[0].substring(0,cells[0].length()-1);
				// The download URL request is sent before the confirmation appears, so a reply may
				// already be stored by the time the user confirms.
				syncClient.sendGetBookDownUrl(selectedSubject,handler);
				showConfirmButtons("确认","确定要去下载吗？","确定",confirmDownloadListener,"取消",null);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Looks up "<subject>DownUrl" in the system settings (for subject "eng", the key
	 * "engDownUrl"). If it is empty, "mor" gets a fixed download page and every other subject gets
	 * a query page on the sync client's web URL.
	 */
	View.OnClickListener confirmDownloadListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				String downUrl=localDatabase.getSystemString(String.format("%sDownUrl",selectedSubject),"");
				if(downUrl.equals(""))
					if(selectedSubject.equals("mor")){
						downUrl="https://downloads.example/android/downapp.htm";
					}else{
						downUrl=syncClient.webUrl+String.format("user/queryapp.php?termtype=android&subject=%s", selectedSubject);
					}
				
				postToHandler(downUrl);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener suggestClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				showWait("请等待...");
				BaseDialog dialog=new SuggestDialog(context,resources,handler,frame);
				showDialog(dialog,true);	
			}catch(Exception ex){
				ex.printStackTrace();
			}
			hideWait();
		}
	};
	
	/**
	 * When no pending message is set this shows the about dialog; otherwise the button shares the
	 * app through shareApp.
	 */
	View.OnClickListener helpClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				if(StrCls.isEmpty(GlobalCache.pendingMessage)){
					BaseDialog dialog=new AboutDialog(context,resources,handler,frame);
					showDialog(dialog,true);
				}else
					shareApp();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Picture-book builds always pay for one fixed book id; other builds pay for the first entry
	 * of bookList, so that list must not be empty. The pay state is reset to -1 before the dialog
	 * is shown.
	 */
	View.OnClickListener shopClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				showWait("请等待...");
				if(GlobalCache.isPicBook())
					localDatabase.setBookId("paypicbook1a");
				else
					localDatabase.setBookId(bookList.get(0).bookId);
				
				ScanPayDialog dialog=new ScanPayDialog(context,resources,handler,frame);
				dialog.onPayStateChanged(-1);
				showDialog(dialog,true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			hideWait();
		}
	};
	
	/**
	 * Same path as the shop button, but without the wait indicator.
	 */
	View.OnClickListener payClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				if(GlobalCache.isPicBook())
					localDatabase.setBookId("paypicbook1a");
				else
					localDatabase.setBookId(bookList.get(0).bookId);
				
				ScanPayDialog dialog=new ScanPayDialog(context,resources,handler,frame);
				dialog.onPayStateChanged(-1);
				showDialog(dialog,true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener aboutClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				AboutDialog dialog=new AboutDialog(context,resources,handler,frame);
				showDialog(dialog,true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener bookClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				showWait("请等待...");
				// The button tag holds the index into bookList. An enterPage of zero opens the book
				// list dialog; otherwise the reader opens directly at that page.
				int id=StrCls.parseInt(v.getTag().toString());
				localDatabase.setBookId(bookList.get(id).bookId);
				localDatabase.setBookTitle(bookList.get(id).title);
				localDatabase.pendingFlag=bookList.get(id).tag;
				int pageNo=bookList.get(id).enterPage;
				if(pageNo==0){
					BookDialog dialog=new BookDialog(context,resources,handler,frame);
					showDialog(dialog,true);
				}else{
					String bookName=localDatabase.getBookId();
					// Each of the four ini files for the chosen book is copied from raw resources
					// before the book and page files are opened; for book id "b1" the first copy
					// is "b1_book.ini".
					String[] suffixes={"book","page","wave","wordlessoninfo"};
					for(int t=0;t<suffixes.length;t++){
						String fileName=String.format("%s_%s.ini",bookName,suffixes[t]);
						anUtils.copyRawToFile(fileName);
					}
					localDatabase.openBook(bookName);
					localDatabase.openPageFiles(bookName);
					// The layout name follows the screen shape: normal aspect gives "ipad", tall
					// screens "iphone5", and anything else keeps "iphone4s". The constructor makes
					// the same choice for the main book.
					String uilayout="iphone4s";
					if(anUtils.isNormalAspect())
						uilayout="ipad";
					else if(anUtils.isTallScreen())
						uilayout="iphone5";
					localDatabase.loadUiInfo(uilayout);
					
					// With the service right, or during the review period, sectionStart and
					// wordLimit are both set to -1; otherwise sectionStart comes from the book's
					// UI icon field and wordLimit is left as it was.
					boolean enabled=keyData.checkServiceRight(bookList.get(id).tag);
					if(enabled||localDatabase.isInReviewPeriod()){
						localDatabase.sectionStart=-1;
						localDatabase.wordLimit=-1;
					}else{
						localDatabase.sectionStart=StrCls.parseInt(localDatabase.uiInfo.icon);
					}
					// Exam depth is reset and the page is set before ReadDialog is built, so the
					// reader starts from that page.
					localDatabase.examDepth=0;
					localDatabase.gotoPage(pageNo);
					ReadDialog dialog=new ReadDialog(context,resources,handler,frame);
					showDialog(dialog,true);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			hideWait();
		}
	};
	
	View.OnClickListener setClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				showWait("请等待...");
				BaseDialog dialog=new SetDialog(context,resources,handler,frame);
				showDialog(dialog,true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			hideWait();
		}
	};
	
	/**
	 * Run by the one-second timer made in the constructor. The notice bar is only updated when the
	 * announcement has at least three '#' fields, its text differs from what is shown, and the app
	 * is outside the review period.
	 */
	View.OnClickListener refreshTimerListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				String[] cells=StrCls.split(syncClient.announceInfo, "#");
				if(cells.length>=3&&noticeLabel!=null&&!noticeLabel.text.equals(cells[2])&&!localDatabase.isInReviewPeriod()){
					if(!syncClient.announceInfo.equals("")){
						//颜色值转换为不透明颜色
						noticeLabel.backgroundColor=StrCls.parseHex(cells[0])-16777216;
						// If a colour cell parses to 0x00RRGGBB, subtracting 16777216 (0x01000000)
						// wraps it to 0xFFRRGGBB; for example 0xFFFFFF (16777215) becomes -1,
						// which is opaque white.
						noticeLabel.textColor=StrCls.parseHex(cells[1])-16777216;
						noticeLabel.text=cells[2];
						noticeLabel.enabled=true;
						noticeButton.enabled=true;
					}else{
						noticeButton.enabled=false;
					}
				}
				// A link state of 1 shows the green light; every other state shows the other
				// image.
				if(statusLight!=null){
					if(syncClient.linkState == 1){
						statusLight.loadImage("light_green.png");
					}else{
						statusLight.loadImage("light_garay.png");
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener updateClickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			try{
				shareApp();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Each notice part is checked for null because showNotice creates the image and edit field
	 * only for notice type 0, while the close button is created for any type.
	 */
	View.OnClickListener noticeCloseListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				if(noticeImage!=null)
					noticeImage.enabled=false;
				if(noticeEdit!=null)
					noticeEdit.enabled=false;
				if(noticeCloseButton!=null)
					noticeCloseButton.enabled=false;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};	

	/**
	 * Picks a logical size of 640x853, 640x1136 or 640x960 from the screen shape; every later
	 * position is given in these units.
	 */
	public MainDialog(Context context,Resources resources,Handler handler,  CGRect frame) {
		super(context, resources, handler, frame);
		//创建   ui
		if(anUtils.isNormalAspect())
			resize(640, 853);
		else if(anUtils.isTallScreen())
			resize(640, 1136);
		else
			resize(640, 960);
		
		// In crash-loop mode only the version line, the warning labels and the last start log are
		// shown, and the log is cleared afterwards. None of the database, sync or keyboard setup
		// runs, so those fields stay null.
		if(startLog.crashLoopDetected){
			addVersionInfo();
			addLabel("启动日志",layoutRect(center.x,50,300,50), Color.RED, 20, 0);
			addLabel("由于APP启动连续三次闪退，现在显示的是上次的启动日志。",layoutRect(center.x,80,450,50), Color.BLACK, 10, -1);
			addLabel("您可以把日志截图发给QQ客服:12345678，我们将帮助你解决闪退问题",layoutRect(center.x,95,450,50), Color.BLACK, 10, -1);
			String lastlog=GlobalCache.startLog.readLog();
			fsEdit textEdit=new fsEdit(layoutRect(center.x,center.y,600,800),context,"",GlobalCache.keyBoard);
			textEdit.multiLine=true;
			addChild(textEdit);
			textEdit.setText(lastlog);
			startLog.clear();
		}else{
			// Each writeLog call marks how far the start got; this is the log the crash-loop
			// screen shows on a later start.
			startLog.writeLog("MainDialog start");
			debugCls=new DebugCls(null);
			GlobalCache.debug=debugCls;
		
			anUtils.copyRawToFile("main_book.ini");
			anUtils.copyRawToFile("product.ini");
			anUtils.copyRawToFile("shop.ini");
			anUtils.copyRawToFile("setui.ini");
			anUtils.copyRawToFile("word.ini");
			anUtils.copyRawToFile("word_wave.ini");
			anUtils.copyRawToFile("wordextenc.ini");
			anUtils.copyRawToFile("morebook.ini");
			
			startLog.writeLog("KeyData");
			keyData=new KeyData(GlobalCache.serverUrl,GlobalCache.userName);
			GlobalCache.keyData=keyData;
		
			//获取数据库
			
			GlobalCache.database=localDatabase;
			
			// The user token is prefixed with "Pad-" or "Phone-" by screen size before it is
			// passed to the account database and the sync client.
			if(anUtils.isLargeScreen(context))
				GlobalCache.userToken="Pad-"+GlobalCache.userToken;
			else
				GlobalCache.userToken="Phone-"+GlobalCache.userToken;
			
			//打开账户库--获取用户信息
			startLog.writeLog("LocalDB.Init");
			// The account is opened before the SyncClient is built because the client is given
			// localDatabase and later reads the account phone from it.
			localDatabase.openAccount(GlobalCache.serverUrl,keyData.bundleId,keyData.deviceId,keyData.deviceId,
					GlobalCache.tempDir+","+GlobalCache.downloadDir,GlobalCache.userToken,GlobalCache.versionName,null);

			GlobalCache.startLog.writeLog("new SyncClient");
			syncClient=new SyncClient(GlobalCache.serverUrl,
					keyData.deviceId,keyData.bundleId,GlobalCache.versionName,
					GlobalCache.tempDir+","+GlobalCache.downloadDir,GlobalCache.userToken,localDatabase,startLog.crashLoopDetected);
			syncClient.uiHandler=handler;
			// The sync client runs on its own thread and reports back through uiHandler, which is
			// set before the thread starts.
			Thread thread=new Thread(syncClient);
			thread.start();
			GlobalCache.syncClient=syncClient;
			localDatabase.client=syncClient;
		
			// The first run time is stored only while it is still 0, so later starts keep the
			// original value.
			if(keyData.getFirstRunTime()==0){
				int seconds=StrCls.currentSeconds();
				keyData.setFirstRunTime(seconds);
			}
			
			addFullScreenImage( "main.jpg");
			
			if(!GlobalCache.startLog.crashLoopDetected){
				syncClient.setAccount(localDatabase.account.phone);
				syncClient.sendLogin();
			}
			startLog.writeLog("openBookConfig");
			String bookName="main";
			localDatabase.setBookId(bookName);
			localDatabase.openBook(bookName);
			String uilayout="iphone4s";
			if(anUtils.isNormalAspect())
				uilayout="ipad";
			else if(anUtils.isTallScreen())
				uilayout="iphone5";
			localDatabase.loadUiInfo(uilayout);
			// The main book's UI info text is used as the book version, and loadBookList fills
			// bookList and returns the count.
			localDatabase.bookVersion=localDatabase.uiInfo.text;
			bookCount=localDatabase.loadBookList(GlobalCache.bookType, bookList);
			new fsTimer(1000,true,refreshTimerListener);
			int iconSize=isSmallScreen()?40:60;
			// Suggest and settings buttons appear only outside the review period and when
			// isChinese() is true.
			if(!localDatabase.isInReviewPeriod()&&isChinese()){
				addButton("",bounds.getLeft()+80, bounds.getBottom()-50, iconSize, iconSize, "btn_suggest.png", "btn_suggest.png",suggestClickListener);
				addButton("",bounds.getRight()-80, bounds.getBottom()-50, iconSize*2,iconSize*2, "btn_set.png", "btn_set.png",setClickListener);
 			}
			String mallName=localDatabase.getMainConfig("System", "MallName", "");
			if(!StrCls.isEmpty(mallName)){
				fsButton mallButton=addButton(mallName,10+iconSize,iconSize/2+5,iconSize*2,iconSize,"colorbutton_n.png","colorbutton_n.png",mallClickListener);
				mallButton.textSize=(isSmallScreen()?14:18);
			}
			// The login, help and shop buttons appear only outside the review period, when the
			// user is not logged in and when purchaseDone is false; otherwise loginButton stays
			// null.
			if(!localDatabase.isInReviewPeriod()&&(!GlobalCache.loggedIn&&!GlobalCache.purchaseDone)){
				loginButton=addButton("会员登录",bounds.getRight()-iconSize-10,iconSize/2+5,iconSize*2,iconSize,"colorbutton_n.png","colorbutton_n.png",loginClickListener);
				loginButton.textSize=(isSmallScreen()?14:18);
				addButton("",center.x-80, bounds.getBottom()-50, iconSize, iconSize, "btn_hand.png", "btn_hand.png",helpClickListener);
				addButton("",center.x+80, bounds.getBottom()-50, iconSize, iconSize, "btn_shop.png", "btn_shop.png",shopClickListener);
			}
			
			// The keyboard spans the full width and sits at the bottom. With width 640 and ratio
			// 0.55 it is 352 units tall, and 224 with the small-screen ratio of 0.35.
			float bottomRatio=isSmallScreen()?0.35f:0.55f;
			fsKeyBoard keyBoard=new fsKeyBoard(context,"key_n.png","key_p.png","keysp_n.png","keysp_p.png",
					scaledRect(0, bounds.bottom-bounds.width*bottomRatio, bounds.width, bounds.width*bottomRatio));
			keyBoard.keepBitmaps=true;
			addChild(keyBoard);
		
			// The keyboard is published globally so that other dialogs' edit fields can use it.
			GlobalCache.keyBoard=keyBoard;
			
			//是否要  下载强制更新
			String forceUpdateInfo=localDatabase.getSystemString("ForceUpdateInfo", "");
			if(forceUpdateInfo!=""){
				// The force-update setting is read as comma fields: a flag, the download URL and
				// the message. A non-zero flag gives the update dialog a cancel button.
				String[] cells=StrCls.splitPadded(forceUpdateInfo,",",10);
				int forceUpdate=StrCls.parseInt(cells[0]);
				this.forceUpdateUrl=cells[1];
				showUpdateDialog(StrCls.intToBool(forceUpdate),cells[2]);
			}
		
			String bookRoot="https://downloads.example/book";
			bookRoot=localDatabase.getSystemString("BookRoot",bookRoot);
			// The book root defaults to a fixed address unless "BookRoot" is set; the updater
			// checks root.ini under it in the data directory.
			httpUpdate=new HttpUpdate(bookRoot,BaseDB.dataDir,"/root.ini");
			httpUpdate.onCheckListener=retryClickListener;
			httpUpdate.checkUpdate(0);
			
			GlobalCache.backPlay=StrCls.intToBool(localDatabase.userConfig.getInt("UserSet", "BackPlay",0));
			
			localDatabase.markRecommendUnlock();
			
			addVersionInfo();
			//若是体验版，显示下载正式版提示
			if(GlobalCache.purchaseDone){
				int slide=isSmallScreen()?60:80;
				int y=bounds.getBottom()-(slide)*3;
				addLabel("当前版本为体验版",layoutRect(center.x,y-40,500,50), Color.RED, 30, 0);
				int buttonWidth=isSmallScreen()?130:210;
				int buttonHeight=isSmallScreen()?50:80;
				addButton("下载正式版",center.x,y+40, buttonWidth, buttonHeight, "button_n.png", "button_p.png",updateClickListener);
			}else{
				startLog.writeLog("MainDialog end");
				startLog.markCleanExit();
			}
			
		}
	}
	
	@Override
	public void onEnter(){
		// The login button is made only when not logged in, out of review, in a full build and
		// outside the crash-loop screen.
		if(loginButton==null)
			return;
		// This runs each time the dialog is entered again, so the label changes to the
		// member-centre text after a login dialog stores a phone.
		if(localDatabase.account.phone.equals(""))
			loginButton.text="会员登录";
		else
			loginButton.text="会员中心";
	}

	/**
	 * The label and an invisible button share one rectangle so that tapping the notice triggers
	 * noticeClickListener. Both stay disabled until the refresh timer receives an announcement.
	 */
	void addNoticeBar(int centerX,int top,int width,int height){
		if(!GlobalCache.purchaseDone){
			noticeLabel=addLabel("",layoutRect(centerX,top,width,height), Color.RED, isSmallScreen()?13:18, 0);
			noticeButton=addButton("",centerX,top,width,height,"","",noticeClickListener);
			noticeLabel.enabled=false;
			noticeButton.enabled=false;
		}
	}
	
	/**
	 * Hidden during the review period. Tall screens also show the download directory; the line
	 * under it shows the pending message, and a third line appears only when "termctrl" is set.
	 */
	void addVersionInfo(){
		if(!localDatabase.isInReviewPeriod()){
			int top=10;
			String directIp=localDatabase.getSystemString("DirectIP","");
			if(anUtils.isTallScreen()){
				addLabel(String.format("版本 V%s(android%s)%s",GlobalCache.getVersionText(),GlobalCache.downloadDir,directIp), 
						layoutRect(center.x,top,400,20), Color.BLACK, 12, 0);
			}else{
				addLabel(String.format("版本 V%s %s",GlobalCache.getVersionText(),directIp), 
						layoutRect(center.x,top,400,20), Color.BLACK, 12, 0);
			}
			addLabel(GlobalCache.pendingMessage, layoutRect(center.x,30,400,20), Color.BLACK, 12, 0);
			String terminalCtrl=localDatabase.getSystemString("termctrl","");
			if(terminalCtrl.length()>0){
				addLabel(terminalCtrl, layoutRect(center.x,50,400,20), Color.BLACK, 12, 0);
			}
		}
	}
	
	/**
	 * Reads a comma-separated list from a path under the server URL and skips blank lines and
	 * lines starting with "//". Column x is firstButton+colCount*firstGap; with centre 320 and gap
	 * 130 the columns fall at 125, 255, 385 and 515.
	 */
	void loadBookGrid(String urlName,int top){
		if(!GlobalCache.purchaseDone){
			int firstGap=isSmallScreen()?90:130;
			int width=isSmallScreen()?75:115;
			int height=isSmallScreen()?100:160;
			int labelSize=isSmallScreen()?10:14;
			int colCount=0;
			int firstButton=this.center.x-firstGap*2+firstGap/2;
			List<String> lineList=new ArrayList<String>();
			String urlPath=GlobalCache.serverUrl+urlName;
			FileCls.readLines(urlPath, lineList);
			for(int t=0;t<lineList.size();t++){
				String line=lineList.get(t).trim();
				//跳过空行和注释行
				if(line.length()!=0&&line.indexOf("//")!=0){
					// The first field is both the button image and the tag that
					// subjectClickListener splits. The second field is split on '-' into the two
					// caption lines.
					String[] cells=StrCls.splitPadded(lineList.get(t), ",",10);
					fsButton button=addButton("",firstButton+colCount*firstGap,top,width,height,cells[0],cells[0],subjectClickListener);
					button.setTag(cells[0]);
					String[] lines=StrCls.splitPadded(cells[1],"-",2);
					fsLabel label=addLabel(lines[0],layoutRect(firstButton+colCount*firstGap,top+(isSmallScreen()?40:62),width,isSmallScreen()?20:35), Color.BLACK, labelSize, 
							0);
					// The first caption line gets a translucent grey background on every column
					// except the fourth (colCount 3).
					if(colCount!=3)
						label.backgroundColor=0xAAAAAAAA;
					addLabel(lines[1], layoutRect(firstButton+colCount*firstGap,top+(isSmallScreen()?60:90),width,isSmallScreen()?20:30), Color.BLACK, labelSize, 
							0);
					colCount++;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		      
		     // A back key press is consumed and turned into a msgBase message to the handler
		     // instead of closing the dialog.
		     if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN){ 
		    	 postMessage(this.handler,GlobalCache.msgBase,"");
	    		 return true; 
		     } 
		     return false;
	}

	@Override
	public boolean onMessage(int id, String parameter) {
		//249: 会员级别变更
		boolean ret=true;
		// Message 249 reports a member-level change and is handled only while sound is on. A level
		// above the stored account level builds the upgrade text with discount and commission
		// percent; anything else builds the downgrade text.
		if(id==249&&GlobalCache.soundOn){
			int memberLevel=StrCls.parseInt(parameter);
			String levelName=localDatabase.getMemberLevelName(memberLevel);
			String message;
			if(memberLevel>localDatabase.account.level){
				String discount=localDatabase.getDiscountText(memberLevel,"");
				int childRatio=localDatabase.getPointsForLevel(memberLevel);
				message=String.format("恭喜您升级到%s！您现在扫码购买可以享受%s，推荐他人购买可以获得%d%%的佣金分成。", levelName,discount,childRatio);
			}else{
				message=String.format("您的会员级别被降至%s。", levelName);
			}
			// The alert's button reuses loginClickListener, so dismissing it opens the login or
			// account dialog.
			showAlert(message, loginClickListener);
		}else{
			ret=false;
		}
		return ret;
	}
	
	boolean showUpdateDialog(boolean allowCancel,String updateInfo){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    builder.setTitle("更新");
	    builder.setMessage(updateInfo); 
	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	@Override
			public void onClick(DialogInterface dialog, int which) {
	    		// The OK button sends msgDownloadDone with the stored update URL.
	    		postMessage(handler,GlobalCache.msgDownloadDone,forceUpdateUrl);
			}
		});
	    if(allowCancel){
	    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	    }
	    // The main dialog is built off the UI thread, where an Android dialog can't be shown.
	    runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
	    		builder.show();
			}
		});
	    return true;
	}
	
	/**
	 * With no pending message, the share URL comes from "Recommend/shareUrl". Otherwise the key
	 * "agent<message>" under "AgentApp" is looked up, with an agent-specific address as the
	 * default.
	 */
	void shareApp(){
		if(StrCls.isEmpty(GlobalCache.pendingMessage)){
			postToHandler(localDatabase.getMainConfig("Recommend", "shareUrl","https://downloads.example/android/downapp.htm"));
		}else{
			String shareUrl=String.format("https://agent%s.downloads.example/downapp.htm",GlobalCache.pendingMessage);
			shareUrl=localDatabase.getMainConfig("AgentApp", "agent"+GlobalCache.pendingMessage,shareUrl);
			postToHandler(shareUrl);
		}
	}
	
	void showNotice(){
		String notice=localDatabase.getSystemString("NoticeInfo","");
		if(!StrCls.isEmpty(notice)){
			// NoticeInfo needs at least five comma fields: type, width, height, gap and text.
			// Nothing is shown when the text is empty.
			String[] cells=StrCls.split(notice, ",");
			if(cells.length>=5){
				int type=StrCls.parseInt(cells[0]);
				int width=StrCls.parseInt(cells[1]);
				int height=StrCls.parseInt(cells[2]);
				int gap=StrCls.parseInt(cells[3]);
				String text=cells[4];
				if(!StrCls.isEmpty(text)){
					// The notice box is centred horizontally, with its bottom edge 80 units (60 on
					// small screens) above the dialog bottom.
					int bottom=bounds.getBottom()-(isSmallScreen()?60:80)-height/2;
					if(type==0){
						noticeImage=addImage("btn_answer.png",center.x,bottom,width,height);
						noticeEdit=addEditField("",center.x,bottom,width-40,height-40);
						noticeEdit.textSize=isSmallScreen()?15:18;
						noticeEdit.setText(text);
					}
					int closeSize=isSmallScreen()?20:40;
					// The close button sits in the box's top-right corner: for width 400 and size
					// 40, its centre is 180 units right of centre and 20 units below the box top.
					noticeCloseButton=addButton("",center.x+width/2-closeSize/2,bottom-height/2+closeSize/2,closeSize,closeSize,"word_error.png","word_error.png",noticeCloseListener);
				}
			}
		}
	}

}
