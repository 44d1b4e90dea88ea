/*
 * Robolectric screen tests for the schedule screen, opened through NewerHost on a fresh
 * MainActivity, with notes and clients seeded into the local SQLite tables or into Firestore
 * documents under the master. Each test moves to the next month and drives the screen with taps,
 * popup-menu items and dialogs. It then checks the effect in the laid-out day rows, the database
 * rows, Firestore, the clipboard or the navigation destination. The setUp method signs out and
 * empties the database before each test, and open() replaces the activity and NavController.
 * Because of that, a test that signs in partway must open the screen again before the new state is
 * read.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.clipboard;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.idle;
import static com.sollatix.checkinbeauty.ScreenTest.prefs;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.reload;
import static com.sollatix.checkinbeauty.ScreenTest.rows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static com.sollatix.checkinbeauty.ScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.QueueMigrated;
import com.sollatix.checkinbeauty.migrated.model.Saloon;
import com.sollatix.checkinbeauty.screens.schedule.addNote.AddNoteDialogFragment;
import com.sollatix.checkinbeauty.screens.schedule.day.DayDialogFragment;
import com.sollatix.checkinbeauty.screens.schedule.note.NoteClientDialogFragment;
import com.sollatix.checkinbeauty.screens.schedule.note.NoteEmptyDialogFragment;
import com.sollatix.checkinbeauty.screens.schedule.waitingList.WaitingListDialogFragment;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The newer UI's home, opened as the graph's start through NewerHost. The tests work on the next
 * month (always ahead of today): its notes on both stores, the dialogs each tap opens, the copy,
 * transfer and waiting-list modes ended by the tapped day or seat, the month menu and the message
 * templates.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {
    /**
     * Robolectric's application context, used for SQLiteHelper, string resources and
     * SharedPreferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Day offsets passed to note, seat and row count from this date. For example, with today in
     * mid-March, first is 1 April and offset 45 falls on 16 May, outside the shown month.
     */
    private final LocalDate first = LocalDate.now().plusMonths(1).withDayOfMonth(1);
    /**
     * Month key in the form two-digit month, dash, four-digit year. The tests expect it in dialog
     * bundles, and it names the month document in Firestore.
     */
    private final String monthYear = first.format(DateTimeFormatter.ofPattern("MM-yyyy"));
    /**
     * Replaced by each open() call, so the helpers below always read the most recently opened
     * activity.
     */
    private MainActivity activity;
    private NavController nav;

    @Before
    public void signedOutWithAnEmptyDatabase() {
        FirebaseAuth.getInstance().signOut();
        NewerHost.resetLocalDatabase();
    }

    @Test
    public void theMonthShowsTheNotesOfTwoDays() {
        // Inserted out of order so that times(0) proves the day lists its notes sorted by time.
        note(0, "12:00", 0);
        note(0, "10:00", 0);
        note(1, "09:00", 0);
        // Saved before the screen opens so the unread count is read when the screen starts up.
        SQLiteHelper.getInstance(context).saveNotification(SQLiteHelper.getInstance(context).getWritableDatabase(), 1L, "Online booking", "Anna, 10:00");
        View schedule = open();
        // The screen first shows the current month, and all seeded notes are in the next month, so
        // day 0 here is empty.
        assertEquals(List.of(), times(0));
        // The unread notification shows on the icon until the list is opened.
        assertEquals("1", text(schedule, R.id.textViewNotificationsCount));
        click(schedule.findViewById(R.id.imageFilterViewNotifications));
        // Each notification list item joins its title and text with a newline.
        assertEquals("Online booking\nAnna, 10:00", ((android.app.AlertDialog) topDialog()).getListView().getAdapter().getItem(0));
        assertEquals(View.GONE, schedule.findViewById(R.id.textViewNotificationsCount).getVisibility());
        topDialog().dismiss();

        click(schedule.findViewById(R.id.imageFilterViewNext));
        String month = first.format(DateTimeFormatter.ofPattern("LLLL"));
        // The header holds the standalone month name with only its first letter upper-cased, e.g.
        // "april" becomes "April".
        assertEquals(month.substring(0, 1).toUpperCase() + month.substring(1), text(schedule, R.id.textViewMonth));
        assertEquals(List.of("10:00", "12:00"), times(0));
        assertEquals(List.of("09:00"), times(1));
        assertEquals(List.of(), times(2));
    }

    @Test
    public void eachTapOpensItsDialogWithItsBundle() {
        // The first row in the emptied client table gets id 1, which the note below books.
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        note(0, "10:00", 1);
        note(0, "12:00", 0);
        View schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        // Local midnight of the 1st, expected as the day dialog's timestamp.
        long timestamp = Utils.getTimestampFromZonedDateTime(first.atStartOfDay(ZoneId.systemDefault()));

        // Each opened(...) call checks the top fragment's class, then pops it so the next tap
        // lands on the schedule again.
        click(row(0).findViewById(R.id.constraintLayoutDay));
        Bundle day = opened(DayDialogFragment.class);
        assertEquals(timestamp, day.getLong("timestamp"));
        assertEquals(first.toString(), day.getString("date"));
        assertEquals(monthYear, day.getString("monthYear"));
        assertEquals(0, day.getInt("position"));
        assertEquals(false, day.getBoolean("weekend"));

        click(row(1).findViewById(R.id.imageFilterViewAddNote));
        Bundle addNote = opened(AddNoteDialogFragment.class);
        assertEquals(first.plusDays(1).toString(), addNote.getString("date"));
        assertEquals(monthYear, addNote.getString("monthYear"));
        assertTrue(addNote.containsKey("monthYearCreated"));

        // Index 1 is 12:00 because the row sorts 10:00 first; an empty seat (client 0) opens the
        // empty-note dialog.
        click(notes(0).get(1));
        Bundle empty = opened(NoteEmptyDialogFragment.class);
        assertEquals(noteId("12:00"), empty.getInt("noteId"));
        assertEquals(monthYear, empty.getString("monthYear"));
        assertTrue(empty.containsKey("onlineState") && empty.containsKey("monthYearCreated"));

        click(notes(0).get(0));
        Bundle booked = opened(NoteClientDialogFragment.class);
        assertEquals(noteId("10:00"), booked.getInt("noteId"));
        assertEquals("ScheduleFragment", booked.getString("navigatedFrom"));
        // Expected to be empty here because no master is signed in during this test.
        assertEquals("", booked.getString("masterFirestoreId"));

        click(schedule.findViewById(R.id.imageFilterViewWaitingList));
        opened(WaitingListDialogFragment.class);
    }

    @Test
    public void aCopiedDayScheduleEndsOnTheTappedDay() {
        // The copy is done by a signed-in master holding the premium trial written by
        // signInMaster.
        signInMaster(false);
        note(0, "12:00", 0);
        note(0, "10:00", 0);
        note(1, "09:00", 0);
        View schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        click(row(0).findViewById(R.id.constraintLayoutDay));
        click(NewerHost.current(activity).requireView().findViewById(R.id.textViewCopyScheduleOfThisDay));
        // While the copy mode is active, the next-month arrow is hidden.
        assertEquals(View.INVISIBLE, schedule.findViewById(R.id.imageFilterViewNext).getVisibility());

        // A day with notes of its own takes no copy; the empty day shows the copy until it is written.
        click(row(1).findViewById(R.id.constraintLayoutDay));
        click(row(2).findViewById(R.id.constraintLayoutDay));
        assertEquals(List.of("10:00", "12:00"), times(2));
        // The copied times show on day 2 but are not written until the finish button is pressed.
        assertEquals(List.of(), query("SELECT _id FROM note WHERE date = '" + first.plusDays(2) + "'"));
        click(schedule.findViewById(R.id.appCompatButtonFinishCopy));

        // Both copied notes are empty seats (client 0), dated on the target day.
        assertEquals(List.of("10:00|0", "12:00|0"), query("SELECT time, client_id FROM note WHERE date = '" + first.plusDays(2) + "' ORDER BY time"));
        assertEquals(List.of("09:00"), query("SELECT time FROM note WHERE date = '" + first.plusDays(1) + "'"));
        assertEquals(List.of("10:00", "12:00"), times(2));
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.imageFilterViewNext).getVisibility());
    }

    @Test
    public void aTransferEndsOnTheTappedSeatAndATakenTimeIsRefused() {
        signInMaster(false);
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        // Anna's booked note, the one transferred; day 1 has seats at 10:00 and 14:00.
        note(0, "10:00", 1);
        note(1, "10:00", 0);
        note(1, "14:00", 0);
        View schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        click(notes(0).get(0));
        click(NewerHost.current(activity).requireView().findViewById(R.id.imageFilterViewTransferNote));
        // Confirms the transfer in the dialog; the schedule then waits for a day or seat tap.
        click(topDialog().findViewById(R.id.appCompatButtonTransferNote));

        // The note keeps its time on a day, and the second day has a note at 10:00.
        click(row(1).findViewById(R.id.constraintLayoutDay));
        // Tapping a whole day would keep 10:00, which day 1 already has, so a toast refuses it.
        assertEquals(context.getString(R.string.toast_note_time_this_day_is_exists), ShadowToast.getTextOfLatestToast());
        // Index 1 is the 14:00 seat; the note moves onto it and takes its time.
        click(notes(1).get(1));

        // The seat taken over is gone and an empty seat stays where the note was.
        assertEquals(List.of(first + "|10:00|0", first.plusDays(1) + "|10:00|0", first.plusDays(1) + "|14:00|1"),
                query("SELECT date, time, client_id FROM note ORDER BY date, time"));
        assertEquals(List.of("10:00", "14:00"), times(1));
        // Reloading shows the stored transfer time is cleared once the transfer ends.
        assertEquals("", reload(activity).getTransferNoteTime());
    }

    @Test
    public void aWaitingClientIsPlacedOnTheTappedSeat() {
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        // Queue entry for client 1; its comment must be carried onto the note it is placed on.
        exec("INSERT INTO queue (client_id, comment) VALUES (1, 'Friday')");
        note(0, "10:00", 0);
        View schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        // The badge counts the one queued client.
        assertEquals("1", text(schedule, R.id.textViewWaitingListCount));
        click(schedule.findViewById(R.id.imageFilterViewWaitingList));
        placeTheFirstWaitingClient();

        click(notes(0).get(0));
        // The empty 10:00 seat takes the client and the queue comment, and the queue row is
        // removed.
        assertEquals(List.of("10:00|1|Friday"), query("SELECT time, client_id, comment FROM note"));
        assertEquals(List.of(), query("SELECT _id FROM queue"));
        assertEquals(View.GONE, schedule.findViewById(R.id.textViewWaitingListCount).getVisibility());
    }

    @Test
    public void aMigratedMastersMonthComesFromFirestoreWhereAWaitingClientIsPlaced() {
        // Migrated, so this master's month is read from and written to Firestore rather than the
        // local tables.
        String masterId = signInMaster(true);
        DocumentReference notesDocument = FirebaseFirestore.getInstance().collection("masters").document(masterId).collection("database").document("notes");
        NotesMigrated notesMigrated = new NotesMigrated();
        // lastId matches the two seats (ids 1 and 2); the placed note must take id 3.
        notesMigrated.setLastId(2);
        done(notesDocument.set(notesMigrated));
        MonthNotesMigrated month = new MonthNotesMigrated();
        month.setId(monthYear);
        month.setNotes(new ArrayList<>(List.of(seat(1, 0, "10:00"), seat(2, 1, "09:00"))));
        month.setWeekends(new ArrayList<>());
        done(notesDocument.collection("notes").document(monthYear).set(month));
        ClientMigrated anna = new ClientMigrated();
        anna.setA(1);
        anna.setB(1);
        anna.setC("cl-anna");
        anna.setD("Anna");
        ClientGroupMigrated regular = new ClientGroupMigrated();
        regular.setA(1);
        regular.setB("Regular");
        QueueMigrated queued = new QueueMigrated();
        queued.setA(1);
        queued.setB(1);
        queued.setC("Friday");
        // The clients document holds Anna, one group and one queued entry whose comment is
        // "Friday".
        done(FirebaseFirestore.getInstance().collection("masters").document(masterId).collection("database").document("clients").set(new ClientsMigrated(1, 0, 1, masterId, "",
                new ArrayList<>(List.of(anna)), new ArrayList<>(List.of(regular)), new ArrayList<>(List.of(queued)))));
        View schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        assertEquals(List.of("10:00"), times(0));
        assertEquals(List.of("09:00"), times(1));
        // The waiting-list count comes from the Firestore queue here.
        assertEquals("1", text(schedule, R.id.textViewWaitingListCount));

        click(schedule.findViewById(R.id.imageFilterViewWaitingList));
        placeTheFirstWaitingClient();
        // On a day with no notes the client comes at the day's start time (10:00 unless set).
        click(row(2).findViewById(R.id.constraintLayoutDay));

        // The new note is appended after the two seeded ones, hence index 2.
        NoteMigrated placed = done(notesDocument.collection("notes").document(monthYear).get())
                .toObject(MonthNotesMigrated.class).getNotes().get(2);
        // Id 3 is lastId 2 plus one; it is set at 10:00 on day 2, with Anna's ids and the queue
        // comment.
        assertEquals(List.of(3, "10:00", first.plusDays(2).toString(), 1, "cl-anna", "Friday"),
                List.of(placed.getA(), placed.getC(), placed.getD(), placed.getE(), placed.getF(), placed.getJ()));
        assertEquals(3, done(notesDocument.get()).toObject(NotesMigrated.class).getLastId());
        // The placed client leaves the queue in the Firestore clients document.
        assertEquals(List.of(), done(FirebaseFirestore.getInstance().collection("masters").document(masterId).collection("database").document("clients").get()).toObject(ClientsMigrated.class).getQueue());
        assertEquals(List.of("10:00"), times(2));
        assertEquals(View.GONE, schedule.findViewById(R.id.textViewWaitingListCount).getVisibility());
    }

    @Test
    public void theMonthsEmptySeatsAreCopiedAndDeletedWithASubscription() {
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        note(0, "10:00", 1);
        note(0, "12:00", 0);
        note(3, "09:00", 0);
        // Offset 45 is past the end of any month, so this seat is out of scope for both menu
        // actions.
        note(45, "11:00", 0);
        View schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        menu(schedule, R.id.copyEmptySeatsMonthForClient);
        String copied = clipboard();
        // Only the empty seats of the shown month (12:00 and 09:00) are listed; booked 10:00 and
        // the other month's 11:00 are not.
        assertTrue(copied, copied.contains(":  12:00\n") && copied.contains(":  09:00\n") && !copied.contains("10:00") && !copied.contains("11:00"));

        // Without a subscription the master is told so and nothing is deleted.
        menu(schedule, R.id.deleteEmptySeatsMonth);
        // Signed out, the dialog offers only OK, and all four notes remain.
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(4, query("SELECT _id FROM note").size());

        signInMaster(false);
        // Reopened after signing in so the screen reads the new subscription.
        schedule = open();
        click(schedule.findViewById(R.id.imageFilterViewNext));
        menu(schedule, R.id.deleteEmptySeatsMonth);
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // What remains is the booked 10:00 and the 11:00 seat from the later month.
        assertEquals(List.of("10:00", "11:00"), query("SELECT time FROM note ORDER BY time"));
        // Day 0 keeps only its booked note in the view too.
        assertEquals(List.of("10:00"), times(0));
    }

    @Test
    public void theTemplatesAreCopiedAndSaved() {
        View schedule = open();
        // The templates action opens MessageTemplatesDialogFragment as the current fragment.
        menu(schedule, R.id.messageTemplates);
        View templates = NewerHost.current(activity).requireView();
        assertTrue(NewerHost.current(activity) instanceof MessageTemplatesDialogFragment);
        type(templates, R.id.appCompatEditTextTemplate1, "Hello!");
        type(templates, R.id.appCompatEditTextTemplate2, "See you at 10");
        // The counter value expected once the 13-character second template is typed.
        assertEquals("987", text(templates, R.id.textViewSymbolCounterTemplate2));
        click(templates.findViewById(R.id.textViewCopyTemplate2));
        assertEquals("See you at 10", clipboard());
        // OK saves both templates and returns to the schedule destination.
        click(templates.findViewById(R.id.appCompatButtonOk));

        // Stored under the keys template_one and template_two in the templates_preferences file.
        assertEquals("Hello!", context.getSharedPreferences("templates_preferences", Context.MODE_PRIVATE).getString("template_one", null));
        assertEquals("See you at 10", context.getSharedPreferences("templates_preferences", Context.MODE_PRIVATE).getString("template_two", null));
        assertEquals(R.id.scheduleFragment, nav.getCurrentDestination().getId());
    }

    @Test
    public void theSalonControlOpensTheMastersListAndHidesWithoutASalonOrWithTheSwitchOff() {
        String masterId = signInMaster(false);
        // A master with no saloonId gets no salon control.
        assertEquals(View.GONE, open().findViewById(R.id.textViewSaloon).getVisibility());

        Saloon saloon = new Saloon();
        saloon.setId(FirebaseFirestore.getInstance().collection("saloons").document().getId());
        saloon.setName("Beauty Room");
        saloon.setOwnerId(masterId);
        done(FirebaseFirestore.getInstance().collection("saloons").document(saloon.getId()).set(saloon));
        // Links the master to the new salon; the screen reads this only when opened again below.
        done(FirebaseFirestore.getInstance().collection("masters").document(masterId).update("saloonId", saloon.getId()));
        View control = open().findViewById(R.id.textViewSaloon);
        assertEquals(View.VISIBLE, control.getVisibility());
        click(control);
        assertEquals(R.id.saloonMastersFragment, nav.getCurrentDestination().getId());
        // The salon masters screen shows the linked salon's name.
        assertEquals("Beauty Room", text(NewerHost.current(activity).requireView(), R.id.textViewSaloonName));

        // The salon screen's switch turned off hides the control on the way back.
        prefs("shared_preferences_schedule").edit().putBoolean("sp_schedule_show_saloon", false).apply();
        nav.popBackStack();
        // Gives the pop time to settle before the schedule view is read.
        idle(1000);
        assertEquals(View.GONE, schedule().findViewById(R.id.textViewSaloon).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** A note on the given day of the next month (0 = the 1st); client 0 is an empty seat. */
    private void note(int day, String time, int clientId) {
        // Local midnight of that day, matching what the day dialog reports.
        long timestamp = Utils.getTimestampFromZonedDateTime(first.plusDays(day).atStartOfDay(ZoneId.systemDefault()));
        // Only timestamp, time, date and client_id vary; the other columns get empty strings or
        // zeros.
        exec("INSERT INTO note (timestamp, time, date, client_id, service_time, comment, personal_event, income, tips, expenses) VALUES ("
                + timestamp + ", '" + time + "', '" + first.plusDays(day) + "', " + clientId + ", '', '', 0, 0, 0, 0)");
    }

    private int noteId(String time) {
        // Takes the first note with that time, so callers use times that occur once in their data.
        return Integer.parseInt(query("SELECT _id FROM note WHERE time = '" + time + "'").get(0));
    }

    /**
     * A signed-in master holding the ten-day premium trial that SubscriptionsFragment.activateTrial
     * writes; migrated as asked.
     */
    private String signInMaster(boolean migrated) {
        // A random address makes each call create a new user, so tests signing in twice do not
        // collide.
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret")).getUser().getUid();
        // document() with no path generates a new id, which becomes the master's id.
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(master.getId());
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setName("Olga");
        firestoreMaster.setTrialPremium(true);
        firestoreMaster.setSubsType(2);
        firestoreMaster.setDbMigrated(migrated);
        // 864,000,000 ms is 10 × 86,400,000, so the trial expires ten days from now.
        firestoreMaster.setExpired(new Date(System.currentTimeMillis() + 864_000_000L));
        done(master.set(firestoreMaster));
        return master.getId();
    }

    /** In the waiting list dialog now open: sends its first client to the schedule. */
    private void placeTheFirstWaitingClient() {
        // The first row of the waiting list in the open dialog.
        View waiting = rows(NewerHost.current(activity).requireView(), R.id.recyclerViewWaitingList, 2000).get(0);
        click(waiting.findViewById(R.id.imageFilterViewNoteToSchedule));
        click(topDialog().findViewById(R.id.appCompatButtonNoteToSchedule));
        // After confirming, control is back on the schedule, which waits for a seat or day tap.
        assertEquals(R.id.scheduleFragment, nav.getCurrentDestination().getId());
    }

    /** A migrated empty seat on the given day of the next month. */
    private NoteMigrated seat(int id, int day, String time) {
        NoteMigrated note = new NoteMigrated();
        note.setA(id);
        note.setB(Utils.getTimestampFromZonedDateTime(first.plusDays(day).atStartOfDay(ZoneId.systemDefault())));
        note.setC(time);
        note.setD(first.plusDays(day).toString());
        note.setF("");
        note.setG("");
        note.setI("");
        note.setJ("");
        return note;
    }

    private View open() {
        // A fresh activity each time, so state changed since the last open (sign-in, salon,
        // preferences) is read anew.
        activity = startMainActivity(true);
        // Navigates the newer host to the schedule destination with empty arguments.
        nav = NewerHost.open(activity, "scheduleFragment", new Bundle());
        return schedule();
    }

    private View schedule() {
        // The host's primary navigation fragment is the current destination, so this returns the
        // schedule's view only while the schedule is on top.
        return NewerHost.host(activity).getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    /** The dialog fragment now on top must be of the class given; returns its arguments and closes it. */
    private Bundle opened(Class<? extends Fragment> dialog) {
        // The current destination must be the dialog the tap opened.
        Fragment fragment = NewerHost.current(activity);
        assertEquals(dialog, fragment.getClass());
        Bundle arguments = fragment.getArguments();
        // Popping before returning keeps later taps on the schedule rather than on the dialog.
        nav.popBackStack();
        idle(1000);
        return arguments;
    }

    private void menu(View schedule, int item) {
        // Opens the popup, then calls its click listener with the wanted item, the same path a
        // real menu tap takes.
        click(schedule.findViewById(R.id.floatingActionButtonScheduleMenu));
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(item));
        // Lets the action finish, including any dialog or clipboard write it starts.
        idle(1000);
    }

    /** The row of a day of the shown month (0 = the 1st), once laid out. */
    private View row(int day) {
        RecyclerView days = schedule().findViewById(R.id.recyclerViewDays);
        // A fixed 1080×8000 layout binds enough rows for the early days; without it,
        // findViewHolderForAdapterPosition would return null for unbound rows.
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1080, 8000);
        RecyclerView.ViewHolder holder = days.findViewHolderForAdapterPosition(day);
        assertNotNull(holder);
        return holder.itemView;
    }

    private List<View> notes(int day) {
        RecyclerView notes = row(day).findViewById(R.id.recyclerViewNotes);
        List<View> views = new ArrayList<>();
        // Only laid-out children are collected, in their on-screen order, which the row sorts by
        // time.
        for (int i = 0; i < notes.getChildCount(); i++) views.add(notes.getChildAt(i));
        return views;
    }

    private List<String> times(int day) {
        List<String> times = new ArrayList<>();
        // Each note's shown time, in row order, so empty days give an empty list.
        for (View note : notes(day)) times.add(text(note, R.id.textViewTime));
        return times;
    }
}
