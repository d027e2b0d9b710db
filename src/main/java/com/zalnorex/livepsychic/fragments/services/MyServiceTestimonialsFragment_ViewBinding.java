package com.zalnorex.livepsychic.fragments.services;

import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalnorex.livepsychic.R;

/**
 * Assigns the six bound views of MyServiceTestimonialsFragment from the inflated root and clears
 * them again on unbind.
 */
public class MyServiceTestimonialsFragment_ViewBinding implements Unbinder {
  private MyServiceTestimonialsFragment target;

  public MyServiceTestimonialsFragment_ViewBinding(MyServiceTestimonialsFragment target,
      View source) {
    this.target = target;

    // Every view is required: a missing id or wrong type throws here, naming the field in the
    // message.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.testimonialFilterSpinner = Utils.findRequiredViewAsType(source, R.id.testimonialFilterSpinner, "field 'testimonialFilterSpinner'", Spinner.class);
    target.myTestimonialsTabHost = Utils.findRequiredViewAsType(source, R.id.myTestimonialsTabHost, "field 'myTestimonialsTabHost'", TabHost.class);
    target.pendingSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.pendingSwipeRefreshLayout, "field 'pendingSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.pendingRecyclerView = Utils.findRequiredViewAsType(source, R.id.pendingRecyclerView, "field 'pendingRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MyServiceTestimonialsFragment target = this.target;
    // The target is cleared before the fields, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's view fields are null after this, so any later fetch or scroll callback that
    // touches them would fail.
    target.swipeRefreshLayout = null;
    target.recyclerView = null;
    target.testimonialFilterSpinner = null;
    target.myTestimonialsTabHost = null;
    target.pendingSwipeRefreshLayout = null;
    target.pendingRecyclerView = null;
  }
}
