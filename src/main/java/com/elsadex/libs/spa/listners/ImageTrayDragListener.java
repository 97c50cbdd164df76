/*
 * Receives the drop position and the tray item index, with -1 meaning no usable index.
 */
package com.elsadex.libs.spa.listners;

public interface ImageTrayDragListener {
    void onDragComplete(float x, float y, int index);
}
