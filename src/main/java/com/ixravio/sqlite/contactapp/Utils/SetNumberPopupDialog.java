package com.ixravio.sqlite.contactapp.Utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixravio.sqlite.contactapp.R;

/**
 * The two-button popup that says which numbers must be set, and offers to set them.
 * setMessage must be called before show().
 */
public class SetNumberPopupDialog extends CopyPopupDialog {
    private String message;

    public SetNumberPopupDialog(Context context, View.OnClickListener onCancelClickListener, View.OnClickListener onSetClickListener) {
        super(context, onCancelClickListener, onSetClickListener);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.copy_text)).setText(message);
        ((Button) findViewById(R.id.copy_submit)).setText("Set");
    }
}
