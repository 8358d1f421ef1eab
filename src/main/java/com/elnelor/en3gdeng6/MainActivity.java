/*
 * Hosts a full-screen MainSurfaceView and serves it platform services through a Handler. onCreate
 * checks three permissions, skipping them once GlobalCache.purchaseDone is set. It then fills
 * GlobalCache fields with device and path values, starts the start log and builds the surface
 * last, handing it the handler. Messages posted to the handler run the back-press exit, URL
 * opening, clipboard copy and paste, and alert dialogs; any other message id goes on to the
 * surface. Key presses also reach the surface first.
 */
package com.elnelor.en3gdeng6;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.elnelor.fsui.anUtils;
import com.elnelor.main.GlobalCache;
import com.elnelor.main.MainSurfaceView;

public class MainActivity extends Activity {

	MainSurfaceView surfaceView; 
	
	/**
	 * Time in ms of the last back press that showed the exit hint; starting at 0 makes the first
	 * press always show it.
	 */
	private long lastBackPressTime = 0;
	
	String getFilesDirPath()
	{
		// The trailing slash lets callers append file names directly, as onCreate does with
		// start.log.
		return this.getFilesDir().getPath() + "/";
	}
	
	String getDeviceModel()
	{
		return android.os.Build.MODEL;
	}
	
	String getSdkVersion()
	{
		return android.os.Build.VERSION.SDK;
	}

	String getOsRelease()
	{
		return android.os.Build.VERSION.RELEASE;
	}	
	
	void openUrl(String url)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    String getShortDeviceId()
    {
    	String deviceId = anUtils.getDeviceId(this).toLowerCase();
    	// Keeps only the last 30 characters: a 36-character id keeps characters 6 through 35.
    	if(deviceId.length() > 30) {
    		deviceId = deviceId.substring(deviceId.length()-30, deviceId.length());
    	}
    	return deviceId;
    }
	
	String[] getRequestedPermissions()
	{
		String[] permissions = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
			Toast.makeText(this, "权限清单--->" + info.requestedPermissions.toString(),
					Toast.LENGTH_SHORT).show();
			permissions = info.requestedPermissions;	//获取到清单文件中申请的所有权限
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Null when the package lookup fails.
		return permissions;
	}
	
