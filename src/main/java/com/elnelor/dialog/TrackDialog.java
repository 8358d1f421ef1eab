/*
 * Shows a book's audio tracks in a scrolling list and plays them with a bottom bar for play/pause,
 * repeat mode, a disabled speed label and a progress knob. The constructor loads the unlock state,
 * track rows and free-track count from the shared local database before building the list and
 * controls. Each play goes through playCurrent, which either resumes the same file at playPosition
 * or restarts from zero, then schedules onLoadCheck. A background ProgressTicker calls
 * updateProgress every 20 ms, and onCompleteClick routes track completion into playNext according
 * to repeatMode. closeDialog stops both the ticker thread and the player.
 */
package com.elnelor.dialog;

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
import com.elnelor.fsui.CGPoint;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.TRACK_INFO;

import java.util.ArrayList;
import java.util.List;

public class TrackDialog extends BaseDialog {
    public TrackDialog(Context pContext, Resources pResources, Handler pHandler, CGRect frame) {
        super(pContext, pResources, pHandler, frame);
        // Keeps the screen's aspect ratio at a fixed width of 640; for example, 1080x1920 bounds
        // give 640*1920/1080 = 1137.
        int dialogHeight = (int)(640.0f * bounds.height/bounds.width);
        resize(640, dialogHeight);

        // background
        this.addFullScreenImage("word_back.png");

        // title label
        this.addSubtitle(localDatabase.getBookTitle());

        int size = anUtils.isNormalAspect()?60:100;
        this.addButton("", size/2, size/2, size, size, "btn_backhome.png", "btn_backhome.png", this.onBackClick);

        this.playPosition = 0;
        this.currentPath = "";

        // bought ?
        purchased = localDatabase.isBookUnlocked(localDatabase.getBookId());

        // The player must exist before the ticker thread starts, because updateProgress reads it
        // on every tick.
        player = new anAudio(pContext, onCompleteClick);
        this.ticker = new ProgressTicker();
        new Thread(this.ticker).start();

        // trackCount comes from loadTrackInfo, which fills tracks; populateList and the index wrap
        // in playNext rely on this count.
        trackCount = localDatabase.loadTrackInfo(tracks);

        // Once a purchase has completed, ten tracks are free; otherwise the count is read from the
        // book's hint column, falling back to 1 when the text does not parse.
        if(GlobalCache.purchaseDone) freeTrackCount = 10;
        else{
            String strCount = localDatabase.getBookColumn(localDatabase.bookCode, LocalDatabase.hintColumn);
            freeTrackCount = StrCls.parseIntOr(strCount, 1);
        }

        // The list fills the space between the top button row and the bottom control bar, each of
        // height size.
        int listHeight = bounds.getBottom() - size*2;

        // top line
        this.addImage("blue_line.png", center.x, listHeight/2+size - listHeight/2, 640, 5);

        trackList = new fsListView(layoutRect(center.x, listHeight/2+size, 640, listHeight));
        trackList.itemHeight = (int)this.scaleHeight(isSmallScreen()?70.0f:100.0f);
        this.addChild(trackList);

        this.populateList();
        this.buildControls();
    }

    void buildControls()
    {
        int size = anUtils.isNormalAspect()?60:100;
        int nTop = bounds.getBottom() - size/2;
        fsItemView infoView = new fsItemView(layoutRect(center.x, nTop, 640, size), context);
        this.addChild(infoView);
        // The play button and the other controls are children of infoView, so their rects are
        // relative to the bar, not to the dialog.
        playButton = infoView.addButton("", layoutRect(size/2, size/2, size, size), "btn_trackplay.png", "btn_trackplay.png", this.onPlayClick);
        timeLabel = infoView.addLabel("00:00", layoutRect(size + 100, size/2, 200, size), Color.BLACK, 18, Color.WHITE);
        // repeatMode is restored from the database, and its value picks the "repeatmodeN" image so
        // the button shows the saved mode.
        repeatMode = localDatabase.getRepeatMode();

        /// init repeat button style
        String mode = String.format("repeatmode%d", repeatMode);
        repeatButton = infoView.addButton("",
                layoutRect(bounds.getRight() - size/2, size/2, size, size),
                mode, mode, this.onRepeatClick);

        speedButton = infoView.addButton("X1", layoutRect(bounds.getRight() - size/2 - size, size/2, size, size),
                "", "", this.onEmptyClick);
        speedButton.textColor = Color.BLUE;
        speedButton.enabled = false;

        infoView.addImage("blue_line.png", layoutRect(center.x, 8, 640, 5));
        // The knob starts at x=10, which is the left end of the 10..630 track that seekTo and
        // updateProgress use.
        progressKnob = infoView.addImage("btn_round_p.png", layoutRect(10, 10, 20, 20));
    }

