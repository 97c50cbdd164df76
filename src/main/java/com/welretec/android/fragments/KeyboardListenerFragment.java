package com.welretec.android.fragments;

/**
 * A page of SignUpViewActivity's pager, told when the soft keyboard opens and closes.
 */
public abstract class KeyboardListenerFragment extends BaseFragment {

    public abstract void onKeyboardShown();

    public abstract void onKeyboardHidden();
}
