/*
 * Publishes each lifecycle callback as an event on a BehaviorSubject and lets calls compose
 * bindToLifecycle so that they stop at the event closing the stage they started in. The end event
 * is fixed when the transformer is built, so it must be composed when the call is made.
 */
package com.zalnorex.livepsychic.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/** A fragment whose Rx calls end with the lifecycle stage they were started in. */
public class AppRxFragment extends Fragment {

    private enum Event { ATTACH, CREATE, CREATE_VIEW, START, RESUME, PAUSE, STOP, DESTROY_VIEW, DESTROY, DETACH }

    // The event that ends a call started after each event, in the order of Event.
    private static final Event[] END = {Event.DETACH, Event.DESTROY, Event.DESTROY_VIEW, Event.STOP,
            Event.PAUSE, Event.STOP, Event.DESTROY_VIEW, Event.DESTROY, Event.DETACH, Event.DETACH};

    private final BehaviorSubject<Event> lifecycle = BehaviorSubject.create();

    /** Unsubscribes the call when the fragment reaches the end of its current lifecycle stage. */
    public <T> Observable.Transformer<T, T> bindToLifecycle() {
        Event current = lifecycle.getValue();
        // Before any event the end is DETACH; a call started after RESUME ends at PAUSE, and one
        // started after START ends at STOP.
        Event end = current == null ? Event.DETACH : END[current.ordinal()];
        // The subject replays its latest event, so after DETACH, whose end is DETACH itself, a new
        // call ends at once.
        return source -> source.takeUntil(lifecycle.filter(event -> event == end));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        lifecycle.onNext(Event.ATTACH);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.onNext(Event.CREATE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycle.onNext(Event.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycle.onNext(Event.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.onNext(Event.RESUME);
    }

    @Override
    public void onPause() {
        // Teardown events go out before the super call, so bound calls stop before the fragment's
        // own teardown runs; setup events go out after it.
        lifecycle.onNext(Event.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycle.onNext(Event.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycle.onNext(Event.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycle.onNext(Event.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycle.onNext(Event.DETACH);
        super.onDetach();
    }
}
