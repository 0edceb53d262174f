/*
 * Shows a screen whose text view displays the bundled asset readme_android.html rendered as HTML,
 * with the action bar's up button enabled.
 */
package com.zennezo.zennezo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.io.InputStream;
import java.util.Scanner;

public class ReadmeActivity extends Activity {
    /**
     * The \A delimiter matches only the start of input, so next() returns the whole stream as one
     * token, and an empty stream gives "".
     */
    static String readStream(final InputStream is) {
        try(final Scanner s = new Scanner(is, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.readmeLayoutId);

        final TextView readme = findViewById(ViewIds.textViewId);

        try (final InputStream in = getAssets().open("readme_android.html")) {
            // FROM_HTML_MODE_LEGACY exists from API 24 (N) onward; older versions use the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                readme.setText(Html.fromHtml(readStream(in), Html.FROM_HTML_MODE_LEGACY));
            else
                readme.setText(Html.fromHtml(readStream(in)));
        } catch (Throwable ex) {
            // A missing asset or a read error is only logged, and the text view keeps whatever it
            // showed before.
            Log.e("ZennezoReadme", ex.getMessage(), ex);
        }

        final ActionBar actionBar = getActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
