/*
 * Privacy-agreement dialog content that hands layout, view binding and click handling to a
 * DialogStyle created in its constructor. The style gets close() as its callback, so its closing
 * buttons dismiss the dialog through BaseDialogView's weak host reference. The caller's
 * IPrivacyAction is passed straight through to the style.
 */
package com.belsalio.skdialog.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.belsalio.skdialog.view.style.DialogStyle;
import com.belsalio.skdialog.view.style.IStyle;

/**
 * desc: 隐私协议dialog view
 */
public class PrivacyDialogView extends BaseDialogView {

    private IStyle styleManager;

    public PrivacyDialogView(Context context) {
        this(context, null);
    }

    public PrivacyDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        styleManager = new DialogStyle(this::close);
        styleManager.initView(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (styleManager != null) {
            styleManager.onOrientationChange(getContext());
        }
    }


    public void setAction(IPrivacyAction action) {
        if (styleManager == null) {
            return;
        }
        styleManager.setAction(action);
    }

    /**
     * The three int constants are the jump ids the style passes to onJump for the matching link.
     */
    public interface IPrivacyAction {
        /**
         * 用户协议
         */
        int USER_PROTOCOL = 1;
        /**
         * 隐私政策
         */
        int PRIVACY_POLICY = 2;
        /**
         * 儿童服务协议
         */
        int CHILD_STATEMENT = 3;

        /**
         * 跳转到对应界面
         *
         * @param jumpId 跳转的id
         */
        void onJump(int jumpId);

        /**
         * 关闭dialog
         */
        void onClose();

        /**
         * 同意退出
         * @param isAgree true：同意；false：拒绝
         */
        void onOptionChosen(boolean isAgree);

    }


}
