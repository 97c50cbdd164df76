/*
 * Shows a short toast with a custom layout near a screen height and cancels it after one second on
 * a shared Timer. The toast, the timer and the context are static, so every instance shares them.
 */
package com.welretec.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welretec.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class KSPopupToast {
	private static Timer timer = new Timer();
	private static Toast toast;
	private static Context context;
	
	public KSPopupToast(Context con) {
		context = con;
	}
	
	public void show(String title, int[] location) {
		if (toast != null) { toast.cancel(); }
		toast = Toast.makeText(context, title, Toast.LENGTH_SHORT);
		
        // The toast sits 100 px above location[1]: 500 gives a top offset of 400. location needs
        // at least two elements.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]-100);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.recipient_toast_layout, null);
        toast.setView(toastView);
        
        TextView text = (TextView)toastView.findViewById(R.id.text);
        text.setText(title);
        
        toast.show();
        // The timer thread cancels whichever toast the static field holds after 1000 ms.
        timer.schedule(new TimerTask() { @Override public void run() { toast.cancel(); } }, 1000);
	}
}
