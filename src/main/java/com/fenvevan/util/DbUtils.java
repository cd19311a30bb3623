/*
 * Builds SQL text for SELECT, UPDATE, INSERT and DELETE with argument values written in place of ?
 * placeholders, and logs SQLite's EXPLAIN QUERY PLAN output for a SELECT. String values go through
 * DatabaseUtils.sqlEscapeString, which wraps them in single quotes and doubles inner quotes, so
 * the text can be logged or run without binding. Placeholders fill left to right. Each search
 * resumes after the inserted text, so a ? inside a value is not taken as a placeholder.
 */
package com.fenvevan.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.util.Map;

public class DbUtils {
    /**
     * Runs the plan query with the arguments bound, while the logged header shows the same
     * statement with the arguments inlined. Each plan row is then appended as a line of name:value
     * pairs for every column. Errors from the query are logged and swallowed.
     */
    public static void explain(SQLiteDatabase db,
                               String RawTableName,
                               String[] Columns,
                               String WhereClause,
                               String[] SelectionArgs,
                               String GroupBy,
                               String Having,
                               String OrderBy,
                               String LimitBy) {

        String SqlQuery = SQLiteQueryBuilder.buildQueryString(false, RawTableName, Columns, WhereClause, GroupBy, Having, OrderBy, LimitBy);

        if (SelectionArgs == null) {
            SelectionArgs = new String[]{};
        }

        String EXPLAIN_SQL = "EXPLAIN QUERY PLAN ";
        // insert(0, ...) puts the prefix before the already-inlined query, so the header reads
        // like the statement that runs.
        StringBuilder explainResults = replaceSelectionArgs(new StringBuilder(SqlQuery), SelectionArgs).insert(0, EXPLAIN_SQL);

        Cursor c = null;
        try {
            c = db.rawQuery(EXPLAIN_SQL + SqlQuery, SelectionArgs);
            if (c.moveToFirst()) {
                do {
                    StringBuilder sb = new StringBuilder();

                    // store result values
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        sb.append(c.getColumnName(i)).append(":").append(c.getString(i)).append(", ");
                    }

                    explainResults.append("\n" + sb.toString());

                } while (c.moveToNext());
            }

            LogUtils.i(explainResults.toString());
        } catch (Exception ex) {
            LogUtils.e(ex);

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A null argument leaves its ? in place and moves past it, and extra arguments with no ? left
     * change nothing; e.g. "a=? AND b=?" with {"x'y", null} gives "a='x''y' AND b=?".
     */
    private static StringBuilder replaceSelectionArgs(StringBuilder sql, String[] selectionArgs) {
        if (selectionArgs != null) {
            int searchFrom = 0;
            for (int j = 0; j < selectionArgs.length; j++) {
                int wildCardPos = sql.indexOf("?", searchFrom);
                if ((wildCardPos >= 0) && (selectionArgs[j] != null)) {
                    String escaped = DatabaseUtils.sqlEscapeString(selectionArgs[j]);
                    sql.replace(wildCardPos, wildCardPos +1, escaped);
                    // Resuming after the escaped text keeps a ? inside a value, as in 'why?', from
                    // being filled by the next argument.
                    searchFrom = wildCardPos + escaped.length();
                } else if (wildCardPos >= 0) {
                    searchFrom = wildCardPos + 1;
                }
            }
        }

        return sql;
    }

    public static String buildQueryString(String RawTableName,
                                          String[] Columns,
                                          String WhereClause,
                                          String[] SelectionArgs,
                                          String GroupBy,
                                          String Having,
                                          String OrderBy,
                                          String LimitBy) {

        StringBuilder sql = new StringBuilder(SQLiteQueryBuilder.buildQueryString(false, RawTableName, Columns, WhereClause, GroupBy, Having, OrderBy, LimitBy));
        return replaceSelectionArgs(sql, SelectionArgs).toString();
    }

    /**
     * Unlike replaceSelectionArgs, this method writes a null argument as the unquoted word null,
     * and it stops filling at the first argument that has no ? left.
     */
    public static String buildUpdateString(String tableName, ContentValues values, String where, String[] selectionArgs) {
        StringBuilder sql = new StringBuilder(120);

        sql.append("UPDATE ");
        sql.append(tableName);
        sql.append(" SET ");

        int index=0;
        for (Map.Entry<String, Object> value : values.valueSet()) {
            // index++ > 0 puts a comma before every pair except the first.
            sql.append((index++ > 0) ? "," : "");
            sql.append(value.getKey());

            // Strings are quoted and escaped, null becomes NULL.
            sql.append("=" + escapeValue(value.getValue()));
        }

        // A null or empty where adds no WHERE clause, so the statement covers every row.
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ");

            StringBuilder whereClause = new StringBuilder(where);
            if (selectionArgs != null) {
                int searchFrom = 0;
                for (int j = 0; j < selectionArgs.length; j++) {
                    int questionPos = whereClause.indexOf("?", searchFrom);
                    if (questionPos == -1) {
                        break;
                    }
                    String escaped = escapeArg(selectionArgs[j]);
                    whereClause.replace(questionPos, questionPos+1, escaped);
                    searchFrom = questionPos + escaped.length();
                }
            }

            sql.append(whereClause.toString());
        }

        return sql.toString();
    }

    public static String buildInsertString(String tableName, ContentValues values) {
        StringBuilder sql = new StringBuilder(120);

        sql.append("INSERT INTO ");
        sql.append(tableName);
        sql.append(" (");

        StringBuilder valuesString = new StringBuilder(120);
        valuesString.append(" VALUES (");

        int index=0;
        // Column names and values are appended in the same pass, so both lists keep ContentValues'
        // iteration order; e.g. {age=3} gives INSERT INTO t (age) VALUES (3).
        for (Map.Entry<String, Object> value : values.valueSet()) {
            boolean notFirst = ((index++ > 0));
            sql.append(notFirst ? ", " : "");
            sql.append(value.getKey());

            valuesString.append(notFirst ? ", " : "");

            // Strings are quoted and escaped, null becomes NULL.
            valuesString.append(escapeValue(value.getValue()));
        }

        sql.append(")");
        valuesString.append(")");

        sql.append(valuesString.toString());

        return sql.toString();
    }

    public static String buildDeleteString(String tableName, String where, String[] selectionArgs) {
        StringBuilder sql = new StringBuilder(120);

        sql.append("DELETE FROM ");
        sql.append(tableName);

        // Where handling matches buildUpdateString; with no where, every row is deleted.
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ");

            StringBuilder whereClause = new StringBuilder(where);
            if (selectionArgs != null) {
                int searchFrom = 0;
                for (int j = 0; j < selectionArgs.length; j++) {
                    int questionPos = whereClause.indexOf("?", searchFrom);
                    if (questionPos == -1) {
                        break;
                    }
                    String escaped = escapeArg(selectionArgs[j]);
                    whereClause.replace(questionPos, questionPos+1, escaped);
                    searchFrom = questionPos + escaped.length();
                }
            }

            sql.append(whereClause.toString());
        }

        return sql.toString();
    }

    private static String escapeArg(String arg) {
        // Null becomes the literal null without quotes; other strings are quoted and escaped.
        return (arg == null) ? "null" : DatabaseUtils.sqlEscapeString(arg);
    }

    private static String escapeValue(Object value) {
        // Strings and null go through escapeArg; any other type is written unquoted with toString,
        // e.g. Integer 3 as 3 and Boolean true as true.
        return (value == null || value instanceof String) ? escapeArg((String) value) : value.toString();
    }
}
