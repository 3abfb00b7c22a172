package com.admarvel.android.ads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the ad service's banner view, which can't be had here: a plain empty View with
 * the members that AdBannerTask and AdInitializer call. It fetches and shows no ads.
 */
public class AdMarvelView extends View {

    public AdMarvelView(Context context) {
        super(context);
    }

    public static void a(Context context) {
    }

    public static void b() {
    }

    public void a() {
    }

    public void c() {
    }

    public void e() {
    }

    public void f() {
    }

    public void a(Map targetParams, String partnerId, String siteId) {
    }
}
