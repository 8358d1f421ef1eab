/*
 * Shows a feedback screen where the user types a suggestion into a multi-line editor and submits
 * it. The submit handler first checks the typed text for a few command words that change stored
 * settings or license data and then exit the process. Any other text is saved as a suggestion, and
 * the dialog closes after a short delay. A copy/paste button swaps the editor text through handler
 * messages. In crash-loop safe mode, the editor shows the startup log and submitting clears that
 * log and exits.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsTimer;
import com.elnelor.main.GlobalCache;

public class SuggestDialog extends BaseDialog
{
    /**
     * Status line written by the submit handler, such as the success text shown before the delayed
     * close.
     */
    fsLabel
            messageLabel;
    /**
     * Multi-line input whose trimmed text is either a command or a suggestion; in safe mode it
     * holds the startup log instead.
     */
    fsEdit
            suggestEdit;
    /**
     * Starts disabled; editClickListener enables it and sets its caption, and copyPasteListener
     * uses that caption to choose between copy and paste.
     */
    fsButton
            copyButton;

// 基本类对象
    SyncClient syncClient = GlobalCache.syncClient;
    /**
     * Shared singletons are read once, when the dialog is built, so later changes to the
     * GlobalCache fields are not seen here.
     */
    LocalDatabase localDatabase = GlobalCache.database;
    KeyData keyData = GlobalCache.keyData;
    DebugCls debugCls = GlobalCache.debug;
//----------------------------------------------------------------------------
// 函数名: SuggestDialog
// 功能描述: 构造函数。
// 全局变量: 无
// 输入: context--上下文对象
//	    resources--stringy.xml指针
//	    handle--窗口句柄
// 输出: 无
// 返回值: 无
//----------------------------------------------------------------------------
    public SuggestDialog(Context context, Resources resources, Handler handle, CGRect initFrame)
    {
        super(context, resources, handle, initFrame);

        // The virtual canvas height follows the screen shape (853, 1136 or 960 at width 640), so
        // the center-based positions below shift with it.
        if (anUtils.isNormalAspect())
            resize(640, 853);
        else if(anUtils.isTallScreen())
        	resize(640, 1136);
        else
            resize(640, 960);
        //基本组件
        addFullScreenImage("comback_1136.png");
        addImage(getImageName("suggest.png"), center.x, 100, 320, 100);

        messageLabel = addSmallLabel("", center.x-50, 150, 200, 400);
        addImage("suggestedit.png", center.x, center.y-50, 550, 450);


        // The editor sits at the same center as the background image just above it and is 20
        // smaller on each side, so it fits inside that frame.
        suggestEdit = new fsEdit(layoutRect(center.x, center.y - 50, 530, 430), context, "", GlobalCache.keyBoard);
        suggestEdit.multiLine = true;
        suggestEdit.onClick = editClickListener;
        addChild(suggestEdit);

        // The button is created with submitListener, but onClick is replaced two lines below, so a
        // tap runs copy/paste and not submit.
        copyButton = addButton("复制",550, center.y - 300, 80, 50, "button_n.png", "button_p.png", submitListener);
        copyButton.textSize = fontSizeSmall;
        copyButton.enabled = false;
        copyButton.onClick = copyPasteListener;
        String text;

        if (isChinese())
            text = "返回";
        else
            text = "Back";

        // On small screens the Back and Submit buttons shrink from 210x80 to 130x50.
        int width=210;
        if (isSmallScreen())
        	width=130;
        int height=80;
        if (isSmallScreen())
        	height=50;

        addButton(text, center.x-120, center.y+270, width, height, "button_n.png", "button_p.png", backButtonListener);

        if (isChinese())
            text = "提交";
        else
            text = "Submit";
        // In safe mode this caption replaces either language's Submit text, matching the exit-only
        // branch in submitListener.
        if (GlobalCache.startLog.crashLoopDetected)
            text = "退出安全模式";
        addButton(text, center.x+120, center.y+270, width, height, "button_n.png", "button_p.png", submitListener);
        //下面增加QQ号
        if (!localDatabase.isInReviewPeriod()&&isChinese()) {
        	// The same support message is split at a different point on normal-aspect screens so
        	// each label fits its line width.
        	if (anUtils.isNormalAspect()) {
        		addSmallLabel("      感谢您对我们的支持，如果您有建议或意见可以给我们留言，", 30, center.y + 320, 600, 180);
        		addSmallLabel("也可以联系QQ客服：123456789。", 30, center.y + 350, 600, 180);
        	} else {
        		addSmallLabel("      感谢您对我们的支持，如果您有建议或意见可以给", 30, center.y + 320, 600, 180);
        		addSmallLabel("我们留言，也可以联系QQ客服：123456789。", 30, center.y + 350, 600, 180);
        	}
        }

        // The shared on-screen keyboard is added to this dialog disabled and in lowercase mode;
        // the editor was given the same keyboard instance.
        GlobalCache.keyBoard.enabled = false;
        GlobalCache.keyBoard.setMode(fsKeyBoard.MODE_LOWER);
        addChild(GlobalCache.keyBoard);
        // 安全模式下显示启动日志
        if (GlobalCache.startLog.crashLoopDetected) {
            // The smaller text size lets more of the startup log fit in the editor.
            suggestEdit.textSize = 10;
            text = GlobalCache.startLog.readLog();
            suggestEdit.setText(text);
        }
    }


    /**
     * Zeroes the stored license values and empties the "SN" system string before a new
     * registration is sent.
     */
    void clearSn() {
        keyData.saveLicense(0, 0, "");
        localDatabase.setSystemString("SN", "");
    }

