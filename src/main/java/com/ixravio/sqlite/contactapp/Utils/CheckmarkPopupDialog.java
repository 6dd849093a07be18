/*
 * Shows a popup with an animated checkmark and a message, and closes itself 2.5 s after it is
 * created. Its views are built in onCreate, which runs on the first show(). So updateText works
 * only after show(); before that it logs an error and changes nothing.
 */
package com.ixravio.sqlite.contactapp.Utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravio.sqlite.contactapp.R;

public class CheckmarkPopupDialog extends Dialog {
    private static final String TAG = "CheckmarkPopupDialog";
    private Handler handler=new Handler();
    TextView updatedText;
    ImageView checkmark;

    public CheckmarkPopupDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_checkmark);

        checkmark = findViewById(R.id.checkmark);
        updatedText = findViewById(R.id.updated_text);

        // The checkmark's drawable must implement Animatable, or this cast fails.
        Animatable animatedCheckmark = (Animatable) checkmark.getDrawable();
        animatedCheckmark.start();
        handler.postDelayed(new Runnable(){ @Override public void run(){ dismiss(); } }, 2500);
        // Back press or a touch outside can close it before the timer does.
        setCancelable(true);
    }

    public void updateText(String text){
        if (updatedText != null) {
            updatedText.setText(text);
        } else {
            Log.e(TAG, "TextView updated_text is null.");
        }
    }
}
