/*
 * Lets the user switch a device's periodic report on or off and set its interval, by texting the
 * device a command and saving the change only once the device confirms by SMS. The contact comes
 * from the fragment arguments, and init copies its stored interval into the switch and text field.
 * Saving looks up the contact's database id, sends "%#T" plus the typed value, or "%#T0" to turn
 * reports off, then shows a loading popup while a background task polls the inbox. onPostExecute
 * writes the confirmed value to the contact and the database. A form with no changes instead opens
 * a popup that can resend the same command.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class AutoReportFragment extends Fragment {
    private static final String TAG = "AutoReportFragment";

    EditText mInputTime;
    TextView mTimeToHours;
    TextView mTitle;
    SwitchCompat mAutoReportCheckBox;
    RelativeLayout mInputTimeLayout;
    Contact mContact;
    Context mContext;
    /**
     * True only while the popup's resend button re-runs the save click, so that click skips the
     * no-change check and sends the command.
     */
    boolean resend;

    MainActivity mainActivity = new MainActivity();

    private SmsPopupDialog smsPopupDialog;
    private CheckmarkPopupDialog checkmarkPopup;
    private LoadingPopupDialog loadingPopup;
    /**
     * Database id found by the latest save click. onPostExecute reads it later, so a newer save
     * overwrites it before its own poll starts.
     */
    private int contactID;

    /**
     * Posts the delayed dismiss of the loading popup after a confirmed save.
     */
    private Handler handler = new Handler();

    public AutoReportFragment() {
        super();
        // getContactFromBundle reads the contact from this bundle under the R.string.contact key,
        // so the contact must be put in before onCreateView runs. Without it, mContact is null and
        // init is skipped.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_report, container, false);

        mTitle = view.findViewById(R.id.textContactToolbar);
        mInputTime  = view.findViewById(R.id.inputTime);
        mTimeToHours  = view.findViewById(R.id.timeToHours);
        mAutoReportCheckBox = view.findViewById(R.id.autoReportCheckBox);
        mInputTimeLayout = view.findViewById(R.id.inputTimeLayout);

        mContact = getContactFromBundle();
        mContext = inflater.getContext();

        if(mContact != null){
            init();
        }

        mAutoReportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (mAutoReportCheckBox.isChecked())
                {
                    mInputTimeLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE hides the interval field but keeps its space in the layout.
                    mInputTimeLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //if there is no changes made to auto report and the check box is already checked/unchecked
                if(!resend && ((mAutoReportCheckBox.isChecked() && mInputTime.getText().toString().equals(mContact.getAutoReportTime())) || (!mAutoReportCheckBox.isChecked() && mContact.getAutoReportTime().equals("")))) {
                    // Reached when nothing would change: the switch is on and the field equals the
                    // stored interval, or the switch is off and no interval is stored. For
                    // example, stored "24" with the switch on and "24" typed lands here, while
                    // "12" typed goes on to send.
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    Cursor data = databaseHelper.getContactID(mContact);
                    contactID = -1;
                    // If several rows match, the last one's id is kept. With none, contactID stays
                    // -1, no popup appears and the click does nothing.
                    while (data.moveToNext()) {
                        contactID = data.getInt(0);
                    }
                    data.close();
                    if(contactID > -1) {
                        smsPopupDialog = new SmsPopupDialog(getContext(), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                //nothing
                            }
                        }, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The re-click is a resend, so it takes the sending path: stored
                                // "24" sends "%#T24", and an empty stored value with the switch
                                // off sends "%#T0". The stored value changes only on the reply.
                                resend = true;
                                saveButton.performClick();
                                resend = false;
                            }
                        });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                        smsPopupDialog.show();
                    }
                    return;
                }

                final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                Cursor data = databaseHelper.getContactID(mContact);

                int editNum;

                // An empty field counts as 0. Any other text is parsed, and text that is not a
                // whole int makes parseInt throw NumberFormatException.
                if (mInputTime.getText().toString().length() == 0) {
                    editNum = 0;
                } else {
                    editNum = Integer.parseInt(mInputTime.getText().toString());
                }

                contactID = -1;
                while (data.moveToNext()) {
                    contactID = data.getInt(0);
                }
                data.close();
                // Without a matching row nothing is sent, and only the database error toast
                // appears.
                if (contactID > -1) {
                    // Without sending and reading SMS no reply can be waited for: ask, and send on the next save
                    if (!((MainActivity) getContext()).verifySmsPermissions()) {
                        return;
                    }
                    // Taken before sending, so Init.newestReply can ignore messages the device
                    // sent before this command.
                    final long sentAt = System.currentTimeMillis();
                    // The command carries the field's raw text, so "0024" passes the 1 to 9999
                    // check as 24 but is sent as "%#T0024". With the switch on and the value out
                    // of range or the field empty, the toast below shows and nothing is sent.
                    if ((editNum <= 9999 && editNum >= 1) && mAutoReportCheckBox.isChecked()) {

                        String phoneNo = mContact.getPhonenumber();
                        String msg = "%#T" + mInputTime.getText().toString();
                        // The contact and the database change in onPostExecute once the reply
                        // is found.
                        sendLongSMS(phoneNo, msg);
                    } else if(mAutoReportCheckBox.isChecked()){
                        Toast.makeText(getActivity() , "Enter correct number (1-9999)", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // With the switch off, "%#T0" is sent whatever the field holds.
                    if(!mAutoReportCheckBox.isChecked()) {
                        String phoneNo = mContact.getPhonenumber();
                        String msg = "%#T0";
                        sendLongSMS(phoneNo, msg);
                    }

                    // Shown after sending. The background task treats this popup being closed as a
                    // signal to stop.
                    loading_popup();

                    //poll the SMS inbox for the device's confirmation reply
                    new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            // The first check comes after 8 s, then up to 20 checks run 2 s apart.
                            // Without a reply, the task gives up after about 8 + 20 × 2 = 48 s.
                            SystemClock.sleep(8000);

                            for (int x = 0; x < 20; x++)
                            {
                                // If the user closed the loading popup, polling stops at its next
                                // check and the task returns false.
                                if(!loadingPopup.isShowing()){
                                    return false;
                                }

                                // Only the newest message is read. It counts as the reply when it
                                // came from the device since the command went out and contains
                                // "T IS ".
                                String reply = Init.newestReply(mContext, mContact.getPhonenumber(), sentAt);
                                if (reply.contains("T IS "))
                                {
                                    return true;
                                }

                                SystemClock.sleep(2000);
                            }

                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean result)
                        {
                            // onPostExecute runs on the main thread, so widgets and popups can be
                            // touched here. The saved value is read from the switch and field as
                            // they are now. It is written to the database before the isAdded
                            // check, so it is saved even after the screen has gone.
                            if (result)
                            {
                                if(mAutoReportCheckBox.isChecked()) {
                                    mContact.setAutoReportTime(mInputTime.getText().toString());
                                } else {
                                    mContact.setAutoReportTime("");
                                }

                                databaseHelper.updateContact(mContact,contactID);
                                // A screen that has gone (e.g. turned) shows nothing more
                                if (!isAdded()) {
                                    return;
                                }
                                getActivity().getSupportFragmentManager().popBackStack();

                                checkmarkPopup = new CheckmarkPopupDialog(getContext());
                                checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                                checkmarkPopup.show();
                                checkmarkPopup.updateText("Auto Report\n Updated!");

                                // The loading popup stays under the checkmark popup and is
                                // dismissed 2300 ms later.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingPopup.dismiss();
                                    }
                                }, 2300);

                            } else if (loadingPopup.isShowing() && isAdded()){
                                // Reached on timeout only while the popup is still open and the
                                // fragment is attached; a popup closed by the user ends silently.
                                Toast.makeText(getContext(), "You ran out of time. Check your or your device's signal", Toast.LENGTH_LONG).show();

                                loadingPopup.dismiss();
                            }

                        }
                    }.execute();
                } else {
                    Toast.makeText(getActivity(), "Database Error", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves without sending or saving; the back arrow below does the same.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        //back arrow pops the back stack
        ImageView ivBackArrow  = view.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });



        return view;
    }

    /**
     * Sends the text through the default SmsManager, which splits it into as many parts as needed;
     * the short commands sent here fit in one part. When the activity's checkPermission reports
     * SEND_SMS missing, it only asks for the permission and the message is not sent.
     */
    public void sendLongSMS(String phoneNumber, String message) {

        //check SMS permission
        if(((MainActivity)getContext()).checkPermission(Init.SEND_SMS)){
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage (message);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);

        }else{

            ((MainActivity)getContext()).verifyPermissions(Init.SEND_SMS);
        }
    }


    private void init(){

        //set report time and check box value
        if (mContact.getAutoReportTime().equals(""))
        {
            mAutoReportCheckBox.setChecked(false);
        }
        else
        {
            mAutoReportCheckBox.setChecked(true);
            // The switch listener is attached only after init runs, so setChecked here does not
            // reveal the field, and it is made visible directly.
            mInputTimeLayout.setVisibility(View.VISIBLE);
            mInputTime.setText(mContact.getAutoReportTime());
        }

        mTitle.setText("Auto Report");

    }

    private void loading_popup(){
        // A new popup is created for each save, and the background task checks whichever popup
        // this field holds when it polls.
        loadingPopup = new LoadingPopupDialog(getContext(), null);
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }


    /**
     * Retrieves the selected contact from the fragment arguments
     * @return the contact, or null if there are no arguments
     */
    private Contact getContactFromBundle(){
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());

        Bundle bundle = this.getArguments();
        if(bundle != null){
            // getParcelable gives null when the key is absent, as with the empty bundle the
            // constructor sets.
            return bundle.getParcelable(getString(R.string.contact));
        }else{
            return null;
        }
    }
}
