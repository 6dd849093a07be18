/*
 * Drives the device list through its UI: it adds devices via the form, types searches and reads
 * rows back. Each row is read by building its view from the list's adapter. The checks compare row
 * text, the drawable resource of each row's input icon, and the DEVICES column stored in the
 * database.
 */
package com.ixravio.sqlite.contactapp;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the device list, its search and the add form */
public class DeviceListTest extends AppTestBase {

    /**
     * Fills the add form as a user would: name, number, country code 48, then each input checkbox,
     * then the checkmark. The rows then show +48, a space and the number.
     */
    private void add(String name, String number, int... inputs) {
        click(R.id.addContact);
        type(R.id.etContactName, name);
        type(R.id.etContactPhone, number);
        ((CountryCodePicker) find(R.id.countryCode)).setCountryForPhoneCode(48);
        for (int input : inputs) {
            click(input);
        }
        click(R.id.ivCheckMark);
    }

    /**
     * Builds a fresh row view for the position instead of reading the one on screen, so rows that
     * are not laid out can still be read.
     */
    private String row(int position, int id) {
        ListView list = find(R.id.contactsList);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private int icon(int position) {
        ListView list = find(R.id.contactsList);
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.show_device);
        // Gives the drawable resource the icon was created from, which the asserts compare with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addedDevicesAreListedWithCodeNumberAndInputIcon() {
        start();
        add("Garage", "600100200", R.id.checkBoxMAX);
        // Three inputs are ticked here. DEVICES stores their names joined as maxoilersludo, and
        // the icon is btn_sqr3, against btn_sqr1 for Garage's single input.
        add("Mill", "700800900", R.id.checkBoxMAX, R.id.checkBoxOiler, R.id.checkBoxSludo);

        ListView list = find(R.id.contactsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Garage", row(0, R.id.contactName));
        assertEquals("+48 600100200", row(0, R.id.contactNumber));
        assertEquals(R.drawable.btn_sqr1, icon(0));
        assertEquals("Mill", row(1, R.id.contactName));
        assertEquals("+48 700800900", row(1, R.id.contactNumber));
        assertEquals(R.drawable.btn_sqr3, icon(1));
        assertEquals("maxoilersludo", stored("Mill", "DEVICES"));
    }

    @Test
    public void searchNarrowsTheListByNameAndEmptyTextRestoresIt() {
        start(device("Garage", "max"), device("Mill", "maxoiler"));

        // Setting the text fires the fragment's TextWatcher. The lowercase mi still matches Mill,
        // so the match ignores case.
        type(R.id.etSearchContact, "mi");
        ListView list = find(R.id.contactsList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Mill", row(0, R.id.contactName));
        assertEquals(R.drawable.btn_sqr2, icon(0));

        type(R.id.etSearchContact, "");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void formWithAnEmptyFieldOrNoInputIsRefused() {
        start();
        click(R.id.addContact);
        type(R.id.etContactPhone, "600100200");
        click(R.id.checkBoxMAX);
        click(R.id.ivCheckMark);
        assertEquals("You must fill in name, phone number and choose a device", ShadowToast.getTextOfLatestToast());

        type(R.id.etContactName, "Garage");
        // The second click on MAX unticks it. This attempt has a name and a number but no input,
        // so it is refused too and gives the second toast.
        click(R.id.checkBoxMAX);
        click(R.id.ivCheckMark);
        assertEquals(2, ShadowToast.shownToastCount());
        // stored gives null when no row has that name, so nothing was saved.
        assertEquals(null, stored("Garage", "NAME"));
    }

    @Test
    public void aSixteenthDigitIsCut() {
        start();
        click(R.id.addContact);
        // Sixteen digits are typed and fifteen are kept, so the phone field caps its length.
        type(R.id.etContactPhone, "1234567890123456");
        assertEquals("123456789012345", text(R.id.etContactPhone));
    }
}
