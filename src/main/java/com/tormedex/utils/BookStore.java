/*
 * An SQLite helper for books.db, which holds a book table keyed by bookid and a catelog table of
 * (bookid, catelogid) rows. Each static reader opens its own helper, runs one query and closes the
 * helper in finally, so no connection is kept between calls. onCreate builds both tables the first
 * time the database is opened.
 */
package com.tormedex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf: the app's database of books and their chapter entries.
 */
public class BookStore extends SQLiteOpenHelper {

    public BookStore(Context context) {
        super(context, "books.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // bookid is the primary key, so inserting the same book twice fails; hasRead is 0 unless
        // it is given.
        db.execSQL("CREATE TABLE book (bookid TEXT PRIMARY KEY, hasRead INTEGER DEFAULT 0)");
        // There is no key, so a book can have many rows; getCatelogInfo uses their insert order
        // (rowid) to find the latest one.
        db.execSQL("CREATE TABLE catelog (bookid TEXT, catelogid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static List<BookInfo> getBookList(Context context) {
        List<BookInfo> books = new ArrayList<BookInfo>();
        BookStore store = new BookStore(context);
        // Rows come back in no set order, since the query has no ORDER BY.
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT bookid, hasRead FROM book", null)) {
            while (cursor.moveToNext()) {
                BookInfo book = new BookInfo();
                book.bookid = cursor.getString(0);
                book.hasRead = cursor.getInt(1);
                books.add(book);
            }
        } finally {
            // try-with-resources closes the cursor first, and then this closes the database it
            // came from.
            store.close();
        }
        return books;
    }

    // the book's latest chapter entry, or null
    public static CatelogInfo getCatelogInfo(Context context, String bookid) {
        BookStore store = new BookStore(context);
        // The highest rowid is the most recently inserted row: if c1 and then c2 were inserted for
        // book 1001, the result is c2.
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT catelogid FROM catelog WHERE bookid = ? ORDER BY rowid DESC LIMIT 1", new String[]{bookid})) {
            // An unknown bookid, or a book without entries, gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            CatelogInfo catelog = new CatelogInfo();
            catelog.catelogid = cursor.getString(0);
            return catelog;
        } finally {
            store.close();
        }
    }
}
