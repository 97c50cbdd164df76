package com.welretec.android.fragments;

import com.welretec.android.listener.ResultListener;

/**
 * Declares no members. It pairs BaseFragment with the ResultListener contract, which subclasses
 * implement.
 */
public abstract class KeyboardListenerFragment extends BaseFragment
                                            implements ResultListener {
}
