/*
 * FrameLayout base for dialog content views that remembers its host Dialog, so a subclass can
 * dismiss it through close().
 */
package com.belsalio.skdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * desc: 所有dialog类型的基础View类，需要关闭的view，需要继承这个view
 * 调用{@link #setHostDialog(Dialog)}，就可以在点击不需要的时候，走默认的关闭流程
 */
public class BaseDialogView extends FrameLayout {

    /**
     * Weak so this view does not keep the dialog reachable; it stays null until setHostDialog is
     * called.
     */
    private WeakReference<Dialog> dialogWeakReference;

    public BaseDialogView(Context context) {
        this(context,null);
    }

    public BaseDialogView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public BaseDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public void setHostDialog(Dialog dialog){
        dialogWeakReference = new WeakReference<>(dialog);
    }

    protected void close(){
        // Does nothing if no host was set or the dialog has already been collected.
        if (dialogWeakReference != null && dialogWeakReference.get() != null) {
            dialogWeakReference.get().dismiss();
        }
    }

}
