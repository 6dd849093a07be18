/*
 * Lets the user choose how alarms are received from a contact's device (SMS, call or both), and
 * checks that choice with the device over SMS before storing it. onCreateView reads the contact
 * from the arguments and sets the switches through init. When the choice matches what is stored,
 * save offers a resend popup. Otherwise it sends a code with sendLongSMS, shows a loading popup
 * and polls in the background for the device's report. Only a matching report writes the choice to
 * the database and closes the screen, and these steps share sms_or_call, contactID, resend and
 * loadingPopup.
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.CheckmarkPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.Utils.Init;
import com.ixravio.sqlite.contactapp.Utils.LoadingPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.SmsPopupDialog;
import com.ixravio.sqlite.contactapp.models.Contact;

import java.util.ArrayList;

public class SmsOrCallFragment extends Fragment {
    private static final String TAG = "SmsOrCallFragment";
    TextView mTitle;
    SwitchCompat mCheckBoxSMS;
    SwitchCompat mCheckBoxCall;
    Contact mContact;
    Context mContext;
    /**
     * True only while the resend popup re-clicks save, so that click skips the unchanged-choice
     * branch and sends the code again.
     */
    boolean resend;

    MainActivity mainActivity = new MainActivity();
    /**
     * Used only to delay closing the loading popup after a confirmed change.
     */
    private Handler handler = new Handler();
    private LoadingPopupDialog loadingPopup;
    /**
     * Row id found for mContact on the latest save click; -1 when the lookup returned no rows.
     */
    private int contactID;
    private CheckmarkPopupDialog checkmarkPopup;
    private SmsPopupDialog smsPopupDialog;
    /**
     * Built from the switches on each save as "sms", "call" or "smscall". It is a field because
     * the background poll and onPostExecute read it after the click handler has returned.
     */
    String sms_or_call = "";
    /**
     * Written by init from the stored value; sms and call are only ever set to true there.
     */
    public String SMSorCall = "";
    public boolean sms = false;
    public boolean call = false;

    public SmsOrCallFragment(){
        super();
        // Starting with an empty Bundle keeps getArguments non-null unless it is replaced;
        // getContactFromBundle then returns null when no contact was put in it.
        setArguments(new Bundle());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_or_call, container, false);
        mCheckBoxSMS = (SwitchCompat) view.findViewById(R.id.checkBoxSMS);
        mCheckBoxCall = (SwitchCompat) view.findViewById(R.id.checkBoxCall);
        mTitle = (TextView) view.findViewById(R.id.textContactToolbar);

        mContact = getContactFromBundle();
        // Kept for the background poll, which runs off the UI thread.
        mContext = inflater.getContext();

        // Without a contact the switches keep their layout defaults and the title is not set.
        if(mContact != null){
            init();
        }



        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If neither switch is on, sms_or_call keeps its previous value, but the next
                // check stops with a toast before that value is used.
                if(mCheckBoxCall.isChecked() && mCheckBoxSMS.isChecked())
                    sms_or_call = "smscall";
                else if(mCheckBoxSMS.isChecked())
                    sms_or_call = "sms";
                else if(mCheckBoxCall.isChecked())
                    sms_or_call = "call";

                if(!mCheckBoxSMS.isChecked() && !mCheckBoxCall.isChecked())
                    Toast.makeText(getActivity(), "You must choose one alarm receiving option(SMS/CALL)", Toast.LENGTH_SHORT).show();
                else if(!resend && sms_or_call.equals(mContact.getSMSOrCall())){
                    // Same choice as stored: look up the row id, where the last row wins and no
                    // row leaves -1, then offer the resend popup instead of sending.
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor cursor = databaseHelper.getContactID(mContact);
                    contactID = -1;
                    while(cursor.moveToNext()) {
                        contactID = cursor.getInt(0);
                    }
                    cursor.close();
                    if (contactID > -1) {
                        // The first listener does nothing; the second re-clicks save as a resend.
                        smsPopupDialog = new SmsPopupDialog(getContext(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The re-click is a resend, so it takes the sending branch; the
                                // stored value changes only on the report.
                                resend = true;
                                saveButton.performClick();
                                resend = false;
                            }
                        });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                        smsPopupDialog.show();
                    }
                }
                else {
                    // Changed choice, or a resend: look up the row id the same way. This helper is
                    // final because onPostExecute reuses it to store the result.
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
                        // Taken before the code goes out and passed to every poll.
                        final long sentAt = System.currentTimeMillis();

                        // One code per combination: SMS only sends %#M1, call only sends %#M2, and
                        // both send %#M3.
                        if (mCheckBoxSMS.isChecked() && !mCheckBoxCall.isChecked())
                            sendLongSMS(mContact.getPhonenumber(), "%#M1");
                        else if (!mCheckBoxSMS.isChecked() && mCheckBoxCall.isChecked())
                            sendLongSMS(mContact.getPhonenumber(), "%#M2");
                        else if(mCheckBoxSMS.isChecked() && mCheckBoxCall.isChecked())
                            sendLongSMS(mContact.getPhonenumber(), "%#M3");


                        // The popup also acts as the cancel signal: once it is no longer showing,
                        // the poll stops and onPostExecute shows nothing.
                        loading_popup();

                        new AsyncTask<Void, Void, Boolean>() {  //Waits for the device's report reply to the sent message
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                // Runs on a separate thread and polls the SMS provider for the report
                                SystemClock.sleep(8000);
                                // Timing is 8 s first, then up to 30 queries 2 s apart, so the
                                // wait gives up after about 68 s.
                                for (int i = 0; i < 30; i++) {
                                    if (!loadingPopup.isShowing()) return false;

                                    // Each pass runs a fresh query and looks only at the first row
                                    // returned: the device's report of the sent code, since it went out.
                                    String report = Init.newestReply(mContext, mContact.getPhonenumber(), sentAt);

                                    // && binds tighter than ||, so each pair is one test: the
                                    // reply must carry the report text for the chosen combination.
                                    // Example: with sms_or_call "call", a reply holding only "Only
                                    // SMS Report" does not match and polling goes on.
                                    if (sms_or_call.equals("sms") && report.contains("Only SMS Report") || sms_or_call.equals("call") && report.contains("Only Phone calling Report") || sms_or_call.equals("smscall") && report.contains("SMS and Phone calling Report"))
                                        return true;

                                    SystemClock.sleep(2000);
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Method executes on UI thread!! That means that it is free to update the UI with the result!
                                if (result) {
                                    // The choice is stored before isAdded is checked, so a
                                    // confirmed change is saved even if the screen has gone.
                                    mContact.setSMSorCall(sms_or_call);
                                    databaseHelper.updateContact(mContact, contactID);
                                    // A screen that has gone (e.g. turned) shows nothing more
                                    if (!isAdded()) return;

                                    getActivity().getSupportFragmentManager().popBackStack();

                                    // show() must come before updateText, because the dialog's
                                    // text view only exists after the onCreate that show triggers.
                                    checkmarkPopup = new CheckmarkPopupDialog(getContext());
                                    checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                                    checkmarkPopup.show();
                                    checkmarkPopup.updateText("Alarm Type\n Updated!");
                                    // The loading popup closes 2.3 s later; the checkmark closes
                                    // itself after 2.5 s.
                                    handler.postDelayed(new Runnable(){ @Override public void run(){ loadingPopup.dismiss(); } }, 2300);
                                }else {
                                    // Nothing is shown if the user already closed the popup or the
                                    // fragment has left.
                                    if(loadingPopup.isShowing() && isAdded()) {
                                        Toast.makeText(getContext(), "You ran out of time. Check your or your device's signal", Toast.LENGTH_LONG).show();
                                        loadingPopup.dismiss();
                                    }
                                }
                            }
                        }.execute();
                    } else {
                        // No row matched mContact, so nothing was sent.
                        Toast.makeText(getActivity(), "Database Error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Cancel and the back arrow both leave by popping the back stack, without saving.
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });



        ImageView ivBackArrow = (ImageView) view.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        return view;
    }

    /**
     * Splits the message with divideMessage and sends the parts with no sent or delivery intents,
     * so the outcome is known only from the device's reply. Without SEND_SMS it asks for the
     * permission and sends nothing.
     */
    public void sendLongSMS(String phoneNumber, String message)
    {
        if (((MainActivity)getContext()).checkPermission(Init.SEND_SMS)) {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        } else {
            ((MainActivity)getContext()).verifyPermissions(Init.SEND_SMS);
        }
    }



    /**
     * Sets the switches by substring, so "smscall" checks both. Null or empty leaves both off.
     */
    private void init(){
        SMSorCall = mContact.getSMSOrCall();

        // Both switches are cleared first, so a second run reflects only the current value.
        mCheckBoxSMS.setChecked(false);
        mCheckBoxCall.setChecked(false);


        if(SMSorCall != null && SMSorCall.contains("sms")){
            mCheckBoxSMS.setChecked(true);
            sms = true;
        }

        if(SMSorCall != null && SMSorCall.contains("call")) {
            mCheckBoxCall.setChecked(true);
            call = true;
        }

        mTitle.setText("Alarm Type");
    }


    private void loading_popup(){
        // Each save creates a new popup; the field points to the latest one, which the poll and
        // onPostExecute check.
        loadingPopup = new LoadingPopupDialog(getContext(), null);
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }


    /**
     * retrieve Contact
     */
    private Contact getContactFromBundle(){
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());

        // The key comes from the contact string resource; returns null when the arguments hold no
        // Parcelable under it.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getParcelable(getString(R.string.contact));
        }else{
            return null;
        }
    }
}
