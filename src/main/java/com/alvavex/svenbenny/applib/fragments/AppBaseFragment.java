/*
 * A support Fragment base whose one helper sets the action bar title from a string resource.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.support.v4.app.Fragment;

/** A screen of the app, titled in the action bar. */
public class AppBaseFragment extends Fragment {
    protected void setActionBarTitle(int titleRes) {
        // With no action bar, the title is left unchanged.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(titleRes);
        }
    }
}
