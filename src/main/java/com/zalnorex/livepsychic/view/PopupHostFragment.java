/*
 * A popup without a lifecycle of its own attaches one of these by tag. Through Callbacks it then
 * receives the screen stopping and the results of permission requests and activity starts made on
 * this fragment. Only the latest Callbacks is kept, and each event is passed on only while one is
 * set.
 */
package com.zalnorex.livepsychic.view;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment without a view that a popup adds to its screen's fragment manager: it closes the
 * popup when the screen stops, and it asks for permissions and starts activities for the popup
 * and hands their results back.
 */
public class PopupHostFragment extends Fragment {

    public interface Callbacks {
        void onHostStop();

        void onPermissionsResult(int requestCode, @NonNull int[] grantResults);

        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    /**
     * Replaced on every attach. A fragment the system recreates starts with null here, so its
     * events are dropped until attach runs again.
     */
    private Callbacks callbacks;

    /** The host fragment under the tag, added to the manager if it has none yet. */
    public static PopupHostFragment attach(FragmentManager fragmentManager, String tag, Callbacks callbacks) {
        // Reusing the fragment already under the tag keeps one host per tag, including one the
        // manager restored.
        PopupHostFragment host = (PopupHostFragment) fragmentManager.findFragmentByTag(tag);
        if (host == null) {
            host = new PopupHostFragment();
            // commitAllowingStateLoss lets attach run after the state was saved. The commit is
            // asynchronous, so the fragment is only in the manager once the transaction has
            // executed.
            fragmentManager.beginTransaction().add(host, tag).commitAllowingStateLoss();
        }
        host.callbacks = callbacks;
        return host;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (callbacks != null) {
            // Fires whenever the screen stops, including when it is only sent to the background.
            callbacks.onHostStop();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (callbacks != null) {
            // The permission names are not passed on, so callers match results by request code and
            // position.
            callbacks.onPermissionsResult(requestCode, grantResults);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbacks != null) {
            callbacks.onActivityResult(requestCode, resultCode, data);
        }
    }
}
