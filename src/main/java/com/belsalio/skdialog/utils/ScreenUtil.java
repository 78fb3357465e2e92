/*
 * Static helpers that adjust an Android window or view for full-screen display. One sets the
 * window's display-cutout mode through reflection, two hide the navigation and status bars, and
 * two install a listener that hides them again whenever system UI visibility changes. The last one
 * reports whether the current configuration is landscape. The Dialog overloads only forward the
 * dialog's decor view to the View versions, and DialogStyle calls isLandscape to pick between its
 * two layouts.
 */
package com.belsalio.skdialog.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * 屏幕相关
 */
public class ScreenUtil {

    /**
     * 根据dev版本，对窗口进行调整
     * @param window 待调整的窗口
     * @param force 是否强制调整
     */
    public static void adjustWindow4DisplayCutout(Window window, boolean force) {
        if (window == null) {
            return;
        }
        // Setting force skips the API-level check, so the reflective write is also tried on
        // releases before O; any failure there lands in the catch below.
        if (force || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                if (lp == null) {
                    return;
                }

                // The field is looked up by name on the runtime class of the attributes and made
                // accessible, instead of being assigned directly.
                Field layoutInDisplayCutoutModeField = lp.getClass().getDeclaredField("layoutInDisplayCutoutMode");
                layoutInDisplayCutoutModeField.setAccessible(true);
                // Writes SHORT_EDGES into the field of the attributes copy. It has no effect until
                // the setAttributes call below.
                layoutInDisplayCutoutModeField.set(lp,WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

                window.setAttributes(lp);
            } catch (Exception e) {
                // Any exception from the lookup, the write or setAttributes is only printed, and
                // the method returns normally.
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏底部虚拟导航键
     */
    public static void hideBottomUIMenu(Dialog dialog) {
        // Requires a non-null dialog that already has a window, otherwise
        // getWindow().getDecorView() throws.
        hideBottomUIMenu(dialog.getWindow().getDecorView());
    }

    /**
     * 隐藏底部虚拟导航键
     */
    public static void hideBottomUIMenu(View view) {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            // Covers API 12 to 18; on API 11 and below neither branch runs and the view's flags
            // are left unchanged.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 新增 Flag，表示希望其下的 view 配合做出相应隐藏
            //for new api versions.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // 全屏模式下，用户的任何操作都不会使半透明的 bar 显示出来
                    // 要想再次显示 bar ，需要在 FLAG_IMMERSIVE_STICKY 的基础上使得自己的活动
                    // 刷新动态显示或隐藏的 flag，就可以把半透明的 bar 弹出来；而且操作之后，
                    // 仍然会消失。
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public static void autoHideBottomUIMenu(Dialog dialog) {
        autoHideBottomUIMenu(dialog.getWindow().getDecorView());
    }

    public static void autoHideBottomUIMenu(View view) {
        // Nothing is hidden when this is called: flags are applied only after the view reports a
        // visibility change, so pair it with hideBottomUIMenu to hide the bars at once.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The visibility argument is ignored, and the full flag set is reapplied on every
                // change, so bars the user reveals are hidden again.
                int flag;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // 全屏模式下，用户的任何操作都不会使半透明的 bar 显示出来
                            // 要想再次显示 bar ，需要在 FLAG_IMMERSIVE_STICKY 的基础上使得自己的活动
                            // 刷新动态显示或隐藏的 flag，就可以把半透明的 bar 弹出来；而且操作之后，
                            // 仍然会消失。
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                } else {
                    // Before KitKat there is no immersive-sticky flag, so low-profile dimming
                    // takes its place.
                    flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                view.setSystemUiVisibility(flag);
            }
        });

    }

    /**
     * 判断当前是否为横屏
     */
    public static boolean isLandscape(Context context) {
        // Any other orientation value, including undefined, yields false and so counts as
        // portrait.
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }
}