    /**
     * set playing state
     * @param play
     */
    void setPlaying(boolean play)
    {
        // Only the image changes here; callers stop or start the player themselves.
        playing = play;
        String image = playing?"btn_trackpause.png":"btn_trackplay.png";
        playButton.setNormalImage(image);
        playButton.setPressedImage(image);
    }

    void applySpeed()
    {
        // speedIndex 0, 1 and 2 set volume to 1, 0.9 and 0.8; any other value gives 0.7, and the
        // button label follows the same mapping.
        if(speedIndex == 0) player.volume = 1;
        else if(speedIndex == 1) player.volume = 0.9f;
        else if(speedIndex == 2) player.volume = 0.8f;
        else player.volume = 0.7f;

        speedButton.text = speedIndex==0?"X1":(speedIndex==1?"X0.9":(speedIndex==2?"X0.8":"X0.7"));
    }

    boolean isLocked(int index)
    {
        // A track is locked when its index is at or past freeTrackCount and the book is not
        // purchased; with freeTrackCount 3, index 3 is the first locked track.
        if(index >= freeTrackCount && purchased == false) return true;

        return false;
    }

    // seek to the position matching the touched x coordinate on the progress bar
    void seekTo(final int x)
    {
        float duration = player.getDuration();
        // Maps x on the 620-pixel bar that starts at 10 onto the duration; for example, x=320 with
        // a duration of 200000 gives 310*200000/620 = 100000.
        playPosition = (x - 10)*duration/620;
        playCurrent();
        setPlaying(true);
    }

    /**
     * play current track
     */
    void playCurrent()
    {
        trackList.selectItem(currentIndex);
        TRACK_INFO track = tracks.get(currentIndex);

        if(!StrCls.isEmpty(track.trackFile)){
            player.stop();

            // Resumes from playPosition only when the same file is already loaded, the position is
            // non-zero and the terminal is not the hwp8 type; any other case restarts the file
            // from the beginning and records its path.
            if(currentPath.equals(track.trackFile) && playPosition != 0 && !localDatabase.isHwp8Terminal()){
                player.playRange((int)playPosition, -1);
            }else{
                player.startPosition = 0;
                player.playName(track.trackFile);
                currentPath = track.trackFile;
            }

            // After 500 ms, onLoadCheck calls playCurrent again if the duration is still 0, so a
            // slow load keeps retrying until it reports a length.
            this.startTimer(500, false, onLoadCheck);
        }
    }

    /**
     * play custom track
     * @param name
     */
    void playPath(String name)
    {
        // Clears the saved position so a later playCurrent does not resume inside a different
        // file.
        playPosition = 0;
        player.startPosition = 0;
        player.playName(name);
        this.currentPath = name;
    }

    /**
     * populate a list
     */
    void populateList()
    {
        // Clearing first lets the list be rebuilt without duplicate rows.
        trackList.clear();

        for(int i = 0; i < trackCount; i++){
            TRACK_INFO track = tracks.get(i);
            fsItemView item = new fsItemView(scaledRect(0, 0, 640, 100), context);
            // The row index given here is read back from the view tag in onTrackClick.
            item.setItem(i, onTrackClick);

            fsLabel label = new fsLabel(scaledRect(40, 20, 430, 30));
            label.textSize = isSmallScreen()?16:22;
            label.bold = true;
            label.text = String.format("%d. %s", i+1, track.title);
            item.addChild(label);

            label = new fsLabel(scaledRect(500, 20, 100, 30));
            label.textSize = isSmallScreen()?14:20;
            label.text = track.lyric;
            item.addChild(label);

            // Uses the same rule as isLocked, so the lock icon matches the tracks that refuse to
            // play.
            if(i >= freeTrackCount && purchased == false){
                int size = isSmallScreen()?30:40;
                fsImage imageLock = new fsImage(scaledRect(0, 20, size, size));
                imageLock.loadImage("lock.png");
                item.addChild(imageLock);
            }

            fsImage imageLine = new fsImage(scaledRect(20, isSmallScreen()?28:58, 600, 50));
            imageLine.loadImage("line_70.png");
            item.addChild(imageLine);

            trackList.addItem(item);
        }
    }

