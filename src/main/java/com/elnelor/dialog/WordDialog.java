/*
 * Shows the current lesson's words as a scrollable list and reads them aloud from ranges of wave
 * tracks. Buttons switch to the marked-word or error-word book, toggle the selected word's mark,
 * change which columns show and open a test. Reading runs as a chain: playWord starts a segment,
 * and audioEndListener (handed to anAudio) calls onPlayFinish. onPlayFinish picks the next index
 * with findNextIndex and arms a one-shot fsTimer, whose listener calls resumeReading, which calls
 * playWord again. database.examDepth is shared with the rest of the app and acts as the go signal:
 * stopReading sets it to 0 so a pending timer does nothing, and each continuation sets it to 1. A
 * background TickThread polls playback end and study time until closeDialog stops it, while the
 * loaders refill words and return wordCount, after which refreshList rebuilds the rows.
 */
package com.elnelor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsTimer;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.List;

public class WordDialog extends BaseDialog {

	/**
	 * mode holds one of these three values; the book buttons enter MODE_MARK or MODE_ERROR, and
	 * pressing the active book's button again returns to MODE_NORMAL.
	 */
	static int MODE_NORMAL=0;
	static int MODE_MARK=1;
	static int MODE_ERROR=2;
	
	float speed;
	/**
	 * Kept in step with the play button image by setPlayButtonState; in CLICK_READ mode
	 * onPlayFinish continues only while this is true.
	 */
	boolean playing;
	/**
	 * true means the next step moves to the next word with audio and plays its enTrack range;
	 * false means the chTrack range of the same word plays next.
	 */
	boolean autoAdvance;
	/**
	 * waveFile of the last track loaded by playWord; a following word in the same file only
	 * replays a range instead of reloading.
	 */
	String lastWord;
	List<WORD_INFO> words;
	boolean reversed;
	/**
	 * 0 shows all columns, 1 empties the chinese column, 2 empties the word and note columns;
	 * langClickListener cycles it.
	 */
	int displayMode;
	
	
	String bookName;
	String subTitle;
	fsLabel debugLabel;
	fsLabel titleLabel;
	/**
	 * x position in the 640-wide row layout where the word and note columns end and the chinese
	 * column begins.
	 */
	int splitX;
	fsListView wordList;
	fsButton backButton;
	fsButton langButton;
	fsButton markButton;
	fsButton markBookButton;
	fsButton playButton;
	fsButton errorBookButton;
	fsButton testButton;
	anAudio audioPlayer;
	TickThread ticker;
	int readMode;
	/**
	 * Count of valid entries in words as returned by the loaders; rows, playback and findNextIndex
	 * are bounded by it.
	 */
	int wordCount;
	/**
	 * Row being read or marked; it starts at Java's default 0 and is set to -1 after a book
	 * switch, so the mark button does nothing until a row is clicked or reading starts.
	 */
	int currentIndex;
	int mode;
	int rowOffset;
	
	/**
	 * Shared application objects, read from GlobalCache when the dialog is created.
	 */
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase database = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debug=GlobalCache.debug;

