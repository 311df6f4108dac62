package com.alnotor.pianocat;

/**
 * Holds permission names as string constants.
 */
public final class Manifest {
    public static final class permission {
        /**
         * <p>Our permission to subscribe to C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="com.alnotor.pianocat.permission.C2D_MESSAGE";
    }
}
