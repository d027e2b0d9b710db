package com.zalnorex.livepsychic.fragments;

import android.view.View;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalnorex.livepsychic.R;

/**
 * Binds the five views of PsychicRefundRequestFragment. Each lookup throws, naming the field, if
 * the id is missing or the view has a different type.
 */
public class PsychicRefundRequestFragment_ViewBinding implements Unbinder {
  private PsychicRefundRequestFragment target;

  public PsychicRefundRequestFragment_ViewBinding(PsychicRefundRequestFragment target,
      View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.refundSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refundSwipeRefreshLayout, "field 'refundSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.refundRecyclerView = Utils.findRequiredViewAsType(source, R.id.refundRecyclerView, "field 'refundRecyclerView'", RecyclerView.class);
    target.refundRequestsTabHost = Utils.findRequiredViewAsType(source, R.id.refundRequestsTabHost, "field 'refundRequestsTabHost'", TabHost.class);
  }

  @Override
  public void unbind() {
    PsychicRefundRequestFragment target = this.target;
    // unbind may run only once; a second call throws. Afterwards the view fields are null, so
    // nothing may touch them after unbinding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
    target.refundSwipeRefreshLayout = null;
    target.refundRecyclerView = null;
    target.refundRequestsTabHost = null;
  }
}