	public WordDialog(Context context, Resources resources, Handler handler, CGRect frame) 
	{
		super(context, resources, handler, frame);
		this.words = new ArrayList<WORD_INFO>();
		
		// Keeps the screen's aspect ratio at a layout width of 640; e.g. bounds of 1280 by 720
		// give 640 * 720 / 1280 = 360.
		int dialogHeight = (int)(640.0f * bounds.height / bounds.width);
		resize(640, dialogHeight);
		
		this.playing = false;
		this.autoAdvance = true;
		this.lastWord = "";
		this.selected = false;
		// In a Chinese book the word text and the Chinese text swap roles, so marks are saved under
		// the Chinese text and the word column starts further right.
		this.reversed = database.isChineseBook();
		this.displayMode = 0;
		
		addFullScreenImage("word_back.png");
		
		// The back and language buttons sit in the top strip, and the five action buttons sit
		// along the bottom, 120 apart around center.x.
		int buttonSize = anUtils.isNormalAspect() ? 60 : 100;
		// The book name is the first comma-separated field of uiInfo.text.
		this.bookName = StrCls.splitPadded(database.uiInfo.text, ",", 3)[0];
		this.subTitle = database.getLessonName();
		this.titleLabel = addLabel("", layoutRect(this.center.x, buttonSize / 2, 400, 30), Color.BLACK, 20, 0);
		setTitle(this.bookName, this.subTitle);
		
		this.splitX = anUtils.isNormalAspect() ? 250 : database.getLessonSplit();
		
		if(GlobalCache.demoMode) 
		{
			this.debugLabel = addSmallLabel("", 50, 80, 400, 30);
		}
		
		this.backButton=addButton("", buttonSize/2, buttonSize/2, buttonSize, buttonSize, "btn_backhome.png", "btn_backhome.png", homeClickListener);
		String buttonText = "中英";
		if(database.isChineseBook())
		{
			buttonText = "字音";
		}
		this.langButton = addButton(buttonText, bounds.getRight() - buttonSize / 2, buttonSize / 2, buttonSize-20, buttonSize-20, "colorbutton_n.png", "colorbutton_n.png", langClickListener);
		this.markButton = addButton("", (center.x - 240), bounds.getBottom() - buttonSize/2, buttonSize, buttonSize, "word_mark_p.png", "word_mark_p.png", markClickListener);
		this.markBookButton=addButton("", (center.x - 120), bounds.getBottom() - buttonSize/2, buttonSize, buttonSize, "markbook_n.png", "markbook_n.png", markBookClickListener);
		this.playButton=addButton("", center.x, bounds.getBottom() - buttonSize/2, buttonSize, buttonSize, "btn_playread.png", "btn_playread.png", playClickListener);
		this.errorBookButton=addButton("", (center.x + 120), bounds.getBottom() - buttonSize/2, buttonSize, buttonSize, "errbook_n.png", "errbook_n.png", errorBookClickListener);
		this.testButton=addButton("", (center.x + 240), bounds.getBottom() - buttonSize/2, buttonSize, buttonSize, "btn_test.png", "btn_test.png", testClickListener);
		
		this.audioPlayer = new anAudio(context,audioEndListener);
		this.ticker = new TickThread();
		new Thread(this.ticker).start();
		
		// Maps the setting to a volume: 0 gives 0.5, 1 gives 0.75, 2 gives 1.0, and any other
		// value, negatives included, gives 1.5.
		if(database.userSettings.playVolume==0)
			this.audioPlayer.volume = 0.5f;
		else if(database.userSettings.playVolume == 1)
			this.audioPlayer.volume = 0.75f;
		else if(database.userSettings.playVolume == 2)	
			this.audioPlayer.volume = 1.0f;
		else
			this.audioPlayer.volume = 1.5f;
			
		// readMode 1 makes onPlayFinish alternate between a word's enTrack and chTrack ranges.
		this.readMode = database.userSettings.readChinese;
		
		this.wordCount=database.loadLessonWords(database.currentWordIndex, this.words);
		this.rowOffset = anUtils.isNormalAspect() ? 20 : 50;
		
		// Leaves one button strip at the top and one at the bottom; e.g. a bottom of 360 and
		// buttonSize 60 give a list 240 high centred at y = 180, with the blue lines at 60 and
		// 300.
		int listHeight=bounds.getBottom()-buttonSize*2;
		int listWidth=640;
		int listCenterX = center.x;
		int listCenterY=buttonSize + listHeight / 2 ;
		addImage("blue_line.png", listCenterX,listCenterY-listHeight/2,listWidth,5);
		addImage("blue_line.png", listCenterX, listCenterY+listHeight/2, listWidth, 5);
		this.wordList=new fsListView(layoutRect(listCenterX,listCenterY,listWidth,listHeight));
		
		this.wordList.itemHeight = (int)scaleHeight(isSmallScreen() ? 70.0f : 100.0f);
		this.addChild(this.wordList);
		
		refreshList();
		
		// 如果设置了自动播放，则自动开始
		int clickMode=database.getClickMode();
		// If reading was already running in CLICK_READ mode when the dialog opens, the play button
		// shows pause and a timer resumes reading.
		if(clickMode==ReadDialog.CLICK_READ && database.examDepth==1)
		{
			setPlayButtonState(true);
			// e.g. playInterval 1 gives (1 + 1) * 1000 = 2000 ms before resumeReading.
			int interval=(database.userSettings.playInterval+1)*1000;
			new fsTimer(interval,false,timerListener);
		}
	}

