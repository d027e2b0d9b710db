/*
 * Base PeerConnection.Observer that logs ICE candidates and added tracks, tagging each line with
 * the psychic id. Several connections can then share one log tag, and subclasses can still read
 * the id.
 */
package com.zalnorex.livepsychic.livestream.webrtc;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/** Logs the events of one psychic's peer connection; subclasses act on them. */
public class CustomPeerConnectionObserver implements PeerConnection.Observer {

    private final String logTag;
    private final int psychicId;

    public CustomPeerConnectionObserver(String logTag, int psychicId) {
        this.logTag = logTag;
        this.psychicId = psychicId;
    }

    public int getPsychicId() {
        return psychicId;
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(logTag, "onIceCandidate: " + iceCandidate.sdp + " (psychic " + psychicId + ")");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // mediaStreams may be null; the log then shows 0 streams instead of throwing.
        Log.d(logTag, "onAddTrack: " + (mediaStreams == null ? 0 : mediaStreams.length) + " stream(s) (psychic " + psychicId + ")");
    }
}
