/*
 * Custom view that inflates a text view with a line beneath it and styles both from XML
 * attributes. The same color is used for the text and the line, and the text size and horizontal
 * padding come in pixels. The gap above the line and its thickness are set through the line's
 * margin params.
 */
package com.belsalio.skdialog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsalio.skdialog.R;

public class UnderLineTextView extends FrameLayout {
    private TextView txtTv;
    private View underLine;

    public UnderLineTextView(Context context) {
        this(context, null);
    }

    public UnderLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UnderLineTextView);
        int txtColor = typedArray.getColor(R.styleable.UnderLineTextView_txt_color, context.getResources().getColor(R.color.color_green));
        // The defaults 26, 10, 0 and 1 are returned as raw pixels, not scaled by screen density.
        int txtSize = typedArray.getDimensionPixelSize(R.styleable.UnderLineTextView_txt_size, 26);
        int txtOutPadding = typedArray.getDimensionPixelSize(R.styleable.UnderLineTextView_padding, 10);
        // With the default 0 no text is set.
        int txtResId = typedArray.getResourceId(R.styleable.UnderLineTextView_txt, 0);

        int txtHorizontalPadding = typedArray.getDimensionPixelSize(R.styleable.UnderLineTextView_txt_horizontal_padding, 0);
        int underlineThickness = typedArray.getDimensionPixelSize(R.styleable.UnderLineTextView_underline_thickness, 1);

        typedArray.recycle();

        // Inflated straight into this FrameLayout, so the lookups below search the new children.
        LayoutInflater.from(context).inflate(R.layout.underline_text_layout, this);
        txtTv = findViewById(R.id.text_tv);
        underLine = findViewById(R.id.underLine);
        underLine.setBackgroundColor(txtColor);
        txtTv.setTextColor(txtColor);
        if (txtResId != 0) { txtTv.setText(txtResId); }
        // Pixel unit because getDimensionPixelSize has already converted the attribute.
        txtTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        txtTv.setPadding(txtHorizontalPadding,0,txtHorizontalPadding,0);

        // Assumes the line's parent in the layout gives it params that support margins; otherwise
        // the cast throws ClassCastException.
        MarginLayoutParams lp = (MarginLayoutParams) underLine.getLayoutParams();
        lp.topMargin = txtOutPadding;
        lp.height = underlineThickness;
        underLine.setLayoutParams(lp);
    }


}
