/*
 * Lets the user edit up to three call numbers for a contact taken from the fragment arguments, and
 * pushes them to the contact's device by SMS. Each number is split across a country code picker
 * and a local number field. onCreateView loads the contact, fills the fields from its stored
 * "+code local" strings or offers to copy its SMS numbers, and wires the save button. Saving sends
 * the numbers as "&#"-prefixed text joined by "#", then polls incoming SMS in a background task
 * for a "DIAL OK" reply. Only on that reply are the numbers written to the contact and its
 * database row. The usersPhoneDb fields, contactID and loadingPopup are shared between the click
 * listener and that task.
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
import com.ixravio.sqlite.contactapp.Utils.CopyPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.Utils.Init;
import com.ixravio.sqlite.contactapp.Utils.LoadingPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.SmsPopupDialog;
import com.ixravio.sqlite.contactapp.models.Contact;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;

/**
 * Holds the widgets of one contact's call numbers screen and the state of a save that is waiting
 * for the device's reply.
 */
public class CallNumbersFragment extends Fragment {
    private static final String TAG = "CallNumbersFragment";
    private EditText mUsersPhoneCall1, mUsersPhoneCall2, mUsersPhoneCall3;
    private CountryCodePicker mCoutryCodeNum1, mCoutryCodeNum2, mCoutryCodeNum3;
    /**
     * Stored form of each number, "+code local" with a space between them. They are rebuilt on
     * every save and written to the contact only after the device confirms; each is empty when its
     * field is empty.
     */
    String usersPhoneDb1, usersPhoneDb2, usersPhoneDb3;
    Button mCopyCancel, mCopySubmit;
    TextView mTitle;
    private LoadingPopupDialog loadingPopup;
    private CheckmarkPopupDialog checkmarkPopup;
    private SmsPopupDialog smsPopupDialog;
    private Contact mContact;
    private Context mContext;
    /**
     * True only while the SMS popup's confirm button re-runs the save listener. That forces the
     * send branch even when the numbers equal the stored ones.
     */
    private boolean resend;
    MainActivity mainActivity = new MainActivity();
    /**
     * Posts the delayed dismissal of the loading popup after a confirmed save.
     */
    private Handler handler = new Handler();
    /**
     * Row id returned by getContactID, or -1 when no row matched. onPostExecute reads it later to
     * update that row.
     */
    int contactID;

    /**
     * Setting an empty bundle makes getArguments() non-null, so the contact can be put into it
     * after construction and read back by getContactFromBundle.
     */
    public CallNumbersFragment(){
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_numbers, container, false);
        mTitle = (TextView) view.findViewById(R.id.textContactToolbar);
        mUsersPhoneCall1 = (EditText) view.findViewById(R.id.usersPhoneCall1);
        mUsersPhoneCall2 = (EditText) view.findViewById(R.id.usersPhoneCall2);
        mUsersPhoneCall3 = (EditText) view.findViewById(R.id.usersPhoneCall3);
        mCoutryCodeNum1 = (CountryCodePicker) view.findViewById(R.id.countryCodeCallNum1);
        mCoutryCodeNum2 = (CountryCodePicker) view.findViewById(R.id.countryCodeCallNum2);
        mCoutryCodeNum3 = (CountryCodePicker) view.findViewById(R.id.countryCodeCallNum3);

        mContact = getContactFromBundle();
        // The background poll reads SMS through this context rather than through getContext().
        mContext = inflater.getContext();
        if(mContact!=null){
            init();
        }

