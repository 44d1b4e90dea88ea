/*
 * Robolectric tests that drive the schedule's add-note and waiting-list dialogs through
 * MainActivity. Each test starts from a reset local database with no Firebase user signed in,
 * seeds SQLite rows with exec and, when needed, signs in a master whose Firestore documents
 * signInMaster writes. It then opens a dialog by destination name and bundle, clicks and types
 * through its views, and checks the results in SQLite rows, Firestore documents, toasts and the
 * ReloadModel that reload reads from the activity. The activity is started on the first open and
 * reused for the rest of that test, so dialogs opened later share it. Firestore and Auth tasks are
 * read synchronously through done.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.pickTime;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.reload;
import static com.sollatix.checkinbeauty.ScreenTest.rows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static com.sollatix.checkinbeauty.ScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreClientReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.shared.ReloadModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The personal schedule's add-note and waiting-list dialogs, opened through NewerHost with the
 * bundles the schedule passes: booking on SQLite with its online note and reminders in Firestore,
 * the refusals on the way, and the waiting list's add, create, remove and send-to-schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDialogsATest {
    /**
     * Application context, used only to resolve the string resources that toasts and dialog texts
     * are compared against.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until open starts it; set once per test instance and then reused by every later dialog
     * in the same test.
     */
    private MainActivity activity;
    /** Three days ahead, so every reminder of the day still lies in the future. */
    private final LocalDate day = LocalDate.now().plusDays(3);
    /**
     * The day in yyyy-MM-dd form, used for the note table's date column, the add-note bundle and
     * the date expected on the master's reminder.
     */
    private final String date = day.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    /**
     * The day in MM-yyyy form, which names the master's month document under masters/{id}/notes
     * that the booking test reads back.
     */
    private final String monthYear = day.format(DateTimeFormatter.ofPattern("MM-yyyy"));
    /** Anna's online (Firestore) client id, its own in each test. */
    private final String online = "cl-" + UUID.randomUUID();

    /**
     * Runs before each test so no test sees the SQLite rows or the signed-in master left by the
     * one before it.
     */
    @Before
    public void freshDatabase() {
        NewerHost.resetLocalDatabase();
        // A master signed in by an earlier test would otherwise stay signed in, and the tests
        // without a master depend on there being none.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Signs out again after each test so that a master created here does not remain signed in for
     * the test classes that run next.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void bookingWritesTheNoteAndRemindersAndATakenTimeIsRefused() {
        // A non-migrated master gets the premium trial, which lets the online switch and the
        // personal event colour below work instead of redirecting to subscriptions.
        String masterId = signInMaster(false);
        // The first client in a fresh table; the assertions below expect her local id to be 1, and
        // her firestore_id links her to the clients document written next.
        exec("INSERT INTO client (name, phone_number, firestore_id) VALUES ('Anna', '+100', '" + online + "')");
        exec("INSERT INTO service (name, time, price) VALUES ('Manicure', '01:30', 500)");
        // An empty seat (client 0) at 10:00 that occupies that time, both for the default time
        // shown and for the clash checked later.
        exec("INSERT INTO note (timestamp, time, date, client_id) VALUES (0, '10:00', '" + date + "', 0)");
        FirestoreClient client = new FirestoreClient();
        client.setId(online);
        client.setPhotoToken("");
        client.setThumbnailToken("");
        client.setAppointments(new ArrayList<>());
        // Gives the client an empty appointments list in Firestore, so the final check can see
        // exactly one appointment added by the booking.
        done(FirebaseFirestore.getInstance().collection("clients").document(online).set(client));
        View dialog = openAddNote();

        // The time follows the day's last note (10:00) by the default two hours.
        assertEquals("12:00", text(dialog, R.id.textViewTime));
        // Because the master holds the trial, the switch confirms online mode with a toast instead
        // of closing the dialog.
        click(dialog.findViewById(R.id.imageFilterViewOnline));
        assertEquals(context.getString(R.string.toast_online_mode_on), ShadowToast.getTextOfLatestToast());
        click(dialog.findViewById(R.id.imageFilterViewAddFromClients));
        // Taking the first row is enough, because the only local client is Anna.
        click(rows(dialog, R.id.recyclerViewClients).get(0));
        assertEquals("Anna", text(dialog, R.id.textViewClientName));
        click(dialog.findViewById(R.id.imageFilterViewAddService));
        // The service picker is a separate dialog, so its rows are looked up in the top dialog's
        // decor view, not in the add-note view.
        click(rows(topDialog().getWindow().getDecorView(), R.id.recyclerViewServices).get(0));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals("01:30", text(dialog.findViewById(R.id.linearLayoutCompatServiceTime), R.id.textViewServiceTime));
        click(dialog.findViewById(R.id.textViewPersonalEvent));
        // Row index 2 is the colour that the saved row below records as personal_event 3.
        click(rows(topDialog().getWindow().getDecorView(), R.id.recyclerViewPersonalEventColors).get(2));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        type(dialog, R.id.appCompatEditTextNoteComment, "Gel polish");

        // 10:00 is taken: the dialog says so and the online booking is refused.
        pickTime(dialog, 10, 0);
        // The clash is shown as soon as the time is picked, before anything is saved.
        assertEquals(context.getString(R.string.time_error_is_exists), text(dialog, R.id.textViewTimeError));
        // Pressing OK despite the clash is refused in online mode, and the note count stays at the
        // one seeded row.
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_error_create_online_note_time), ShadowToast.getTextOfLatestToast());
        assertEquals(1, query("SELECT _id FROM note").size());

        // 12:00 has no note yet, so the error view is hidden again.
        pickTime(dialog, 12, 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.textViewTimeError).getVisibility());
        click(dialog.findViewById(R.id.appCompatButtonOk));

        // One saved row carries the client, the service's 01:30 duration, the comment and the
        // chosen colour.
        assertEquals(List.of("12:00|1|01:30|Gel polish|3"), query("SELECT time, client_id, service_time, comment, personal_event FROM note WHERE time = '12:00'"));
        // The new note's id is read from SQLite rather than assumed, since it is assigned on
        // insert.
        String noteId = query("SELECT _id FROM note WHERE time = '12:00'").get(0);
        // The picked service is linked to the new note through one selected_service row pointing
        // at service 1.
        assertEquals(List.of(noteId + "|1"), query("SELECT selected_service_note_id, selected_service_service_id FROM selected_service"));
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // The online copy of the note is kept in the master's month document named by monthYear,
        // holding the client's online id and the booked time.
        FirestoreMonthNotes monthNotes = done(firestore.collection("masters").document(masterId)
                .collection("notes").document(monthYear).get()).toObject(FirestoreMonthNotes.class);
        assertEquals(online, monthNotes.getNotes().get(0).getClientId());
        assertEquals("12:00", monthNotes.getNotes().get(0).getTime());
        // The master's reminder for this booking is found by masterId and carries the note's date.
        assertEquals(date, done(firestore.collection("masters-reminders").whereEqualTo("masterId", masterId).get())
                .toObjects(FirestoreMasterReminder.class).get(0).getDate());
        // Each of the two client reminder collections named here must hold exactly one reminder
        // for the client's online id.
        for (String reminders : new String[]{"clients-reminders-2", "clients-reminders-26"}) {
            assertEquals(1, done(firestore.collection(reminders).whereEqualTo("clientId", online).get())
                    .toObjects(FirestoreClientReminder.class).size());
        }
        // The booking is also appended to the client's own document, which was seeded with no
        // appointments.
        assertEquals(1, done(firestore.collection("clients").document(online).get())
                .toObject(FirestoreClient.class).getAppointments().size());
        // The reload flag asks the schedule to re-read its month notes, and a successful save
        // closes the dialog.
        assertTrue(reload(activity).isMonthNotes());
        assertNull(topDialog());
    }

    @Test
    public void aDuplicateNewClientIsRefusedAndAnUnpaidMasterIsSentToSubscriptions() {
        // No master is signed in during this test, so it runs with no subscription.
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        View dialog = openAddNote();

        // A new client whose phone number an existing client has is not created, nor is the note.
        dialog.findViewById(R.id.appCompatEditTextName).requestFocus();
        // Typing a name that matches no client switches the description to say a new client will
        // be created.
        type(dialog, R.id.appCompatEditTextName, "Anne");
        assertEquals(context.getString(R.string.will_be_created_new_client), text(dialog, R.id.textViewNameDescription));
        // The name differs from the existing client, but the phone number is the same one she has.
        type(dialog, R.id.appCompatEditTextPhoneNumber, "+100");
        // Saving is refused on the phone clash alone: no second client row and no note are
        // written.
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_error_client_is_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Anna"), query("SELECT name FROM client"));
        assertEquals(List.of(), query("SELECT _id FROM note"));

        // The personal event colour needs a subscription: the dialog closes towards subscriptions.
        click(dialog.findViewById(R.id.textViewPersonalEvent));
        // Without a subscription the colour picker does not open; the dialog closes and the reload
        // model flags navigation to subscriptions.
        assertTrue(reload(activity).isNavigateToSubscriptions());
        assertNull(topDialog());
    }

    @Test
    public void aServiceUntickedOnReopeningIsNotSavedWithTheNote() {
        // The client and the service are the first rows of fresh tables, so both are expected to
        // get id 1.
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        exec("INSERT INTO service (name, time, price) VALUES ('Manicure', '01:00', 500)");
        View dialog = openAddNote();
        click(dialog.findViewById(R.id.imageFilterViewAddFromClients));
        click(rows(dialog, R.id.recyclerViewClients).get(0));
        click(dialog.findViewById(R.id.imageFilterViewAddService));
        click(rows(topDialog().getWindow().getDecorView(), R.id.recyclerViewServices).get(0));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // A whole hour still shows its minutes.
        assertEquals("1 " + context.getString(R.string.hours) + "  0 " + context.getString(R.string.minutes),
                text(rows(dialog, R.id.recyclerViewSelectedServices).get(0), R.id.textViewServiceTime));

        // Reopening the picker and tapping the same row again unticks the service that was chosen
        // before.
        click(dialog.findViewById(R.id.imageFilterViewAddService));
        click(rows(topDialog().getWindow().getDecorView(), R.id.recyclerViewServices).get(0));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // With nothing selected any more, the selected-services list is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.recyclerViewSelectedServices).getVisibility());
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // The note is still saved with its client, but without any selected_service row.
        assertEquals(List.of("1"), query("SELECT client_id FROM note"));
        assertEquals(List.of(), query("SELECT _id FROM selected_service"));
    }

    @Test
    public void theWaitingListAddsCreatesRemovesAndSendsAClientToTheSchedule() {
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        // The waiting list is opened with an empty bundle and starts with no entries.
        View dialog = open("waitingListDialogFragment", new Bundle());
        assertEquals(0, rows(dialog, R.id.recyclerViewWaitingList).size());

        click(dialog.findViewById(R.id.textViewAddClient));
        // The add dialog saves as soon as a client row is tapped, so the comment has to be typed
        // first.
        View add = topDialog().getWindow().getDecorView();
        type(add, R.id.appCompatEditTextComment, "Friday");
        click(rows(add, R.id.recyclerViewClients).get(0));
        // The queue entry is written straight to SQLite with the client's id and the comment.
        assertEquals(List.of("1|Friday"), query("SELECT client_id, comment FROM queue"));
        // The activity is also told to refresh its queue.
        assertTrue(reload(activity).isUpdateQueue());

        click(dialog.findViewById(R.id.textViewCreateNewClient));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextName, "Bella");
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextPhoneNumber, "+200");
        // Creating a client from the waiting list adds both a client row and a queue entry for
        // her, and the new entry is the list's last row.
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("Anna", "Bella"), query("SELECT name FROM client"));
        assertEquals(2, rows(dialog, R.id.recyclerViewWaitingList).size());
        assertEquals("Bella", text(rows(dialog, R.id.recyclerViewWaitingList).get(1), R.id.textViewClientName));

        // The same name again is refused and nothing is queued.
        click(dialog.findViewById(R.id.textViewCreateNewClient));
        // Only the name is given this time, and it matches an existing client, so the refusal
        // comes from the name.
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextName, "Bella");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_error_client_is_exists), ShadowToast.getTextOfLatestToast());
        // Refused creation queues nothing: the queue still holds the two earlier entries.
        assertEquals(2, query("SELECT _id FROM queue").size());
        // The refused create dialog stays open, so it is dismissed here so that topDialog next
        // returns the removal confirmation.
        topDialog().dismiss();

        // Removing the second row, after confirmation, drops only that queue entry; the first
        // entry and its comment are kept.
        click(rows(dialog, R.id.recyclerViewWaitingList).get(1).findViewById(R.id.imageFilterViewRemoveClient));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of("1|Friday"), query("SELECT client_id, comment FROM queue"));
        assertEquals(1, rows(dialog, R.id.recyclerViewWaitingList).size());

        click(rows(dialog, R.id.recyclerViewWaitingList).get(0).findViewById(R.id.imageFilterViewNoteToSchedule));
        // Sending an entry to the schedule passes its client id, queue id, name and comment
        // through the reload model, then closes the dialog.
        click(topDialog().findViewById(R.id.appCompatButtonNoteToSchedule));
        ReloadModel reload = reload(activity);
        assertTrue(reload.isNoteFromWaitingListModeOn());
        assertEquals(1, reload.getNoteFromWaitingListClientId());
        // The queue id is read from the database because it was assigned on insert.
        assertEquals(Integer.parseInt(query("SELECT _id FROM queue").get(0)), reload.getNoteFromWaitingListId());
        assertEquals("Anna", reload.getNoteFromWaitingListClientName());
        assertEquals("Friday", reload.getNoteFromWaitingListComment());
        assertNull(topDialog());
    }

    @Test
    public void aMigratedMastersWaitingListIsKeptInItsClientsDocument() {
        // For a migrated master the waiting list is kept in Firestore, not in the SQLite queue
        // table.
        String masterId = signInMaster(true);
        // This is the clients document that signInMaster(true) seeds with one client and no queue.
        DocumentReference clients = FirebaseFirestore.getInstance().collection("masters").document(masterId)
                .collection("database").document("clients");
        View dialog = open("waitingListDialogFragment", new Bundle());

        click(dialog.findViewById(R.id.textViewAddClient));
        View add = topDialog().getWindow().getDecorView();
        type(add, R.id.appCompatEditTextComment, "Soon");
        // The local client table is empty in this test, so the row tapped comes from the migrated
        // clients document.
        click(rows(add, R.id.recyclerViewClients).get(0));
        ClientsMigrated stored = done(clients.get()).toObject(ClientsMigrated.class);
        // After the first add, the document's last queue id is 1 and its single entry holds 1 and
        // the typed comment.
        assertEquals(1, stored.getQueueLastId());
        assertEquals(1, stored.getQueue().get(0).getB());
        assertEquals("Soon", stored.getQueue().get(0).getC());

        // The open list shows the client just added.
        assertEquals("Anna", text(rows(dialog, R.id.recyclerViewWaitingList).get(0), R.id.textViewClientName));
        click(rows(dialog, R.id.recyclerViewWaitingList).get(0).findViewById(R.id.imageFilterViewRemoveClient));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // Removal empties the document's queue.
        assertTrue(done(clients.get()).toObject(ClientsMigrated.class).getQueue().isEmpty());
        // The SQLite queue table stays empty throughout, so nothing was written locally.
        assertEquals(List.of(), query("SELECT _id FROM queue"));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A signed-in master, online with reminders. On the local database it holds the ten-day
     * premium trial that SubscriptionsFragment.activateTrial writes (trialPremium, subsType 2,
     * expired); a migrated one holds its clients document with Anna and no subscription.
     */
    private String signInMaster(boolean migrated) {
        // A random address gives each test its own account, so createUserWithEmailAndPassword does
        // not clash with an earlier one.
        String email = UUID.randomUUID() + "@example.com";
        // The new user's uid is stored as the master's authId, which ties the signed-in user to
        // this master document.
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret")).getUser().getUid();
        // document() with no path yields a new generated id, which also becomes the master's id.
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(master.getId());
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setName("Olga");
        firestoreMaster.setOnline(true);
        firestoreMaster.setReminders(true);
        firestoreMaster.setRemindersTime(60);
        firestoreMaster.setDbMigrated(migrated);
        // The migrated master gets a clients document with one client and one regular group, and
        // sets none of the subscription fields.
        if (migrated) {
            ClientMigrated anna = new ClientMigrated();
            anna.setA(1);
            anna.setB(1);
            anna.setC("");
            anna.setD("Anna");
            anna.setE("+100");
            ClientGroupMigrated regular = new ClientGroupMigrated();
            regular.setA(1);
            regular.setB(Utils.CLIENT_GROUP_REGULAR);
            done(master.collection("database").document("clients").set(new ClientsMigrated(1, 1, 0, master.getId(), "clients",
                    new ArrayList<>(List.of(anna)), new ArrayList<>(List.of(regular)), new ArrayList<>())));
        } else {
            // Only the local-database master gets the trial, marked by trialPremium and subsType
            // 2.
            firestoreMaster.setTrialPremium(true);
            firestoreMaster.setSubsType(2);
            // 864,000,000 ms is 10 × 86,400,000, so the trial ends ten days from now.
            firestoreMaster.setExpired(new Date(System.currentTimeMillis() + 864_000_000L));
        }
        // The master document is written last, after the clients document in the migrated case.
        done(master.set(firestoreMaster));
        return master.getId();
    }

    /** The add-note dialog of the day, with the bundle the schedule passes. */
    private View openAddNote() {
        Bundle args = new Bundle();
        // The day's local midnight in the system zone, converted by Utils into the timestamp form
        // the schedule passes.
        args.putLong("timestamp", Utils.getTimestampFromZonedDateTime(day.atStartOfDay(ZoneId.systemDefault())));
        args.putString("date", date);
        args.putString("monthYear", monthYear);
        // Passed as false, as the schedule does when the month document has not been created yet.
        args.putBoolean("monthYearCreated", false);
        return open("addNoteDialogFragment", args);
    }

    private View open(String destination, Bundle args) {
        // Starts the activity on the first call only; later calls reuse it, so state from earlier
        // dialogs in the test carries over.
        if (activity == null) activity = startMainActivity(true);
        return openView(activity, destination, args);
    }

    /** The result of a stand-in task, which completes at once. */
    private static <T> T done(Task<T> task) {
        // Task.getResult throws if the task has not completed, and wraps the failure if it failed,
        // so this depends on the task being finished when it is called.
        return task.getResult();
    }
}
