/*
 * Walks a Context's chain of ContextWrapper bases to find the Activity it belongs to.
 */
package com.belsalio.skdialog.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 上下文相关
 */
public class ContextUtil {

    /**
     * 找到 context 本身或其包装的 Activity，找不到时返回 null
     */
    public static Activity scanActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Unwraps one layer each pass, so a plain Context that is not a ContextWrapper leaves
            // the loop and gives null.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
