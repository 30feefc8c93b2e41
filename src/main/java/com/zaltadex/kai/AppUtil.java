package com.zaltadex.kai;

import android.content.Context;

/**
 * Facts about the installed app.
 */
class AppUtil {

    /**
     * The context must not be null; its package name is returned as it is.
     */
    static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
