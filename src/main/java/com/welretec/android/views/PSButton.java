package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PSButton extends Button {

    public PSButton(Context context) {
        super(context);
    }

    public PSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
