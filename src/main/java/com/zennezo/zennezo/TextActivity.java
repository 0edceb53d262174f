/*
 * Shows one text field prefilled from the "existing" extra and hands its content back to the
 * caller in the "text" extra with RESULT_OK when the user presses the keyboard's done or Enter
 * action or the OK button.
 */
package com.zennezo.zennezo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class TextActivity extends Activity {
    private EditText textField;

    private void submitText() {
        Intent result = new Intent();
        // Sets RESULT_OK before finish(); leaving any other way returns no result, which the
        // caller sees as canceled.
        result.putExtra("com.zennezo.zennezo.text", textField.getText().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        textField = findViewById(R.id.text);
        textField.setText(getIntent().getStringExtra("com.zennezo.zennezo.existing"));
        // Puts the cursor after the prefilled text so typing continues at its end.
        textField.setSelection(textField.getText().length());


        textField.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers the Enter key, so both paths submit; returning true consumes the
            // action.
            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_NULL)) {
                submitText();
                return true;
            }
            return false;
        });
        findViewById(R.id.ok_button).setOnClickListener(v -> submitText());
    }

}