	/**
	 * Rebuilds every row from words[0..wordCount). Each row holds its children in a fixed order:
	 * word, note, chinese, mark image, error image, line. markClickListener finds the mark image
	 * as child 3, so this order must not change.
	 */
	void refreshList()
	{
		this.wordList.clear();

		for(int i=0;i<this.wordCount;i++)
		{
			WORD_INFO wordInfo=this.words.get(i);
			fsItemView item=new fsItemView(scaledRect(0,0,640,100),this.context);
			// The row index is the item tag that rowClickListener parses back to find the
			// clicked word.
			item.setItem(i, rowClickListener);
			
			if(isSmallScreen())
			{
				
			}
			
			// Chinese books indent the left columns to 60 instead of 30.
			int columnLeft=reversed?60:30;
			fsLabel word=new fsLabel(scaledRect(columnLeft,isSmallScreen()?20:30,this.splitX-columnLeft,30));
			word.textSize=isSmallScreen()?16:22;
			word.bold=true;
			
			if(displayMode==2)
				word.text = "";
			else
				word.text=wordInfo.word;
			
			item.addChild(word);
			
			fsLabel note=new fsLabel(scaledRect(columnLeft,isSmallScreen()?40:50,this.splitX-columnLeft,30));
			note.textSize=isSmallScreen()?13:18;
			note.textColor=Color.DKGRAY;
			
			if(displayMode==2)
				note.text = "";
			else
				note.text = wordInfo.note;
			
			item.addChild(note);
			
			fsLabel phonetic=new fsLabel(scaledRect(this.splitX,isSmallScreen()?20:30,640-this.splitX,30));
			phonetic.textSize=isSmallScreen()?14:20;
			
			if(displayMode==1)
				phonetic.text = "";
			else
				phonetic.text = wordInfo.chinese;
			
			item.addChild(phonetic);
			
			// The mark and error image slots are added for every row, with transport_icon.png when
			// the flag is zero, so the child positions are the same in each row.
			String markImage=wordInfo.mark>0?"word_mark_p.png":"transport_icon.png";
			fsImage mark=new fsImage(scaledRect(530,25,40,40));
			mark.loadImage(markImage);
			item.addChild(mark);
			
			String errImage=wordInfo.errorBits>0?"word_error.png":"transport_icon.png";
			fsImage err=new fsImage(scaledRect(580,25,40,40));
			err.loadImage(errImage);
			item.addChild(err);
			
			fsImage line=new fsImage(scaledRect(20,isSmallScreen()?28:58,600,50));
			line.loadImage("line_70.png");
			item.addChild(line);
			
			this.wordList.addItem(item);
		}
		
		// The error book gets one extra row after the words, with wordCount as its index;
		// rowClickListener treats that index as a request to clear the error book. An empty book
		// gets no such row.
		if(this.mode==MODE_ERROR && this.wordCount>0)
		{
			fsItemView item=new fsItemView(scaledRect(0,0,640,100),this.context);
			item.setItem(this.wordCount, rowClickListener);
			
			fsLabel word=new fsLabel(layoutRect(center.x,45,200,40));
			word.textSize=this.fontSizeMedium;
			word.text="清空错题库";
			
			item.addChild(word);
			
			fsImage line=new fsImage(scaledRect(20,58,600,50));
			line.loadImage("line_70.png");
			item.addChild(line);
			
			this.wordList.addItem(item);
		}
	}
	
	void setTitle(String bookName, String subTitle)
	{
		// e.g. "Book" and "Unit 1" give "Book  Unit 1", with two spaces between.
		this.titleLabel.text = String.format("%s  %s", bookName, subTitle);
	}
	
