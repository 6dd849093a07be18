/*
 * Confirmation popup with cancel and copy buttons whose actions come from the caller. Each button
 * runs its listener if one was given, then closes the popup; with a null listener the button only
 * closes it.
 */
package com.ixravio.sqlite.contactapp.Utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixravio.sqlite.contactapp.R;

public class CopyPopupDialog extends Dialog {
    private View.OnClickListener onCancelClickListener;
    private View.OnClickListener onCopyClickListener;

    public CopyPopupDialog(Context context, View.OnClickListener onCancelClickListener, View.OnClickListener onCopyClickListener) {
        super(context);
        this.onCancelClickListener = onCancelClickListener;
        this.onCopyClickListener = onCopyClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_window_copy);
        Button btnCancel = (Button) findViewById(R.id.copy_cancel);
        Button btnCopy = (Button) findViewById(R.id.copy_submit);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's action runs before dismiss.
                if(onCancelClickListener != null){
                    onCancelClickListener.onClick(v);
                }
                dismiss();
            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onCopyClickListener != null){
                    onCopyClickListener.onClick(v);
                }
                dismiss();
            }
        });
        // Back press and outside touches are ignored, so only the two buttons close it.
        setCancelable(false);
    }

}
