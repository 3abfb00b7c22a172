/*
 * Runnable that passes MainActivity.instance to the imported ad view class's static method a and
 * swallows any exception.
 */
package com.norlelix.crabball_2;

import com.admarvel.android.ads.AdMarvelView;

final class AdInitializer implements Runnable {
    public final void run() {
        try {
            AdMarvelView.a(MainActivity.instance);
        } catch (Exception exc) {}
    }

}
