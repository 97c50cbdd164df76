package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PSTextView extends TextView {

    public PSTextView(Context context) {
        super(context);
    }

    public PSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