//----------------------------------------------------------------------------
// 函数名: onMessage
// 功能描述: 响应接收到的消息。
// 全局变量: 无
// 输入: msg--消息代码
//	 msgStr--消息内容
// 输出: 无
// 返回值: true--消息已处理
//	   false--空
//----------------------------------------------------------------------------
      @Override
      public boolean onMessage(int msg, String msgStr)
    {
    	// Returns true only for message code 212 so that the caller can route any other code
    	// elsewhere.
    	boolean result;
    	result = true;
        if (msg ==  212) {
            hideWait();
            // An empty reply counts as failure; any non-empty reply shows a success alert whose
            // dismissal runs exitListener and ends the process.
            if (msgStr.equals(""))
                showAlert("操作失败");
            else
                showAlert("解除绑定成功", exitListener);
        } else
        	result = false;
        return result;
    }
//----------------------------------------------------------------------------
// 函数名: backButtonListener
// 功能描述: 响应返回button鼠标抬起的消息。
// 全局变量: 无
// 输入: v--按键对象
// 输出: 无
// 返回值: 无
//----------------------------------------------------------------------------
    View.OnClickListener backButtonListener =  new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
            	closeDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
   };
// 退出回调
    View.OnClickListener exitListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Exits the whole process, not just the dialog, so the app restarts with the
                // changed state.
                System.exit(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //----------------------------------------------------------------------------
// 函数名: submitListener
// 功能描述: 响应提交鼠标抬起的消息。
// 全局变量: 无
// 输入: v--按键对象
// 输出: 无
// 返回值: 无
//----------------------------------------------------------------------------
    View.OnClickListener submitListener =  new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                // In safe mode, Submit only clears the startup log and exits; the editor text,
                // which is that log, is never parsed.
                if (GlobalCache.startLog.crashLoopDetected) {
                    GlobalCache.startLog.clear();
                    System.exit(0);
                }
            	String line = suggestEdit.getText().trim();
            	if (!StrCls.isEmpty(line)) {
            		String[] temp = StrCls.splitPadded(line, " ", 10);
                	String cmd = temp[0];
                    if (StrCls.compareIgnoreCase(cmd, "exit") == 0)
                        System.exit(0);
                    else if (StrCls.compareIgnoreCase(cmd, "set") == 0) {
                    	// Only "set hwp8" stores a value and exits. Any other argument falls
                    	// through to the suggestion save and delayed close below, without changing
                    	// the status label.
                    	cmd = temp[1];
                    	if (StrCls.compareIgnoreCase(cmd, "hwp8") == 0) {
                            localDatabase.setSystemString("termctrl", cmd);
                            System.exit(0);
                    	}
                    } else if (StrCls.compareIgnoreCase(cmd, "reset") == 0) {
                        // Resets license and scan-pay data, clears the current time and ad type,
                        // and deletes data files, then exits so that nothing uses the cleared
                        // state.
                        keyData.saveLicense(10, 0, "");
                        keyData.clearScanPay();
                        keyData.setCurTime(0);
                        keyData.setAdType(0);
                        localDatabase.deleteDataFiles();
                        localDatabase.onBookClosed();
                        System.exit(0);
                    } else if (StrCls.compareIgnoreCase(cmd, "setServiceRight") == 0) {
                    	cmd = temp[1];
                        keyData.saveLicense(10, StrCls.parseInt(cmd), "");
                        messageLabel.text =  "setServiceRight ok";
                        System.exit(0);
                    } else if (StrCls.compareIgnoreCase(cmd, "debug") == 0) {
                        localDatabase.setSystemString("DEBUG_VER", "1");
                        // The address argument is optional here; when it is absent, only the debug
                        // flag is stored.
                        if (temp.length > 1)
                            localDatabase.setSystemString("DirectIP", temp[1]);
                        messageLabel.text =  "debug ok";
                        System.exit(0);
                    } else if (StrCls.compareIgnoreCase(cmd, "dev") == 0) {
                        localDatabase.setSystemString("DEBUG_VER", "1");
                        localDatabase.setSystemString("DEV_VER", "1");
                        if (temp.length > 1)
                            localDatabase.setSystemString("DirectIP", temp[1]);
                        messageLabel.text =  "dev ok";
                        System.exit(0);
                    } else if (StrCls.compareIgnoreCase(cmd, "activedns") == 0) {
                    	cmd = temp[1];
                        syncClient.setActiveDns(StrCls.parseInt(cmd));
                        System.exit(0);
                    } else if (line.equals("000000")) {
                        clearSn();
                        syncClient.sendRegister(line, handler);
                        return;
                    } else
                    	messageLabel.text =  "留言成功";
                    // Only reached by ordinary text or a "set" that is not "hwp8", because every
                    // other branch exits or returns first.
                    GlobalCache.database.addSuggestion(line);
                    // The close is delayed through a timer rather than done at once, so the status
                    // text stays visible for a moment.
                    new fsTimer(1000, false, dismissListener);
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
   };

    // dismiss回调
    View.OnClickListener dismissListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
            	closeDialog();
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    };
    
    View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	try {
        		copyButton.enabled = true;
        		// The caption becomes the mode: a non-empty editor offers copy, an empty one
        		// offers paste.
        		if (! suggestEdit.getText().equals(""))
        			copyButton.text = "复制";
        		else
        			copyButton.text = "粘贴";
              } catch (Exception ex) {
                    ex.printStackTrace();
            }
        }    
    };
    
    View.OnClickListener copyPasteListener =  new View.OnClickListener() {
        public void onClick(View v) {
             try {
            	 // Any caption other than the copy text takes the paste path.
            	 if (! copyButton.text.equals("复制")) {
            		 postMessage(handler, GlobalCache.msgPasteText, "");
            		 // Polls GlobalCache.deviceId up to 50 times, 20 ms apart (about 1 second at
            		 // most), blocking the calling thread. If it stays empty, the editor is left
            		 // unchanged.
            		 for (int i=0; i <50; i++) {
                         Thread.sleep(20);
            			 if (! GlobalCache.deviceId.equals("")) {
            				 suggestEdit.setText(GlobalCache.deviceId);
                             // The keyboard's text is updated as well, so its buffer matches the
                             // pasted editor text.
                             GlobalCache.keyBoard.text = GlobalCache.deviceId;
            				 break;
            			 }
            		 }
            	 } else {
            		 postMessage(handler, GlobalCache.msgCopyText, suggestEdit.getText());
            	 }
            	 // Disabled after either action until the editor is tapped again.
            	 copyButton.enabled = false;
             } catch(Exception ex) {
            	 ex.printStackTrace();
             }
        }
    };
}
