/*
 * Integer resource IDs for three launcher drawables and one theme style, grouped into nested
 * classes by resource type.
 */
package org.welvitec.androidtest;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_launcher_background = 0x7f010001;
        public static final int ic_launcher_foreground = 0x7f010002;
    }

    public static final class style {
        public static final int StarDroidTheme = 0x7f020000;
    }
}