    void playNext(int param)
    {
        // Mode 0 keeps currentIndex and only rewinds, so the same track plays again.
        if(repeatMode == 0){  // repeat current track
            playPosition = 0;
        }else if(repeatMode == 1){
            boolean locked = isLocked(currentIndex+1);
            if(locked){
                player.stop();
                setPlaying(false);
                return;
            }
            // Mode 1 wraps around; with trackCount 5, index 4 goes to 0.
            currentIndex = (currentIndex+1) % trackCount;
        }else if (repeatMode == 2){
            boolean locked = isLocked(currentIndex+1);
            if(locked){
                player.stop();
                setPlaying(false);
                return;
            }
            currentIndex++;

            // Mode 2 stops after the last track and leaves index 0 selected for the next press of
            // play.
            if(currentIndex >= trackCount){
                currentIndex = 0;   // play starts the list again
                setPlaying(false);
                return;
            }
        }

        localDatabase.examDepth = 1;
        // The next track starts after a 500 ms delay through onResetClick, which rewinds and calls
        // playCurrent.
        this.startTimer(500, false, onResetClick);
    }

    // polls the playback progress every 20 ms until stopped
    class ProgressTicker implements Runnable{
        private boolean stopped = false;

        public ProgressTicker(){
        }

        @Override
        public  void run(){
            // Runs on its own thread until stopTicker sets stopped; the second check skips one
            // last update after a stop that arrives during the sleep.
            while(stopped == false){
                sleepQuietly(20);
                if(stopped) break;

                try{
                    // Exceptions are printed and the loop continues, so one failed update does not
                    // end the progress polling.
                    updateProgress();
                }catch(Exception e){
                    e.printStackTrace();
                }
            };
        }

        public void stopTicker(){
            stopped = true;
        }

        private void sleepQuietly( int ms){
            try{
                Thread.sleep(ms);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    // the ticker and the sound end with the dialog, however it is closed
    @Override
    public void closeDialog()
    {
        // The ticker is stopped first so that no update runs against the stopped player.
        ticker.stopTicker();
        player.stop();
        super.closeDialog();
    }

//    -------------------- main touch events ---------------------  //

    @Override
    public boolean onTouchDown(int x, int y)
    {
        if(super.onTouchDown(x, y)) return true;

        // A touch in the bar area between the play and repeat buttons either seeks directly or
        // starts a knob drag that records the start x, position and knob offset.
        lastTouchX = x;
        CGPoint loc = this.toLocalPoint(x, y);
        int size = anUtils.isNormalAspect()?60:100;

        if(loc.x > size && loc.x < bounds.right - size){
            if(loc.y > bounds.bottom - size && loc.y < bounds.bottom - 2/size){
                seekTo(loc.x);
            }else if(loc.y > bounds.bottom - size + 30.0f && loc.y < bounds.bottom){
                if(loc.x > size && loc.x < bounds.right - size*2){   // drag the knob
                    this.dragStartX = loc.x;
                    this.dragStartPosition = player.getPosition();
                    float duration = player.getDuration();
                    // This is the inverse of the seek mapping: it converts the current position
                    // back to a knob x in 10..630.
                    this.dragStartOffset = 620*this.dragStartPosition/duration + 10;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onTouchMove(int x, int y)
    {
        if(super.onTouchMove(x, y)) return true;
        // Always reports the move as handled, whatever the base class returns.
        return true;
    }

    @Override
    public boolean onTouchUp(int x, int y)
    {
        if(super.onTouchUp(x, y)) return true;
        // Resetting dragStartX to 0 lets updateProgress move the knob again.
        this.dragStartX = 0;
        return false;
    }

    // -------------- update progress event-------------------------- ///
    void updateProgress()
    {
        // While a drag is active, the knob and time label are left as they are.
        if(dragStartX > 0) return;

        player.checkPlaybackEnd();
        // Time is shown as mm:ss of elapsed and total time; for example, 75 seconds gives "01:15".
        float seconds = player.getPosition()/1000;
        int elapsedMinutes = (int)seconds/60;
        int elapsedSeconds = (int)seconds%60;
        float duration = player.getDuration()/1000.0f;
        int totalMinutes = (int)duration/60;
        int totalSeconds = (int)duration%60;

        timeLabel.text = String.format("%02d:%02d/%02d:%02d", elapsedMinutes, elapsedSeconds, totalMinutes, totalSeconds);

        // While playing with no known duration, the label shows a count of stalled ticks instead
        // of the time.
        if(playing && duration == 0){
            stalledTicks++;
            timeLabel.text = StrCls.intToString(stalledTicks);
        }

        if(anUtils.isNormalAspect()){

        }

        // Positions the knob on the 10..630 track; 30 s of 120 s gives 10 + 620*30/120 = 165.
        int nPosition = 10 + (int)(620*seconds/duration);
        this.progressKnob.setBounds(layoutRect(nPosition, 10, 20, 20));
    }

    //------------------- button click event handlers ------------------//

    View.OnClickListener onCompleteClick = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            // Called when a track completes; playNext decides from repeatMode what plays next.
            TrackDialog.this.playNext(0);
        }
    };

    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            try{
                TrackDialog.this.player.stop();
                TrackDialog.this.closeDialog();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };

    // play button click
    View.OnClickListener onPlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(playing){
                // The position is saved before stopping so the next press of play can resume
                // through playCurrent.
                playPosition = player.getPosition();
                player.stop();
                setPlaying(false);
            }else{
                trackList.selectItem(currentIndex);
                playCurrent();
                setPlaying(true);
            }
        }
    };

    // repeat click
    View.OnClickListener onRepeatClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Cycles through the modes 0, 1, 2 and back to 0, and saves each choice for the next
            // time the dialog opens.
            repeatMode = (repeatMode + 1) % 3;
            localDatabase.setRepeatMode(repeatMode);

            String mode = String.format("repeatmode%d", repeatMode);
            repeatButton.setNormalImage(mode);
            repeatButton.setPressedImage(mode);
        }
    };

