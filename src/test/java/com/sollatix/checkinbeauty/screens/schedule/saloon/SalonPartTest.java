/*
 * Robolectric tests drive the salon screens of the newer navigation host against Firestore. Each
 * test first calls salon() to write a salon document, three master documents and one master's
 * migrated database, and to sign in one of the masters. It then calls open(), which starts
 * MainActivity once, seeds the shared user and salon view models, and navigates to a destination
 * named by string with comma-separated arguments. Assertions read the rendered views through
 * rows(), day(), notes() and dialogView(), or read the stored documents back through stored(),
 * sent() and notifications(). The id fields and saloonMasters are filled by salon() and read by
 * every later helper, so salon() must run before open() and before any reader.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.idle;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.shows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.ScreenTest;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.NotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotosMigrated;
import com.sollatix.checkinbeauty.migrated.model.Saloon;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonPermissions;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonModel;
import com.sollatix.checkinbeauty.screens.schedule.saloon.addNote.AddNoteSMDialogFragment;
import com.sollatix.checkinbeauty.screens.schedule.saloon.day.DayDialogSMFragment;
import com.sollatix.checkinbeauty.screens.schedule.saloon.finance.SaloonFinanceFragment;
import com.sollatix.checkinbeauty.screens.schedule.saloon.note.NoteClientSMDialogFragment;
import com.sollatix.checkinbeauty.screens.schedule.saloon.note.NoteEmptySMDialogFragment;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The salon part of the newer UI, opened through NewerHost on the Firestore stand-in: a salon
 * "Beauty Room" owned by Olena with two masters, Anna (may view and edit the others' schedules)
 * and boris (may not); Anna's migrated database holds today's client note at 10:00 (Olga) and an
 * empty seat at 12:00.
 */
@RunWith(RobolectricTestRunner.class)
public class SalonPartTest {
    /**
     * Application context from Robolectric, used for resource strings and for the clipboard
     * service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Captured once per test instance, so the notes written in salon(), the month document id used
     * by monthNotes() and the default row found by day() all refer to the same date.
     */
    private final ZonedDateTime today = ZonedDateTime.now();
    /**
     * Filled by master() in write order (owner, editing master, third master) and cleared by
     * salon(). open() copies this list into the user's SaloonMastersModel.
     */
    private final List<SaloonMaster> saloonMasters = new ArrayList<>();
    /**
     * Null until the first open(). open() starts MainActivity only when this is null, so a test
     * that needs a new sign-in sets it back to null first.
     */
    private MainActivity activity;
    /**
     * Set by salon(). salonId is generated before any master() call because each master document
     * copies it.
     */
    private String salonId, olenaId, annaId, borisId;

    @After
    public void signOut() {
        // master() creates a new account, and creating it also signs it in. Signing out after each
        // test keeps the next test's MainActivity from finding the previous account.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void theOwnerSeesTheMastersAddsOneAndOpensAMasterAndTheFinance() {
        // Signs in the owner with subscription type 2 and opens the list of the salon's masters.
        View screen = open(salon("Olena", 2), "saloonMastersFragment", "");
        assertEquals("Beauty Room", text(screen, R.id.textViewSaloonName));
        List<View> rows = rows(screen, R.id.recyclerViewMasters);
        // The list leaves out the signed-in master, so the owner sees two of the three masters.
        assertEquals(2, rows.size());
        assertEquals("Anna", text(rows.get(0), R.id.textViewName));
        assertEquals("boris", text(rows.get(1), R.id.textViewName));

        click(screen.findViewById(R.id.textViewAddMaster));
        View dialog = topDialog().getWindow().getDecorView();
        // The invitation action puts the salon's generated document id on the clipboard and shows
        // a toast.
        click(dialog.findViewById(R.id.textViewInvitation));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(salonId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.toast_invite_copied), ShadowToast.getTextOfLatestToast());
        click(dialog.findViewById(R.id.appCompatButtonOk));

