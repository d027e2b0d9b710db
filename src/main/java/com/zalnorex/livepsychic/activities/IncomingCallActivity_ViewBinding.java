package com.zalnorex.livepsychic.activities;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalnorex.livepsychic.R;

/**
 * Wires the annotated view fields and click handlers of IncomingCallActivity to the views in its
 * layout.
 */
public class IncomingCallActivity_ViewBinding implements Unbinder {
  private IncomingCallActivity target;

  private View speakerActionFabView;

  private View callActionFabView;

  private View hangupActionFabView;

  private View micActionFabView;

  private View rejectActionFabView;

  public IncomingCallActivity_ViewBinding(IncomingCallActivity target) {
    // With no source view given, views are looked up under the activity's window decor view.
    this(target, target.getWindow().getDecorView());
  }

  public IncomingCallActivity_ViewBinding(final IncomingCallActivity target, View source) {
    this.target = target;

    View view;
    // Each "required" lookup throws if the id is missing from the layout or has the wrong type.
    // The string names the field in that error.
    target.callRelativeLayout = Utils.findRequiredViewAsType(source, R.id.callRelativeLayout, "field 'callRelativeLayout'", RelativeLayout.class);
    target.callerNameTextView = Utils.findRequiredViewAsType(source, R.id.callerNameTextView, "field 'callerNameTextView'", TextView.class);
    target.userPhotoImageView = Utils.findRequiredViewAsType(source, R.id.userPhotoImageView, "field 'userPhotoImageView'", ImageView.class);
    target.callDurationChronometer = Utils.findRequiredViewAsType(source, R.id.callDurationChronometer, "field 'callDurationChronometer'", Chronometer.class);
    view = Utils.findRequiredView(source, R.id.speakerphone_action_fab, "field 'speakerActionFab' and method 'speakerActionFabClick'");
    target.speakerActionFab = Utils.castView(view, R.id.speakerphone_action_fab, "field 'speakerActionFab'", FloatingActionButton.class);
    // The view is kept so that unbind can detach its listener later.
    speakerActionFabView = view;
    // A debouncing listener drops a repeat click arriving right after the first one, so a double
    // tap cannot run a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.speakerActionFabClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.call_action_fab, "field 'callActionFab' and method 'callActionFabClick'");
    target.callActionFab = Utils.castView(view, R.id.call_action_fab, "field 'callActionFab'", FloatingActionButton.class);
    callActionFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.callActionFabClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.hangup_action_fab, "field 'hangupActionFab' and method 'hangupActionFabClick'");
    target.hangupActionFab = Utils.castView(view, R.id.hangup_action_fab, "field 'hangupActionFab'", FloatingActionButton.class);
    hangupActionFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.hangupActionFabClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.mic_action_fab, "field 'micActionFab' and method 'micActionFabClick'");
    target.micActionFab = Utils.castView(view, R.id.mic_action_fab, "field 'micActionFab'", FloatingActionButton.class);
    micActionFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.micActionFabClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.reject_action_fab, "field 'rejectActionFab' and method 'rejectActionFabClick'");
    target.rejectActionFab = Utils.castView(view, R.id.reject_action_fab, "field 'rejectActionFab'", FloatingActionButton.class);
    rejectActionFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.rejectActionFabClick(clicked);
      }
    });
    target.callStatusTextView = Utils.findRequiredViewAsType(source, R.id.callStatusTextView, "field 'callStatusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    IncomingCallActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.callRelativeLayout = null;
    target.callerNameTextView = null;
    target.userPhotoImageView = null;
    target.callDurationChronometer = null;
    target.speakerActionFab = null;
    target.callActionFab = null;
    target.hangupActionFab = null;
    target.micActionFab = null;
    target.rejectActionFab = null;
    target.callStatusTextView = null;

    // Listeners are removed so the views no longer hold a reference back to the activity.
    speakerActionFabView.setOnClickListener(null);
    speakerActionFabView = null;
    callActionFabView.setOnClickListener(null);
    callActionFabView = null;
    hangupActionFabView.setOnClickListener(null);
    hangupActionFabView = null;
    micActionFabView.setOnClickListener(null);
    micActionFabView = null;
    rejectActionFabView.setOnClickListener(null);
    rejectActionFabView = null;
  }
}
