/*
 * Builds a dialog for buying unlocks with the account balance. The constructor lays out a 3×4 grid
 * of checkboxes from an ini config file, then price labels, a password field and a buy button.
 * Each checkbox toggle calls updatePriceText, which picks a list price by how many boxes are
 * selected, applies the account's discount and stores memberPrice and payAmount. The pay listener
 * reads those fields, checks the balance and password, and sends a request carrying the selected
 * bit mask. The reply comes back through onMessage with code 248, which updates the stored balance
 * and token and saves the license.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.MsgQueue;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsCheckBox;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.PRODUCT_INFO;

import java.util.ArrayList;
import java.util.List;

public class BalancePayDialog extends BaseDialog {

	/**
	 * List price for the current number of selected boxes, 0 when none are selected; sent
	 * unchanged with the buy request.
	 */
	int memberPrice;
	int reserveValue;
	fsLabel tipLabel, priceLabel, pointsLabel, payLabel,balanceLabel;
	fsEdit passwordEdit;
	/**
	 * Discounted amount shown to the user and compared against the balance in payClickListener.
	 */
	float payAmount;
	MsgQueue msgQueue;
	/**
	 * Fixes the array size, the grid (3 rows of 4) and the bit positions 0–11 used by the
	 * selection mask.
	 */
	int checkCount=12;
	fsCheckBox[] checkBoxes=new fsCheckBox[checkCount];
	List<PRODUCT_INFO> productList=new ArrayList<PRODUCT_INFO>();
	int productTotal;
	//设置复选框点击事件
	View.OnClickListener checkClickListener=new View.OnClickListener(){
		public void onClick(View arg0) {
			// The tag holds the box index set in loadCheckItems; autoToggle is off, so the state
			// is flipped here and the price recomputed.
			int idx=StrCls.parseInt(arg0.getTag().toString());
			checkBoxes[idx].setChecked(! checkBoxes[idx].checked);
			updatePriceText();
		}
	};

	String configName;
	public BalancePayDialog(Context context,Resources resources,Handler handler,CGRect bounds) {
		super(context,resources,handler,bounds);
		//固定宽度640，高度按比例设定
		int ah=(int)(640*this.bounds.height/this.bounds.width);
		resize(640,ah);

		addFullScreenImage("word_back.png") ;

		productTotal=localDatabase.loadProducts(productList);
		addSubtitle("会员余额购买");
		addBackButton() ;
		int bw,bh;
		if (isSmallScreen()) 	bw=130; else 	bw=210;
		if (isSmallScreen()) bh=50; else 	bh=80;
		if(anUtils.isNormalAspect()) ;
		//记录
		if (isSmallScreen()) addButton("购买记录",this.bounds.getRight()-50,30,80,40,"colorbutton_n.png","colorbutton_n.png",buyRecordListener);
		else 	addButton("购买记录",this.bounds.getRight()-70,50,130,60,"colorbutton_n.png","colorbutton_n.png",buyRecordListener);

		// configName names the ini file, the price list and the product in the buy request.
		configName=localDatabase.stripBookSuffix( localDatabase.getBookId()); //当前产品
		String bn=localDatabase.getBookShortName(configName);
		//提示
		addLabel(bn,layoutRect(center.x,90,300,60),Color.BLACK,20,0);
		//字段控制文件
		anUtils.copyRawToFile(configName+".ini");
		String tips="余额购买多个年级，需下载安装多个APP，并登录会员即可解锁";
		tipLabel=addLabel(tips,layoutRect(center.x,120,640,60),Color.RED,15,0);
		// Hidden until more than two boxes are selected; updatePriceText toggles it.
		tipLabel.enabled= false;
		loadCheckItems(configName);

		priceLabel=addLabel("余额购买",layoutRect(center.x,250,640,50),Color.RED,25,0);
		pointsLabel=addLabel("",layoutRect(center.x,290,600,50),Color.BLACK,16,0);
		payLabel=addLabel("",layoutRect(center.x,340,500,50),Color.RED,32,0); payLabel.bold=true;

		balanceLabel=addLabel("",layoutRect(center.x,450,500,50),Color.BLUE,28,0); balanceLabel.bold=true;

		String attentions="        会员使用余额购买一次性购买的越多，折扣也越多，购买后立即解锁。\r\n";
		attentions+="\r\n        如有问题可联系QQ客服:123456789";
		// A "BalancePay" text config overrides the built-in notice, which is used as the fallback.
		attentions=localDatabase.getTextConfig("BalancePay",attentions);
		addEditField(attentions,this.center.x,550,620,100);

		addLabel("密码",layoutRect(200,650,150,40),Color.BLACK,fontSizeMedium,-1);
		passwordEdit=new fsEdit(layoutRect(this.center.x+50,650,300,60),context,"edit.png",GlobalCache.keyBoard);
		passwordEdit.password=true; addChild(passwordEdit);

		addButton("购买",center.x,750,bw,bh,"button_n.png","button_n.png",payClickListener);

		// Must run after every label exists, because updatePriceText writes into them.
		updatePriceText(); //显示价格

		// The shared global keyboard is added to this dialog in symbol mode and starts disabled.
		GlobalCache.keyBoard.setMode(fsKeyBoard.MODE_SYMBOL);
		GlobalCache.keyBoard.enabled=false ;
		addChild(GlobalCache.keyBoard);
	}

	void loadCheckItems(String fn){
		int wb=160,hb=30;
		// Grid position: i=5 gives row 1, column 1, so x=110+150=260 and y=180.
		for (int i=0;i<checkCount;i++){
			int bt=i/4, lf=i%4;
			checkBoxes[i]=new fsCheckBox(layoutRect(110+lf*(wb-10),150+bt*hb,wb,hb),context,"check_n.png","check_p.png","",15);
			// Every box starts checked and locked; only indexes listed in the ini are unlocked
			// below.
			checkBoxes[i].autoToggle=false; checkBoxes[i].setChecked(true);
			checkBoxes[i].setTag(StrCls.intToString(i)); checkBoxes[i].setClickListener(checkClickListener);
			checkBoxes[i].setLocked(true);
			addChild(checkBoxes[i]);
		}
		//加载判断说明
		List<String> lines=new ArrayList<String>();
		int rw=FileCls.readLines(BaseDB.dataDir+fn+".ini",lines);
		for (int i=0;i<rw;i++) {
			// Lines of two characters or fewer are skipped, so the following length check always
			// holds and only serves to drop // comment lines.
			String s=lines.get(i); if (s.length()<=2) continue;
			if (s.length()>=2)  {
				char c0=s.charAt(0),c1=s.charAt(1);
				//排除注释行
				if (c0=='/'&& c1=='/') continue;
			}
			// Field 6 is the checkbox index and field 2 its label; an index outside 0–11 throws on
			// the array access.
			String[] mt=StrCls.splitPadded(s,"|",10);
			int ic=StrCls.parseInt(mt[6]);
			checkBoxes[ic].setLocked(false); checkBoxes[ic].setText(mt[2]);
		}
	}

	/**
	 * Comma list, one entry per box: an empty entry locks the box, otherwise it sets the label and
	 * unlocks it.
	 */
	void setCheckValues(String s){
		String[] mt=StrCls.splitPadded(s,",",checkCount);
		for (int i=0;i<checkCount;i++) {
			if (StrCls.isEmpty(mt[i])) checkBoxes[i].setLocked(true);
			else {
				checkBoxes[i].setText(mt[i]);
				checkBoxes[i].setLocked(false);
			}
		}
	}

	/**
	 * Boxes whose enabled flag is false yield empty entries, so positions stay aligned with
	 * setCheckValues.
	 */
	String getCheckValues(){
		String[] mt=new String[checkCount];
		for (int i=0;i<checkCount;i++) {
			if (! checkBoxes[i].enabled) mt[i]="";
			else	mt[i]=checkBoxes[i].getText();
		}
		return StrCls.join(mt, ",", checkCount);
	}

	//根据标志位数字显示
	void applyCheckState(int n){
		// A negative n checks every enabled box; otherwise box i follows bit i, e.g. n=5 checks
		// boxes 0 and 2. n is stored as given, negative included.
		for (int i=0;i<checkCount;i++) {
			if (! checkBoxes[i].enabled) continue;
			if (n<0) checkBoxes[i].checked=true;
			else checkBoxes[i].checked=StrCls.testBit(n,i);
		}
		localDatabase.setSystemInt("ScanBookCheck", n) ;
	}

	/**
	 * Boxes 0, 1 and 3 checked give 1+2+8=11; boxes whose enabled flag is false never set a bit.
	 */
	int getSelectedMask(){
		int res=0;
		for (int i=0;i<checkCount;i++){
			if (! checkBoxes[i].enabled) continue;
			if (checkBoxes[i].checked) res=StrCls.setBit(res,i,1) ;
		}
		return res;
	}
	//获取当前选择的个数
	int getSelectedCount(){
		// This count chooses the price-list entry in updatePriceText.
		int res=0;
		for (int i=0;i<checkCount;i++) {
			if (! checkBoxes[i].enabled) continue;
			if (checkBoxes[i].checked) res++ ;
		}
		return res ;
	}
	//按键处理
	@Override public boolean onKeyDown(int k,KeyEvent m){
		// Disables the shared keyboard before default back handling.
		if (k==KeyEvent.KEYCODE_BACK ) GlobalCache.keyBoard.enabled=false ;
		return super.onKeyDown(k,m);
	}

	public void refreshChecks(int n){
		// Exceptions are only printed, leaving the previous labels in place.
		try{
			applyCheckState(n); updatePriceText();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//重新按选择价格显示
	void updatePriceText() {
		// With n boxes selected, entry n-1 is used, e.g. 3 boxes read mt[2]; an empty or
		// unparsable entry becomes 98.
		String[] mt = StrCls.splitPadded(localDatabase.getPriceList(configName), ",", 12);
		int n = getSelectedCount();
		if (n > 0) memberPrice = StrCls.parseIntOr(mt[n - 1], 98);
		else memberPrice = 0;
		tipLabel.enabled = (n > 2) ;

		int level=localDatabase.account.level ;
		String sn=localDatabase.getMemberLevelName(level);
		String tr=localDatabase.getDiscountText(level,localDatabase.account.zipCode);
		float rate=localDatabase.getDiscountRate(level,localDatabase.account.zipCode);
		// Three cases: price above 1, exactly 1, or 0 with nothing selected. A non-member with a
		// referrer in zipCode pays 95%, e.g. 98*0.95 = 93.10; members pay memberPrice times their
		// level rate.
		if (memberPrice > 1) {
			if (level==0) { //非会员
				if (localDatabase.account.zipCode.equals("")){
					payAmount=memberPrice;
					priceLabel.text = String.format("会员优惠价：%d元 ", memberPrice);
				} else {
					payAmount=memberPrice*0.95f;
					priceLabel.text = String.format("优惠价：%d元 + 95折(推荐人:%s)", memberPrice, localDatabase.account.zipCode);
				}
			} else {
				payAmount =memberPrice *rate ;
				priceLabel.text = String.format("%s优惠价：%d元 + %s", sn, memberPrice, tr);
			}
			//绑定才显示
			if (! localDatabase.account.idCard.equals(""))	pointsLabel.text = String.format("购买可获得%d积分（解绑一次设备需要20积分）", n * 10);
		} else if (memberPrice == 1) {
			if (level==0) { //非会员
				if (localDatabase.account.zipCode.equals("")){
					payAmount=memberPrice;
					priceLabel.text = String.format("原价：%d元 ", memberPrice);
				} else {
					payAmount=memberPrice*0.95f;
					priceLabel.text = String.format("原价：%d元 + 95折(推荐人:%s)", memberPrice, localDatabase.account.zipCode);
				}
			} else {
				payAmount =memberPrice *rate ;
				priceLabel.text = String.format("%s优惠价：%d元 + %s", sn, memberPrice, tr);
			}
			//绑定才显示
			if (! localDatabase.account.idCard.equals(""))	pointsLabel.text = String.format("购买可获得%d积分（解绑一次设备需要20积分）", n * 10);
		}
		else { priceLabel.text = "余额购买";	pointsLabel.text = "";}

		// Shown with two decimals, e.g. 93.10.
		payLabel.text=String.format("需付款：%.2f 元",payAmount);
		// The balance is shown exactly as stored in account.realName.
		balanceLabel.text=String.format("当前余额：%s 元",localDatabase.account.realName);
	}

	//应支付金额 (金额，余额)，超出余额不足0.5时按余额计
	float getPayable(float a,float b){
		//足够购买的，直接返回本身
		if (a<=b) return a ;
		// If the amount exceeds the balance by less than 0.5, the balance is charged instead:
		// a=93.10, b=92.80 gives 92.80 and passes; b=92.50 gives 93.10 and fails.
		float res=a;
		//差额小于最小支付单位，按余额支付
		if (a<b+0.5f) res=b ;
		return res;
	}

	//-----------------------------事件-------------------------------
	//查看帐单详情
	View.OnClickListener buyRecordListener = new View.OnClickListener(){
		public void onClick(View arg0) {
			try {
				showWait("请等待...");
				//购买日志
				localDatabase.payCategory="buy";
				BaseDialog dialog=new AccountTransDialog(context,resources,handler,frame);
				showDialog(dialog,true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs whether showDialog returned or threw.
			hideWait();
		}
	};

	//用余额购买
	View.OnClickListener payClickListener = new View.OnClickListener(){
		public void onClick(View arg0) {
			try {
				String pass=passwordEdit.getText().trim();
				//余额不足
				float bal=StrCls.parseFloatOr(localDatabase.account.realName,0);
				float xf=getPayable(payAmount,bal);
				if (bal<xf){ showAlert("您的余额不足"); return ; }
				if (pass.length()==0) 	{showAlert("请输入会员登录密码"); 	return ; }
				if (pass.length()<4) 	{showAlert("密码错误"); 	return ; }
				//选择上当前的配置参数名称
				int n=getSelectedMask() ;
				// Sends memberPrice, not the discounted payAmount, along with the selection mask
				// and referrer; the wait indicator is shown after sending and cleared in
				// onMessage.
				syncClient.sendBalanceBuy(pass,configName,n,memberPrice, localDatabase.account.zipCode,handler) ;
				showWaitAt("请等待...",20,layoutRect(center.x, center.y, 300, 80));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//-----------------------------网络-------------------------------
	SyncClient syncClient=GlobalCache.syncClient ;
	LocalDatabase localDatabase=GlobalCache.database ;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debugCls=GlobalCache.debug;
	//消息处理
	@Override public boolean onMessage(int msg,String s){
		boolean res=true;
		// An empty reply counts as a connection failure and returns true.
		if (s.equals("")){hideWait();	showAlert("连接服务器失败"); 	return res;	}
		String[] mt=StrCls.splitPadded(s,"|",10);
		String res1=mt[0] ;
		if (msg==248){
			hideWait();
			// On "fail", the server's message in field 1 is shown when present.
			if (res1.equals("fail")) { if (mt[1].equals("")) showAlert("购买失败"); else showAlert(mt[1],null); return res;}
			if (! res1.equals("success")) {	showAlert("购买失败"); 	return res;	}
			// On success, field 2 is the new balance and field 3 the token; both are saved before
			// unlocking.
			localDatabase.account.realName=mt[2];
			localDatabase.account.token=mt[3] ;
			localDatabase.saveAccountInfo();

			// The unlock value is derived from bookCode and the new token.
			int n=localDatabase.findIntByKey(localDatabase.bookCode, mt[3]) ;
			onUnlockResult(n);
		}
		// Success and messages other than 248 return false; empty and failed replies return true.
		res=false ;
		return res ;
	}

	void onUnlockResult(int res){
		// Only 0–8191 is accepted; the value is saved through saveLicense with 6, and closing the
		// alert runs backListener.
		if ((res<0)||(res>=8192)) 	showAlert("解锁失败");
		else  {
			keyData.saveLicense(6,res,"");
			showAlert("解锁成功",backListener);
		}
	}
}
