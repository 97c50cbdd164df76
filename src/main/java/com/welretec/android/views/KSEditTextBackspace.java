/*
 * EditText whose keyboard connection reports each delete request to a callback, passing the two
 * EditTexts stored by setEditTexts. It catches both delete-key events and deleteSurroundingText
 * requests. The callback runs before the deletion is passed on.
 */
package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class KSEditTextBackspace extends KSEditText {
    public interface KSEditTextBackspaceCallback
    {
        public void onBackspace(EditText current, EditText previous);
    };
    
    public KSEditTextBackspace(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public KSEditTextBackspace(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
   
    public KSEditTextBackspace(final Context context) {
        super(context);
    }
    
    
    public void setCallback(final KSEditTextBackspaceCallback callback) {
        
        this.callback = callback;
    }


    public void setEditTexts(EditText current, EditText previous)
    {
    	this.current = current;
    	this.previous = previous;
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Every connection handed to the keyboard is wrapped, so both delete paths below reach the
        // callback.
        return new BackspaceInputConnection(conn, true);
    }

    /**
     * These are package-private and null until their setters run; current and previous are passed
     * to the callback as they are.
     */
    KSEditTextBackspaceCallback callback;
    EditText current;
    EditText previous;

    private class BackspaceInputConnection extends InputConnectionWrapper {
        public BackspaceInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the key-down half of a delete press fires, so one press gives one call.
            if(event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
                callback!= null) {
                callback.onBackspace(current, previous);
            }
            return super.sendKeyEvent(event);
        }
        
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength)
        {
        	// This fires for any deletion request, whatever the lengths, before the text changes.
        	if (callback != null) { callback.onBackspace(current, previous); }
        	return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
