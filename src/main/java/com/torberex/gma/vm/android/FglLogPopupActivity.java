/*
 * Shows a popup with standard-error text passed in the launching intent under STDERR_MESSAGE.
 * onCreate loads the layout and wires the OK button to close the popup. It then fills the text
 * view from the extra and lets a long press copy that text to the clipboard, followed by a
 * Boast.showText call with the error_copied string.
 */
package com.torberex.gma.vm.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;

public class FglLogPopupActivity extends AbstractPopupActivity {

    /**
     * Intent extra key; its value is read as a String and put into the text view unchanged.
     */
    public static final String STDERR_MESSAGE = "STDERR_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        setContentView(R.layout.gma_activity_fgl_log_popup);
        // Touches outside the window do not dismiss the popup; the OK button's handler calls
        // finish() instead.
        setFinishOnTouchOutside(false);

        final Button okButton = (Button) findViewById(R.id.gmaFglLogPopupOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");
                finish();
            }
        });

        final Intent intent = getIntent();
        // Without extras, or without STDERR_MESSAGE, the text view keeps its layout content and no
        // long-press copy is attached.
        if (intent.getExtras() != null) {

            if (intent.hasExtra(STDERR_MESSAGE)) {
                final String stdErrContent = intent.getStringExtra(STDERR_MESSAGE);
                final TextView stdErrTextView = (TextView) findViewById(R.id.gmaFglLogPopupText);
                stdErrTextView.setText(stdErrContent);
                // long click copies the error text to the clipboard
                stdErrTextView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        Log.v("public boolean onLongClick(v='", v, "')");
                        if (stdErrTextView.getText() != null) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("errorContent",
                                    stdErrTextView.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            Boast.showText(FglLogPopupActivity.this, R.string.error_copied, Toast.LENGTH_LONG);
                        }
                        // Returning false leaves the long click unconsumed, so Android may still
                        // run its default long-press handling after the copy.
                        return false;
                    }
                });
            }
        }
    }
}
