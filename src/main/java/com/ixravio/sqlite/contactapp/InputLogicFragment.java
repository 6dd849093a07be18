/*
 * Lets the user choose which of three inputs, MAX, Oiler and Sludo, are switched on, each labelled
 * [NC] when on and [NO] when off. The choice is sent to the contact's device by SMS. onCreateView
 * reads the Contact from the arguments, sets the switches and labels from its digit string in
 * init, and wires the switches and the save, cancel and back controls. Save builds a digit string
 * from the switches. Unchanged digits offer a resend through SmsPopupDialog, while changed digits
 * or a resend send a "**NC" command, show a loading popup and poll for the command echoed with "
 * OK". Only after that echo are the digits stored on the contact and in the database.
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

public class InputLogicFragment extends Fragment {
    private static final String TAG = "InputLogicFragment";

    /**
     * Each switch stands for one digit in the stored string: Sludo 6, Oiler 7, MAX 8.
     */
    SwitchCompat logicSwitchMAX, logicSwitchOiler, logicSwitchSludo;
    /**
     * The label beside each switch reads [NC] when the switch is on and [NO] when it is off.
     */
    TextView mTitle, logicConfMAX, logicConfOiler, logicConfSludo;
    Contact mContact;
    /**
     * Taken from the inflater so the background poll can pass it to Init.newestReply without
     * calling getContext() off the main thread.
     */
    Context mContext;
    /**
     * Set only while the resend popup re-clicks save, so that one onClick call takes the sending
     * branch even though the digits match the stored ones.
     */
    boolean resend;
    MainActivity mainActivity = new MainActivity();
    /**
     * Row id looked up on each save; -1 means no row matched. The reply task reads it later to
     * update that row.
     */
    private int contactID;
    private CheckmarkPopupDialog checkmarkPopup;
    private SmsPopupDialog smsPopupDialog;
    private Handler handler = new Handler();
    /**
     * Shared by loading_popup, the polling loop and onPostExecute. The loop stops early once this
     * popup is no longer showing.
     */
    private LoadingPopupDialog loadingPopup;
    /**
     * Rebuilt from the switches at the start of each save. onPostExecute stores whatever it holds
     * when the reply arrives.
     */
    String logicnumbers = "";
    /**
     * Last command sent; the poll looks for it followed by " OK".
     */
    String sms = "";


    /**
     * An empty Bundle here means getArguments() is non-null and can be filled with the contact
     * before the fragment is added.
     */
    public InputLogicFragment() {
        setArguments(new Bundle());                 // initialize the arguments in the constructor
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input_logic, container, false);

        mTitle = view.findViewById(R.id.textContactToolbar);
        logicSwitchMAX = view.findViewById(R.id.logicSwitchMAX);
        logicSwitchOiler = view.findViewById(R.id.logicSwitchOiler);
        logicSwitchSludo = view.findViewById(R.id.logicSwitchSludo);


        logicConfMAX = (TextView) view.findViewById(R.id.logicConfMAX);
        logicConfOiler = (TextView) view.findViewById(R.id.logicConfOiler);
        logicConfSludo = (TextView) view.findViewById(R.id.logicConfSludo);

        mContact = getContactFromBundle();
        mContext = inflater.getContext();

        // init runs after all switches and labels are found because it writes to each of them.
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

                logicnumbers = "";

                // Digits are added in the fixed order 6, 7, 8, whatever order the switches were
                // turned on, so Oiler and MAX on gives "78".
                if(logicSwitchSludo.isChecked()==true){
                    logicnumbers+="6";
                }

                if(logicSwitchOiler.isChecked()){
                    logicnumbers+="7";
                }

                if(logicSwitchMAX.isChecked()){
                    logicnumbers+="8";
                }

                if(!resend && (logicnumbers.equals(mContact.getInputLogic()))

                ){

                    // Reached when no resend runs and the built digits equal the stored string
                    // exactly. For example, stored "87" with Oiler and MAX on builds "78", which
                    // counts as a change and is sent.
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
                                        // The re-click below is a resend, so it takes the
                                        // sending branch; the stored digits change only on the
                                        // reply.
                                        resend = true;
                                        saveButton.performClick();
                                        // performClick runs the save handler synchronously, so
                                        // resetting here makes later plain saves compare against
                                        // the stored digits again.
                                        resend = false;

                                    }
                                });
                        smsPopupDialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                        smsPopupDialog.show();
                    }

                }

                else {

                    // Reached for changed digits or for a resend of the current ones.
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

                        String number = mContact.getPhonenumber();

                        // With no switch on, logicnumbers is still the "" literal assigned above,
                        // so this is true and "**NC0" is sent. Otherwise the digits follow, for
                        // example Sludo and MAX give "**NC68".
                        if(logicnumbers ==""){
                            sms = "**NC0";
                        }
                        else{
                            sms = "**NC"+logicnumbers;
                        }

                        // The echo check below uses this exact text, so an empty choice waits for
                        // "**NC0 OK", while "" is what gets stored.
                        sendLongSMS(number,sms);

                        // Shown after sending. The background loop treats a dismissed popup as the
                        // end of the wait.
                        loading_popup();

                        //                         Check constantly if a text was received.

                        new AsyncTask<Void, Void, Boolean>() {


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

                                    // Only the body of the first inbox row is read, from the device
                                    // since the command went out. Success needs the exact command
                                    // echoed with " OK", e.g. "**NC78 OK". sms is a field, so it
                                    // holds the command set before execute.
                                    String reply = Init.newestReply(mContext, mContact.getPhonenumber(), sentAt);
                                    if (reply.contains(sms+ " OK")) {
                                        status = true;


                                        break;
                                    }
                                    SystemClock.sleep(2000);  // sleep 2s

                                }

                                return status;


                            }

                            // Runs on the main thread. The digits stored come from logicnumbers,
                            // not from the switches read again.
                            protected void onPostExecute(Boolean result) {

                                if (result == true) {

                                    mContact.setInputLogic(logicnumbers);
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
                                    checkmarkPopup.updateText("Input Logic\n Updated!");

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


        // Labels change only on a user click. setChecked in init does not fire these listeners, so
        // init sets the labels itself.
        logicSwitchMAX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(logicSwitchMAX.isChecked()){
                    logicConfMAX.setText("[NC]");
                }
                else {
                    logicConfMAX.setText("[NO]");
                }
            }
        });


        logicSwitchOiler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(logicSwitchOiler.isChecked()){
                    logicConfOiler.setText("[NC]");
                }
                else {
                    logicConfOiler.setText("[NO]");
                }
            }
        });

        logicSwitchSludo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(logicSwitchSludo.isChecked()){
                    logicConfSludo.setText("[NC]");
                }
                else {
                    logicConfSludo.setText("[NO]");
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
    Set up the switches, their labels and the title from the contact
     */
    private void init(){


        mTitle.setText("Input Logic");

        // This local copy shadows the field, so setting up the switches leaves the save handler's
        // logicnumbers untouched.
        String logicnumbers = mContact.getInputLogic();

        // Null or empty turns all three switches off. Otherwise a switch is turned on when its
        // digit appears anywhere: "78" turns on MAX and Oiler.
        if((logicnumbers == "") || (logicnumbers == null)){
            logicSwitchMAX.setChecked(false);
            logicSwitchOiler.setChecked(false);
            logicSwitchSludo.setChecked(false);
        } //empty
        else {
            // Each digit is matched independently, so order and repeats in the stored string make
            // no difference here.
            if (logicnumbers.contains("8")){
                logicSwitchMAX.setChecked(true);
            }
            if (logicnumbers.contains("7")){
                logicSwitchOiler.setChecked(true);
            }
            if (logicnumbers.contains("6")){
                logicSwitchSludo.setChecked(true);
            }
        }



        // Labels follow the switch states set above, since the click listeners do not run for
        // setChecked.
        if(logicSwitchMAX.isChecked()) {
            logicConfMAX.setText("[NC]");
        }
        else {
            logicConfMAX.setText("[NO]");
        }

        if(logicSwitchOiler.isChecked()) {
            logicConfOiler.setText("[NC]");
        }
        else {
            logicConfOiler.setText("[NO]");
        }

        if(logicSwitchSludo.isChecked()) {
            logicConfSludo.setText("[NC]");
        }
        else {
            logicConfSludo.setText("[NO]");
        }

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
