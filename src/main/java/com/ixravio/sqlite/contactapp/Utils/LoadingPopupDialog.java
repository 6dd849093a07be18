package com.ixravio.sqlite.contactapp.Utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixravio.sqlite.contactapp.R;

/**
 * A spinner shown while a screen waits for the device's reply. The user can close it with its
 * button, back or a touch outside; a screen's polling stops once it no longer shows.
 */
public class LoadingPopupDialog extends Dialog {
    private View.OnClickListener onCancelClickListener;

    public LoadingPopupDialog(Context context, View.OnClickListener onCancelClickListener) {
        super(context);
        this.onCancelClickListener = onCancelClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_loading);
        findViewById(R.id.loading_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onCancelClickListener != null){
                    onCancelClickListener.onClick(v);
                }
                dismiss();
            }
        });
        setCancelable(true);
    }
}
