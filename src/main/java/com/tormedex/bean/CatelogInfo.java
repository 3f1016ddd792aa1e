/*
 * Holds the catelogid of one catelog row; BookStore.getCatelogInfo returns one of these, or null
 * when the book has no entry.
 */
package com.tormedex.bean;

/**
 * A chapter entry of a book.
 */
public class CatelogInfo {

    public String catelogid;
}
