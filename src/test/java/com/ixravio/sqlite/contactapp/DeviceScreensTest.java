/*
 * Checks a device's screen and its settings screen against saved Contacts. The status picture and
 * the cancel markers follow the device's inputs and stored status, and each setting screen opens
 * filled from the stored values. Each setting screen is left by cancel or back, and the test
 * expects a return to the settings screen with the device name still in its toolbar. The last test
 * deletes a device from its settings and checks both the list and the database.
 */
package com.ixravio.sqlite.contactapp;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixravio.sqlite.contactapp.models.Contact;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 13: a device's screen and its settings screen */
public class DeviceScreensTest extends AppTestBase {

    /**
     * Resource id of the drawable behind the status image.
     */
    private int statusPicture() {
        return shadowOf(((ImageView) find(R.id.statusImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingADeviceShowsItsNameAndTheStatusPictureForItsInputs() {
        Contact one = device("Garage", "max");
        // The status is set before start saves the contact, so the device screen reads it from the
        // database.
        one.setCurrentStatus("MAX alarm");
        Contact three = device("Mill", "maxoilersludo");
        three.setCurrentStatus("OILER alarm, SLUDO alarm");
        start(one, three);

        openDevice(0);
        assertEquals("Garage", text(R.id.contactName));
        assertEquals(R.drawable.sqr1_alarm, statusPicture());
        // For this one-input device with a MAX alarm, the test expects the MAX cancel marker
        // hidden and the other two shown.
        assertEquals(View.INVISIBLE, find(R.id.cancelMAX).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.cancelOiler).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.cancelSludo).getVisibility());

        // Goes back first so that openDevice works on the list again.
        click(R.id.ivBackArrow);
        openDevice(1);
        assertEquals("Mill", text(R.id.contactName));
        // Three inputs with OILER and SLUDO alarms give the oiler_sludo_alarm picture and hide the
        // SLUDO marker.
        assertEquals(R.drawable.oiler_sludo_alarm, statusPicture());
        assertEquals(View.INVISIBLE, find(R.id.cancelSludo).getVisibility());
    }

    @Test
    public void theSettingsScreenOpensEachSettingWithTheDevicesValues() {
        Contact garage = device("Garage", "maxoiler");
        // Stored with its country code, but the SMS numbers screen shows only 7700900123.
        garage.setUsersPhoneSms1("+44 7700900123");
        garage.setUsersPhoneCall1("+44 7700900456");
        garage.setAutoReportTime("24");
        garage.setSMSorCall("smscall");
        // For a two-input device, 78 is expected to show as [NC] for MAX and Oiler and as [NO] for
        // Sludo.
        garage.setInputLogic("78");
        garage.setInputDelay("true");
        start(garage);
        openDevice(0);
        click(R.id.ivEdit);
        assertEquals("Garage", text(R.id.textContactToolbar));

        click(R.id.smsNumbers);
        assertEquals("SMS Numbers", text(R.id.textContactToolbar));
        assertEquals("7700900123", text(R.id.usersPhoneSms1));
        click(R.id.cancelButton);

        click(R.id.callNumbers);
        assertEquals("Call Numbers", text(R.id.textContactToolbar));
        assertEquals("7700900456", text(R.id.usersPhoneCall1));
        // Call Numbers is left by the back arrow rather than cancel, and both must return to the
        // settings.
        click(R.id.ivBackArrow);

        click(R.id.messageText);
        assertEquals("MAX alarm", text(R.id.textAlarmMAX));
        assertEquals("MAX, OILER, SLUDO = OK", text(R.id.textAlarmOK));
        click(R.id.cancelButton);

        click(R.id.autoReport);
        assertTrue(((CompoundButton) find(R.id.autoReportCheckBox)).isChecked());
        assertEquals("24", text(R.id.inputTime));
        click(R.id.cancelButton);

        click(R.id.alarmType);
        assertTrue(((CompoundButton) find(R.id.checkBoxSMS)).isChecked());
        assertTrue(((CompoundButton) find(R.id.checkBoxCall)).isChecked());
        click(R.id.cancelButton);

        click(R.id.inputLogic);
        assertEquals("[NC]", text(R.id.logicConfMAX));
        assertEquals("[NC]", text(R.id.logicConfOiler));
        assertEquals("[NO]", text(R.id.logicConfSludo));
        click(R.id.cancelButton);

        click(R.id.inputDelay);
        assertTrue(((CompoundButton) find(R.id.inputDelayCheckBox)).isChecked());
        click(R.id.cancelButton);
        assertEquals("Garage", text(R.id.textContactToolbar));
    }

    @Test
    public void deleteRemovesTheDeviceAndGoesBackToTheList() {
        start(device("Garage", "max"), device("Mill", "maxoiler"));
        openDevice(0);
        click(R.id.ivEdit);
        // Delete matches by name and number. Garage and Mill share the same number, but their
        // names differ, so only Garage goes.
        click(R.id.deleteContact);

        ListView list = find(R.id.contactsList);
        // A single row left in the list shows that the list was rebuilt from the database after
        // the delete.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Mill", stored("Mill", "NAME"));
        assertEquals(null, stored("Garage", "NAME"));
    }
}
