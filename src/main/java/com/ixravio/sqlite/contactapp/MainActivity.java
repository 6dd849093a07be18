package com.ixravio.sqlite.contactapp;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixravio.sqlite.contactapp.Utils.Init;
import com.ixravio.sqlite.contactapp.models.Contact;

/**
 * Holds every screen as a fragment, starting with the device list. Each screen it opens gets the
 * same Contact object under R.string.contact and goes on the back stack.
 */
public class MainActivity extends AppCompatActivity implements
        ContactFragment.OnEditContactListener,
        ContactFragment.OnSmsNumbersListener,
        ContactFragment.OnCallNumbersListener {

    private static final int VERIFY_PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ViewContactsFragment())
                    .commit();
        }
    }

    @Override
    public void onEditcontactSelected(Contact contact) {
        openFragment(new EditContactFragment(), contact);
    }

    @Override
    public void onSmsNumbersSelected(Contact contact) {
        openFragment(new SmsNumbersFragment(), contact);
    }

    @Override
    public void onCallNumbersSelected(Contact contact) {
        openFragment(new CallNumbersFragment(), contact);
    }

    /**
     * Shows the fragment in place of the current screen, with the contact in its arguments.
     */
    public void openFragment(Fragment fragment, Contact contact) {
        Bundle args = new Bundle();
        args.putParcelable(getString(R.string.contact), contact);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public boolean checkPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when SMS can be sent and read; otherwise asks for both permissions and gives false.
     */
    public boolean verifySmsPermissions() {
        if (checkPermission(Init.SEND_SMS) && checkPermission(Init.READ_SMS)) {
            return true;
        }
        verifyPermissions(Init.SEND_SMS, Init.READ_SMS);
        return false;
    }

    public void verifyPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, VERIFY_PERMISSIONS_REQUEST);
    }
}
