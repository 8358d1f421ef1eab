/*
 * Shows a book page with tappable hotspots and plays the audio segment tied to each one, in
 * single-tap, continuous-tap, automatic-reading and looped-repeat modes. loadPage pulls the page's
 * hotspots from the shared LocalDatabase, scales them from page-image pixels into the 640-wide
 * layout and resets the per-page state. Touch handlers and bar buttons then call playHot; the
 * audio-end callback lands in onPlayFinish, which picks the next hotspot or page and arms a timer
 * that calls resumeReading. database.examDepth and the click mode stored in the database act as
 * the shared switch: stopReading sets examDepth to 0, so pending timers do nothing when they fire.
 * A background thread polls every 20 ms for the end of audio and for idle timeout, and paywall
 * checks post PAYWALL_CODE through the handler so onMessage can ask the user.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.elnelor.common.DebugCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGPoint;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsMenu;
import com.elnelor.fsui.fsTimer;
import com.elnelor.fsui.fsView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.REPEAT_MARK;
import com.elnelor.struct.REPEAT_SET;

import java.util.ArrayList;
import java.util.List;

public class ReadDialog extends BaseDialog {
	/**
	 * Size of the hot-view pool and of hotInfos; createHotViews builds all MAX_HOTS views once,
	 * and the show and hide loops walk the whole pool.
	 */
	static int MAX_HOTS = 200;
	/**
	 * Number of lock icons updateLockIcons can place, one per entry in the page's comma-separated
	 * lock info.
	 */
	static int MAX_LOCKS = 30;
	static int MAX_TEMP = MAX_HOTS;		//热点标签,每个热点至多一个
	
	//用户点击模式
	static int CLICK_STOP = 0;				//单句点读，播放后停止
	static int CLICK_CONTINUE = 1;			//连续点读，播放后不停止
	static int CLICK_READ = 2;				//朗读状态，按照规则自动播放
	
	/**
	 * Posted by isPaywalled and isPaywalledRepeat; onMessage answers it with a confirm box.
	 */
	static int PAYWALL_CODE = 100;			//是否需要购买的消息
	static int SPARE_CODE = 10;
	
	//复述功能
	static int REPEAT_IDLE = 0;
	/**
	 * Repeat picking runs IDLE, then PICK_START after the repeat button, PICK_END after the first
	 * tapped sentence, and ACTIVE after the second tapped sentence or a chosen mark; the repeat
	 * button in any other state, or a manual page turn while ACTIVE, goes back to IDLE.
	 */
	static int REPEAT_PICK_START = 1;
	static int REPEAT_PICK_END = 2;
	static int REPEAT_ACTIVE = 3;
	
	fsItemView topBar;						//页面顶部按钮栏
	fsButton backButton;
	fsButton categoryButton;
	fsButton repeatButton;
	fsButton markButton;
	fsButton fullscreenButton;
	fsButton setButton;
	fsItemView bottomBar;					//页面底部按钮栏
	fsButton prevButton;
	fsButton nextButton;
	fsButton playButton;
	fsLabel pageLabelLeft;
	fsLabel pageLabelRight;
	
	CategoryList categoryList;
	RepeatMarkList repeatList;
	fsMenu hotMenu;							//热点菜单
	
	/**
	 * Reusable outline views, one per possible hotspot; index i frames hotInfos[i].
	 */
	HotView[] hotViews = new HotView[MAX_HOTS];
	/**
	 * Filled by database.loadHotSpots; loadPage scales each entry in place and then copies it into
	 * hotInfos.
	 */
	List<HOT_INFO> hotList = new ArrayList<HOT_INFO>();
	/**
	 * Hotspots of the current page in layout units; loadPage writes entries 0 to hotCount-1.
	 */
	HOT_INFO[] hotInfos = new HOT_INFO[MAX_HOTS];
	private anAudio audioPlayer;
	
	fsImage[] lockImages = new fsImage[MAX_LOCKS];
	/**
	 * Background polling task; closeDialog stops it.
	 */
	StudyTimeRunnable refreshTask;
	
	fsLabel debugLabel;						//状态文字
	REPEAT_SET repeatSet = new REPEAT_SET();
	PageView pageView;
	HotView hotView;
	/**
	 * Hotspot label images added by addHotLabel; tempCount counts the slots in use, and
	 * clearTempViews empties them on every loadPage.
	 */
	fsView[] tempViews = new fsView[MAX_TEMP];
	int tempCount = 0;
	
	SyncClient syncClient;
	LocalDatabase database;
	DebugCls debugCls;
	
	fsButton cornerButton;
	/**
	 * Hotspot being played or about to be played; loadPage resets it to 0, and a value equal to
	 * hotCount means the end of the page was reached.
	 */
	int currentIndex;
	int hotCount;
	/**
	 * Set by page slides: a previous-page slide stores the caller's deltaX, and a next-page slide
	 * stores frame width minus 20.
	 */
	int slideOffset = 0;
	/**
	 * Time of the last touch down in ms; 0 means no press is pending, which makes
	 * hotPlayListener's long-press play do nothing.
	 */
	long downTime;
	/**
	 * Mirrors the play button; onPlayFinish keeps automatic reading going only while this is true.
	 */
	boolean playing = false;
	/**
	 * Blocks a second page turn until loadPage clears it, or until a paywall or missing page image
	 * aborts the turn.
	 */
	boolean turning = false;
	/**
	 * When true, the next play moves on to the next hotspot and uses its hotWidth track; when
	 * false, the current hotspot is replayed with its hotHeight track (readMode 1).
	 */
	boolean autoAdvance = true;
	/**
	 * Copied from userSettings.readChinese in onEnter; 1 makes each hotspot with a second track
	 * play twice.
	 */
	int readMode;
	int topBarHeight;
	/**
	 * Taps on the empty middle area; the third tap shows every hotspot frame.
	 */
	int tapCount;
	/**
	 * Reference x for swipe detection; it moves each time a turn fires, so a continued drag needs
	 * another 50 units.
	 */
	int lastX;
	/**
	 * Target whose audio file was last loaded, so a later play of the same target can seek instead
	 * of reloading.
	 */
	String lastWord = "";
	
	/**
	 * Set once in the constructor; it keeps the page full height, adds a standalone back button
	 * and stops empty-area taps from revealing the bars.
	 */
	boolean restricted = false;
	
	public ReadDialog(Context context, Resources res, Handler msgHandler,
			CGRect bound) {
		super(context, res, msgHandler, bound);
		syncClient = GlobalCache.syncClient;
		database = GlobalCache.database;
		debugCls = GlobalCache.debug;
		
		// Restricted when the book is a picture book and either the UI is not Chinese or the
		// database is in its review period.
		if (GlobalCache.isPicBook() && (!isChinese() || database.isInReviewPeriod())) restricted = true;
		
		// The unshrunk bounds and frame are kept so refreshLayout can start from them each time,
		// instead of shrinking an already shrunk frame again.
		normalBounds = bounds;
		normalFrame = frame;
		updateLayout();
		
		initPageView(database.currentPage, database.currentPage);
		
		int top;
		// top is the bar's vertical centre. With topBarHeight 30, top = 30 puts the 60-high bar at
		// 0..60 over the page, and top = -30 puts it at -60..0, in the strip that updateLayout
		// reserved above the shrunk frame.
		if (database.userSettings.autoHideBars == 1 || restricted) top = topBarHeight;
		else top = -topBarHeight;
		if (restricted) {
			int height;
			if (anUtils.isNormalAspect()) height = 60;
			else height = 100;
			// Restricted mode gets its own back button in the top-left corner, 60 units square on
			// normal aspect and 100 otherwise.
			addButton("", height/2, height/2, height, height, "btn_backhome.png", "btn_backhome.png", backHomeListener);
		}
		topBar = new fsItemView(layoutRect(center.x, top, 640, topBarHeight*2), context);
		topBar.backgroundColor = 0xffdcdcdc;
		topBar.enabled = false;
		addChild(topBar);
		addBarImage("split_line.png", center.x, topBarHeight*2-1, bounds.getRight(), 10, topBar);
		backButton = addBarButton("", topBarHeight, topBarHeight+0, topBarHeight*2, topBarHeight*2, "btn_backhome.png", "btn_backhome.png", backHomeListener, topBar);
		categoryButton = addBarButton("", 150, topBarHeight+0, topBarHeight*2, topBarHeight*2, "btn_category.png", "btn_category.png", categoryClick, topBar);
		repeatButton = addBarButton("", center.x-60, topBarHeight+0, topBarHeight*2, topBarHeight*2, "btn_repeat_n.png", "btn_repeat_n.png", repeatClick, topBar);
		markButton = addBarButton("", center.x+60, topBarHeight+0, topBarHeight*2, topBarHeight*2, "btn_repeat_mark.png", "btn_repeat_mark.png", repeatMarkClick, topBar);
		fullscreenButton = addBarButton("", center.x+170, topBarHeight+0, topBarHeight*2, topBarHeight*2, "btn_fullscreen.png", "btn_fullscreen.png", fullscreenClick, topBar);
		setButton = addBarButton("", bounds.getRight()-50, topBarHeight+0, topBarHeight*2, topBarHeight*2, "btn_set.png", "btn_set.png", setClick, topBar);
		// This call also drops repeatList and resets topBarHeight (to 0 in auto-hide mode), so it
		// has to come after the bar buttons that were laid out with the earlier value.
		updateFullscreenButton();
		
		int height;
		if (anUtils.isNormalAspect()) height = 50;
		else height = 88;
		bottomBar = new fsItemView(layoutRect(center.x, bounds.height-height/2, bounds.getRight(), height), context);
		addChild(bottomBar);
		
		prevButton = addBarButton("", 70, height/2, height, height, "prev_arrow.png", "prev_arrow.png", prevClick, bottomBar);
		nextButton = addBarButton("", bounds.getRight()-70, height/2, height, height, "next_arrow.png", "next_arrow.png", nextClick, bottomBar);
		playButton = addBarButton("", center.x, height/2, height, height, "btn_playread.png", "btn_playread.png", playClick, bottomBar);
		String text;
		if (isChinese()) text = String.format("第%s页", database.getPageLabel(database.currentPage));
		else text = String.format("Page%s", database.getPageLabel(database.currentPage));
		// Both labels show the same page text, 120 units to either side of the play button.
		pageLabelLeft = addBarLabel(text, center.x-120, height/2, 120, 0, Color.BLACK, anUtils.isNormalAspect() ? 16 : 13, bottomBar);
		pageLabelRight = addBarLabel(text, center.x+120, height/2, 120, 0, Color.BLACK, anUtils.isNormalAspect() ? 16 : 13, bottomBar);
		
		audioPlayer = new anAudio(context, audioEndListener);
		refreshTask = new StudyTimeRunnable();
		// The polling thread runs until closeDialog calls refreshTask.stop().
		new Thread(refreshTask).start();
	
		debugLabel = addLabel("", layoutRect(center.x, 120, 640, 50), Color.BLUE, fontSizeSmall, 0);
		// The status label shows "dev" or "debug" in those modes and is hidden otherwise.
		if (GlobalCache.isUpdating) setStatusText("dev");
		else if (GlobalCache.demoMode) setStatusText("debug");
		else debugLabel.setLocked(true);
		
		createHotViews();
		// hotView outlines the hotspot being played or touched; hotHighlight carries a hotspot's
		// text label for showHotText.
		hotView = new HotView(0, 0, 100, 100);
		hotView.dialog = this;
		hotView.borderWidth = 2;
		hotView.setLocked(true);
		addChild(hotView);
		hotHighlight = new HotView(0, 0, 100, 100);
		hotHighlight.borderWidth = 2;
		hotHighlight.fillColor = 0xc0c0c0c0;
		hotHighlight.setLocked(true);
		hotHighlight.compact = anUtils.isNormalAspect();
		addChild(hotHighlight);
		
		// onEnter calls refreshLayout, which lays out again and calls loadPage a second time with
		// the final bounds.
		loadPage();
		onEnter();
	}
	
	public fsButton addBarButton(String text, int x, int y, int width, int height,
			String imageNormal, String imagePressed, OnClickListener click, fsItemView owner) {
		// x and y are the centre in 640-wide layout units and are converted to pixels inside the
		// owner bar. Width is scaled by scaleY, so equal width and height give a square button: x
		// 150, width 60, scaleX 2, scaleY 1.5 gives left 240 and width 90.
		CGRect rect = new CGRect(scaleX*(x-width/2), scaleY*(y-height/2), scaleY*width, scaleY*height);
		fsButton btn = new fsButton(rect, context);
		btn.messageWhat = 0;
		btn.text = text;
		btn.setNormalImage(imageNormal);
		btn.setPressedImage(imagePressed);
		btn.onClick = click;
		owner.addChild(btn);
		return btn;
	}
	
	public fsLabel addBarLabel(String text, int x, int y, int width, int height,
			int color, int textSize, fsItemView owner) {
		// The height argument only shifts the top edge; the rect itself is given height 0.
		CGRect rect = new CGRect(scaleX*(x-width/2), scaleY*(y-height/2), scaleX*width, 0);
		fsLabel view = new fsLabel(rect);
		view.text = text;
		view.textColor = color;
		view.textSize = textSize;
		view.textAlign = 0;
		owner.addChild(view);
		return view;
	}
	
	public fsImage addBarImage(String image, int x, int y, int width, int height, fsItemView owner) {
		// Unlike bar buttons, images scale width by scaleX and height by scaleY.
		CGRect rect = new CGRect(scaleX*(x-width/2), scaleY*(y-height/2), scaleX*width, scaleY*height);
		fsImage img = new fsImage(rect);
		img.loadImage(image);
		owner.addChild(img);
		return img;
	}
	
	void updateLayout() {
		// Logical width is fixed at 640 and the height keeps the screen ratio: 1280x800 gives 400.
		int height = (int)(640.0f*bounds.height/bounds.width);
		resize(640, height);
		
		topBarHeight = anUtils.isNormalAspect() ? 30 : 50;
		float space = topBarHeight*2*scaleY;
		// With visible bars the page frame moves down by two bar heights in pixels and the layout
		// is resized for the shorter frame. topBarHeight is then expressed in the scale after that
		// resize, so the bar still fills the reserved pixels: 120 px at scaleY 1.8 gives 33.
		if (database.userSettings.autoHideBars == 0 && !restricted) {
			updateFrame(new CGRect(0, space, frame.width, frame.height-space));
			resize(640, height);
			topBarHeight = (int)(space/scaleY/2);
		}
	}

	@Override
	public void onEnter() {
		// Volume setting 0 maps to 0.5, 1 to 0.75, 2 to 1.0 and any other value to 1.5.
		if (database.userSettings.playVolume == 0) audioPlayer.volume = 0.5f;
		else if (database.userSettings.playVolume == 1) audioPlayer.volume = 0.75f;
		else if (database.userSettings.playVolume == 2) audioPlayer.volume = 1.0f;
		else audioPlayer.volume = 1.5f;
		
		readMode = database.userSettings.readChinese;
		// In auto-hide mode the bars appear briefly and a 3-second timer hides them again;
		// otherwise they are shown with no timer. Both calls act only on a bar that is currently
		// disabled.
		if (database.userSettings.autoHideBars == 1) {
			showTopBarTemporarily(true);
			showBottomBarTemporarily(true);
		}
		else {
			showTopBarTemporarily(false);
			showBottomBarTemporarily(false);
		}
		
		// Rebuilds the layout from the normal bounds, reloads the hotspots and sets the bars from
		// the stored autoHideBars value.
		refreshLayout();
		if (database.userSettings.showHot == 1) showAllHotFrames();
		else hideAllHotViews();
	}

	@Override
	public boolean onMessage(int msgCode, String msgArg) {
		// Returns true only for PAYWALL_CODE; OK closes the reader through confirmBackListener,
		// and Cancel has no listener.
		boolean hasProcessed = false;
		if (msgCode == PAYWALL_CODE) {
			showConfirmButtons("提示", msgArg, "确定", confirmBackListener, "取消", null);
			hasProcessed = true;
		}
		return hasProcessed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press stops audio and automatic reading before the base class handles the key.
		stopReading();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void closeDialog() {
		// The polling flag is set before the base class closes the dialog, so polling ends with
		// it.
		refreshTask.stop();
		super.closeDialog();
	}
	
	//全屏模式调整布局
	void refreshLayout() {
		// Resetting to the normal bounds before updateLayout keeps repeated fullscreen toggles
		// from shrinking the frame again each time.
		bounds = normalBounds;
		frame = normalFrame;
		updateLayout();
		pageView.bounds = frame;
		pageView.showPage(database.currentPage);
		
		hotView.setLocked(true);
		hideAllHotViews();
		// loadPage rescales the hotspots to the new bounds.
		loadPage();
		
		// Moved only when the button exists, to the top-right corner, three bar heights wide.
		if (cornerButton != null) cornerButton.bounds = layoutRect((int)(bounds.right-1.3*topBarHeight), (int)(0.5*topBarHeight), topBarHeight*3, (int)(1.5*topBarHeight));
		
		// The flag passed to setTopBarVisible and setBottomBarVisible goes straight to setLocked,
		// where true hides the bar as it hides hot views. Restricted mode therefore hides the top
		// bar and shows the bottom bar, while auto-hide mode hides both.
		if (restricted) {
			setTopBarVisible(true);
			setBottomBarVisible(false);
		}
		else {
			setTopBarVisible(StrCls.intToBool(database.userSettings.autoHideBars));
			setBottomBarVisible(StrCls.intToBool(database.userSettings.autoHideBars));
		}
		updateFullscreenButton();
	}
	
	CGRect normalBounds;
	CGRect normalFrame;

	void updateFullscreenButton() {
		String image;
		// The mark list is rebuilt under the new bar height: the old one is hidden.
		if (repeatList != null) repeatList.setLocked(true);
		// topBarHeight becomes 0 in auto-hide mode, so lists opened afterwards start at y = 11,
		// just below the top edge.
		if (database.userSettings.autoHideBars == 1) {
			image = "btn_normalscreen.png";
			topBarHeight = 0;
			repeatList = null;
		}
		else {
			image = "btn_fullscreen.png";
			topBarHeight = anUtils.isNormalAspect() ? 30 : 50;
			repeatList = null;
		}
		fullscreenButton.setNormalImage(image);
		fullscreenButton.setPressedImage(image);
	}
	
	/**
	 * Fired 3 s after hideTemporarily shows the repeat and mark buttons, and hides them again.
	 */
	OnClickListener hideButtonsListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				repeatButton.setLocked(true);
				markButton.setLocked(true);
			}
			catch (Exception ex) {}
		}
	};
	
	void hideTemporarily() {
		repeatButton.setLocked(false);
		markButton.setLocked(false);
		startTimer(3000, false, hideButtonsListener);
	}
	
	void setTopBarVisible(boolean show) {
		// true hides the bar and false shows it, which is how every caller uses it.
		topBar.setLocked(show);
	}
	
	OnClickListener hideTopBarListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The setting is checked again when the timer fires, so the bar stays up if the user
			// left auto-hide mode within those 3 s.
			try {
				if (database.userSettings.autoHideBars != 0) setTopBarVisible(true);
			}
			catch (Exception ex) {}
		}
	};
	
	void showTopBarTemporarily(boolean autoHide) {
		// Acts only when the bar is hidden, so a tap while it is already visible does not restart
		// the timer.
		if (!topBar.enabled) {
			setTopBarVisible(false);
			if (autoHide) startTimer(3000, false, hideTopBarListener);
		}
	}
	
	void setBottomBarVisible(boolean show) {
		// Uses the same true-hides convention as the top bar.
		bottomBar.setLocked(show);
	}
	
	OnClickListener hideBottomBarListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				if (database.userSettings.autoHideBars != 0) setBottomBarVisible(true);
			}
			catch (Exception ex) {}
		}
	};
	
	void showBottomBarTemporarily(boolean autoHide) {
		if (!bottomBar.enabled) {
			setBottomBarVisible(false);
			if (autoHide) startTimer(3000, false, hideBottomBarListener);
		}
	}
	
	/**
	 * Returns the next hotspot with a non-empty target, stopping at an empty slot. It moves on
	 * only when autoAdvance is set or the current hotspot has no second track (hotHeight < 0);
	 * otherwise it returns currentIndex unchanged, so the same hotspot is replayed with its second
	 * track. With hotCount 3 and currentIndex 2 the loop reaches 3, and callers treat a result >=
	 * hotCount as the end of the page.
	 */
	int findNextIndex() {
		if (autoAdvance || hotInfos[currentIndex].hotHeight < 0) {
			while (currentIndex < hotCount) {
				currentIndex++;
				if (hotInfos[currentIndex] == null) break;
				if (!hotInfos[currentIndex].target.equals("")) return currentIndex;
			}
		}
		
		return currentIndex;
	}
	
	//查找命中的热点
	int findHotIndex(int x, int y) {
		// Linear scan in layout units with inclusive edges; hotspots with an empty target are
		// ignored, and on overlap the lowest index wins.
		for (int i = 0; i < hotCount; i++) {
			HOT_INFO hot = hotInfos[i];
			if (!StrCls.isEmpty(hotInfos[i].target) &&
				x >= hot.x && x <= hot.x+hot.width &&
				y >= hot.y && y <= hot.y+hot.height) {
				return i;
			}
		}
		
		return -1;
	}
	
	void addHotLabel(String label, int x, int y, int width, int height) {
		// The image is named after the lowercased description plus ".png" ("Apple" gives
		// "apple.png"), centred on the hotspot and inset 5 units per side.
		fsImage image = addImage(label.toLowerCase()+".png", x+width/2, y+height/2, width-10, height-10);
		addTempView(image);
	}
	
	void addTempView(fsView view) {
		// There is no capacity check; MAX_TEMP equals MAX_HOTS, and loadPage clears the slots
		// before adding at most one label per hotspot.
		tempViews[tempCount] = view;
		tempCount++;
	}
	
	void clearTempViews() {
		for (int i = 0; i < tempCount; i++) {
			// Disabling hides the image, and dropping the reference frees the slot for the next
			// page.
			tempViews[i].enabled = false;
			tempViews[i] = null;
		}
		
		tempCount = 0;
	}
	
	void createHotViews() {
		// Built once from the constructor; each view stays hidden until a show method positions
		// it.
		for (int i = 0; i < MAX_HOTS; i++) {
			hotViews[i] = new HotView(0, 0, 100, 100);
			hotViews[i].borderColor = 0xffa9a9a9;
			hotViews[i].setLocked(true);
			addChild(hotViews[i]);
		}
	}
	
	void hideAllHotViews() {
		for (int i = 0; i < MAX_HOTS; i++) {
			hotViews[i].setLocked(true);
		}
	}
	
	void showAllHotFrames() {
		for (int i = 0; i < MAX_HOTS; i++) {
			// Pool entries past hotCount are hidden so frames from a previous page do not linger.
			if (i >= hotCount) hotViews[i].setLocked(true);
			else {
				HOT_INFO hot = hotInfos[i];
				// layoutRect takes a centre, so the centre is computed first; hotOffsetY shifts
				// frames by the page's configured offset.
				float x = hot.x+hot.width/2;
				float y = hot.y+hot.height/2+database.uiInfo.hotOffsetY;
				float widthRate = scaleHotWidth(hot.width);
				float heightRate = scaleHotHeight(hot.height);
				hotViews[i].setBounds(layoutRect(x, y, hot.width*widthRate, hot.height*heightRate));
				hotViews[i].borderColor = 0xffa9a9a9;
				hotViews[i].setLocked(false);
			}
		}
	}
	
	//显示区域:从起始热点开始到目标热点
	void highlightRepeatRange() {
		// Does nothing outside the active range. For a range from page 3 index 4 to page 5 index
		// 2, page 3 shows hotspots 4 and up, page 4 shows all of them, and page 5 shows 0 to 2, in
		// blue.
		if (repeatSet.status == REPEAT_ACTIVE &&
			database.currentPage >= repeatSet.startPage &&
			database.currentPage <= repeatSet.endPage) {
			for (int i = 0; i < MAX_HOTS; i++) {
				if (i >= hotCount) hotViews[i].setLocked(true);
				else if (database.currentPage == repeatSet.startPage && i < repeatSet.startIndex) hotViews[i].setLocked(true);
				else if (database.currentPage == repeatSet.endPage && i > repeatSet.endIndex) hotViews[i].setLocked(true);
				else {
					HOT_INFO hot = hotInfos[i];
					float x = hot.x+hot.width/2;
					// This view uses a fixed 1-unit offset rather than hotOffsetY.
					float y = hot.y+hot.height/2+1;
					float widthRate = scaleHotWidth(hot.width);
					float heightRate = scaleHotHeight(hot.height);
					hotViews[i].setBounds(layoutRect(x, y, hot.width*widthRate, hot.height*heightRate));
					hotViews[i].borderColor = 0xff0000ff;
					hotViews[i].setLocked(false);
				}
			}
		}
	}
	
	//取回热点,映射到实际播放区域
	void loadPage() {
		// Per-page state is reset here; clearing turning allows the next page turn.
		turning = false;
		currentIndex = 0;
		tapCount = 0;
		downTime = 0;
		clearTempViews();

		// Hotspots are stored in page-image pixels; with an image 1024 wide and bounds 640 wide
		// the rate is 0.625, so x 512 becomes 320.
		float widthRate = bounds.width/database.uiInfo.imageWidth;
		float heightRate = bounds.height/database.uiInfo.imageHeight;
		hotCount = database.loadHotSpots(hotList);
		for (int i = 0; i < hotCount; i++) {
			HOT_INFO hot = hotList.get(i);
			hot.x = hot.x*widthRate;
			hot.y = hot.y*heightRate;
			hot.width = hot.width*widthRate;
			hot.height = hot.height*heightRate;
			hotInfos[i] = hot;
			// Label images appear only when the description is non-empty and the page config sets
			// showHotImage to 1.
			if (!hot.description.equals("") && database.uiInfo.showHotImage == 1) {
				addHotLabel(hot.description, (int)hot.x, (int)hot.y, (int)hot.width, (int)hot.height);
			}
		}
		
		// The debug label doubles as the "no hotspots on this page" notice.
		if (hotCount <= 0) {
			debugLabel.text = "本页无点读";
			debugLabel.enabled = true;
		}
		else debugLabel.enabled = false;
		if (database.userSettings.showHot == 1) showAllHotFrames();

		int clickMode = database.getClickMode();
		// examDepth 1 in CLICK_READ mode means automatic reading was running when the page
		// changed. An empty page is skipped at once; otherwise reading resumes after
		// playInterval*500+1000 ms, so interval 2 gives 2000 ms.
		if (clickMode == CLICK_READ && database.examDepth == 1) {
			if (hotCount <= 0) {
				slideToNextPage(300);
				return;
			}
			setPlayButtonState(true);
			int interval = database.userSettings.playInterval*500+1000;
			new fsTimer(interval, false, timerListener);
			appendLog("timerStartPlay create 1");
		}
		
		updatePageLabels(database.currentPage);
		int nextPage = 0;
		// The next button is hidden when getNextPage returns 0 or less, or -100 or less for
		// Chinese books, so those books still show it for values from -99 to 0.
		if (database.isChineseBook()) nextPage = -100;
		if (database.getNextPage(database.currentPage) <= nextPage) nextButton.setLocked(true);
		else nextButton.setLocked(false);
		// The play button is hidden on directory pages.
		playButton.setLocked(database.isDirPage(database.currentPage));
		// Lock icons are placed only when sectionStart is above 0.
		if (database.sectionStart > 0) updateLockIcons();
		highlightRepeatRange();
	}
	
	void updateLockIcons() {
		String lockInfo = database.getDirLock(database.currentPage);
		// The lock info lists hotspot indices separated by commas, and empty entries hide their
		// icon: "2,5" places icons on hotspots 2 and 5 and hides the rest.
		String[] infoArr = StrCls.splitPadded(lockInfo, ",", MAX_LOCKS);
		for (int i = 0; i < MAX_LOCKS; i++) {
			// Icons are created the first time they are needed and reused afterwards.
			if (lockImages[i] == null) lockImages[i] = addImage("lock.png", 0, 0, 30, 30);
			if (infoArr[i].equals("")) lockImages[i].setLocked(true);
			else {
				int index = StrCls.parseInt(infoArr[i]);
				// An index past this page's hotspots returns at once, leaving the later icons as
				// they were.
				if (index >= hotCount) return;
				// The icon centre sits 15 units left of the hotspot's left edge and 15 units below
				// its top.
				float x = hotInfos[index].x-15;
				float y = hotInfos[index].y+15;
				lockImages[i].setBounds(layoutRect(x, y, 30, 30));
				lockImages[i].setLocked(false);
			}
		}
	}
	
	void updatePageLabels(int pageNo) {
		// The null check is needed because the constructor reaches this method through
		// initPageView before the labels exist.
		if (pageLabelLeft != null) {
			if (database.isDirPage(pageNo)) {
				pageLabelLeft.text = "";
				pageLabelRight.text = "";
			}
			else {
				String text = database.getPageLabel(pageNo);
				// Uses the same text format as the constructor: "第N页" or "PageN".
				if (isChinese()) text = String.format("第%s页", text);
				else text = String.format("Page%s", text);
				pageLabelLeft.text = text;
				pageLabelRight.text = text;
			}
		}
	}
	
	void setStatusText(String text) {
		// Empty text hides the label.
		if (text.equals("")) debugLabel.setLocked(true);
		else debugLabel.setLocked(false);
		debugLabel.text = text;
	}
	
	void updateRepeatButton(int status) {
		String image;
		// Going back to idle also stops reading and clears the range frames.
		if (status != REPEAT_IDLE) image = "btn_repeat_p.png";
		else {
			stopReading();
			image = "btn_repeat_n.png";
			hideAllHotViews();
		}
		repeatButton.setNormalImage(image);
		repeatButton.setPressedImage(image);
	}
	
	int repeatIndex;	//复述列表索引
	/**
	 * Read from database.getRepeatMode: 0 loops one range, 2 stops after the last saved mark, and
	 * any other value wraps around to the first mark (see onPlayFinish).
	 */
	int repeatMode;
	
	void onRepeatMarkSelected(int index) {
		repeatIndex = index;
		REPEAT_MARK mark = database.getRepeatMark(index);
		if (mark != null) {
			stopReading();
			repeatMode = database.getRepeatMode();
			repeatSet.startPage = mark.startPage;
			repeatSet.startIndex = mark.startIndex;
			repeatSet.endPage = mark.endPage;
			repeatSet.endIndex = mark.endIndex;
			repeatSet.status = REPEAT_ACTIVE;
			// Reading starts at once only when the range starts on the current page; otherwise the
			// dialog only moves to the start page.
			if (database.currentPage == repeatSet.startPage) {
				highlightRepeatRange();
				currentIndex = repeatSet.startIndex;
				startReading();
				String image = "btn_repeat_p.png";
				repeatButton.setNormalImage(image);
				repeatButton.setPressedImage(image);
				// repeatList is set here because this path is reached from the list's own item
				// click.
				repeatList.setLocked(true);
			}
			else gotoPageChecked(repeatSet.startPage);
		}

	}
	
	void startReading() {
		if (repeatSet.status == REPEAT_ACTIVE) {
			// Clamps into the repeat range: an index before the start moves to the start, and one
			// past the end also goes back to the start.
			if (database.currentPage == repeatSet.startPage && currentIndex < repeatSet.startIndex) currentIndex = repeatSet.startIndex;
			if (database.currentPage == repeatSet.endPage && currentIndex > repeatSet.endIndex) currentIndex = repeatSet.startIndex;
		}
		// An index outside the page falls back to the first hotspot.
		if (currentIndex >= hotCount || currentIndex < 0) currentIndex = 0;
		// A hotspot with an empty target is skipped.
		if (StrCls.isEmpty(hotInfos[currentIndex].target)) currentIndex = findNextIndex();
		autoAdvance = true;
		playHot(currentIndex, true);
		// examDepth 1 together with CLICK_READ is what onPlayFinish and loadPage check to keep
		// reading.
		database.examDepth = 1;
		database.setClickMode(CLICK_READ);
		setPlayButtonState(true);
	}
	
	void setPlayButtonState(boolean  playing) {
		// Kept for the playClick toggle and for onPlayFinish's CLICK_READ branch.
		this.playing = playing;
		if (playing) {
			playButton.setNormalImage("btn_pauseread.png");
			playButton.setPressedImage("btn_pauseread.png");
		}
		else {
			playButton.setNormalImage("btn_playread.png");
			playButton.setPressedImage("btn_playread.png");
		}
	}
	
	void stopReading() {
		// With examDepth at 0, any timer already armed by onPlayFinish or loadPage does nothing
		// when it fires, because resumeReading checks it.
		database.examDepth = 0;
		database.setClickMode(database.userSettings.clickMode);
		audioPlayer.stop();
		setPlayButtonState(false);
	}
	
	/**
	 * The width factor is always 1.
	 */
	float scaleHotWidth(float width) {
		return 1;
	}
	
	/**
	 * Tall hotspots (over 200 units) get 1.01; others get 1 on normal aspect and 1.05 otherwise,
	 * so a 40-unit hotspot becomes 42.
	 */
	float scaleHotHeight(float height) {
		if (height > 200) return 1.01f;
		else return anUtils.isNormalAspect() ? 1 : 1.05f;
	}
	
	void showHotHighlight(int index) {
		// Moves hotView over the hotspot without animation.
		HOT_INFO hot = hotInfos[index];
		float x = hot.x+hot.width/2;
		float y = hot.y+hot.height/2+database.uiInfo.hotOffsetY;
		float widthRate = scaleHotWidth(hot.width);
		float heightRate = scaleHotHeight(hot.height);
		hotView.setBounds(layoutRect(x, y, hot.width*widthRate, hot.height*heightRate));
		hotView.setLocked(false);
	}
	
	void showHotText(int index) {
		HOT_INFO hot = hotInfos[index];
		float widthRate = bounds.width/database.uiInfo.imageWidth;
		float heightRate = bounds.height/database.uiInfo.imageHeight;
		// The label has the form "left,top,width,height|text" in page-image pixels and is scaled
		// by the same rates as loadPage. "100,50,200,40|hi" at rate 0.625 gives centre (125,
		// 43.75) and size 125x25. It reads hotInfos[currentIndex]; the only caller passes
		// currentIndex.
		String[] elements = StrCls.split(hotInfos[currentIndex].label, "|");
		String[] params = StrCls.split(elements[0], ",");
		int left = StrCls.parseInt(params[0]);
		int top = StrCls.parseInt(params[1]);
		int labelWidth = StrCls.parseInt(params[2]);
		int labelHeight = StrCls.parseInt(params[3]);
		String labelText = elements[1];
		float x = left+labelWidth/2;
		float y = top+labelHeight/2;
		hotHighlight.setBounds(layoutRect(widthRate*x, heightRate*y, widthRate*labelWidth, heightRate*labelHeight));
		hotHighlight.text = labelText;
		hotHighlight.setLocked(false);
	}
	
	HotView hotHighlight;
	
	void playHot(int index, boolean right) {
		// The body runs only while GlobalCache.loggedIn is false. It plays hotInfos[currentIndex];
		// index is used only in the log line, so callers set currentIndex first.
		if (!GlobalCache.loggedIn) {
			appendLog(String.format("playHot(%d,%s)", index, Boolean.toString(right)));
			// Past the last hotspot, reading moves on to the next page.
			if (currentIndex >= hotCount) slideToNextPage(300);
			else {
				HOT_INFO hot = hotInfos[currentIndex];
				float x = hot.x+hot.width/2;
				float y = hot.y+hot.height/2+database.uiInfo.hotOffsetY;
				
				float widthRate = scaleHotWidth(hot.width);
				float heightRate = scaleHotHeight(hot.height);
				// A visible hotView slides from the previous hotspot over 300 ms; a hidden one
				// jumps straight to the new hotspot.
				if (!hotView.enabled) {
					hotView.setBounds(layoutRect(x, y, hot.width*widthRate, hot.height*heightRate));
					hotView.setLocked(false);
				}
				else {
					CGRect frame = layoutRect(x, y, hot.width*widthRate, hot.height*heightRate);
					hotView.animateTo(300, frame);
				}
				
				// The text label is shown only when the hotspot has one and showChinese is above
				// 0.
				if (!hot.label.equals("") && database.userSettings.showChinese > 0) showHotText(currentIndex);
				else hotHighlight.setLocked(true);
	
				int leftTime,rightTime;
				int debugPos;
				// right picks the hotWidth track, otherwise the hotHeight track; these index
				// getWaveTrack for the target's audio, and a negative index gives the range 0..0.
				if (right) {
					if (hot.hotWidth >= 0) {
						FLOAT_POINT leftTrack = database.getWaveTrack(hot.target, hot.hotWidth);
						// A missing track counts as a finished play with code 1, so the sequence
						// carries on.
						if (leftTrack == null) {
							onPlayFinish(1);
							return;
						}
						// Track times are in seconds: (1.25, 2.5) becomes 1250..2500 ms.
						leftTime = (int)(leftTrack.x*1000);
						rightTime = (int)(leftTrack.y*1000);
					}
					else {
						leftTime = 0;
						rightTime = 0;
					}
					debugPos = hot.hotWidth;
				}
				else {
					if (hot.hotHeight >= 0) {
						FLOAT_POINT rightTrack = database.getWaveTrack(hot.target, hot.hotHeight);
						if (rightTrack == null) {
							onPlayFinish(1);
							return;
						}
						leftTime = (int)(rightTrack.x*1000);
						rightTime = (int)(rightTrack.y*1000);
					}
					else {
						leftTime = 0;
						rightTime = 0;
					}
					debugPos = hot.hotHeight;
				}
				
				if (GlobalCache.demoMode) setStatusText(String.format("%s[%d]%.2f-%.2f", hot.target, debugPos, leftTime/1000.0f, rightTime/1000.0f));
				audioPlayer.stop();
				// If the same target is already loaded and this is not an Hwp8 terminal, it seeks
				// within that audio; otherwise it loads the file found by getSoundFile for
				// "bookId_target".
				if (lastWord.equals(hot.target) && !database.isHwp8Terminal()) {
					appendLog("playWithPos");
					audioPlayer.playRange(leftTime, rightTime);
				}
				else {
					appendLog("play");
					audioPlayer.startPosition = leftTime;
					audioPlayer.endPosition = rightTime;
					String audioName = String.format("%s_%s", database.getBookId(), hot.target);
					audioName = database.getSoundFile(audioName);
					audioPlayer.playName(audioName);
					lastWord = hot.target;
				}
			}
		}
	}
	
	/**
	 * Fired after the delays set in loadPage and onPlayFinish.
	 */
	OnClickListener timerListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				resumeReading();
			}
			catch (Exception ex) {}
		}
	};
	
	void resumeReading() {
		appendLog("onStartPlay");
		// examDepth 0, set by stopReading or by a manual page turn, turns a late timer into a
		// no-op.
		if (database.examDepth != 0) {
			// A hotspot with an empty target is skipped before playing.
			if (hotInfos[currentIndex].target.equals("")) currentIndex = findNextIndex();
			playHot(currentIndex, autoAdvance);
		}
	}
	
	OnClickListener audioEndListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			onPlayFinish(0);
		}
	};
	
	/**
	 * exitCode is 0 when the audio ends and 1 when a track was missing; it is only logged.
	 */
	void onPlayFinish(int exitCode) {
		appendLog(String.format("OnPlayFinish(%d)", exitCode));
		int clickMode = database.getClickMode();
		// The range is finished when the end hotspot's last pass has played. That means the second
		// track in readMode 1 (autoAdvance already false), or the single pass when readMode is 0
		// or the hotspot has no second track.
		if (clickMode == CLICK_READ &&
			repeatSet.status == REPEAT_ACTIVE &&
			database.currentPage == repeatSet.endPage &&
			currentIndex == repeatSet.endIndex &&
				((readMode == 1 && !autoAdvance) || ((readMode == 0 || hotInfos[currentIndex].hotHeight < 0) && autoAdvance))) {
			// repeatMode 0 replays the same range.
			if (repeatMode == 0) {
				if (database.currentPage != repeatSet.startPage) {
					gotoPageChecked(repeatSet.startPage);
					autoAdvance = true;
					// currentIndex is set after gotoPageChecked because loadPage resets it to 0;
					// the timer that loadPage arms then resumes at the range start.
					currentIndex = repeatSet.startIndex;
				}
				else jumpToRepeatStart();
			}
			else {
				// Other modes move on to the next saved mark.
				repeatIndex++;
				REPEAT_MARK mark = database.getRepeatMark(repeatIndex);
				if (mark == null) {
					// Mode 2 stops when the marks run out; other modes wrap around to mark 0.
					if (repeatMode == 2) return;
					else {
						repeatIndex = 0;
						mark = database.getRepeatMark(repeatIndex);
					}
				}
				
				if (mark != null) {
					repeatSet.startPage = mark.startPage;
					repeatSet.startIndex = mark.startIndex;
					repeatSet.endPage = mark.endPage;
					repeatSet.endIndex = mark.endIndex;
					if (database.currentPage != repeatSet.startPage) {
						gotoPageChecked(repeatSet.startPage);
						autoAdvance = true;
						currentIndex = repeatSet.startIndex;
					}
					else jumpToRepeatStart();
				}
			}
		}
		else {
			// In readMode 1, hotspots with a second track flip autoAdvance after every pass, so
			// each plays its hotWidth track and then its hotHeight track.
			if (readMode == 1 && hotInfos[currentIndex].hotHeight >= 0) autoAdvance = !autoAdvance;
			// A single tap only replays the second track; once both tracks have played, it stops.
			if (clickMode == CLICK_STOP) {
				if (!autoAdvance) {
					database.examDepth = 1;
					// The 300 ms base means interval 1 gives 800 ms.
					int interval = database.userSettings.playInterval*500+300;
					new fsTimer(interval, false, timerListener);
					appendLog("timerStartPlay create 2");
				}
			}
			else if (clickMode == CLICK_CONTINUE) {
				// Continuous-tap mode walks the rest of the page and stops at its end without
				// turning the page.
				currentIndex = findNextIndex();
				if (currentIndex >= hotCount) setPlayButtonState(false);
				else {
					database.examDepth = 1;
					int interval = database.userSettings.playInterval*500+300;
					new fsTimer(interval, false, timerListener);
					appendLog("timerStartPlay create 3");
				}
			}
			else if (clickMode == CLICK_READ && playing) {
				currentIndex = findNextIndex();
				// At the end of the page it stops on the last page (next button hidden). Otherwise
				// it slides on, and loadPage on the new page resumes because examDepth stays 1.
				if (currentIndex >= hotCount) {
					if (!nextButton.enabled) stopReading();
					else slideToNextPage(300);
				}
				else {
					database.examDepth = 1;
					int interval = database.userSettings.playInterval*500+300;
					new fsTimer(interval, false, timerListener);
					appendLog("timerStartPlay create 4");
				}
	
			}
		}
	}

	//子线程处理.每隔20毫秒检测一次空闲时间
	class StudyTimeRunnable implements Runnable {
		/**
		 * stop() sets this from another thread, and the loop checks it both before and after each
		 * sleep.
		 */
		private boolean stopped = false;
		
		public StudyTimeRunnable() {}
		
		@Override
		public void run() {
			try {
				while (!stopped) {
					sleepMs(20);
					if (stopped) return;					
					
					// checkStudyTime catches its own exceptions, so one failure does not end the
					// loop.
					checkStudyTime();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void stop() {
			stopped = true;
		}
		
		/**
		 * An interruption is printed and the loop continues.
		 */
		private void sleepMs(int millisecond) {
			try {
				Thread.sleep(millisecond);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	void checkStudyTime() {
		try {
			// Runs on the polling thread, so the idle warning goes through the handler; resetting
			// the activity time makes it fire once per timeout.
			audioPlayer.checkPlaybackEnd();
			if (database.isIdleTimeout()) {
				database.resetActivityTime();
				postMessage(handler, GlobalCache.msgShowMessage, "同学，你已经学习很久了，休息一下吧。");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	void slideToPrevPage(int deltaX) {
		// With no previous page, turning back closes the reader.
		if (!turning) {
			turning = true;
			boolean hasPrevPage = database.prevPage();
			if (!hasPrevPage) {
				playing = false;
				stopReading();
				closeDialog();
			}
			else {
				// examDepth 0 keeps loadPage from resuming reading on the page it slides to.
				pageView.slideToNext(database.currentPage);
				slideNext = false;
				slideOffset = deltaX;
				database.examDepth = 0;
				hotView.setLocked(true);
				hotHighlight.setLocked(true);
				hideAllHotViews();
			}
		}
	}
	
	private boolean slideNext;
	
	void slideToNextPage(int deltaX) {
		// The offset recorded is frame width minus 20, whatever deltaX is.
		int offset = (int)(frame.width-20);
		if (!turning) {
			turning = true;
			// A paywalled following page clears turning so later attempts can still go through.
			boolean enabled = !isPaywalled(database.currentPage+1);
			if (!enabled) turning = false;
			else if (database.nextPage()) {
				pageView.slideToPrev(database.currentPage);
				slideNext = true;
				slideOffset = offset;
				hotView.setLocked(true);
				hotHighlight.setLocked(true);
				hideAllHotViews();
			}
		}
	}
	
	void gotoPageChecked(int pageNo) {
		// The page's image must resolve to a drawable (id 0 means none) or the jump is abandoned;
		// there is no slide, and the page view and hotspots are reloaded directly.
		if (!isPaywalled(pageNo)) {
			String image = database.getPageImage(pageNo);
			int imageId = anUtils.getDrawableId(image);
			if (imageId == 0) turning = false;
			else if (database.gotoPage(pageNo)) {
				initPageView(database.currentPage, database.currentPage);
				hotView.setLocked(true);
				hotHighlight.setLocked(true);
				hideAllHotViews();
				loadPage();
			}
		}
		else turning = false;
	}
	
	boolean isPaywalled(int pageNo) {
		boolean isPaywalled = false;
		// With sectionStart 10, pages 10 and up are blocked outside the review period. A block
		// also stops reading and posts the purchase prompt.
		if (database.sectionStart >= 0 && pageNo >= database.sectionStart && !database.isInReviewPeriod()) {
			isPaywalled = true;
			stopReading();
			postMessage(handler, PAYWALL_CODE, "后面的课程需要付费，您确定现在去购买吗？");
		}
		
		return isPaywalled;
	}
	
	boolean isPaywalledRepeat(int pageNo) {
		boolean isPaywalled = false;
		// Word positions 2 and up are blocked whenever the section paywall applies, whatever
		// sectionStart is.
		if (database.sectionStart >= 0 && pageNo >= 2 && !database.isInReviewPeriod()) {
			isPaywalled = true;
			stopReading();
			postMessage(handler, PAYWALL_CODE, "后面的课程需要付费，您确定现在去购买吗？");
		}
		
		return isPaywalled;
	}
	
	/**
	 * The page view is created once; oldPage is not read.
	 */
	void initPageView(int oldPage, int newPage) {
		if (pageView == null) {
			pageView = new PageView(frame, context, resources);
			pageView.slideListener = pageChangeListener;
			addChild(pageView);
		}
		pageView.showPage(newPage);
		updatePageLabels(newPage);
	}
	
	/**
	 * Leaving clears playing and stops audio before the dialog closes.
	 */
	OnClickListener backHomeListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				playing = false;
				stopReading();
				closeDialog();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	OnClickListener repeatClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// From idle it starts picking the start sentence; from any other state it cancels
				// picking or an active range.
				if (repeatSet.status == REPEAT_IDLE) {
					repeatSet.status = REPEAT_PICK_START;
					setStatusText("请选择起始句");
				}
				else {
					repeatSet.status = REPEAT_IDLE;
					setStatusText("");
				}
				updateRepeatButton(repeatSet.status);
			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener repeatMarkClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Opening one list hides the other.
			try {
				if (categoryList != null && categoryList.enabled) categoryList.setLocked(true);
				// Rebuilt after updateFullscreenButton drops it, so the new list sits below the
				// current bar height, at y = topBarHeight*2+11.
				if (repeatList == null) {
					repeatList = new RepeatMarkList(context, resources, new CGRect(0, topBarHeight*2+11, 340, bounds.bottom), 80, 14, scaleX, scaleY);
					repeatList.onItemClickListener = repeatItemClick;
					repeatList.selectListItem(repeatIndex);
					addChild(repeatList);
				}
				else {
					repeatList.enabled = !repeatList.enabled;
					// Items are reloaded each time the list is shown, so newly saved marks appear.
					if (repeatList.enabled) repeatList.loadItems();
				}

			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener repeatItemClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// The view's tag holds the mark index.
				int index = StrCls.parseInt(arg0.getTag().toString());
				onRepeatMarkSelected(index);
			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener setClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// The wait notice covers building SetDialog, and hideWait runs after the try even
				// if that fails.
				showWait("请等待...");
				BaseDialog dialog = new SetDialog(context, resources, handler, normalFrame);
				showDialog(dialog, true);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			hideWait();
		}
	};
	
	OnClickListener playClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// Toggles on the playing flag.
				if (!playing) startReading();
				else stopReading();
			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener prevClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// The repeat range is tied to its pages, so a manual turn cancels an active range.
				database.examDepth = 0;
				stopReading();
				slideToPrevPage(40);
				if (repeatSet.status == REPEAT_ACTIVE) {
					repeatSet.status = REPEAT_IDLE;
					updateRepeatButton(repeatSet.status);
				}
			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener nextClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// The next button is hidden on the last page, so taps then do nothing.
				if (nextButton.enabled) {
					database.examDepth = 0;
					stopReading();
					slideToNextPage(320-40);
					if (repeatSet.status == REPEAT_ACTIVE) {
						repeatSet.status = REPEAT_IDLE;
						updateRepeatButton(repeatSet.status);
					}
				}
			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener fullscreenClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// Toggles between 0 and 1, saves the value under "UserSet"/"autoHideBtn" and
				// rebuilds the layout.
				database.userSettings.autoHideBars = 1-database.userSettings.autoHideBars;
				database.userConfig.setInt("UserSet", "autoHideBtn", database.userSettings.autoHideBars);
				database.userConfig.save();
				refreshLayout();
			}
			catch (Exception ex) {}
		}
	};

	OnClickListener categoryClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// Opening the category list hides the repeat list; the first tap builds the
				// category list and later taps toggle it.
				if (repeatList != null && repeatList.enabled)
					repeatList.setLocked(true);
				if (categoryList == null) {
					int y = topBarHeight*2;
					y = 10 + y + 1;
					if (anUtils.isNormalAspect()) {
					}

					categoryList = new CategoryList(context, resources, new CGRect(0, y, 340,
							bounds.bottom), 80, 14, scaleX, scaleY);
					categoryList.clickListener = categoryItemClick;
					addChild(categoryList);
				} else
					categoryList.enabled = !categoryList.enabled;
			} catch (Exception ex) {
			}
		}
	};
	
	OnClickListener categoryItemClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// The tag holds the target page, and the jump happens only if that page differs
				// from the current one.
				int _pageIndex = StrCls.parseInt(arg0.getTag()
						.toString());
				categoryList.setLocked(true);
				if (database.currentPage != _pageIndex) {
					gotoPageChecked(_pageIndex);
				}
			} catch (Exception ex) {
			}
		}
	};
	
	//打开报错页面
	OnClickListener reportErrorListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// Builds the error-report address from webUrl with user, book id, page and title,
				// and hands it to the handler as msgDownloadDone.
				String url = new StringBuilder(String.valueOf(syncClient.webUrl))
						.append(String.format("user/reporterror.php?termtype=android&username=%s&bookid=%s&page=%d&bookname=%s",
						database.userName, database.getBookId(),
						database.currentPage, database.getBookTitle())).toString();
				postMessage(handler, GlobalCache.msgDownloadDone, url);
			}
			catch (Exception ex) {}
		}
	};
	
	/**
	 * Installed as the page view's slide listener; reloads the hotspots for the page now shown.
	 */
	OnClickListener pageChangeListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				loadPage();
			}
			catch (Exception ex) {}
		}
	};
	
	/**
	 * OK on the purchase prompt closes the reader.
	 */
	OnClickListener confirmBackListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				playing = false;
				stopReading();
				closeDialog();
			}
			catch (Exception ex) {}
		}
	};
	
	/**
	 * Long press: fired 1 s after a touch down on an audio hotspot, and it starts automatic
	 * reading from there.
	 */
	OnClickListener hotPlayListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// downTime 0 means the touch was already finished as a short tap.
				if (downTime != 0) {
					CGPoint p = toLocalPoint(touchX, touchY);
					int index = findHotIndex(p.x, p.y);
					if (index >= 0) {
						// Only audio hotspots (target containing ".mp3") start reading.
						if (hotInfos[index].target.indexOf(".mp3") >= 0) {
							currentIndex = index;
							startReading();
							syncClient.reportUserOperate("Play", "");
						}
					}
				}
			}
			catch (Exception ex) {}
		}
	};
	
	/**
	 * Screen coordinates of the last touch down, converted later by toLocalPoint.
	 */
	int touchX, touchY;
	
	@Override
	public boolean onTouchDown(int x, int y) {
		boolean result = true;
		// The base class gets the touch first; only touches it does not handle reach the hotspot
		// logic.
		if (!super.onTouchDown(x, y)) {
			lastX = x;
			
			touchX = x;
			touchY = y;
			// The start point and time are used by onTouchUp's distance and duration checks and by
			// the long press.
			downTime = System.currentTimeMillis();
			CGPoint p = toLocalPoint(x, y);
			if (Math.abs(x-touchX) > 20) result = false;
			else {
				int index = findHotIndex(p.x, p.y);
				if (index >= 0) {
					// Non-audio hotspots highlight on press; audio ones arm the long press, and
					// only when no repeat range is being picked or is active.
					if (hotInfos[index].target.indexOf(".mp3") < 0) showHotHighlight(index);
					else {
						if (repeatSet.status == REPEAT_IDLE)
							startTimer(1000, false, hotPlayListener);
					}
				}
				else result = false;
			}
		}

		return result;
	}
	
	@Override
	public boolean onTouchMove(int x, int y) {
		if (!super.onTouchMove(x, y)) {
			// Dragging more than 50 units right turns back. Dragging left turns forward only if
			// the next button is visible or the previous button is hidden.
			if (x-lastX > 50) {
				lastX = x;
				database.examDepth = 0;
				stopReading();
				slideToPrevPage(40);
				if (repeatSet.status == REPEAT_ACTIVE) {
					repeatSet.status = REPEAT_IDLE;
					updateRepeatButton(repeatSet.status);
				}
			}
			else if (x-lastX < -50) {
				lastX = x;
				if (nextButton.enabled || !prevButton.enabled) {
					database.examDepth = 0;
					stopReading();
					slideToNextPage(320-40);
					if (repeatSet.status == REPEAT_ACTIVE) {
						repeatSet.status = REPEAT_IDLE;
						updateRepeatButton(repeatSet.status);
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onTouchUp(int x, int y) {
		boolean result = true;
		// When the base class consumed the touch, clearing downTime cancels the pending long
		// press.
		if (super.onTouchUp(x, y)) downTime = 0;
		else if (Math.abs(x-touchX) > 20) result = false;
		else {
			// A release within 20 units of the press counts as a tap.
			CGPoint p = toLocalPoint(x, y);
			int index = findHotIndex(p.x, p.y);
			if (index >= 0) {
				// Non-audio targets are word lists, quiz entries or page numbers.
				if (hotInfos[index].target.indexOf(".mp3") < 0) {
					// 单词,主题目录,考试记录
					showHotHighlight(index);
					if (database.uiInfo.visible &&
						hotInfos[index].target.indexOf("word") >= 0) {
						int itemHeight;
						// "word-3:7:9" splits into "3", "7" and "9". A single number opens
						// WordDialog at position n-1 (an unparsable value counts as 1, giving 0);
						// several numbers open a menu of names, 60 units per item, tagged from the
						// first number.
						String[] wordList = StrCls.splitPadded(hotInfos[index].target, "-", 2);
						wordList = StrCls.split(wordList[1], ":");
						int itemCount = wordList.length;
						if (itemCount == 1) {
							int _position = StrCls.parseIntOr(wordList[0], 1) - 1;
							boolean _paywalled = isPaywalledRepeat(_position);
							if (_paywalled) return true;
							database.currentWordIndex = _position;
							WordDialog dialog = new WordDialog(context, resources, handler, normalFrame);
							showDialog(dialog, true);
						}
						else {
							itemHeight = 60;
							List<String> textArray = database.getNamesForIndexes(wordList, itemCount);
							// The menu's bottom edge sits at the hotspot's top plus two bar
							// heights, and the menu grows upward.
							CGRect hotFrame = new CGRect(hotInfos[index].x, topBarHeight*2+hotInfos[index].y-itemHeight*itemCount, hotInfos[index].width, itemHeight*itemCount);
							showHotMenu(hotFrame, itemHeight, textArray, StrCls.parseInt(wordList[0]));
							return true;
						}
					}
					else if (database.uiInfo.visible &&
						StrCls.compareIgnoreCase(hotInfos[index].target, "TC_RAND") == 0) {
						database.quizMode = LocalDatabase.modeNone;
						TestReadyDialog dialog = new TestReadyDialog(context, resources, handler, normalFrame);
						showDialog(dialog, true);
					}
					else if (database.uiInfo.visible &&
						StrCls.compareIgnoreCase(hotInfos[index].target, "TC_MARKERROR") == 0) {
						database.quizMode = LocalDatabase.modeMarked;
						TestDialog dialog = new TestDialog(context, resources, handler, normalFrame);
						showDialog(dialog, true);
					}
					else {
						// Any other target is read as a page number.
						int pageNo = StrCls.parseInt(hotInfos[index].target);
						gotoPageChecked(pageNo);
					}
					
					// A tap on a non-audio hotspot closes the word menu.
					if (hotMenu != null) hotMenu.setLocked(true);
				}
				else {
					currentIndex = index;
					// While picking a range, the first tap sets the start and the second sets the
					// end on the current page.
					if (repeatSet.status == REPEAT_PICK_START) {
						repeatSet.status = REPEAT_PICK_END;
						repeatSet.startPage = database.currentPage;
						repeatSet.startIndex = index;
						showHotHighlight(index);
						setStatusText("请选择结束句");
					}
					else if (repeatSet.status == REPEAT_PICK_END) {
						repeatMode = 0;
						repeatSet.status = REPEAT_ACTIVE;
						repeatSet.endPage = database.currentPage;
						repeatSet.endIndex = index;
						highlightRepeatRange();
						setStatusText("");
						// Both answers start repeating; Yes also saves the range as a mark.
						showConfirmButtons("提示", "是否要把这段复读语句标记为重点句？", "是", markYesListener, "否", markNoListener);
					}
					else {
						// Plays only on a tap of 1000 ms or less, or when downTime was already
						// cleared; longer presses are left to hotPlayListener, which has already
						// started reading.
						if (downTime == 0 || System.currentTimeMillis() - downTime <= 1000) {
							int clickMode = database.getClickMode();
							// In continuous mode the button shows pause.
							if (clickMode == CLICK_CONTINUE) setPlayButtonState(true);
							else setPlayButtonState(false);
							
							// Restoring the user's click mode leaves any automatic reading that
							// was running.
							database.setClickMode(database.userSettings.clickMode);
							autoAdvance = true;
							playHot(index, true);
							// examDepth 1 lets the timers armed in onPlayFinish resume playback.
							database.examDepth = 1;
						}
						tapCount = 0;
						downTime = 0;
						if (hotMenu != null) hotMenu.setLocked(true);
					}
				}
			}
			else {
				// A tap on an empty area first closes any open list.
				if ((repeatList != null && repeatList.enabled) ||
					(categoryList != null && categoryList.enabled)) {
					if (repeatList != null) repeatList.setLocked(true);
					if (categoryList != null) categoryList.setLocked(true);
				}
				else if (p.y < 200 && !restricted) showTopBarTemporarily(true);
				else if (p.y > bounds.bottom-200 && !restricted) showBottomBarTemporarily(true);
				else if (p.y > 100 && p.y < bounds.bottom-100) {
					// Counts taps in the middle band, and the third reveals all frames; loadPage
					// and hotspot taps reset the count.
					tapCount++;
					if (tapCount >= 3) showAllHotFrames();
				}
				
				downTime = 0;
				if (hotMenu != null) hotMenu.setLocked(true);
				result = false;
			}
		}
		
		return result;
	}
	
	OnClickListener markYesListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				// The range is saved first, then playback jumps to its start.
				database.addRepeatMark(repeatSet.startPage, repeatSet.startIndex, repeatSet.endPage, repeatSet.endIndex);
				jumpToRepeatStart();
			}
			catch (Exception ex) {}
		}
	};
	
	void jumpToRepeatStart() {
		if (database.currentPage != repeatSet.startPage)
			gotoPageChecked(repeatSet.startPage);
		// Set after gotoPageChecked because loadPage resets currentIndex to 0.
		currentIndex = repeatSet.startIndex;
		startReading();
	}
	
	OnClickListener markNoListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try {
				jumpToRepeatStart();
			}
			catch (Exception ex) {}
		}
	};
	
	OnClickListener menuItemClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				showWait("请等待...");
				// The tag holds the word position; the paywall check may stop reading and post the
				// purchase prompt instead of opening it.
				int _position = StrCls.parseInt(v.getTag().toString());
				hotMenu.setLocked(true);
				
				boolean _paywalled = isPaywalledRepeat(_position);
				if (!_paywalled) {
					database.currentWordIndex = _position;
					WordDialog dialog = new WordDialog(context, resources, handler, normalFrame);
					showDialog(dialog, true);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			hideWait();
		}
	};
	
	CGRect hotMenuFrame;
	
	void showHotMenu(CGRect hotFrame, int itemHeight, List<String> textArray, int startPosition) {
		try {
			// Another hotspot's menu is hidden, and one is built for this hotspot.
			if (hotMenu == null || hotFrame.left != hotMenuFrame.left || hotFrame.top != hotMenuFrame.top) {
				if (hotMenu != null) hotMenu.setLocked(true);
				// Remembered so a later tap on the same hotspot (same left and top) toggles this
				// menu instead of rebuilding it.
				hotMenuFrame = hotFrame;
				hotMenu = new fsMenu(context, resources, hotFrame, "category_back.png", itemHeight, 14, Color.BLACK, scaleX, scaleY);
				hotMenu.onItemClickListener = menuItemClick;
				addChild(hotMenu);
				// Items are tagged with consecutive positions from startPosition: 3 gives "3",
				// "4", "5".
				for (int i = 0; i < textArray.size(); i++)
					hotMenu.addItem(textArray.get(i), StrCls.intToString(startPosition+i));
				hotMenu.rebuildItems();
			}
			else hotMenu.enabled = !hotMenu.enabled;
		}
		catch (Exception ex) {}
	}
}
