/*
 * Reads one column of the first row of a ContentResolver query as a Long, Integer or String. The
 * private simpleQuery throws SQLiteDoneException, a subclass of SQLiteException, for an empty
 * result, an unhandled type or any caught exception alike. The public overloads catch that and
 * return the caller's default, or null for the three-argument String form. Only the three-argument
 * long form lets the exception reach the caller.
 */
package com.fenvevan.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class ContentResolverUtil {

  @SuppressWarnings("unchecked")
  private static <T> T simpleQuery(ContentResolver resolver, Uri uri, String columnName, String selection, String[] selectionArgs, String sortOrder,
      Class<T> returnType) {

    Cursor cursor = null;
    try {
      // Projects just columnName, so index 0 below is that column.
      cursor = resolver.query(uri, new String[] { columnName }, selection, selectionArgs, sortOrder);
      if (cursor.moveToFirst()) {
        if (returnType == Long.class)
          return (T) new Long(cursor.getLong(0));
        else if (returnType == Integer.class)
          return (T) new Integer(cursor.getInt(0));
        else if (returnType == String.class)
          return (T) cursor.getString(0);
      }

    } catch (Exception e) {
      // A null cursor fails on moveToFirst, and that exception is caught here and logged like any
      // other.
      LogUtils.e("simpleQueryForLong failed", e);
    } finally {
      // The finally block closes the cursor on every path, including the early returns.
      if (cursor != null) {
        cursor.close();
      }
    }

    throw new SQLiteDoneException();
  }

  public static long simpleQueryForLong(ContentResolver resolver, Uri uri, String columnName) {

    // There is no default here, so an empty result throws SQLiteDoneException to the caller.
    return simpleQuery(resolver, uri, columnName, null, null, null, Long.class);
  }

  public static long simpleQueryForLong(ContentResolver resolver, Uri uri, String columnName, long default_) {

    try {
      return simpleQuery(resolver, uri, columnName, null, null, null, Long.class);

    } catch (SQLiteException e) {
      return default_;
    }
  }

  /**
   * The int default is widened to long on return.
   */
  public static long simpleQueryForLong(ContentResolver resolver, Uri uri, String columnName,  String selection, String[] selectionArgs, int default_) {

    try {
      return simpleQuery(resolver, uri, columnName, selection, selectionArgs, null, Long.class);

    } catch (SQLiteException e) {
      return default_;
    }
  }

  public static int simpleQueryForInt(ContentResolver resolver, Uri uri, String columnName, int default_) {

    try {
      return simpleQuery(resolver, uri, columnName, null, null, null, Integer.class);

    } catch (SQLiteException e) {
      return default_;
    }
  }

  public static int simpleQueryForInt(ContentResolver resolver, Uri uri, String columnName, String selection, String[] selectionArgs, int default_) {

    try {
      return simpleQuery(resolver, uri, columnName, selection, selectionArgs, null, Integer.class);

    } catch (SQLiteException e) {
      return default_;
    }
  }
  
    public static String simpleQueryForString(ContentResolver resolver, Uri uri, String columnName) {

    // Stays null when the query finds no row or fails.
    String result = null;

    try {
      result = simpleQuery(resolver, uri, columnName, null, null, null, String.class);
      
    } catch (SQLiteException e) {
    }
    
    return result;
  }
    
    public static String simpleQueryForString(ContentResolver resolver, Uri uri, String columnName, String selection, String[] selectionArgs, String sortOrder, String default_) {

    String result = null;

    try {
      result = simpleQuery(resolver, uri, columnName, selection, selectionArgs, sortOrder, String.class);
      
    } catch (SQLiteException e) {
      result = default_;
    }
    
    return result;
  }
}
