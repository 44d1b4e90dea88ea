/*
 * Drives the clients screens end to end under Robolectric. Each test starts from a reset local
 * database holding three clients, opens a destination by name in one shared MainActivity, taps
 * views, and then checks what the screen shows against what ended up in SQLite or in the master's
 * Firestore documents. signInMaster creates the Firebase user and master documents a test needs
 * and records masterId, which later assertions use to read the master back. open starts the
 * activity lazily, pick answers popup menus, and names reads the client list in its shown order.
 */
package com.sollatix.checkinbeauty.screens.clients;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.idle;
import static com.sollatix.checkinbeauty.ScreenTest.offlinePicasso;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.rows;
import static com.sollatix.checkinbeauty.ScreenTest.shows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static com.sollatix.checkinbeauty.ScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientsMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServicesMigrated;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoDialogFragment;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The newer clients screens, opened through NewerHost: the client list, a client's card, the client
 * groups, a client's appointment history with its photos, and the import from the contacts, on
 * SQLite and, for a migrated master, on Firestore.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsPartTest {
    /**
     * Seconds in a day. Note timestamps are in seconds, so an offset such as now + 3 * DAY puts a
     * note three days ahead.
     */
    private static final long DAY = 86_400L;
    /**
     * Resolves the string resources that the screens are expected to show, such as toast and
     * dialog texts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started by the first open call and then reused, so every screen a test opens lives in the
     * same activity. Setting it back to null forces a fresh start after a new sign-in.
     */
    private MainActivity activity;
    /**
     * Firestore id of the master document made by the last signInMaster call; tests read that
     * document back through it.
     */
    private String masterId;

    @Before
    public void freshState() {
        // Each test starts from empty local tables and with no signed-in user, so state from an
        // earlier test cannot leak in.
        NewerHost.resetLocalDatabase();
        FirebaseAuth.getInstance().signOut();
        offlinePicasso();
        // On the fresh tables the three clients get ids 1, 2 and 3 in this order, and tests refer
        // to them by these ids (clientId=1 is Anna). Anna and Carl are in group 1 and bob is in
        // group 2. Only bob is lowercase, which lets the sort checks show that names are compared
        // without regard to case.
        exec("INSERT INTO client (client_group, name, phone_number) VALUES (1, 'Anna', '+100'), (2, 'bob', '+200'), (1, 'Carl', '+300')");
    }

    @Test
    public void theListSortsSearchesAndCreatesClientsButNoNamelessOrDuplicate() throws Exception {
        signInMaster(false, true);
        // Carl (id 3) earns 500 with 5 in tips, bob (id 2) earns 100 with 50 in tips, and Anna
        // earns nothing. By income the order is therefore Carl, bob, Anna, and by tips it is bob,
        // Carl, Anna.
        exec("INSERT INTO note (timestamp, client_id, income, tips) VALUES (1000, 3, 500, 5), (2000, 2, 100, 50)");
        View screen = open("clientsFragment", "");
        // The default order is by name, ignoring case. bob sits between Anna and Carl, although a
        // plain code-point comparison would put the lowercase name last.
        assertEquals(List.of("Anna", "bob", "Carl"), names(screen));

        click(screen.findViewById(R.id.imageFilterViewSort));
        pick(R.id.sortIncome);
        assertEquals(List.of("Carl", "bob", "Anna"), names(screen));
        pick(R.id.sortTips);
        assertEquals(List.of("bob", "Carl", "Anna"), names(screen));

        // Search matches names ignoring case ("BO" finds bob) and also matches phone numbers
        // ("+300" finds Carl).
        type(screen, R.id.appCompatEditTextNameOrPhone, "BO");
        assertEquals(List.of("bob"), names(screen));
        type(screen, R.id.appCompatEditTextNameOrPhone, "+300");
        assertEquals(List.of("Carl"), names(screen));
        // Clearing the search brings back all three clients.
        click(screen.findViewById(R.id.imageFilterViewRemove));
        assertEquals(3, names(screen).size());

        click(screen.findViewById(R.id.floatingActionButtonClientsMenu));
        pick(R.id.clientsCreate);
        View dialog = topDialog().getWindow().getDecorView();
        // A name of only spaces is refused and the dialog stays open, so the same dialog view is
        // filled in again below.
        type(dialog, R.id.appCompatEditTextName, "   ");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertTrue(topDialog().isShowing());
        type(dialog, R.id.appCompatEditTextName, "Dana");
        // The stored phone keeps only the plus sign and the digits: "+1 555-01'23" is saved as
        // "+15550123", as the query below checks.
        type(dialog, R.id.appCompatEditTextPhoneNumber, "+1 555-01'23");
        type(dialog, R.id.appCompatEditTextClientComment, "likes tea");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("Dana|+15550123|likes tea"), query("SELECT name, phone_number, comment FROM client WHERE name = 'Dana'"));
        // The new client appears in the list, in name order, without the screen being reopened.
        assertEquals(List.of("Anna", "bob", "Carl", "Dana"), names(screen));

        click(screen.findViewById(R.id.floatingActionButtonClientsMenu));
        pick(R.id.clientsCreate);
        // A second client named Anna is rejected with a toast and no row is added, so the count
        // stays at four.
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextName, "Anna");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(context.getString(R.string.toast_error_client_is_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(4, query("SELECT _id FROM client").size());
    }

    @Test
    public void theCardEditsTheClientItsPhotoMergesAndDeletes() throws Exception {
        signInMaster(false, true);
        // This note belongs to bob (id 2), whom Anna absorbs in the merge later on. Its 700 income
        // then counts toward Anna's paid total.
        exec("INSERT INTO note (timestamp, client_id, income, tips) VALUES (1000, 2, 700, 30)");
        View card = open("clientDialogFragment", "clientId=1");
        assertEquals("Anna", text(card, R.id.textViewClientName));

        // Tapping the name opens the edit dialog for the name, the comment and the group.
        click(card.findViewById(R.id.textViewClientName));
        View dialog = topDialog().getWindow().getDecorView();
        type(dialog, R.id.appCompatEditTextName, "Anna Lee");
        type(dialog, R.id.appCompatEditTextClientComment, "VIP since May");
        ((Spinner) dialog.findViewById(R.id.appCompatSpinnerClientGroup)).setSelection(1);
        // The spinner selection made just above, position 1, is saved as client_group 2.
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("Anna Lee|VIP since May|2"), query("SELECT name, comment, client_group FROM client WHERE _id = 1"));
        // The card refreshes its own views after the save, without being reopened.
        assertEquals("Anna Lee", text(card, R.id.textViewClientName));
        assertEquals("VIP since May", text(card, R.id.textViewClientComment));

        // The contacts dialog edits the phone and Instagram fields. The phone gets the same
        // cleanup as on create.
        click(card.findViewById(R.id.textViewEditContacts));
        dialog = topDialog().getWindow().getDecorView();
        type(dialog, R.id.appCompatEditTextPhoneNumber, "+1 555-0100");
        type(dialog, R.id.appCompatEditTextInstagram, "annalee");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("+15550100|annalee"), query("SELECT phone_number, instagram FROM client WHERE _id = 1"));

        // A photo: picked, cropped (the crop's answer is given here), uploaded to the Storage stand-in.
        click(card.findViewById(R.id.imageFilterViewChangePhoto));
        // The shadow records activities started for a result, so the test reads each intent and
        // answers it itself, in the order the card starts them: the picker first, then the crop.
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answering the picker with a content URI makes the card start the crop, whose intent is
        // read next.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop activity does not run here, so the test writes a 40 by 40 JPEG to the output
        // file named in the crop intent. The card then reads that file as the cropped photo.
        try (FileOutputStream out = new FileOutputStream(UCrop.getOutput(crop).getPath())) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the output URI under the extra key that UCrop uses, which is where
        // UCrop.getOutput looks for it.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", UCrop.getOutput(crop)));
        // One second of main-looper time lets the upload and the database update finish before
        // they are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The stored photo_path ends in a query part after '?'. Cutting that off leaves the object
        // name under personal-client-photo/, and fetching a download URL for it checks that the
        // file is in Storage.
        String photo = query("SELECT photo_path FROM client WHERE _id = 1").get(0);
        assertNotNull(done(FirebaseStorage.getInstance().getReference().child("personal-client-photo/" + photo.substring(0, photo.indexOf('?'))).getDownloadUrl()));
        // Once the photo is saved, the delete-photo button becomes visible.
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageFilterViewDeletePhoto).getVisibility());

        click(card.findViewById(R.id.imageFilterViewMergeClient));
        // The merge list offers the other two clients, and its first row is bob, as the note
        // moving from id 2 to id 1 below confirms.
        List<View> candidates = rows(topDialog().getWindow().getDecorView(), R.id.recyclerViewClientsToMerge);
        assertEquals(2, candidates.size());
        click(candidates.get(0).findViewById(R.id.relativeLayoutClient));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        // bob's note now points at Anna (id 1) and bob's row is gone, leaving only Anna Lee and
        // Carl.
        assertEquals(List.of("1|700"), query("SELECT client_id, income FROM note"));
        assertEquals(List.of("Anna Lee", "Carl"), query("SELECT name FROM client ORDER BY name"));
        // Anna's paid total now includes the merged 700.
        assertEquals(context.getString(R.string.usd) + " 700", text(card, R.id.textViewPayedForServices));

        // Deleting the card's client after the confirmation leaves Carl as the only client.
        click(card.findViewById(R.id.imageFilterViewDeleteClient));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of("Carl"), query("SELECT name FROM client"));
    }

    @Test
    public void aMigratedMasterCreatesImportsAndEditsClientsInFirestoreOnlyWithItsSubscription() throws Exception {
        // For a migrated master, the Firestore clients document backs the screens instead of
        // SQLite. The list therefore shows only Olga and none of the three local clients.
        DocumentReference clients = signInMaster(true, true);
        View screen = open("clientsFragment", "");
        assertEquals(List.of("Olga"), names(screen));
        click(screen.findViewById(R.id.floatingActionButtonClientsMenu));
        pick(R.id.clientsCreate);
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextName, "Pia");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // Pia is added to the Firestore document and shown at once.
        assertEquals(List.of("Olga", "Pia"), names(screen));

        // READ_CONTACTS is granted up front, and the Contacts provider below is registered under
        // the contacts authority, so the import screen reads Anna and Fay Lee from it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(screen.findViewById(R.id.floatingActionButtonClientsMenu));
        pick(R.id.clientsImport);
        View contacts = NewerHost.current(activity).requireView();
        // Row 1 is Fay Lee, the provider's second contact.
        click(rows(contacts, R.id.recyclerViewContacts).get(1).findViewById(R.id.checkBoxContact));
        click(contacts.findViewById(R.id.appCompatButtonImport));
        ClientsMigrated stored = done(clients.get()).toObject(ClientsMigrated.class);
        // Olga had the last id, 5, so Pia got 6 and Fay Lee 7. Entries keep the order they were
        // added in, with Pia at index 1 and Fay Lee at index 2. Fay Lee's phone, in field E, is
        // cleaned like a typed one: "+1 555-0199" becomes "+15550199".
        assertEquals(7, stored.getClientLastId());
        assertEquals("6 Pia, 7 Fay Lee +15550199", stored.getClients().get(1).getA() + " " + stored.getClients().get(1).getD()
                + ", " + stored.getClients().get(2).getA() + " " + stored.getClients().get(2).getD() + " " + stored.getClients().get(2).getE());
        // The local table still holds only the three seeded clients, so nothing was written to
        // SQLite.
        assertEquals(3, query("SELECT _id FROM client").size());

        // Olga's field C is fs-olga. This document in the clients collection is her online record,
        // which the pause and resume steps below act on.
        FirestoreClient online = new FirestoreClient();
        online.setId("fs-olga");
        online.setPhotoToken("");
        online.setThumbnailToken("");
        done(FirebaseFirestore.getInstance().collection("clients").document("fs-olga").set(online));
        View card = open("clientDialogFragment", "clientId=5");
        click(card.findViewById(R.id.textViewClientName));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextName, "Olga K");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // After the rename, Olga K is found at index 2, after Pia and Fay Lee, so the edited entry
        // is stored at the end of the list.
        assertEquals("Olga K", done(clients.get()).toObject(ClientsMigrated.class).getClients().get(2).getD());
        click(card.findViewById(R.id.linearLayoutCompatOnlineAppointments));
        View dialog = topDialog().getWindow().getDecorView();
        // Pause adds fs-olga to the master's onlineDisabled list and shows the Resume button.
        // Resume removes the id again, leaving the list empty.
        click(dialog.findViewById(R.id.appCompatButtonPause));
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document(masterId);
        assertEquals(List.of("fs-olga"), done(master.get()).toObject(FirestoreMaster.class).getOnlineDisabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.appCompatButtonResume).getVisibility());
        click(dialog.findViewById(R.id.appCompatButtonResume));
        assertEquals(List.of(), done(master.get()).toObject(FirestoreMaster.class).getOnlineDisabled());

        // Without its subscription a migrated master is told so and nothing is written.
        activity = null;
        // activity was cleared just above so that a new MainActivity starts under this second
        // master, whose subscription ended a day ago.
        DocumentReference unpaid = signInMaster(true, false);
        screen = open("clientsFragment", "");
        click(screen.findViewById(R.id.floatingActionButtonClientsMenu));
        pick(R.id.clientsCreate);
        assertTrue(shows(topDialog().getWindow().getDecorView(), context.getString(R.string.dialog_no_subscription_message)));
        // The document still holds only Olga, so the refused create wrote nothing.
        assertEquals(1, done(unpaid.get()).toObject(ClientsMigrated.class).getClients().size());
    }

    @Test
    public void groupsAreCreatedWithAColourEditedAndDeletedButNotNameless() throws Exception {
        // The fresh database already holds three client groups, shown as three rows.
        View groups = open("clientGroupsDialogFragment", "");
        assertEquals(3, rows(groups, R.id.recyclerViewClientGroups).size());

        click(groups.findViewById(R.id.textViewCreateClientGroup));
        View dialog = topDialog().getWindow().getDecorView();
        // Pressing OK with no name is refused. The group count stays at three, and the same dialog
        // is filled in afterwards.
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(3, query("SELECT _id FROM client_group").size());
        // The stored colour is the position of the chosen colour row: row 4 gives color 4, and on
        // edit row 7 gives color 7.
        click(rows(dialog, R.id.recyclerViewColors).get(4));
        type(dialog, R.id.appCompatEditTextName, "Friends");
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // The new group takes id 4, after the three existing ones, and is listed as the fourth
        // row.
        assertEquals(List.of("4|Friends|4"), query("SELECT _id, name, color FROM client_group WHERE _id = 4"));
        List<View> rows = rows(groups, R.id.recyclerViewClientGroups);
        assertEquals("Friends", text(rows.get(3), R.id.textViewClientGroup));

        click(rows.get(3).findViewById(R.id.imageFilterViewEditClientGroup));
        dialog = topDialog().getWindow().getDecorView();
        // The edit dialog opens filled with the group's current name.
        assertEquals("Friends", text(dialog, R.id.appCompatEditTextName));
        type(dialog, R.id.appCompatEditTextName, "Family");
        click(rows(dialog, R.id.recyclerViewColors).get(7));
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("4|Family|7"), query("SELECT _id, name, color FROM client_group WHERE _id = 4"));

        // Carl is moved into the new group first, so that the delete below has a client to
        // reassign.
        exec("UPDATE client SET client_group = 4 WHERE name = 'Carl'");
        click(rows(groups, R.id.recyclerViewClientGroups).get(3).findViewById(R.id.imageFilterViewDeleteClientGroup));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(3, query("SELECT _id FROM client_group").size());
        // Deleting the group puts its client back in group 1.
        assertEquals(List.of("1"), query("SELECT client_group FROM client WHERE name = 'Carl'"));
        assertEquals(3, rows(groups, R.id.recyclerViewClientGroups).size());
    }

    @Test
    public void theHistoryRemindsOfComingAppointmentsAndShowsTheirPhotos() throws Exception {
        signInMaster(false, true);
        // Timestamps are in seconds. The notes below sit 30 days in the past, then 3 and 9 days
        // ahead for Anna, then now for bob, so they get ids 1 to 4 in this order.
        long now = System.currentTimeMillis() / 1000;
        exec("INSERT INTO note (timestamp, time, client_id, comment, income) VALUES (" + (now - 30 * DAY) + ", '10:00', 1, 'gel', 400), ("
                + (now + 3 * DAY) + ", '12:30', 1, '', 0), (" + (now + 9 * DAY) + ", '09:15', 1, '', 0), (" + now + ", '11:00', 2, '', 0)");
        // Both photos belong to note 1, the past appointment.
        exec("INSERT INTO photo (photo_note_id, photo_photo_path, photo_thumbnail_path) VALUES (1, 'a.jpg?t=1', 'a_t.jpg?t=1'), (1, 'b.jpg?t=2', 'b_t.jpg?t=2')");
        View screen = open("appointmentsHistoryFragment", "clientIdArg=1");
        List<View> rows = rows(screen, R.id.recyclerViewAppointments);
        // Only Anna's three notes are listed, latest first. Row 0 is the one nine days ahead at
        // 09:15, and row 2 is the past one with its two photos.
        assertEquals(3, rows.size());
        assertEquals("09:15", text(rows.get(0), R.id.textViewTime));
        assertEquals("2", text(rows.get(2), R.id.textViewPhotoCount));

        // The reminder lists only upcoming appointments: 12:30 and 09:15 appear in the message and
        // the past 10:00 does not.
        click(screen.findViewById(R.id.textViewRemindAboutAllAppointments));
        click(topDialog().findViewById(R.id.imageFilterViewWhatsApp));
        Intent whatsApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // The intent's data is a WhatsApp send link carrying the client's phone, +100, and the
        // encoded text. It is decoded here before matching.
        String message = Uri.decode(whatsApp.getData().toString());
        assertTrue(message.startsWith("https://api.whatsapp.com/send?phone=+100&text=" + context.getString(R.string.remind_you_about_all_your_appointments)));
        assertTrue(message.contains("12:30") && message.contains("09:15") && !message.contains("10:00"));
        // The reminder dialog is dismissed so it no longer covers the history screen.
        topDialog().dismiss();

        // Tapping the photo area of the past note opens the photo viewer, with one page per photo.
        click(rows.get(2).findViewById(R.id.frameLayoutPhotos));
        assertTrue(NewerHost.current(activity) instanceof PhotoDialogFragment);
        ViewPager2 pager = NewerHost.current(activity).requireView().findViewById(R.id.viewPagerPhoto);
        assertEquals(2, pager.getAdapter().getItemCount());
    }

    @Test
    public void anUnsubscribedMastersRemindOnTheHistoryOpensSubscriptions() throws Exception {
        // This master's subscription ended a day ago. The note lies three days ahead, so there is
        // something to remind about.
        signInMaster(false, false);
        exec("INSERT INTO note (timestamp, time, client_id) VALUES (" + (System.currentTimeMillis() / 1000 + 3 * DAY) + ", '12:30', 1)");
        View screen = open("appointmentsHistoryFragment", "clientIdArg=1");
        click(screen.findViewById(R.id.textViewRemindAboutAllAppointments));
        // The remind tap leads to the subscriptions destination.
        assertEquals(R.id.subscriptionsFragment, NewerHost.host(activity).getNavController().getCurrentDestination().getId());
    }

    @Test
    public void aSalonMastersHistoryShowsWhenAMasterHasNoNotesYet() throws Exception {
        signInMaster(true, true);
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document(masterId);
        // Giving the master a saloonId, plus an empty services document under its database
        // collection, sets up the salon case before the card opens.
        done(master.update("saloonId", "salon"));
        ServicesMigrated services = new ServicesMigrated();
        services.setMasterId(masterId);
        services.setType("services");
        services.setServices(new ArrayList<>());
        services.setSelectedServices(new ArrayList<>());
        done(master.collection("database").document("services").set(services));
        View card = open("clientDialogFragment", "clientId=5");
        click(card.findViewById(R.id.linearLayoutCompatAppointmentsHistory));
        // Olga (id 5) has no notes, so the history dialog shows its no-appointments text.
        assertEquals(View.VISIBLE, topDialog().findViewById(R.id.textViewNoAppointments).getVisibility());
    }

    @Test
    public void anAppointmentOfTheHistoryOpensInTheNoteDialog() {
        // No one signs in for this test, and the local note gets id 1.
        exec("INSERT INTO note (timestamp, time, client_id) VALUES (1000, '10:00', 1)");
        View screen = open("appointmentsHistoryFragment", "clientIdArg=1");
        click(rows(screen, R.id.recyclerViewAppointments).get(0).findViewById(R.id.linearLayoutAppointment));
        // The row opens the note dialog destination and passes the note's id as the noteId
        // argument.
        assertEquals(R.id.noteClientDialogFragment, NewerHost.host(activity).getNavController().getCurrentDestination().getId());
        assertEquals(1, NewerHost.current(activity).requireArguments().getInt("noteId"));
    }

    @Test
    public void contactsAreImportedOnceIntoSQLite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        View screen = open("clientsFragment", "");
        click(screen.findViewById(R.id.floatingActionButtonClientsMenu));
        pick(R.id.clientsImport);
        assertTrue(NewerHost.current(activity) instanceof ImportClientsFragment);
        View contacts = NewerHost.current(activity).requireView();
        List<View> rows = rows(contacts, R.id.recyclerViewContacts);
        assertEquals("Anna", text(rows.get(0), R.id.textViewClientName));
        // Anna from the contacts is already a client, so her checkbox is disabled and her row is
        // marked as imported.
        assertFalse(rows.get(0).findViewById(R.id.checkBoxContact).isEnabled());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.textViewImported).getVisibility());

        click(rows.get(1).findViewById(R.id.checkBoxContact));
        assertTrue(((CheckBox) rows.get(1).findViewById(R.id.checkBoxContact)).isChecked());
        click(contacts.findViewById(R.id.appCompatButtonImport));
        // Fay Lee becomes client 4, with the cleaned phone and group 1.
        assertEquals(List.of("Fay Lee|+15550199|1"), query("SELECT name, phone_number, client_group FROM client WHERE _id = 4"));
        // After the import the host returns to the clients list, which now shows four names.
        assertTrue(NewerHost.current(activity) instanceof ClientsFragment);
        assertEquals(List.of("Anna", "bob", "Carl", "Fay Lee"), names(NewerHost.current(activity).requireView()));
    }

    /** The phone's contacts: Anna, a client already, and Fay Lee. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any query gets the same two rows, whatever its URI, selection or order. MatrixCursor
         * needs each row to have as many values as the projection has columns, so the import must
         * ask for exactly two columns, the name first and then the number.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Anna", "+100"});
            cursor.addRow(new Object[]{"Fay Lee", "+1 555-0199"});
            return cursor;
        }
        /**
         * These only satisfy ContentProvider's abstract methods; they return null or 0 and change
         * nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Signs in a master with subscription type 2, paid until tomorrow or until yesterday. A migrated
     * one gets a clients document with Olga (id 5, online as fs-olga) and the regular group.
     */
    private DocumentReference signInMaster(boolean migrated, boolean paid) throws Exception {
        // A random email makes each call create a new Firebase user, so a second call in one test
        // signs in a different master.
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret")).getUser().getUid();
        // document() with no path picks a new random id, which becomes masterId and also the
        // master's own id field.
        DocumentReference master = FirebaseFirestore.getInstance().collection("masters").document();
        masterId = master.getId();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(masterId);
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setPromocode("PROMO");
        firestoreMaster.setDbMigrated(migrated);
        firestoreMaster.setSubsType(2);
        // The expiry is one day after or one day before now, giving a live or an ended
        // subscription.
        firestoreMaster.setExpired(new Date(System.currentTimeMillis() + (paid ? 1 : -1) * 86_400_000L));
        done(master.set(firestoreMaster));
        ClientMigrated olga = new ClientMigrated();
        // Olga gets id 5, and her field C holds fs-olga. Tests open her card as clientId=5.
        olga.setA(5);
        olga.setB(1);
        olga.setC("fs-olga");
        olga.setD("Olga");
        // The string fields E to L are set through reflection on their String setters, so each one
        // holds an empty string rather than being unset.
        for (String field : new String[]{"E", "F", "G", "H", "I", "J", "K", "L"}) {
            ClientMigrated.class.getMethod("set" + field, String.class).invoke(olga, "");
        }
        ClientGroupMigrated regular = new ClientGroupMigrated();
        regular.setA(1);
        regular.setB("_regular");
        DocumentReference clients = master.collection("database").document("clients");
        // The entries are wrapped in ArrayList because List.of lists reject changes. The first
        // number, 5, matches Olga's id, and the migrated test's two later adds end at a last id of
        // 7.
        done(clients.set(new ClientsMigrated(5, 1, 0, masterId, "clients", new ArrayList<>(List.of(olga)),
                new ArrayList<>(List.of(regular)), new ArrayList<>())));
        return clients;
    }

    /**
     * Starts MainActivity on first use and opens each destination in it. openView takes the
     * destination name and an argument string such as clientId=1.
     */
    private View open(String destination, String args) {
        if (activity == null) activity = startMainActivity(true);
        return openView(activity, destination, args);
    }

    /** Picks an item of the popup menu shown last. */
    private static void pick(int itemId) {
        // The menu used is the one shown most recently, so pick must follow the tap that opens it.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        idle(1000);
        // The item is chosen by calling the menu's click listener with the found item, rather than
        // by tapping a view, and idle runs on both sides of that call.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle(1000);
    }

    /**
     * Reads the client names in the order the list shows them, which is what the sort and search
     * checks compare.
     */
    private static List<String> names(View screen) {
        List<String> names = new ArrayList<>();
        for (View row : rows(screen, R.id.recyclerViewClients)) names.add(text(row, R.id.textViewClientName));
        return names;
    }
}
