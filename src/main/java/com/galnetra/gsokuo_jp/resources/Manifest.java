/*
 * Holds the same C2D_MESSAGE permission string under the resources package.
 */
package com.galnetra.gsokuo_jp.resources;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.galnetra.gsokuo_jp.permission.C2D_MESSAGE";
    }
}
