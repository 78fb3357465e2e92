/*
 * A Dialog that fills the screen and will not show over a missing or finishing Activity. The
 * constructor makes the window non-focusable and calls ScreenUtil around that step; focus is given
 * back only after show has run. initFullscreen sets the size to match the parent and is called
 * before show, as DialogBuilder does. Failures in show and dismiss are printed or dropped instead
 * of reaching the caller.
 */
package com.belsalio.skdialog.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belsalio.skdialog.utils.ContextUtil;
import com.belsalio.skdialog.utils.ScreenUtil;

public class BaseFullScreenDialog extends Dialog {

    private static final float WIDTH_FACTOR = 0.5f;
    private Context mContext;

    public BaseFullScreenDialog(Context context, int style) {
        super(context, style);
        mContext = context;
        ScreenUtil.hideBottomUIMenu(this);
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        ScreenUtil.autoHideBottomUIMenu(this);
    }

    /**
     * 弹窗全屏设置
     */
    public void initFullscreen() {
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        ScreenUtil.adjustWindow4DisplayCutout(getWindow(), false);
    }

    @Override
    public void show() {
        // Any exception while looking up the Activity also cancels the show, so show can return
        // with nothing displayed.
        try {
            // 先判断 Context 是否存在，然后通过 Context 获取 Activity，进而判断 Activity 状态
            Activity activity = ContextUtil.scanActivity(mContext);
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted through the calling thread's Looper, so the flag is cleared on a later turn of
        // its message loop, after show has returned.
        new Handler().post(() -> {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable ignored) {
        }
    }
}
