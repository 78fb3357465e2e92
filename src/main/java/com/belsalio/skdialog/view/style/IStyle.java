package com.belsalio.skdialog.view.style;

import android.content.Context;
import android.view.ViewGroup;

import com.belsalio.skdialog.view.PrivacyDialogView;

/**
 * desc: 弹框样式接口
 */
public interface IStyle {

    /**
     * Lets a style close its host dialog without holding a reference to the dialog.
     */
    interface Callback {
        /**
         * 关闭所在的弹框
         */
        void closeDialog();
    }

    /**
     * 初始化view
     *
     * @param hostView 承载view
     */
    void initView(ViewGroup hostView);

    /**
     * 设置监听
     *
     * @param action 监听
     */
    void setAction(PrivacyDialogView.IPrivacyAction action);

    /**
     * 横竖屏状态切换
     *
     * @param context 上下文
     */
    void onOrientationChange(Context context);

}
