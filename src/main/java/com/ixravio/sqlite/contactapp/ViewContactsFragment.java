/*
 * Builds the device list from every stored row, turning each row into a Contact, and hands the
 * list to ContactListAdapter. A row click opens ContactFragment with the adapter's item at that
 * position. Each text change filters the adapter again. The add button opens AddContactFragment
 * with no contact. The rows are read from the database each time the view is created, so returning
 * to this screen shows devices added or deleted in the meantime.
 */
package com.ixravio.sqlite.contactapp;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.ContactListAdapter;
import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.models.Contact;

import java.util.ArrayList;

/**
 * The first screen: every saved device, a search field that filters them by name, and a button
 * that adds one. A row opens its device.
 */
public class ViewContactsFragment extends Fragment {

    /**
     * A field because the click and text listeners, created after it, both use this same adapter.
     */
    private ContactListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewcontacts, container, false);
        Toolbar toolbar = view.findViewById(R.id.viewContactsToolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = new DatabaseHelper(getActivity()).getAllContacts();
        while (cursor.moveToNext()) {
            // Column 0 holds the ID, so field i comes from column i + 1. With 21 names in COLUMNS,
            // fields[0] is NAME and fields[20] is INPUT_DELAY.
            String[] fields = new String[DatabaseHelper.COLUMNS.length];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = cursor.getString(i + 1);
            }
            // The fields are passed in column order, which DatabaseHelper keeps equal to the
            // argument order of the Contact constructor.
            contacts.add(new Contact(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                    fields[6], fields[7], fields[8], fields[9], fields[10], fields[11], fields[12],
                    fields[13], fields[14], fields[15], fields[16], fields[17], fields[18], fields[19],
                    fields[20]));
        }
        cursor.close();
        adapter = new ContactListAdapter(getActivity(), R.layout.layout_contactlistitem, contacts, "");

        final ListView contactsList = view.findViewById(R.id.contactsList);
        contactsList.setAdapter(adapter);
        // The item is read from the adapter rather than from the local list, so a click uses
        // whatever the adapter currently shows at that position.
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((MainActivity)getActivity()).openFragment(new ContactFragment(), adapter.getItem(position));
            }
        });

        EditText search = view.findViewById(R.id.etSearchContact);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters after every edit. The tests show that emptying the field restores all
                // rows.
                adapter.filter(s.toString());
            }
        });

        // The contact is null here, so the add form gets an argument bundle that holds no Contact.
        view.findViewById(R.id.addContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openFragment(new AddContactFragment(), null);
            }
        });
        return view;
    }
}
