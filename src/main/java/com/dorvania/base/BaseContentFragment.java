/*
 * Lets a page in MainActivity's content frame open or close the sliding menu through its host.
 */
package com.dorvania.base;

import com.dorvania.MainActivity;

/**
 * A page shown in MainActivity's content frame, beside the sliding menu.
 */
public class BaseContentFragment extends BaseFragment {

    /** Opens or closes the side menu when hosted by MainActivity. */
    public void toggleSlidingMenu() {
        // With any other host, or with no host at all (a null activity fails instanceof), the call
        // does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).toggle();
        }
    }
}
