/*
 * Lets a fragment ask its host to show another fragment under a tag, optionally on the back stack.
 */
package com.zalnorex.livepsychic.util;

import com.zalnorex.livepsychic.fragments.AppRxFragment;

public interface OnFragmentInteractionListener {

    void navigateToFragment(AppRxFragment fragment, boolean addToBackStack, String tag);
}
