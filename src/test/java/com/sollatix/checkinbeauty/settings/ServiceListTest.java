/*
 * Tests the services dialog, which only subscribers can reach from settings. @Before seeds two
 * visits with Manicure and one servicepreferences row with Pedicure, then opens the dialog tagged
 * ServiceListDialog. The helpers read that dialog: list finds it, shown collects the names in row
 * order, row finds a row's view by name, and add runs the add flow. Each test then checks the list
 * together with the database rows.
 */
package com.sollatix.checkinbeauty.settings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.sollatix.checkinbeauty.settings.SettingsScreen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Services (subscribers only): listed from checkin and servicepreferences, added, renamed, deleted. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {

    private ActivitySettings activity;

    @Before
    public void openServices() {
        // Two visits share one service, so the list must collapse repeats inside checkin too.
        exec("INSERT INTO checkin (name, service) VALUES ('Anna', 'Manicure'), ('Olga', 'Manicure')");
        exec("INSERT INTO servicepreferences (service4) VALUES ('Pedicure')");
        // A subscriber is needed here; free users are sent to ActivitySubscribe from this row.
        activity = start(true);
        tapRow(activity, R.string.settings_services);
    }

    @Test
    public void listsServicesAndAddsOneSkippingBlankAndRepeatedNames() {
        assertEquals(asList("Manicure", "Pedicure"), shown());
        // The quantity label stays hidden with this list.
        assertEquals(View.GONE, list().findViewById(R.id.textViewServicesQuantity).getVisibility());

        // The padded name is saved trimmed, the blank one is skipped, and the repeated Pedicure
        // adds nothing. Brows is expected second, not last.
        add("  Brows ");
        add("   ");
        add("Pedicure");
        assertEquals(asList("Manicure", "Brows", "Pedicure"), shown());
    }

    @Test
    public void aServiceInBothTablesIsListedOnce() {
        // A name that already exists only in checkin is not added again.
        add("Manicure");
        assertEquals(asList("Manicure", "Pedicure"), shown());
    }

    @Test
    public void renameReachesTheCheckinRows() {
        // The edit dialog opens with the current name filled in.
        click(row("Manicure").findViewById(R.id.imageViewButtonEditService));
        assertEquals("Manicure", text(R.id.editTextServiceName));
        // The new name is trimmed, and every checkin row that used the old name is changed, not
        // just the list entry.
        type(R.id.editTextServiceName, " Nails ");
        click(R.id.textViewButtonOK);

        assertEquals(asList("Nails", "Pedicure"), shown());
        assertEquals(asList("Nails", "Nails"), query("SELECT service FROM checkin"));
    }

    @Test
    public void deleteBlanksTheNameAndDeleteAllEmptiesTheList() {
        click(row("Pedicure").findViewById(R.id.imageViewButtonDeleteService));
        // No leaves the service in place.
        answer(BUTTON_NEGATIVE);
        assertEquals(asList("Manicure", "Pedicure"), shown());
        click(row("Pedicure").findViewById(R.id.imageViewButtonDeleteService));
        answer(BUTTON_POSITIVE);
        assertEquals(asList("Manicure"), shown());
        // Delete keeps the servicepreferences row with an empty name, and the list must skip blank
        // names.
        assertEquals(asList(""), query("SELECT service4 FROM servicepreferences"));

        // Delete all asks first and empties the list.
        click(list().findViewById(R.id.imageButtonDeleteAllServices));
        answer(BUTTON_POSITIVE);
        assertTrue(shown().isEmpty());
        // The visits stay; only their service is blanked.
        assertEquals(asList("Anna|", "Olga|"), query("SELECT name, service FROM checkin"));

        // On an empty list, delete all gives only the nothing-to-delete toast.
        click(list().findViewById(R.id.imageButtonDeleteAllServices));
        assertEquals(activity.getString(R.string.toast_nothing_to_delete), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds through the same name dialog and OK button that rename uses.
     */
    private void add(String name) {
        click(list().findViewById(R.id.buttonAddService));
        type(R.id.editTextServiceName, name);
        click(R.id.textViewButtonOK);
    }

    private Dialog list() {
        // Read again on each call, so every check sees the dialog as it is now.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ServiceListDialog")).requireDialog();
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (View row : rows(list(), R.id.listViewServices)) {
            names.add(((TextView) row.findViewById(R.id.textViewServiceName)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // The name must be on screen: indexOf gives -1 for a missing name and get then throws, and
        // with repeated names the first row wins.
        return rows(list(), R.id.listViewServices).get(shown().indexOf(name));
    }
}
