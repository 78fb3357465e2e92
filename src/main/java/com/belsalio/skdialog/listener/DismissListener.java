package com.belsalio.skdialog.listener;

/**
 * 关闭监听器
 */
public interface DismissListener {

    /**
     * 关闭了
     */
    void onDismiss();
}
