/*
 * Builds the banner ad view on the first run and caches it in MainActivity.adView. Each run then
 * sizes the view from the game view and places it in the root layout using the bits of
 * MainActivity.adState. It then starts an ad request and makes the view visible. Any exception
 * ends the run silently.
 */
package com.norlelix.crabball_2;

import android.view.View;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.bf;

import java.util.HashMap;

final class AdBannerTask implements Runnable {
    AdBannerTask() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // Setup happens only while no view is cached, so the id map uses the isNarrowScreen
            // result from that first run.
            if (MainActivity.adView == null) {
                MainActivity.adCache = new HashMap<>();
                MainActivity.adCache.put(bf.ADMOB, MainActivity.isNarrowScreen() ? "YOUR_ADMOB_ID_1" : "YOUR_ADMOB_ID_2");
                MainActivity.adCache.put(bf.MILLENNIAL, MainActivity.isNarrowScreen() ? "YOUR_MILLENNIAL_ID_1" : "YOUR_MILLENNIAL_ID_2");
                AdMarvelView.b();
                AdMarvelView adView = new AdMarvelView(MainActivity.instance);
                adView.e();
                adView.c();
                adView.f();
                adView.a();
                MainActivity.adView = adView;
            }
            int height = MainActivity.gameView.getHeight();
            // The banner is as wide as the game view is tall, and 53/320 of that in height; a
            // height of 640 gives a 640x106 box.
            int adDim = (height * 53) / 320;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, adDim);
            // Each adState bit adds one alignment rule: 16 top, 32 bottom, 2 vertical centre, 4
            // left, 8 right, 1 horizontal centre.
            if ((MainActivity.adState & 16) != 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            if ((MainActivity.adState & 32) != 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            if ((MainActivity.adState & 2) != 0) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            if ((MainActivity.adState & 4) != 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            if ((MainActivity.adState & 8) != 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if ((MainActivity.adState & 1) != 0) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            MainActivity.rootLayout.addView(MainActivity.adView, params);
            HashMap ref = new HashMap<>();
            ((AdMarvelView) MainActivity.adView).a(ref, "YOUR_ADMARVEL_PARTNER_ID", MainActivity.isNarrowScreen() ? "YOUR_ADMARVEL_SITE_ID_1" : "YOUR_ADMARVEL_SITE_ID_2");
            MainActivity.adView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }
}
