package com.elsadex.libs.spa.models;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;

/**
 * Essentially manages the recycling of views, it holds the state for which {@link com.elsadex.libs.spa.FFImage} is
 * bind to what view.
 */
public class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    public ImageView image;
    private boolean isLongPress;
    /**
     * Milliseconds a touch must be held before a drag starts.
     */
    private int longClickDuration = 100;
    private float currentY,initialY;
    private int yThreshold;

    /**
     * Default constructor for this class.
     *
     * @param view The view to bind the {@link ViewHolder} to.
     */
    public ViewHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.image_item);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Compared as text, so the Integer -1 tag set while loading matches.
        if (image.getTag().toString().equals(String.valueOf(-1))) {
            // Do not allow a drag to start on images that are not loaded.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialY = event.getY();
            // The threshold is one eighth of the cell height. For example, a 400 px cell gives 50
            // px.
            yThreshold = v.getHeight()/8;
            isLongPress = true;
            // Posted on the thread handling the touch, so the drag starts there after the delay.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {

                    // Checked when the delay ends: lifting the finger within 100 ms clears the
                    // flag, and no drag starts.
                    if (isLongPress) {
                        // The drag carries the view's tag as plain text and passes v as local
                        // state, which DragEventListener reads back on drop.
                        ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
                        ClipData dragData = new ClipData((CharSequence) v.getTag(), new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, item);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
                        v.startDrag(dragData, myShadow, v, 0);
                    }
                }
            };
            handler.postDelayed(r, longClickDuration);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isLongPress = false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL && Math.abs(currentY-initialY) < yThreshold) {
            // A cancel clears the press only when vertical movement stayed under yThreshold.
            isLongPress = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            currentY = event.getY();
        }
        // Consuming every event on a loaded cell keeps the later MOVE and UP events coming to this
        // view.
        return true;
    }
}
