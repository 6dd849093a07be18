/*
 * Runs the screens that text a command to the device and wait for its reply, against the
 * AlarmDevice and SmsInbox set up by AppTestBase. Each test first prepares the device: its inputs,
 * whether it answers, and what the inbox already holds. It then clicks through to a screen and
 * saves, and checks the commands the device received in order and the columns stored in the
 * database. A value is expected to be stored only when a matching reply arrives in time. Otherwise
 * the out-of-time toast shows and the stored value stays as it was. Further tests cover resending
 * unchanged values, missing permissions, a reply that lands after the activity is recreated, and
 * messages from an outside number.
 */
package com.ixravio.sqlite.contactapp;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.hbb20.CountryCodePicker;
import com.ixravio.sqlite.contactapp.Utils.CheckmarkPopupDialog;
import com.ixravio.sqlite.contactapp.models.Contact;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-12 and 14: the screens that send a command and wait for the device's reply */
public class SmsJobsTest extends AppTestBase {
    /**
     * Toast text expected whenever the device's reply does not arrive in time.
     */
    private static final String OUT_OF_TIME = "You ran out of time. Check your or your device's signal";

    /** Starts on the device's settings screen */
    private void settingsOf(Contact contact) {
        // Saves only this contact, so it is always at list position 0.
        start(contact);
        openDevice(0);
        click(R.id.ivEdit);
    }

    private static Contact withSmsNumber(String name, String devices) {
        Contact contact = device(name, devices);
        // Refresh needs an SMS number. Without one, the screen offers to set it instead of
        // sending.
        contact.setUsersPhoneSms1("+44 7700900123");
        return contact;
    }

    /**
     * Uses setChecked rather than a click, so the box ends in the wanted state whatever it was
     * before.
     */
    private void check(int id, boolean checked) {
        ((CompoundButton) find(id)).setChecked(checked);
    }

