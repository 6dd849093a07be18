/*
 * Collects a new device entry from a form (name, phone number, country code and at least one of
 * three device switches) and saves it as a Contact through DatabaseHelper before returning to the
 * previous screen. onCreateView binds the widgets, wires the back arrow and the check mark, then
 * installs the phone-number watcher, so every listener exists before the view is returned. The
 * save handler reads the widgets only when tapped. The string helpers at the bottom are static and
 * keep no state.
 */
package com.ixravio.sqlite.contactapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.models.Contact;
import com.hbb20.CountryCodePicker;

import de.hdodenhof.circleimageview.CircleImageView;

public class AddContactFragment extends Fragment {

    private static final String TAG = "AddContactFragment";

    //widgets
    private EditText mName, mPhoneNumber;
    private CircleImageView mContactImage;
    MainActivity mainActivity = new MainActivity();

    //data variables
    private String mSelectedImagePath;

    SwitchCompat mCheckBoxMAX;
    SwitchCompat mCheckBoxOiler;
    SwitchCompat mCheckBoxSludo;

    private Toolbar toolbar;

    private int mPreviousKeyStroke;

    private CountryCodePicker countryCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addcontact, container, false);

        mPhoneNumber = view.findViewById(R.id.etContactPhone);
        mName  = view.findViewById(R.id.etContactName);
        mContactImage  = view.findViewById(R.id.contactImage);
        mCheckBoxMAX  = view.findViewById(R.id.checkBoxMAX);
        mCheckBoxOiler  = view.findViewById(R.id.checkBoxOiler);
        mCheckBoxSludo  = view.findViewById(R.id.checkBoxSludo);
        toolbar = view.findViewById(R.id.EditContactToolbar);
        countryCode = view.findViewById(R.id.countryCode);
        Log.d(TAG, "onCreateView: started.");
        // Nothing in this fragment assigns the image path afterward, so a contact saved from this
        // form gets null for it.
        mSelectedImagePath = null;

        TextView contactToolbarText = view.findViewById(R.id.textContactToolbar);
        contactToolbarText.setText("Add Device");

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // Asks for options-menu callbacks to go with the toolbar being set as the activity's
        // action bar; that cast requires the host to be an AppCompatActivity.
        setHasOptionsMenu(true);

        //back arrow pops the back stack
        ImageView ivBackArrow  = view.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: clicked back arrow.");
                // Returns to the previous back-stack entry without saving anything typed.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //check mark to add the new contact and navigate back
        ImageView confirmNewContact = view.findViewById(R.id.ivCheckMark);
        confirmNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: attempting to save new contact.");

                // The device string is built by appending, in a fixed order, the key of each
                // switched-on device with no separator. For example, MAX and SLUDO on gives
                // "maxsludo", and all three give "maxoilersludo". It stays empty when none is on.
                String devices = "";

                if (mCheckBoxMAX.isChecked()) {
                    devices = devices + "max";
                }

                if (mCheckBoxOiler.isChecked()) {
                    devices = devices + "oiler";
                }

                if (mCheckBoxSludo.isChecked()) {
                    devices = devices + "sludo";
                }

                //check for empty fields
                if(!mName.getText().toString().isEmpty() && mPhoneNumber.getText().toString().length() > 0 && devices != ""){
                    // Reached only when the name and phone fields have text and at least one
                    // device was chosen; otherwise the toast below is shown and nothing is
                    // written.
                    Log.d(TAG, "onClick: saving new contact. " + mName.getText().toString());

                    //create new contact
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // The phone number is stored as typed, and the picker's selected country code
                    // is passed as its own argument. The devices string and several fixed texts
                    // are set here, and the remaining fields start empty.
                    Contact contact = new Contact(
                            mName.getText().toString(),
                            mPhoneNumber.getText().toString(),
                            mSelectedImagePath,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "MAX alarm",
                            "OILER alarm",
                            "SLUDO alarm",
                            "MAX, OILER, SLUDO = OK",
                            devices,
                            "sms",
                            "",
                            "",
                            countryCode.getSelectedCountryCode(),
                            "",
                            "",
                            "false"
                    );

                    //insert a new contact into database
                    if(databaseHelper.addContact(contact)){
                        //navigate back
                        getActivity().getSupportFragmentManager().popBackStack();
                    }else{
                        // addContact reported failure, so the form stays open with its input kept.
                        Toast.makeText(getActivity(), "Error Saving", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(), "You must fill in name, phone number and choose a device", Toast.LENGTH_SHORT).show();
                }
            }
        });
        initOnTextChangeListener();
        return view;

    }

    /**
     * Limits the phone number to 15 characters as it is being entered
     */
    private void initOnTextChangeListener(){
        // Records the code of each key event. Returning false leaves the event to the EditText, so
        // typing still works.
        mPhoneNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                mPreviousKeyStroke = keyCode;
                return false;
            }
        });

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String number = s.toString();

                Log.d(TAG, "afterTextChanged:  " + number);

                // Trims only when the text is exactly 16 characters, so typing a 16th digit drops
                // it and leaves 15. setText fires this watcher again, but at 15 characters the
                // check fails, so it does not loop. The cursor is moved to the end because setText
                // resets the selection.
                if(number.length() == 16){
                    //remove the last character
                    number = removeLastChar(number);

                    //set the text
                    mPhoneNumber.setText(number);
                    //set the cursor
                    int cursorPosition = mPhoneNumber.getText().length();
                    mPhoneNumber.setSelection(cursorPosition);
                }
            }
        });
    }

    public static String removeLastChar(String s) {
        // Returns s without its last character, e.g. "1234" becomes "123"; null or blank input
        // gives "".
        return removeChars(s, 1);
    }

    public static String addDash(String s) {
        // Inserts a dash before the last character, e.g. "12345" becomes "1234-5".
        return addDashForNumber(s, 1);
    }

    /**
     * Removes 'numberOfCharactersToRemove' characters from the end of the string
     *
     * @param s                             - the string to remove characters from
     * @param numberOfCharactersToRemove    - number of characters to remove
     * @return new string with removed characters, or an empty string for null or blank input
     */
    public static String removeChars(String s, int numberOfCharactersToRemove) {
        if (s == null || s.trim().isEmpty()) {
            return "";
        }
        // Whitespace-only input counts as blank. A count of 0 returns s unchanged, and a count
        // larger than the length makes substring throw StringIndexOutOfBoundsException.
        return s.substring(0, s.length() - numberOfCharactersToRemove);
    }


    /**
     * Removes 'numberOfCharactersToRemove' characters from the end of the string,
     * then appends a dash followed by the original last character
     *
     * @param s                             - the string to insert the dash into
     * @param numberOfCharactersToRemove    - number of characters to remove
     * @return new string with the dash, or an empty string for null or blank input
     */
    public static String addDashForNumber(String s, int numberOfCharactersToRemove) {
        if (s == null || s.trim().isEmpty()) {
            return "";
        }
        String lastchar = s.substring(s.length()-1);
        // The last character is re-added after the dash whatever count was removed, so "12345"
        // with a count of 2 gives "123-5", dropping the "4".
        return s.substring(0, s.length() - numberOfCharactersToRemove) + "-" + lastchar;
    }

}
