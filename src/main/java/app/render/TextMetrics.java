/*
 * Single shared holder of a Paint set to the bold default typeface at text size 10. Painter copies
 * its typeface and size, and getTextSize reports the size truncated to an int.
 */
package app.render;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextMetrics {
    
    private static final TextMetrics instance = new TextMetrics();
    
    private int lastWidth = 0;
    private int scaleStep = 1;
    private int lastHeight = 0;
    Paint paint = new Paint();
    
    public static TextMetrics instance() {
        return instance;
    }

    private TextMetrics() {
        Typeface face = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        paint.setTypeface(face);
        
        paint.setTextSize(10);
    }

    public final int getTextSize() {
        return (int) paint.getTextSize();
    }
}
