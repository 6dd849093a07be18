/*
 * Builds the settings screen of one saved device from the Contact in its arguments, and routes
 * nine clickable views through one shared listener. Seven of them open a setting screen through
 * MainActivity, which gives each new screen the same Contact and puts it on the back stack. Delete
 * removes the device's rows from the database and pops back. Any other id, such as the back arrow,
 * only pops back. The Contact is kept in a field so the listener, built later, can read it on
 * every click.
 */
package com.ixravio.sqlite.contactapp;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.models.Contact;

/**
 * A device's settings: opens the screen of each setting for the device, or deletes it.
 */
public class EditContactFragment extends Fragment {

    /**
     * Set once in onCreateView, before any listener is attached. Every branch of the click
     * listener passes this same object on.
     */
    private Contact mContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_contact, container, false);
        // Reads the contact under the same string-resource key that MainActivity.openFragment
        // stores it with.
        mContact = getArguments().getParcelable(getString(R.string.contact));
        ((TextView) view.findViewById(R.id.textContactToolbar)).setText(mContact.getName());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast is needed because the navigation methods belong to MainActivity, not to
                // the generic activity.
                MainActivity mainActivity = (MainActivity) getActivity();
                int id = v.getId();
                if (id == R.id.smsNumbers) {
                    mainActivity.onSmsNumbersSelected(mContact);
                } else if (id == R.id.callNumbers) {
                    mainActivity.onCallNumbersSelected(mContact);
                } else if (id == R.id.messageText) {
                    mainActivity.openFragment(new MessageTextFragment(), mContact);
                } else if (id == R.id.autoReport) {
                    mainActivity.openFragment(new AutoReportFragment(), mContact);
                } else if (id == R.id.alarmType) {
                    mainActivity.openFragment(new SmsOrCallFragment(), mContact);
                } else if (id == R.id.inputLogic) {
                    mainActivity.openFragment(new InputLogicFragment(), mContact);
                } else if (id == R.id.inputDelay) {
                    mainActivity.openFragment(new InputDelayFragment(), mContact);
                } else if (id == R.id.deleteContact) {
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // Rows are matched by name and phone number, not by id, so the loop deletes
                    // every row that shares both. For example, two saved devices both named Garage
                    // with 600100200 are both removed.
                    Cursor data = databaseHelper.getContactID(mContact);
                    while (data.moveToNext()) {
                        databaseHelper.deleteContact(data.getInt(0));
                    }
                    data.close();
                    // The cursor is closed before leaving, and popping the back stack takes this
                    // screen away.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        };
        // The back arrow uses the same listener and falls into the final else. Any id added here
        // but not to the if chain would also just pop back.
        for (int id : new int[]{R.id.smsNumbers, R.id.callNumbers, R.id.messageText, R.id.autoReport,
                R.id.alarmType, R.id.inputLogic, R.id.inputDelay, R.id.deleteContact, R.id.ivBackArrow}) {
            view.findViewById(id).setOnClickListener(listener);
        }
        return view;
    }
}
