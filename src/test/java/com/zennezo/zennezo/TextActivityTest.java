/*
 * Checks under Robolectric that the text screen opens with the text from its existing extra and
 * the cursor at its end. It also checks that the OK button and the keyboard's Done action both
 * finish the screen with RESULT_OK and the field's text.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {
    /**
     * Shared by both closing paths: the activity must be finishing, the result must be RESULT_OK,
     * and the typed text must come back under the text extra.
     */
    private static void assertResult(Activity a, String text) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(text, shadowOf(a).getResultIntent().getStringExtra("com.zennezo.zennezo.text"));
    }

    @Test
    public void typedTextIsReturnedOnOkOrDone() {
        Intent intent = new Intent().putExtra("com.zennezo.zennezo.existing", "abc");
        TextActivity a = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        EditText field = a.findViewById(R.id.text);
        assertEquals("abc", field.getText().toString());
        // A selection start of 3 puts the cursor at the end of abc, so typing carries on after the
        // existing text.
        assertEquals(3, field.getSelectionStart());
        field.append("d");
        a.findViewById(R.id.ok_button).performClick();
        assertResult(a, "abcd");

        a = Robolectric.buildActivity(TextActivity.class, new Intent()).setup().get();
        field = a.findViewById(R.id.text);
        assertEquals("", field.getText().toString());
        field.setText("xy");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertResult(a, "xy");
    }
}
