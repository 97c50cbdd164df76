/*
 * Ties the image loader's pause state to the RecyclerView's scroll state. The two flags choose
 * which kinds of motion pause loading, and reaching idle always resumes it.
 */
package com.elsadex.libs.spa.listners;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while the image tray scrolls or flings, and resumes it when the tray
 * settles.
 */
public class NewPauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public NewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Resume runs on every idle state, even when neither flag paused the loader.
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                // With pauseOnScroll false, a finger drag leaves loading running.
                if (pauseOnScroll) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                // SETTLING is the fling after the finger lifts, so pauseOnFling governs it
                // separately.
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
        }
    }
}