    View.OnClickListener onResetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            playPosition = 0;
            TrackDialog.this.playCurrent();
        }
    };

    // do nothing
    View.OnClickListener onEmptyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
        }
    };

    // check track - wait track loading
    View.OnClickListener onLoadCheck = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(player.getDuration() == 0){
                TrackDialog.this.playCurrent();
            }
        }
    };

    // track click event
    View.OnClickListener onTrackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The tag holds the row index given to setItem, so the list row maps directly to
            // tracks.
            currentIndex = StrCls.parseInt(v.getTag().toString());
            boolean locked = TrackDialog.this.isLocked(currentIndex);
            if(locked){
                // Locked tracks only show an alert saying purchase is required, and playback is
                // left as it was.
                showAlert("当前内容需要付费，购买后才能播放。");
                return;
            }

            // Resetting both positions makes playCurrent start the chosen track from its
            // beginning.
            playPosition = 0;
            player.startPosition = 0;
            TrackDialog.this.playCurrent();
            TrackDialog.this.setPlaying(true);
        }
    };

    /**
     * Shared between the UI and the ticker thread; it is stopped only in closeDialog.
     */
    ProgressTicker ticker;

    int currentIndex;

    /**
     * The default of 1 is replaced in the constructor before the list is built.
     */
    int freeTrackCount = 1;

    /**
     * 0-repeat by itself, 1-play all tracks in the list in loop, 2-play all tracks in the list once
     */
    int repeatMode;

    /**
     * buy marker
     */
    boolean purchased;

    int stalledTicks = 0;

    /**
     * playing state
     */
    boolean playing;

    int speedIndex;

    /**
     * Stored in the same units as the player's getPosition and getDuration, which updateProgress
     * divides by 1000 to get seconds.
     */
    float playPosition;

    /**
     * Compared in playCurrent to tell whether the selected track's file is already loaded.
     */
    String currentPath;

    /**
     * A value greater than 0 marks an active knob drag; it is set on touch down and cleared on
     * touch up.
     */
    float dragStartX;

    float dragStartOffset;
    float dragStartPosition;
    float lastTouchX;

    fsButton playButton;
    fsButton repeatButton;
    fsLabel timeLabel;
    fsButton speedButton;
    fsImage progressKnob;
    fsListView trackList;
    /**
     * Set from loadTrackInfo and used as the list length and as the wrap-around bound in playNext.
     */
    int trackCount;

    /**
     * media player
     */
    anAudio player;

    List<TRACK_INFO> tracks = new ArrayList<TRACK_INFO>();

    SyncClient syncClient = GlobalCache.syncClient;
    LocalDatabase localDatabase = GlobalCache.database;
    KeyData keyData = GlobalCache.keyData;
    DebugCls debugCls = GlobalCache.debug;

}
