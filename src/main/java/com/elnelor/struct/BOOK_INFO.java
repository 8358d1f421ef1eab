package com.elnelor.struct;

/**
 * Book Preview Information for selection
 */
public class BOOK_INFO
{
	public String	title;			// Book title
	public String	bookName;		// Book name
	public String	author;			// Author
	public String	publisher;		// Publisher
	public String 	coverImage;	// Cover image
	public int		pageCount;		// Page count
	/**
	 * The main dialogs use title, bookName, coverImage and tag. The tag is copied into
	 * pendingFlag on selection.
	 */
	public int 		tag;
}