	/**
	 * Toggles the mark of the selected word, saves it keyed by the chinese text in Chinese books
	 * and by the word otherwise, then updates the row icon and the mark button. Any exception,
	 * such as from an index outside words, is printed and the click is dropped.
	 */
	OnClickListener markClickListener = new OnClickListener() {
		public void onClick(View v) {
			try
			{
				if(currentIndex >= 0)
				{
					WORD_INFO wordInfo = words.get(currentIndex);
					
					// Assumes mark is 0 or 1; any other value would not map back to 0 or 1.
					wordInfo.mark = 1 - wordInfo.mark;	// 0变1，1变0
					
					if(WordDialog.this.reversed)
					{
						database.saveWordMark(wordInfo.chinese, wordInfo.index, "mark", wordInfo.mark);
					}
					else
					{
						database.saveWordMark(wordInfo.word, wordInfo.index, "mark", wordInfo.mark);
					}

					// Child 3 is the mark image in the order refreshList adds the children.
					fsImage image = (fsImage)(WordDialog.this.wordList.getItem(WordDialog.this.currentIndex).getChild(3));
					String markImage = wordInfo.mark > 0 ? "word_mark_p.png" : "transport_icon.png";
					image.loadImage(markImage);
					
					// Selects the row again so it stays highlighted after the icon change.
					WordDialog.this.wordList.selectItem(WordDialog.this.currentIndex);
					updateMarkButton(StrCls.intToBool(wordInfo.mark));
				}
			}
			catch(Exception ex)
			{	ex.printStackTrace(); }
		}
	};
	
