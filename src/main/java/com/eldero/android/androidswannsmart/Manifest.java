/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.eldero.android.androidswannsmart;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.eldero.android.androidswannsmart.permission.C2D_MESSAGE";
    }
}
