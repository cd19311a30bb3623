/*
 * Calls SQLiteDatabase and SQLiteOpenHelper methods through reflection, so the code runs whether
 * or not the platform provides them. Each Method is looked up once, when the class initializes,
 * through findMethod, and stays null when absent. Every wrapper checks the DISABLED switch and its
 * Method, swallows any exception from the reflective call, then reports false, does nothing, or
 * falls back to a plain beginTransaction.
 */
package com.fenvevan.compat;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SQLiteDatabaseCompat {
    
    /** When true, the reflective calls are skipped and the plain fallbacks are used. */
    private static final boolean DISABLED = false;

	private static final Method enableWriteAheadLoggingMethod = 
			findMethod(SQLiteDatabase.class, "enableWriteAheadLogging");

	private static final Method setWriteAheadLoggingEnabled = 
			findMethod(SQLiteOpenHelper.class, "setWriteAheadLoggingEnabled", boolean.class);

	private static final Method beginTransactionNonExclusiveMethod = 
			findMethod(SQLiteDatabase.class, "beginTransactionNonExclusive");

    public static boolean enableWriteAheadLogging(SQLiteDatabase db) {

        boolean result = false;
        
        if (!DISABLED && enableWriteAheadLoggingMethod != null) {
            try {

                Object value = enableWriteAheadLoggingMethod.invoke(db);

                // Unboxing a null result throws NullPointerException, which the general Exception
                // catch absorbs, leaving result false.
                result = (Boolean) value;
            } 
            catch (InvocationTargetException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (Exception e) {

            }
        }

        return result;
    }

    public static void setWriteAheadLoggingEnabled(SQLiteOpenHelper helper,
            boolean enabled) {
    	
        // When the method is missing or disabled, the call is a silent no-op and the caller gets
        // no signal.
        if (!DISABLED && setWriteAheadLoggingEnabled != null) {
            try {

                setWriteAheadLoggingEnabled.invoke(helper, enabled);
            } 
            catch (InvocationTargetException e) {
            } 
            catch (IllegalAccessException e) {
            }
            catch (Exception e) {

            }
        }
    }

    public static void beginTransactionNonExclusive(SQLiteDatabase db) {

        if (!DISABLED && beginTransactionNonExclusiveMethod != null) {
            try {

                beginTransactionNonExclusiveMethod.invoke(db);
                // Returning here keeps the fallback below from opening a second transaction after
                // the reflective one succeeded.
                return;
            } 
            catch (InvocationTargetException e) {

            } 
            catch (IllegalAccessException e) {

            }
            catch (Exception e) {

            }
        }

        // Reached when disabled, when the method is missing, or when the reflective call threw; it
        // starts an ordinary exclusive transaction instead.
        db.beginTransaction();
    }

    /**
     * getMethod finds only public methods, including inherited ones, that take the given
     * parameter types (none if none are given).
     * Returns null when none matches.
     */
    private static Method findMethod(Class cls, String name, Class<?>... parameterTypes) {

        Method method = null;

        try {
        	
            // With no parameterTypes given, the empty varargs array matches only the no-argument
            // overload.
            method = cls.getMethod(name, parameterTypes);
        } 
        catch (NoSuchMethodException e) {
        }

        return method;
    }
}
