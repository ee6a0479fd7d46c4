/*
 * Stand-in (see README.md) for the outside update-check library that
 * org.lorvolin.port135486.Entry calls: it checks nothing and returns.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    public static void g(Activity activity) { }
}