        // no call numbers yet: offer to copy the SMS numbers
        if(mUsersPhoneCall1.getText().toString().equals("") && !mContact.getUsersPhoneSms1().equals("")){

            // The first listener does nothing. The second copies each non-empty SMS number into
            // the matching call field, splitting on whitespace into code and local part. For
            // example, "+49 12345" gives picker code 49 (parseInt accepts the leading plus) and
            // text "12345". A code that fails to parse is swallowed by the empty catch, and that
            // field stays as it was.
            final CopyPopupDialog customDialog = new CopyPopupDialog(getContext(),
                    new View.OnClickListener() { public void onClick(View v) {} },
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if(mContact.getUsersPhoneSms1() != ""){
                                try {
                                    String[] splitPhone1 = mContact.getUsersPhoneSms1().split("\\s+");
                                    mCoutryCodeNum1.setCountryForPhoneCode(Integer.parseInt(splitPhone1[0]));
                                    mUsersPhoneCall1.setText(splitPhone1[1]);
                                }catch(NumberFormatException nfe){}
                            }
                            if(mContact.getUsersPhoneSms2() != "") {
                                try {
                                    String[] splitPhone2 = mContact.getUsersPhoneSms2().split("\\s+");
                                    mCoutryCodeNum2.setCountryForPhoneCode(Integer.parseInt(splitPhone2[0]));
                                    mUsersPhoneCall2.setText(splitPhone2[1]);
                                }catch(NumberFormatException nfe){}
                            }
                            if(mContact.getUsersPhoneSms3() != "") {
                                try {
                                    String[] splitPhone3 = mContact.getUsersPhoneSms3().split("\\s+");
                                    mCoutryCodeNum3.setCountryForPhoneCode(Integer.parseInt(splitPhone3[0]));
                                    mUsersPhoneCall3.setText(splitPhone3[1]);
                                }catch(NumberFormatException nfe){}
                            }

                        }
                    });
            customDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
            customDialog.show();
        }

        Button saveButton = (Button) view.findViewById(R.id.saveButton);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // usersPhoneN is the form sent by SMS, with no space; usersPhoneDbN is the stored
                // form. For example, code 49 and "12345" give "+4912345" and "+49 12345".
                String usersPhone1 = "";
                String usersPhone2 = "";
                String usersPhone3 = "";

                // Reset on every click so that a field cleared since the last save is compared and
                // stored as empty.
                usersPhoneDb1 = "";
                usersPhoneDb2 = "";
                usersPhoneDb3 = "";

                if (mUsersPhoneCall1.getText().toString().length() > 0) {
                    usersPhone1 = "+" + mCoutryCodeNum1.getSelectedCountryCode() + mUsersPhoneCall1.getText().toString();
                    usersPhoneDb1 = "+" + mCoutryCodeNum1.getSelectedCountryCode() + " " + mUsersPhoneCall1.getText().toString();
                }
                if (mUsersPhoneCall2.getText().toString().length() > 0){
                    usersPhone2 = "+" + mCoutryCodeNum2.getSelectedCountryCode() + mUsersPhoneCall2.getText().toString();
                    usersPhoneDb2 = "+" + mCoutryCodeNum2.getSelectedCountryCode() + " " + mUsersPhoneCall2.getText().toString();
                }
                if (mUsersPhoneCall3.getText().toString().length() > 0){
                    usersPhone3 = "+" + mCoutryCodeNum3.getSelectedCountryCode() + mUsersPhoneCall3.getText().toString();
                    usersPhoneDb3 = "+" + mCoutryCodeNum3.getSelectedCountryCode() + " " + mUsersPhoneCall3.getText().toString();
                }

                // Only the first number is required; the second and third may be blank.
                if(TextUtils.isEmpty(usersPhone1)){
                        Toast.makeText(getActivity(), "Fill in the required field", Toast.LENGTH_SHORT).show();
                }else if(!resend && usersPhoneDb1.equals(mContact.getUsersPhoneCall1()) && usersPhoneDb2.equals(mContact.getUsersPhoneCall2()) && usersPhoneDb3.equals(mContact.getUsersPhoneCall3())){

                    // Reached when nothing changed and this is not a resend. Nothing is sent here;
                    // SmsPopupDialog asks whether to send the same numbers again.
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor data = databaseHelper.getContactID(mContact);

                    contactID = -1;

                    // If getContactID returns several rows, the first column of the last row wins.
                    // If it returns none, contactID stays -1 and no popup appears.
                    while (data.moveToNext()) {
                        contactID = data.getInt(0);
                    }
                    data.close();
                    if(contactID > -1){
                        smsPopupDialog = new SmsPopupDialog(getContext(),
                                new View.OnClickListener() { public void onClick(View v) {} },
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Runs this listener again as a resend, so it takes the send
                                        // branch below; the stored numbers change only on the reply.
                                        resend = true;
                                        saveButton.performClick();
                                        // performClick calls the listener directly, so the flag is
                                        // already cleared again for any later tap.
                                        resend = false;
                                    }
                        });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                        smsPopupDialog.show();
                    }


                }else{
                    // Numbers changed, or this is a resend: look up the row the same way, then
                    // send.
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor data = databaseHelper.getContactID(mContact);

                    contactID = -1;
                    while (data.moveToNext()) {
                        contactID = data.getInt(0);
                    }
                    data.close();
                    if(contactID > -1){
                        // Without sending and reading SMS no reply can be waited for: ask, and send on the next save
                        if (!((MainActivity) getContext()).verifySmsPermissions()) {
                            return;
                        }
                        final long sentAt = System.currentTimeMillis();

                        if(usersPhone1 != mContact.getUsersPhoneCall1() || usersPhone2 != mContact.getUsersPhoneCall2() || usersPhone3 != mContact.getUsersPhoneCall3()){
                            // The text depends on which fields are filled. Only the first gives
                            // "&#n1"; the first two give "&#n1#n2"; all three give "&#n1#n2#n3". A
                            // third number without a second is refused, and nothing is sent or
                            // waited for.
                            if(!TextUtils.isEmpty(usersPhone2) && TextUtils.isEmpty(usersPhone3)) {
                                String smsNumber = mContact.getPhonenumber();
                                String smsText = "&#" + usersPhone1 + "#" + usersPhone2;

                                sendLongSMS(smsNumber, smsText);
                            }else if(!TextUtils.isEmpty(usersPhone2) && !TextUtils.isEmpty(usersPhone3)){
                                String smsNumber = mContact.getPhonenumber();
                                String smsText = "&#" + usersPhone1 + "#" + usersPhone2 + "#" + usersPhone3;

                                sendLongSMS(smsNumber, smsText);
                            }
                            else if(TextUtils.isEmpty(usersPhone2) && TextUtils.isEmpty(usersPhone3)) {
                                String smsNumber = mContact.getPhonenumber();
                                String smsText = "&#" + usersPhone1;

                                sendLongSMS(smsNumber, smsText);
                            }else{
                                Toast.makeText(getActivity(), "Fill in numbers in order!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // Created only after the SMS is sent. Its visibility doubles as the cancel
                        // flag that the poll checks.
                        loading_popup();

                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // wait for the device to reply with a confirmation SMS
                                SystemClock.sleep(8000);
                                // Timing: an 8 s wait, then up to 20 checks 2 s apart, so about 48
                                // s at most before the poll returns false.
                                for (int i = 0; i < 20; i++) {
                                    // A popup dismissed elsewhere ends the poll with false.
                                    // onPostExecute then shows no timeout toast, because the popup
                                    // is no longer showing.
                                    if(!loadingPopup.isShowing()){
                                        return false;
                                    }
                                    // Only the newest message of the SMS provider is read. It must
                                    // have come in since the numbers went out, from the contact's
                                    // device number, and contain "DIAL OK".
                                    String reply = Init.newestReply(mContext, mContact.getPhonenumber(), sentAt);
                                    // contains matches anywhere in the text, so a reply with other
                                    // words around "DIAL OK" also counts.
                                    if(reply.contains("DIAL OK")){
                                        return true;
                                    }

                                    SystemClock.sleep(2000);
                                }
                                return false;
                            }
                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Runs on the main thread. The contact object and its database row
                                // are updated before the attachment check, so a confirmed save is
                                // kept even if the screen has gone.
                                if (result) {

                                    mContact.setUsersPhoneCall1(usersPhoneDb1);
                                    mContact.setUsersPhoneCall2(usersPhoneDb2);
                                    mContact.setUsersPhoneCall3(usersPhoneDb3);
                                    // databaseHelper and contactID are the ones captured from this
                                    // click. A second save started meanwhile overwrites contactID
                                    // and the usersPhoneDb fields, which are fields rather than
                                    // locals.
                                    databaseHelper.updateContact(mContact, contactID);
                                    // A screen that has gone (e.g. turned) shows nothing more
                                    if (!isAdded()) {
                                        return;
                                    }

                                    // Pops this screen first, then shows the checkmark popup over
                                    // the screen underneath.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    checkmarkPopup = new CheckmarkPopupDialog(getContext());
                                    checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                                    checkmarkPopup.show();
                                    checkmarkPopup.updateText("Call Numbers\n Updated!");

                                    // The loading popup stays up under the checkmark for 2300 ms
                                    // before it is dismissed.
                                    handler.postDelayed(new Runnable(){
                                        @Override
                                        public void run(){
                                            loadingPopup.dismiss();
                                        }
                                    }, 2300);
                                } else {
                                    // The timeout message appears only when the poll used up all
                                    // its attempts while the popup was still up and the fragment
                                    // is still attached.
                                    if(loadingPopup.isShowing() && isAdded()) {
                                        Toast.makeText(getContext(), "You ran out of time. Check your or your device's signal", Toast.LENGTH_LONG).show();
                                        loadingPopup.dismiss();
                                    }
                                }
                            }
                        }.execute();



                    }else{
                        // No row matched the contact, so nothing is sent and no loading popup is
                        // shown.
                        Toast.makeText(getActivity(), "Database Error", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        ImageView ivBackArrow = (ImageView) view.findViewById(R.id.ivBackArrow);

        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen without saving anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the back arrow: discards the edits by popping the screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * divideMessage splits text longer than one SMS into parts, and sendMultipartTextMessage sends
     * them as one concatenated message. No sent or delivery intents are passed, so the only sign
     * of arrival is the device's reply polled by the save task.
     */
    public void sendLongSMS(String phoneNumber, String message) {
        // Without SEND_SMS nothing is sent, only a permission request. The caller checks it
        // first, and waits for no reply without it.
        if(((MainActivity)getContext()).checkPermission(Init.SEND_SMS)) {
            SmsManager smsManager = SmsManager.getDefault();

            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        }else{
            ((MainActivity)getContext()).verifyPermissions(Init.SEND_SMS);
        }
    }

    /**
     * Fills each call field from its stored "+code local" string, using the same whitespace split
     * and parse as the copy dialog. A code that fails to parse leaves both that picker and that
     * field unchanged, because the exception comes before setText. It also sets the toolbar title.
     */
    private void init(){
        if(mContact.getUsersPhoneCall1() != ""){
            try {
                String[] splitPhone1 = mContact.getUsersPhoneCall1().split("\\s+");
                mCoutryCodeNum1.setCountryForPhoneCode(Integer.parseInt(splitPhone1[0]));
                mUsersPhoneCall1.setText(splitPhone1[1]);
            }catch(NumberFormatException nfe){}
        }
        if(mContact.getUsersPhoneCall2() != "") {
            try {
                String[] splitPhone2 = mContact.getUsersPhoneCall2().split("\\s+");
                mCoutryCodeNum2.setCountryForPhoneCode(Integer.parseInt(splitPhone2[0]));
                mUsersPhoneCall2.setText(splitPhone2[1]);
            }catch(NumberFormatException nfe){}
        }
        if(mContact.getUsersPhoneCall3() != "") {
            try {
                String[] splitPhone3 = mContact.getUsersPhoneCall3().split("\\s+");
                mCoutryCodeNum3.setCountryForPhoneCode(Integer.parseInt(splitPhone3[0]));
                mUsersPhoneCall3.setText(splitPhone3[1]);
            }catch(NumberFormatException nfe){}
        }

        mTitle.setText("Call Numbers");
    }

    /**
     * Creates a fresh popup on each save and stores it in loadingPopup, which the background poll
     * and onPostExecute both read.
     */
    private void loading_popup(){

        loadingPopup = new LoadingPopupDialog(getContext(), null);
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }

    /**
     * Returns the Contact stored under the R.string.contact key, or null when there are no
     * arguments. getParcelable also gives null when the key is absent.
     */
    private Contact getContactFromBundle(){
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());

        Bundle bundle = this.getArguments();
        if(bundle != null){
            return bundle.getParcelable(getString(R.string.contact));
        }
        else{
            return null;
        }
    }
}
