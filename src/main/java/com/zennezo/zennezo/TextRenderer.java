/*
 * Draws text into bitmaps and measures it, using one shared TextPaint that each call resizes.
 * getBitmap lays out the text with StaticLayout, wrapping at maxWidth, and draws it into a bitmap
 * that may be outlined and scaled. It returns a RawLabel holding the bitmap plus offsets and sizes
 * in unscaled units. getCharacterPositions returns cumulative advance widths.
 */
package com.zennezo.zennezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public class TextRenderer {
    public static class RawLabel {
        public Bitmap bitmap; // Bitmap representing this text object
        public float x, y; // Left/top of the first line
        public int w, h; // Width and height of the laid-out text
        public float baseline; // Baseline of the first line
    }

    /**
     * Shared and changed by every call, so the size is set on each use; getBitmap sets the style
     * back to FILL and the color back to white after it draws an outline.
     */
    private static TextPaint paint = null;
    private static TextPaint getPaintForSize(float textSize) {
        if (paint == null) {
            paint = new TextPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT);
        }

        paint.setTextSize(textSize);
        return paint;
    }

    public static RawLabel getBitmap(String text, final float textSize, int maxWidth, final int scale, final float outlineWidth) {
        final TextPaint paint = getPaintForSize(textSize);
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Adds a margin and truncates, so a measured 40.2 becomes 41; a smaller maxWidth wraps the
        // text onto more lines.
        final int boundsWidth = (int) (paint.measureText(text) + 1.5f);
        final int clampedWidth = Math.min(boundsWidth, maxWidth);
        final StaticLayout sl = StaticLayout.Builder.obtain(text, 0, text.length(), paint, clampedWidth).build();
        // Kept at least 1 because createBitmap rejects zero sizes.
        int bitmapWidth = Math.max(sl.getWidth(), 1);
        int bitmapHeight = Math.max(sl.getHeight(), 1);

        boolean outlined = outlineWidth > 0.5f;
        if (outlined) {
            // The outline adds outlineWidth on each side before scaling, so a 41x20 layout with
            // outline 2 and scale 2 becomes 90x48.
            bitmapWidth = (int) (bitmapWidth + 2 * outlineWidth);
            bitmapHeight = (int) (bitmapHeight + 2 * outlineWidth);
        }

        bitmapWidth *= scale;
        bitmapHeight *= scale;

        final Bitmap bitmap;

        try {
            // An outline needs two colors, translucent black under white, so it uses ARGB_8888;
            // plain text needs only coverage, so it uses ALPHA_8.
            if (outlined)
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            else bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);

            final Canvas canvas = new Canvas(bitmap);

            // Scaling comes first, so the translation and all drawing use unscaled layout units.
            canvas.scale(scale, scale);
            canvas.translate(outlineWidth, outlineWidth);

            if (outlined) {
                paint.setStrokeWidth(outlineWidth);
                paint.setColor(Color.argb(160, 0, 0, 0));
                paint.setStyle(Paint.Style.STROKE);
                sl.draw(canvas);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
            }

            sl.draw(canvas);
            canvas.setBitmap(null);

            final RawLabel label = new RawLabel();
            label.bitmap = bitmap;
            // x and y give the text origin inside the bitmap, including the outline margin; w and
            // h are layout sizes without the outline or the scale.
            label.x = outlineWidth - sl.getLineLeft(0);
            label.y = outlineWidth - sl.getTopPadding();
            label.baseline = sl.getLineBaseline(0) + sl.getTopPadding();
            label.h = sl.getHeight();

            final int lineCount = sl.getLineCount();

            // Multi-line text reports its widest line from getLineMax, with a minimum of 1,
            // instead of the wrap width.
            if (lineCount == 1)
                label.w = sl.getWidth();
            else {
                label.w = 1;
                for (int line = 0; line < lineCount; line++)
                    label.w = (int)Math.max(label.w, sl.getLineMax(line));
            }

            return label;
        } catch (Exception ex) {
            Log.e("TextRenderer", ex.getMessage(), ex);
            return null;
        }
    }

    public static float[] getCharacterPositions(String text, float textSize) {
        final Paint paint = getPaintForSize(textSize);
        final float[] result = new float[text.length()];

        for (int i = 0; i < text.length(); i++)
            result[i] = paint.measureText(text, 0, 1 + i);

        return result;
    }
}
