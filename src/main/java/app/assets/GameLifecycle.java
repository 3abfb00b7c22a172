/*
 * Base class for the game engine, which MainActivity drives through onResume, onPause and
 * onDestroy. It also has two static helpers that read packaged assets through
 * MainActivity.instance. readJadProperty scans a text asset for a "key: value" line.
 * openScaledAsset picks an asset folder that matches the render size reported by
 * MainActivity.gameView, so the activity and the view must both exist before it is called.
 */
package app.assets;

import com.norlelix.crabball_2.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class GameLifecycle {

    public abstract void onResume() throws GameException;

    public abstract void onPause();

    public abstract void onDestroy() throws GameException;

    protected GameLifecycle() {

    }

    /**
     * Reads the whole jad.txt asset as UTF-8 and finds the first place where the key is followed
     * by ": ". It returns the text from there up to the next newline, with a trailing carriage
     * return dropped. For "Name: Crab\r\n" and key "Name" the result is "Crab". Returns null when
     * the key is absent or the asset cannot be read.
     */
    public static String readJadProperty(String key) {
        key = key + ": ";
        try (InputStream is = MainActivity.instance.getAssets().open("jad.txt")) {

            byte[] fileData = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int cnt = 1;

            while (cnt > 0) {
                cnt = is.read(fileData);

                if (cnt > 0) baos.write(fileData, 0, cnt);
            }

            String result = new String(baos.toByteArray(),"utf-8");

            int index = result.indexOf(key);
            if (index >= 0) {
                index += key.length();

                int endl = result.indexOf("\n", index);
                if (endl < 0) endl = result.length();

                // Trim carriage return (if there is one)
                if (result.charAt(endl - 1) == '\r') --endl;

                return result.substring(index, endl);
            }
        } catch (IOException e) {
        }
        return null;
    }
    
    /**
     * Starts with the largest folder whose width does not exceed the longer render side, then
     * tries each smaller folder until an open succeeds. Returns null if no folder has the asset.
     * With a 600x450 render, "480/" is tried first, then "320/". Below 320, "320/" is still tried.
     * A leading slash is dropped so the name joins the folder prefix.
     */
    public static InputStream openScaledAsset(String name) {
        if (name.startsWith("/"))
            name = name.substring(1);
        
        int[] widths = new int[] {320, 480, 800, 854};
        
        int width = Math.max(MainActivity.gameView.getRenderWidth(), MainActivity.gameView.getRenderHeight());
        
        int i = widths.length - 1;
        while (i > 0 && widths[i] > width) --i;
        
        String[] paths = new String[] {"320/", "480/", "800/", "854/"};
        
        while (i >= 0) {
            try {
                return MainActivity.instance.getAssets().open(paths[i] + name);
            } catch (Exception ex) {
                --i;
            }
        }
        return null;
    }
}
