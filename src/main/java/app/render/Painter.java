/*
 * Wraps an Android Canvas with an anchor-based drawing API. Callers pass a point and anchor bits,
 * and the image methods shift the point so that the bitmap's top-left lands where the anchor asks.
 * The paint is anti-aliased and bitmap-filtered, and it copies its typeface and size from the
 * shared TextMetrics instance. The canvas field is public, so GameView can point one Painter at
 * each frame's canvas. The clip getters and setters let drawImageTransformed save, narrow and
 * restore the clip around a partial draw.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;

public final class Painter {

    public Canvas canvas;
    
    public Paint paint;

    public Painter(Canvas canvas) {
        this.canvas = canvas;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        TextMetrics metrics = TextMetrics.instance();
        paint.setTypeface(metrics.paint.getTypeface());
        paint.setTextSize(metrics.paint.getTextSize());
    }

    public final int getClipLeft() {
        return canvas.getClipBounds().left;
    }

    /**
     * Always forces full alpha, so callers pass 0xRRGGBB, and any alpha bits they give are
     * replaced.
     */
    public final void setColor(int rgb) {
        paint.setColor(0xff000000 | rgb);
    }

    public final void clipRect(int x, int y, int width, int height) {
        canvas.clipRect(x, y, x + width, y + height);
    }

    /**
     * Checks right, then horizontal center, then bottom, then vertical center; with none of these
     * set, the point is the top-left. A 40x20 image drawn at (100,50) with anchor 1|32 lands at
     * (80,30).
     */
    public final void drawImageAligned(Sprite source, int x, int y, int anchor) {
        // anchor bits: 1 horizontal center, 2 vertical center, 4 left, 8 right, 16 top, 32 bottom
        if ((anchor & 8) != 0) {

            x -= source.bitmap.getWidth();

            anchor = (anchor & (~8)) | 4;
        }

        if ((anchor & 1) != 0) {

            x -= source.bitmap.getWidth() / 2;

            anchor = (anchor & (~1)) | 4;
        }

        if ((anchor & 0x20) != 0) {

            y -= source.bitmap.getHeight();

            anchor = (anchor & (~0x20)) | 0x10;
        }

        if ((anchor & 2) != 0) {

            y -= source.bitmap.getHeight() / 2;

        }
        
        

        canvas.drawBitmap(source.bitmap, x, y, null);
    }

    /**
     * Replaces the current clip with this rectangle instead of intersecting with it, which is how
     * a saved clip is restored.
     */
    public final void replaceClip(int x, int y, int width, int height) {
        canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
    }

    public final int getClipWidth() {
        return canvas.getClipBounds().width();
    }

    public final void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public final int getClipHeight() {
        return canvas.getClipBounds().height();
    }

    public final int getClipTop() {
        return canvas.getClipBounds().top;
    }

    /**
     * Draws only the top-left spriteWidth x spriteHeight region of the bitmap. Anchoring works as
     * in drawImageAligned, but with the given size instead of the bitmap's. Nothing is drawn when
     * either size is zero or negative.
     */
    public final void drawImageTransformed(Sprite source, int spriteWidth, int spriteHeight, int transform, int x, int y, int anchor) {
        if (spriteWidth > 0 && spriteHeight > 0) {

            if ((anchor & 8) != 0) {

                x -= spriteWidth;

                anchor = (anchor & (~8)) | 4;
            }

            if ((anchor & 1) != 0) {

                x -= spriteWidth / 2;

                anchor = (anchor & (~1)) | 4;
            }

            if ((anchor & 0x20) != 0) {

                y -= spriteHeight;

                anchor = (anchor & (~0x20)) | 0x10;
            }

            if ((anchor & 2) != 0) {

                y -= spriteHeight / 2;

            }
            

            // Builds a matrix for non-zero codes: 1, 2, 4 and 7 mirror horizontally first, then 5
            // and 7 rotate 90 degrees, 1 and 3 rotate 180, and 4 and 6 rotate 270. Code 2 only
            // mirrors. The region is copied into a new bitmap through that matrix and drawn at the
            // anchored point.
            if (transform != 0) {

                Matrix matrix = new Matrix();

                // mirrored transforms
                if (transform == 2 || transform == 7 || transform == 1 || transform == 4)
                    matrix.setScale(-1, 1);

                int deg = 0;

                if (transform == 5 || transform == 7)
                    deg = 90;

                if (transform == 3 || transform == 1)
                    deg = 180;

                if (transform == 6 || transform == 4)
                    deg = 270;

                if (deg != 0)
                    matrix.postRotate(deg);

                Bitmap temp = Bitmap.createBitmap(source.bitmap, 0, 0, spriteWidth, spriteHeight, matrix, false);

                canvas.drawBitmap(temp, x, y, null);
            } else {
                // Saves the clip and narrows it to the sprite rectangle, so only that region of
                // the whole bitmap shows. The bitmap is drawn with anchor 20 (left and top)
                // because x and y are already adjusted, and then the saved clip is restored with
                // replaceClip.
                int leftBackup = this.getClipLeft();
                int topBackup = this.getClipTop();
                int widthBackup = this.getClipWidth();
                int heightBackup = this.getClipHeight();

                this.clipRect(x, y, spriteWidth, spriteHeight);
                this.drawImageAligned(source, x, y, 20);

                this.replaceClip(leftBackup, topBackup, widthBackup, heightBackup);
            }
        }
    }
}
