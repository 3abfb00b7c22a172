/*
 * Runnable for the UI thread that hides MainActivity.adView and detaches it from rootLayout,
 * ignoring any failure such as a null view or layout.
 */
package com.norlelix.crabball_2;

import android.view.View;

final class AdRemover implements Runnable {
    public final void run() {
        try {
            MainActivity.adView.setVisibility(View.INVISIBLE);
            MainActivity.rootLayout.removeView(MainActivity.adView);
        } catch (Exception exc) {}
    }

}
