/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package com.ralvenia.agecalculator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralvenia.agecalculator.permission.C2D_MESSAGE";
    }
}
