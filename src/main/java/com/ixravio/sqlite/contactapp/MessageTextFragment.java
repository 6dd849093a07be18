/*
 * Edits a contact's four alarm texts, sends the changed ones to the contact's phone number as SMS
 * commands, and stores them only after the device confirms each one. onCreateView reads the
 * Contact from the arguments and fills the fields. It also wires the save button, which either
 * offers a resend popup or starts an AsyncTask. The task sends the commands, then polls the SMS
 * inbox for replies of the form "<command> OK". It ends when every command is confirmed, the
 * loading popup is dismissed, or about a minute passes. onPostExecute then writes the contact to
 * the database or shows a timeout toast.
 */
package com.ixravio.sqlite.contactapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;

public class MessageTextFragment extends Fragment {
    private static final String TAG = "MessageTextFragment";

    MainActivity mainActivity = new MainActivity();

    /**
     * Reassigned on each polling pass of the background task and closed at the end of that pass.
     */
    private Cursor cursor_sms;

    TextView mTitle;
    private EditText
            mTextAlarmMAX, mTextAlarmOiler,
            mTextAlarmSludo, mTextAlarmOK;

    private LoadingPopupDialog loadingPopup;
    private CheckmarkPopupDialog checkmarkPopup;
    private SmsPopupDialog smsPopupDialog;

    /**
     * Looked up again on every save (-1 when the contact has no database row) and read later by
     * onPostExecute to update that row.
     */
    private int contactID;

    private Contact mContact;
    private Context mContext;
    /**
     * True only while the resend popup's performClick runs, which makes the save listener take the
     * sending branch and send all four texts.
     */
    private boolean resend;

    /**
     * Created when the fragment is constructed and used only to dismiss the loading popup after a
     * delay.
     */
    private Handler handler = new Handler();

    /**
     * Starts with an empty Bundle, so getArguments is non-null even when the caller sets no
     * arguments; getContactFromBundle then yields null for the missing key.
     */
    public MessageTextFragment() {
        super();
        setArguments(new Bundle());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_message_text, container, false);

        mTitle = (TextView) view.findViewById(R.id.textContactToolbar);
        mTextAlarmMAX = (EditText) view.findViewById(R.id.textAlarmMAX);
        mTextAlarmOiler = (EditText) view.findViewById(R.id.textAlarmOiler);
        mTextAlarmSludo = (EditText) view.findViewById(R.id.textAlarmSludo);
        mTextAlarmOK = (EditText) view.findViewById(R.id.textAlarmOK);


        // With no contact in the arguments, init is skipped and the fields stay empty.
        mContact = getContactFromBundle();
        // sendLongSMS casts this context to MainActivity, and the polling loop queries the SMS
        // provider through it.
        mContext = inflater.getContext();

        if (mContact != null) {
            init();
        }

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving or sending anything.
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

        // save changes to the contact
        final Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as finals so the background task and onPostExecute use the texts as
                // they were at the click, even if the user edits the fields meanwhile.
                final String textAlarmMAX = mTextAlarmMAX.getText().toString();
                final String textAlarmOiler = mTextAlarmOiler.getText().toString();
                final String textAlarmSludo = mTextAlarmSludo.getText().toString();
                final String textAlarmOK = mTextAlarmOK.getText().toString();

                String mContactMAX = mContact.getTextAlarmMAX().toString();
                String mContactOiler = mContact.getTextAlarmOiler().toString();
                String mContactSludo = mContact.getTextAlarmSludo().toString();
                String mContactOK = mContact.getTextAlarmOK().toString();

