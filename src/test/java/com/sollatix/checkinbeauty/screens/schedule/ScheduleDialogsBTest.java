/*
 * Robolectric tests for the schedule's empty-seat, booked-appointment and day dialogs, opened
 * through MainActivity by destination name with a comma-separated key=value argument string.
 * Before each test the local database is reset with one client and one service, which the
 * assertions expect to have id 1, and no user is signed in. note() inserts the day's notes with
 * timestamps derived from DAY, and signIn plus the month helpers seed a master and its Firestore
 * documents where a test needs them. The checks read SQLite rows, Firestore documents, Storage
 * objects, toasts, the clipboard, the intents the activity started, and the ReloadModel. The
 * activity is started on the first open and shared by every later dialog in the same test.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.idle;
import static com.sollatix.checkinbeauty.ScreenTest.offlinePicasso;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.pickTime;
import static com.sollatix.checkinbeauty.ScreenTest.picture;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.reload;
import static com.sollatix.checkinbeauty.ScreenTest.rows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.ScreenTest;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreMonthNotes;
import com.sollatix.checkinbeauty.firestore.FirestoreNote;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.shared.ReloadModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The personal schedule's dialogs opened through NewerHost with the bundles the schedule passes:
 * an empty seat (NoteEmptyDialogFragment), a booked appointment (NoteClientDialogFragment) and a
 * day (DayDialogFragment), on the local database and, for a signed-in master, the Firestore and
 * Storage stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDialogsBTest {
    /**
     * MONTH must be DATE's month in MM-yyyy form, because the dialogs and the Firestore month
     * documents are keyed by it.
     */
    private static final String DATE = "2030-03-15", MONTH = "03-2030";
    /**
     * DATE's local midnight in epoch seconds. note() and the month helpers add seconds to it, so
     * 10:00 becomes DAY + 36,000.
     */
    private static final long DAY = LocalDate.parse(DATE).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void freshDatabase() {
        // Each test starts from an empty local database and with no user signed in.
        NewerHost.resetLocalDatabase();
        FirebaseAuth.getInstance().signOut();
        offlinePicasso(); // the thumbnails fail to load
        // First rows of fresh tables: the later assertions refer to this client and this service
        // as id 1.
        exec("INSERT INTO client (name, phone_number) VALUES ('Anna', '+100')");
        exec("INSERT INTO service (name, time, price) VALUES ('Manicure', '01:00', 500)");
    }

    @Test
    public void anEmptySeatTakesAClientAtAFreeTimeAndTheMastersReminderIsWritten() {
        // This master has reminders on, so booking a seat writes a master reminder.
        String masterId = signIn(2, false);
        note("10:00", 0);
        // Note 1 at 10:00 and note 2 at 12:00 are both empty seats; the dialog edits note 1.
        note("12:00", 0);
        View dialog = open("noteEmptyDialogFragment", "noteId=1,onlineState=false,monthYear=" + MONTH);

        click(dialog.findViewById(R.id.imageFilterViewAddFromClients));
        // The click goes to the row's relativeLayoutClient child, which is this list's click
        // target, rather than to the row itself.
        click(rows(dialog, R.id.recyclerViewClients).get(0).findViewById(R.id.relativeLayoutClient));
        assertEquals("Anna", text(dialog, R.id.textViewClientName));
        // 12:00 is taken that day: the clash is shown; 11:30 clears it.
        pickTime(dialog, 12, 0);
        assertEquals(context.getString(R.string.time_error_is_exists), text(dialog, R.id.textViewTimeError));
        // Moving to 11:30, a time no other note of that day holds, hides the error again.
        pickTime(dialog, 11, 30);
        assertEquals(View.GONE, dialog.findViewById(R.id.textViewTimeError).getVisibility());
        type(dialog, R.id.appCompatEditTextNoteComment, "first visit");
        click(dialog.findViewById(R.id.appCompatButtonOk));

        // The seat keeps its id and gets the client, the new time and the comment.
        assertEquals(List.of("1|11:30|first visit"), query("SELECT client_id, time, comment FROM note WHERE _id = 1"));
        assertTrue(reload(activity).isMonthNotes());
        assertNull(topDialog());
        FirestoreMasterReminder reminder = done(FirebaseFirestore.getInstance().collection("masters-reminders")
                .whereEqualTo("masterId", masterId).get()).toObjects(FirestoreMasterReminder.class).get(0);
        // The reminder records the seat's date, its new time and its note id, 1.
        assertEquals(DATE + "|11:30|1", reminder.getDate() + "|" + reminder.getTime() + "|" + reminder.getNotes().get(0).getNoteId());
    }

    @Test
    public void anEmptySeatRefusesATakenPhoneIsDeletedAndGoesOnlineOnlyWithTheSubscription() {
        note("10:00", 0);
        note("11:00", 0);
        // No onlineState is passed and no master is signed in.
        View dialog = open("noteEmptyDialogFragment", "noteId=1,monthYear=" + MONTH);
        type(dialog, R.id.appCompatEditTextName, "Bella");
        // The space inside the number does not stop the match with the existing client's +100, so
        // the save is refused and the seat stays empty.
        type(dialog, R.id.appCompatEditTextPhoneNumber, "+1 00");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_error_client_is_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Anna"), query("SELECT name FROM client"));
        assertEquals(List.of("0"), query("SELECT client_id FROM note WHERE _id = 1"));

        click(dialog.findViewById(R.id.imageFilterViewDeleteEmptySeat));
        // After confirmation only note 2 remains, and the schedule is asked to reload.
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of("2"), query("SELECT _id FROM note"));
        assertTrue(reload(activity).isMonthNotes());

        // Going online needs a premium subscription: the dialog closes toward the subscriptions.
        dialog = open("noteEmptyDialogFragment", "noteId=2,monthYear=" + MONTH);
        // Without a signed-in master there is no subscription, so the online switch closes the
        // dialog and flags navigation to subscriptions.
        click(dialog.findViewById(R.id.imageFilterViewOnline));
        assertTrue(reload(activity).isNavigateToSubscriptions());
        assertNull(topDialog());
    }

    @Test
    public void aServiceUntickedOnReopeningIsNotSavedWithTheEmptySeat() {
        note("10:00", 0);
        View dialog = open("noteEmptyDialogFragment", "noteId=1,monthYear=" + MONTH);
        click(dialog.findViewById(R.id.imageFilterViewAddFromClients));
        click(rows(dialog, R.id.recyclerViewClients).get(0).findViewById(R.id.relativeLayoutClient));
        for (int open = 0; open < 2; open++) { // ticked, then unticked on reopening
            click(dialog.findViewById(R.id.imageFilterViewAddService));
            click(rows(topDialog().getWindow().getDecorView(), R.id.recyclerViewServices).get(0));
            click(topDialog().findViewById(R.id.appCompatButtonOk));
        }
        // After the second pass the service is unticked and the selected list is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.recyclerViewSelectedServices).getVisibility());
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // The seat is saved with its client but with no selected_service row.
        assertEquals(List.of("1"), query("SELECT client_id FROM note WHERE _id = 1"));
        assertEquals(List.of(), query("SELECT _id FROM selected_service"));
    }

    @Test
    public void aBookedAppointmentTakesServicesMoneyAndCommentAndItsPhotosComeAndGo() throws Exception {
        signIn(1, false);
        note("10:00", 1);
        // navigatedFrom and monthYear are passed as the schedule passes them; the note is already
        // booked for client 1.
        View dialog = open("noteClientDialogFragment", "noteId=1,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        assertEquals("Anna", text(dialog, R.id.textViewClientName));

        // The local type helper idles the main looper, so the filtered service rows exist when
        // they are read next.
        type(dialog, R.id.appCompatEditTextService, "mani");
        click(rows(dialog, R.id.recyclerViewServices).get(0).findViewById(R.id.relativeLayoutService));
        // Choosing the service fills in its 01:00 duration.
        assertEquals("01:00", text(dialog, R.id.textViewServiceTime));
        click(dialog.findViewById(R.id.linearLayoutCompatFinance));
        View finance = topDialog().getWindow().getDecorView();
        // The finance dialog starts with the service's 500 price as income.
        assertEquals("500", text(finance, R.id.appCompatEditTextIncome));
        type(finance, R.id.appCompatEditTextTips, "100");
        click(finance.findViewById(R.id.appCompatButtonOk));

        // A photo: picked, cropped (uCrop stand-in), stored (Storage stand-in), then deleted.
        click(dialog.findViewById(R.id.textViewAddPhoto));
        // The picked image is written to a cache file and its Uri is returned for the first
        // answer.
        Uri picture = picture(new File(context.getCacheDir(), "picked.jpg"), 40, 50);
        answer(picture);
        // The first answer goes to the picker and the second to the crop step, whose result
        // carries the output Uri under the crop library's extra key.
        answer(new Intent().putExtra("com.yalantis.ucrop.OutputUri", picture));
        List<String> photos = query("SELECT photo_photo_path FROM photo WHERE photo_note_id = 1");
        assertEquals(1, photos.size());
        // The stored path has a query part after '?'; the text before it is the file name used
        // under both Storage folders.
        String name = photos.get(0).substring(0, photos.get(0).indexOf('?'));
        // Both the photo and its thumbnail must be present in Storage after the upload.
        assertTrue(stored("note-photo/" + name) && stored("note-thumbnail/" + name));
        click(rows(dialog, R.id.recyclerViewPhoto).get(0).findViewById(R.id.imageFilterViewDeletePhoto));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of(), query("SELECT _id FROM photo"));
        // Once the photo is deleted, its download URL no longer resolves.
        assertFalse(stored("note-photo/" + name));

        // The apostrophe in the typed comment does not appear in what is saved ("gels").
        type(dialog, R.id.appCompatEditTextNoteComment, "gel's");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // One save writes the service duration, the cleaned comment and both money fields.
        assertEquals(List.of("01:00|gels|500|100"), query("SELECT service_time, comment, income, tips FROM note"));
        assertEquals(List.of("1|1"), query("SELECT selected_service_note_id, selected_service_service_id FROM selected_service"));
        assertTrue(reload(activity).isMonthNotes());
    }

    @Test
    public void aBookedAppointmentRemindsStartsATransferLosesItsClientAndIsDeleted() {
        signIn(1, false);
        note("10:00", 1);
        note("12:00", 1);
        View dialog = open("noteClientDialogFragment", "noteId=1,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        // The shadow records the activities started; each getNextStartedActivity call takes the
        // next one in order.
        ShadowActivity shadow = shadowOf(activity);
        click(dialog.findViewById(R.id.imageFilterViewRemindSMS));
        Intent sms = shadow.getNextStartedActivity();
        // The SMS reminder goes to the client's number, with '+' encoded as %2B, and its body
        // mentions the booked time.
        assertEquals("sms:%2B100", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("10:00"));
        click(dialog.findViewById(R.id.imageFilterViewRemindWhatsApp));
        Intent whatsApp = shadow.getNextStartedActivity();
        // The second reminder is addressed to the messaging app's package and to a send link with
        // the raw number.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getData().toString().startsWith("https://api.whatsapp.com/send?phone=+100&text="));

        click(dialog.findViewById(R.id.imageFilterViewTransferNote));
        // The option to delete the empty seat is ticked before the transfer starts.
        click(topDialog().findViewById(R.id.relativeLayoutDeleteEmptySeatThisNote));
        click(topDialog().findViewById(R.id.appCompatButtonTransferNote));
        ReloadModel transfer = reload(activity);
        assertTrue(transfer.isTransferNoteModeOn() && transfer.isTransferNoteDeleteEmptySeat());
        // The transfer carries note 1, its time, its date, the client's name and her local id.
        assertEquals(1 + "|10:00|" + DATE + "|Anna|1", transfer.getTransferNoteId() + "|" + transfer.getTransferNoteTime() + "|"
                + transfer.getTransferDateFrom() + "|" + transfer.getTransferClientName() + "|" + transfer.getTransferPersonalClientId());
        assertNull(topDialog());

        // The transfer closed the dialog, so it is opened again for the next action.
        dialog = open("noteClientDialogFragment", "noteId=1,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        click(dialog.findViewById(R.id.imageFilterViewRemoveClient));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // Removing the client keeps the note at 10:00 as an empty seat, client 0.
        assertEquals(List.of("0|10:00"), query("SELECT client_id, time FROM note WHERE _id = 1"));

        dialog = open("noteClientDialogFragment", "noteId=2,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        // Deleting note 2 removes the whole row and leaves only note 1.
        click(dialog.findViewById(R.id.imageFilterViewDeleteNote));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of("1"), query("SELECT _id FROM note"));
        assertTrue(reload(activity).isMonthNotes());
    }

    @Test
    public void aLocalClientsAppointmentMovedOrFreedOutsideTheOnlineTierLeavesTheOnlineMonth() {
        String masterId = signIn(2, false); // online booking off
        note("10:00", 1); // Anna has no cloud id
        // The online month holds note 1 with an empty client id, matching a client with no cloud
        // id.
        DocumentReference month = onlineMonthWithNote1(masterId);
        View dialog = open("noteClientDialogFragment", "noteId=1,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        // Moving the note locally also removes it from the online month while online booking is
        // off.
        pickTime(dialog, 11, 0);
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("11:00"), query("SELECT time FROM note"));
        assertTrue(done(month.get()).toObject(FirestoreMonthNotes.class).getNotes().isEmpty());

        // The previous step emptied the month document, so it is seeded again.
        onlineMonthWithNote1(masterId);
        dialog = open("noteClientDialogFragment", "noteId=1,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        // Removing the client likewise clears note 1 from the online month.
        click(dialog.findViewById(R.id.imageFilterViewRemoveClient));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of("0"), query("SELECT client_id FROM note"));
        assertTrue(done(month.get()).toObject(FirestoreMonthNotes.class).getNotes().isEmpty());
    }

    @Test
    public void anOnlineAppointmentOfALocalClientMovesToAnotherTime() {
        String masterId = signIn(2, false);
        // Switching the master online is a Firestore update; the dialog is also opened with
        // onlineState=true.
        done(FirebaseFirestore.getInstance().collection("masters").document(masterId).update("online", true));
        note("10:00", 1); // Anna has no cloud id
        DocumentReference month = onlineMonthWithNote1(masterId);
        View dialog = open("noteClientDialogFragment", "noteId=1,onlineState=true,navigatedFrom=ScheduleFragment,monthYear=" + MONTH);
        pickTime(dialog, 11, 0);
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("11:00"), query("SELECT time FROM note"));
        // With online on, the online copy is kept and gets the new time instead of being removed.
        assertEquals("11:00", done(month.get()).toObject(FirestoreMonthNotes.class).getNotes().get(0).getTime());
    }

    @Test
    public void aDayShowsItsAppointmentsTogglesTheWeekendCopiesAndDeletesFreeSeats() {
        note("10:00", 1);
        // Note 1 gets 700 income and a one-hour service, so the day shows it as 10:00 - 11:00 with
        // that income.
        exec("UPDATE note SET income = 700, service_time = '01:00'");
        exec("INSERT INTO selected_service (selected_service_note_id, selected_service_service_id) VALUES (1, 1)");
        note("12:00", 0);
        // Notes 2 and 3 are empty seats at 12:00 and 14:00, used by the copy and the delete steps.
        note("14:00", 0);
        // The same day arguments reopen the dialog for each step, because most actions close it.
        String day = "timestamp=" + DAY + "L,date=" + DATE + ",weekend=false,position=16,monthYear=" + MONTH;
        View dialog = open("dayDialogFragment", day);

        List<View> appointments = rows(dialog, R.id.recyclerViewAppointments);
        // Only the booked note is listed as an appointment; the empty seats are not.
        assertEquals(1, appointments.size());
        assertEquals("10:00 - 11:00", text(appointments.get(0), R.id.textViewTime));
        assertEquals("Anna", text(appointments.get(0), R.id.textViewClientName));
        assertTrue(text(dialog, R.id.textViewIncome).endsWith("700"));

        click(dialog.findViewById(R.id.textViewCopyEmptySeatsOfThisDay));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard ends with the free times, each followed by two spaces, and the dialog
        // closes.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("12:00  14:00  "));
        assertNull(topDialog());

        // Copying the schedule needs a subscription; without one the subscriptions open.
        dialog = open("dayDialogFragment", day);
        click(dialog.findViewById(R.id.textViewCopyScheduleOfThisDay));
        assertTrue(reload(activity).isNavigateToSubscriptions());
        // Without a subscription the copy mode stays off and only navigation to subscriptions is
        // flagged.
        assertFalse(reload(activity).isCopyScheduleModeOn());

        dialog = open("dayDialogFragment", day);
        click(dialog.findViewById(R.id.textViewWeekend));
        assertEquals(List.of(DATE), query("SELECT date FROM weekend"));
        // The weekend row is stored and the reload model carries the date and the position from
        // the arguments.
        assertEquals(DATE + "|16", reload(activity).getDateToAddWeekend() + "|" + reload(activity).getPositionToAddWeekend());

        dialog = open("dayDialogFragment", day);
        click(dialog.findViewById(R.id.textViewDeleteEmptySeats));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // After confirmation the empty seats are deleted and only the booked 10:00 note remains.
        assertEquals(List.of("10:00"), query("SELECT time FROM note"));
        assertTrue(reload(activity).isMonthNotes());
    }

    @Test
    public void aMigratedMastersEmptySeatChangedMeanwhileIsNotDeleted() {
        // For a migrated master the notes live under database/notes/notes/{MONTH} instead of the
        // master's notes collection.
        String masterId = signIn(2, true);
        CollectionReference database = FirebaseFirestore.getInstance().collection("masters").document(masterId).collection("database");
        // The clients and services documents are written empty before the dialog opens.
        done(database.document("clients").set(new ClientsMigrated(0, 0, 0, masterId, "clients", new ArrayList<>(), new ArrayList<>(), new ArrayList<>())));
        ServicesMigrated services = new ServicesMigrated();
        services.setServices(new ArrayList<>());
        services.setSelectedServices(new ArrayList<>());
        done(database.document("services").set(services));
        DocumentReference month = database.document("notes").collection("notes").document(MONTH);
        done(month.set(monthWithASeatAt("10:00")));
        View dialog = open("noteEmptyDialogFragment", "noteId=1,monthYear=" + MONTH);
        // The dialog shows the seat as it was when opened, at 10:00.
        assertEquals("10:00", text(dialog, R.id.textViewTime));

        // Another device moves the seat to 10:30 while the dialog is open: the deletion is refused.
        done(month.set(monthWithASeatAt("10:30")));
        click(dialog.findViewById(R.id.imageFilterViewDeleteEmptySeat));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // The seat changed after the dialog opened, so the deletion is refused with an explanation
        // and the seat stays.
        assertEquals(context.getString(R.string.note_not_deleted_description), text(topDialog().getWindow().getDecorView(), R.id.textViewDescription));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(1, done(month.get()).toObject(MonthNotesMigrated.class).getNotes().size());

        // Reopened, the dialog reads the current seat, so the same deletion now succeeds and the
        // dialog closes.
        dialog = open("noteEmptyDialogFragment", "noteId=1,monthYear=" + MONTH);
        click(dialog.findViewById(R.id.imageFilterViewDeleteEmptySeat));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertTrue(done(month.get()).toObject(MonthNotesMigrated.class).getNotes().isEmpty());
        assertNull(topDialog());
    }

    // ---------------------------------------------------------------- helpers

    /** A signed-in master, migrated or not, with a subscription of this type running for a day and master reminders on. */
    private String signIn(int subsType, boolean migrated) {
        String email = UUID.randomUUID() + "@example.com";
        // The new user's uid becomes the master's authId, linking the signed-in user to this
        // document.
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret")).getUser().getUid();
        // document() with no path yields a generated id, returned to the tests as the master id.
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(master.getId());
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setSubsType(subsType);
        firestoreMaster.setDbMigrated(migrated);
        // 86,400,000 ms is one day, so the subscription is still running throughout the test.
        firestoreMaster.setExpired(new Date(System.currentTimeMillis() + 86_400_000L));
        firestoreMaster.setReminders(true);
        firestoreMaster.setRemindersTime(60);
        // The online field is left unset here; one test turns it on later with an update.
        done(master.set(firestoreMaster));
        return master.getId();
    }

    /** The migrated month MONTH holding one empty seat (note 1) of DATE at this time. */
    private static MonthNotesMigrated monthWithASeatAt(String time) {
        NoteMigrated seat = new NoteMigrated();
        seat.setA(1);
        seat.setB(DAY + 36_000);
        seat.setC(time);
        seat.setD(DATE);
        seat.setF("");
        seat.setG("");
        seat.setI("");
        seat.setJ("");
        MonthNotesMigrated month = new MonthNotesMigrated();
        month.setId(MONTH);
        // A mutable list is used for the notes of the month that is written.
        month.setNotes(new ArrayList<>(List.of(seat)));
        return month;
    }

    /** The master's online month MONTH holding note 1 of DATE at 10:00 with no client id. */
    private static DocumentReference onlineMonthWithNote1(String masterId) {
        FirestoreNote note = new FirestoreNote();
        note.setNoteId(1);
        // DAY + 36,000 s is 10 hours after midnight, matching the 10:00 time.
        note.setTimestamp(DAY + 36_000);
        note.setTime("10:00");
        // An empty client id, as for a client with no cloud id.
        note.setClientId("");
        FirestoreMonthNotes month = new FirestoreMonthNotes();
        month.setId(MONTH);
        month.setNotes(new ArrayList<>(List.of(note)));
        // The path is masters/{id}/notes/{MONTH}; the reference is returned so the tests can read
        // the document back.
        DocumentReference reference = FirebaseFirestore.getInstance().collection("masters").document(masterId).collection("notes").document(MONTH);
        done(reference.set(month));
        return reference;
    }

    /** A note of DATE at this time, booked for the client (0: an empty seat). */
    private void note(String time, int clientId) {
        // Hours times 60 plus minutes, so "11:30" gives 690 minutes and a timestamp of DAY +
        // 41,400. The time must be HH:mm with a two-digit hour.
        int minutes = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
        // Rows get ids in insert order, which is why the tests refer to the first note as 1 and
        // the second as 2.
        exec("INSERT INTO note (timestamp, time, date, client_id) VALUES (" + (DAY + minutes * 60L) + ", '" + time + "', '" + DATE + "', " + clientId + ")");
    }

    private View open(String destination, String args) {
        // Starts the activity on the first call only; later dialogs in the same test reuse it.
        if (activity == null) activity = startMainActivity(true);
        return openView(activity, destination, args);
    }

    /** Answers the activity the dialog started for a result (the picker, then the crop). */
    private void answer(Object result) {
        // Takes the oldest activity that was started for a result and not yet answered, so the
        // answers must follow the order in which the dialog started them.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A Uri result is wrapped as the intent's data, as a picker returns it; an Intent result
        // is passed through unchanged.
        Intent data = result instanceof Uri ? new Intent().setData((Uri) result) : (Intent) result;
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle(1000);
    }

    private static boolean stored(String path) {
        // getDownloadUrl fails for a path that holds no object, which is how absence is detected.
        Task<Uri> url = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        // Lets the task's posted completion run before isSuccessful is read; a task that has not
        // completed also reads as not successful.
        ShadowLooper.idleMainLooper();
        return url.isSuccessful();
    }

    /** Types as the other tests do, then lets the text watchers' posted work run. */
    private static void type(View root, int id, String text) {
        ScreenTest.type(root, id, text);
        // Runs the work the text watchers posted, so lists filtered by the typed text are up to
        // date before the test reads them.
        ShadowLooper.idleMainLooper();
    }
}
