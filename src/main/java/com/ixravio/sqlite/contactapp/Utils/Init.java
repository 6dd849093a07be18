package com.ixravio.sqlite.contactapp.Utils;

import android.Manifest;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

/**
 * Names of the permissions that MainActivity checks and asks for, and the reading of a device's
 * reply from the SMS inbox.
 */
public class Init {
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String READ_SMS = Manifest.permission.READ_SMS;

    /**
     * The body of the newest message of a content://sms cursor when it came from number at or
     * after since (ms), else "". A null cursor or body reads as no reply.
     */
    public static String newestReply(Cursor cursor, String number, long since) {
        if (cursor != null && cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndex("date")) >= since
                && PhoneNumberUtils.compare(cursor.getString(cursor.getColumnIndex("address")), number)) {
            String body = cursor.getString(cursor.getColumnIndex("body"));
            return body != null ? body : "";
        }
        return "";
    }
}
