/*
 * Process-wide static state shared across screens: service and database handles, user and device
 * identity, directories, feature flags, message codes and build labels, all read and written
 * directly through public fields.
 */
package com.elnelor.main;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.MsgCenter;
import com.elnelor.common.StartLog;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.fsKeyBoard;


public class GlobalCache {
    public static SyncClient syncClient = null;
    public static LocalDatabase database = null;
    public static String userName;
    public static String userToken;
    public static KeyData keyData= null;
    public static DebugCls debug = null;
    public static fsKeyBoard keyBoard = null;
    public static String deviceId;
    public static String serverUrl;
    public static String appName;
    public static String downloadDir;
    public static String tempDir;
    public static int maxBitmapSize = 200;
	public static int gridColumns = 4;
	
    /**
     * The message codes are fixed when the class loads, as 10001 to 10004 from msgBase 10000;
     * reassigning msgBase later does not shift them.
     */
    public static int msgBase = 10000;
    public static int msgDownloadDone = GlobalCache.msgBase+1;
    public static int msgCopyText = GlobalCache.msgBase+2;
    public static int msgPasteText = GlobalCache.msgBase+3;
    public static int msgShowMessage = GlobalCache.msgBase+4;
    public static MsgCenter msgCenter = new MsgCenter();
    public static StartLog startLog = new StartLog();

    public static String taobaoShopUrl = "http://shop.example/";
    public static String weidianUrl = "http://store.example/?userid=000000000";
    public static String anzhiUrl = "http://www.anzhi.com/soft_";
    public static String baiduUrl = "http://shouji.baidu.com/software/";

    /**
     * Raised by fsView.trackBitmap and lowered when fsView recycles a tracked bitmap.
     */
    public static int bitmapCount = 0;
    public static boolean inBackground = false;
    public static boolean demoMode = false;
    public static boolean isUpdating = false;
    public static boolean showSplash = true;
    public static boolean backPlay = false;
    public static boolean showMoreBooks = true;
    public static boolean loggedIn = false;
    public static boolean purchaseDone = false;
    public static String pendingMessage = "";
    public static boolean soundOn = true;

    public static String bookType = "Book";
    public static String versionName = "6.5";
    public static String versionCode = "121";
    public static String channel = "samplevendor";
    public static String releaseDate = "2020-11-1";

    /**
     * Joins name and code with a dot, giving "6.5.121" for the values set here.
     */
    public static String getVersionText() {
        return String.format("%s.%s", versionName, versionCode);
    }
    /**
     * bookType is compared ignoring case, so "picbook" also matches; a null bookType would throw.
     */
    public static boolean isPicBook() {
        return bookType.equalsIgnoreCase("PicBook");
    }
    public static boolean isWaveBook() {
        return bookType.equalsIgnoreCase("WaveBook");
    }
}
