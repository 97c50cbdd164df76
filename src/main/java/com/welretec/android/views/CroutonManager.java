/*
 * Queues crouton views and shows them one at a time over an activity's content, moving each step
 * through messages on this one Handler. add enqueues and calls displayMsg, which posts
 * MESSAGE_ADD_VIEW for a head that is not showing, or re-checks later if it is. addMsgToView fades
 * the view in and schedules MESSAGE_REMOVE, and removeMsg fades it out, drops the head and posts
 * MESSAGE_DISPLAY for the next one. The queue and both animations are shared through getInstance.
 */
package com.welretec.android.views;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that first
 * calls getInstance, and all message handling runs on that thread.
 */
class CroutonManager extends Handler {
    private static CroutonManager mInstance;

    /**
     * Distinct what codes: handleMessage routes on them, and clearAllMsg cancels pending messages
     * by them.
     */
    private final static int MESSAGE_DISPLAY = 794631;
    private final static int MESSAGE_ADD_VIEW = -1040157475;
    private final static int MESSAGE_REMOVE = -1040155167;

    private Queue<Crouton> croutonQueue = new LinkedList<Crouton>();

    private Animation inAnimation;
    private Animation outAnimation;

    private CroutonManager() {}

    static synchronized CroutonManager getInstance() {
        if(mInstance == null) {
            mInstance = new CroutonManager();
        }
        return mInstance;
    }

    void add(Crouton crouton) {
        croutonQueue.add(crouton);
        // Both animations are loaded once, from the first crouton's activity, and reused for every
        // later crouton.
        if (inAnimation == null) inAnimation = AnimationUtils.loadAnimation(crouton.getActivity(), android.R.anim.fade_in);
        if (outAnimation == null) outAnimation = AnimationUtils.loadAnimation(crouton.getActivity(), android.R.anim.fade_out);
        displayMsg();
    }

    void clearMsg(Crouton crouton) {
        croutonQueue.remove(crouton);
    }

    void clearAllMsg() {
        if (croutonQueue != null) {
            croutonQueue.clear();
        }
        removeMessages(MESSAGE_DISPLAY);
        removeMessages(MESSAGE_ADD_VIEW);
        removeMessages(MESSAGE_REMOVE);
    }

    private void displayMsg() {
        if (!croutonQueue.isEmpty()) {
            Crouton crouton = croutonQueue.peek();

            //Sanity check
            if (crouton.getActivity() == null) {
                // A head whose activity is gone is dropped and the next one is tried, so a stale
                // entry cannot stall the queue.
                croutonQueue.poll();
                displayMsg();
                return;
            }

            if (!crouton.isShowing()) {
                Message msg = obtainMessage(MESSAGE_ADD_VIEW);
                msg.obj = crouton;
                sendMessage(msg);
            } else {
                Message msg = obtainMessage(MESSAGE_DISPLAY);
                // Re-check once the shown crouton should be gone: a 3000 ms crouton with 400 ms
                // fades retries after 3800 ms.
                sendMessageDelayed(msg, crouton.getDuration() + inAnimation.getDuration() + outAnimation.getDuration());
            }
        }
    }

    private void removeMsg(Crouton crouton) {
        ViewGroup parent = ((ViewGroup) crouton.getView().getParent());
        if (parent != null) {
            crouton.getView().startAnimation(outAnimation);
            // This polls the head rather than removing this crouton by identity, so the crouton
            // being removed must be at the head.
            croutonQueue.poll();
            parent.removeView(crouton.getView());

            Message msg = obtainMessage(MESSAGE_DISPLAY);
            sendMessage(msg);
        }
    }

    private void addMsgToView(Crouton crouton) {
        if (crouton.getView().getParent() == null) {
            crouton.getActivity().addContentView(crouton.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        crouton.getView().startAnimation(inAnimation);

        Message msg = obtainMessage(MESSAGE_REMOVE);
        msg.obj = crouton;
        sendMessageDelayed(msg, crouton.getDuration());
    }

    @Override
    public void handleMessage(Message msg) {
        Crouton crouton;
        switch (msg.what) {
            case MESSAGE_DISPLAY: {
                displayMsg();
                break;
            }
            case MESSAGE_ADD_VIEW: {
                crouton = (Crouton) msg.obj;
                addMsgToView(crouton);
                break;
            }
            case MESSAGE_REMOVE: {
                crouton = (Crouton) msg.obj;
                removeMsg(crouton);
                break;
            }
            default: {
                super.handleMessage(msg);
            }
        }
    }

}
