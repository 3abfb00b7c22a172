/*
 * Activity that builds the full-screen layout around the GameView. It exposes itself, the view,
 * the layout and the engine through static fields that other classes read. Lifecycle calls are
 * forwarded to engine once it is set; it starts null here. Ad changes are posted to the UI thread
 * as small Runnables, and Bluetooth setup is tried at creation, with any failure only printed.
 */
package com.norlelix.crabball_2;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.assets.GameException;
import app.assets.GameLifecycle;
import app.render.SceneHolder;

import java.util.Map;

public class MainActivity extends Activity {

    public static MainActivity instance;

    public static GameLifecycle engine;

    public static GameView gameView;

    public static RelativeLayout rootLayout;
    
    public static View adView;

    public static int adState;
    /**
     * Update state in UI-thread 
     * @param arg state
     */
    public static void setAdState(int arg) {
        
        adState = arg;
        
        instance.runOnUiThread(new AdBannerTask());
    }

    public static Map adCache;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code that runs during creation can already reach the
        // activity through instance.
        instance = this;

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        engine = null;

        gameView = new GameView(this, this);

        SurfaceHolder holder = gameView.getHolder();
        holder.addCallback(new SurfaceCallback(this));
        
        gameView.setFocusable(true);

        gameView.setFocusableInTouchMode(true);

        rootLayout = new RelativeLayout(this);
        rootLayout.addView(gameView);

        setContentView(rootLayout);

        // Class.forName throws when the class is missing, so devices without the Bluetooth API
        // skip initAdapter; the catch also covers errors from the adapter itself.
        try {
            if (Class.forName("android.bluetooth.BluetoothAdapter") != null) {
                BTLink.initAdapter();
            }
        } catch (Throwable exc) {
            System.out.println("Error initing BT: " + exc);
        }
    }

    /**
     * Compares the raw view width in pixels, not the render width; it is 0 before layout, which
     * counts as narrow.
     */
    public static boolean isNarrowScreen() {
        return gameView.getWidth() < 1000;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (adView != null) {
            instance.runOnUiThread(new AdInitializer());
        }

        // Static state is torn down only when the activity is finishing; a destroy without
        // finishing leaves the engine and the scene in place.
        if (isFinishing()) {

            if (engine != null)
                try {
                    engine.onDestroy();
                } catch (GameException exc) {}
            engine = null;

            SceneHolder.scene = null;
            adView = null;
            rootLayout = null;
        }
    }
    
    public static void hideAd() {
        if (adView != null) {
            instance.runOnUiThread(new AdRemover());
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (engine != null) engine.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (engine != null)
            try {
                // A failure while resuming is printed, and the activity carries on.
                engine.onResume();
            } catch (GameException exc) {
                exc.printStackTrace();
            }

    }

}
