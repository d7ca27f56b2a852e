package com.elrizo.RaftaarSongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build doesn't include: there are no ads, so the content ad
 * layout is hidden and there is no ad state to reset.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if(adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resetAdState() {
    }
}
