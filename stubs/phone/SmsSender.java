/*
 * Passes texts sent to the connected device's number to it and queues its reply in the inbox;
 * before connect, sends are only recorded.
 */
package phone;

import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import device.AlarmDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Stand-in for the phone's SMS sending: a Robolectric shadow of SmsManager (robolectric.properties
 * installs it). A text sent to the connected device's number reaches the device, and the device's
 * reply is put on its way to the inbox from the device's number.
 */
@Implements(SmsManager.class)
public class SmsSender extends ShadowSmsManager {
    private static final int PART_LENGTH = 160;
    private static AlarmDevice device;
    private static SmsInbox inbox;

    public static void connect(AlarmDevice alarmDevice, SmsInbox smsInbox) {
        device = alarmDevice;
        inbox = smsInbox;
    }

    /**
     * Fixed 160-character pieces, unlike Android, which sizes parts by encoding, such as 70 for
     * UCS-2.
     */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += PART_LENGTH) {
            parts.add(text.substring(i, Math.min(text.length(), i + PART_LENGTH)));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   android.app.PendingIntent sentIntent, android.app.PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        deliver(destinationAddress, text);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                                            ArrayList<android.app.PendingIntent> sentIntents,
                                            ArrayList<android.app.PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        deliver(destinationAddress, String.join("", parts));
    }

    private static void deliver(String destinationAddress, String text) {
        if (device != null && PhoneNumberUtils.compare(destinationAddress, device.getNumber())) {
            String reply = device.receive(text);
            if (reply != null) {
                inbox.send(device.getNumber(), reply);
            }
        }
    }
}
