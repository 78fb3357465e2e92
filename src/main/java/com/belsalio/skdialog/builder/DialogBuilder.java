/*
 * Collects dialog options through chained setters and turns them into a BaseFullScreenDialog on
 * show. The content view supplies the Context and is given the dialog as its host, so it must be
 * set first; without it show returns null and nothing opens. The key and dismiss listeners are
 * attached after the dialog is shown and read the builder's fields each time an event arrives, so
 * setters called later still change how that dialog reacts.
 */
package com.belsalio.skdialog.builder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.belsalio.skdialog.R;
import com.belsalio.skdialog.component.BaseFullScreenDialog;
import com.belsalio.skdialog.listener.DismissListener;
import com.belsalio.skdialog.view.BaseDialogView;

public class DialogBuilder {

    private int style;
    private boolean canBackClose;
    private BaseDialogView contentView;
    private boolean canceledOnTouchOutside;
    private DismissListener dismissListener;
    private DialogInterface.OnKeyListener onKeyListener;

    /**
     * Defaults: style R.style.dialog_full_14_tran, and both the back key and outside taps may
     * close the dialog until the setters say otherwise.
     */
    public DialogBuilder() {
        style = R.style.dialog_full_14_tran;
        canBackClose = true;
        canceledOnTouchOutside = true;
    }

    public static DialogBuilder newBuilder() {
        return new DialogBuilder();
    }

    public DialogBuilder setContentView(BaseDialogView contentView) {
        this.contentView = contentView;
        return this;
    }

    public DialogBuilder setStyle(int style) {
        this.style = style;
        return this;
    }

    public DialogBuilder setCanBackClose(boolean canBackClose) {
        this.canBackClose = canBackClose;
        return this;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public DialogBuilder setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
        return this;
    }

    public Dialog show() {
        if (contentView == null) {
            return null;
        }

        Context context = contentView.getContext();
        BaseFullScreenDialog dialog = new BaseFullScreenDialog(context, style);

        contentView.setHostDialog(dialog);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.initFullscreen();
        dialog.show();

        // A custom key listener takes over fully: when one is set, its result is returned and
        // canBackClose is ignored. Otherwise returning true for KEYCODE_BACK consumes the key, so
        // canBackClose false keeps the dialog open.
        dialog.setOnKeyListener((DialogInterface keyDialog, int keyCode, KeyEvent event) -> {
            if (onKeyListener != null) {
                return onKeyListener.onKey(keyDialog, keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return !canBackClose;
            }

            return false;
        });

        dialog.setOnDismissListener(dismissedDialog -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });

        return dialog;
    }
}
