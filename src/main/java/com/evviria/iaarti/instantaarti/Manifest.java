/*
 * Declares this app's own C2D_MESSAGE permission name as a string constant.
 */
package com.evviria.iaarti.instantaarti;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.evviria.iaarti.instantaarti.permission.C2D_MESSAGE";
    }
}
