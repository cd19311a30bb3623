package com.fenvevan.datamodel;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

/**
 * SQL and URI helpers shared by the tables of {@link UserContract}.
 */
public class BaseTable {

    protected BaseTable() {
    }

    /** table.column */
    public static String qualify(String table, String column) {
        return table + "." + column;
    }

    /**
     * CREATE INDEX IF NOT EXISTS &lt;table&gt;_&lt;column&gt;[_&lt;column&gt;...]_idx ON table (columns). A
     * column may carry a collation ("name COLLATE NOCASE"); only its name goes into the index name.
     */
    public static String createIndex(String table, String... columns) {
        StringBuilder name = new StringBuilder(table);
        StringBuilder cols = new StringBuilder();
        for (String column : columns) {
            String c = column.trim();
            name.append('_').append(c.split("\\s+")[0]);
            if (cols.length() > 0) {
                cols.append(", ");
            }
            cols.append(c);
        }
        return "CREATE INDEX IF NOT EXISTS " + name + "_idx ON " + table + " (" + cols + ");";
    }

    /**
     * A table constraint tying column to the _id of table; rows go when the row they refer to
     * goes.
     */
    public static String foreignKey(String column, String table) {
        return "FOREIGN KEY(" + column + ") REFERENCES " + table + "(" + android.provider.BaseColumns._ID
                + ") ON DELETE CASCADE";
    }

    /** The address in table/&lt;address&gt;[/...] URIs. */
    public static String getAddress(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The id in table/&lt;id&gt;[/...] URIs. */
    public static String getId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The row limit in contacts/recents/&lt;limit&gt;. */
    public static String getLimit(Uri uri) {
        return uri.getPathSegments().get(2);
    }

    public static Uri buildInsertedUri(Uri uri, long id) {
        return ContentUris.withAppendedId(uri, id);
    }

    public static int delete(Uri uri, Context context) {
        return context.getContentResolver().delete(uri, null, null);
    }
}