	/**
	 * Stops reading, then toggles between the marked-word book and the lesson, refilling words and
	 * the count. The error book button always returns to its normal image, since only one mode can
	 * be active.
	 */
	OnClickListener markBookClickListener = new OnClickListener()
	{

        public void onClick(View v) {

            try {
                showWait("请等待...");

                WordDialog.this.playing = false;
                WordDialog.this.stopReading();

                String image;

                if (mode != MODE_MARK) {
                    mode = MODE_MARK;
                    wordCount = database.loadMarkedWords(true, false, words);
                    setTitle(bookName, "重点库");
                    image = "markbook_p.png";
                } else {
                    mode = MODE_NORMAL;
                    wordCount = database.loadLessonWords(database.currentWordIndex, WordDialog.this.words);
                    setTitle(bookName, subTitle);
                    image = "markbook_n.png";
                }

                WordDialog.this.markBookButton.setNormalImage(image);
                WordDialog.this.markBookButton.setPressedImage(image);

                WordDialog.this.errorBookButton.setNormalImage("errbook_n.png");
                WordDialog.this.errorBookButton.setPressedImage("errbook_n.png");

                // The old index has no meaning in the new list, so selection is cleared before the
                // rows are rebuilt.
                currentIndex = -1;
                refreshList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // hideWait sits outside the try so the wait indicator is removed even when loading
            // throws.
            hideWait();
        }
	};

	/**
	 * Same flow as markBookClickListener, for the error-word book; switching here turns the mark
	 * book button back to its normal image.
	 */
	OnClickListener errorBookClickListener = new OnClickListener()
    {

        public void onClick(View v) {

            try {
                showWait("请等待...");

                WordDialog.this.playing = false;
                WordDialog.this.stopReading();

                String image;

                if (mode != MODE_ERROR) {
                    mode = MODE_ERROR;
                    wordCount = database.loadMarkedWords(false, true, WordDialog.this.words);
                    setTitle(bookName, "错题库");
                    image = "errbook_p.png";
                } else {
                    mode = MODE_NORMAL;
                    wordCount = database.loadLessonWords(database.currentWordIndex, WordDialog.this.words);
                    setTitle(bookName, subTitle);
                    image = "errbook_n.png";
                }

                WordDialog.this.errorBookButton.setNormalImage(image);
                WordDialog.this.errorBookButton.setPressedImage(image);

                WordDialog.this.markBookButton.setNormalImage("markbook_n.png");
                WordDialog.this.markBookButton.setPressedImage("markbook_n.png");

                currentIndex = -1;
                refreshList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            hideWait();
        }
    };
	
	/**
	 * Stops reading and opens TestReadyDialog with the quiz covering all words.
	 */
	OnClickListener testClickListener=new OnClickListener()
	{
		public void onClick(View v)
		{		
            try {

                playing = false;
                WordDialog.this.stopReading();

                showWait("请等待...");
				database.quizMode = LocalDatabase.modeAll;
		        BaseDialog dialog=new TestReadyDialog(WordDialog.this.context,WordDialog.this.resources,WordDialog.this.handler,WordDialog.this.frame);
                showDialog(dialog,true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            hideWait();
        }
	};

	/**
	 * Reads the row index from the clicked view's tag. In the error book an index at or past
	 * wordCount is the extra row and asks for confirmation before clearing; any other row starts
	 * reading from that word.
	 */
	OnClickListener rowClickListener = new OnClickListener()
    {

        public void onClick(View v)
		{
			try
			{
                int index = StrCls.parseInt(v.getTag().toString());

                if(WordDialog.this.mode==MODE_ERROR && index>=WordDialog.this.wordCount)
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(WordDialog.this.context);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("提示");
					builder.setMessage("确定要清空错误库吗？");
	
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int which)
						{
							// After clearing, wordCount 0 makes refreshList build an empty list
							// without the extra row.
							database.clearErrorMarks();
							wordCount=0;
							refreshList();
					   }   
					});
	
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int which)
						{    }
					});
				  
					builder.show();
				}
				else
				{
					WordDialog.this.wordList.selectItem(index);
					
					int clickMode = database.getClickMode();
	        		// The play button state is chosen from the click mode before setClickMode
	        		// below puts the user's own setting back.
	        		if(clickMode==ReadDialog.CLICK_CONTINUE)
	        		{
	        			setPlayButtonState(true);	// 开始播放
	        		}
	        		else
	        		{
	        			// 点暂停
						setPlayButtonState(false);
	        		}
	        		
					database.setClickMode(database.userSettings.clickMode);	
					WordDialog.this.currentIndex = index;
					WordDialog.this.autoAdvance = true;
					
					playWord(true);

	        		// Set after playWord; a later finish or timer only continues while this is 1.
	        		database.examDepth=1; 	// 设置播放深度
	        		
	        		// 更新重点标志按钮
					WORD_INFO wordInfo = words.get(WordDialog.this.currentIndex);
					WordDialog.this.updateMarkButton(StrCls.intToBool(wordInfo.mark));
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
    /**
     * closeDialog already stops the tick thread and reading; the calls after it repeat the stop.
     */
    OnClickListener homeClickListener = new OnClickListener()
    {

        public void onClick(View v)
		{
            try {
                WordDialog.this.closeDialog();
                WordDialog.this.playing = false;
                WordDialog.this.stopReading();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
	
    OnClickListener setClickListener=new OnClickListener()
	{
        public void onClick(View v) {
            try {
                BaseDialog dialog = new SetDialog(WordDialog.this.context, WordDialog.this.resources, WordDialog.this.handler, WordDialog.this.frame);
                WordDialog.this.showDialog(dialog, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	};

    OnClickListener langClickListener = new OnClickListener()
	{
        public void onClick(View v) {

            try {
                // Cycles 0, 1, 2, 0; the button text names what is visible, using one pair of
                // texts for Chinese books and another for the rest.
                displayMode = (displayMode + 1) % 3;

                String buttonText;
                if (database.isChineseBook()) {
                    if (displayMode == 1) {
                        buttonText = "音";
                    } else if (displayMode == 2) {
                        buttonText = "字";
                    } else {
                        buttonText = "字音";
                    }

                    WordDialog.this.langButton.text = buttonText;
                } else {

                    if (displayMode == 1) {
                        buttonText = "英";
                    } else if (displayMode == 2) {
                        buttonText = "中";
                    } else {
                        buttonText = "中英";
                    }

                    WordDialog.this.langButton.text = buttonText;
                }
				
				refreshList();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
		} 
	};

    /**
     * Toggles reading when the list has words; an empty list ignores the click, and exceptions are
     * discarded.
     */
    OnClickListener playClickListener = new OnClickListener()
    {
        public void onClick(View v) {
            if (WordDialog.this.wordCount > 0) {

                try {
                   	if(!WordDialog.this.playing) 
                   	{
	                    startReading();
					}
					else 
					{
						WordDialog.this.stopReading();
					}
                } catch (Exception ex) {

                }
            }
        }
    };

    /**
     * Fired by the one-shot fsTimer armed in the constructor and onPlayFinish.
     */
    OnClickListener timerListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                resumeReading();
            } catch (Exception ex) {}
        }
    };

    OnClickListener audioEndListener=new OnClickListener()
	{
        public void onClick(View v) {
            // Every audio end passes 0; readMode 1 checks the current word in onPlayFinish.
            WordDialog.this.onPlayFinish(0);
        }
	};

	/**
	 * Starts continuous reading from the selected word, or from the first word when no valid row
	 * is selected.
	 */
	void startReading()
	{
        // Covers -1 after a book switch and wordCount after reading reached the end.
        if (WordDialog.this.currentIndex >= WordDialog.this.wordCount || WordDialog.this.currentIndex < 0) {
            WordDialog.this.currentIndex = 0;
        }

        // Words without a track have an empty waveFile and are skipped; findNextIndex may return
        // wordCount if none follow.
        if (words.get(WordDialog.this.currentIndex).waveFile.equals("")) {
            WordDialog.this.currentIndex = WordDialog.this.findNextIndex();
        }

        // Reading always begins on a word's enTrack range.
        WordDialog.this.autoAdvance = true;
        playWord(true);

        database.examDepth = 1; // 修改播放深度
        // CLICK_READ makes onPlayFinish take the continuous-reading branch.
        database.setClickMode(ReadDialog.CLICK_READ);	// 每次都修改播放模式

        setPlayButtonState(true);
	}
	
	/**
	 * Keeps the playing flag and the play/pause image together; every state change goes through
	 * here.
	 */
	void setPlayButtonState(boolean state)
	{
		WordDialog.this.playing = state;
		
		if(WordDialog.this.playing)
		{
			String image = "btn_pauseread.png";
			WordDialog.this.playButton.setNormalImage(image);
			WordDialog.this.playButton.setPressedImage(image);
		}
		else
		{
			String image = "btn_playread.png";
			WordDialog.this.playButton.setNormalImage(image);
			WordDialog.this.playButton.setPressedImage(image);
		}
	}

	void stopReading()
	{
		// examDepth 0 makes resumeReading ignore any timer that is still pending, so stopping
		// cannot be undone by a late tick.
		database.examDepth = 0;
		database.setClickMode(database.userSettings.clickMode);
		
		audioPlayer.stop();
		
		setPlayButtonState(false);
	}
	
    void updateMarkButton(boolean mark)
    {
    	String image = mark ? "word_mark_p.png" : "word_mark_n.png";
		this.markButton.setNormalImage(image);
		this.markButton.setPressedImage(image);
    }

    /**
     * scrollTo true plays the enTrack segment and selects the row; false plays the chTrack segment
     * of the same word. Positions are row numbers in the track's wave table, converted from
     * seconds to milliseconds; e.g. 1.25 s becomes 1250.
     */
    void playWord(boolean scrollTo)
    {
    	// Selection always follows the word being read; the list scrolls only in CLICK_READ and
    	// CLICK_CONTINUE modes.
    	if(scrollTo)
    	{
	    	this.wordList.selectItem(this.currentIndex);
	    	int clickMode = database.getClickMode();	// 当前滚动模式
	    	if(clickMode==ReadDialog.CLICK_READ || clickMode==ReadDialog.CLICK_CONTINUE)
	    	{
	           	// 在播放模式或复读模式下滚动到新的单词
	           	this.wordList.scrollToSelected();
			}
    	}
		
        WORD_INFO wordInfo=this.words.get(this.currentIndex);
        // A word without a file or tracks returns here without a finish callback, so no timer is
        // armed from it.
        if(wordInfo.waveFile.equals("") || (wordInfo.enTrack<0 && wordInfo.chTrack<0)) return;
        
       	int baseRow=0;
		int startPos=0;
        int endPos=0;

        if(scrollTo)
        {
            if(wordInfo.enTrack>=0)
            {
	            FLOAT_POINT position=database.getWordWaveTrack(wordInfo.waveFile,wordInfo.enTrack);
	            if(position==null)
	            {
        			// A missing track position is treated as a finished play so the reading chain
        			// moves on.
        			onPlayFinish(1);
        			return;
	            }
	            
	            // Both ends are scaled by 1000 and truncated to whole milliseconds.
	            startPos=(int)(position.x*1000);
	            endPos=(int)(position.y*1000);
            }
            
            // When enTrack is negative, startPos and endPos stay 0 and baseRow keeps the negative
            // value.
            baseRow=wordInfo.enTrack;
        }
        else
        {
            if(wordInfo.chTrack>=0)
            {
        		FLOAT_POINT position=database.getWordWaveTrack(wordInfo.waveFile,wordInfo.chTrack);
	            if(position==null)
	            {
        			onPlayFinish(1);
        			return;
	            }
	            
	            startPos=(int)(position.x*1000);
	            endPos=(int)(position.y*1000);
            }
            
            baseRow=wordInfo.chTrack;
        }

       	// Demo mode shows the file, track row and range in seconds, e.g. "L1[3]1.25-2.50".
       	if(GlobalCache.demoMode) debugLabel.text=String.format("%s[%d]%.2f-%.2f",wordInfo.waveFile,baseRow,startPos/1000.0f,endPos/1000.0f);
			
        audioPlayer.stop();
        // The same file is replayed by range unless isHwp8Terminal is true, which forces a fresh
        // load.
        if(this.lastWord.equals(wordInfo.waveFile) && !database.isHwp8Terminal())
        {
	        // 同一音轨直接按区间播放
	        audioPlayer.playRange(startPos,endPos);
        }
        else
        {
	        // 加载新的音轨
	       	this.audioPlayer.startPosition=startPos;
	        this.audioPlayer.endPosition=endPos;
	        
        	// e.g. waveFile "L1" loads the track named "word_L1", and start and end positions are
        	// set before the load.
        	String trackName=String.format("word_%s",wordInfo.waveFile);
        	audioPlayer.playName(trackName);
        	this.lastWord=wordInfo.waveFile;
        }
        
        updateMarkButton(StrCls.intToBool(wordInfo.mark));
    }
    
    /**
     * Timer callback; continues the chain only while reading is active.
     */
    void resumeReading()
    {
        if(database.examDepth == 0)
    	{
    		// 播放已停止，则忽略
    		return;
    	}
        
        if (this.words.get(this.currentIndex).waveFile.equals("")) {
            this.currentIndex = this.findNextIndex();
        }
        
        // autoAdvance chooses the enTrack range (true) or the chTrack range of the same word
        // (false).
        playWord(this.autoAdvance);
    }

    /**
     * Decides what follows a finished segment from the click mode. With readMode 1 and a word that
     * has a chTrack, autoAdvance flips after each segment: the enTrack play sets it false so
     * findNextIndex keeps the word and its chTrack plays next, and the chTrack play sets it true
     * so the next word follows.
     */
    void onPlayFinish(int exitCode)
    {
        if(this.readMode == 1)
        {
            WORD_INFO wordInfo=this.words.get(this.currentIndex);
            if(wordInfo.chTrack>=0)
            {
                this.autoAdvance = !this.autoAdvance;
            }
        }

		int clickMode = database.getClickMode();
		
		// Manual mode only continues to a word's chTrack range; once autoAdvance is true again,
		// nothing more is scheduled.
		if(clickMode == ReadDialog.CLICK_STOP) // 手动模式
		{
        	if(!this.autoAdvance)
			{
                database.examDepth = 1;
                // e.g. playInterval 2 gives 2 * 1000 + 100 = 2100 ms before the next segment.
                int interval = (database.userSettings.playInterval*1000)+100;
	        	new fsTimer(interval,false,this.timerListener);
			}
		}
        else if(clickMode == ReadDialog.CLICK_CONTINUE) // 复读模式
        {
            // Repeat-reading mode keeps going until findNextIndex runs past the last word, then
            // only resets the button.
            this.currentIndex = this.findNextIndex();
            if(this.currentIndex>=this.wordCount)
            {
            	setPlayButtonState(false);
            }
            else
            {
                database.examDepth = 1; // 修改播放深度
            	int interval = (database.userSettings.playInterval*1000)+100;
	        	new fsTimer(interval,false,this.timerListener);
            }
        }
        else if(clickMode == ReadDialog.CLICK_READ) // 播放模式
        {
        	// Continuous reading advances only while playing; at the end stopReading also resets
        	// examDepth and the click mode.
        	if(this.playing)
			{
	        	this.currentIndex = this.findNextIndex();
	            if(this.currentIndex>=this.wordCount)
	            {
	            	// 全部播完了，停下来
                    this.stopReading();
	            	
	            }
	            else
	            {
	                database.examDepth = 1; // 修改播放深度
	            	// 还有后续，则继续演示
	            	int interval = (database.userSettings.playInterval*1000)+100;
		        	new fsTimer(interval,false,this.timerListener);
	            }
	        }
        }
    }
    
	// 跳到下一个有音频的单词
    int findNextIndex()
	{
		// Moves currentIndex forward to the next word whose waveFile is not empty and returns it,
		// or returns wordCount when none follows. When autoAdvance is false and the current word
		// has a chTrack, the index stays put so the same word's chTrack range plays.
		WORD_INFO wordInfo=this.words.get(this.currentIndex);
        if(this.autoAdvance || wordInfo.chTrack<0)
        {
	        for(;;)
	        {
	            if(this.currentIndex>=this.wordCount)
	            {
	            	break;
	            }
	            else
	            {
	            	this.currentIndex++;
	            	if(this.currentIndex<this.wordCount)
	            		wordInfo=this.words.get(this.currentIndex);
		        	// At wordCount, wordInfo still holds the last word, and the next pass breaks
		        	// on the bound check either way.
		        	if(!StrCls.isEmpty(wordInfo.waveFile)) break;
	            }
	        }
        }
        
        return this.currentIndex; 
	}

    // The tick thread and the reading end with the dialog, by the home button or the back key.
    @Override
    public void closeDialog()
    {
    	// The tick thread stops first so it no longer polls while the player and the dialog are
    	// shut down.
    	this.ticker.stop();
    	stopReading();
    	super.closeDialog();
    }
    
    // 检查学习时长
    void checkStudyTime()
    {
    	// Runs on the tick thread, not on the UI thread; the reminder is posted through the
    	// handler.
    	this.audioPlayer.checkPlaybackEnd();
    	
        if(database.isIdleTimeout())
        {
        	// Resetting the activity time keeps the reminder from firing again on the next tick.
        	database.resetActivityTime(); 	// 复位计数器

        	// 提醒休息
        	postMessage(handler,GlobalCache.msgShowMessage,
        		 "同学，你已经学习很久了，休息一下吧。");
        }
    }
    
    /**
     * Background loop that calls checkStudyTime about every 20 ms until stop is called.
     */
    class TickThread implements Runnable
    {
    	private boolean stopped=false;
        
    	public TickThread()
    	{
    	}
    	
    	public void run()
    	{
    		try
    		{
    			while(!this.stopped)
    			{
    				// 每隔20毫秒检查一次
					this.sleepMillis(20);
					
    				// Checks the flag again after sleeping so a stop during the sleep skips the
    				// last check.
    				if(this.stopped) return;
    				
    				checkStudyTime();
    			}
    		}
    		catch(Exception ex)
    		{ ex.printStackTrace(); }
    	}

    	public void stop() { this.stopped=true; }
    	
        private void sleepMillis(int milliseconds)
        {
        	// An interrupt only cuts the sleep short; the loop keeps running until stop sets the
        	// flag.
        	try { Thread.sleep(milliseconds); }
        	catch(InterruptedException ex) { ex.printStackTrace(); }
        }
    } 
}
