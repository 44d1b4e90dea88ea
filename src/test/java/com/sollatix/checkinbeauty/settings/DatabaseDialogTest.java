/*
 * Tests the backup and restore dialog against a fake device layout. Before each test, a
 * ContentProvider registered under MediaStore's authority serves the Downloads collection from an
 * in-memory list of names. Environment's data directory is also pointed at a temporary root whose
 * data/com.sollatix.checkinbeauty entry is a symlink to the app's data folder. After each test,
 * the symlink is removed and the static field is restored. One test saves and restores checkin.db
 * through Downloads; the other follows the storage permission request.
 */
package com.sollatix.checkinbeauty.settings;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.sollatix.checkinbeauty.settings.SettingsScreen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup and restore through Downloads/CheckInBeauty.db. The code uses the device path
 * /data/data/com.sollatix.checkinbeauty/databases and MediaStore: the test links that path to the
 * app's data folder and stands in for the Downloads collection.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDialogTest {

    /**
     * Holds the fake root; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File oldDataDir;
    private File link;

    /** MediaStore's Downloads collection over the Downloads folder. */
    public static class Downloads extends ContentProvider {
        /**
         * Display names in insert order; a row's id is its index plus one, and query, insert and
         * openFile all depend on that.
         */
        private final List<String> names = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Downloads._ID});
            // Only args[0] is compared, against each stored name, and the selection text is
            // ignored. Each match adds a row: with names ["CheckInBeauty.db"] and args[0]
            // "CheckInBeauty.db", the cursor holds one row with _ID 1.
            for (int i = 0; i < names.size(); i++) if (names.get(i).equals(args[0])) cursor.addRow(new Object[]{i + 1});
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The id is the list size after adding, so the first insert gets id 1, the same index
            // plus one that query reports.
            return ContentUris.withAppendedId(uri, names.size());
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The id minus one is turned back into a list index, and the file is resolved inside
            // the public Downloads folder. An id with no entry throws IndexOutOfBoundsException.
            File file = new File(downloads(), names.get((int) ContentUris.parseId(uri) - 1));
            // parseMode turns the mode string, such as "w" or "r", into the flags that open
            // expects.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Update reports one changed row and stores nothing; delete reports none.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void deviceStorage() throws Exception {
        // Registering under MediaStore.AUTHORITY makes Downloads collection URIs reach this
        // provider.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        File root = tmp.newFolder("root");
        // The parent folder must exist first, because createSymbolicLink does not create parents.
        new File(root, "data").mkdir();
        link = new File(root, "data/com.sollatix.checkinbeauty");
        // With this link, root/data/com.sollatix.checkinbeauty/databases resolves inside the app's
        // data folder, where getDatabasePath finds checkin.db.
        Files.createSymbolicLink(link.toPath(),
                new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath());
        oldDataDir = Environment.getDataDirectory();
        // Environment.getDataDirectory reads this static field, so paths under it now start at the
        // temporary root.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", root);
    }

    @After
    public void restoreDataDir() throws Exception {
        // deleteIfExists removes only the link itself, not the app folder it points to.
        Files.deleteIfExists(link.toPath());
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", oldDataDir);
    }

    @Test
    public void backupGoesToDownloadsAndRestoreBringsItBackWithARestart() throws Exception {
        // A known row gives both the backup copy and the restore something to compare.
        exec("INSERT INTO servicepreferences (service4) VALUES ('Manicure')");
        // With the permission granted up front, the row opens the dialog at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_backup_restore);

        click(R.id.textViewSaveDbToFile);
        assertEquals(activity.getString(R.string.toast_db_saved_to_downloads), ShadowToast.getTextOfLatestToast());
        // The Downloads file must match checkin.db byte for byte.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("checkin.db").toPath()),
                Files.readAllBytes(new File(downloads(), "CheckInBeauty.db").toPath()));

        // Clearing the table makes the restore visible: the row can only return from the backup.
        exec("DELETE FROM servicepreferences");
        click(R.id.textViewUploadDBFromDevice);
        assertEquals(activity.getString(R.string.question_upload_database_from_file), text(android.R.id.message));
        // Yes replaces the database, and the process ends with status 0.
        assertEquals(0, exitStatusOf(() -> answer(DialogInterface.BUTTON_POSITIVE)));

        // The deleted row is back, so the file from Downloads was copied over checkin.db.
        assertEquals(asList("Manicure"), query("SELECT service4 FROM servicepreferences"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutStoragePermissionTheDialogWaitsForTheGrant() {
        ActivitySettings activity = start(false);
        tapRow(activity, R.string.settings_backup_restore);
        // Without the permission, tapping the row asks for it and shows no dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DatabaseDialog"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial gives only the toast; the dialog stays closed.
        assertEquals(activity.getString(R.string.toast_allow_permissions_please), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DatabaseDialog"));

        // Tapping again asks again, so a denial is not remembered.
        tapRow(activity, R.string.settings_backup_restore);
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The dialog fragment is added only after the main looper runs its pending work, hence the
        // idle before the check.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DatabaseDialog"));
    }

    /**
     * Public Downloads folder; the provider's openFile reads and writes the backup here.
     */
    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
