/*
 * Plain holder for one row of the book table; BookStore.getBookList fills both fields from the
 * database.
 */
package com.tormedex.bean;

/**
 * A book on the shelf.
 */
public class BookInfo {

    public String bookid;

    // 1 once the book has been opened
    public int hasRead;
}
