/*
 * Wraps a MediaPlayer built from in-memory audio. fromBytes writes the bytes to a private file
 * whose extension follows the MIME hint, prepares a player from that path, then deletes the file.
 * It returns null if any step fails.
 */
package com.norlelix.crabball_2;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

public final class SoundPlayer {
    MediaPlayer player;

    private SoundPlayer(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    public static SoundPlayer fromBytes(byte[] data, String type_hint) {
        File temp_file = null;
        String extension = "tmp";
        // Unknown hints keep the tmp extension, and both amr hints map to amr, so each call writes
        // a file such as Sound.amr that a later call overwrites. type_hint must not be null, since
        // compareTo runs outside the try.
        if (type_hint.compareTo("audio/amr") == 0) {
            extension = "amr";
        }
        if (type_hint.compareTo("audio/mp3") == 0) {
            extension = "mp3";
        }
        if (type_hint.compareTo("audio/amr-wb") == 0) {
            extension = "amr";
        }
        if (type_hint.compareTo("audio/x-wav") == 0) {
            extension = "wav";
        }
        if (type_hint.compareTo("audio/midi") == 0) {
            extension = "mid";
        }
        String temp_filename = "Sound." + extension;
        SoundPlayer res = null;
        MediaPlayer mp = null;
        try {
            try (FileOutputStream fos = MainActivity.instance.openFileOutput(temp_filename, Context.MODE_PRIVATE)) {
                fos.write(data);
            }
            temp_file = MainActivity.instance.getFileStreamPath(temp_filename);
            mp = new MediaPlayer();
            mp.setDataSource(temp_file.getPath());
            mp.prepare();
            res = new SoundPlayer(mp);
            res.setLooping(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Releases a player that was created but failed to load, so only a prepared player is
            // ever returned.
            if (mp != null) {
                mp.release();
            }
        }
        if (temp_file != null) {
            temp_file.delete();
        }
        return res;
    }

    public final void setLooping(boolean looping) {
        try {
            this.player.setLooping(looping);
        } catch (Exception ex) {
        }
    }

    public final boolean isPlaying() {
        boolean res = false;
        try {
            res = this.player.isPlaying();
            return res;
        } catch (Exception e) {
            return res;
        }
    }
}
