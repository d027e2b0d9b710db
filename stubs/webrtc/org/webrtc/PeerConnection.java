package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for WebRTC's {@code org.webrtc.PeerConnection} (stubs/webrtc): the native library
 * cannot load here, so this is a receive-only connection that speaks SDP as text. Its offer asks
 * for the media that the "OfferToReceiveAudio"/"OfferToReceiveVideo" constraints request; setting
 * the local offer gathers one local host candidate; once the remote answer is set, every track the
 * answer sends (an m-section that is sendonly or sendrecv, with an "a=msid:STREAM TRACK" line)
 * reaches the observer through {@link Observer#onAddTrack}, grouped into one MediaStream per
 * stream id. A video section's "a=framesize:PT W-H" gives the size of its frames (640x480 if
 * absent). Callbacks run on the calling thread.
 */
public class PeerConnection {

    public enum IceTransportsType {
        ALL
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public enum BundlePolicy {
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public static class IceServer {
        final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public int iceCandidatePoolSize;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Connection events. */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final Random RANDOM = new Random();

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final String iceUfrag = token(8);
    private final String icePwd = token(24);
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String error = null;
        StringBuilder sdp = new StringBuilder();
        synchronized (this) {
            List<String> kinds = new ArrayList<>();
            if (constraints != null && constraints.isTrue("OfferToReceiveAudio")) {
                kinds.add("audio");
            }
            if (constraints != null && constraints.isTrue("OfferToReceiveVideo")) {
                kinds.add("video");
            }
            if (disposed) {
                error = "PeerConnection has been disposed";
            } else if (kinds.isEmpty()) {
                // An offer with nothing to receive fails here; WebRTC would still create one, only
                // without media sections.
                error = "Nothing to receive: no local tracks and no OfferToReceive constraint";
            } else {
                sdp.append("v=0\r\n")
                        .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                        .append("s=-\r\n")
                        .append("t=0 0\r\n");
                if (configuration.bundlePolicy == BundlePolicy.MAXBUNDLE) {
                    sdp.append("a=group:BUNDLE");
                    for (int mid = 0; mid < kinds.size(); mid++) {
                        sdp.append(' ').append(mid);
                    }
                    sdp.append("\r\n");
                }
                for (int mid = 0; mid < kinds.size(); mid++) {
                    boolean audio = kinds.get(mid).equals("audio");
                    // Each section offers one codec, Opus or VP8, where WebRTC lists every codec
                    // it supports.
                    sdp.append("m=").append(kinds.get(mid)).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n")
                            .append("c=IN IP4 0.0.0.0\r\n")
                            .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                            .append("a=ice-pwd:").append(icePwd).append("\r\n")
                            .append("a=mid:").append(mid).append("\r\n")
                            .append("a=recvonly\r\n")
                            .append("a=rtcp-mux\r\n")
                            .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
                }
            }
        }
        if (error != null) {
            sdpObserver.onCreateFailure(error);
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        }
    }

    /** Sets the local offer, then gathers this device's host candidate (UDP only, one transport). */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        String error = null;
        IceCandidate candidate = null;
        synchronized (this) {
            if (disposed) {
                error = "PeerConnection has been disposed";
            } else if (description.type != SessionDescription.Type.OFFER || localDescription != null) {
                // Only one local offer is ever accepted; WebRTC also sets local answers and later
                // offers.
                error = "A receive-only connection sets one local offer";
            } else {
                localDescription = description;
                String mid = firstMid(description.description);
                // One made-up loopback host candidate is delivered at once, and the configured ICE
                // servers go unused; WebRTC gathers candidates from the device's interfaces and
                // servers in the background.
                candidate = new IceCandidate(mid, 0, "candidate:" + (1 + RANDOM.nextInt(999999)) + " 1 udp 2122260223 127.0.0.1 "
                        + (50000 + RANDOM.nextInt(10000)) + " typ host generation 0 ufrag " + iceUfrag);
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(candidate);
    }

    /** Sets the remote answer and hands the observer each track that the answer sends. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        String error = null;
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        List<MediaStreamTrack> tracks = new ArrayList<>();
        synchronized (this) {
            if (disposed) {
                error = "PeerConnection has been disposed";
            } else if (description.type != SessionDescription.Type.ANSWER || localDescription == null || remoteDescription != null) {
                // Only an answer to the local offer is taken; WebRTC also accepts a remote offer.
                error = "Expected an answer to the local offer";
            } else if (description.description == null || !description.description.startsWith("v=0")) {
                error = "Malformed SDP";
            } else {
                remoteDescription = description;
                for (String section : description.description.split("(?=m=)")) {
                    if (!section.startsWith("m=")) {
                        continue;
                    }
                    String kind = section.substring(2, section.indexOf(' '));
                    boolean sends = !section.contains("a=recvonly") && !section.contains("a=inactive");
                    String msid = attribute(section, "a=msid:");
                    if (!sends || msid == null || !localDescription.description.contains("m=" + kind + " ")) {
                        continue;
                    }
                    String streamId = msid.split(" ")[0];
                    MediaStream stream = streams.get(streamId);
                    if (stream == null) {
                        stream = new MediaStream();
                        streams.put(streamId, stream);
                    }
                    if (kind.equals("video")) {
                        VideoTrack track = new VideoTrack(frameOf(section));
                        stream.videoTracks.add(track);
                        tracks.add(track);
                    } else if (kind.equals("audio")) {
                        AudioTrack track = new AudioTrack();
                        stream.audioTracks.add(track);
                        tracks.add(track);
                    }
                }
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        for (MediaStreamTrack track : tracks) {
            List<MediaStream> owners = new ArrayList<>();
            for (MediaStream stream : streams.values()) {
                if (stream.audioTracks.contains(track) || stream.videoTracks.contains(track)) {
                    owners.add(stream);
                }
            }
            // Each RtpReceiver here is empty, with no track or id behind it, unlike WebRTC's.
            observer.onAddTrack(new RtpReceiver(), owners.toArray(new MediaStream[0]));
        }
        sdpObserver.onSetSuccess();
    }

    /** Takes a candidate of the remote side; false before the answer is set or after dispose. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || remoteDescription == null || candidate == null || candidate.sdp == null) {
            return false;
        }
        // Stored candidates are never used to connect, so no network path is made here; WebRTC
        // runs connectivity checks with them.
        remoteCandidates.add(candidate);
        return true;
    }

    /** Closes the connection; a second dispose throws IllegalStateException, as the native one does. */
    public synchronized void dispose() {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed");
        }
        disposed = true;
        remoteCandidates.clear();
    }

    private static String firstMid(String sdp) {
        String mid = attribute(sdp, "a=mid:");
        return mid == null ? "0" : mid;
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static VideoFrame frameOf(String section) {
        // Frame size comes from the answer's a=framesize line; in WebRTC it comes from the decoded
        // video.
        String size = attribute(section, "a=framesize:");
        if (size != null && size.contains(" ") && size.contains("-")) {
            try {
                String[] widthHeight = size.substring(size.indexOf(' ') + 1).split("-");
                return new VideoFrame(Integer.parseInt(widthHeight[0].trim()), Integer.parseInt(widthHeight[1].trim()));
            } catch (NumberFormatException e) {
                // falls through to the default size
            }
        }
        return new VideoFrame(640, 480);
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
