/*
 * Reuses CopyPopupDialog's two buttons and listeners and only replaces their texts. The parent's
 * onCreate must run first so the copy_text and copy_submit views exist.
 */
package com.ixravio.sqlite.contactapp.Utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixravio.sqlite.contactapp.R;

/**
 * The two-button popup shown when a save changed nothing: it offers to send the values again.
 */
public class SmsPopupDialog extends CopyPopupDialog {

    public SmsPopupDialog(Context context, View.OnClickListener onCancelClickListener, View.OnClickListener onSendAgainClickListener) {
        // Both listeners go to CopyPopupDialog unchanged, and this class adds no state of its own.
        super(context, onCancelClickListener, onSendAgainClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.copy_text)).setText("Nothing has changed. Send the settings again?");
        ((Button) findViewById(R.id.copy_submit)).setText("Send again");
    }
}
