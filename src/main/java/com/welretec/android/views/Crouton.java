package com.welretec.android.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A message shown at the top of an activity's content for a while; CroutonManager queues them and
 * shows one at a time.
 */
public class Crouton {
    public static class Style {
        final int durationMs;
        final int backgroundColor;

        public Style(int durationMs, int backgroundColor) {
            this.durationMs = durationMs;
            this.backgroundColor = backgroundColor;
        }
    }

    public static final Style STYLE_ALERT = new Style(3000, Color.rgb(0xC6, 0x28, 0x28));

    private final Activity activity;
    private final String text;
    private final Style style;
    private View view;

    private Crouton(Activity activity, String text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static Crouton makeText(Activity activity, String text, Style style) {
        return new Crouton(activity, text, style);
    }

    public void show() {
        CroutonManager.getInstance().add(this);
    }

    Activity getActivity() {
        return activity;
    }

    int getDuration() {
        return style.durationMs;
    }

    boolean isShowing() {
        return view != null && view.getParent() != null;
    }

    View getView() {
        if (view == null) {
            TextView textView = new TextView(activity);
            int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(style.backgroundColor);
            textView.setTextColor(Color.WHITE);
            textView.setText(text);
            view = textView;
        }
        return view;
    }
}
