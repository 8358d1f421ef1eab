/*
 * Wraps one Android MediaPlayer to play raw audio resources, reusing the player while the same
 * resource id is asked for and rebuilding it when the id changes. loadMedia binds a resource and
 * installs completion and error listeners that release the player and null the field. play() then
 * rebuilds it from currentResId, so the id outlives a release. playResId and playName load and
 * then play, with up to retryCount attempts. Range ends are polled: checkPlaybackEnd must be
 * called repeatedly, and it stops playback once the position reaches endPosition, firing the same
 * callback as a natural end.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.elnelor.fsui.anUtils;

public class anAudio {

	private MediaPlayer   player = null;		//多媒体播放器
	private int currentResId;
	/**
	 * Set to 1 by play() and to 0 by stop(); checkPlaybackEnd only tests positions while it is
	 * nonzero.
	 */
	private int playing = 0;
	
	private int retryCount = 3;
	
	public int startPosition = 0;
	/**
	 * Position in milliseconds at which checkPlaybackEnd stops playback; 0 turns the check off.
	 */
	public int endPosition = 0;
	public float volume = 1.0f;
	
	Context context;
	
	View.OnClickListener completionListener;
	
	anAudio(Context context, View.OnClickListener completionListener)
	{
		this.context = context;
		this.completionListener = completionListener;
	}
	
	void loadMedia(int resId)
	{
		if(resId == 0)
			return;
		
		// Stopping first means a repeated call with the same id leaves the existing player
		// stopped, ready for play() to prepare it again.
		if(player != null) {
			player.stop();
		}

		if(player==null || this.currentResId!=resId)
		{
			// The player of the old resource is released before it is replaced.
			if(player != null) {
				player.release();
			}
			//加载音效资源
	    	player = MediaPlayer.create(context, resId);
	    	// create gives null when the resource cannot be opened; play() then fails and says so.
	    	if(player == null) {
	    		this.currentResId = resId;
	    		return;
	    	}
	    	
	    	//设置声音播放完成的监听器
	    	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){     		
				@Override
				public void onCompletion(MediaPlayer mp) {
			    	try
			    	{
						// Releasing here makes the next play() rebuild the player through
						// loadMedia, since a released MediaPlayer cannot be reused.
						player.release();
						player = null;
						if(completionListener != null) {
							completionListener.onClick(null);
						}
			    	}catch (Exception e) {
			    		e.printStackTrace();
					}
				}				
	    	});
	    	
	    	//设置异常信息监听器
	    	player.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
			    	try
			    	{
						player.release();
						player = null;
			    	}catch (Exception e) {
			    		e.printStackTrace();
					}
					// Returning false tells MediaPlayer the error was not handled, so it goes on
					// to call the completion listener.
					return false;
				}   		
	    	});	    	
		}
		
		this.currentResId = resId;
	}

   public boolean play() {
		//开始播放
        try {
        	if(currentResId != 0) {
				if(player != null) {
					player.stop();
				}else {
					loadMedia(currentResId);
					// MediaPlayer.create hands back an already prepared player; stopping it puts
					// both branches into the stopped state that prepare() below needs.
					player.stop();
				}
	            player.prepare();
	    		// A startPosition of 0 plays from the beginning; a range set by playRange seeks
	    		// first, e.g. start=1500 begins 1.5 s in.
	    		if(startPosition != 0) {
	    			player.seekTo(startPosition);
	    		}
	            player.setVolume(volume, volume);
	            player.start();
	            playing = 1;
        	}
        }catch (Exception e) {           
			// The player may be missing or in its error state, where stop() throws too.
			if(player != null) {
				try {
					player.stop();
				}catch (IllegalStateException ex) {
				}
				player.release();
			}
			player = null;        			
			e.printStackTrace();
			return false;
        } 		
        return true;
   }

   public void playResId(int resId)
   {
		// Each attempt reloads the resource, because a failed play() has released and nulled the
		// player.
		for(int i=0; i<retryCount; i++)
		{
			loadMedia(resId);
			if(play()) {
				break;
			}
		}
   }
   
	//按资源名播放
	public void playName(String resName)
	{
		int resId = anUtils.getRawId(resName);
		
		for(int i=0; i<retryCount; i++)
		{
			loadMedia(resId);
			if(play()) {
				break;
			}
		}
	}
   
	public void playRange(int start, int end)
	{
		if(start != end) {
			startPosition = start;
			endPosition = end;
			for(int i=0; i<retryCount; i++)
			{
				// No loadMedia call here: the range applies to the resource already bound by an
				// earlier load.
				if(play()) {
					return;
				}
			}
			playing = 1;
		}
	}
	
	public void stop()
	{
		if(player != null) {
			player.stop();
		}
		playing = 0;
	}
	
	 public int getPosition()
	 {
		 return player==null ? 0 : player.getCurrentPosition();
	 }	
	 
	 public float getDuration()
	 {
		 return player==null ? 0 : player.getDuration();
	 }	 
	 
	 public boolean checkPlaybackEnd()
	 {
		 boolean result = false;
		 // Example: with endPosition=5000 and the player at 5020 ms, playback stops,
		 // completionListener gets a null view and the result is true; at 4980 ms it returns
		 // false.
		 if(playing!=0 && endPosition>0)
		 {
			 int pos = getPosition();
			 if(pos >= endPosition) {
				stop();
				if(completionListener != null) {
					completionListener.onClick(null);
				}
				result = true;
			 }
		 }
		 
		 return result;
	 }	 
}