                // With no edits and no resend request there is nothing to send, so the user is
                // only offered a full resend.
                if (!resend && textAlarmMAX.equals(mContactMAX) && textAlarmOiler.equals(mContactOiler) && textAlarmSludo.equals(mContactSludo) && textAlarmOK.equals(mContactOK)) {
                    final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // The last row's first column wins; an empty cursor leaves contactID at -1.
                    Cursor data = databaseHelper.getContactID(mContact);
                    contactID = -1;
                    while (data.moveToNext()) {
                        contactID = data.getInt(0);
                    }
                    data.close();
                    // A contact without a database row gets no popup and no message on this
                    // branch.
                    if (contactID > -1) {
                        // The first listener does nothing; only the second triggers a resend.
                        smsPopupDialog = new SmsPopupDialog(getContext(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The click re-enters this listener as a resend, so the else
                                // branch runs and sends every text; the stored texts change only
                                // on the replies.
                                resend = true;
                                saveButton.performClick();
                                resend = false;
                            }
                        });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                        smsPopupDialog.show();
                    }
                } else {
                    final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor data = databaseHelper.getContactID(mContact);
                    contactID = -1;
                    while (data.moveToNext()) {
                        contactID = data.getInt(0);
                    }
                    data.close();
                    // Without a database row nothing is sent, because the confirmed texts could
                    // not be stored.
                    if (contactID > -1) {
                        // Without sending and reading SMS no reply can be waited for: ask, and send on the next save
                        if (!((MainActivity) getContext()).verifySmsPermissions()) {
                            return;
                        }
                        // resend is reset to false as soon as performClick returns, which is
                        // before doInBackground runs, so its value must be copied here.
                        final boolean sendAll = resend;
                        // The dialog must be showing before the task starts, because the polling
                        // loop treats its dismissal as a cancel.
                        loading_popup();

                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {

                                // Taken before the first send, so only messages dated at or after
                                // this moment can count as replies. The SMS date column is in
                                // milliseconds, like this value.
                                long sentAt = System.currentTimeMillis();
                                int count = 0;
                                String whatis = "";
                                String smsNumber;
                                String smsText;

                                // Only fields that differ from the stored contact are sent, or all
                                // of them on a resend. Each one adds 1 to count and its tag to
                                // whatis, so the reply loop knows which confirmations are still
                                // outstanding.
                                if (sendAll || !textAlarmMAX.equals(mContact.getTextAlarmMAX())) {
                                    smsNumber = mContact.getPhonenumber();
                                    smsText = "#8#" + textAlarmMAX;
                                    sendLongSMS(smsNumber, smsText);
                                    count++;
                                    // Example: if the user changed MAX and OK, count ends at 2 and
                                    // whatis at "maxok".
                                    whatis += "max";
                                    // Commands are spaced 1.5 s apart, with 1 s after the last
                                    // one, before polling starts.
                                    SystemClock.sleep(1500);
                                }

                                if (sendAll || !textAlarmOiler.equals(mContact.getTextAlarmOiler())) {
                                    smsNumber = mContact.getPhonenumber();
                                    smsText = "#7#" + textAlarmOiler;
                                    sendLongSMS(smsNumber, smsText);
                                    count++;
                                    whatis += "oiler";
                                    SystemClock.sleep(1500);
                                }

                                if (sendAll || !textAlarmSludo.equals(mContact.getTextAlarmSludo())) {
                                    smsNumber = mContact.getPhonenumber();
                                    smsText = "#6#" + textAlarmSludo;
                                    sendLongSMS(smsNumber, smsText);
                                    count++;
                                    whatis += "sludo";
                                    SystemClock.sleep(1500);
                                }

                                if (sendAll || !textAlarmOK.equals(mContact.getTextAlarmOK())) {
                                    smsNumber = mContact.getPhonenumber();
                                    smsText = "#0#" + textAlarmOK;
                                    sendLongSMS(smsNumber, smsText);
                                    count++;
                                    whatis += "ok";
                                    SystemClock.sleep(1000);
                                }

                                Log.d(TAG, "count = " + count + " what is = " + whatis);

                                // poll the SMS that came in since for the confirmation reply of each sent command
                                for (int i=0; i<120; i++) {
                                    // If the user dismisses the loading popup, waiting stops.
                                    // onPostExecute then sees false with the popup gone and shows
                                    // no toast.
                                    if (!loadingPopup.isShowing()){
                                        return false;
                                    }
                                    cursor_sms = mContext.getContentResolver()
                                            .query(Uri.parse("content://sms"), null, null, null, null);
                                    // Every message that came in since the first command, newest first
                                    while (cursor_sms.moveToNext() && cursor_sms.getLong(cursor_sms.getColumnIndex("date")) >= sentAt) {
                                        String body = String.valueOf(cursor_sms.getString(cursor_sms.getColumnIndex("body")));
                                        int addressIndex = cursor_sms.getColumnIndex("address");
                                        // A provider without an address column yields null, and
                                        // then no row counts as a reply.
                                        String sender = addressIndex >= 0 ? cursor_sms.getString(addressIndex) : null;
                                        boolean fromDevice = sender != null
                                                && PhoneNumberUtils.compare(sender, mContact.getPhonenumber());

                                        // The body of the row is matched against the exact
                                        // command followed by " OK". A match counts only for a
                                        // command that is still pending in whatis, so each command is
                                        // confirmed at most once.
                                        if (fromDevice && body.contains("#8#" + textAlarmMAX + " OK") && whatis.contains("max")) {
                                            count--;
                                            // Removing the tag makes the whatis.contains test fail
                                            // on later rows and later passes, so a repeated reply
                                            // cannot lower count twice. None of the tags is a
                                            // substring of another, so removing one leaves the
                                            // others intact.
                                            whatis = whatis.replace("max", "");
                                            Log.d(TAG, "#8# count = " + count + " what is = " + whatis);
                                        }
                                        if (fromDevice && body.contains("#7#" + textAlarmOiler + " OK") && whatis.contains("oiler")) {
                                            count--;
                                            whatis = whatis.replace("oiler", "");
                                            Log.d(TAG, "#7# count = " + count + " what is = " + whatis);
                                        }
                                        if (fromDevice && body.contains("#6#" + textAlarmSludo + " OK") && whatis.contains("sludo")) {
                                            count--;
                                            whatis = whatis.replace("sludo", "");
                                            Log.d(TAG, "#6# count = " + count + " what is = " + whatis);
                                        }
                                        if (fromDevice && body.contains("#0#" + textAlarmOK + " OK") && whatis.contains("ok")) {
                                            count--;
                                            whatis = whatis.replace("ok", "");
                                            Log.d(TAG, "#0# count = " + count + " what is = " + whatis);
                                        }
                                    }
                                    // The whole inbox is queried again on the next pass, so a
                                    // reply that arrives late is still found.
                                    cursor_sms.close();

                                    // Zero means every command sent in this save has been
                                    // confirmed.
                                    if (count == 0 ){
                                        return true;
                                    }else{
                                        SystemClock.sleep(500);
                                    }
                                }

                                // Reached after all 120 passes when some confirmation is still
                                // missing.
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                if (result) {
                                    // The stored contact takes the new texts only after every sent
                                    // command was confirmed, so unconfirmed edits never reach the
                                    // database.
                                    mContact.setTextAlarmMAX(textAlarmMAX);
                                    mContact.setTextAlarmOiler(textAlarmOiler);
                                    mContact.setTextAlarmSludo(textAlarmSludo);
                                    mContact.setTextAlarmOK(textAlarmOK);
                                    // The database is updated before the isAdded check, so the
                                    // save persists even if the fragment has left its activity.
                                    databaseHelper.updateContact(mContact, contactID);
                                    // A screen that has gone (e.g. turned) shows nothing more
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Closes this screen and shows the checkmark over the previous
                                    // one.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    checkmarkPopup = new CheckmarkPopupDialog(getContext());
                                    checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                                    checkmarkPopup.show();
                                    checkmarkPopup.updateText("Message Text\n Updated!");
                                    // The loading popup stays up under the checkmark for 2.3 s and
                                    // is then dismissed.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingPopup.dismiss();
                                        }
                                    }, 2300);
                                }else{
                                    // The popup is still showing only after a timeout, not after
                                    // the user cancelled, so the toast appears only for timeouts
                                    // and only while attached.
                                    if (loadingPopup.isShowing() && isAdded()) {
                                        Toast.makeText(getContext(), "You ran out of time. Check your or your device's signal", Toast.LENGTH_LONG).show();
                                        loadingPopup.dismiss();
                                    }
                                }
                            }
                        }.execute();
                    } else {
                        Toast.makeText(getActivity(), "Database Error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        initOnTextChangeListener();
        return view;
    }


    /**
     * Splits the text into SMS-sized parts and sends them as one multipart message. Without
     * SEND_SMS permission, nothing is sent; the permission is requested instead.
     */
    public void sendLongSMS(String phoneNumber, String message) {
        if (((MainActivity) mContext).checkPermission(Init.SEND_SMS)) {
            SmsManager smsManager = SmsManager.getDefault();

//            Create a message list and assign divided messages to it
            ArrayList<String> parts = smsManager.divideMessage(message);
            // The null sent and delivery intents mean no sending result ever comes back; success
            // is judged only from the device's replies.
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        } else {
            ((MainActivity) mContext).verifyPermissions(Init.SEND_SMS);
        }
    }


    /**
     * Copies the stored texts into the fields, so the fields start out equal to the contact and
     * the save button compares against these values. Needs the views and mContact to be set first.
     */
    private void init() {
        mTextAlarmMAX.setText(mContact.getTextAlarmMAX());
        mTextAlarmOiler.setText(mContact.getTextAlarmOiler());
        mTextAlarmSludo.setText(mContact.getTextAlarmSludo());
        mTextAlarmOK.setText(mContact.getTextAlarmOK());

        mTitle.setText("Message Text");

    }


    /**
     * Creates a new dialog on each save and replaces the field, which the background task and
     * onPostExecute read.
     */
    private void loading_popup() {
        loadingPopup = new LoadingPopupDialog(getContext(), null);
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }


    /**
     * The contact is read as a Parcelable stored under the key held in the contact string
     * resource.
     */
    private Contact getContactFromBundle() {
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getParcelable(getString(R.string.contact));
        } else {
            return null;
        }
    }

    /**
     * Adds a watcher to the MAX field whose callbacks are all empty, so typing has no effect
     * beyond the field itself.
     */
    private void initOnTextChangeListener() {
        mTextAlarmMAX.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }
}