    @Test
    public void refreshShowsAndStoresTheDevicesStatus() {
        // The input pattern the device reports. For a one-input device the test expects MAX alarm
        // from it.
        device.setInputs("11111110");
        start(withSmsNumber("Garage", "max"));
        openDevice(0);
        // click idles the main looper, and AppTestBase's executor runs the reply wait to its end
        // on its own thread. So the reply is in by the next line.
        click(R.id.refreshStatus);

        assertEquals(Arrays.asList("@#STATUS?"), device.getReceived());
        assertEquals("MAX alarm", text(R.id.statusInfo));
        assertEquals(R.drawable.sqr1_alarm, shadowOf(((ImageView) find(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        assertEquals("MAX alarm", stored("Garage", "CURRENT_STATUS"));
        // The time is stored and shown at once, so the screen reads 0 seconds ago.
        assertNotEquals("", stored("Garage", "LAST_TIME_UPDATED"));
        assertEquals("Last Updated: 0 seconds ago", text(R.id.last_updated_text));
    }

    @Test
    public void refreshWorksOnAnEmptyInboxAndAgainWhenTheStatusIsUnchanged() {
        // Empties the inbox, so reading the newest reply starts with no message at all.
        inbox.delete(Uri.parse("content://sms"), null, null);
        device.setInputs("11111110");
        start(withSmsNumber("Garage", "max"));
        openDevice(0);
        click(R.id.refreshStatus);
        assertEquals("MAX alarm", text(R.id.statusInfo));

        // A second refresh with the same status still sends and still ends with the checkmark
        // popup, so two CheckmarkPopupDialogs are counted.
        click(R.id.refreshStatus);
        assertEquals(Arrays.asList("@#STATUS?", "@#STATUS?"), device.getReceived());
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(popup -> popup instanceof CheckmarkPopupDialog).count());
    }

    @Test
    public void refreshOfTwoInputsReadsTheLogicTheDeviceReports() {
        // The device is sent **NC78 first, so its status reply carries that logic, which the
        // refresh stores in INPUT_LOGIC.
        device.receive("**NC78");
        device.setInputs("11111100");
        start(withSmsNumber("Garage", "maxoiler"));
        openDevice(0);
        click(R.id.refreshStatus);

        assertEquals("WSZYSTKO GIT", text(R.id.statusInfo));
        assertEquals("78", stored("Garage", "INPUT_LOGIC"));
    }

    @Test
    public void refreshWithNoNumberOffersToSetIt() {
        start(device("Garage", "max"));
        openDevice(0);
        click(R.id.refreshStatus);
        // Accepting the popup opens SMS Numbers, and no command goes out.
        clickInPopup(R.id.copy_submit);

        assertEquals("SMS Numbers", text(R.id.textContactToolbar));
        assertEquals(0, device.getReceived().size());
    }

    @Test
    public void smsNumbersAreSentInOrderAndStoredAfterTelOk() {
        settingsOf(device("Garage", "max"));
        click(R.id.smsNumbers);
        // A save with every field empty is refused before anything is sent.
        click(R.id.saveButton);
        assertEquals("Fill in the required field", ShadowToast.getTextOfLatestToast());

        ((CountryCodePicker) find(R.id.countryCodeSMSNum1)).setCountryForPhoneCode(44);
        type(R.id.usersPhoneSms1, "7700900123");
        // Number 3 without number 2 breaks the fill-in-order rule and is refused.
        type(R.id.usersPhoneSms3, "7700900789");
        click(R.id.saveButton);
        assertEquals("Fill in numbers in order!", ShadowToast.getTextOfLatestToast());

        ((CountryCodePicker) find(R.id.countryCodeSMSNum2)).setCountryForPhoneCode(48);
        ((CountryCodePicker) find(R.id.countryCodeSMSNum3)).setCountryForPhoneCode(48);
        type(R.id.usersPhoneSms2, "600100300");
        click(R.id.saveButton);
        // One message carries all three numbers, each with its code and a # before it. The stored
        // values keep a space after the code, as in +48 7700900789.
        assertEquals(Arrays.asList("@#+447700900123#+48600100300#+487700900789"), device.getReceived());
        assertEquals("+44 7700900123", stored("Garage", "USERS_PHONE_SMS1"));
        assertEquals("+48 7700900789", stored("Garage", "USERS_PHONE_SMS3"));
        assertEquals("Garage", text(R.id.textContactToolbar));
    }

    @Test
    public void callNumbersOfferTheSmsNumbersAndAreStoredAfterDialOk() {
        settingsOf(withSmsNumber("Garage", "max"));
        click(R.id.callNumbers);
        // Accepting the popup copies the SMS number into call number 1.
        clickInPopup(R.id.copy_submit);
        assertEquals("7700900123", text(R.id.usersPhoneCall1));
        click(R.id.saveButton);

        assertEquals(Arrays.asList("&#+447700900123"), device.getReceived());
        assertEquals("+44 7700900123", stored("Garage", "USERS_PHONE_CALL1"));
    }

    @Test
    public void onlyTheChangedMessageTextsAreSentAndStoredAfterEachReply() {
        settingsOf(device("Garage", "max"));
        click(R.id.messageText);
        type(R.id.textAlarmMAX, "Tank full");
        type(R.id.textAlarmOK, "All fine");
        click(R.id.saveButton);

        // Only MAX and OK changed, so two messages go: #8# for MAX and #0# for OK. OILER keeps its
        // stored text.
        assertEquals(Arrays.asList("#8#Tank full", "#0#All fine"), device.getReceived());
        assertEquals("Tank full", stored("Garage", "TEXT_ALARM_MAX"));
        assertEquals("OILER alarm", stored("Garage", "TEXT_ALARM_OILER"));
        assertEquals("All fine", stored("Garage", "TEXT_ALARM_OK"));
    }

    @Test
    public void autoReportTimeMustBeOneTo9999() {
        settingsOf(device("Garage", "max"));
        click(R.id.autoReport);
        check(R.id.autoReportCheckBox, true);
        // Both 10000 and the later 0 fall outside 1-9999, so they are refused and nothing is sent.
        type(R.id.inputTime, "10000");
        click(R.id.saveButton);
        assertEquals("Enter correct number (1-9999)", ShadowToast.getTextOfLatestToast());
        type(R.id.inputTime, "0");
        click(R.id.saveButton);
        assertEquals("Enter correct number (1-9999)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.getReceived().size());

        type(R.id.inputTime, "24");
        click(R.id.saveButton);
        // The accepted time is sent as %#T followed by the number.
        assertEquals(Arrays.asList("%#T24"), device.getReceived());
        assertEquals("24", stored("Garage", "AUTO_REPORT_TIME"));
    }

    @Test
    public void alarmTypeSmsAndCallIsSentAsM3() {
        settingsOf(device("Garage", "max"));
        click(R.id.alarmType);
        // The stored value sms leaves SMS ticked, so ticking Call gives both. Both are sent as
        // %#M3 and stored as smscall.
        check(R.id.checkBoxCall, true);
        click(R.id.saveButton);

        assertEquals(Arrays.asList("%#M3"), device.getReceived());
        assertEquals("smscall", stored("Garage", "SMS_OR_CALL"));
    }

    @Test
    public void inputLogicIsSentAsNcDigitsAndStoredAfterItsOk() {
        settingsOf(device("Garage", "maxoiler"));
        click(R.id.inputLogic);
        // With both switches on for a two-input device, the command is **NC78 and 78 is stored.
        check(R.id.logicSwitchMAX, true);
        check(R.id.logicSwitchOiler, true);
        click(R.id.saveButton);

        assertEquals(Arrays.asList("**NC78"), device.getReceived());
        assertEquals("78", stored("Garage", "INPUT_LOGIC"));
    }

    @Test
    public void inputDelayOnIsSentAsDt02() {
        settingsOf(device("Garage", "max"));
        click(R.id.inputDelay);
        // Delay on is sent as %#DT02 and stored as true.
        check(R.id.inputDelayCheckBox, true);
        click(R.id.saveButton);

        assertEquals(Arrays.asList("%#DT02"), device.getReceived());
        assertEquals("true", stored("Garage", "INPUT_DELAY"));
    }

    @Test
    public void unchangedValuesAreSentAgainWhenAsked() {
        // Saves each of the seven screens unchanged and accepts the resend popup every time.
        sendEveryScreenAgain(true);

        // Ten commands come from seven screens, because the message text screen sends its four
        // texts as one message each. Empty values still go out, for example %#T0 and %#DT00.
        assertEquals(Arrays.asList("@#+447700900123", "&#+447700900456", "#8#MAX alarm", "#7#OILER alarm",
                "#6#SLUDO alarm", "#0#MAX, OILER, SLUDO = OK", "%#T0", "%#M1", "**NC0", "%#DT00"), device.getReceived());
        assertStoredAsSet();
    }

    /**
     * Starts on the settings of a device with an SMS and a call number, and sends each screen's
     * values again; each save ends back on the settings, or runs out of time when unanswered
     */
    private void sendEveryScreenAgain(boolean answered) {
        Contact garage = withSmsNumber("Garage", "max");
        garage.setUsersPhoneCall1("+44 7700900456");
        settingsOf(garage);
        // The same seven screens that EditContactFragment opens, in its order.
        for (int screen : new int[]{R.id.smsNumbers, R.id.callNumbers, R.id.messageText, R.id.autoReport,
                R.id.alarmType, R.id.inputLogic, R.id.inputDelay}) {
            click(screen);
            click(R.id.saveButton);
            // Accepts the resend through SmsPopupDialog's submit button, labelled Send again.
            clickInPopup(R.id.copy_submit);
            if (!answered) {
                assertEquals(OUT_OF_TIME, ShadowToast.getTextOfLatestToast());
                // Running out of time leaves the setting screen open, so the back arrow returns to
                // the settings.
                click(R.id.ivBackArrow);
            }
            assertEquals("Garage", text(R.id.textContactToolbar));
        }
    }

    /**
     * The values of sendEveryScreenAgain's device as it started. A resend, answered or not, must
     * leave them unchanged.
     */
    private void assertStoredAsSet() {
        assertEquals("+44 7700900123", stored("Garage", "USERS_PHONE_SMS1"));
        assertEquals("", stored("Garage", "USERS_PHONE_SMS2"));
        assertEquals("+44 7700900456", stored("Garage", "USERS_PHONE_CALL1"));
        assertEquals("MAX alarm", stored("Garage", "TEXT_ALARM_MAX"));
        assertEquals("", stored("Garage", "AUTO_REPORT_TIME"));
        assertEquals("sms", stored("Garage", "SMS_OR_CALL"));
        assertEquals("", stored("Garage", "INPUT_LOGIC"));
        assertEquals("false", stored("Garage", "INPUT_DELAY"));
    }

    @Test
    public void aResendThatGetsNoReplyLeavesTheStoredValuesAsTheyWere() {
        device.setOnline(false);
        // The inbox has no old messages either, so nothing in it can pass for a reply.
        inbox.delete(Uri.parse("content://sms"), null, null);
        sendEveryScreenAgain(false);

        // All ten commands still go out; only the replies are missing.
        assertEquals(10, device.getReceived().size());
        assertStoredAsSet();
        click(R.id.smsNumbers);
        // The screen reopens from the stored values and shows the number without its country code.
        assertEquals("7700900123", text(R.id.usersPhoneSms1));
        assertEquals("", text(R.id.usersPhoneSms2));
    }

    @Test
    public void aChangeThatGotNoReplyIsSentAgainOnTheNextSave() {
        device.setOnline(false);
        settingsOf(device("Garage", "max"));
        click(R.id.inputDelay);
        check(R.id.inputDelayCheckBox, true);
        // The first save times out and stores nothing.
        click(R.id.saveButton);
        assertEquals(OUT_OF_TIME, ShadowToast.getTextOfLatestToast());

        device.setOnline(true);
        // The same screen is still open with the box ticked. The unconfirmed change counts as a
        // change again, so %#DT02 goes a second time.
        click(R.id.saveButton);
        assertEquals(Arrays.asList("%#DT02", "%#DT02"), device.getReceived());
        assertEquals("true", stored("Garage", "INPUT_DELAY"));
    }

    @Test
    public void onlyTheDevicesReplyToThisCommandConfirmsIt() {
        device.setOnline(false);
        ContentValues earlierReply = new ContentValues();
        earlierReply.put("address", "+48600100200");
        earlierReply.put("body", "DT IS 02");
        // This message is an hour old, older than the send, so it must not count as the reply.
        earlierReply.put("date", System.currentTimeMillis() - 3600000);
        inbox.insert(Uri.parse("content://sms"), earlierReply);
        settingsOf(device("Garage", "max"));
        click(R.id.inputDelay);
        check(R.id.inputDelayCheckBox, true);
        click(R.id.saveButton);
        assertEquals(OUT_OF_TIME, ShadowToast.getTextOfLatestToast());
        click(R.id.ivBackArrow);

        // A fresh message from the device, but its text is not the reply this command waits for.
        inbox.send("+48600100200", "Only SMS Report");
        click(R.id.alarmType);
        check(R.id.checkBoxSMS, false);
        check(R.id.checkBoxCall, true);
        click(R.id.saveButton);
        assertEquals(OUT_OF_TIME, ShadowToast.getTextOfLatestToast());
        click(R.id.ivBackArrow);

        // The right text, but from another number, so it must not confirm the SMS number.
        inbox.send("+15550100", "TEL OK");
        click(R.id.smsNumbers);
        type(R.id.usersPhoneSms1, "7700900123");
        click(R.id.saveButton);
        assertEquals(OUT_OF_TIME, ShadowToast.getTextOfLatestToast());

        // None of the three changes reached the database.
        assertEquals("false", stored("Garage", "INPUT_DELAY"));
        assertEquals("sms", stored("Garage", "SMS_OR_CALL"));
        assertEquals("", stored("Garage", "USERS_PHONE_SMS1"));
    }

    @Test
    public void withoutReadingSmsNothingIsSentAndThePermissionsAreAskedFor() {
        // SEND_SMS stays granted, but without READ_SMS the permission check asks for both
        // permissions and nothing is sent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        start(withSmsNumber("Garage", "max"));
        openDevice(0);
        click(R.id.refreshStatus);
        // The loading popup is not showing, so no wait began.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS)));

        click(R.id.ivEdit);
        click(R.id.messageText);
        type(R.id.textAlarmMAX, "Tank full");
        click(R.id.saveButton);
        assertEquals(0, device.getReceived().size());
        // The save is refused in place: the screen stays on Message Text and nothing is sent.
        assertEquals("Message Text", text(R.id.textContactToolbar));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReplyThatComesAfterTheScreenTurnedIsStored() {
        List<Runnable> waiting = new ArrayList<>();
        // Background work is only collected here, so the wait can run after the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        settingsOf(device("Garage", "max"));
        click(R.id.messageText);
        type(R.id.textAlarmMAX, "Tank full");
        click(R.id.saveButton);
        // Recreation replaces the activity and its fragments while the wait is still pending.
        controller.recreate();
        idle();

        // Runs the pending wait to its end on its own thread, then idles so its result reaches the
        // main thread.
        Thread wait = new Thread(waiting.get(0));
        wait.start();
        try {
            wait.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
        assertEquals(Arrays.asList("#8#Tank full"), device.getReceived());
        // The late reply still updates the database.
        assertEquals("Tank full", stored("Garage", "TEXT_ALARM_MAX"));
    }

    @Test
    public void aDeviceThatDoesNotAnswerRunsOutOfTimeAndNothingIsStored() {
        device.setOnline(false);
        settingsOf(device("Garage", "max"));
        click(R.id.autoReport);
        check(R.id.autoReportCheckBox, true);
        type(R.id.inputTime, "24");
        // %#T24 is sent but gets no answer, so AUTO_REPORT_TIME stays empty.
        click(R.id.saveButton);

        assertEquals(Arrays.asList("%#T24"), device.getReceived());
        assertEquals(OUT_OF_TIME, ShadowToast.getTextOfLatestToast());
        assertEquals("", stored("Garage", "AUTO_REPORT_TIME"));
    }

    /**
     * Puts a message from that number into the inbox, then idles so the main thread handles
     * whatever the insert set off.
     */
    private void smsFrom1234567890(String body) {
        ContentValues message = new ContentValues();
        message.put("address", "1234567890");
        message.put("body", body);
        inbox.insert(Uri.parse("content://sms"), message);
        idle();
    }

    @Test
    public void anSmsFrom1234567890ShowsOnceWhileADeviceIsOpenAndNotOnTheList() {
        start(device("Garage", "max"));
        openDevice(0);
        click(R.id.ivEdit);
        // Going back from the settings lands on the device screen, where the message is expected
        // to show.
        click(R.id.ivBackArrow);
        smsFrom1234567890("Power back");

        assertEquals("Received message: Power back", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // Back again to the list. A message arriving there adds no toast, so the count stays at 1.
        click(R.id.ivBackArrow);
        smsFrom1234567890("Door open");
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
