/*
 * Tests the subscribers-only waiting-list dialog opened from settings. Rows are seeded in, and
 * checked against, the waitinglist table through SettingsScreen's exec and query. The tests drive
 * the dialog that the activity shows under the fragment tag "WaitingListDialog", then compare the
 * visible rows with the stored columns. open must run before list() or shown(), because both read
 * the activity field it sets.
 */
package com.sollatix.checkinbeauty.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.sollatix.checkinbeauty.settings.SettingsScreen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The waiting list (subscribers only), kept in the waitinglist table. */
@RunWith(RobolectricTestRunner.class)
public class WaitingListTest {

    /**
     * The column order fixes the "|"-joined strings asserted below: name, phone, service,
     * clientdetails, comment, messenger.
     */
    private static final String ENTRIES =
            "SELECT name, phone, service, clientdetails, comment, messenger FROM waitinglist";
    private ActivitySettings activity;

    @Test
    public void listShowsEntriesTheSwitchIsSavedAndClearAllEmptiesIt() {
        addEntry("100, 'Anna', '+100', 'Manicure', 'after 5pm', 0");
        addEntry("200, '', '+200', 'Pedicure', '', 0");
        open();
        // The second row has an empty name, so the phone shows in its place; its empty comment
        // leaves the trailing space that shown() adds.
        assertEquals(asList("Anna Manicure after 5pm", "+200 Pedicure "), shown());
        assertEquals(View.INVISIBLE, rows(list(), R.id.listViewClients).get(0)
                .findViewById(R.id.imageViewButtonNoteClient).getVisibility());

        assertFalse(((CompoundButton) list().findViewById(R.id.switchCompatWaitingList)).isChecked());
        click(list().findViewById(R.id.switchCompatWaitingList));
        // The switch state is stored under list_state in the waiting_list preferences; a missing
        // key reads as false.
        assertTrue(prefs("waiting_list").getBoolean("list_state", false));

        click(list().findViewById(R.id.imageButtonClearWaitingList));
        // The clear needs confirmation; afterwards the list on screen and the table are both
        // empty.
        answer(BUTTON_POSITIVE);
        assertTrue(shown().isEmpty());
        assertTrue(query(ENTRIES).isEmpty());
        assertEquals(View.VISIBLE, list().findViewById(R.id.textViewClientsQuantity).getVisibility());
        // With nothing left, clearing gives the toast below instead of a confirmation.
        click(list().findViewById(R.id.imageButtonClearWaitingList));
        assertEquals(activity.getString(R.string.toast_nothing_to_delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFillsTheKnownClientAndSavesTheEntry() {
        // This checkin row supplies the name and service suggestions and the autofill checked
        // below.
        exec("INSERT INTO checkin (name, phone, service, description, smsstatus) "
                + "VALUES ('Anna', '+100', 'Manicure', 'likes tea', 0)");
        open();
        click(list().findViewById(R.id.buttonAddClient));

        AutoCompleteTextView name = inDialog(R.id.editTextName);
        assertTrue(items(name.getAdapter()).contains("Anna"));
        assertTrue(items(((AutoCompleteTextView) inDialog(R.id.editTextService)).getAdapter()).contains("Manicure"));
        name.setText("Anna");
        // The looper is not drained after setText, so the test expects the phone and details to be
        // filled synchronously by the name change.
        assertEquals("+100", text(R.id.editTextPhone));
        assertEquals("likes tea", text(R.id.textViewCustomerDetails));
        type(R.id.editTextService, "Manicure");
        type(R.id.editTextAddComment, "after 5pm");
        click(R.id.imageViewMessages);
        click(R.id.radioButtonTelegram);
        click(R.id.textViewMessengerButtonOK);
        click(R.id.textViewButtonOK);

        assertEquals(asList("Anna Manicure after 5pm"), shown());
        // "likes tea" comes from the checkin description, and the Telegram choice is stored as 6.
        assertEquals(asList("Anna|+100|Manicure|likes tea|after 5pm|6"), query(ENTRIES));
    }

    @Test
    public void anEntryNeedsANameOrAPhone() {
        open();
        click(list().findViewById(R.id.buttonAddClient));
        Dialog add = topDialog();
        // OK with both name and phone empty gives a toast, keeps the dialog open and writes
        // nothing.
        click(R.id.textViewButtonOK);
        assertEquals(activity.getString(R.string.toast_name_phone_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertTrue(query(ENTRIES).isEmpty());

        type(R.id.editTextPhone, " +300 ");
        click(R.id.textViewButtonOK);
        assertFalse(add.isShowing());
        // " +300 " is stored trimmed. The other text columns hold empty strings, not NULL (query
        // would render NULL as "null"), and messenger defaults to 0.
        assertEquals(asList("|+300||||0"), query(ENTRIES));
    }

    @Test
    public void editChangesTheEntryAndDeleteRemovesIt() {
        addEntry("100, 'Anna', '+100', 'Manicure', 'after 5pm', 3");
        open();
        click(rows(list(), R.id.listViewClients).get(0));
        assertEquals("Anna", text(R.id.editTextName));
        assertEquals("after 5pm", text(R.id.editTextAddComment));
        type(R.id.editTextAddComment, "mornings");
        click(R.id.textViewButtonOK);
        assertEquals(asList("Anna Manicure mornings"), shown());
        // The messenger value 3 survives the edit, and "details" is addEntry's fixed
        // clientdetails.
        assertEquals(asList("Anna|+100|Manicure|details|mornings|3"), query(ENTRIES));

        click(rows(list(), R.id.listViewClients).get(0));
        type(R.id.editTextName, "");
        type(R.id.editTextPhone, "");
        click(R.id.textViewButtonOK);
        assertEquals(activity.getString(R.string.toast_name_phone_empty), ShadowToast.getTextOfLatestToast());
        // Clearing both name and phone while editing is rejected, and the stored row stays.
        assertEquals(1, query(ENTRIES).size());
        click(R.id.imageButtonDelete);
        answer(BUTTON_POSITIVE);
        assertTrue(shown().isEmpty());
        assertTrue(query(ENTRIES).isEmpty());
    }

    private void open() {
        activity = start(true);
        tapRow(activity, R.string.settings_waiting_list);
    }

    /** values: dateinseconds, name, phone, service, comment, messenger. */
    private static void addEntry(String values) {
        // The caller's six values are followed by 'details' for clientdetails and '' for
        // instagramlink.
        exec("INSERT INTO waitinglist (dateinseconds, name, phone, service, comment, messenger, clientdetails, instagramlink)"
                + " VALUES (" + values + ", 'details', '')");
    }

    private Dialog list() {
        // requireDialog throws if the fragment has no dialog; a missing fragment gives a
        // NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WaitingListDialog")).requireDialog();
    }

    /** Each row as "name service comment". */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (View row : rows(list(), R.id.listViewClients)) {
            // The three fields are joined with single spaces, so empty fields leave spaces, e.g.
            // "+200 Pedicure ".
            shown.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewService)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewComment)).getText());
        }
        return shown;
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }
}
