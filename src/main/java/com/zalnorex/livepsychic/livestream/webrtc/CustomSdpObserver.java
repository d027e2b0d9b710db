/*
 * SdpObserver base that logs successes at debug level and failures at error level. It passes
 * nothing on, so a subclass must override a method to act on a result.
 */
package com.zalnorex.livepsychic.livestream.webrtc;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** Logs the outcome of an SDP step; subclasses act on a created description. */
public class CustomSdpObserver implements SdpObserver {

    private final String logTag;

    public CustomSdpObserver(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Only the description's type, such as offer or answer, is logged, not the SDP text.
        Log.d(logTag, "onCreateSuccess: " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(logTag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(logTag, "onCreateFailure: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(logTag, "onSetFailure: " + error);
    }
}
