package com.elnelor.struct;

/**
 * Word Definition Information
 */
public class WORD_INFO
{
	public String	word;			// Word text
	public String	chinese;		// Chinese text
	public String	waveFile;		// Wave file name
	public String	chineseChoices;	// ';'-separated Chinese choices
	/**
	 * Track indexes of the English and Chinese readings in the wave file's track list.
	 */
	public int		enTrack;		// English track (enPos)
	public int		chTrack; 		// Chinese track (chPos)
	public int 		mark;
	public int 		errorBits;
	public int 		index;
	public String 	note;
	public String 	englishChoices;
	public String 	fillSentence;
}
