/*
 * Lets the user enter up to three phone numbers, each with a country code, for the contact passed
 * in the fragment arguments, and sends them by SMS to that contact's own phone number. On save,
 * the numbers are joined into one text starting with "@#" and sent, and a loading popup is shown.
 * A background task then polls the newest SMS from that number until a "TEL OK" reply arrives, the
 * popup is dismissed or time runs out. Only after that reply are the numbers written to the
 * contact and the database, in a "+code number" form with a space. init later splits that stored
 * form back into the pickers and fields.
 */
package com.ixravio.sqlite.contactapp;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.CheckmarkPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.Utils.Init;
import com.ixravio.sqlite.contactapp.Utils.LoadingPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.SmsPopupDialog;
import com.ixravio.sqlite.contactapp.models.Contact;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;

public class SmsNumbersFragment extends Fragment {
    private static final String TAG = "SmsNumbersFragment";

    MainActivity mainActivity = new MainActivity();
    private CheckmarkPopupDialog checkmarkPopup;
    private LoadingPopupDialog loadingPopup;
    private SmsPopupDialog smsPopupDialog;
    /**
     * Row id found by the lookup in each save branch, with -1 meaning no row matched;
     * onPostExecute reads it later to update that row.
     */
    private int contactID;

    //widgets
    private EditText mUsersPhoneSms1, mUsersPhoneSms2, mUsersPhoneSms3;
    private TextView mTitle;
    private CountryCodePicker mCoutryCodeNum1, mCoutryCodeNum2, mCoutryCodeNum3;

    // Vars
    private Contact mContact;
    private Context mContext;
    /**
     * True only while the popup's confirm listener runs its synchronous performClick, so that
     * nested click skips the unchanged-numbers branch.
     */
    private boolean resend;
    private Handler handler = new Handler();
    /**
     * Stored form of each number ("+code number"), reset on every save click and read by
     * onPostExecute once the reply comes, so a later click replaces what an earlier wait would
     * store.
     */
    private String usersPhoneDb1, usersPhoneDb2, usersPhoneDb3;

