/*
 * Default style for the privacy dialog: it swaps the host view's single child between a landscape
 * and a portrait layout, each inflated once and cached, then rebinds its controls and routes their
 * clicks. Close, agree and refuse first ask the Callback to close the dialog, then report to the
 * IPrivacyAction, while the three link views only call onJump. The same refresh, bind and listen
 * sequence runs on setup and on every orientation change.
 */
package com.belsalio.skdialog.view.style;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsalio.skdialog.R;
import com.belsalio.skdialog.utils.ScreenUtil;
import com.belsalio.skdialog.view.PrivacyDialogView;
import com.belsalio.skdialog.view.UnderLineTextView;

/**
 * desc: dialog弹出的默认样式
 */
public class DialogStyle implements IStyle, View.OnClickListener {

    private ViewGroup hostView;
    /**
     * Both layouts are kept after first use, so switching back reuses the same view objects.
     */
    private View landscapeView;
    private View portraitView;

    private View closeBtn;
    private UnderLineTextView protocolTv;
    private UnderLineTextView privacyTv;
    private UnderLineTextView childStatementTv;
    private View refuseBtn;
    private View agreeBtn;
    private TextView tipTv;

    private PrivacyDialogView.IPrivacyAction action;
    private final Callback callback;

    public DialogStyle(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void initView(ViewGroup hostView) {
        this.hostView = hostView;
        // Order matters: the child must be added before bindView searches the host for ids, and
        // listeners can only be set once the fields point at the current layout's views.
        refreshChildren(hostView.getContext());
        bindView(hostView);
        initClickListener();

    }

    @Override
    public void setAction(PrivacyDialogView.IPrivacyAction action) {
        this.action = action;
    }

    @Override
    public void onOrientationChange(Context context) {
        refreshChildren(context);
        bindView(hostView);
        initClickListener();
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the fields from the latest bindView, so only
        // views of the layout now shown are recognised.
        if (v == closeBtn) {
            if (callback != null) {
                callback.closeDialog();
            }
            if (action != null) {
                action.onClose();
            }
        } else if (v == agreeBtn) {
            if (callback != null) {
                callback.closeDialog();
            }
            if (action != null) {
                action.onOptionChosen(true);
            }
        } else if (v == refuseBtn) {
            if (callback != null) {
                callback.closeDialog();
            }
            if (action != null) {
                action.onOptionChosen(false);
            }
        } else if (v == protocolTv) {
            if (action != null) {
                action.onJump(PrivacyDialogView.IPrivacyAction.USER_PROTOCOL);
            }
        } else if (v == privacyTv) {
            if (action != null) {
                action.onJump(PrivacyDialogView.IPrivacyAction.PRIVACY_POLICY);
            }
        } else if (v == childStatementTv) {
            if (action != null) {
                action.onJump(PrivacyDialogView.IPrivacyAction.CHILD_STATEMENT);
            }
        }
    }

    /**
     * 根据横竖屏状态，切换View
     */
    private void refreshChildren(Context context) {
        View childView = getChildView(context);
        // Clearing the host detaches whichever layout was shown before. The parent check after it
        // keeps addView from throwing when the chosen view is still attached elsewhere.
        hostView.removeAllViews();
        if (childView.getParent() instanceof ViewGroup) {
            ((ViewGroup) childView.getParent()).removeView(childView);
        }
        hostView.addView(childView);
    }

    private void initClickListener() {
        closeBtn.setOnClickListener(this);
        protocolTv.setOnClickListener(this);
        privacyTv.setOnClickListener(this);
        childStatementTv.setOnClickListener(this);
        refuseBtn.setOnClickListener(this);
        agreeBtn.setOnClickListener(this);
    }

    private View getChildView(Context context) {
        if (ScreenUtil.isLandscape(context)) {
            if (landscapeView == null) {
                // Inflated with a null root, so the layout's own root layout_ attributes are not
                // applied and the host's default layout params are used instead.
                landscapeView = LayoutInflater.from(context).inflate(R.layout.privacy_dialog_content_layout, null);
            }
            return landscapeView;
        } else {
            if (portraitView == null) {
                portraitView = LayoutInflater.from(context).inflate(R.layout.privacy_dialog_content_portrait_layout, null);
            }
            return portraitView;
        }
    }

    /**
     * Every id must exist in both layouts; a missing tip text view would throw on the stroke-width
     * line.
     */
    private void bindView(View rootView) {
        closeBtn = rootView.findViewById(R.id.close_btn);
        protocolTv = rootView.findViewById(R.id.protocol_tv);
        privacyTv = rootView.findViewById(R.id.privacy_tv);
        childStatementTv = rootView.findViewById(R.id.child_statement_tv);
        refuseBtn = rootView.findViewById(R.id.refuse_btn);
        agreeBtn = rootView.findViewById(R.id.agree_btn);
        tipTv = rootView.findViewById(R.id.tip_tv);

        //设置TextView的描边宽度
        tipTv.getPaint().setStrokeWidth(20);
    }
}
