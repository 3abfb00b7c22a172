/*
 * Holds a Bitmap decoded from the first size bytes of an array; decode is the only way to build
 * one, and bitmap is null when the bytes cannot be decoded.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Sprite {

    public Bitmap bitmap;
    
    private Sprite(final Bitmap source) {
        bitmap = source;
    }

    public static Sprite decode(final byte[] input, final int size) {
        return new Sprite(BitmapFactory.decodeByteArray(input, 0, size));
    }
}
