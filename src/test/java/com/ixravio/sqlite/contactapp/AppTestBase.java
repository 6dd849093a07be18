package com.ixravio.sqlite.contactapp;

import android.Manifest;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.sqlite.contactapp.Utils.DatabaseHelper;
import com.ixravio.sqlite.contactapp.models.Contact;

import device.AlarmDevice;
import phone.SmsInbox;
import phone.SmsSender;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the Launcher does: the phone's inbox and sending, a device at
 * +48 600100200, SEND_SMS and READ_SMS granted. An AsyncTask's background work runs on a thread
 * of its own, and the main thread waits for it to end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AlarmDevice device;
    protected SmsInbox inbox;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpPhone() {
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Thread thread = new Thread(work);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        inbox = SmsInbox.install();
        device = new AlarmDevice("+48600100200");
        SmsSender.connect(device, inbox);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
    }

    /** Saves the devices, then starts MainActivity on the device list */
    protected void start(Contact... contacts) {
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (Contact contact : contacts) {
            databaseHelper.addContact(contact);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A device as the add form saves it, with the number of the device stand-in */
    protected static Contact device(String name, String devices) {
        return new Contact(name, "600100200", null, "", "", "", "", "", "", "MAX alarm", "OILER alarm",
                "SLUDO alarm", "MAX, OILER, SLUDO = OK", devices, "sms", "", "", "48", "", "", "false");
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    protected void click(int id) {
        find(id).performClick();
        idle();
    }

    /** Clicks a button of the popup on top */
    protected void clickInPopup(int id) {
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(id).performClick();
        idle();
    }

    protected void openDevice(int position) {
        ListView list = find(R.id.contactsList);
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** The stored value of a column of the device with that name */
    protected String stored(String name, String column) {
        Cursor cursor = new DatabaseHelper(activity).getAllContacts();
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals(name)) {
                return cursor.getString(1 + Arrays.asList(DatabaseHelper.COLUMNS).indexOf(column));
            }
        }
        return null;
    }
}
