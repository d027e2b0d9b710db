/*
 * Two shadow classes without overrides. Registered in robolectric.properties, they take the place
 * of Robolectric's TabHost and TabSpec shadows, so the framework's own methods run.
 */
package com.zalnorex.livepsychic;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows add tabs to the host instead of its tab bar; these empty ones
 * (robolectric.properties) let the framework's TabHost run as on a device.
 */
public final class RealTabHostShadows {

    private RealTabHostShadows() {
    }

    @Implements(TabHost.class)
    public static class ShadowRealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