	//显示消息
	public void showMessage(String msg, final View.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null) {
					listener.onClick(null);
				}
			}
		});
		builder.show();
	}
	
	View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	try
	    	{
				// Ends the whole process rather than just finishing the activity; used as the OK
				// action of the permission dialogs.
				System.exit(0);
	    	}catch (Exception e) {
	    		e.printStackTrace();
			}
		}
	};
	
	private boolean checkPermission(Context context, String permission)
    {
        PackageManager pm = this.getPackageManager();
        return (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, getPackageName()));
    }
	
	public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	try {
                // Each branch casts msg.obj to String; an object of another type throws, is caught
                // below, and that message is dropped.
                if(msg.what == GlobalCache.msgBase) {
                	handleBackPress();
                }else if(msg.what == GlobalCache.msgDownloadDone) {
                	openUrl((String)msg.obj);
                }else if(msg.what == GlobalCache.msgCopyText) {
                	copyToClipboard((String)msg.obj);
                }else if(msg.what == GlobalCache.msgPasteText) {
                	// The clipboard text is stored in GlobalCache.deviceId; with no text on the
                	// clipboard, an empty string is stored.
                	GlobalCache.deviceId = pasteFromClipboard();
                }else if(msg.what == GlobalCache.msgShowMessage) {
                	showMessage((String)msg.obj, null);
                }else {
                	surfaceView.onMessage(msg.what, (String)msg.obj);
                }
        	}catch (Exception e) {
				e.printStackTrace();
			}            
        }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which comes last in this method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //检查权限
        do {
        	if(GlobalCache.purchaseDone)
        		break;
	        if(!checkPermission(this, Manifest.permission.INTERNET)) {
	        	showMessage("没有网络权限，请进入设置打开应用网络权限", exitListener);
	        	// Returning here leaves surfaceView null and shows only the dialog, whose OK
	        	// button exits the process.
	        	return;
	        }
	        if(!checkPermission(this, Manifest.permission.READ_PHONE_STATE)) {
	        	showMessage("没有读取设备状态权限，请进入设置打开应用相关权限", exitListener);
	        	return;
	        }
	        if(!checkPermission(this, Manifest.permission.ACCESS_WIFI_STATE)) {
	        	showMessage("没有WIFI权限，请进入设置打开应用相关权限", exitListener);
	        	return;
	        }
        }while(false);
        // These assignments come before anUtils.setResources and the log start, both of which read
        // GlobalCache.serverUrl.
        GlobalCache.serverUrl = getFilesDirPath();
        GlobalCache.userToken = getDeviceModel();
        GlobalCache.downloadDir = getOsRelease();
        GlobalCache.tempDir = getSdkVersion();
        GlobalCache.userName = getShortDeviceId();
        anUtils.setResources(getResources(), getPackageName(), GlobalCache.serverUrl);
        GlobalCache.appName = getString(R.string.app_name);
        
        GlobalCache.startLog.start(GlobalCache.serverUrl+"start.log");
        GlobalCache.startLog.writeLog("------------------------------");
        GlobalCache.startLog.writeLog("AppVersion:"+GlobalCache.getVersionText());
        GlobalCache.startLog.writeLog("TermType:"+GlobalCache.userToken);
        GlobalCache.startLog.writeLog("OsVer:"+GlobalCache.downloadDir);
        GlobalCache.startLog.writeLog("------------------------------");
        GlobalCache.startLog.writeLog("start");
        
        // Created last, so GlobalCache is already filled when the surface is constructed.
        surfaceView = new MainSurfaceView(this, handler);
        setContentView(surfaceView);
    }
  
    protected void onPause() {
    	//前后台切换
    	GlobalCache.inBackground = true;
    	if(GlobalCache.backPlay)
        	super.onPause();
    	else
    		super.onPause();
    }
    
    /**
     * Counts resumes only when backPlay is false.
     */
    int resumeCount = 0;
    public void onResume() {
    	//前后台切换
    	GlobalCache.inBackground = false;
    	if(GlobalCache.backPlay)
        	super.onResume();
    	else {
        	// When backPlay is false, only the first resume proceeds; any later return to the
        	// foreground ends the process.
        	if(resumeCount == 0) {
            	super.onResume();
        	}else {
        		//再次恢复时退出程序
            	System.exit(0);
        	}
        	resumeCount ++;
    	}
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// A missing permission leaves the surface unbuilt: keys take the default handling.
    	if(surfaceView == null)
    		return super.onKeyDown(keyCode, event);
    	// The surface sees every key first; only keys it reports as unhandled reach the fallback
    	// below.
    	boolean done = surfaceView.dispatchKeyDown(keyCode, event);
    	if(!done) {
    		// The back key is always reported as handled here, so the default back handling never
    		// runs; the key is passed to the surface a second time.
    		if(keyCode == KeyEvent.KEYCODE_BACK) {
    			surfaceView.dispatchKeyDown(keyCode, event);
    			done = true;
    		}else {
        		done = super.onKeyDown(keyCode, event);
    		}
    	}
    	return done;
    }
    
    void handleBackPress()
    {
        long timeMS = System.currentTimeMillis();
        // Two presses within 2000 ms exit. A press at 10000 shows the hint; one at 11500 (1500
        // later) finishes and exits, while one at 12500 (2500 later) shows the hint again.
        if(timeMS - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }else {
            finish();
            // System.exit follows finish, so the process ends and not just the activity.
            System.exit(0);
        }
    }
    
    void copyToClipboard(String text)
    {
    	//复制到剪贴板
    	ClipboardManager clipboard = (ClipboardManager)MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
    	clipboard.setText(text);
    }
    
    String pasteFromClipboard()
    {
    	ClipboardManager clipboard = (ClipboardManager)MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE); 
    	if(clipboard.hasText())
    	{
        	return clipboard.getText().toString();
    	}else {
        	return "";
    	}
    }
}
