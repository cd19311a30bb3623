/*
 * Declares the permission name string this application uses for C2D messages.
 */
package com.fenvevan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenvevan.android.permission.C2D_MESSAGE";
    }
}
