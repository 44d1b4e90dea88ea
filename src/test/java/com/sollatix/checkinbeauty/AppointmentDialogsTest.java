/*
 * Robolectric tests that seed the checkin table directly through DBHelper, launch MainActivity and
 * tap a filled day cell to open EventDialog. They then drive its child dialogs by clicking views
 * and idling the main looper after each click. Results are checked three ways: text in dialog
 * views, intents recorded by the activity's shadow, and row counts from raw SQL against checkin.
 * Subscription state comes from BillingClient.setTestPurchases, which tearDown clears, so each
 * test starts without a purchase unless it seeds one.
 */
package com.sollatix.checkinbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The dialogs opened from an appointment (EventDialog, by tapping a filled cell of the grid):
 * visit and client details, the client's history, the messenger choice and reminders, the
 * Instagram link, and the subscription gate of the paid actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentDialogsTest {

    /**
     * Day of month used for every seeded visit and for the tapped cell; 15 exists in every month,
     * so no month shift can make it invalid.
     */
    private static final int DAY = 15;
    /**
     * The application context shared by the seeded database, the preferences and the launched
     * activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DialogFragment eventDialog;

    @Before
    public void setUp() {
        // commit() writes synchronously, so the activity sees both preferences as soon as it is
        // built.
        app.getSharedPreferences("first_start", Context.MODE_PRIVATE).edit().putBoolean("first_start", false).commit();
        app.getSharedPreferences("dialog_backup", Context.MODE_PRIVATE).edit().putBoolean("dialog_backup_first_show", false).commit();
        // Anna: today's visit in column 1 (SMS client), two earlier visits; Bob in column 2.
        add(1, 0, "Anna", "+100", "Old client", "Red gel", 2);
        // One and two months back, so the history dialog has older visits to list and count.
        add(1, -1, "Anna", "+100", "Old client", "French", 2);
        add(1, -2, "Anna", "+100", "Old client", "", 2);
        add(2, 0, "Bob", "+200", "", "", 0);
    }

    @After
    public void tearDown() {
        // Clears seeded purchases so the next test starts without one.
        BillingClient.setTestPurchases(null);
    }

    private void add(int col, int monthShift, String name, String phone, String description,
                     String details, int messenger) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, DAY);
        c.set(Calendar.HOUR_OF_DAY, 10);
        DBHelper helper = new DBHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The date goes in as yyyy-MM-dd and the timestamp as whole epoch seconds, which is millis
        // divided by 1000.
        helper.addEvent(col, "10:00", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()),
                name, phone, "Manicure", description, 50f, c.getTimeInMillis() / 1000, 0f, 0f, details, "",
                messenger, db);
        // Closing the helper after each insert leaves no connection open when MainActivity opens
        // its own.
        helper.close();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the grids are filled before a test taps them.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the cell of DAY in a column grid (past its 1.3 s tap guard); returns EventDialog's view. */
    private View tapCell(int gridId) {
        // 2 s is more than the guard, even right after start().
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GridView grid = activity.findViewById(gridId);
        // Cells are indexed from 0, so day 15 is child and position 14.
        grid.performItemClick(grid.getChildAt(DAY - 1), DAY - 1, DAY - 1);
        ShadowLooper.idleMainLooper();
        // Looked up by fragment tag; if the dialog is not there, the isAdded call below fails the
        // test with a NullPointerException.
        eventDialog = dialog("EventDialog");
        assertTrue(eventDialog.isAdded());
        return eventDialog.requireView();
    }

    private View tapAnna() {
        View view = tapCell(R.id.expandableHeightGridViewEventCol1);
        assertEquals("Anna", text(view, R.id.editTextName));
        return view;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Intent nextIntent() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * where is pasted into the SQL as is, so tests quote their string values inside it.
     */
    private long count(String where) {
        return DatabaseUtils.longForQuery(new DBHelper(app).getReadableDatabase(),
                "SELECT COUNT(*) FROM checkin WHERE " + where, null);
    }

    @Test
    public void visitDetailsAreEditedAndSavedForThisVisitOnly() {
        start();
        View event = tapAnna();
        assertEquals("Red gel", text(event, R.id.textViewEventDetails));

        click(event, R.id.textViewEventDetails);
        View details = dialog("EventDetailsDialog").requireView();
        assertEquals("Red gel", text(details, R.id.editTextEventDetails));
        String longText = "Red gel, square shape, 2 rhinestones";
        ((TextView) details.findViewById(R.id.editTextEventDetails)).setText("  " + longText + " ");
        // The counter counts the untrimmed text: 36 characters plus 3 spaces leaves 1000 - 39 =
        // 961.
        assertEquals(String.valueOf(1000 - longText.length() - 3), text(details, R.id.textViewSymbolCounterEventDetails));
        click(details, R.id.textViewButtonOK);
        // After OK the text is trimmed, and the field shows its first 25 characters followed by an
        // ellipsis.
        assertEquals(longText.substring(0, 25) + "...", text(event, R.id.textViewEventDetails));

        click(event, R.id.textViewButtonOK);
        assertFalse(eventDialog.isAdded());
        // Only today's row changes; the visit a month earlier keeps French.
        assertEquals(1, count("name = 'Anna' AND eventdetails = '" + longText + "'"));
        assertEquals(1, count("name = 'Anna' AND eventdetails = 'French'"));
    }

    @Test
    public void clientDetailsAreEditedAndSavedForAllVisits() {
        start();
        View event = tapAnna();
        click(event, R.id.textViewCustomerDetails);
        View details = dialog("CustomerDetailsDialog").requireView();
        assertEquals("Old client", text(details, R.id.editTextCustomertDetails));
        ((TextView) details.findViewById(R.id.editTextCustomertDetails)).setText(" Allergic to latex ");
        click(details, R.id.textViewButtonOK);
        assertEquals("Allergic to latex", text(event, R.id.textViewCustomerDetails));

        click(event, R.id.textViewButtonOK);
        // Client details go to all three of this client's rows, while the other client's row stays
        // empty.
        assertEquals(3, count("name = 'Anna' AND description = 'Allergic to latex'"));
        assertEquals(1, count("name = 'Bob' AND description = ''"));
    }

    @Test
    public void savingAVisitWithoutNameLeavesTheOtherFreeSlotsAlone() {
        // Two nameless rows in column 3, today and a month back; only today's cell is tapped.
        add(3, 0, "", "", "", "", 0);
        add(3, -1, "", "", "", "", 0);
        start();
        View event = tapCell(R.id.expandableHeightGridViewEventCol3);
        click(event, R.id.textViewMesseges);
        View messenger = dialog("MessengerDialog").requireView();
        click(messenger, R.id.radioButtonWhatsup);
        click(messenger, R.id.textViewMessengerButtonOK);
        click(event, R.id.textViewButtonOK);
        assertFalse(eventDialog.isAdded());
        // Exactly one nameless row gets code 4, so the save is keyed to this visit and not to the
        // empty name.
        assertEquals(1, count("name = '' AND smsstatus = 4"));
    }

    @Test
    public void historyListsThePastVisitsWithDetailsNewestFirst() {
        start();
        click(tapAnna(), R.id.textViewHistoryEventDetails);
        DialogFragment history = dialog("HistoryEventDetailsDialog");
        ListView list = history.requireView().findViewById(R.id.listViewHistoryEventDetails);
        assertEquals(2, list.getAdapter().getCount()); // the visit without details is left out
        assertEquals("Red gel", text(list.getAdapter().getView(0, null, list), R.id.textViewEventDetailsHistory));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("French", text(older, R.id.textViewEventDetailsHistory));
        // The expected date repeats the month arithmetic of add() for monthShift -1.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, DAY);
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(c.getTime()),
                text(older, R.id.textViewDateHistory));
        assertEquals(View.GONE, history.requireView().findViewById(R.id.textViewNoHistory).getVisibility());
        click(history.requireView(), R.id.textViewButtonOK);
        assertFalse(history.isAdded());
        // Dismissed so the next tap adds a fresh EventDialog under the same tag.
        eventDialog.dismiss();

        // A client without any details gets the "no history" text.
        click(tapCell(R.id.expandableHeightGridViewEventCol2), R.id.textViewHistoryEventDetails);
        View empty = dialog("HistoryEventDetailsDialog").requireView();
        assertEquals(0, ((ListView) empty.findViewById(R.id.listViewHistoryEventDetails)).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textViewNoHistory).getVisibility());
    }

    @Test
    public void messengerIsPickedAndTheReminderSent() {
        start();
        View event = tapAnna();
        click(event, R.id.textViewMesseges);
        View messenger = dialog("MessengerDialog").requireView();
        // SMS is preselected because setUp stored messenger code 2 for this client.
        assertTrue(((RadioButton) messenger.findViewById(R.id.radioButtonSMS)).isChecked());
        click(messenger, R.id.radioButtonWhatsup);
        click(messenger, R.id.textViewMessengerButtonOK);
        assertNull(dialog("MessengerDialog"));

        // The messenger icon now opens a WhatsApp chat with the client.
        click(event, R.id.imageViewMessages);
        Intent chat = nextIntent();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The phone from setUp is appended to the WhatsApp link unchanged, plus sign included.
        assertEquals("https://api.whatsapp.com/send?phone=+100", chat.getData().toString());

        // The SMS reminder names the appointment's date and time.
        click(event, R.id.buttonSMS);
        Intent sms = nextIntent();
        assertEquals("sms:+100", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.sms_text) + " " + text(event, R.id.textViewDate) + " на 10:00\n"
                + activity.getString(R.string.sms_text_append), sms.getStringExtra("sms_body"));

        // The choice belongs to the client: saving writes it to all of Anna's visits.
        click(event, R.id.textViewButtonOK);
        // Code 4 reaches all three of the client's rows, not only today's.
        assertEquals(3, count("name = 'Anna' AND smsstatus = 4"));

        // Clearing the choice leaves no messenger, and the icon opens the picker again.
        event = tapAnna();
        click(event, R.id.textViewMesseges);
        messenger = dialog("MessengerDialog").requireView();
        click(messenger, R.id.textViewCancelChoose);
        click(messenger, R.id.textViewMessengerButtonOK);
        click(event, R.id.imageViewMessages);
        // With no messenger chosen, the icon starts nothing and opens the picker instead.
        assertNull(nextIntent());
        assertTrue(dialog("MessengerDialog").isAdded());
    }

    @Test
    public void instagramLinkIsSetFromTheMessengerChoiceWhenSubscribed() throws Exception {
        // One seeded purchase is enough for the subscription checks in this test to pass.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{}", "")));
        start();
        View event = tapAnna();
        click(event, R.id.textViewMesseges);
        View messenger = dialog("MessengerDialog").requireView();
        click(messenger, R.id.radioButtonInstagram);
        assertEquals(View.VISIBLE, messenger.findViewById(R.id.textViewChangeInstagramLink).getVisibility());
        click(messenger, R.id.textViewChangeInstagramLink);

        View link = dialog("InstagramLinkDialog").requireView();
        // The seeded rows have an empty link, so the editor starts blank.
        assertEquals("", text(link, R.id.editTextInstagramLink));
        ((TextView) link.findViewById(R.id.editTextInstagramLink)).setText(" https://instagram.com/anna ");
        click(link, R.id.textViewButtonOK);
        assertNull(dialog("InstagramLinkDialog"));
        // Written at once to this visit's row.
        assertEquals(1, count("instagramlink = 'https://instagram.com/anna'"));

        click(messenger, R.id.textViewMessengerButtonOK);
        click(event, R.id.imageViewMessages);
        Intent open = nextIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://instagram.com/anna", open.getData().toString());

        // Saving the appointment gives the link to all of the client's visits.
        click(event, R.id.textViewButtonOK);
        // Code 5 and the link on all three rows show that both values were copied to every visit
        // of the client.
        assertEquals(3, count("name = 'Anna' AND instagramlink = 'https://instagram.com/anna' AND smsstatus = 5"));
    }

    @Test
    public void paidActionsOpenTheSubscribeScreenWithoutSubscription() {
        start();
        View event = tapAnna();
        String subscribe = ActivitySubscribe.class.getName();

        click(event, R.id.imageViewButtonWhatsapp);
        assertEquals(subscribe, nextIntent().getComponent().getClassName());

        click(event, R.id.imageViewTransferEvent);
        assertEquals(subscribe, nextIntent().getComponent().getClassName());
        // The default passed is true, so reading false proves the gated tap wrote false.
        assertFalse(app.getSharedPreferences("transfer_event", Context.MODE_PRIVATE).getBoolean("transfer_switch", true));
        // The gate opens the subscribe screen without closing the appointment dialog.
        assertTrue(eventDialog.isAdded());

        click(event, R.id.textViewMesseges);
        View messenger = dialog("MessengerDialog").requireView();
        click(messenger, R.id.radioButtonInstagram);
        click(messenger, R.id.textViewChangeInstagramLink);
        assertEquals(subscribe, nextIntent().getComponent().getClassName());
        // Without a subscription the link editor is never shown.
        assertNull(dialog("InstagramLinkDialog"));

        // An Instagram client's icon is gated too.
        click(messenger, R.id.textViewMessengerButtonOK);
        click(event, R.id.imageViewMessages);
        // Even with Instagram chosen, the icon leads to the subscribe screen and not to the link.
        assertEquals(subscribe, nextIntent().getComponent().getClassName());
    }
}
