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
	 * Start and end positions mark where the word sits in its text.
	 */
	public int		startPos;		// Start position
	public int		endPos; 		// End position
	public int 		mark;
	public int 		errorBits;
	public int 		index;
	public String 	note;
	public String 	englishChoices;
	public String 	fillSentence;
}
