package com.norletia.tnsgadai;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the activity that hosts fragments, so fragments can switch screens without
 * knowing the host's type.
 */
public interface NavigationHost {

    /**
     * Trigger a navigation to a new fragment, which will get added to the backstack.
     * @param fragment Fragment destination
     * @param addToBackstack Whether or not the current fragment should be added to the backstack.
     */
    void navigateTo(Fragment fragment, boolean addToBackstack);
}
