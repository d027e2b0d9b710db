/*
 * An ArrayAdapter whose collapsed row view loses all its padding, while the drop-down rows keep
 * theirs.
 */
package com.zalnorex.livepsychic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

/** An ArrayAdapter for spinners whose closed view has no padding, so it lines up with labels. */
public class ZeroPaddingArrayAdapter<T> extends ArrayAdapter<T> {

    public ZeroPaddingArrayAdapter(@NonNull Context context, int resource, @NonNull T[] objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every call, since super may return a reused convertView. getDropDownView is not
        // overridden, so the open list keeps its padding.
        view.setPadding(0, 0, 0, 0);
        return view;
    }
}
