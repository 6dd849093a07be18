package phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the phone's SMS inbox, content://sms. A query gives every message, newest first,
 * with Android's SMS columns in their order, so column 12 is the body and "address" the sender.
 * Messages on their way land at the next look into the inbox, in order, and each is broadcast as
 * android.provider.Telephony.SMS_RECEIVED, as a phone does. An insert keeps the "date" it is
 * given. Reading it takes READ_SMS, and a delete empties it.
 */
public class SmsInbox extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "thread_id", "address", "person", "date",
            "date_sent", "protocol", "read", "status", "type", "reply_path_present", "subject",
            "body", "service_center", "locked", "sub_id", "error_code", "creator", "seen"};

    private final List<Object[]> messages = new ArrayList<>();
    private final Deque<String[]> onTheirWay = new ArrayDeque<>();
    private int lastId;

    /** Registers the inbox for content://sms, holding one ordinary message as a phone does */
    public static SmsInbox install() {
        SmsInbox inbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
        ContentValues message = new ContentValues();
        message.put("address", "+15550100");
        message.put("body", "See you at six");
        inbox.insert(Uri.parse("content://sms"), message);
        return inbox;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A message from address that lands at the next look into the inbox */
    public synchronized void send(String address, String body) {
        onTheirWay.add(new String[]{address, body});
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Reading SMS takes android.permission.READ_SMS");
        }
        for (String[] next = onTheirWay.poll(); next != null; next = onTheirWay.poll()) {
            land(next[0], next[1], System.currentTimeMillis());
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = messages.size() - 1; i >= 0; i--) {
            cursor.addRow(messages.get(i));
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Long date = values.getAsLong("date");
        return land(values.getAsString("address"), values.getAsString("body"), date != null ? date : System.currentTimeMillis());
    }

    private Uri land(String address, String body, long date) {
        int id = ++lastId;
        messages.add(new Object[]{id, 1, address, null, date, date, 0, 0, -1, 1, 0, null, body, null, 0, -1, 0, null, 0});
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu(address, body)});
        intent.putExtra("format", "3gpp");
        getContext().sendBroadcast(intent);
        return Uri.parse("content://sms/" + id);
    }

    /** The 3GPP SMS-DELIVER PDU of the message, with its text in UCS-2 */
    private static byte[] pdu(String address, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = address.replace("+", "");
        out.write(0x00);                                   // no service centre
        out.write(0x04);                                   // SMS-DELIVER, no more messages
        out.write(digits.length());
        out.write(address.startsWith("+") ? 0x91 : 0x81);  // international or unknown number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
        out.write(0x00);                                   // protocol identifier
        out.write(0x08);                                   // UCS-2
        out.write(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // time stamp 2024-01-01 00:00
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = messages.size();
        messages.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
