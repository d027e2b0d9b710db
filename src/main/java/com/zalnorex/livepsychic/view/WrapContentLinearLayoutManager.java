/*
 * Gives ChatFragment's nested layout manager a top-level name, so other lists can use it without
 * referring to ChatFragment. It adds nothing of its own.
 */
package com.zalnorex.livepsychic.view;

import android.content.Context;

import com.zalnorex.livepsychic.fragments.ChatFragment;

/**
 * The layout manager of ChatFragment's list (ChatFragment.WrapContentLinearLayoutManager), here for
 * the other lists: it tolerates index errors while the list is replaced underneath it.
 */
public class WrapContentLinearLayoutManager extends ChatFragment.WrapContentLinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
