package com.elnelor.struct;

/**
 * Book Preview Information for selection
 */
public class BOOK_INFO
{
	public String	title;			// Book title
	public String	bookId;			// Book id
	public String	author;			// Author
	public String	publisher;		// Publisher
	public String 	coverImage;	// Cover image
	public int		enterPage;		// Page to open at, 0 for the lesson list
	/**
	 * The main dialogs use title, bookId, coverImage and tag. The tag is copied into
	 * pendingFlag on selection.
	 */
	public int 		tag;
}
