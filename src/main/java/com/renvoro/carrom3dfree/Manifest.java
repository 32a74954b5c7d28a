/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.renvoro.carrom3dfree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renvoro.carrom3dfree.permission.C2D_MESSAGE";
    }
}
