/*
 * Holds one permission name constant built on the application package.
 */
package com.IxbeRel.MinionsJump;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.IxbeRel.MinionsJump.permission.C2D_MESSAGE";
    }
}
