package com.elnelor.fsui;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's MediaPlayer: while a seek is under way it tells the place it seeks to, as a device
 * does, rather than the place where it last stopped.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer
{
	@Implementation
	@Override
	protected int getCurrentPosition()
	{
		// getPendingSeek() is negative when no seek is under way; the shadow's own position is
		// given then.
		return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
	}
}
