package com.zalnorex.livepsychic.livestream.webrtc;

import android.os.Build;
import android.util.Log;

import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.livestream.LiveStreamingChatMessage;
import com.zalnorex.livepsychic.livestream.RxScheduler;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class LiveStreamConnectionManager {
    private String androidId;
    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints sdpConstraints;
    private static final String TAG = "LiveStreamConnectionManager";
    /** System property that points the viewer at another signaling server than the one in the resources. */
    public static final String SIGNALING_URL_PROPERTY = "livepsychic.signaling.url";
    /**
     * Created eagerly. All state is shared across psychics and keyed by psychicId.
     */
    private static final LiveStreamConnectionManager instance = new LiveStreamConnectionManager();
    private MediaConstraints pcConstraints;
    private final Map<Integer, WebSocketClient> webSocketClientMap = new ConcurrentHashMap();
    private final Map<Integer, PeerConnection> peerConnectionMap = new ConcurrentHashMap();
    private final Map<Integer, VideoTrack> videoTrackMap = new ConcurrentHashMap();
    private final Map<Integer, AudioTrack> audioTrackMap = new ConcurrentHashMap();
    private final Map<Integer, Boolean> streamEndedMap = new ConcurrentHashMap();
    private final Map<Integer, Boolean> enabledAudioMap = new ConcurrentHashMap();
    private final List<RemoteStreamListener> remoteStreamListeners = new CopyOnWriteArrayList();
    /**
     * While false, disconnect skips onDisconnected for listeners. Only disconnectAllConnection
     * lowers it, and it raises it again before returning.
     */
    private boolean triggerDisconnectEvent = true;
    private final EglBase rootEglBase = EglBase.create();
    /**
     * One thread runs peer connection creation, offer generation and disposal in submission order,
     * so these never overlap for any id.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface RemoteStreamListener {
        void onDisconnected(int i);

        void onGotRemoteStream(VideoTrack videoTrack, int i);

        void onNewPublicMessage(LiveStreamingChatMessage liveStreamingChatMessage, int i);

        void onReceivedPublicMessageList(List<LiveStreamingChatMessage> list, int i);

        void onViewCountChanged(int i, int i2);
    }

    public void destroyConnectFactory() {
    }

    private LiveStreamConnectionManager() {
    }

    public static LiveStreamConnectionManager getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    public PeerConnection.RTCConfiguration getRtcConfiguration() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun4.l.google.com:19302").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.ekiga.net").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.ideasip.com").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.schlund.de").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.stunprotocol.org:3478").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.voiparound.com").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.voipbuster.com").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.voipstunt.com").createIceServer());
        arrayList.add(PeerConnection.IceServer.builder("stun:stun.voxgratia.org").createIceServer());
        // A new configuration on each call. TCP candidates are off, so only UDP is gathered.
        // MAXBUNDLE with RTCP mux REQUIRE puts all media and RTCP on one transport. A pool size of
        // 0 means gathering starts only at setLocalDescription.
        PeerConnection.RTCConfiguration rTCConfiguration = new PeerConnection.RTCConfiguration(arrayList);
        rTCConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rTCConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rTCConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rTCConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rTCConfiguration.iceCandidatePoolSize = 0;
        rTCConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rTCConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return rTCConfiguration;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        // Lazy: sdpConstraints and pcConstraints are null until the first call, so
        // getSdpConstraints returns null before any peer connection is created.
        if (this.peerConnectionFactory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            // The two flags enable the Intel VP8 encoder and H.264 High Profile. Encoder and
            // decoder share the root EGL context.
            DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(this.rootEglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(this.rootEglBase.getEglBaseContext());
            this.peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();
            this.sdpConstraints = new MediaConstraints();
            this.pcConstraints = new MediaConstraints();
            // Receive-only offer. No local tracks are ever added, so these constraints make the
            // offer request the remote audio and video.
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
        return this.peerConnectionFactory;
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return getPeerConnectionFactory().createPeerConnection(getRtcConfiguration(), this.pcConstraints, observer);
    }

    public EglBase.Context getEglBaseContext() {
        // Renderers for the tracks should be initialized with this same context so
        // hardware-decoded frames can be drawn.
        return this.rootEglBase.getEglBaseContext();
    }

    public MediaConstraints getSdpConstraints() {
        return this.sdpConstraints;
    }

    /** The signaling server's address: the string resource, or the system property when set. */
    private static String signalingUrl() {
        return System.getProperty(SIGNALING_URL_PROPERTY, App.getContext().getString(R.string.live_stream_signaling_url));
    }

    public void preConnect(final int psychicId, String androidId, UserPreferences userPreferences) {
        this.androidId = androidId;
        // One socket per psychic. A repeat call only refreshes androidId, even while the earlier
        // socket is still opening.
        if (this.webSocketClientMap.containsKey(Integer.valueOf(psychicId))) {
            return;
        }
        try {
            // Only a logged-in user sends a stored token. Anyone else gets an empty token
            // parameter.
            String restoreAccessToken = userPreferences.isUser() ? userPreferences.restoreAccessToken() : "";
            URI uri = new URI(String.format(signalingUrl() + "?psychicId=%d&user-access-token=%s", Integer.valueOf(psychicId), restoreAccessToken));
            WebSocketClient webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Tracking is the first message on every new socket, sent before the server
                    // asks for an offer.
                    LiveStreamConnectionManager.this.sendTrackingInfo(psychicId);
                }

                @Override
                public void onMessage(String str) {
                    char c;
                    try {
                        JSONObject jSONObject = new JSONObject(str);
                        String string = jSONObject.getString("id");
                        switch (string.hashCode()) {
                            case -2040366989:
                                if (string.equals("viewerResponse")) {
                                    c = 0;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case -1291105480:
                                if (string.equals("iceCandidate")) {
                                    c = 4;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case 96784904:
                                if (string.equals("error")) {
                                    c = 2;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case 119719747:
                                if (string.equals("readyToView")) {
                                    c = 1;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case 240603932:
                                if (string.equals("publicMessageList")) {
                                    c = 6;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case 306919326:
                                if (string.equals("newPublicMessage")) {
                                    c = 5;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case 729582324:
                                if (string.equals("stopCommunication")) {
                                    c = 3;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            case 1586489834:
                                if (string.equals("viewCountChanged")) {
                                    c = 7;
                                    break;
                                }
                                c = '\uffff';
                                break;
                            default:
                                c = '\uffff';
                                break;
                        }
                        switch (c) {
                            case 0:
                                String string2 = jSONObject.getString("response");
                                // Anything but "accepted" (any case), including a missing value,
                                // ends the session. On acceptance the sdpAnswer is applied as the
                                // remote ANSWER to the offer sent in sendOfferSdp.
                                if (Strings.isNullOrEmpty(string2) || !string2.equalsIgnoreCase("accepted")) {
                                    LiveStreamConnectionManager.this.disconnect(psychicId);
                                    return;
                                } else {
                                    LiveStreamConnectionManager.this.onRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, jSONObject.getString("sdpAnswer")), psychicId);
                                    return;
                                }
                            case 1:
                                // The server drives the handshake: readyToView creates the peer
                                // connection and sends the "viewer" offer, and viewerResponse then
                                // completes it.
                                LiveStreamConnectionManager.this.startView(psychicId);
                                return;
                            case 2:
                            case 3:
                                LiveStreamConnectionManager.this.disconnect(psychicId);
                                return;
                            case 4:
                                JSONObject jSONObject2 = jSONObject.getJSONObject("candidate");
                                LiveStreamConnectionManager.this.onRemoteIceCandidate(new IceCandidate(jSONObject2.getString("sdpMid"), jSONObject2.getInt("sdpMLineIndex"), jSONObject2.getString("candidate")), psychicId);
                                return;
                            case 5:
                                LiveStreamConnectionManager.this.onNewPublicMessage(new LiveStreamingChatMessage(jSONObject.getJSONObject("message")), psychicId);
                                return;
                            case 6:
                                ArrayList arrayList = new ArrayList();
                                JSONArray jSONArray = jSONObject.getJSONArray("items");
                                // An empty items array still delivers an empty list to listeners.
                                for (int i = 0; i < jSONArray.length(); i++) {
                                    arrayList.add(new LiveStreamingChatMessage(jSONArray.getJSONObject(i)));
                                }
                                LiveStreamConnectionManager.this.onReceivedPublicMessageList(arrayList, psychicId);
                                return;
                            case 7:
                                LiveStreamConnectionManager.this.onViewCountChanged(jSONObject.getInt("viewCount"), psychicId);
                                return;
                            default:
                                return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int i, String str, boolean z) {
                    // disconnect and disconnectAllConnection close the socket, which calls back
                    // here. Only the socket still stored for the id ends the stream, so a late
                    // close of a dropped socket does not end a newer connection.
                    if (LiveStreamConnectionManager.this.webSocketClientMap.get(Integer.valueOf(psychicId)) == this) {
                        LiveStreamConnectionManager.this.disconnect(psychicId);
                    }
                }

                @Override
                public void onError(Exception exc) {
                    exc.printStackTrace();
                    LiveStreamConnectionManager.this.disconnect(psychicId);
                }
            };
            webSocketClient.connect();
            // Stored only after connect() starts, which runs asynchronously. Until onOpen fires,
            // sendMessage drops anything sent for this id.
            this.webSocketClientMap.put(Integer.valueOf(psychicId), webSocketClient);
        } catch (URISyntaxException unused) {
            // A URI that cannot be built is treated as an ended stream and listeners are notified.
            disconnect(psychicId);
        }
    }

    private void onViewCountChanged(int i, int i2) {
        // The fan-out methods run on the socket's callback thread, so listeners must switch to the
        // UI thread themselves. Null entries are skipped.
        for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
            if (remoteStreamListener != null) {
                remoteStreamListener.onViewCountChanged(i, i2);
            }
        }
    }

    private void onNewPublicMessage(LiveStreamingChatMessage liveStreamingChatMessage, int i) {
        for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
            if (remoteStreamListener != null) {
                remoteStreamListener.onNewPublicMessage(liveStreamingChatMessage, i);
            }
        }
    }

    private void onReceivedPublicMessageList(List<LiveStreamingChatMessage> list, int i) {
        for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
            if (remoteStreamListener != null) {
                remoteStreamListener.onReceivedPublicMessageList(list, i);
            }
        }
    }

    public void disconnect(final int psychicId) {
        Log.d(TAG, "disconnect: " + psychicId);
        // Marked before listeners run, so isDisconnected already reads true inside onDisconnected.
        // The mark stays until disconnectAllConnection; preConnect never clears it.
        this.streamEndedMap.put(Integer.valueOf(psychicId), true);
        if (this.remoteStreamListeners.size() > 0 && this.triggerDisconnectEvent) {
            for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
                if (remoteStreamListener != null) {
                    remoteStreamListener.onDisconnected(psychicId);
                }
            }
        }
        // Cleanup is queued on the single executor, so it runs after any startView or
        // generateOffer task already queued for this id. Each step checks containsKey, so a
        // repeated call skips work already done, but listeners still hear onDisconnected on every
        // call.
        getExecutor().execute(() -> {
            if (this.peerConnectionMap.containsKey(Integer.valueOf(psychicId)) && this.peerConnectionMap.get(Integer.valueOf(psychicId)) != null) {
                try {
                    this.peerConnectionMap.get(Integer.valueOf(psychicId)).dispose();
                } catch (IllegalStateException unused) {
                }
                this.peerConnectionMap.remove(Integer.valueOf(psychicId));
                this.videoTrackMap.remove(Integer.valueOf(psychicId));
                this.audioTrackMap.remove(Integer.valueOf(psychicId));
            }
            if (this.webSocketClientMap.containsKey(Integer.valueOf(psychicId)) && this.webSocketClientMap.get(Integer.valueOf(psychicId)) != null) {
                if (this.webSocketClientMap.get(Integer.valueOf(psychicId)).isOpen()) {
                    this.webSocketClientMap.get(Integer.valueOf(psychicId)).close();
                }
                this.webSocketClientMap.remove(Integer.valueOf(psychicId));
            }
        });
    }

    private void startView(final int psychicId) {
        getExecutor().execute(() -> {
            CustomPeerConnectionObserver customPeerConnectionObserver = new CustomPeerConnectionObserver("localPeerCreation", psychicId) {
                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    super.onIceCandidate(iceCandidate);
                    // Each local candidate is relayed as soon as it is gathered, which is trickle
                    // ICE. It is dropped by sendMessage if the socket has closed.
                    LiveStreamConnectionManager.this.sendLocalIceCandidate(iceCandidate, getPsychicId());
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
                    super.onAddTrack(rtpReceiver, mediaStreamArr);
                    // Each stream goes through gotRemoteStream. Unified Plan delivers tracks
                    // through onAddTrack, not stream callbacks.
                    if (mediaStreamArr != null) {
                        for (MediaStream mediaStream : mediaStreamArr) {
                            LiveStreamConnectionManager.this.gotRemoteStream(mediaStream, getPsychicId());
                        }
                    }
                }
            };
            PeerConnection peerConnection = createPeerConnection(customPeerConnectionObserver);
            // The concurrent map holds no null: a connection that could not be created is left
            // out, and generateOffer then skips the id as it skipped a null one.
            if (peerConnection != null) {
                this.peerConnectionMap.put(Integer.valueOf(psychicId), peerConnection);
            }
            // generateOffer queues a second task, which runs only after this one has stored the
            // peer connection it looks up.
            generateOffer(psychicId);
        });
    }

    private void generateOffer(final int psychicId) {
        getExecutor().execute(() -> {
            if (this.peerConnectionMap.containsKey(Integer.valueOf(psychicId)) && this.peerConnectionMap.get(Integer.valueOf(psychicId)) != null) {
                this.peerConnectionMap.get(Integer.valueOf(psychicId)).createOffer(new CustomSdpObserver("localCreateOffer") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        // disconnect may have removed the connection while the offer was created.
                        if (!LiveStreamConnectionManager.this.peerConnectionMap.containsKey(Integer.valueOf(psychicId))) {
                            return;
                        }
                        ((PeerConnection) LiveStreamConnectionManager.this.peerConnectionMap.get(Integer.valueOf(psychicId))).setLocalDescription(new CustomSdpObserver("localSetLocal"), sessionDescription);
                        LiveStreamConnectionManager.this.sendOfferSdp(sessionDescription, psychicId);
                    }
                }, getInstance().getSdpConstraints());
            }
        });
    }

    private void gotRemoteStream(MediaStream mediaStream, int psychicId) {
        // A stream with no video track is ignored entirely, even if it carries audio. Only the
        // first video and audio tracks are kept.
        if (mediaStream.videoTracks.size() >= 1) {
            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            this.videoTrackMap.put(Integer.valueOf(psychicId), videoTrack);
            if (mediaStream.audioTracks.size() >= 1) {
                AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                // Enabled explicitly so isAudioEnabled reports true for a received track.
                audioTrack.setEnabled(true);
                this.audioTrackMap.put(Integer.valueOf(psychicId), audioTrack);
            }
            for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
                if (remoteStreamListener != null) {
                    remoteStreamListener.onGotRemoteStream(videoTrack, psychicId);
                }
            }
        }
    }

    private void onRemoteIceCandidate(final IceCandidate iceCandidate, final int psychicId) {
        // Remote candidates and the answer are applied on the UI thread, not the executor. If no
        // peer connection is stored for the id yet, the item is dropped.
        RxScheduler.runOnUi(o -> {
            if (this.peerConnectionMap.containsKey(Integer.valueOf(psychicId)) && this.peerConnectionMap.get(Integer.valueOf(psychicId)) != null) {
                this.peerConnectionMap.get(Integer.valueOf(psychicId)).addIceCandidate(iceCandidate);
            }
        });
    }

    private void onRemoteDescription(final SessionDescription sessionDescription, final int psychicId) {
        RxScheduler.runOnUi(o -> {
            if (this.peerConnectionMap.containsKey(Integer.valueOf(psychicId)) && this.peerConnectionMap.get(Integer.valueOf(psychicId)) != null) {
                this.peerConnectionMap.get(Integer.valueOf(psychicId)).setRemoteDescription(new CustomSdpObserver("remoteSdp"), sessionDescription);
            }
        });
    }

    private void sendLocalIceCandidate(IceCandidate iceCandidate, int i) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", "onIceCandidate");
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("candidate", iceCandidate.sdp);
            jSONObject2.put("sdpMid", iceCandidate.sdpMid);
            // sdpMLineIndex goes out as a number, and the server's iceCandidate messages are read
            // back the same way.
            jSONObject2.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jSONObject.put("candidate", jSONObject2);
            sendMessage(jSONObject.toString(), i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendOfferSdp(SessionDescription sessionDescription, int i) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", "viewer");
            jSONObject.put("sdpOffer", sessionDescription.description);
            sendMessage(jSONObject.toString(), i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendTrackingInfo(int psychicId) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", "tracking");
            jSONObject.put("source", "Android");
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("device_id", this.androidId);
            jSONObject2.put("device_name", Build.BRAND);
            jSONObject2.put("device_model", Build.MODEL);
            jSONObject2.put("app_version_name", "19.4");
            jSONObject2.put("app_version_code", 179);
            jSONObject.put("userAgent", jSONObject2.toString());
            sendMessage(jSONObject.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(String str, int i) {
        // Silently drops the message when the id has no socket or the socket is not open yet or
        // any more.
        if (this.webSocketClientMap.containsKey(Integer.valueOf(i)) && this.webSocketClientMap.get(Integer.valueOf(i)) != null && this.webSocketClientMap.get(Integer.valueOf(i)).isOpen()) {
            this.webSocketClientMap.get(Integer.valueOf(i)).send(str);
        }
    }

    /**
     * Replies arrive as publicMessageList and viewCountChanged messages and reach listeners
     * through those callbacks.
     */
    public void reloadData(int psychicId) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", "getPublicMessageList");
            sendMessage(jSONObject.toString(), psychicId);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("id", "updateViewCount");
            sendMessage(jSONObject2.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendNewPublicMessage(String str, int psychicId) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", "sendPublicMessage");
            jSONObject.put("message", str);
            sendMessage(jSONObject.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnecting(int psychicId) {
        // True from the moment preConnect stores the socket until disconnect's queued task removes
        // it, so it can still be true briefly after disconnect.
        return this.webSocketClientMap.containsKey(Integer.valueOf(psychicId));
    }

    public void updateSignalingAccessToken(int psychicId, String newAccessToken) {
        // Requires a socket entry for the id. If the socket is not open, sendMessage drops the
        // token update.
        if (this.webSocketClientMap.containsKey(Integer.valueOf(psychicId))) {
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("id", "updateAccessToken");
                jSONObject.put("userAccessToken", newAccessToken);
                sendMessage(jSONObject.toString(), psychicId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void disconnectAllConnection() {
        // onClose callbacks from the closes below find their sockets no longer stored and notify
        // no one. Callers must register listeners again after this.
        this.triggerDisconnectEvent = false;
        if (this.webSocketClientMap.size() > 0) {
            for (WebSocketClient webSocketClient : this.webSocketClientMap.values()) {
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
            }
        }
        if (this.peerConnectionMap.size() > 0) {
            // The task disposes a copy, since the map is cleared below before it runs.
            Map<Integer, PeerConnection> peerConnections = new HashMap(this.peerConnectionMap);
            getExecutor().execute(() -> {
                for (Integer num : peerConnections.keySet()) {
                    if (peerConnections.get(num) != null) {
                        try {
                            peerConnections.get(num).dispose();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // Only if still stored: a connection made for the id since then stays.
                        this.peerConnectionMap.remove(num, peerConnections.get(num));
                    }
                }
            });
        }
        // Maps are emptied right away, so isConnecting and isDisconnected read false for every id
        // once this returns.
        this.webSocketClientMap.clear();
        this.peerConnectionMap.clear();
        this.remoteStreamListeners.clear();
        this.triggerDisconnectEvent = true;
        this.videoTrackMap.clear();
        this.audioTrackMap.clear();
        this.streamEndedMap.clear();
    }

    public VideoTrack getVideoTrack(int i) {
        return this.videoTrackMap.get(Integer.valueOf(i));
    }

    public boolean isAudioEnabled(int i) {
        return this.audioTrackMap.containsKey(Integer.valueOf(i)) && this.audioTrackMap.get(Integer.valueOf(i)) != null && this.audioTrackMap.get(Integer.valueOf(i)).enabled();
    }

    public boolean isDisconnected(int i) {
        return this.streamEndedMap.containsKey(Integer.valueOf(i));
    }

    public void addRemoteStreamListener(RemoteStreamListener remoteStreamListener) {
        // Null is ignored. Duplicates are kept and each copy is notified until removed.
        if (remoteStreamListener != null) {
            this.remoteStreamListeners.add(remoteStreamListener);
        }
    }

    public void removeRemoteStreamListener(RemoteStreamListener remoteStreamListener) {
        this.remoteStreamListeners.remove(remoteStreamListener);
    }
}
