package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.PeerConnectionFactory} (stubs/webrtc): builds the
 * receive-only stand-in {@link PeerConnection}. Needs no native initialization.
 */
public class PeerConnectionFactory {

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options = new Options();
        private DefaultVideoEncoderFactory encoderFactory;
        private DefaultVideoDecoderFactory decoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        /**
         * Needs no prior PeerConnectionFactory.initialize call; WebRTC's builder throws
         * IllegalStateException without one.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(options, encoderFactory, decoderFactory);
        }
    }

    /**
     * The options and codec factories are only stored; the connection this factory makes never
     * reads them.
     */
    final Options options;
    final DefaultVideoEncoderFactory encoderFactory;
    final DefaultVideoDecoderFactory decoderFactory;

    private PeerConnectionFactory(Options options, DefaultVideoEncoderFactory encoderFactory, DefaultVideoDecoderFactory decoderFactory) {
        this.options = options;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The constraints are accepted for the signature's sake; the configuration rules the connection. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }
}
