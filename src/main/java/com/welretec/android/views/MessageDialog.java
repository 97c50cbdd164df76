package com.welretec.android.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welretec.android.R;

/**
 * A short message banner shown at the top of an activity's content for the style's duration.
 * Only one shows at a time.
 */
public class MessageDialog {

    public static class AlertStyle {
        final int durationMs;
        final int colorRes;

        public AlertStyle(int durationMs, int colorRes) {
            this.durationMs = durationMs;
            this.colorRes = colorRes;
        }
    }

    public static final AlertStyle DEFAULT_TYPE = new AlertStyle(3000, R.color.gray_dark);
    public static final AlertStyle STYLE_DEFAULT = DEFAULT_TYPE;
    public static final AlertStyle defaultStyle = DEFAULT_TYPE;
    public static final AlertStyle style = DEFAULT_TYPE;
    public static final AlertStyle type = DEFAULT_TYPE;
    public static final AlertStyle ERROR = new AlertStyle(3000, R.color.error_red);
    public static final AlertStyle ERROR_STYLE = ERROR;
    public static final AlertStyle ERROR_TYPE = ERROR;
    public static final AlertStyle TYPE_ERROR = ERROR;
    public static final AlertStyle errorType = ERROR;
    public static final AlertStyle SUCCESS_STYLE = new AlertStyle(3000, R.color.confirm);
    public static final AlertStyle TYPE_INFO = new AlertStyle(3000, R.color.header);

    private static MessageDialog current;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final TextView view;
    private final AlertStyle alertStyle;

    private MessageDialog(Context context, Activity activity, String message, AlertStyle alertStyle) {
        this.activity = activity;
        this.alertStyle = alertStyle;
        view = new TextView(context);
        view.setText(message);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        view.setTextColor(context.getResources().getColor(R.color.white));
        view.setBackgroundColor(context.getResources().getColor(alertStyle.colorRes));
    }

    public static MessageDialog create(Context context, Activity activity, String message, AlertStyle alertStyle) {
        return new MessageDialog(context, activity, message, alertStyle);
    }

    public static MessageDialog make(Context context, Activity activity, String message, AlertStyle alertStyle) {
        return create(context, activity, message, alertStyle);
    }

    public static MessageDialog show(Context context, Activity activity, String message, AlertStyle alertStyle) {
        return create(context, activity, message, alertStyle).show();
    }

    public MessageDialog show() {
        if (view.getParent() == null) {
            dismiss();
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            current = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remove();
                }
            }, alertStyle.durationMs);
        }
        return this;
    }

    public MessageDialog display() {
        return show();
    }

    public static void dismiss() {
        if (current != null) {
            current.remove();
        }
    }

    private void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (current == this) {
            current = null;
        }
    }
}
