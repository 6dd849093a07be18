/*
 * Shows one saved contact's monitored devices and refreshes their alarm status over SMS. Tapping
 * the refresh icon checks that the contact has the numbers its SMS/call mode needs, then opens a
 * loading dialog and starts SendSmsTask. The task sends a status query to the device number and
 * polls the phone's SMS store for a newer reply containing "IN:" and "ARM:", then hands that body
 * to setStatus on the main thread. setStatus turns the reply into a status text, an image and an
 * input-logic code, and addToDatabase writes the text, the code and a timestamp back into the
 * contact row. init builds the screen from the stored contact and runs on view creation and again
 * in onResume, which first checks that the contact row still exists.
 */
package com.ixravio.sqlite.contactapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.CheckmarkPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.ContactPropertyListAdapter;
import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.Utils.Init;
import com.ixravio.sqlite.contactapp.Utils.LoadingPopupDialog;
import com.ixravio.sqlite.contactapp.Utils.SetNumberPopupDialog;
import com.ixravio.sqlite.contactapp.models.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ContactFragment extends Fragment{
    private static final String TAG = "ContactFragment";
    private LayoutInflater mInflater;
    private Context mContext;
    public ImageView mCancelMAX,mCancelOiler,mCancelSludo,mStatusImage;
    public TextView mContactName,mLastUpdatedText,mStatusInfo;
    public Button mStatusButton;
    private Contact mContact;
    private ListView mListView;
    private ImageView mRefreshStatus;
    private Toolbar toolbar;
    /**
     * Counts how many of the names "max", "oiler" and "sludo" appear in the contact's devices
     * string, from 0 to 3. init recounts it, and setStatus picks its decoding table by it and does
     * nothing when it is 0.
     */
    private int devices_count = 0;
    private CircleImageView mContactImage;
    /**
     * init copies the devices string, the stored status text and the stored input-logic code from
     * the contact. setStatus overwrites currentLogic with the marker digits it finds in a reply,
     * and addToDatabase then saves that code.
     */
    public String which_devices = "",
            currentStatus = "",
            currentLogic = "";
    /**
     * Guards the refresh icon so only one SendSmsTask runs at a time. It is set on tap and cleared
     * when the task finishes, when permissions are missing, and by init.
     */
    private boolean isProcessRunning = false;
    /**
     * Reused by the background task for each SMS query, and closed after every read.
     */
    private Cursor cursor;
    /**
     * lastStatus holds the reply body the task accepted. oldMessageId holds the id of the first
     * SMS row read before the query was sent, so that row is never taken as the reply.
     */
    private String lastStatus = "",oldMessageId;
    MainActivity mainActivity = new MainActivity();

    /**
     * Each dialog is created anew per use. loadingPopup also acts as the cancel signal for the
     * polling loop, which stops once the dialog is no longer showing.
     */
    private CheckmarkPopupDialog checkmarkPopup;
    private LoadingPopupDialog loadingPopup;
    private SetNumberPopupDialog setNumberPopup;

    /**
     * onAttach sets these from the host activity; each stays null if the activity does not
     * implement its interface.
     */
    OnEditContactListener mOnEditContactListener;
    OnSmsNumbersListener mOnSmsNumbersListener;
    OnCallNumbersListener mOnCallNumbersListener;

    /**
     * Implemented by the host activity to open the edit screen for the shown contact; the edit
     * icon calls it.
     */
    public interface OnEditContactListener{
        public void onEditcontactSelected(Contact contact);
    }

    /**
     * The set-number popup calls this so the host can open the screen for the contact's SMS
     * numbers, in both "sms" and "smscall" modes.
     */
    public interface OnSmsNumbersListener{
        public void onSmsNumbersSelected(Contact contact);
    }

    /**
     * The set-number popup calls this in "call" mode so the host can open the screen for the
     * contact's call numbers.
     */
    public interface OnCallNumbersListener{
        public void onCallNumbersSelected(Contact contact);
    }

    /**
     * Created in onCreateView and unregistered in onDestroyView, so its registration matches the
     * lifetime of one view.
     */
    BroadcastReceiver smsReceiver;

    /**
     * Starts with an empty argument Bundle so getArguments is non-null. getContactFromBundle later
     * reads the contact Parcelable from it under the R.string.contact key.
     */
    public ContactFragment() {
        setArguments(new Bundle());
    }

    /**
     * Splits a message that may exceed one SMS with divideMessage and sends all parts as one
     * multipart message, without delivery callbacks. Without SEND_SMS permission it only asks
     * MainActivity to request it, and the message is not sent.
     */
    public void sendLongSMS(String phoneNumber, String message) {
        if(((MainActivity)mContext).checkPermission(Init.SEND_SMS)){
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        }else{
            ((MainActivity)mContext).verifyPermissions(Init.SEND_SMS);
        }
    }


    /**
     * Binds the views, loads the contact and sets up the toolbar, then fills the screen through
     * init. It then wires the refresh, back and edit icons and registers the SMS receiver. The
     * views must be bound and mContact loaded before init, because init reads both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        ContactPropertyListAdapter.ViewHolder holder = new ContactPropertyListAdapter.ViewHolder();
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.ContactToolbar);
        mContactName = (TextView)view.findViewById(R.id.contactName);
        mLastUpdatedText = (TextView)view.findViewById(R.id.last_updated_text);
        mRefreshStatus = (ImageView) view.findViewById(R.id.refreshStatus);
        mStatusInfo = (TextView) view.findViewById(R.id.statusInfo);
        mStatusImage = (ImageView)view.findViewById(R.id.statusImage);
        mCancelMAX = (ImageView)view.findViewById(R.id.cancelMAX);
        mCancelOiler = (ImageView)view.findViewById(R.id.cancelOiler);
        mCancelSludo = (ImageView)view.findViewById(R.id.cancelSludo);

        Log.d(TAG, "onCreateView: started.");

        // mContact is read before mContext is set; nothing between the two lines uses mContext,
        // but everything after needs both.
        mContact = getContactFromBundle();
        mContext = inflater.getContext();

        // READ_SMS is requested on every view creation because the polling task queries the SMS
        // content provider; the result is not awaited here.
        String[] permissions = {Manifest.permission.READ_SMS};
        ActivityCompat.requestPermissions((MainActivity) mContext, permissions, 0);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // Lets this fragment add to the options menu of the toolbar that was just made the action
        // bar.
        setHasOptionsMenu(true);

        init();

        // Either starts a status refresh or, when the contact lacks a number its mode needs, opens
        // a popup that leads to the screen where the number can be set.
        mRefreshStatus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Because && binds tighter than ||, this is three alternatives: "sms" needs a
                // non-empty first SMS number, "call" a non-empty first call number, and "smscall"
                // both. Any other mode value goes to the popup branch.
                if(mContact.getSMSOrCall().equals("sms") && mContact.getUsersPhoneSms1().toString().length()>0 ||
                   mContact.getSMSOrCall().equals("call") && mContact.getUsersPhoneCall1().toString().length()>0 ||
                   mContact.getSMSOrCall().equals("smscall") && mContact.getUsersPhoneSms1().toString().length()>0 && mContact.getUsersPhoneCall1().toString().length()>0){
                    // The flag is set before the loading dialog appears, so a second tap during
                    // the long wait only shows the Toast.
                    if (!isProcessRunning) {
                        isProcessRunning = true;
                        loading_popup();
                        // verifySmsPermissions decides whether the task may run; the task then
                        // sends and reads SMS off the main thread.
                        if (((MainActivity) mContext).verifySmsPermissions()) {
                            new SendSmsTask().execute();
                        } else {
                            // SMS permissions were asked for; the next tap refreshes
                            isProcessRunning = false;
                            loadingPopup.dismiss();
                        }
                    }else{
                        Toast.makeText(getContext(), "Please wait until status refreshes!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // The first button listener is empty. The second routes to the host's number
                    // screens by mode, and "smscall" goes to the SMS-numbers screen.
                    setNumberPopup = new SetNumberPopupDialog(getContext(), new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                        }
                    }, new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            if(mContact.getSMSOrCall().equals("sms")){
                                mOnSmsNumbersListener.onSmsNumbersSelected(mContact);
                            }else if(mContact.getSMSOrCall().equals("call")){
                                mOnCallNumbersListener.onCallNumbersSelected(mContact);
                            }else if(mContact.getSMSOrCall().equals("smscall")){
                                mOnSmsNumbersListener.onSmsNumbersSelected(mContact);
                            }
                        }
                    });

                    // The message is chosen by mode; for any other mode the popup is shown without
                    // a message.
                    if(mContact.getSMSOrCall().equals("call")){
                        setNumberPopup.setMessage("To check device's status,\nCALL number must be set.");
                    }else if(mContact.getSMSOrCall().equals("sms")){
                        setNumberPopup.setMessage("To check device's status,\nSMS number must be set.");
                    }else if(mContact.getSMSOrCall().equals("smscall")){
                        setNumberPopup.setMessage("To check device's status,\nboth SMS and CALL numbers must be set.");
                    }

                    setNumberPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
                    setNumberPopup.show();
                }
            }
        });

        // Listens for incoming SMS broadcasts while the view exists and shows a Toast for messages
        // from the one sender compared below. It does not feed the status refresh, which reads the
        // SMS store instead.
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the SMS message from the intent
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Each entry of the "pdus" extra is one raw PDU byte array. A message split
                    // into several PDUs is handled one PDU at a time, so each matching part shows
                    // its own Toast.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    for (Object pdu : pdus) {
                        SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                        String sender = sms.getOriginatingAddress();
                        String message = sms.getMessageBody();

                        // Check if the message is from the phone number you're waiting for
                        if ("1234567890".equals(sender)) {
                            // Display the message using Toast
                            Toast.makeText(getContext(), "Received message: " + message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };

        // Register the SMS receiver
        mContext.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // The back arrow pops the activity's fragment back stack, returning to the previous entry.
        ImageView ivBackArrow = (ImageView)view.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: clicked back arrow.");
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The edit icon hands the current contact to the host through the listener set in
        // onAttach.
        ImageView ivEdit = (ImageView)view.findViewById(R.id.ivEdit);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: clicked the edit icon.");
                mOnEditContactListener.onEditcontactSelected(mContact);
            }
        });


        return view;
    }
    /**
     * Sends the status query "@#STATUS?" as a single SMS to "+" followed by the country code and
     * the number, joined as they are. For example, code "49" and number "123456" give "+49123456".
     * Any exception is printed and swallowed, so the task still goes on to poll.
     */
    private void sendSMS() {
        String phoneNumber = "+" + mContact.getCountryCode() + mContact.getPhonenumber();
        String message = "@#STATUS?";

        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Tells whether the cursor's current row came from the device by comparing its "address"
     * column with the same number sendSMS builds. PhoneNumberUtils.compare tolerates formatting
     * differences between the two strings. Returns false when the column is absent or the address
     * is null.
     */
    private boolean isFromDevice(Cursor c) {
        int addressIndex = c.getColumnIndex("address");
        if (addressIndex < 0) {
            return false;
        }
        String address = c.getString(addressIndex);
        String phoneNumber = "+" + mContact.getCountryCode() + mContact.getPhonenumber();
        return address != null && PhoneNumberUtils.compare(address, phoneNumber);
    }
    /**
     * Creates a fresh loading dialog for each refresh. SendSmsTask reads its isShowing state, so
     * dismissing the dialog ends the wait early.
     */
    private void loading_popup(){
        loadingPopup = new LoadingPopupDialog(getContext(),null);
        loadingPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);
        loadingPopup.show();
    }

    /**
     * Runs one status round trip: record the first SMS row's id, send the query, then poll for a
     * reply. doInBackground must not touch views; onPostExecute applies the result on the main
     * thread.
     */
    private class SendSmsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created when the task is constructed in the click handler on the main thread, so
         * runnables posted to it also run on the main thread.
         */
        private Handler handler = new Handler();

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The newest message before the request; a reply is any newer one
            cursor = mContext.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
            // If the store is empty, oldMessageId becomes an empty string, which no row id will
            // match.
            oldMessageId = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("_id")) : "";
            cursor.close();
            // The id is recorded before sending, so a reply that arrives right after the send
            // cannot be mistaken for the old row.
            sendSMS();
            // Waits 8 seconds, then polls up to 30 times 2 seconds apart, giving up after about 8
            // + 30 × 2 = 68 seconds plus query time.
            SystemClock.sleep(8000);
            for (int i = 0; i<30; i++) {
                // Polling stops as soon as the loading dialog is gone, returning false so
                // onPostExecute only dismisses it again.
                if (!loadingPopup.isShowing()) {
                    return false;
                }
                cursor = mContext.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
                // String.valueOf turns a null body into the text "null", so the contains checks
                // below do not throw.
                String body = cursor.moveToFirst() ? String.valueOf(cursor.getString(cursor.getColumnIndex("body"))) : "";

                // Only the first row is examined. It is accepted only if it comes from the device
                // number, is not the recorded row, is not the query text itself, and contains both
                // "IN:" and "ARM:". getCount is tested first, so an empty cursor stops the check
                // before isFromDevice reads a row.
                if (cursor.getCount() > 0 && isFromDevice(cursor) && !cursor.getString(cursor.getColumnIndex("_id")).equals(oldMessageId) && !body.equals("@#STATUS?") && body.contains("IN:") && body.contains("ARM:")) {
                    // Only stored here; setStatus reads it later on the main thread.
                    lastStatus = body;
                    cursor.close();
                    return true;
                }
                cursor.close();
                // The cursor is closed before sleeping, so no poll leaves a cursor open.
                SystemClock.sleep(2000);
            }
            // Reached after all 30 polls without a matching reply.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the isAdded check so refresh works again even if the view went away
            // during the task.
            isProcessRunning = false;
            // Once the fragment is detached there is no context to build dialogs with, so nothing
            // else is done.
            if (!isAdded()) {
                return;
            }
            // Built for both outcomes but shown only on success.
            checkmarkPopup = new CheckmarkPopupDialog(getContext());

            checkmarkPopup.getWindow().setBackgroundDrawableResource(R.drawable.popup_style);

            if (result) {
                // The views and the Toasts of setStatus belong to the main thread
                setStatus(lastStatus,mStatusInfo);
                // Must follow setStatus, because it saves the text setStatus just put in
                // mStatusInfo and the currentLogic it chose.
                addToDatabase();
                checkmarkPopup.show();
                checkmarkPopup.updateText("Status Updated!");
                // The loading dialog stays up behind the checkmark for 2.3 seconds and is then
                // dismissed on the main thread through the task's handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingPopup.dismiss();
                    }
                }, 2300);
            } else {
                // On timeout or cancel no message is shown and the previous status stays.
                loadingPopup.dismiss();
            }
        }
    }

    /**
     * Unregisters with the same context used for registration in onCreateView, keeping the pair
     * balanced for each view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister the SMS receiver
        mContext.unregisterReceiver(smsReceiver);
    }

    /**
     * Decodes a reply body into a status text on statusInfo, an image in mStatusImage and the
     * currentLogic code. The table depends first on devices_count, then on an "NC" marker in the
     * body, then on which "IN:" pattern the body contains, and the first matching branch wins. The
     * same "IN:" pattern means different alarms under different markers. With no match it shows
     * "ERROR", the base image for that device count and a long Toast; devices_count 0 changes
     * nothing.
     */
    public void setStatus(String cursorSMS,TextView statusInfo){
        if(devices_count == 1){
            // With one device only the "NC8" marker is recognised, and its table swaps the
            // meanings of the two patterns compared with the unmarked table below.
            if(cursorSMS.contains("NC8")){
                currentLogic = "8";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.sqr1_no_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.sqr1_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.sqr1);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else{
                // Without a recognised marker currentLogic is cleared, so the saved contact
                // records that no marker was found.
                currentLogic = "";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.sqr1_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.sqr1_no_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.sqr1);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }
        }else if(devices_count == 2){
            // Marker order matters because contains matches substrings. "NC8" is tested first, and
            // the "NC7" test excludes "NC78" so that such a body reaches its own branch.
            if(cursorSMS.contains("NC8")){
                currentLogic = "8";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.sqr2_no_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_all_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_2_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_1_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.sqr2);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC7") && !cursorSMS.contains("NC78")){
                // For example, a body with "NC78" also contains "NC7", which is why the condition
                // above also requires that "NC78" be absent.
                currentLogic = "7";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_all_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.sqr2_no_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_1_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_2_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.sqr2);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC78")){
                currentLogic = "78";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_2_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_1_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.sqr2_no_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_all_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.sqr2);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else{
                // The unmarked table for two devices, used when no marker matches; here
                // "IN:11111111" means no alarm.
                currentLogic = "";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_1_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_2_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.sqr2_all_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.sqr2_no_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.sqr2);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }
        }else if(devices_count == 3){
            // Longer markers are tested before the shorter ones they contain: "NC678" contains
            // "NC67" and "NC6", "NC78" contains "NC7", and "NC68" contains "NC6". For example, a
            // body with "NC678" would be decoded with the "NC6" table if that test came first.
            if(cursorSMS.contains("NC678")){
                // Every three-device branch maps its eight "IN:" patterns to the eight
                // combinations of MAX, OILER and SLUDO alarms, each in its own order, plus the
                // error case.
                currentLogic = "678";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC78")){
                // "NC78" is tested after "NC678", which does not contain it, and before "NC7",
                // which it contains.
                currentLogic = "78";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC67")){
                // "NC67" must precede "NC6", because a body with "NC67" also contains "NC6".
                currentLogic = "67";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC68")){
                // "NC68" also contains "NC6", so it is tested first as well.
                currentLogic = "68";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC8")){
                // "NC8" can be tested this late because no earlier marker contains it, and bodies
                // with "NC78" or "NC678" have already been handled.
                currentLogic = "8";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC7")){
                // Reached only by bodies that contain "NC7" but none of "NC678", "NC78" or "NC67".
                currentLogic = "7";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else if(cursorSMS.contains("NC6")){
                // The last marker, reached only when no longer marker containing "NC6" matched.
                currentLogic = "6";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }else{
                // The unmarked three-device table: "IN:11111111" is the no-alarm pattern and
                // "IN:11111000" means all three alarms.
                currentLogic = "";
                if(cursorSMS.contains("IN:11111110")){
                    statusInfo.setText("MAX alarm");
                    mStatusImage.setImageResource(R.drawable.max_alarm);
                }else if(cursorSMS.contains("IN:11111101")){
                    statusInfo.setText("OILER alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_alarm);
                }else if(cursorSMS.contains("IN:11111011")){
                    statusInfo.setText("SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.sludo_alarm);
                }else if(cursorSMS.contains("IN:11111100")){
                    statusInfo.setText("MAX alarm, OILER alarm");
                    mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
                }else if(cursorSMS.contains("IN:11111001")){
                    statusInfo.setText("OILER alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111010")){
                    statusInfo.setText("MAX alarm, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
                }else if(cursorSMS.contains("IN:11111000")){
                    statusInfo.setText("MAX, OILER, SLUDO alarm");
                    mStatusImage.setImageResource(R.drawable.all_alarm);
                }else if(cursorSMS.contains("IN:11111111")){
                    statusInfo.setText("WSZYSTKO GIT");
                    mStatusImage.setImageResource(R.drawable.no_alarm);
                }else{
                    statusInfo.setText("ERROR");
                    mStatusImage.setImageResource(R.drawable.no_data_alarm);
                    Toast.makeText(getContext(),
                            "Status can't be refreshed. Check if you're device is connected to your phone number or to electricity.",Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Saves the refreshed status. It looks up the contact's row id, stamps the current time and
     * shows it in the last-updated text, then writes the status text from mStatusInfo and
     * currentLogic to the row. It must run after setStatus and on the main thread, because it
     * reads a view and may show a Toast.
     */
    public void addToDatabase(){
        Log.d(TAG, "onClick: saving the edited contact.");

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        // Each returned row overwrites contactID, so the last row's first column wins; the value
        // stays -1 when the lookup returns no rows.
        Cursor data = databaseHelper.getContactID(mContact); //get the contact id
        int contactID = -1;
        long duration;

        while(data.moveToNext()){
            contactID = data.getInt(0);
        }
        data.close();
        if(contactID >-1){
            long timeStampMillis = System.currentTimeMillis();

            // The timestamp is stored as decimal text of milliseconds since the epoch, the form
            // init parses with Long.parseLong.
            mContact.setLastTimeUpdated(String.valueOf(timeStampMillis));

            if(!mContact.getLastTimeUpdated().equals("")) {
                long savedlastTimeUpdatedlong = Long.parseLong(mContact.getLastTimeUpdated());
                duration = timeStampMillis - savedlastTimeUpdatedlong;
            }else{
                duration = 0;
            }
            String timeAgo = getTimeAgo(duration);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLastUpdatedText.setText("Last Updated: " + timeAgo);
                }
            });
            // The status text is read back from the view, so the saved text is exactly what
            // setStatus displayed, and init later matches that text against its image table.
            mContact.setCurrentStatus(mStatusInfo.getText().toString());
            mContact.setInputLogic(currentLogic);
            databaseHelper.updateContact(mContact, contactID);
        }else{
            // With no matching row nothing is saved and only a short Toast is shown.
            Toast.makeText(getActivity(),"Database Error",Toast.LENGTH_SHORT).show();
        }
        // Closed on both paths; the cursor itself was already closed after the id loop.
        databaseHelper.close();

    }

    /**
     * Turns a millisecond duration into one coarse "... ago" label using the largest unit that is
     * at least 1. Days are grouped by 30 into the unit labelled "month", and those by 12 into the
     * one labelled "year"; the variables are named weeks and months. For example, 90,000 ms gives
     * 1 minute, so "1 minute ago", and 45 days give weeks = 1, so "1 month ago".
     */
    private String getTimeAgo(long duration) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        // Integer division truncates: 59 days give weeks = 1, and 360 days give weeks = 12 and
        // months = 1.
        long weeks = days / 30;
        long months = weeks / 12;

        if (months > 0) {
            return months + (months == 1 ? " year ago" : " years ago");
        } else if (weeks > 0) {
            return weeks + (weeks == 1 ? " month ago" : " months ago");
        } else if (days > 0) {
            return days + (days == 1 ? " day ago" : " days ago");
        } else if (hours > 0) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        } else if (minutes > 0) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        } else {
            // Durations under a minute fall here, including 0 and negative ones; 0 ms gives "0
            // seconds ago".
            return seconds + (seconds == 1 ? " second ago" : " seconds ago");
        }
    }


    /**
     * Fills the screen from mContact: the name, the last-updated label, the device set and count,
     * and the status image for the stored status text. It is called from onCreateView and again
     * from onResume, so every step must be repeatable.
     */
    private void init(){
        mContactName.setText(mContact.getName());


        // An empty stamp means the contact was never refreshed, so the label keeps its layout
        // text.
        if(mContact.getLastTimeUpdated().equals("")){
            Log.d(TAG,mContact.getLastTimeUpdated()+"zle");
        }else{
            Log.d(TAG,mContact.getLastTimeUpdated()+"dobrze");
            long timeStampMillis = System.currentTimeMillis();
            // The stamp is the millisecond text written by addToDatabase; for example, a stamp
            // 7,200,000 ms old shows "Last Updated: 2 hours ago".
            long savedlastTimeUpdatedlong = Long.parseLong(mContact.getLastTimeUpdated());
            long duration = timeStampMillis - savedlastTimeUpdatedlong;

            String timeAgo = getTimeAgo(duration);
            mLastUpdatedText.setText("Last Updated: " + timeAgo);
        }

        ArrayList<String> properties = new ArrayList<>();
        properties.add(mContact.getPhonenumber());
        ContactPropertyListAdapter adapter = new ContactPropertyListAdapter(getActivity(), R.layout.layout_cardview, properties);

        // currentLogic starts as the stored code and keeps it until a new reply changes it.
        which_devices = mContact.getDevices();
        currentStatus = mContact.getCurrentStatus();
        currentLogic = mContact.getInputLogic();

        // Reset before counting so the second call from onResume does not add to the first; a
        // devices string naming max and oiler counts 2 each time, not 4.
        devices_count = 0;

        // These are substring checks, so a devices string that mentions a name counts it once
        // whatever separators it uses, and each device found hides its cancel icon. A null string
        // leaves the count at 0.
        if(which_devices != null && which_devices.contains("max")){
            mCancelMAX.setVisibility(View.INVISIBLE);
            devices_count++;
        }

        if(which_devices != null && which_devices.contains("oiler")){
            mCancelOiler.setVisibility(View.INVISIBLE);
            devices_count++;
        }

        if(which_devices != null && which_devices.contains("sludo")){
            mCancelSludo.setVisibility(View.INVISIBLE);
            devices_count++;
        }

        // The stored status text picks the image. These are the texts setStatus writes, so a saved
        // status shows the same picture as after a refresh. Any other text, such as "ERROR" or an
        // empty one, shows the base image, and devices_count 0 leaves the layout image.
        if(devices_count == 1){
            if(currentStatus.equals("MAX alarm")){
                mStatusImage.setImageResource(R.drawable.sqr1_alarm);
            }else if(currentStatus.equals("WSZYSTKO GIT")){
                mStatusImage.setImageResource(R.drawable.sqr1_no_alarm);
            }else{
                mStatusImage.setImageResource(R.drawable.sqr1);
            }
        }else if(devices_count == 2){
            if(currentStatus.equals("MAX alarm") ){
                mStatusImage.setImageResource(R.drawable.sqr2_1_alarm);
            }else if(currentStatus.equals("OILER alarm")){
                mStatusImage.setImageResource(R.drawable.sqr2_2_alarm);
            }else if(currentStatus.equals("MAX alarm, OILER alarm")){
                mStatusImage.setImageResource(R.drawable.sqr2_all_alarm);
            }else if(currentStatus.equals("WSZYSTKO GIT")){
                mStatusImage.setImageResource(R.drawable.sqr2_no_alarm);
            }else{
                mStatusImage.setImageResource(R.drawable.sqr2);
            }
        }else if(devices_count == 3){
            if(currentStatus.equals("MAX alarm") ){
                mStatusImage.setImageResource(R.drawable.max_alarm);
            }else if(currentStatus.equals("OILER alarm")){
                mStatusImage.setImageResource(R.drawable.oiler_alarm);
            }else if(currentStatus.equals("SLUDO alarm")){
                mStatusImage.setImageResource(R.drawable.sludo_alarm);
            }else if(currentStatus.equals("MAX alarm, OILER alarm")){
                mStatusImage.setImageResource(R.drawable.max_oiler_alarm);
            }else if(currentStatus.equals("OILER alarm, SLUDO alarm")){
                mStatusImage.setImageResource(R.drawable.oiler_sludo_alarm);
            }else if(currentStatus.equals("MAX alarm, SLUDO alarm")){
                mStatusImage.setImageResource(R.drawable.max_sludo_alarm);
            }else if(currentStatus.equals("MAX, OILER, SLUDO alarm")){
                mStatusImage.setImageResource(R.drawable.all_alarm);
            }else if(currentStatus.equals("WSZYSTKO GIT")){
                mStatusImage.setImageResource(R.drawable.no_alarm);
            }else{
                mStatusImage.setImageResource(R.drawable.no_data_alarm);
            }
        }
        // Clears the refresh guard whenever the screen is rebuilt.
        isProcessRunning = false;
    }


    /**
     * On every resume, checks that the contact row still exists. If it does, the screen is rebuilt
     * from mContact; otherwise the fragment leaves through the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        Cursor data = databaseHelper.getContactID(mContact); //get the contact id
        int contactID = -1;
        while(data.moveToNext()){
            contactID = data.getInt(0);
        }
        data.close();
        databaseHelper.close();
        // init uses the in-memory mContact; the row is only checked for existence here, not
        // reloaded.
        if(contactID >-1){
            init();
        }else{
            // The arguments are cleared so the contact Parcelable is no longer held in this
            // fragment's arguments once it pops.
            getArguments().clear();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Reads the Parcelable stored under the R.string.contact key. The result is null when the key
     * is absent, and the explicit branch returns null when there is no Bundle.
     */
    private Contact getContactFromBundle(){
        Log.d(TAG, "getContactFromBundle: arguments: " + getArguments());

        Bundle bundle = this.getArguments();
        if(bundle != null){
            return bundle.getParcelable(getString(R.string.contact));
        }else{
            return null;
        }
    }

    /**
     * Casts the host activity to each listener interface separately, so a missing interface does
     * not stop the others from being set. A failed cast is logged and leaves that field null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            mOnEditContactListener = (OnEditContactListener) getActivity();
        }catch(ClassCastException e){
            Log.e(TAG, "onAttach: ClassCastException: " + e.getMessage() );
        }
        try{
            mOnSmsNumbersListener = (OnSmsNumbersListener) getActivity();
        }catch(ClassCastException e){
            Log.e(TAG, "onAttach: ClassCastException: " + e.getMessage() );
        }
        try{
            mOnCallNumbersListener = (OnCallNumbersListener) getActivity();
        }catch(ClassCastException e){
            Log.e(TAG, "onAttach: ClassCastException: " + e.getMessage() );
        }
    }


}
