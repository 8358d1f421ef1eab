/*
 * Builds a full-screen account dialog that lists the logged-in account's details, bound devices
 * and purchased units, and handles logout, device bind and unbind, and links to related pages. The
 * constructor lays out either the recommend-mode view (level header and referral section) or a
 * plainer view, then sends an auto-login request. Server replies reach onMessage by code (232,
 * 234, 235); they update LocalDatabase and the KeyData license, then call rebuildInfoItems to
 * refresh the list. Row data live in infoItems and are drawn into itemListView, and valueLabels
 * holds each row's value label at the same index.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsMsgView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.ACCOUNT_USER;
import com.elnelor.struct.KEY_VALUE;

import java.util.ArrayList;
import java.util.List;

public class AccountDialog extends BaseDialog {

    fsListView	itemListView;
    /**
     * Row height in unscaled 640-wide layout units; both layouts set it to 70 and rebuildListView
     * scales it per row.
     */
    int			itemHeight;

    /**
     * Rows in display order. A row's index here is also its fsItemView tag and its index into
     * valueLabels.
     */
    List<KEY_VALUE>		infoItems = new ArrayList<KEY_VALUE>();
    /**
     * One value label per row, in the same order as infoItems; only rebuildListView fills it.
     */
    List<fsLabel> 		valueLabels = new ArrayList<fsLabel>();

    fsImage				levelIcon;
    fsLabel				titleLabel;
    fsLabel				nextLevelLabel;
    fsLabel				referralCodeLabel;
    fsLabel				balanceLabel;
    /**
     * The latest modal panel with password input. modifyPasswordListener and unbindConfirmListener
     * read its input, so each must follow the rowClickListener branch that created it.
     */
    fsMsgView			passwordDialog;
    /**
     * Full device entry text of the row chosen for unbinding, set in rowClickListener and sent by
     * unbindConfirmListener.
     */
    String				pendingDeviceKey;
    
    View.OnClickListener		recommendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				showWait("请等待...");
		        BaseDialog dialog = new RecommendDialog(context,resources,handler,frame);
		        showDialog(dialog,true);
			}catch(Exception ex){
			    ex.printStackTrace();
			}
			// hideWait sits after the try, so the wait indicator is dismissed even when building
			// or showing the dialog throws.
			hideWait();
		}
    };
    View.OnClickListener		levelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				showWait("请等待...");
		        BaseDialog dialog = new LevelDialog(context,resources,handler,frame);
		        showDialog(dialog,true);
			}catch(Exception ex){
			    ex.printStackTrace();
			}
			hideWait();
		}
    };
    View.OnClickListener		withdrawClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				// An empty account.address sends the user to the configured SetAlipay page, with
				// phone and city as query values. Otherwise TransAlipayDialog opens; hideWait
				// below runs in both branches.
				if(StrCls.isEmpty(localDatabase.account.address)){
					String url = localDatabase.getMainConfig("Recommend","SetAlipay","");
					url = String.format("%s?accountname=%s&token=%s",url,localDatabase.account.phone,localDatabase.account.city);
					postToHandler(url);
				}else{
					showWait("请等待...");
			        BaseDialog dialog = new TransAlipayDialog(context,resources,handler,frame);
			        showDialog(dialog,true);
				}
			}catch(Exception ex){
			    ex.printStackTrace();
			}
			hideWait();
		}
    };
    View.OnClickListener		introduceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				String url = localDatabase.getMainConfig("Recommend","Introduce","");
				postToHandler(url);
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				// The third argument is the fallback used when the config has no shareUrl entry.
				String url = localDatabase.getMainConfig("Recommend","shareUrl","https://appfiles.example/android/downapp.htm");
				postToHandler(url);
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		modifyPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
	    		// The typed password is compared with account.email. On a match the AccountModify
	    		// page opens with phone and city appended as accountname and token.
	    		if(passwordDialog.getInput().equals(localDatabase.account.email)==true){
	    			String url = localDatabase.getMainConfig("Recommend","AccountModify","");
					url = String.format("%s?accountname=%s&token=%s",url,localDatabase.account.phone,localDatabase.account.city);
					postToHandler(url);
	    		}else{
	    			showAlert("密码错误");
	    		}
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		logoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				showConfirmButtons("确认","确定要退出当前帐号吗？","确定",confirmLogoutListener,"取消",null);
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		confirmLogoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				// The steps run in this order: notify the server, clear local account data, clear
				// the sync client's account, reset the license to zero, then close.
				syncClient.sendAccountLogout(localDatabase.account.phone,handler);
				localDatabase.clearAccountInfo();
				syncClient.setAccount("");
				keyData.saveLicense(0,0,"");
				closeDialog();
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		bindDeviceListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				// Sends phone and email. The reply arrives as code 234 in onMessage, which also
				// hides the wait shown next.
				syncClient.sendAccountBindDevice(localDatabase.account.phone,localDatabase.account.email,handler);
				showWaitAt("正在绑定设备...",100,layoutRect(center.x,center.y,300,80));
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				// The tag holds the row index that setItem gave this view in rebuildListView.
				int index = StrCls.parseInt(view.getTag().toString());
				if(infoItems.get(index).key.equals("昵称：")){
					passwordDialog = addModalMessagePanel("修改会员信息","请输入密码",modifyPasswordListener,null);
					passwordDialog.setPasswordInput(true);
				}else{
					// Device rows have values such as "Phone:abc", so the part before the first
					// colon names the device type. Rows that are neither the nickname nor a device
					// do nothing.
					String[] keys = StrCls.split(infoItems.get(index).value,":");
					if(keys[0].equals("Pad")==true || keys[0].equals("Phone")==true || keys[0].equals("iPad")==true || keys[0].equals("iPhone")==true){
						itemListView.selectItem(index);
						// Unbinding needs at least 20 in account.gender, which is the value shown
						// in the points row. For example, 19 gives the alert and 20 opens the
						// password panel.
						if(localDatabase.account.gender<20){
							showAlert("解绑设备需要扣除20积分,您的积分不足无法解绑。");
						}else{
							pendingDeviceKey = infoItems.get(index).value;
							String text = String.format("解绑设备需要扣除20积分,是否要解绑指定的%s设备？解绑请输入密码。", keys[0]);
							passwordDialog = addModalMessagePanel("解绑设备",text,unbindConfirmListener,null);
							passwordDialog.setPasswordInput(true);
						}
					}
				}
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    View.OnClickListener		unbindConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			try{
				if(passwordDialog.getInput().equals(localDatabase.account.email)==true){
					// Sends the chosen device entry; the reply arrives as code 235 in onMessage.
					syncClient.sendAccountUnbindDevice(localDatabase.account.phone,localDatabase.account.email,pendingDeviceKey,handler);
					showWaitAt("正在解绑设备...",100,layoutRect(center.x,center.y,300,80));
				}else{
					showAlert("密码错误");
				}
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
    };
    
    /**
     * These four services are copied from GlobalCache in the constructor.
     */
    SyncClient	syncClient;
    LocalDatabase localDatabase;
    KeyData		keyData;
    DebugCls	debugCls;
    //---------------------------------------------------------------------------------
    public AccountDialog(Context context, Resources resources, Handler handler, CGRect frame){
    	super(context,resources,handler,frame);
        this.syncClient = GlobalCache.syncClient;
        this.localDatabase = GlobalCache.database;
        this.keyData = GlobalCache.keyData;
        this.debugCls = GlobalCache.debug;
        
        // Keeps the bounds aspect ratio at a width of 640. For example, bounds of 1080x1920 give h
        // = (int)(640*1920/1080) = 1137.
        int h = (int)(640.0F * bounds.height / bounds.width);
        resize(640,h);
        addFullScreenImage("word_back.png");
    	addBackButton();
    	
        int w = isSmallScreen()==true ? 130:210;
        h = isSmallScreen()==true ? 50:80;
        // In recommend mode the level button goes in the top-right corner. w and h are reset
        // before the two bottom buttons are placed.
        if(localDatabase.isRecommend()==true){
        	w = isSmallScreen()==true ? 100:160;
        	w = isSmallScreen()==true ? 80:130;
        	h = isSmallScreen()==true ? 40:60;
	    	if(isSmallScreen()==true){
	    		addButton("会员等级",bounds.getRight()-50,30,w,h,"colorbutton_n.png","colorbutton_n.png",levelClickListener);
	    	}else{
	    		addButton("会员等级",bounds.getRight()-70,50,w,h,"colorbutton_n.png","colorbutton_n.png",levelClickListener);
	    	}
	    	
	    	// layoutMemberView must run first. It creates itemListView, levelIcon and the labels
	    	// that the next three calls write to.
	    	layoutMemberView();
	    	rebuildInfoItems();
	    	updateLevelInfo(localDatabase.account.level);
	    	updateAccountLabels();
			w = isSmallScreen()==true ? 130:210;
			h = isSmallScreen()==true ? 50:80;
	        addButton("推荐收益",center.x-150,bounds.getBottom()-h/2-5,w,h,"button_n.png","button_p.png",recommendClickListener);
	        addButton("退出登录",center.x+150,bounds.getBottom()-h/2-5,w,h,"button_n.png","button_p.png",logoutClickListener);
        }else{
        	// This layout creates no level icon or referral labels, so referralCodeLabel stays
        	// null, which onEnter checks. Its list is filled later by onEnter or the 232 reply.
        	layoutNonMemberView();
	        addButton("退出登录",center.x,bounds.getBottom()-h/2-5,w,h,"button_n.png","button_p.png",logoutClickListener);
        }
        // Sent after layout; the code 232 reply rewrites the stored account and refreshes the
        // rows.
        syncClient.sendAccountAutoLogin(localDatabase.account.phone,localDatabase.account.email,handler);
        addChild(GlobalCache.keyBoard);
    }
    void layoutMemberView(){
    	// The header height is y (60 or 100). The list takes what is left after the header, the
    	// bottom band of the same height and the referral section (150 or 270). For example, with
    	// a bottom of 1137 and a normal screen, th = 1137-200-270 = 667, centred at 100+333 = 433.
    	int y = isSmallScreen()==true ? 60:100;
    	int w = isSmallScreen()==true ? 30:50;
    	levelIcon = addImage("",center.x + 80,y/2-5,w,w);
    	titleLabel = addLabel("会员中心",layoutRect(center.x,y/2-5,300,30),Color.BLACK,isSmallScreen()==true ? 18:24,0);
    	nextLevelLabel = addLabel("",layoutRect(center.x,y - (isSmallScreen()==true?10:20),600,30),Color.BLACK,isSmallScreen()==true ? 8:12,0);
    	
    	int ty = y;
    	int th = bounds.getBottom() - y * 2 - (isSmallScreen()?150:270);
    	w = 640;
    	y = y + th / 2;
    	
        // There are three divider lines: under the header, above the referral section and above
        // the bottom buttons.
        addImage("blue_line.png",center.x,ty,640,5);
        addImage("blue_line.png",center.x,bounds.getBottom()-ty-(isSmallScreen()==true?150:270),640,5);
        addImage("blue_line.png",center.x,bounds.getBottom()-ty,640,5);

        itemHeight = 70;
        itemListView = new fsListView(layoutRect(center.x,y,w,th));
        itemListView.itemHeight = (int)scaleHeight(itemHeight);
        addChild(itemListView);

        // The section starts at the y of the middle divider.
        layoutRecommendSection(bounds.getBottom()-ty-(isSmallScreen()==true?150:270));
    }
    void layoutNonMemberView(){
    	int y = isSmallScreen()==true ? 60:100;
    	int w = isSmallScreen()==true ? 30:50;
    	titleLabel = addLabel("会员中心",layoutRect(center.x,y/2-5,300,30),Color.BLACK,isSmallScreen()==true ? 18:24,0);
    	
    	int ty = y;
    	// With no referral section, the list fills everything between the two dividers.
    	int th = bounds.getBottom() - y * 2;
    	w = 640;
    	y = y + th / 2;
    	
        addImage("blue_line.png",center.x,ty,640,5);
        addImage("blue_line.png",center.x,bounds.getBottom()-ty,640,5);

        itemHeight = 70;
        itemListView = new fsListView(layoutRect(center.x,y,w,th));
        itemListView.itemHeight = (int)scaleHeight(itemHeight);
        addChild(itemListView);
    }
    void updateLevelInfo(int level){
        // Each level's icon file is built from its number, so level 2 loads "level2_icon.png". A
        // level of 0 or less disables the icon instead.
        titleLabel.text = localDatabase.getMemberLevelName(level);
        if(level>0){
            levelIcon.loadImage(String.format("level%d_icon.png",level));
            levelIcon.enabled = true;
        }else{
        	levelIcon.enabled = false;
        }
        
        // Below level 3, the line shows the next level's name, discount and the getPointsForLevel
        // value as a commission percent; %% prints a literal percent sign. At level 3 or above the
        // line is cleared.
        if(level<3){
        	String mem = localDatabase.getMemberLevelName(level+1);
        	String dis = localDatabase.getDiscountText(level+1,"");
        	int com = localDatabase.getPointsForLevel(level+1);
            nextLevelLabel.text = String.format("下一等级:%s(扫码购买%s，推荐佣金%d%%)",mem,dis,com);
        }else{
        	nextLevelLabel.text = "";
        }
    }
    void layoutRecommendSection(int ty){
    	int oy = 15;
    	// The initial texts are placeholders that updateAccountLabels replaces.
    	referralCodeLabel = addLabel("我的推荐码:123456",scaledRect(10,ty+oy,360,30),Color.BLACK,isSmallScreen()==true ? 18:24,-1);
    	referralCodeLabel.bold = true;
    	balanceLabel = addLabel("余额:100.05元",scaledRect(isSmallScreen()==true ? 250:345,ty+oy,300,30),Color.BLACK,isSmallScreen()==true ? 18:24,-1);
    	balanceLabel.bold = true;
        addButton("提现",isSmallScreen()==true ? 450:590,ty+oy+20,isSmallScreen()==true ? 60:80,isSmallScreen()==true ? 35:60,"button_n.png","button_p.png",withdrawClickListener);
    	int ih = isSmallScreen()==true ? 100:150;
    	String text = "新客户注册会员时填写您的推荐码，他在扫码购买时可获得5%额外优惠，您可以获得30%的佣金分成。";
    	// The config entry replaces the built-in summary text when present.
    	text = localDatabase.getTextConfig("RecommendSummary",text);
        addEditField(text,220,ty+ih,430,isSmallScreen()==true ? 80:140);
    	ih = isSmallScreen()==true ? 120:210;
        addLinkButton("点击查看详细的推荐说明",isSmallScreen()==true ? 100:200,ty+ih,400,40,introduceClickListener);
    	ih = isSmallScreen()==true ? 100:230;
        addLabel("扫右面的二维码下载APP或点击分享",scaledRect(isSmallScreen()==true ? 220:10,ty+ih,420,40),Color.BLACK,isSmallScreen()==true ? 12:16,-1);
    	int w = isSmallScreen()==true ? 120:180;
    	ih = isSmallScreen()==true ? 80:160;
        addResourceImage("code_down.jpg",bounds.getRight()-w/2-10,ty+ih,w,w);
        // An image-less button covers the QR image at the same rect, so tapping the code opens the
        // share URL.
        addButton("",bounds.getRight()-w/2-10,ty+ih,w,w,"","",shareClickListener);
    }
    void updateAccountLabels(){
    	// The referral code comes from account.nickname and the balance from account.realName.
    	referralCodeLabel.text = "我的推荐码:" + localDatabase.account.nickname;
    	balanceLabel.text = String.format("余额:%s元",localDatabase.account.realName);
    }
    @Override
    public void onEnter(){
    	// Refreshes the rows each time the dialog is entered. The labels are updated only when the
    	// member layout created them.
    	rebuildInfoItems();
    	if(referralCodeLabel!=null)
    		updateAccountLabels();
    }
    void addInfoItem(String key,String value){
    	KEY_VALUE item = new KEY_VALUE();
    	item.key = key;
    	item.value = value;
    	infoItems.add(item);
    }
    void rebuildInfoItems(){
    	// Rebuilds every row from the stored account. If the row count changed, the row views are
    	// rebuilt; otherwise only label texts change.
    	String[] pcids,items;
    	String text,value,bid;
    	int i,j,cnt,n,bit;
    	List<String> names = new ArrayList<String>();

    	// The old row count is kept so the end of the method can decide between a full rebuild and
    	// an in-place update.
    	int count = infoItems.size();
    	infoItems.clear();
        addInfoItem("帐号：",localDatabase.account.phone);
    	if(StrCls.isEmpty(localDatabase.account.province)==true){
    		// Without a province, the nickname row shows the phone in parentheses.
    		value = String.format("(%s)",localDatabase.account.phone);
    	}else{
    		value = localDatabase.account.province;
    	}
        addInfoItem("昵称：",value);
        // The referrer, discount and commission rows appear only in recommend mode, and each is
        // skipped when empty or zero.
        if(localDatabase.isRecommend()==true){
        	if(StrCls.isEmpty(localDatabase.account.zipCode)==false){
                addInfoItem("推荐人：",localDatabase.account.zipCode);
        	}
        	value = localDatabase.getDiscountText(localDatabase.account.level,localDatabase.account.zipCode);
        	if(StrCls.isEmpty(value)==false){
        		addInfoItem("扫码购买折扣：",value);
        	}
        	n = localDatabase.getPointsForLevel(localDatabase.account.level);
        	if(n>0)
        		addInfoItem("推荐佣金：",StrCls.intToString(n)+" %");
        }
        addInfoItem("积分：",StrCls.intToString(localDatabase.account.gender));
        // The expiry row appears only when points are above zero and a birthday value is stored.
        if(localDatabase.account.gender>0 && StrCls.isEmpty(localDatabase.account.birthday)==false)
        	addInfoItem("积分有效期：",localDatabase.account.birthday);
        
        items = null;
        n = 0;
        if(StrCls.isEmpty(localDatabase.account.idCard)==false){
            // account.idCard holds comma-separated device entries, each read as "type:id". Every
            // entry needs a part after the colon, since pcids[1] is read.
            items = StrCls.split(localDatabase.account.idCard,",");
            n = items.length;
        }
        addInfoItem("已绑定设备：",String.format("%d 部",n));
        for(i=0;i<n;i++){
        	pcids = StrCls.split(items[i],":");
        	// A 32-character id shows the raw entry. Otherwise the id is prefixed "Pad:" for iPad
        	// and "Phone:" for any other type, so "iPhone:A1" becomes "Phone:A1". rebuildListView
        	// and rowClickListener look for these prefixes.
        	if(pcids[1].length()==32){
        		text = items[i];
        	}else{
        		text = pcids[1];
            	if(pcids[0].equals("iPad")==true){
            		text = "Pad:" + text;
            	}else{
            		text = "Phone:" + text;
            	}
        	}
        	// The entry whose id equals localDatabase.userName is labelled as the current device.
        	if(localDatabase.userName.equals(pcids[1])==true){
            	addInfoItem("[当前设备]",text);
        	}else{
                addInfoItem("",text);
        	}
        }

        cnt = 0;
        // The product count row is added with a placeholder and its index is kept, so the total
        // from the loop below can be written back into it.
        int productRow = infoItems.size();
        addInfoItem("已购买产品：","0");
        if(StrCls.isEmpty(localDatabase.account.avatar)==false){
            // account.avatar holds ";"-separated "bookId,bits" items. Each adds countBits(bits) to
            // the total, and each unit name from collectUnitNames becomes a "shortName-unitName"
            // row.
            pcids = StrCls.split(localDatabase.account.avatar,";");
            n = pcids.length;
            for(i=0;i<n;i++){
            	items = StrCls.split(pcids[i],",");
            	bid = items[0];
            	text = localDatabase.getBookShortName(bid);
            	bit = StrCls.parseInt(items[1]);
            	cnt = cnt + localDatabase.countBits(bit);
            	names.clear();
            	int unitCount = localDatabase.collectUnitNames(bid,bit,names); 
            	for(j=0;j<unitCount;j++){
            		value = text + "-" + names.get(j);
                    addInfoItem("",value);
            	}
            }
        }
    	KEY_VALUE item = infoItems.get(productRow);
    	item.value = String.format("%d 个",cnt);
    	// An equal row count is treated as an unchanged layout, so only the existing value labels
    	// are updated.
    	if(count!=infoItems.size()){
    		rebuildListView();
        }else{
        	updateValueLabels();
        }
    }
    void rebuildListView(){
    	// Builds one fsItemView per row, tagged with its index for rowClickListener, and stores
    	// each value label in valueLabels.
    	fsItemView itemView;
    	itemListView.clear();
    	valueLabels.clear();
    	for(int i=0;i<infoItems.size();i++){
    		KEY_VALUE item = infoItems.get(i);
    		itemView = new fsItemView(scaledRect(0,0,640,itemHeight),context);
    		itemView.setItem(i,rowClickListener);
            fsLabel lab1 = new fsLabel(scaledRect(30,15,250,30));
            lab1.textSize = 16;
            lab1.text = item.key;
            itemView.addChild(lab1);
            fsLabel lab2 = new fsLabel(scaledRect(250,15,300,30));
            lab2.textSize = 16;
            lab2.text = item.value;
            itemView.addChild(lab2);
            valueLabels.add(lab2);
            
            // Rows whose value contains "Phone:" or "Pad:" get an unbind button, and the nickname
            // row gets an arrow image.
            boolean isDev = (item.value.indexOf("Phone:")>=0 || item.value.indexOf("Pad:")>=0);
            if(isDev==true){
                fsButton unbindButton = new fsButton(scaledRect(550,15,70,50),context);
                unbindButton.messageWhat = 0;
                unbindButton.text = "解绑";
                unbindButton.textSize = 15;
                unbindButton.setNormalImage("button_n.png");
                unbindButton.setPressedImage("button_p.png");
                itemView.addChild(unbindButton);
            }
            if(item.key.equals("昵称：")==true){
                fsImage img = new fsImage(scaledRect(580,30,19,30));
                img.loadImage("cxz_common_arrow.png");
                itemView.addChild(img);
            }
            
            fsImage imgLine = new fsImage(scaledRect(20,27,600,50));
            imgLine.loadImage("line_70.png");
            itemView.addChild(imgLine);
            itemListView.addItem(itemView);
    	}
    }
    void updateValueLabels(){
    	// Relies on valueLabels being the same size as infoItems from the last rebuildListView.
    	// Device rows keep their previous text.
    	for(int i=0;i<infoItems.size();i++){
    		KEY_VALUE item = infoItems.get(i);
            boolean isDev = (item.value.indexOf("Phone:")>=0 || item.value.indexOf("Pad:")>=0);
            if(isDev==false){
        		fsLabel lab = valueLabels.get(i);
                lab.text = item.value;
            }
    	}
    }
    //---------------------------------------------------------------------------------
    @Override
    public boolean onMessage(int code,String m){
    	// Only "fail" replies set handled to true; every other case returns false.
    	boolean handled = false;
    	String myMessage = m;
    	String[] msg;
    	ACCOUNT_USER	user;
    	boolean		active;
    	int			bits;
    	
    	// 232: auto-login reply with the full account record
    	if(code==232){
        	hideWait();
        	if(StrCls.isEmpty(myMessage)==true){
        		showAlert("连接服务器失败");
        	}else{
            	// The reply is split on "|" with 30 passed to splitPadded, and fields 0 to 22 are
            	// read.
            	msg = StrCls.splitPadded(myMessage,"|",30);
        		if(msg[0].equals("success")==true){
        			// Phone and email stay as stored locally, and fields 2 to 22 fill the rest;
        			// field 1 is not read. Field 11 is read as the active flag, not stored in the
        			// user.
        			user = new ACCOUNT_USER();
        			user.phone = localDatabase.account.phone;
        			user.email = localDatabase.account.email;
        			user.province = msg[2];
        			user.token = msg[3];
        			user.sessionKey = msg[4];
        			user.deviceId = msg[5];
        			user.createTime = msg[6];
        			user.level = StrCls.parseInt(msg[7]);
        			user.gender = StrCls.parseInt(msg[8]);
        			user.avatar = msg[9];
        			user.idCard = msg[10];
        			active = StrCls.isTrue(msg[11]);
        			user.birthday = msg[12];
        			user.realName = msg[13];
        			user.nickname = msg[14];
        			user.zipCode = msg[15];
        			user.score = StrCls.parseInt(msg[16]);
        			user.loginCount = StrCls.parseInt(msg[17]);
        			user.vipLevel = StrCls.parseInt(msg[18]);
        			user.address = msg[19];
        			user.remark = msg[20];
        			user.city = msg[21];
        			user.bindCode = msg[22];
        			
        			syncClient.setAccount(user.phone);
        			localDatabase.setAccount(user);
        			// An active reply saves the license from the bookCode entry that matches the
        			// product string. If inactive with products, binding the current device is
        			// offered, and its reply comes back as code 234.
        			if(active==true){
        				bits = localDatabase.findIntByKey(localDatabase.bookCode,user.avatar);
        				keyData.saveLicense(5,bits,user.phone);
        			}else{
        				if(StrCls.isEmpty(user.avatar)==false){
        					showConfirmButtons("确认","帐号未绑定当前设备，是否要绑定当前设备？","确定",bindDeviceListener,"取消",null);
        				}
        			}
        			rebuildInfoItems();
            		// The level header and referral labels exist only in recommend mode.
            		if(localDatabase.isRecommend()==true){
            	    	updateLevelInfo(localDatabase.account.level);
            	    	updateAccountLabels();		
            		}
        		}else{
        			if(msg[0].equals("fail")==true){
        				// A "fail" reply clears the account and license, then shows the server's
        				// text or a default alert. backListener is passed to that alert. Any other
        				// first field is ignored.
        				localDatabase.clearAccountInfo();
        				keyData.saveLicense(0,0,"");
        				if(StrCls.isEmpty(msg[1])==true)
        					showAlert("帐号登录失败",backListener);
        				else
        					showAlert(msg[1],backListener);
        				handled = true;
        			}
        		}
        	}
    	// 234: bind device reply
    	}else if(code==234){
        	hideWait();
        	if(StrCls.isEmpty(myMessage)==true){
        		showAlert("连接服务器失败");
        	}else{
            	msg = StrCls.splitPadded(myMessage,"|",20);
        		if(msg[0].equals("success")==true){
        			// Fields 1 and 2 replace the product and device strings. The license is then
        			// recomputed the same way as in the 232 reply.
        			localDatabase.account.avatar = msg[1];
        			localDatabase.account.idCard = msg[2];
        			localDatabase.saveAccountInfo();
    				bits = localDatabase.findIntByKey(localDatabase.bookCode,localDatabase.account.avatar);
    				keyData.saveLicense(5,bits,localDatabase.account.phone);
        			
        			showAlert("绑定成功");
        			rebuildInfoItems();
        		}else{
        			if(msg[0].equals("fail")==true){
        				if(StrCls.isEmpty(msg[1])==true)
        					showAlert("操作失败");
        				else
        					showAlert(msg[1]);
        				handled = true;
        			}
        		}
        	}
    	// 235: unbind device reply
    	}else if(code==235){
        	hideWait();
        	if(StrCls.isEmpty(myMessage)==true){
        		showAlert("连接服务器失败");
        	}else{
            	msg = StrCls.splitPadded(myMessage,"|",20);
        		if(msg[0].equals("success")==true){
        			localDatabase.account.avatar = msg[1];
        			localDatabase.account.idCard = msg[2];
        			// Field 3 carries the updated points value. If the current device's userName
        			// is no longer among the bound devices, the license is reset.
        			localDatabase.account.gender = StrCls.parseInt(msg[3]);
        			localDatabase.saveAccountInfo();
        			if(localDatabase.containsEntry(localDatabase.userName, localDatabase.account.idCard)==false){
        				keyData.saveLicense(0,0,"");
        			}
        			showAlert("解绑成功");
        			rebuildInfoItems();
        		}else{
        			if(msg[0].equals("fail")==true){
        				if(StrCls.isEmpty(msg[1])==true)
        					showAlert("操作失败");
        				else
        					showAlert(msg[1]);
        				handled = true;
        			}
        		}
        	}
    	}
    	return handled;
    }
}
