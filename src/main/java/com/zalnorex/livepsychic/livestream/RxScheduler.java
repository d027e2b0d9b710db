/*
 * Holds one helper that runs a callback on the Android main thread.
 */
package com.zalnorex.livepsychic.livestream;

import android.os.Looper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Runs view work of the live stream on the main thread, whichever thread (socket, executor or
 * main) the event came from.
 */
public final class RxScheduler {

    private RxScheduler() {
    }

    /** Runs the action at once on the main thread, otherwise posts it there; its argument is unused. */
    public static void runOnUi(Action1<Object> action) {
        // On the main thread, the action runs before runOnUi returns. From any other thread it
        // runs later, and an error it throws is printed rather than passed back to the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.call(null);
        } else {
            Observable.just(null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(action, Throwable::printStackTrace);
        }
    }
}
