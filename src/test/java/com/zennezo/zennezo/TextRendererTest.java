/*
 * Renders one sentence through TextRenderer and checks the label bitmap. A plain label is an
 * ALPHA_8 bitmap of exactly its reported size. A narrower wrap limit makes it taller. An outline
 * and scale turn it into an ARGB_8888 bitmap grown by both, and empty text still gives at least a
 * 1x1 bitmap. Character positions are checked as running advances whose last entry sets the label
 * width.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics measure real glyphs, so text wraps; the legacy mode never breaks a line.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {
    private static final String TEXT = "Hello world again";

    @Test
    public void labelsWrapAtMaxWidthAndGrowWithOutlineAndScale() {
        TextRenderer.RawLabel plain = TextRenderer.getBitmap(TEXT, 20, 1000, 1, 0);
        assertEquals(Bitmap.Config.ALPHA_8, plain.bitmap.getConfig());
        assertEquals(plain.w, plain.bitmap.getWidth());
        assertEquals(plain.h, plain.bitmap.getHeight());

        // Half the unwrapped width forces at least one line break, so the wrapped label must be
        // taller and no wider than the limit.
        int max = plain.w / 2;
        TextRenderer.RawLabel wrapped = TextRenderer.getBitmap(TEXT, 20, max, 1, 0);
        assertTrue(wrapped.h > plain.h);
        assertTrue(wrapped.w > 1 && wrapped.w <= max);

        TextRenderer.RawLabel outlined = TextRenderer.getBitmap(TEXT, 20, 1000, 2, 2);
        assertEquals(Bitmap.Config.ARGB_8888, outlined.bitmap.getConfig());
        // A margin of 2 on each side adds 4, then the factor of 2 doubles the result, so a plain
        // label 100 wide would give a bitmap 208 wide.
        assertEquals((plain.w + 2 * 2) * 2, outlined.bitmap.getWidth());
        assertEquals((plain.h + 2 * 2) * 2, outlined.bitmap.getHeight());

        Bitmap empty = TextRenderer.getBitmap("", 20, 1000, 1, 0).bitmap;
        assertTrue(empty.getWidth() >= 1 && empty.getHeight() >= 1);
    }

    @Test
    public void characterPositionsAreRunningWidths() {
        float[] positions = TextRenderer.getCharacterPositions("ab", 20);
        assertEquals(2, positions.length);
        assertTrue(0 < positions[0] && positions[0] < positions[1]);
        // The label's width is the advance of "ab" rounded up with a margin.
        assertEquals(TextRenderer.getBitmap("ab", 20, 1000, 1, 0).w, (int) (positions[1] + 1.5f));
        assertEquals(0, TextRenderer.getCharacterPositions("", 20).length);
    }
}
