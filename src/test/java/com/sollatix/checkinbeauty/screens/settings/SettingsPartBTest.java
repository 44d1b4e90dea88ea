/*
 * Robolectric tests drive the part-B settings screens of MainActivity through NewerHost and check
 * what each screen writes: shared preferences, the master's Firestore document, salon documents
 * and their notifications, the local SQL tables and Firebase Storage. Each test starts from
 * freshState, which empties the local database and signs out. It then calls signIn, which creates
 * an Auth user and a masters document, and only after that calls open, so the lazily started
 * MainActivity loads that master. Firebase tasks are awaited with done, and field reads a document
 * back as a map. publishSaloon pushes a salon into the shared UserModel so the salon screen can
 * show it.
 */
package com.sollatix.checkinbeauty.screens.settings;

import static com.sollatix.checkinbeauty.ScreenTest.checked;
import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.clipboard;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.idle;
import static com.sollatix.checkinbeauty.ScreenTest.offlinePicasso;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.picture;
import static com.sollatix.checkinbeauty.ScreenTest.prefs;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.rows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreSaloonNotification;
import com.sollatix.checkinbeauty.migrated.model.Saloon;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonPermissions;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.screens.settings.reminders.MasterRemindersFragment;
import com.sollatix.checkinbeauty.screens.settings.services.CreateServiceDialogFragment;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The settings screens of part B, opened through NewerHost: finance, schedule and online
 * preferences, referral, reminders, salon, services and the note photos storage, for a master
 * signed in through the Auth and Firestore stand-ins as MainActivity loads one.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPartBTest {
    /**
     * Used for resource strings in assertions and for the cache directory that holds the picked
     * picture.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seeds masters, salons, reminders and services documents, and reads them back after each
     * screen action.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Stays null until the first open call starts MainActivity; setting it back to null makes the
     * next open start a new activity for the master signed in after that.
     */
    private MainActivity activity;

    /**
     * Runs before every test so rows, ids and the signed-in user of one test cannot leak into the
     * next; row id 1 in the photo test relies on the emptied tables.
     */
    @Before
    public void freshState() {
        NewerHost.resetLocalDatabase();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void financeSchedulePreferencesAndReferralAreStored() {
        // A master that is neither migrated nor subscribed, whose promocode the referral screen
        // copies later.
        DocumentReference master = signIn(false, 0, m -> m.setPromocode("ANNA10"));
        View finance = open("financePreferencesFragment");
        // Before any choice, the income example is shown in USD.
        assertEquals(context.getString(R.string.usd) + " 20 000", text(finance, R.id.textViewIncomeExample));
        // Clicks only the chip labelled EUR; if no chip has that label, nothing changes and the
        // next assertion fails.
        for (View chip : rows(finance, R.id.recyclerViewCurrency)) {
            if (text(chip, R.id.textViewCurrency).equals("EUR")) click(chip.findViewById(R.id.textViewCurrency));
        }
        assertEquals(context.getString(R.string.eur) + " 20 000", text(finance, R.id.textViewIncomeExample));
        // Clicking the row flips the switch from on to off, as the following assertion shows.
        click(finance.findViewById(R.id.relativeLayoutSumIncomeNote));
        assertFalse(checked(finance, R.id.switchCompatSumIncomeNote));
        SharedPreferences money = prefs("shared_preferences_finance");
        // The read defaults are the opposite of the expected values ("" and true), so only a real
        // write can pass; the currency is also written to the master's document although this
        // master is not migrated.
        assertEquals(Arrays.asList("EUR", false, "EUR"), Arrays.asList(money.getString("sp_finance_currency", ""),
                money.getBoolean("sp_finance_sum_income_from_services", true), field(master, "currency")));

        View schedule = open("schedulePreferencesFragment");
        // With nothing stored, the start time reads 10:00.
        assertEquals("10:00", text(schedule, R.id.textViewStartTimeAmount));
        ((SeekBar) schedule.findViewById(R.id.appCompatSeekBarStartTime)).setProgress(9 * 12 + 6);
        // Progress 114 shows 09:30 and is stored as 570 below, so each step is five minutes: 114 ×
        // 5 = 570 = 9 × 60 + 30.
        assertEquals("09:30", text(schedule, R.id.textViewStartTimeAmount));
        // Each row click flips one flag: the weekday from on to off and the month name from off to
        // on. The reads below use opposite defaults, so only a stored value can pass.
        click(schedule.findViewById(R.id.relativeLayoutInsertWeekday));
        click(schedule.findViewById(R.id.relativeLayoutInsertMonthName));
        SharedPreferences saved = prefs("shared_preferences_schedule");
        assertEquals(570, saved.getInt("sp_schedule_start_time", 0));
        assertFalse(saved.getBoolean("sp_schedule_date_format_for_copy_insert_weekday", true));
        assertTrue(saved.getBoolean("sp_schedule_date_format_for_copy_insert_month_name", false));

        View referral = open("referralFragment");
        // Tapping the promocode copies it to the clipboard.
        click(referral.findViewById(R.id.textViewPromocode));
        assertEquals("ANNA10", clipboard());
        // The store link copied ends with the app's package id.
        click(referral.findViewById(R.id.imageFilterViewGooglePlayAppLink));
        assertTrue(clipboard().endsWith("id=com.sollatix.checkinbeauty"));
    }

    @Test
    public void onlineBookingAndServicesOnlineAreWrittenToTheMaster() {
        // Migrated, with subscription type 2 active for one day, so the online features are
        // allowed.
        DocumentReference master = signIn(true, 2, null);
        View screen = open("onlineNotesFragment");
        click(screen.findViewById(R.id.relativeLayoutShowOnlineNotes));
        // Both the switch and the document's online flag must be true.
        assertTrue(checked(screen, R.id.switchCompatShowOnlineNotes) && (Boolean) field(master, "online"));

        // Each of the three rows toggles one online option. The master's currency is written as
        // USD, the same currency that an untouched finance screen shows.
        click(screen.findViewById(R.id.relativeLayoutOnlineServices));
        click(screen.findViewById(R.id.relativeLayoutOnlineServicesRequired));
        click(screen.findViewById(R.id.relativeLayoutCreateOnlineNotes));
        assertEquals(Arrays.asList(true, "USD", true), Arrays.asList(field(master, "servicesAllowed"),
                field(master, "currency"), field(master, "servicesRequired")));
        SharedPreferences online = prefs("shared_preferences_online");
        assertTrue(online.getBoolean("sp_online_services", false) && online.getBoolean("sp_online_services_required", false)
                && online.getBoolean("sp_online_create", false));
        assertTrue(checked(screen, R.id.switchCompatOnlineServices));

        // Turning online booking off asks first.
        click(screen.findViewById(R.id.relativeLayoutShowOnlineNotes));
        // Confirming the dialog is what turns booking off.
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // Uses || so that both the switch and the online flag must be false.
        assertFalse(checked(screen, R.id.switchCompatShowOnlineNotes) || (Boolean) field(master, "online"));
    }

    @Test
    public void withoutAnAccountOrAMigratedDatabaseTheOnlineFeaturesAreRefused() {
        // No one is signed in here, so the refusal dialog offers only OK.
        View online = open("onlineNotesFragment");
        click(online.findViewById(R.id.relativeLayoutShowOnlineNotes));
        assertNotNull(topDialog().findViewById(R.id.appCompatButtonOk));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertFalse(checked(online, R.id.switchCompatShowOnlineNotes));
        // Without an account, the create button does not open the name dialog; the top dialog has
        // no name field.
        click(open("saloonFragment").findViewById(R.id.appCompatButtonCreate));
        assertNull(topDialog().findViewById(R.id.appCompatEditTextName));
        topDialog().dismiss();

        // Forces open to start a fresh MainActivity that loads the master signed in next.
        activity = null;
        // Subscribed but not migrated, so reminders and joining a salon both ask for the
        // migration.
        DocumentReference master = signIn(false, 2, null);
        click(open("masterRemindersFragment").findViewById(R.id.relativeLayoutRemindersForMe));
        assertTrue(shows(topDialog(), R.string.dialog_db_migration_required_message));
        topDialog().dismiss();
        click(open("saloonFragment").findViewById(R.id.appCompatButtonJoin));
        assertTrue(shows(topDialog(), R.string.dialog_db_migration_required_message));
        // Neither refusal wrote anything: reminders stays false and saloonId stays the empty
        // string from master().
        assertEquals(Arrays.asList(false, ""), Arrays.asList(field(master, "reminders"), field(master, "saloonId")));
    }

    @Test
    public void remindersForTheMasterTurnOnMoveWithTheLeadTimeAndTurnOff() {
        // A lead time of 120 minutes is shown as 02:00.
        DocumentReference master = signIn(true, 2, m -> m.setRemindersTime(120));
        // Seeds one reminder for this master with a fixed timestamp in milliseconds, so the shift
        // after the lead time changes can be measured exactly.
        DocumentReference reminder = firestore.collection("masters-reminders").document();
        FirestoreMasterReminder stored = new FirestoreMasterReminder();
        stored.setId(reminder.getId());
        stored.setMasterId(master.getId());
        stored.setTimestamp(new Date(1_800_000_000_000L));
        done(reminder.set(stored));
        click(open("remindersFragment").findViewById(R.id.relativeLayoutMasterReminders));
        // The reminders row navigates to MasterRemindersFragment; NewerHost.current returns the
        // fragment on top.
        assertTrue(NewerHost.current(activity) instanceof MasterRemindersFragment);
        View screen = NewerHost.current(activity).requireView();
        assertEquals("02:00", text(screen, R.id.textViewTimeBeforeAppointment));

        click(screen.findViewById(R.id.relativeLayoutRemindersForMe));
        // Checked before answering: the reminders flag and the time zone shown in the dialog are
        // already in the document while the dialog is open.
        assertEquals(Arrays.asList(true, text(topDialog().getWindow().getDecorView(), R.id.textViewTimeZone)),
                Arrays.asList(field(master, "reminders"), field(master, "timeZone")));
        // Yes accepts the detected time zone and keeps the switch on.
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertTrue(checked(screen, R.id.switchCompatRemindersForMe));
        // The on state is mirrored in the master preferences.
        assertTrue(prefs("shared_preferences_master").getBoolean("sp_master_reminders", false));

        // 60 minutes instead of 120: the reminder comes an hour later.
        ((SeekBar) screen.findViewById(R.id.appCompatSeekBarTimeBeforeAppointment)).setProgress(6);
        // Progress 6 shows 01:00 and is written as 60, so each step is ten minutes.
        assertEquals("01:00", text(screen, R.id.textViewTimeBeforeAppointment));
        // Only this button writes the new lead time; moving the seek bar just updates the label.
        click(screen.findViewById(R.id.appCompatButtonChangeTime));
        assertEquals(60, ((Number) field(master, "remindersTime")).intValue());
        // Cutting the lead time from 120 to 60 minutes moves the stored reminder 60 × 60,000 =
        // 3,600,000 ms later.
        assertEquals(1_800_000_000_000L + 3_600_000L,
                done(reminder.get()).toObject(FirestoreMasterReminder.class).getTimestamp().getTime());

        // The second toggle is confirmed with Yes and turns the reminders off in both the switch
        // and the document.
        click(screen.findViewById(R.id.relativeLayoutRemindersForMe));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertFalse(checked(screen, R.id.switchCompatRemindersForMe) || (Boolean) field(master, "reminders"));
    }

    @Test
    public void remindersStayShownOnWhenTheDetectedTimeZoneIsRejected() {
        // No lead time is set, so the dialog shows its own detected time zone.
        DocumentReference master = signIn(true, 2, null);
        View screen = open("masterRemindersFragment");
        click(screen.findViewById(R.id.relativeLayoutRemindersForMe));
        // No rejects only the time zone: reminders stay on and timeZone remains the empty string.
        click(topDialog().findViewById(R.id.appCompatButtonNo));
        assertEquals(Arrays.asList(true, ""), Arrays.asList(field(master, "reminders"), field(master, "timeZone")));
        assertTrue(checked(screen, R.id.switchCompatRemindersForMe));
    }

    @Test
    public void theOwnerCreatesRenamesManagesAndDeletesTheSalon() {
        // Olga signs in and is the one who creates the salon, so she becomes its owner.
        DocumentReference owner = signIn(true, 2, m -> m.setName("Olga"));
        View screen = open("saloonFragment");
        click(screen.findViewById(R.id.appCompatButtonCreate));
        // OK with an empty name shows a toast and leaves the dialog open, which the next line
        // relies on.
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_input_name), ShadowToast.getTextOfLatestToast());
        ((TextView) topDialog().findViewById(R.id.appCompatEditTextName)).setText(" Studio ");
        // The padded name " Studio " is stored as "Studio".
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // Creating the salon writes its id to the owner's document, and that id locates the salon
        // document.
        String saloonId = (String) field(owner, "saloonId");
        DocumentReference saloon = firestore.collection("saloons").document(saloonId);
        assertEquals(Arrays.asList("Studio", owner.getId()), Arrays.asList(field(saloon, "name"), field(saloon, "ownerId")));
        topDialog().dismiss(); // the restart that would load the salon

        // Bob is written straight to Firestore as a member of the salon, without signing in.
        DocumentReference bob = firestore.collection("masters").document();
        done(bob.set(master(bob.getId(), "Bob", saloonId)));
        // Gives Bob both view and edit rights over other schedules in the salon document, so
        // removing the edit right can be checked alone.
        Saloon joined = done(saloon.get()).toObject(Saloon.class);
        SaloonPermissions bobs = new SaloonPermissions();
        bobs.setMasterId(bob.getId());
        bobs.setViewOtherSchedule(true);
        bobs.setEditOtherSchedule(true);
        joined.setPermissions(new ArrayList<>(List.of(bobs)));
        done(saloon.set(joined));
        // The screen shows the salon only once the UserModel carries it; the invitation text is
        // the salon id itself.
        publishSaloon(joined, saloonMaster(owner.getId(), "Olga"), saloonMaster(bob.getId(), "Bob"));
        assertEquals("Studio", text(screen, R.id.textViewSaloonName));
        assertEquals(saloonId, text(screen, R.id.textViewInvitation));

        // Tapping the salon name opens the rename dialog, whose OK writes the new name.
        click(screen.findViewById(R.id.textViewSaloonName));
        ((TextView) topDialog().findViewById(R.id.appCompatEditTextName)).setText("Studio Two");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals("Studio Two", field(saloon, "name"));

        // Bob may still see the other schedules but no longer edit them.
        click(rows(screen, R.id.recyclerViewMasters).get(0));
        // In the dialog for the first master row, this toggle clears only the edit right.
        click(topDialog().findViewById(R.id.relativeLayoutEditOtherSchedule));
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // Reads the salon again because the permissions list changed in Firestore.
        bobs = done(saloon.get()).toObject(Saloon.class).getPermissions().get(0);
        assertTrue(bobs.isViewOtherSchedule() && !bobs.isEditOtherSchedule());
        // The change sends exactly one notification to the salon's fcm collection, of type
        // "permissions".
        assertEquals("permissions", notification(saloon).getType());

        // Removing Bob clears his saloonId and keeps his permissions entry at index 0, with the
        // view right turned off.
        click(rows(screen, R.id.recyclerViewMasters).get(0));
        click(topDialog().findViewById(R.id.textViewRemoveFromSaloon));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals("", field(bob, "saloonId"));
        assertFalse(done(saloon.get()).toObject(Saloon.class).getPermissions().get(0).isViewOtherSchedule());

        // Deleting the salon removes its document and clears the owner's saloonId.
        click(screen.findViewById(R.id.textViewDeleteSaloon));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertFalse(done(saloon.get()).exists());
        assertEquals("", field(owner, "saloonId"));
    }

    @Test
    public void aMasterJoinsWithTheInvitationCodeAndLeaves() {
        // Olga and her salon are written directly; she never signs in, and her token lets the join
        // notification be addressed to her.
        DocumentReference owner = firestore.collection("masters").document();
        FirestoreMaster olga = master(owner.getId(), "Olga", "");
        olga.setFcmToken("olga-token");
        done(owner.set(olga));
        DocumentReference saloon = firestore.collection("saloons").document();
        Saloon studio = new Saloon();
        studio.setId(saloon.getId());
        studio.setOwnerId(owner.getId());
        // The empty permissions list is where the joining master's entry will be appended.
        studio.setPermissions(new ArrayList<>());
        done(saloon.set(studio));
        // Bob signs in after the seeding, so MainActivity loads Bob.
        DocumentReference bob = signIn(true, 2, m -> m.setName("Bob"));
        View screen = open("saloonFragment");

        click(screen.findViewById(R.id.appCompatButtonJoin));
        ((TextView) topDialog().findViewById(R.id.appCompatEditTextInvitation)).setText("12345");
        // "12345" matches no salon id, so a toast appears and the dialog stays open for the next
        // attempt.
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_input_wrong_invitation), ShadowToast.getTextOfLatestToast());
        ((TextView) topDialog().findViewById(R.id.appCompatEditTextInvitation)).setText(saloon.getId());
        // The real salon id joins Bob: his saloonId is set and his permissions entry becomes the
        // first one.
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(saloon.getId(), field(bob, "saloonId"));
        Saloon joined = done(saloon.get()).toObject(Saloon.class);
        assertEquals(bob.getId(), joined.getPermissions().get(0).getMasterId());
        FirestoreSaloonNotification note = notification(saloon);
        // The single notification is a "join" carrying the owner's token.
        assertEquals(Arrays.asList("join", "olga-token"), Arrays.asList(note.getType(), note.getFcmToken()));
        topDialog().dismiss();

        publishSaloon(joined, saloonMaster(owner.getId(), "Olga"), saloonMaster(bob.getId(), "Bob"));
        // Bob is not the owner, so the delete action is hidden and only leaving is offered.
        assertEquals(View.GONE, screen.findViewById(R.id.textViewDeleteSaloon).getVisibility());
        // Leaving clears Bob's saloonId and turns off his view right while his entry stays in the
        // list.
        click(screen.findViewById(R.id.textViewLeaveSaloon));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals("", field(bob, "saloonId"));
        assertFalse(done(saloon.get()).toObject(Saloon.class).getPermissions().get(0).isViewOtherSchedule());
    }

    @Test
    public void servicesAreListedAddedWithANameAndDeleted() {
        // Two services go into the local table in the order pedicure, then Brows; Brows has an
        // empty time.
        exec("INSERT INTO service (name, time, price) VALUES ('pedicure', '01:30', 2000), ('Brows', '', 700)");
        View screen = open("servicesFragment");
        // The list is not in insertion order: Brows comes before pedicure.
        assertEquals(Arrays.asList("Brows", "pedicure"), serviceNames(screen));

        click(screen.findViewById(R.id.textViewCreateService));
        // The create dialog is a fragment that sits on top in NewerHost.
        assertTrue(NewerHost.current(activity) instanceof CreateServiceDialogFragment);
        View dialog = NewerHost.current(activity).requireView();
        ((TextView) dialog.findViewById(R.id.appCompatEditTextServiceName)).setText("  ");
        // A blank name closes the dialog without inserting anything, so the table still holds two
        // rows.
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertFalse(NewerHost.current(activity) instanceof CreateServiceDialogFragment);
        assertEquals(2, query("SELECT name FROM service").size());

        click(screen.findViewById(R.id.textViewCreateService));
        dialog = NewerHost.current(activity).requireView();
        ((TextView) dialog.findViewById(R.id.appCompatEditTextServiceName)).setText("Manicure");
        ((TextView) dialog.findViewById(R.id.appCompatEditTextPrice)).setText("1500");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // query joins the columns with "|"; the time left empty ends the row with an empty field.
        assertEquals(List.of("Manicure|1500|"), query("SELECT name, price, time FROM service WHERE name = 'Manicure'"));
        assertEquals(Arrays.asList("Brows", "Manicure", "pedicure"), serviceNames(screen));

        // Row 0 is Brows; confirming removes it from the list and from the table.
        click(rows(screen, R.id.recyclerViewServices).get(0).findViewById(R.id.imageFilterViewRemoveService));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(Arrays.asList("Manicure", "pedicure"), serviceNames(screen));
        assertEquals(List.of("Manicure", "pedicure"), query("SELECT name FROM service ORDER BY name"));
    }

    @Test
    public void aMigratedMasterAddsAndDeletesServicesInFirestore() {
        // A migrated master, so services live in Firestore rather than the local table.
        DocumentReference master = signIn(true, 0, null);
        // Seeds the services document in the master's database subcollection with a last id of 4
        // and empty lists.
        DocumentReference services = master.collection("database").document("services");
        ServicesMigrated stored = new ServicesMigrated();
        stored.setServiceLastId(4);
        stored.setServices(new ArrayList<>());
        stored.setSelectedServices(new ArrayList<>());
        done(services.set(stored));
        View screen = open("servicesFragment");

        click(screen.findViewById(R.id.textViewCreateService));
        View dialog = NewerHost.current(activity).requireView();
        ((TextView) dialog.findViewById(R.id.appCompatEditTextServiceName)).setText("Manicure");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        stored = done(services.get()).toObject(ServicesMigrated.class);
        // The new service takes the id after the last one, 4 + 1 = 5, and the counter becomes 5;
        // the first service holds 5 and "Manicure".
        assertEquals(Arrays.asList(5, 5, "Manicure"), Arrays.asList(stored.getServiceLastId(),
                stored.getServices().get(0).getA(), stored.getServices().get(0).getB()));
        assertEquals(List.of("Manicure"), serviceNames(screen));

        click(rows(screen, R.id.recyclerViewServices).get(0).findViewById(R.id.imageFilterViewRemoveService));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of(), serviceNames(screen));
        assertTrue(done(services.get()).toObject(ServicesMigrated.class).getServices().isEmpty());
        // A migrated master's services never reach the local service table.
        assertTrue(query("SELECT name FROM service").isEmpty());
    }

    @Test
    public void notePhotosCountAgainstThePlanAndAreViewedReplacedAndDeleted() throws Exception {
        // Not migrated, with subscription type 0; the count shown below is out of 10.
        signIn(false, 0, null);
        offlinePicasso();
        // The note points to client_id 1, which is the client's id because freshState emptied the
        // tables.
        exec("INSERT INTO client (name) VALUES ('Anna')");
        exec("INSERT INTO note (timestamp, time, client_id) VALUES (1710504000, '10:00', 1)");
        StorageReference storage = FirebaseStorage.getInstance().getReference();
        // Uploads a photo and a thumbnail for each name and adds a row whose paths begin with that
        // object name, followed by a query part after '?'.
        for (String name : new String[]{"p1", "p2"}) {
            done(storage.child("note-photo/" + name).putBytes(new byte[]{1}, null));
            done(storage.child("note-thumbnail/" + name).putBytes(new byte[]{2}, null));
            exec("INSERT INTO photo (photo_note_id, photo_photo_path, photo_thumbnail_path) VALUES (1, '"
                    + name + "?alt=media&token=a', '" + name + "?alt=media&token=b')");
        }
        View screen = open("storageNotePhotoFragment");
        // Two photos used out of the 10 allowed.
        assertEquals("2 / 10", text(screen, R.id.textViewPhotoCount));
        // The row shows the client of the photo's note.
        assertEquals("Anna", text(rows(screen, R.id.recyclerViewNotePhotos).get(0), R.id.textViewClientName));

        // Tapping a photo opens it in a dialog.
        click(rows(screen, R.id.recyclerViewNotePhotos).get(0).findViewById(R.id.imageFilterViewPhoto));
        assertNotNull(topDialog());
        topDialog().dismiss();

        // The newest photo (p2) is deleted from Storage and the database.
        click(rows(screen, R.id.recyclerViewNotePhotos).get(0).findViewById(R.id.imageFilterViewDeletePhoto));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // Only p1's row remains, and the count drops to 1 / 10.
        assertEquals(List.of("p1?alt=media&token=a"), query("SELECT photo_photo_path FROM photo"));
        assertEquals("1 / 10", text(screen, R.id.textViewPhotoCount));
        // p2's photo object is gone from Storage.
        assertFalse(storage.child("note-photo/p2").getDownloadUrl().isSuccessful());

        // Replacing p1: the picker's picture goes through the crop, up to Storage and into the row.
        click(rows(screen, R.id.recyclerViewNotePhotos).get(0).findViewById(R.id.imageFilterViewChangePhoto));
        // Changing a photo first starts a content picker for a result.
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns a 400 × 500 picture written to the cache directory as the picked image.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(context.getCacheDir(), "picked.jpg"), 400, 500)));
        // Lets the app handle the pick, which starts the crop screen.
        ShadowLooper.idleMainLooper();
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop screen's result: its picture at the output Uri that the crop intent names.
        picture(new File(((Uri) crop.getParcelableExtra("com.yalantis.ucrop.OutputUri")).getPath()), 400, 500);
        // The crop intent itself is sent back as the result data, so the output Uri extra that the
        // crop step reads is present.
        shadow.receiveResult(crop, Activity.RESULT_OK, crop);
        // Gives the upload and the database update time to finish on the main looper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The row now has a new object name. Its part before '?' names an existing Storage object,
        // and the old p1 object has been removed.
        String path = query("SELECT photo_photo_path FROM photo").get(0);
        assertFalse(path.startsWith("p1"));
        assertTrue(storage.child("note-photo/" + path.substring(0, path.indexOf('?'))).getDownloadUrl().isSuccessful());
        assertFalse(storage.child("note-photo/p1").getDownloadUrl().isSuccessful());
    }

    @Test
    public void notePhotosKeepTheirFirstPageWhenTheUserModelComesAgain() {
        // Twelve photo rows for note 1; the list only needs the photo rows.
        signIn(false, 0, null);
        for (int i = 1; i <= 12; i++) {
            exec("INSERT INTO photo (photo_note_id, photo_photo_path, photo_thumbnail_path) VALUES (1, 'p" + i + "?alt=media&token=a', '')");
        }
        View screen = open("storageNotePhotoFragment");
        // Holds the adapter so item counts can be read after each reload.
        RecyclerView.Adapter<?> list = ((RecyclerView) screen.findViewById(R.id.recyclerViewNotePhotos)).getAdapter();
        rows(screen, R.id.recyclerViewNotePhotos); // the last row shown loads page 2
        // Lets the second page load: 10 + 2 = 12 items.
        idle(1000);
        assertEquals(12, list.getItemCount());

        SharedUser sharedUser = new ViewModelProvider(activity).get(SharedUser.class);
        // Republishing the same UserModel reloads the list from its first page, so 10 of the 12
        // show, which fits a page size of 10.
        sharedUser.setUserModel(sharedUser.getUserModel().getValue());
        ShadowLooper.idleMainLooper();
        assertEquals(10, list.getItemCount());

        // Five photos left: the list shows them once, as page 1 is its last page.
        exec("DELETE FROM photo WHERE _id > 5");
        // With five rows left, scrolling to the last row must not append page 1 a second time, so
        // the count stays at 5.
        sharedUser.setUserModel(sharedUser.getUserModel().getValue());
        rows(screen, R.id.recyclerViewNotePhotos);
        idle(1000);
        assertEquals(5, list.getItemCount());
    }

    // ---------------------------------------------------------------- helpers

    /** A master signed in as MainActivity loads one; a subsType above 0 is active for a day. */
    private DocumentReference signIn(boolean migrated, int subsType, Consumer<FirestoreMaster> extra) {
        // A random address gives each call a fresh Auth user; its uid is stored as the master's
        // authId.
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret")).getUser().getUid();
        DocumentReference master = firestore.collection("masters").document();
        FirestoreMaster firestoreMaster = master(master.getId(), "", "");
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setDbMigrated(migrated);
        firestoreMaster.setSubsType(subsType);
        // An active subscription expires 86,400,000 ms (one day) after now.
        if (subsType > 0) firestoreMaster.setExpired(new Date(System.currentTimeMillis() + 86_400_000L));
        // Runs before the write so any change it makes is stored with the master.
        if (extra != null) extra.accept(firestoreMaster);
        done(master.set(firestoreMaster));
        return master;
    }

    /**
     * Fills the name, speciality, thumbnail token and saloonId, all but the name passed as empty
     * strings unless given; a test reads the empty saloonId back as "".
     */
    private static FirestoreMaster master(String id, String name, String saloonId) {
        FirestoreMaster master = new FirestoreMaster();
        master.setId(id);
        master.setName(name);
        master.setSpeciality("");
        master.setThumbnailToken("");
        master.setSaloonId(saloonId);
        return master;
    }

    /**
     * A salon member entry as the UserModel's salon masters list expects it, with empty strings in
     * place of the speciality, thumbnail and token.
     */
    private static SaloonMaster saloonMaster(String id, String name) {
        SaloonMaster master = new SaloonMaster();
        master.setId(id);
        master.setName(name);
        master.setSpeciality("");
        master.setThumbnailToken("");
        master.setFcmToken("");
        return master;
    }

    /** Puts the salon into the signed-in master's UserModel and republishes it, as the salon listeners would. */
    private void publishSaloon(Saloon saloon, SaloonMaster... masters) {
        // Changes the UserModel in place, then republishes it; idling the main looper delivers the
        // update to the screens. It needs open to have started the activity first.
        SharedUser sharedUser = new ViewModelProvider(activity).get(SharedUser.class);
        UserModel userModel = sharedUser.getUserModel().getValue();
        userModel.getMasterModel().setSaloonId(saloon.getId());
        userModel.getSaloonModel().setSaloon(saloon);
        userModel.getSaloonMastersModel().setSaloonMasters(new ArrayList<>(Arrays.asList(masters)));
        sharedUser.setUserModel(userModel);
        ShadowLooper.idleMainLooper();
    }

    private View open(String destination) {
        // The first call starts MainActivity, and later calls navigate within the same activity.
        if (activity == null) activity = startMainActivity(true);
        return openView(activity, destination, "");
    }

    /**
     * True when some view in the dialog's window shows the given string resource.
     */
    private boolean shows(Dialog dialog, int text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, context.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static Object field(DocumentReference document, String name) {
        // Reads the whole document as a Map and returns the one value, or null if absent; numbers
        // come back as Long, which is why callers go through Number.
        return done(document.get()).toObject(Map.class).get(name);
    }

    /** The salon's one notification to its masters' devices. */
    private static FirestoreSaloonNotification notification(DocumentReference saloon) {
        // Asserts that exactly one notification was written to the salon's fcm collection, then
        // returns it.
        List<FirestoreSaloonNotification> sent = done(saloon.collection("fcm").get()).toObjects(FirestoreSaloonNotification.class);
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    /**
     * Collects the service names in the order the rows are shown.
     */
    private static List<String> serviceNames(View screen) {
        List<String> names = new ArrayList<>();
        for (View row : rows(screen, R.id.recyclerViewServices)) names.add(text(row, R.id.textViewServiceName));
        return names;
    }
}
