package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

/**
 * Stand-in for WebRTC's {@code org.webrtc.Camera2Enumerator} (stubs/webrtc): lists the cameras the
 * system's Camera2 service reports and tells the front-facing ones apart; a capturer is made only
 * for a camera that exists.
 */
public class Camera2Enumerator implements CameraEnumerator {

    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager == null ? new String[0] : cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) {
            return null;
        }
        // Returns an empty capturer that ignores the events handler and captures nothing, or null
        // for an unknown name; WebRTC's returns a working Camera2Capturer.
        return new CameraVideoCapturer() {
        };
    }
}
