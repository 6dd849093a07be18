package com.ixravio.sqlite.contactapp.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixravio.sqlite.contactapp.models.Contact;

/**
 * One row per Contact. The id comes first, then the fields in the order of the Contact
 * constructor, so getString(i) is the constructor's i-th argument.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contacts.db";
    private static final String TABLE_NAME = "contacts_table";
    public static final String COL0 = "ID";
    public static final String[] COLUMNS = {"NAME", "PHONE_NUMBER", "PROFILE_IMAGE",
            "USERS_PHONE_SMS1", "USERS_PHONE_SMS2", "USERS_PHONE_SMS3",
            "USERS_PHONE_CALL1", "USERS_PHONE_CALL2", "USERS_PHONE_CALL3",
            "TEXT_ALARM_MAX", "TEXT_ALARM_OILER", "TEXT_ALARM_SLUDO", "TEXT_ALARM_OK",
            "DEVICES", "SMS_OR_CALL", "AUTO_REPORT_TIME", "CURRENT_STATUS", "COUNTRY_CODE",
            "LAST_TIME_UPDATED", "INPUT_LOGIC", "INPUT_DELAY"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_NAME + " (" + COL0 + " INTEGER PRIMARY KEY AUTOINCREMENT";
        for (String column : COLUMNS) {
            sql += ", " + column + " TEXT";
        }
        db.execSQL(sql + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Insert a new contact into the database
     * @return true when the row was inserted
     */
    public boolean addContact(Contact contact) {
        return getWritableDatabase().insert(TABLE_NAME, null, toValues(contact)) != -1;
    }

    /**
     * Retrieve all contacts, in the order they were added
     */
    public Cursor getAllContacts() {
        return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * Update a contact's row with every field of the contact
     */
    public boolean updateContact(Contact contact, int id) {
        return getWritableDatabase().update(TABLE_NAME, toValues(contact), COL0 + " = ?",
                new String[]{String.valueOf(id)}) == 1;
    }

    /**
     * Retrieve the id(s) of the rows with this contact's name and phone number
     */
    public Cursor getContactID(Contact contact) {
        return getReadableDatabase().query(TABLE_NAME, new String[]{COL0},
                COLUMNS[0] + " = ? AND " + COLUMNS[1] + " = ?",
                new String[]{contact.getName(), contact.getPhonenumber()}, null, null, null);
    }

    /**
     * Delete the row with this id
     */
    public int deleteContact(int id) {
        return getWritableDatabase().delete(TABLE_NAME, COL0 + " = ?", new String[]{String.valueOf(id)});
    }

    private ContentValues toValues(Contact c) {
        String[] values = {c.getName(), c.getPhonenumber(), c.getProfileImage(),
                c.getUsersPhoneSms1(), c.getUsersPhoneSms2(), c.getUsersPhoneSms3(),
                c.getUsersPhoneCall1(), c.getUsersPhoneCall2(), c.getUsersPhoneCall3(),
                c.getTextAlarmMAX(), c.getTextAlarmOiler(), c.getTextAlarmSludo(), c.getTextAlarmOK(),
                c.getDevices(), c.getSMSOrCall(), c.getAutoReportTime(), c.getCurrentStatus(),
                c.getCountryCode(), c.getLastTimeUpdated(), c.getInputLogic(), c.getInputDelay()};
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            contentValues.put(COLUMNS[i], values[i]);
        }
        return contentValues;
    }
}