    /**
     * Starts with an empty Bundle so getArguments is never null and a caller can put the contact
     * into it before the fragment is shown.
     */
    public SmsNumbersFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_numbers, container, false);
        mTitle = (TextView) view.findViewById(R.id.textContactToolbar);
        mUsersPhoneSms1 = (EditText) view.findViewById(R.id.usersPhoneSms1);
        mUsersPhoneSms2 = (EditText) view.findViewById(R.id.usersPhoneSms2);
        mUsersPhoneSms3 = (EditText) view.findViewById(R.id.usersPhoneSms3);
        mCoutryCodeNum1 = (CountryCodePicker) view.findViewById(R.id.countryCodeSMSNum1);
        mCoutryCodeNum2 = (CountryCodePicker) view.findViewById(R.id.countryCodeSMSNum2);
        mCoutryCodeNum3 = (CountryCodePicker) view.findViewById(R.id.countryCodeSMSNum3);

        // When no contact is found, init is skipped and the widgets keep their layout defaults.
        mContact = getContactFromBundle();
        mContext = inflater.getContext();
        if (mContact != null) {
            init(); // This sets default text to all the widgets declared
        }

        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usersPhone1 = "";
                String usersPhone2 = "";
                String usersPhone3 = "";
                usersPhoneDb1 = "";
                usersPhoneDb2 = "";
                usersPhoneDb3 = "";
                // With code 44 and text 7700, the sent form is "+447700" and the stored form "+44
                // 7700"; an empty field leaves both as "".
                if (mUsersPhoneSms1.getText().toString().length() > 0) {
                    usersPhone1 = "+"+mCoutryCodeNum1.getSelectedCountryCode() +mUsersPhoneSms1.getText().toString();
                    usersPhoneDb1 = "+"+mCoutryCodeNum1.getSelectedCountryCode() + " " + mUsersPhoneSms1.getText().toString();
                }
                if (mUsersPhoneSms2.getText().toString().length() > 0) {
                    usersPhone2 = "+" +mCoutryCodeNum2.getSelectedCountryCode() + mUsersPhoneSms2.getText().toString();
                    usersPhoneDb2 = "+" + mCoutryCodeNum2.getSelectedCountryCode() + " " + mUsersPhoneSms2.getText().toString();
                }
                if (mUsersPhoneSms3.getText().toString().length() > 0) {
                    usersPhone3 = "+" + mCoutryCodeNum3.getSelectedCountryCode() + mUsersPhoneSms3.getText().toString();
                    usersPhoneDb3 = "+" + mCoutryCodeNum3.getSelectedCountryCode() + " " + mUsersPhoneSms3.getText().toString();
                }

                if(TextUtils.isEmpty(usersPhone1)){ // At user has to give at least one number an user phone.
                    Toast.makeText(getActivity(), "Fill in the required field", Toast.LENGTH_SHORT).show();
                }
                // This is if the user phone numbers haven't change
                else if(!resend && usersPhoneDb1.equals(mContact.getUsersPhoneSms1()) && usersPhoneDb2.equals(mContact.getUsersPhoneSms2()) && usersPhoneDb3.equals(mContact.getUsersPhoneSms3())){
                    // Get ContactID
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // Any matching rows are walked and the last row's first column wins; with no
                    // rows contactID stays -1 and nothing more happens on this click.
                    Cursor data = databaseHelper.getContactID(mContact);
                    contactID = -1;
                    while(data.moveToNext()){
                        contactID = data.getInt(0);
                    }
                    data.close();
                    if(contactID > -1){
                        // The first listener has an empty body; the second sends the same numbers
                        // again.
                        smsPopupDialog = new SmsPopupDialog(getContext(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {// This will be closed
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The repeated click below skips the unchanged branch and sends the
                                // numbers again; the stored numbers change only on the reply.
                                resend = true;
                                saveButton.performClick();
                                // performClick runs the listener before returning, so clearing the
                                // flag here only affects later clicks.
                                resend = false;
                            }
                        });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);//Set background
                        smsPopupDialog.show();
                    }
                }
                // This is if the user phone numbers have changed
                else{
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // Same id lookup as the unchanged branch; the cursor is closed before any SMS
                    // is sent.
                    Cursor data = databaseHelper.getContactID(mContact);
                    contactID = -1;
                    while(data.moveToNext()){
                        contactID = data.getInt(0);
                    }
                    data.close();
                    if(contactID > -1){
                        // Without sending and reading SMS no reply can be waited for: ask, and send on the next save
                        if (!((MainActivity) getContext()).verifySmsPermissions()) {
                            return;
                        }
                        // Taken before sending, so newestReply can ignore any message that came in
                        // before this save.
                        final long sentAt = System.currentTimeMillis();
                        if(usersPhone1 != mContact.getUsersPhoneSms1() || usersPhone2 != mContact.getUsersPhoneSms2() || usersPhone3 != mContact.getUsersPhoneSms3()) {
                            // the numbers have change, and two are filled
                            if (!TextUtils.isEmpty(usersPhone2) && TextUtils.isEmpty(usersPhone3)) {
                                String smsNumber = mContact.getPhonenumber();
                                // E.g. "+447700" and "+33612" give "@#+447700#+33612"; each number
                                // is prefixed by '#'.
                                String smsText = "@#" + usersPhone1 + "#" + usersPhone2;
                                sendLongSMS(smsNumber, smsText);
                            }
                            // the numbers have change, and all three are filled
                            else if (!TextUtils.isEmpty(usersPhone2) && !TextUtils.isEmpty(usersPhone3)) {
                                String smsNumber = mContact.getPhonenumber();
                                String smsText = "@#" + usersPhone1 + "#" + usersPhone2 + "#" + usersPhone3;
                                sendLongSMS(smsNumber, smsText);
                            }
                            // the numbers have changed, the order is not right!
                            else if (TextUtils.isEmpty(usersPhone2) && !TextUtils.isEmpty(usersPhone3)){
                                // Returning here sends nothing and shows no loading popup, so no
                                // wait starts for a bad order.
                                Toast.makeText(getActivity(), "Fill in numbers in order!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // the numbers have change, but only 1 is filled
                            else{
                                // Only the first number is filled here, so the text is just "@#"
                                // followed by it.
                                String smsNumber = mContact.getPhonenumber();
                                String smsText = "@#" + usersPhone1;
                                sendLongSMS(smsNumber, smsText);
                            }
                        }//End layer of If statements

                        // The popup must exist before the task starts, because the background loop
                        // treats its dismissal as the user cancelling the wait.
                        loading_popup();
                        // Asynchronously wait for the device to give us back a reply.
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                // An 8-second pause comes before the first check, so the worst
                                // case is 8 + 20 × 2 = 48 seconds before false is returned.
                                SystemClock.sleep(8000);
                                //Checking in 2 second intervals, for 40 seconds to see if we get a "TEL OK" reply
                                //If we do, we'll set the database tables to the new User Phone numbers
                                for (int i = 0; i < 20; i++) {
                                    // Once the user closes the popup the loop stops at once and
                                    // reports false, leaving the stored numbers unchanged.
                                    if (loadingPopup.isShowing()) {
                                        // Only the newest message is checked: it must have come from the
                                        // device since the numbers went out and hold the "TEL OK" reply text.
                                        String reply = Init.newestReply(mContext, mContact.getPhonenumber(), sentAt);
                                        if (reply.contains("TEL OK")) {
                                            return true;
                                        }
                                        SystemClock.sleep(2000);
                                    }
                                    else {
                                        return false;
                                    }
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                if (aBoolean) {
                                    // The contact and database are updated before the isAdded
                                    // check, so the new numbers are kept even if the screen is
                                    // gone by now.
                                    mContact.setUsersPhoneSms1(usersPhoneDb1);
                                    mContact.setUsersPhoneSms2(usersPhoneDb2);
                                    mContact.setUsersPhoneSms3(usersPhoneDb3);
                                    // Uses the helper and the contactID found at the start of this
                                    // save.
                                    databaseHelper.updateContact(mContact, contactID);
                                    // A screen that has gone (e.g. turned) shows nothing more
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Leaves this screen first, then shows the check mark popup;
                                    // the loading popup stays open underneath and is dismissed by
                                    // the handler 2300 ms later.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    // Showing the check mark in popup dialog
                                    checkmarkPopup = new CheckmarkPopupDialog(getContext());
                                    checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);//Set background
                                    checkmarkPopup.show();
                                    checkmarkPopup.updateText("SMS Numbers\n Updated!");
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingPopup.dismiss(); // Close the popup after some time)
                                        }
                                    }, 2300);
                                } else {
                                    // False comes both from a timeout and from the user closing
                                    // the popup; only a popup still showing means time ran out, so
                                    // the dismissed case stays silent.
                                    if (loadingPopup.isShowing() && isAdded()) { //Check to see if it hasn't been clicked out of yet
                                        Toast.makeText(getContext(), "You ran out of time. Check your or your device's signal", Toast.LENGTH_LONG).show();
                                        loadingPopup.dismiss();
                                    }
                                }
                            }
                        }.execute();//End Asynchronous task
                    }
                    else{
                        Toast.makeText(getActivity(), "Database Error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        /*
         *  Back arrow pressed. Go back to the contact.
         *  */
        ImageView ivBackArrow = (ImageView) view.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; typed numbers are dropped.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the back arrow: nothing is sent or stored.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }
    public void sendLongSMS(String number, String message) {
        // Without SEND_SMS the permission is requested and nothing is sent; the save click still
        // goes on to show the loading popup and wait.
        boolean smsPermission = ((MainActivity) getContext()).checkPermission(Init.SEND_SMS);
        if (smsPermission) {
            //Sending SMS Text
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits the text into SMS-sized parts; null sent and delivery intents
            // mean no callback reports whether the parts went out.
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        }
        else {
            ((MainActivity) getContext()).verifyPermissions(Init.SEND_SMS);
        }
    }
    private void init() {
        // The stored form splits on whitespace, so "+44 7700" gives "+44" and "7700";
        // Integer.parseInt accepts the leading plus and yields 44 for the picker.
        if(mContact.getUsersPhoneSms1() != "") {
            try {
                String [] splitPhone1 = mContact.getUsersPhoneSms1().split("\\s+");
                mCoutryCodeNum1.setCountryForPhoneCode(Integer.parseInt(splitPhone1[0]));
                mUsersPhoneSms1.setText(splitPhone1[1]);
            }catch(NumberFormatException e)  {
                // Stored number has no parsable country code; leave the defaults
            }
        }

        if(mContact.getUsersPhoneSms2() != "") {
            try {
                String [] splitPhone2 = mContact.getUsersPhoneSms2().split("\\s+");
                mCoutryCodeNum2.setCountryForPhoneCode(Integer.parseInt(splitPhone2[0]));
                mUsersPhoneSms2.setText(splitPhone2[1]);
            }catch(NumberFormatException e)  {
            }
        }
        if(mContact.getUsersPhoneSms3() != "") {
            try {
                String [] splitPhone3 = mContact.getUsersPhoneSms3().split("\\s+");
                mCoutryCodeNum3.setCountryForPhoneCode(Integer.parseInt(splitPhone3[0]));
                mUsersPhoneSms3.setText(splitPhone3[1]);
            }catch(NumberFormatException e)  {
            }
        }
        // The title is set only when a contact was found, because init runs only then.
        mTitle.setText("SMS Numbers");
    }
    private void loading_popup() {
        // A new dialog is made on each save and replaces the field, which the background loop and
        // onPostExecute read when they run.
        loadingPopup = new LoadingPopupDialog(getContext(), null);
        //Set Background for popup
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }
    private Contact getContactFromBundle(){
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());

        Bundle bundle = this.getArguments();
        if(bundle != null){
            // The key comes from a string resource; getParcelable gives null when the bundle has
            // no such entry, which skips init.
            return bundle.getParcelable(getString(R.string.contact));
        }
        else{
            return null;
        }
    }
}
