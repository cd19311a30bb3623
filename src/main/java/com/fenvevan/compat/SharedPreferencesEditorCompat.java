/*
 * Saves a SharedPreferences.Editor with apply when reflection finds it, and otherwise with commit.
 */
package com.fenvevan.compat;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class SharedPreferencesEditorCompat {

	private static final Method applyMethod = findMethod(SharedPreferences.Editor.class, "apply");

	public static void apply(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {

				applyMethod.invoke(editor);
				// Returning keeps commit from also running; any Throwable from invoke falls
				// through to commit.
				return;
			} catch (Throwable e) {}
		}
		editor.commit();
	}

	private static Method findMethod(Class cls, String name) {

		Method method = null;

		try {
			method = cls.getMethod(name);
		} 
		catch (NoSuchMethodException e) { }

		return method;
	}
}
