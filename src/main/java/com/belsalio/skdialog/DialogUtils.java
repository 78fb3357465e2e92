/*
 * Shows the privacy dialog: wraps the caller's action in a PrivacyDialogView and opens it full
 * screen through DialogBuilder, with neither the back key nor outside taps closing it.
 */
package com.belsalio.skdialog;

import android.content.Context;

import com.belsalio.skdialog.builder.DialogBuilder;
import com.belsalio.skdialog.view.PrivacyDialogView;

public class DialogUtils {

    public static void showPrivacyDialog(Context context, PrivacyDialogView.IPrivacyAction action) {
        PrivacyDialogView dialogView = new PrivacyDialogView(context);
        dialogView.setAction(action);
        DialogBuilder.newBuilder()
                .setCanBackClose(false)
                .setCanceledOnTouchOutside(false)
                .setContentView(dialogView)
                .show();
    }
}
