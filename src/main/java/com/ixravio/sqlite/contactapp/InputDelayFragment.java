/*
 * Lets the user turn a contact's input delay on or off and sends the change to the contact's
 * device by SMS. The stored value is updated only after the device answers. onCreateView reads the
 * Contact from the arguments, sets the switch from it in init, and wires the save, cancel and back
 * controls. Saving with an unchanged switch offers a resend through SmsPopupDialog. A changed
 * switch, or a resend, sends a command with sendLongSMS, shows a loading popup and polls for a
 * reply on a background task. The contact and its database row change only when a reply containing
 * "DT IS" arrives in time.
 */
package com.ixravio.sqlite.contactapp;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.CheckmarkPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.Utils.Init;
import com.ixravio.sqlite.contactapp.Utils.LoadingPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.SmsPopupDialog;
import com.ixravio.sqlite.contactapp.models.Contact;

import java.util.ArrayList;

public class InputDelayFragment extends Fragment {
    private static final String TAG = "InputDelayFragment";

    SwitchCompat mInputDelayCheckBox;
    TextView mTitle;
    /**
     * Contact read from the arguments. When the arguments hold none it is null, init is skipped,
     * and the switch keeps its layout state.
     */
    Contact mContact;
    /**
     * Taken from the inflater so the background poll can pass it to Init.newestReply without
     * calling getContext() off the main thread.
     */
    Context mContext;
    /**
     * Set only while the resend popup re-clicks save, so that one onClick call takes the sending
     * branch even though the switch matches the stored value.
     */
    boolean resend;
    MainActivity mainActivity = new MainActivity();
    /**
     * Row id looked up on each save; -1 means the lookup returned no rows. The reply task reads it
     * later to update that row.
     */
    private int contactID;
    private CheckmarkPopupDialog checkmarkPopup;
    private SmsPopupDialog smsPopupDialog;
    /**
     * Used only to dismiss the loading popup 2300 ms after a confirmed reply.
     */
    private Handler handler = new Handler();
    /**
     * Shared by loading_popup, the polling loop and onPostExecute. The loop stops early once this
     * popup is no longer showing.
     */
    private LoadingPopupDialog loadingPopup;


    /**
     * An empty Bundle here means getArguments() is non-null and can be filled with the contact
     * before the fragment is added.
     */
    public InputDelayFragment() {
        setArguments(new Bundle());                 // initialize the arguments in the constructor
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input_delay, container, false);

        mTitle = view.findViewById(R.id.textContactToolbar);
        mInputDelayCheckBox = view.findViewById(R.id.inputDelayCheckBox);

        mContact = getContactFromBundle();
        mContext = inflater.getContext();

        // init runs after the views are found because it writes to mTitle and mInputDelayCheckBox.
        if(mContact != null){
            init();
        }

        /*
        ---------------------------- SAVE button ----------------------------
         */


        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //                Check if the content of the contact has been altered

