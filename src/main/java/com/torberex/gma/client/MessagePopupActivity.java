/*
 * Popup activity that shows a message, with an optional title, taken from the intent that launched
 * it, and closes when its OK button is pressed. Callers put the text under the MESSAGE extra and
 * the title under TITLE; a long press on the message copies it to the clipboard. Because it
 * extends AbstractPopupActivity, it also finishes itself after five seconds in QA mode.
 */
package com.torberex.gma.client;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class MessagePopupActivity extends AbstractPopupActivity {

    /**
     * Intent extra keys read in onCreate; either may be left out.
     */
    public static final String TITLE   = "TITLE";
    public static final String MESSAGE    = "MESSAGE";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.v( "protected void onCreate(savedInstanceState='", savedInstanceState, "')" );

        setContentView(R.layout.gma_activity_message_popup);
        // Touches outside the window do not close it, so the OK button is the shown way to dismiss
        // it.
        setFinishOnTouchOutside(false);

        Button okButton  = (Button) findViewById(R.id.gmaMessagePopupOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v( "public void onClick(v='", v, "')" );
                finish();
            }
        });

        Intent intent = getIntent();
        // With no extras the layout's default text stays and no long-press copy handler is set.
        if( intent.getExtras() != null ) {

            if( intent.hasExtra( TITLE ) ) {
                setTitle( intent.getStringExtra( TITLE ) );
            }

            if( intent.hasExtra( MESSAGE )) {
                String message = intent.getStringExtra( MESSAGE );
                final TextView textView = (TextView) findViewById( R.id.gmaMessagePopupText );
                textView.setText( message );
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.v("public boolean onLongClick(v='", v, "')");
                        // The text is read from the view at the moment of the press, not from the
                        // intent string.
                        if (textView.getText() != null) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData
                                    .newPlainText("messageContent",
                                            textView.getText().toString());
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                            }
                        }
                        // Returning false leaves the long click marked as not consumed.
                        return false;
                    }
                });
            }
        }
    }
}