        // Tapping a row navigates to MasterFragment, which shows the name and speciality written
        // by master().
        click(rows.get(0).findViewById(R.id.relativeLayoutMaster));
        assertTrue(current() instanceof MasterFragment);
        assertEquals("Anna", text(current().requireView(), R.id.textViewName));
        assertEquals("Nails", text(current().requireView(), R.id.textViewSpeciality));

        // Pops back to the list so the finance link on the same screen can be tapped.
        back();
        click(current().requireView().findViewById(R.id.linearLayoutCompatSaloonFinance));
        assertTrue(current() instanceof SaloonFinanceFragment);
    }

    @Test
    public void aMasterWithoutViewPermissionOrWithoutTheSalonSubscriptionIsRefused() {
        // The third master's permission entry has view set to false, so the add and finance
        // controls are hidden for him.
        View screen = open(salon("boris", 2), "saloonMastersFragment", "");
        assertEquals(View.GONE, screen.findViewById(R.id.textViewAddMaster).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutCompatSaloonFinance).getVisibility());
        List<View> rows = rows(screen, R.id.recyclerViewMasters);
        assertEquals(List.of("Anna", "Olena"), List.of(text(rows.get(0), R.id.textViewName), text(rows.get(1), R.id.textViewName)));
        // Opening another master's schedule without view permission shows the refusal dialog and
        // leaves the list in place.
        click(rows.get(0).findViewById(R.id.relativeLayoutMaster));
        assertTrue(shows(topDialog().getWindow().getDecorView(), context.getString(R.string.salon_no_permissions_description)));
        assertTrue(current() instanceof SaloonMastersFragment);

        // Forces a new MainActivity, so the second salon() call, which signs in a different
        // account, is the one open() uses.
        activity = null;
        // This time the editing master is signed in with subscription type 1 while the others keep
        // 2. She has view permission, so the refusal comes from the subscription check.
        screen = open(salon("Anna", 1), "saloonMastersFragment", "");
        click(rows(screen, R.id.recyclerViewMasters).get(0).findViewById(R.id.relativeLayoutMaster));
        assertTrue(shows(topDialog().getWindow().getDecorView(), context.getString(R.string.dialog_no_subscription_message)));
        assertTrue(current() instanceof SaloonMastersFragment);
    }

    @Test
    public void aMastersMonthShowsHerNotesAndOpensTheFourDialogs() {
        // anna(true) passes editOtherScheduleArg=true. The two stored notes appear as two rows for
        // today.
        View screen = open(salon("Olena", 2), "masterFragment", anna(true));
        assertEquals("Anna", text(screen, R.id.textViewName));
        List<View> notes = notes(screen);
        assertEquals(List.of("10:00", "12:00"), List.of(text(notes.get(0), R.id.textViewTime), text(notes.get(1), R.id.textViewTime)));

        // Each of the four taps below opens a dialog destination, and back() pops it so current()
        // and day() see the schedule again.
        click(day(screen).findViewById(R.id.constraintLayoutDay));
        assertTrue(current() instanceof DayDialogSMFragment);
        back();
        click(day(screen).findViewById(R.id.imageFilterViewAddNote));
        assertTrue(current() instanceof AddNoteSMDialogFragment);
        back();
        click(notes(screen).get(0).findViewById(R.id.constraintLayoutNote));
        assertTrue(current() instanceof NoteClientSMDialogFragment);
        back();
        click(notes(screen).get(1).findViewById(R.id.constraintLayoutNote));
        assertTrue(current() instanceof NoteEmptySMDialogFragment);
        back();

        click(screen.findViewById(R.id.floatingActionButtonMasterMenu));
        // Invokes the menu item directly on the latest popup menu, then runs pending main-looper
        // work before the clipboard is read.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.copyEmptySeatsMonthForClientMaster, 0);
        ShadowLooper.idleMainLooper();
        String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // Only the 12:00 note has client id 0, so the copied text of empty seats holds 12:00 but
        // not the booked 10:00.
        assertTrue(copied, copied.contains("12:00") && !copied.contains("10:00"));
    }

    @Test
    public void aSalonDayRowsAnyReminderOffersTheClientsMessengers() {
        View screen = open(salon("Olena", 2), "masterFragment", anna(true));
        click(day(screen).findViewById(R.id.constraintLayoutDay));
        // The first appointment row of the day dialog carries the reminder icon, and its dialog
        // lists the client's messenger icons.
        click(rows(current().requireView(), R.id.recyclerViewAppointments).get(0).findViewById(R.id.imageFilterViewAny));
        assertTrue(topDialog().getWindow().getDecorView().findViewById(R.id.imageFilterViewTelegram) != null);
    }

    @Test
    public void theScheduleCopiesADayAndMovesAClientToAnEmptySeat() {
        View screen = open(salon("Olena", 2), "masterFragment", anna(true));
        click(day(screen).findViewById(R.id.constraintLayoutDay));
        click(dialogView().findViewById(R.id.textViewCopyScheduleOfThisDay));
        // Picks another day in the same month as the copy target. On the 1st this gives 2, on any
        // other day it gives 1, so the target is never today.
        int other = today.getDayOfMonth() == 1 ? 2 : 1;
        click(day(screen, other).findViewById(R.id.constraintLayoutDay));
        click(screen.findViewById(R.id.appCompatButtonFinishCopy));
        // The copied notes take new ids 3 and 4 after the notes document's lastId of 2. They keep
        // the times but have client id 0, so only seats are copied.
        assertEquals(List.of("3|10:00|0", "4|12:00|0"), stored(today.withDayOfMonth(other)));

        // Starts moving the booked 10:00 note: open it, choose transfer, then confirm.
        click(notes(screen).get(0).findViewById(R.id.constraintLayoutNote));
        click(dialogView().findViewById(R.id.imageFilterViewTransferNote));
        click(topDialog().findViewById(R.id.appCompatButtonTransferNote));
        // Dropping it on today's day row is refused with a toast because that time is already
        // taken on that day.
        click(day(screen).findViewById(R.id.constraintLayoutDay));
        assertEquals(context.getString(R.string.toast_note_time_this_day_is_exists), ShadowToast.getTextOfLatestToast());
        // Dropping it on the 12:00 empty seat completes the move. The next free id is now 5,
        // because 3 and 4 were used by the copy.
        click(notes(screen).get(1).findViewById(R.id.constraintLayoutNote));
        // Olga's note keeps its id at 12:00; an empty seat (a new id) stays at 10:00.
        assertEquals(List.of("5|10:00|0", "1|12:00|1"), stored(today));
    }

    @Test
    public void anOnlineClientsNoteWithoutItsClientRecordIsKeptWhenMoved() {
        // Olga's note is linked to an online client record that no longer exists.
        String signedIn = salon("Olena", 2);
        // Changes the F field of the first note and the C field of the first client to "gone" and
        // writes both documents back. This runs before open(), so the screen loads the altered
        // data.
        MonthNotesMigrated month = done(monthNotes(annaId).get()).toObject(MonthNotesMigrated.class);
        month.getNotes().get(0).setF("gone");
        done(monthNotes(annaId).set(month));
        DocumentReference clients = firestore.collection("masters").document(annaId).collection("database").document("clients");
        ClientsMigrated annasClients = done(clients.get()).toObject(ClientsMigrated.class);
        annasClients.getClients().get(0).setC("gone");
        done(clients.set(annasClients));
        View screen = open(signedIn, "masterFragment", anna(true));
        click(notes(screen).get(0).findViewById(R.id.constraintLayoutNote));
        click(dialogView().findViewById(R.id.imageFilterViewTransferNote));
        click(topDialog().findViewById(R.id.appCompatButtonTransferNote));
        click(notes(screen).get(1).findViewById(R.id.constraintLayoutNote));
        // After the transfer attempt, today's notes are exactly what salon() wrote: id 1 still
        // holds client 1 at 10:00.
        assertEquals(List.of("1|10:00|1", "2|12:00|0"), stored(today));
    }

    @Test
    public void theDayShowsItsAppointmentsAndBecomesAWeekend() {
        View screen = open(salon("Olena", 2), "masterFragment", anna(true));
        click(day(screen).findViewById(R.id.constraintLayoutDay));
        // The day dialog's appointment rows come from today's booked notes, so the first row is
        // the client of the 10:00 note.
        List<View> appointments = rows(dialogView(), R.id.recyclerViewAppointments);
        assertEquals("Olga", text(appointments.get(0), R.id.textVieClientName));
        click(appointments.get(0).findViewById(R.id.relativeLayoutClient));
        assertEquals("Olga", text(topDialog().getWindow().getDecorView(), R.id.textViewClientName));
        click(topDialog().findViewById(R.id.appCompatButtonOk));

        // Marking the day as a weekend stores today's date string, in the format used by
        // Utils.getDateFromZonedDateTime, in the month document's weekends list.
        click(dialogView().findViewById(R.id.textViewWeekend));
        assertEquals(List.of(Utils.getDateFromZonedDateTime(today)), done(monthNotes(annaId).get()).toObject(MonthNotesMigrated.class).getWeekends());
    }

    @Test
    public void withoutTheEditPermissionNothingIsBookedOrChanged() {
        // Signs in the third master and opens the editing master's schedule with
        // editOtherScheduleArg=false.
        View screen = open(salon("boris", 2), "masterFragment", anna(false));
        click(day(screen).findViewById(R.id.imageFilterViewAddNote));
        assertTrue(shows(topDialog().getWindow().getDecorView(), context.getString(R.string.salon_no_permissions_description)));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertTrue(current() instanceof MasterFragment);

        click(day(screen).findViewById(R.id.constraintLayoutDay));
        click(dialogView().findViewById(R.id.textViewWeekend));
        assertTrue(shows(topDialog().getWindow().getDecorView(), context.getString(R.string.salon_no_permissions_description)));
        // The weekends list is still the empty list from salon(), so the refusal wrote nothing.
        assertTrue(done(monthNotes(annaId).get()).toObject(MonthNotesMigrated.class).getWeekends().isEmpty());
    }

    @Test
    public void anAppointmentIsBookedForANewClientWithTheSalonNotifiedAndAKnownNameIsRefused() {
        View screen = open(salon("Olena", 2), "masterFragment", anna(true));
        click(day(screen).findViewById(R.id.imageFilterViewAddNote));
        // The stored client has the same name and phone "0501112233". The typed phone differs only
        // by spaces and a dash, and the booking is refused as an existing client.
        type(R.id.appCompatEditTextName, "Olga");
        type(R.id.appCompatEditTextPhoneNumber, "050 111-22-33");
        click(dialogView().findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_error_client_is_exists), ShadowToast.getTextOfLatestToast());

        type(R.id.appCompatEditTextName, "Kate");
        // A new name with an empty phone is accepted. The new note gets id 3 at 14:00 and links
        // client id 2.
        type(R.id.appCompatEditTextPhoneNumber, "");
        click(dialogView().findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("1|10:00|1", "2|12:00|0", "3|14:00|2"), stored(today));
        // The new client record is appended after the existing client, at index 1 of the schedule
        // owner's clients list.
        assertEquals("Kate", done(firestore.collection("masters").document(annaId).collection("database").document("clients").get())
                .toObject(ClientsMigrated.class).getClients().get(1).getD());
        assertEquals(List.of("new_appointment_for_you|Kate|14:00"), sent());
        // The single notification carries the schedule owner's token, "fcm-" plus her name from
        // master(), and the owner's name as editor.
        assertEquals("fcm-Anna|Olena", notifications().get(0).getFcmToken() + "|" + notifications().get(0).getEditorName());
    }

    @Test
    public void anEmptySeatIsFilledWithAKnownClientAndAClientNoteIsEdited() {
        View screen = open(salon("Olena", 2), "masterFragment", anna(true));
        // Fills the 12:00 empty seat from the client list. Its client id changes from 0 to 1, and
        // a booking notification is written.
        click(notes(screen).get(1).findViewById(R.id.constraintLayoutNote));
        click(dialogView().findViewById(R.id.imageFilterViewAddFromClients));
        click(rows(dialogView(), R.id.recyclerViewClients).get(0).findViewById(R.id.relativeLayoutClient));
        click(dialogView().findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("1|10:00|1", "2|12:00|1"), stored(today));
        assertEquals(List.of("new_appointment_for_you|Olga|12:00"), sent());

        click(notes(screen).get(0).findViewById(R.id.constraintLayoutNote));
        assertEquals("Olga", text(dialogView(), R.id.textViewClientName));
        // Editing the comment of the booked note writes only that note's J field. The loop below
        // checks that every other note keeps an empty J.
        type(R.id.appCompatEditTextNoteComment, "Bring the gel polish");
        click(dialogView().findViewById(R.id.appCompatButtonOk));
        for (NoteMigrated note : done(monthNotes(annaId).get()).toObject(MonthNotesMigrated.class).getNotes()) {
            assertEquals(note.getA() == 1 ? "Bring the gel polish" : "", note.getJ());
        }
        // Still one notification, the one from the booking above, so the comment edit writes none.
        assertEquals(1, sent().size());
    }

    @Test
    public void theSalonFinanceSumsTheChosenMastersPerMonth() {
        View screen = open(salon("Olena", 2), "saloonFinanceFragment", "");
        // The stored note carries 1500, 200 and 300 in L, M and N. The default total, 1500, equals
        // L alone.
        assertEquals(money(1500), text(screen, R.id.textViewTotal));
        click(screen.findViewById(R.id.textViewOptionTips));
        // With the tips option the total is 1700, which equals L plus M.
        assertEquals(money(1700), text(screen, R.id.textViewTotal));

        List<View> months = rows(screen, R.id.recyclerViewMonths);
        // Two month rows are shown. The second one's dialog total of 1400 equals L plus M minus N.
        assertEquals(2, months.size());
        click(months.get(1).findViewById(R.id.relativeLayoutMonth));
        assertEquals(money(1400), text(topDialog().getWindow().getDecorView(), R.id.textViewTotal));
        click(topDialog().findViewById(R.id.appCompatButtonOk));

        List<View> masters = rows(screen, R.id.recyclerViewMasters);
        assertEquals("Anna", text(masters.get(0), R.id.textViewName));
        click(masters.get(0).findViewById(R.id.relativeLayoutMaster));
        // After the row of the only master with notes is tapped, the total drops to 0, so these
        // rows change which masters are summed.
        assertEquals(money(0), text(screen, R.id.textViewTotal));
    }

    @Test
    public void aSalonWithoutNotesYetShowsAZeroTotal() {
        String signedIn = salon("Olena", 2);
        // Deletes the month document that salon() wrote, so the finance screen finds no notes for
        // any master.
        done(monthNotes(annaId).delete());
        View screen = open(signedIn, "saloonFinanceFragment", "");
        assertEquals(money(0), text(screen, R.id.textViewTotal));
    }

    @Test
    public void theFinanceOpenedAgainShowsTheTotalWhenSomeMastersHaveNoFinanceDocument() {
        // Only Anna has a finance document; Olena and boris have none.
        String signedIn = salon("Olena", 2);
        // The first call starts the activity and opens the finance screen. The second call reuses
        // that activity and opens the screen again, which is the case this test checks.
        open(signedIn, "saloonFinanceFragment", "");
        View screen = open(signedIn, "saloonFinanceFragment", "");
        assertEquals(money(1500), text(screen, R.id.textViewTotal));
    }

    // ---------------------------------------------------------------- helpers

    /** The arguments with which the salon's list opens Anna's schedule. */
    private String anna(boolean edit) {
        // Comma-separated key=value pairs passed to openView. The name and speciality match what
        // salon() gives that master.
        return "masterIdArg=" + annaId + ",editOtherScheduleArg=" + edit + ",masterNameArg=Anna,masterSpecialityArg=Nails";
    }

    /** The row of this day of the month in a master's schedule (today's by default). */
    private View day(View screen, int... dayOfMonth) {
        // The varargs act as an optional parameter: only the first value is used, and with none
        // the row of today is returned.
        String number = String.valueOf(dayOfMonth.length > 0 ? dayOfMonth[0] : today.getDayOfMonth());
        // Compares against String.valueOf, so day 5 must show as "5", with no padding.
        for (View row : rows(screen, R.id.recyclerViewDays)) if (text(row, R.id.textViewMonthDay).equals(number)) return row;
        // Fails the test when the row is not laid out, instead of returning null.
        throw new AssertionError("no row for day " + number);
    }

    /** Today's notes in a master's schedule. */
    private List<View> notes(View screen) {
        // Uses today's row only, because day() is called without a day number.
        return rows(day(screen), R.id.recyclerViewNotes);
    }

    /** Anna's stored notes of a day as "id|time|client id", by time. */
    private List<String> stored(ZonedDateTime day) {
        String date = Utils.getDateFromZonedDateTime(day);
        List<String> notes = new ArrayList<>();
        for (NoteMigrated note : done(monthNotes(annaId).get()).toObject(MonthNotesMigrated.class).getNotes()) {
            // Keeps the notes whose D date string equals the given day's. Id, time and client id
            // are read from A, C and E.
            if (note.getD().equals(date)) notes.add(note.getA() + "|" + note.getC() + "|" + note.getE());
        }
        // Sorts on the text after the first '|', so ids do not affect the order. For example,
        // "5|10:00|0" comes before "1|12:00|1" because "|10:00|0" < "|12:00|1". Zero-padded HH:MM
        // times sort in clock order this way.
        notes.sort(Comparator.comparing(n -> n.substring(n.indexOf('|'))));
        return notes;
    }

    /** The notifications written for the salon's masters. */
    private List<FirestoreSaloonNotification> notifications() {
        // Reads every document of the salon's fcm subcollection, which is where the app writes the
        // notifications for masters.
        return done(firestore.collection("saloons").document(salonId).collection("fcm").get())
                .toObjects(FirestoreSaloonNotification.class);
    }

    /** The notifications written for the salon as "type|client|time". */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (FirestoreSaloonNotification n : notifications()) {
            sent.add(n.getType() + "|" + n.getClientName() + "|" + n.getNoteTime());
        }
        return sent;
    }

    /** An amount as the salon finance shows it (USD). */
    private String money(int amount) {
        // Uses "USD", the currency master() sets on every SaloonMaster, with the same Utils
        // formatting so the text matches the screen.
        return Utils.getCurrency("USD", context) + " " + Utils.getThousandFormat(amount);
    }

    /** Types into a field of the dialog fragment on top, then idles a second. */
    private void type(int id, String text) {
        ScreenTest.type(dialogView(), id, text);
        idle(1000);
    }

    private void back() {
        // Pops the NewerHost back stack so current() returns the previous destination, then idles
        // so the pop finishes before the next lookup.
        NewerHost.host(activity).getNavController().popBackStack();
        idle(1000);
    }

    /**
     * Writes the salon, its three masters and Anna's database, signs in the named master with
     * the given subscription type (the others have type 2) and returns that master's id.
     */
    private String salon(String signedIn, int subsType) {
        // Generates an id without writing anything yet. It must exist before the master() calls,
        // which copy it into each master document.
        salonId = firestore.collection("saloons").document().getId();
        // Cleared so that a second salon() call in the same test leaves only the new three
        // masters.
        saloonMasters.clear();
        // This call order fixes the order of saloonMasters, and with it the model that open()
        // publishes.
        olenaId = master("Olena", "", signedIn, subsType);
        annaId = master("Anna", "Nails", signedIn, subsType);
        borisId = master("boris", "Hair", signedIn, subsType);
        Saloon saloon = new Saloon();
        saloon.setId(salonId);
        saloon.setName("Beauty Room");
        saloon.setOwnerId(olenaId);
        // The editing master gets view and edit, the third master edit only, and the owner no
        // entry.
        saloon.setPermissions(new ArrayList<>(List.of(permission(annaId, true, true), permission(borisId, false, true))));
        done(firestore.collection("saloons").document(salonId).set(saloon));

        CollectionReference database = firestore.collection("masters").document(annaId).collection("database");
        ClientMigrated olga = new ClientMigrated();
        // Client id 1 in group 1. The unused string fields are set to empty strings.
        olga.setA(1);
        olga.setB(1);
        olga.setD("Olga");
        olga.setE("0501112233");
        olga.setC("");
        olga.setF("");
        olga.setG("");
        olga.setH("");
        olga.setI("");
        olga.setJ("");
        olga.setK("");
        olga.setL("");
        ClientGroupMigrated regular = new ClientGroupMigrated();
        regular.setA(1);
        regular.setB("Regular");
        done(database.document("clients").set(new ClientsMigrated(1, 1, 0, annaId, "clients",
                new ArrayList<>(List.of(olga)), new ArrayList<>(List.of(regular)), new ArrayList<>())));
        NotesMigrated notes = new NotesMigrated();
        // lastId 2 matches the two notes written below, so notes created later take ids 3, 4 and
        // up.
        notes.setLastId(2);
        notes.setMasterId(annaId);
        notes.setType("notes");
        done(database.document("notes").set(notes));
        ServicesMigrated services = new ServicesMigrated();
        ServiceMigrated manicure = new ServiceMigrated();
        manicure.setA(1);
        manicure.setB("Manicure");
        manicure.setC("");
        manicure.setD(500);
        services.setServiceLastId(1);
        services.setMasterId(annaId);
        services.setType("services");
        services.setServices(new ArrayList<>(List.of(manicure)));
        services.setSelectedServices(new ArrayList<>());
        done(database.document("services").set(services));
        PhotosMigrated photos = new PhotosMigrated();
        photos.setMasterId(annaId);
        photos.setType("photos");
        photos.setPhotos(new ArrayList<>());
        done(database.document("photos").set(photos));
        // The finance document is written only for this master; master() writes none for the
        // others.
        done(database.document("finance").set(new FinanceMigrated(0, 0, 0, 0, annaId, "finance",
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>())));
        MonthNotesMigrated month = new MonthNotesMigrated();
        // Uses the same month-year id that monthNotes() builds, so the document read back is this
        // one.
        month.setId(Utils.getFirestoreMonthYearFromZonedDateTime(today));
        month.setMasterId(annaId);
        NoteMigrated olgasNote = note(1, "10:00", 1);
        // These amounts are the ones the finance test totals.
        olgasNote.setL(1500);
        olgasNote.setM(200);
        olgasNote.setN(300);
        // Note 2 has client id 0, the empty 12:00 seat.
        month.setNotes(new ArrayList<>(List.of(olgasNote, note(2, "12:00", 0))));
        month.setMasterReminders(new ArrayList<>());
        month.setClientReminders(new ArrayList<>());
        month.setWeekends(new ArrayList<>());
        done(monthNotes(annaId).set(month));
        return signedIn;
    }

    private String master(String name, String speciality, String signedIn, int subsType) {
        DocumentReference reference = firestore.collection("masters").document();
        FirestoreMaster master = new FirestoreMaster();
        master.setId(reference.getId());
        master.setName(name);
        master.setSpeciality(speciality);
        master.setSaloonId(salonId);
        master.setDbMigrated(true);
        // Only the signed-in master gets the requested subscription type; every other master gets
        // 2.
        master.setSubsType(name.equals(signedIn) ? subsType : 2);
        // Expiry is 86,400,000 ms, which is 24 hours after now.
        master.setExpired(new Date(System.currentTimeMillis() + 86_400_000L));
        if (name.equals(signedIn)) {
            // A random address makes each created account unique, so repeated salon() calls in one
            // test do not collide.
            String email = UUID.randomUUID() + "@example.com";
            // Creating the account also signs it in. MainActivity then finds this master through
            // the stored auth id.
            master.setAuthId(done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret")).getUser().getUid());
        }
        done(reference.set(master));
        // Every master gets an empty clients document, not only the master whose database salon()
        // fills.
        done(reference.collection("database").document("clients").set(new ClientsMigrated(0, 0, 0, reference.getId(), "clients",
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>())));
        SaloonMaster saloonMaster = new SaloonMaster();
        saloonMaster.setId(reference.getId());
        saloonMaster.setName(name);
        saloonMaster.setSpeciality(speciality);
        saloonMaster.setThumbnailToken("");
        // The notification test expects "fcm-" followed by the name.
        saloonMaster.setFcmToken("fcm-" + name);
        saloonMaster.setCurrency("USD");
        saloonMaster.setTimeZone("UTC");
        saloonMaster.setSubsActive(true);
        saloonMasters.add(saloonMaster);
        return reference.getId();
    }

    private static SaloonPermissions permission(String masterId, boolean view, boolean edit) {
        SaloonPermissions permissions = new SaloonPermissions();
        permissions.setMasterId(masterId);
        // A false view flag gets the refusal in the list tests; the edit flag is stored
        // separately.
        permissions.setViewOtherSchedule(view);
        permissions.setEditOtherSchedule(edit);
        return permissions;
    }

    /** A note of today; clientId 0 is an empty seat. */
    private NoteMigrated note(int id, String time, int clientId) {
        NoteMigrated note = new NoteMigrated();
        note.setA(id);
        // B gets today's timestamp and D gets today's date string. stored() filters on D.
        note.setB(Utils.getTimestampFromZonedDateTime(today));
        note.setC(time);
        note.setD(Utils.getDateFromZonedDateTime(today));
        note.setE(clientId);
        note.setF("");
        note.setG("");
        note.setI("");
        note.setJ("");
        return note;
    }

    private DocumentReference monthNotes(String masterId) {
        // The path runs masters/{id}/database/notes/notes/{month-year}, keyed to today's month
        // only.
        return firestore.collection("masters").document(masterId).collection("database").document("notes")
                .collection("notes").document(Utils.getFirestoreMonthYearFromZonedDateTime(today));
    }

    /**
     * Starts MainActivity (which signs the master in), publishes the salon as the newer UI's home
     * does for a master of a salon, and opens the destination.
     */
    private View open(String signedIn, String destination, String args) {
        // Only the first call per activity signs in and seeds the models; later calls just
        // navigate.
        if (activity == null) {
            activity = startMainActivity(true);
            SharedUser sharedUser = new ViewModelProvider(activity).get(SharedUser.class);
            UserModel user = sharedUser.getUserModel().getValue();
            // Checks that the activity signed in the master that salon() chose.
            assertEquals(signedIn, user.getMasterModel().getName());
            // Reads the salon document that salon() has already written.
            Saloon saloon = firestore.collection("saloons").document(salonId).get().getResult().toObject(Saloon.class);
            user.setSaloonModel(new SaloonModel(false, false, saloon));
            // Copies the list so that later changes to saloonMasters do not reach the published
            // model.
            user.setSaloonMastersModel(new SaloonMastersModel(false, false, new ArrayList<>(saloonMasters)));
            // Publishes empty entity lists for the salon masters' view model.
            new ViewModelProvider(activity).get(SharedSaloonMastersEntity.class).setSaloonMastersEntityModel(new SaloonMastersEntityModel(
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            // Set again after the changes so the user model's observers receive the salon data.
            sharedUser.setUserModel(user);
        }
        // Navigates on every call, even when the activity is reused.
        return openView(activity, destination, args);
    }

    private Fragment current() {
        return NewerHost.current(activity);
    }

    /** The rows a RecyclerView shows, laid out 8000 high (a month's days). */
    private static List<View> rows(View root, int id) {
        // A height of 8000 lets every day row of a month be laid out, so day() can find any day.
        return ScreenTest.rows(root, id, 8000);
    }

    /** The view of the dialog fragment on top. */
    private View dialogView() {
        // Casts the current destination to DialogFragment, so this is only valid while a dialog
        // destination is on top.
        return ((DialogFragment) current()).requireDialog().getWindow().getDecorView();
    }
}
