/*
 * Turns drag events into tray drop callbacks. When a drag starts with a plain-text clip, it
 * remembers the dragged view passed as local state. On drop, it reads the tag of that view's
 * image_item ImageView as an image index and passes the drop coordinates and index to the
 * ImageTrayDragListener. A tag that does not parse as a number gives index -1.
 */
package com.elsadex.libs.spa.listners;

import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;

/**
 * Essentially the counter-part to the {@link com.elsadex.libs.spa.models.ViewHolder}.  handles the drag events,
 * and provides te callbacks {@link ImageTrayDragListener#onDragComplete(float, float, int)} with the
 * respective index of the tray item.
 */
public class DragEventListener implements View.OnDragListener {
  
    /**
     * Set at drag start and read back at drop; it keeps the last recorded view until the next
     * plain-text drag starts.
     */
    View draggedView;
  
    private ImageTrayDragListener mListener;
  
    public DragEventListener(ImageTrayDragListener listener) {
        this.mListener = listener;
    }
  
    @Override
    public boolean onDrag(View layoutview, DragEvent dragevent) {
        switch (dragevent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                ClipDescription clipDescription = dragevent.getClipDescription();
                if (clipDescription != null) {
                    if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            draggedView = (View) dragevent.getLocalState();
                        }
    
                    }
                break;
            // Entered falls through to the exited case's break, so both are ignored.
            case DragEvent.ACTION_DRAG_ENTERED:
       
            case DragEvent.ACTION_DRAG_EXITED:
            break;
            case DragEvent.ACTION_DROP:
                DragEvent event=dragevent;
                View ownerView = draggedView;
                ImageView imageView = ownerView == null ? null : (ImageView)ownerView.findViewById(R.id.image_item);
                if (imageView != null) {
                    if (imageView.getTag() != null) {
                        int index;
                        try {
                            // The tag is parsed from its string form; for example, an Integer tag
                            // of 3 becomes "3" and then 3, and a tag of -1 yields -1.
                            index = Integer.parseInt(imageView.getTag().toString());
                        } catch (NumberFormatException e) {
                            index = -1;
                        }
                        float xCoordinate = event.getX();
                        float yCoordinate = event.getY();
                        mListener.onDragComplete(xCoordinate, yCoordinate, index);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
            break;
           }
        // Returning true for every action, including drag started, keeps this view receiving the
        // rest of the drag's events.
        return true;
    }


}
