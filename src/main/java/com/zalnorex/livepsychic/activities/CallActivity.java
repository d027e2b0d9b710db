/*
 * getInstance builds the parent's outgoing-call intent, points it at this class and adds the call
 * type. onCreate copies the type into the parent's twiMLParams under "type".
 */
package com.zalnorex.livepsychic.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where the program opens a call (BaseFragment.validatePhoneCall): the outgoing call screen, with
 * the call type ("voice" or "video") passed to the call as its "type" parameter.
 */
public class CallActivity extends OutgoingCallActivity {

    private static final String CALL_TYPE = "CALL_TYPE";

    public static Intent getInstance(Context context, int psychicId, String type) {
        return OutgoingCallActivity.getInstance(context, psychicId).setClass(context, CallActivity.class).putExtra(CALL_TYPE, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after the parent's onCreate has run; a missing extra puts null.
        twiMLParams.put("type", getIntent().getStringExtra(CALL_TYPE));
    }
}
