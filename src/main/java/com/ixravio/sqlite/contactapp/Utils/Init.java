package com.ixravio.sqlite.contactapp.Utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Names of the permissions that MainActivity checks and asks for, and the reading of a device's
 * reply from the SMS inbox.
 */
public class Init {
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String READ_SMS = Manifest.permission.READ_SMS;

    /**
     * The body of the newest message in the SMS inbox (content://sms) when it came from number at
     * or after since (ms), else "". No inbox or a null body reads as no reply.
     */
    public static String newestReply(Context context, String number, long since) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        if (cursor == null) {
            return "";
        }
        String body = null;
        if (cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndex("date")) >= since
                && PhoneNumberUtils.compare(cursor.getString(cursor.getColumnIndex("address")), number)) {
            body = cursor.getString(cursor.getColumnIndex("body"));
        }
        cursor.close();
        return body != null ? body : "";
    }
}