                if(!resend && ((mInputDelayCheckBox.isChecked() && mContact.getInputDelay().equals("true")) ||
                        (!mInputDelayCheckBox.isChecked() && mContact.getInputDelay().equals("false")))
                ){

                    // Reached when no resend is running and the switch matches the stored text,
                    // for example stored "true" with the switch on. Any stored text other than
                    // "true" or "false" makes the condition false, so it is treated as a change
                    // and sent.
                    final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor cursor = databaseHelper.getContactID(mContact);
                    contactID = -1;

                    // The loop keeps the first column of the last row, so with several matching
                    // rows the last id wins. With no rows contactID stays -1 and no popup appears.
                    while (cursor.moveToNext()) {
                        contactID = cursor.getInt(0);
                    }
                    cursor.close();
                    if (contactID > -1) {
                        // Only the second listener acts; the first one does nothing.
                        smsPopupDialog = new SmsPopupDialog(getContext(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The re-click is a resend, so it takes the sending
                                        // branch; the stored value changes only on the reply.
                                        resend = true;
                                        saveButton.performClick();
                                        // performClick runs the save handler synchronously on this
                                        // thread, so resetting right after means later plain saves
                                        // compare against the stored value again.
                                        resend = false;

                                    }
                                });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                        smsPopupDialog.show();
                    }

                }

                else {

                    // Reached for a changed switch or for a resend of the current one.
                    final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor cursor = databaseHelper.getContactID(mContact);

                    contactID = -1;

                    while (cursor.moveToNext()) {
                        contactID = cursor.getInt(0);
                    }
                    cursor.close();

                    if (contactID > -1) {
                        // Without sending and reading SMS no reply can be waited for: ask, and send on the next save
                        if (!((MainActivity) getContext()).verifySmsPermissions()) {
                            return;
                        }
                        // Recorded before the send and passed to Init.newestReply as the time the
                        // command went out.
                        final long sentAt = System.currentTimeMillis();

                        //                         Send the new setting to the device


                        if(mInputDelayCheckBox.isChecked()){
                            // Checked sends "%#DT02" and unchecked sends "%#DT00". The contact
                            // and the database change only after a confirmed reply.
                            sendLongSMS(mContact.getPhonenumber(), "%#DT02");
                        }

                        else{
                            sendLongSMS(mContact.getPhonenumber(), "%#DT00");
                        }


                        // Shown after sending. The background loop treats a dismissed popup as the
                        // end of the wait.
                        loading_popup();

                        //                         Check constantly if a text was received.

                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(@NonNull Void... arg0) {

                                // An 8 s wait and then up to 20 checks 2 s apart give roughly 8 +
                                // 20 × 2 = 48 s before status stays false, plus the time each
                                // check takes.
                                boolean status = false;
                                SystemClock.sleep(8000); // sleep 8s before the first check

                                for (int i=0;i<20;i++) {   // check up to 20 times whether it was successful

                                    // A popup dismissed on the main thread makes this check end
                                    // the loop with status still false.
                                    if (loadingPopup.isShowing() == false) {
                                        break;
                                    }
                                    // The newest message is the reply when it came from the device
                                    // since the command went out.
                                    String reply = Init.newestReply(mContext, mContact.getPhonenumber(), sentAt);
                                    // Any reply containing "DT IS" counts, whatever value it
                                    // reports.
                                    if (reply.contains("DT IS")) {
                                        status = true;


                                        break;
                                    }
                                    SystemClock.sleep(2000);  // sleep 2s
                                }

                                return status;
                            }

                            // Runs on the main thread after polling ends. The switch is read again
                            // here, so the value stored is the switch state when the reply
                            // arrives.
                            protected void onPostExecute(Boolean result) {

                                if (result == true) {
                                    if(mInputDelayCheckBox.isChecked()){
                                        mContact.setInputDelay("true");
                                    }

                                    else{
                                        mContact.setInputDelay("false");
                                    }

                                    // The row is written before the isAdded check, so the change
                                    // is kept even when the screen has gone.
                                    databaseHelper.updateContact(mContact, contactID);
                                    // A screen that has gone (e.g. turned) shows nothing more
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Leaves this screen and shows the checkmark. The loading
                                    // popup stays up until handler dismisses it 2300 ms later.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    checkmarkPopup = new CheckmarkPopupDialog(getContext());
                                    checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                                    checkmarkPopup.show();
                                    checkmarkPopup.updateText("Input Delay\n Updated!");

                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            loadingPopup.dismiss();
                                        }
                                    }, 2300);
                                }

                                else {
                                    // A false result after the popup was already dismissed means
                                    // the wait was cut short, so no timeout message appears.
                                    if (loadingPopup.isShowing() && isAdded()) {
                                        Toast.makeText(getContext(), "You ran out of time. Check your or your device's signal", Toast.LENGTH_LONG).show();
                                        loadingPopup.dismiss();
                                    }
                                }

                            }
                        }.execute();

                    }

                    else {
                        // contactID is still -1: no row matched the contact, so nothing is sent.
                        Toast.makeText(getActivity(), "Database Error", Toast.LENGTH_SHORT).show();
                    }

                }



            }
        });

        /*
        ---------------------------- CANCEL button ----------------------------
         */

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {           // when cancel button is pressed

            @Override
            public void onClick(View v) {
                // Leaves without saving or sending anything.
                getActivity().getSupportFragmentManager().popBackStack();           // remove this fragment from the stack
            }
        });

        /*
        ---------------------------- BACK ARROW for navigating back ----------------------------
         */

        ImageView ivBackArrow = (ImageView) view.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /*
    ---------------------------- send SMS, split into parts if needed ----------------------------
     */

    public void sendLongSMS(String phoneNumber, String message){

        // getContext() must be a MainActivity. Without SEND_SMS nothing is sent and a permission
        // request is made instead; the caller checks it first and waits for no reply without it.
        if (((MainActivity)getContext()).checkPermission(Init.SEND_SMS)) {
            // divideMessage splits text longer than one SMS, and a short command stays one part.
            // No sent or delivery intents are passed, so only the reply poll shows whether the
            // command arrived.
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        }

        else{
            ((MainActivity)getContext()).verifyPermissions(Init.SEND_SMS);
        }

    }

    /*
    Set up the switch and the title from the contact
     */
    private void init(){


        //--------------------------------------- INPUT DELAY ---------------------------------------

        if(mContact.getInputDelay().equals("false")){
            // Only the exact text "false" turns the switch off. Any other stored text, including
            // "true", turns it on.
            mInputDelayCheckBox.setChecked(false);
        }
        else{
            mInputDelayCheckBox.setChecked(true);
        }

        mTitle.setText("Input Delay");

    }

    private void loading_popup(){
        // Stored in the field so the polling task and onPostExecute see and dismiss the same
        // instance. Each save replaces it.
        loadingPopup = new LoadingPopupDialog(getContext(), null);
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }

    /*
                ---------------------------- retrieve contact from bundle ----------------------------
             */

    private Contact getContactFromBundle(){
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());

        Bundle bundle =  this.getArguments();
        if(bundle != null){
            // The contact is stored under the key from R.string.contact, and a missing key gives
            // null.
            return bundle.getParcelable(getString(R.string.contact));


        }
        else{
            return null;
        }
    }
}
