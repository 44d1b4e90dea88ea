/*
 * Robolectric tests that drive the month grid of MainActivity. They tap cells, fill in the
 * EventDialog and its sub-dialogs, then check two things: the rows the grid wrote to the SQLite
 * checkin table, read through the shared DBHelper, and the text the grid redraws in its cells.
 * Rows and preferences must be seeded before startAgain or startPaid creates the activity, so the
 * new screen reads them. A test purchase set on BillingClient is what unlocks transfer and the
 * waiting list. tearDown clears that purchase, closes every activity and closes the helper, so no
 * state carries into the next test.
 */
package com.sollatix.checkinbeauty;

import static com.sollatix.checkinbeauty.MainActivityTest.idle;
import static com.sollatix.checkinbeauty.MainActivityTest.prefs;
import static com.sollatix.checkinbeauty.MainActivityTest.startAgain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.database.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/** The month grid: cells, EventDialog, copying free times, transfer and the waiting list. */
@RunWith(RobolectricTestRunner.class)
public class CheckInViewTest {

    /** Position of day 20 in the shown month: every month has it. */
    private static final int DAY20 = 19;
    /**
     * One helper per test instance, used both to seed rows and to read what the screen saved. It
     * is closed in tearDown.
     */
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Resets the test purchase to null so a test that used startPaid does not leave the next
        // test subscribed.
        BillingClient.setTestPurchases(null);
        MainActivityTest.closeActivities();
        db.close();
    }

    /**
     * The single purchase must be in place before startAgain builds the activity, so the new
     * screen starts as paid.
     */
    private static MainActivity startPaid() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{}", "")));
        return startAgain();
    }

    /**
     * Builds the view id from the column number, e.g. col 3 looks up
     * "expandableHeightGridViewEventCol3".
     */
    private static GridView grid(MainActivity a, int col) {
        return a.findViewById(a.getResources().getIdentifier(
                "expandableHeightGridViewEventCol" + col, "id", a.getPackageName()));
    }

    /** Taps a cell the way the grid delivers it (past the 1.3 s tap guard). */
    private static void tap(MainActivity a, int col, int position) {
        // Two seconds of clock is past the 1.3 s guard, so back-to-back taps in one test are not
        // dropped. The position doubles as the item id, and the row view is built fresh from the
        // adapter.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        GridView g = grid(a, col);
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
        idle();
    }

    /** What the grid currently draws in a cell (after the redraw it was asked for). */
    private static String cell(MainActivity a, int col, int position) {
        // The short clock advance plus idle lets a posted redraw run before the cell is read.
        // Children cover only visible rows, so the position is shifted by the first visible one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        idle();
        GridView g = grid(a, col);
        return text(g.getChildAt(position - g.getFirstVisiblePosition()), R.id.textViewSingleEvent);
    }

    private static View dialog(MainActivity a, String tag) {
        // Fails the test with the tag as message when the fragment is absent. It also requires the
        // dialog to be showing, so it doubles as a "still open" check.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(f.getDialog().isShowing());
        return f.requireView();
    }

    private static View eventDialog(MainActivity a) {
        return dialog(a, "EventDialog");
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Noon of a day in this month (monthShift 0) or a later one. */
    private static Calendar day(int day, int monthShift) {
        // Adds the month shift before setting the day. The tests only ask for days 5 to 21, which
        // every month has.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    private static String date(int day, int monthShift) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day(day, monthShift).getTime());
    }

    private void addEvent(int col, String time, int day, int monthShift, String name) {
        // An empty name writes an empty phone too, making a free slot. A named client gets "+100".
        // The timestamp is the noon of that day in epoch seconds.
        db.addEvent(col, time, date(day, monthShift), name, name.isEmpty() ? "" : "+100", "Nails", "", 0f,
                day(day, monthShift).getTimeInMillis() / 1000, 0f, 0f, "", "", 0, db.getWritableDatabase());
    }

    /** The row of a cell of this month as {time, name, phone, service, ...}, or null. */
    private Cursor row(int col, int day) {
        // Column order fixes the cursor indices: 0 time, 1 name, 2 phone, 3 service, 4 income, 5
        // tips, 6 directexpenses, 7 eventdetails, 8 smsstatus, 9 instagramlink. The caller must
        // close a returned cursor.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT time, name, phone, service, income, tips,"
                        + " directexpenses, eventdetails, smsstatus, instagramlink FROM checkin WHERE col = ? AND date = ?",
                new String[]{String.valueOf(col), date(day, 0)});
        // A missing row closes the cursor here and returns null, so callers can assertNull without
        // leaking it.
        if (c.moveToFirst()) return c;
        c.close();
        return null;
    }

    @Test
    public void gridHasTheMonthsDaysAndTheConfiguredColumns() {
        MainActivity a = startAgain();
        // Both the date column and each event column hold one item per day of the current month,
        // e.g. 30 items in a 30-day month.
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(days, ((GridView) a.findViewById(R.id.expandableHeightGridViewDates)).getAdapter().getCount());
        assertEquals(days, grid(a, 1).getAdapter().getCount());
        // Without settings, 8 of the 20 column views are visible and a free day cell shows "+".
        assertEquals(8, visibleColumns(a));
        assertEquals("+", cell(a, 1, DAY20));

        // Writing 12 under key "8" of "settings" and restarting makes 12 columns visible.
        prefs("settings").edit().putInt("8", 12).commit();
        assertEquals(12, visibleColumns(startAgain()));
    }

    private static void positive(Dialog dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tapOnFreeCellCreatesAppointmentThenEditsAndDeletesIt() throws Exception {
        // Paid start, because the messenger and link dialogs are part of the flow checked below.
        MainActivity a = startPaid();
        tap(a, 1, DAY20);
        View d = eventDialog(a);

        click(d, R.id.textViewTime);
        // The latest dialog is the time picker opened by the time field. Setting 10:30 and
        // confirming fills the time the row later stores.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(d, R.id.editTextName, "Anna");
        type(d, R.id.editTextPhone, "+7 900");
        type(d, R.id.editTextService, "Manicure");
        type(d, R.id.editTextIncome, "1500");
        type(d, R.id.editTextTips, "200");
        type(d, R.id.editTextDirectExpenses, "300");

        click(d, R.id.textViewEventDetails);
        View details = dialog(a, "EventDetailsDialog");
        type(details, R.id.editTextEventDetails, "French");
        click(details, R.id.textViewButtonOK);

        // Picking Instagram and entering a link is what later shows up as smsstatus 5 and the
        // instagramlink column.
        click(d, R.id.textViewMesseges);
        View messenger = dialog(a, "MessengerDialog");
        click(messenger, R.id.radioButtonInstagram);
        click(messenger, R.id.textViewChangeInstagramLink);
        View link = dialog(a, "InstagramLinkDialog");
        type(link, R.id.editTextInstagramLink, "https://instagram.com/anna");
        click(link, R.id.textViewButtonOK);
        click(messenger, R.id.textViewMessengerButtonOK);

        click(d, R.id.textViewButtonOK);
        // A new appointment is reported with toast_added. An edit of an existing one uses
        // toast_saved.
        assertEquals(a.getString(R.string.toast_added), ShadowToast.getTextOfLatestToast());
        try (Cursor c = row(1, 20)) {
            assertNotNull(c);
            assertEquals("10:30", c.getString(0));
            assertEquals("Anna", c.getString(1));
            assertEquals("+7 900", c.getString(2));
            assertEquals("Manicure", c.getString(3));
            assertEquals(1500f, c.getFloat(4), 0f);
            assertEquals(200f, c.getFloat(5), 0f);
            assertEquals(300f, c.getFloat(6), 0f);
            assertEquals("French", c.getString(7));
            assertEquals(5, c.getInt(8));
            assertEquals("https://instagram.com/anna", c.getString(9));
        }
        assertEquals("10:30", cell(a, 1, DAY20));

        // Tapped again, the dialog holds the appointment; an edit updates the same row.
        tap(a, 1, DAY20);
        d = eventDialog(a);
        assertEquals("Anna", text(d, R.id.editTextName));
        assertEquals(1500f, Float.parseFloat(text(d, R.id.editTextIncome)), 0f);
        type(d, R.id.editTextService, "Pedicure");
        click(d, R.id.textViewButtonOK);
        assertEquals(a.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        try (Cursor c = row(1, 20)) {
            assertEquals("Pedicure", c.getString(3));
            // No second row for the cell proves the edit updated the existing row instead of
            // inserting one.
            assertFalse(c.moveToNext());
        }

        tap(a, 1, DAY20);
        click(eventDialog(a), R.id.imageViewButtonDelete);
        // Deleting asks for confirmation first. Only the positive button removes the row and
        // brings the "+" back.
        positive(ShadowDialog.getLatestDialog());
        assertEquals(a.getString(R.string.toast_event_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(row(1, 20));
        assertEquals("+", cell(a, 1, DAY20));
    }

    @Test
    public void nameSuggestsEarlierClientsAndFillsTheirPhone() {
        // The earlier client sits in column 2 on day 5, seeded before start so the name
        // suggestions include her.
        addEvent(2, "09:00", 5, 0, "Bella");
        MainActivity a = startAgain();
        tap(a, 1, DAY20);
        View d = eventDialog(a);
        AutoCompleteTextView name = d.findViewById(R.id.editTextName);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> names = (ArrayAdapter<String>) name.getAdapter();
        assertTrue(names.getPosition("Bella") >= 0);

        // Typing a known name fills that client's phone, here the "+100" written by addEvent.
        name.setText("Bella");
        assertEquals("+100", text(d, R.id.editTextPhone));
    }

    @Test
    public void saveIsRefusedOfflineAndAnEmptyNameMakesAFreeSlot() {
        MainActivity a = startAgain();
        tap(a, 1, DAY20);
        View d = eventDialog(a);
        // The dialog opens with a time already filled in, and saving without a name keeps that
        // time.
        String time = text(d, R.id.textViewTime);

        // Offline, OK shows a toast and writes nothing. eventDialog then asserts the dialog is
        // still open.
        MainActivityTest.setOnline(false);
        click(d, R.id.textViewButtonOK);
        assertEquals(a.getString(R.string.toast_turn_on_internet), ShadowToast.getTextOfLatestToast());
        assertNull(row(1, 20));
        eventDialog(a);

        MainActivityTest.setOnline(true);
        // The same dialog view is saved once online again, proving the refused save left its
        // fields intact.
        click(d, R.id.textViewButtonOK);
        assertEquals(a.getString(R.string.toast_added), ShadowToast.getTextOfLatestToast());
        try (Cursor c = row(1, 20)) {
            assertEquals(time, c.getString(0));
            // An empty name is stored as a free slot, and its cell shows the time instead of "+".
            assertEquals("", c.getString(1));
        }
        assertEquals(time, cell(a, 1, DAY20));
    }

    @Test
    public void copyPutsTheMonthsFreeTimesOnTheClipboardWithOrWithoutWeekends() {
        // Next month gets free slots on day 10 at 10:00 and day 11 at 11:30, plus an appointment
        // at 12:00 that must not be listed. Day 11 is a day off.
        addEvent(1, "10:00", 10, 1, "");
        addEvent(1, "11:30", 11, 1, "");
        addEvent(2, "12:00", 10, 1, "Anna");
        db.addWeekend(date(11, 1), db.getWritableDatabase());
        MainActivity a = startAgain();
        // The rows are in the next month, so the grid is moved there before copying.
        click(a.checkInView, R.id.imageViewNextMonth);

        click(a.checkInView, R.id.textViewCopy);
        String all = clipboard();
        assertTrue(all, all.startsWith(a.getString(R.string.empty_seats_on)));
        assertTrue(all, all.contains("10:00") && all.contains("11:30"));
        assertFalse(all, all.contains("12:00"));
        assertEquals(a.getString(R.string.toast_empty_seats_was_copied), ShadowToast.getTextOfLatestToast());

        // With COPY_STATE false the copy skips days off, so 11:30 on day 11 drops out while 10:00
        // on day 10 stays.
        prefs(CheckInView.COPY_PREFERENCES).edit().putBoolean(CheckInView.COPY_STATE, false).commit();
        click(a.checkInView, R.id.textViewCopy);
        String workdays = clipboard();
        assertTrue(workdays, workdays.contains("10:00"));
        assertFalse(workdays, workdays.contains("11:30"));

        // A month without free times says so.
        click(a.checkInView, R.id.imageViewNextMonth);
        click(a.checkInView, R.id.textViewCopy);
        assertTrue(clipboard().endsWith(a.getString(R.string.toast_no_empty_seats)));
        assertEquals(a.getString(R.string.toast_no_empty_seats), ShadowToast.getTextOfLatestToast());
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the current primary clip.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opens the appointment at column 1, day 20 and presses its transfer icon. */
    private static void startTransfer(MainActivity a) {
        tap(a, 1, DAY20);
        click(eventDialog(a), R.id.imageViewTransferEvent);
        // Transfer mode is stored as a preference switch, and the copy button is relabeled into
        // its cancel control.
        assertTrue(prefs(MainActivity.TRANSFER_EVENT).getBoolean(MainActivity.TRANSFER_SWITCH, false));
        assertEquals(a.getString(R.string.cancel_transfer), a.checkInView.textViewCopy.getText().toString());
    }

    private static void assertModeOff(MainActivity a, String prefsName, String key, int toast) {
        // Reads with default true, so a missing key fails just like a still-set switch. Mode off
        // also means the copy label and icon are back, with the given toast.
        assertFalse(prefs(prefsName).getBoolean(key, true));
        assertEquals(a.getString(R.string.textview_copy_seats), a.checkInView.textViewCopy.getText().toString());
        assertEquals(View.VISIBLE, a.checkInView.imageViewCopy.getVisibility());
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferMovesTheAppointmentToAFreeCellOnly() throws Exception {
        // Anna is the appointment to move. Bella fills column 2 on day 21 so that cell counts as
        // taken.
        addEvent(1, "10:00", 20, 0, "Anna");
        addEvent(2, "10:00", 21, 0, "Bella");
        MainActivity a = startPaid();
        startTransfer(a);

        // A cell with a client is refused.
        tap(a, 2, DAY20 + 1);
        assertEquals(a.getString(R.string.toast_seat_is_taken), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("EventDialog"));

        tap(a, 3, DAY20 + 1);
        // A free target opens the dialog prefilled with the moved appointment. Confirming it
        // completes the transfer.
        View d = eventDialog(a);
        assertEquals("Anna", text(d, R.id.editTextName));
        click(d, R.id.textViewButtonOK);

        assertModeOff(a, MainActivity.TRANSFER_EVENT, MainActivity.TRANSFER_SWITCH, R.string.toast_transfered);
        try (Cursor moved = row(3, 21)) {
            assertEquals("10:00", moved.getString(0));
            assertEquals("Anna", moved.getString(1));
            assertEquals("+100", moved.getString(2));
        }
        // The source keeps its time with an empty name, so a free slot at 10:00 remains on day 20.
        try (Cursor source = row(1, 20)) {
            assertEquals("10:00", source.getString(0));
            assertEquals("", source.getString(1));
        }
        assertEquals("10:00", cell(a, 3, DAY20 + 1));
    }

    @Test
    public void transferModeIsCancelledByBackTheBottomBarAndTheCopyButton() throws Exception {
        addEvent(1, "10:00", 20, 0, "Anna");
        MainActivity a = startPaid();

        startTransfer(a);
        // While in transfer mode, back only cancels the mode; the activity does not finish.
        a.onBackPressed();
        assertModeOff(a, MainActivity.TRANSFER_EVENT, MainActivity.TRANSFER_SWITCH, R.string.toast_transfer_canceled);
        assertFalse(a.isFinishing());

        startTransfer(a);
        // The bottom bar item cancels the mode instead of opening its screen, so no activity is
        // started.
        click(a.getWindow().getDecorView(), R.id.menu_customers);
        assertModeOff(a, MainActivity.TRANSFER_EVENT, MainActivity.TRANSFER_SWITCH, R.string.toast_transfer_canceled);
        assertNull(shadowOf(a).getNextStartedActivity());

        startTransfer(a);
        // In transfer mode the copy button acts as cancel, and the source appointment stays as it
        // was.
        click(a.checkInView, R.id.textViewCopy);
        assertModeOff(a, MainActivity.TRANSFER_EVENT, MainActivity.TRANSFER_SWITCH, R.string.toast_transfer_canceled);
        try (Cursor c = row(1, 20)) {
            assertEquals("Anna", c.getString(1));
        }
    }

    private void addToWaitingList(String name) {
        // Every entry gets the phone "+7 222" and service "Brows", which the placed cell is later
        // checked for.
        db.addToWaitingList(0, name, "+7 222", "Brows", "", "", 0, "", db.getWritableDatabase());
    }

    /** Opens the waiting list from the grid's icon and picks its first entry for placing. */
    private static void pickFromWaitingList(MainActivity a) {
        click(a.checkInView, R.id.imageViewWaitingList);
        ListView list = dialog(a, "WaitingListDialog").findViewById(R.id.listViewClients);
        // Builds the first row from the adapter and presses its note button, which switches on
        // placing mode.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewButtonNoteClient).performClick();
        idle();
        assertTrue(prefs(MainActivity.WAITING_LIST_PREFERENCES).getBoolean(MainActivity.WAITING_LIST_SWITCH, false));
        assertEquals(a.getString(R.string.cancel_note_from_waiting_list), a.checkInView.textViewCopy.getText().toString());
        // While placing, the copy icon is hidden and the copy text becomes the cancel label.
        assertEquals(View.GONE, a.checkInView.imageViewCopy.getVisibility());
    }

    @Test
    public void waitingListEntryIsPlacedIntoACell() throws Exception {
        // LIST_STATE true is what makes the waiting list icon visible on the grid.
        prefs(MainActivity.WAITING_LIST_PREFERENCES).edit().putBoolean(CheckInView.LIST_STATE, true).commit();
        addToWaitingList("Carol");
        MainActivity a = startPaid();
        assertEquals(View.VISIBLE, a.checkInView.imageViewWaitingList.getVisibility());
        pickFromWaitingList(a);

        tap(a, 3, DAY20);
        View d = eventDialog(a);
        // The EventDialog on a free cell is prefilled with the picked entry's name.
        assertEquals("Carol", text(d, R.id.editTextName));
        click(d, R.id.textViewButtonOK);

        assertModeOff(a, MainActivity.WAITING_LIST_PREFERENCES, MainActivity.WAITING_LIST_SWITCH, R.string.toast_added);
        try (Cursor c = row(3, 20)) {
            assertEquals("Carol", c.getString(1));
            assertEquals("+7 222", c.getString(2));
            assertEquals("Brows", c.getString(3));
        }
        // Placing the entry removes it from the waitinglist table, leaving it empty.
        try (Cursor left = db.getReadableDatabase().rawQuery("SELECT * FROM waitinglist", null)) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void placingFromTheWaitingListIsCancelledByBackAndByTheBottomBar() throws Exception {
        prefs(MainActivity.WAITING_LIST_PREFERENCES).edit().putBoolean(CheckInView.LIST_STATE, true).commit();
        addToWaitingList("Carol");
        MainActivity a = startPaid();

        pickFromWaitingList(a);
        a.onBackPressed();
        assertModeOff(a, MainActivity.WAITING_LIST_PREFERENCES, MainActivity.WAITING_LIST_SWITCH, R.string.toast_note_canceled);
        assertFalse(a.isFinishing());

        pickFromWaitingList(a);
        click(a.getWindow().getDecorView(), R.id.menu_settings);
        assertModeOff(a, MainActivity.WAITING_LIST_PREFERENCES, MainActivity.WAITING_LIST_SWITCH, R.string.toast_note_canceled);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void paidGridActionsOpenTheSubscriptionWhenUnpaid() {
        // Started without a purchase, so both paid actions below are expected to redirect.
        prefs(MainActivity.WAITING_LIST_PREFERENCES).edit().putBoolean(CheckInView.LIST_STATE, true).commit();
        addEvent(1, "10:00", 20, 0, "Anna");
        MainActivity a = startAgain();

        click(a.checkInView, R.id.imageViewWaitingList);
        // Unpaid, the waiting list icon opens ActivitySubscribe instead of its dialog.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("WaitingListDialog"));
        assertEquals(ActivitySubscribe.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        tap(a, 1, DAY20);
        click(eventDialog(a), R.id.imageViewTransferEvent);
        // Unpaid, the transfer icon leaves the switch off and also opens ActivitySubscribe.
        assertFalse(prefs(MainActivity.TRANSFER_EVENT).getBoolean(MainActivity.TRANSFER_SWITCH, false));
        assertEquals(ActivitySubscribe.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static int visibleColumns(MainActivity a) {
        int visible = 0;
        // Checks column views 1 through 20 and counts those set to VISIBLE.
        for (int i = 1; i <= 20; i++) if (grid(a, i).getVisibility() == View.VISIBLE) visible++;
        return visible;
    }
}
