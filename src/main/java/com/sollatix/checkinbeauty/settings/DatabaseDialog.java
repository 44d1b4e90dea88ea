/*
 * Backs up the app's SQLite database to CheckInBeauty.db in the public Downloads folder, and
 * restores it from there, through a themed dialog. onCreateView picks the layout from the shared
 * color preference and finds the views. onResume creates the ActivitySettings helper and attaches
 * the click listeners, so saveDbToFile and loadDBFromFile must not be called before onResume has
 * run. On Android 10 and later, both directions find the Downloads entry through a MediaStore
 * query by display name; older versions use plain file paths. Only a successful restore calls
 * restartApp, which schedules a relaunch of MainActivity and ends the process.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Holds the views found in onCreateView and the context taken from the inflater. Each action reads
 * the color preference again to choose the style of its confirmation dialog.
 */
public class DatabaseDialog extends DialogFragment {
    private TextView textViewDatabaseButtonOK, textViewSaveDbToFile, textViewUploadDBFromDevice;
    private ImageView imageViewSaveDbToFile, imageViewUploadDBFromDevice;

    /**
     * Created in onResume and used only for its checkPermission call, which gates both the save
     * and the load action.
     */
    ActivitySettings activitySettings;
    private SharedPreferences sharedPreferencesColor;
    // Shared preferences
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * Key in the color preferences file; the code compares its value with "purple" and "tiffany",
     * and treats a missing value as "purple".
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Taken from the inflater in onCreateView and used afterwards for preferences, assets, the
     * content resolver, toasts and the restart alarm.
     */
    Context context;
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Makes the window background transparent so that only the inflated layout's own shape
        // shows; requireNonNull throws if getDialog() returns null.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Shared preferences to check the selected color
        context = inflater.getContext();
        // Opens the same private preferences file that DayNightModeDialog reads, because both use
        // the name "shared_preferences_color".
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Set layout according to selected color
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            // The purple layout serves both "purple" and any unrecognized value (see the final
            // else); only "tiffany" gets its own layout.
            view = inflater.inflate(R.layout.dialog_database, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_database_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_database, container, false);
        }

        textViewDatabaseButtonOK = view.findViewById(R.id.textViewDatabaseButtonOK);
        // The font is loaded from the assets each time the view is created, and only the OK button
        // uses it.
        Typeface customFont = Typeface.createFromAsset(context.getAssets(),"fonts/BrusDi.ttf");
        textViewDatabaseButtonOK.setTypeface(customFont);

        textViewSaveDbToFile = view.findViewById(R.id.textViewSaveDbToFile);
        textViewUploadDBFromDevice = view.findViewById(R.id.textViewUploadDBFromDevice);
        imageViewSaveDbToFile = view.findViewById(R.id.imageViewSaveDbToFile);
        imageViewUploadDBFromDevice = view.findViewById(R.id.imageViewUploadDBFromDevice);

        return view;
    }

    @Override
    public void onResume() {
        // Listeners are attached here rather than in onCreateView, so they are set again on every
        // resume, and the ActivitySettings instance is replaced each time.
        super.onResume();
        // Init ActivitySettings class for permission checking
        activitySettings = new ActivitySettings();
        // Click action for pushing a save database button
        textViewSaveDbToFile.setOnClickListener(v -> saveDbToFile());
        imageViewSaveDbToFile.setOnClickListener(v -> saveDbToFile());
        // Click action for pushing an upload database button
        textViewUploadDBFromDevice.setOnClickListener(v -> loadDBFromFile());
        imageViewUploadDBFromDevice.setOnClickListener(v -> loadDBFromFile());
        // Ok button
        textViewDatabaseButtonOK.setOnClickListener(v -> dismiss());
    }

    /**
     * Checks permission first, then asks for confirmation; the copy runs only from the positive
     * button of that question. The backup is copied to checkin.db.tmp next to the database and
     * then renamed over it, so a copy that fails partway leaves the current database file
     * untouched. After a successful rename, the process is restarted.
     */
    public void loadDBFromFile() {
        if (activitySettings.checkPermission(context)) {
            // Alert dialog builder for asking for loading database from file
            DialogInterface.OnClickListener answerOnLoadListener = (dialog, which) -> {
                // Actions for yes answer
                if (which == Dialog.BUTTON_POSITIVE) {

                    // Android 10 and later reach the Downloads entry through MediaStore; the else
                    // branch reads it by file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 and higher
                        try {
                            String fileName = "CheckInBeauty.db";
                            // The query asks only for the _ID column of Downloads rows whose
                            // display name equals "CheckInBeauty.db".
                            String[] projection = new String[]{MediaStore.Downloads._ID};
                            String selection = MediaStore.Downloads.DISPLAY_NAME + "=?";
                            String[] selectionArgs = new String[]{fileName};
                            String sortOrder = MediaStore.Downloads.DISPLAY_NAME + " ASC";

                            // Queries the Downloads collection on the external volume; when
                            // several rows share the name, the first row of the result is the one
                            // used.
                            Cursor cursor =
                                    context.getContentResolver().query(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                            projection, selection, selectionArgs, sortOrder);

                            if (cursor != null) {
                                // Id of the backup file in Downloads
                                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                                if (!cursor.moveToNext()) {
                                    cursor.close();
                                }
                                long id = cursor.getLong(idIndex);
                                // Appends the row id as the last path segment of the Downloads
                                // content URI, giving the URI that is opened below.
                                Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);

                                // getDataDirectory() is /data, so this resolves to
                                // /data/data/com.sollatix.checkinbeauty/databases/checkin.db.
                                File fileDB = new File(Environment.getDataDirectory(), "/data/com.sollatix.checkinbeauty/databases/checkin.db");
                                // Putting the temporary file in the same directory as the database
                                // keeps the rename within one folder.
                                File fileTmp = new File(fileDB.getPath() + ".tmp");

                                // The backup is first copied next to the database and then
                                // renamed over it once the copy is complete.
                                try (ParcelFileDescriptor fileUseDescriptor = context.getContentResolver().openFileDescriptor(contentUri, "rw");
                                     FileInputStream fis = new FileInputStream(fileUseDescriptor.getFileDescriptor());
                                     FileOutputStream outputStream = new FileOutputStream(fileTmp)) {
                                    // Copies in 1024-byte chunks until read returns -1. For
                                    // example, a 2500-byte backup is read as 1024, 1024 and 452
                                    // bytes.
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = fis.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, length);
                                    }

                                    outputStream.close();
                                    fis.close();
                                    // Closing descriptor
                                    fileUseDescriptor.close();
                                    // renameTo reports failure by returning false rather than
                                    // throwing, so the failure is turned into an IOException to
                                    // reach the catch below.
                                    if (!fileTmp.renameTo(fileDB)) {
                                        throw new IOException("Rename failed");
                                    }
                                    // Restart to apply the loaded database
                                    restartApp();

                                } catch (IOException error) {
                                    // Removes the partial or unrenamed copy; the database file
                                    // itself has not been changed at this point.
                                    fileTmp.delete();
                                    error.printStackTrace();
                                    Toast.makeText(context, "2131755415" + error, Toast.LENGTH_LONG).show();
                                }
                                cursor.close();

                            } else {
                                // Send status to user - error perform
                                Toast.makeText(context, R.string.toast_error_uploading_database_cursor, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            // Any other failure in the query or the copy setup is logged under the
                            // DBError tag and shown to the user together with the exception text.
                            Log.e("DBError", "exception", ex);
                            Toast.makeText(context, "2131755413" + ex.toString(), Toast.LENGTH_LONG).show();
                        }

                    } else { // Version 9 and below
                        try {
                            // On older versions, the backup is read directly from the public
                            // Downloads directory by path, without MediaStore.
                            File fileFromDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File dataDirectory = Environment.getDataDirectory();
                            File dataFileFromDownloads = new File(fileFromDownloads + "/CheckInBeauty.db");
                            File dataFileForToDatabase = new File(dataDirectory, "/data/com.sollatix.checkinbeauty/databases/checkin.db");
                            // Same temporary-file-then-rename scheme as the Android 10 branch; a
                            // false result from renameTo is turned into an IOException, which the
                            // outer catch reports.
                            File fileTmp = new File(dataFileForToDatabase.getPath() + ".tmp");

                            // As above, the backup is copied next to the database first and
                            // renamed over it once the copy is complete.
                            try (FileInputStream fis = new FileInputStream(dataFileFromDownloads);
                                 FileOutputStream outputStream = new FileOutputStream(fileTmp)) {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = fis.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, length);
                                }
                            }
                            if (!fileTmp.renameTo(dataFileForToDatabase)) {
                                throw new IOException("Rename failed");
                            }
                            restartApp();

                        } catch (Exception ex) {
                            Log.e("DBError", "exception", ex);
                            Toast.makeText(context, "2131755415" + ex, Toast.LENGTH_LONG).show();
                        }
                    }
                } // Nothing actions for 'no'
            };
            // Alert dialog for load database from file
            AlertDialog.Builder dialog;
            // Uses the same purple/tiffany rule as the layout choice, with the purple style as the
            // fallback.
            if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
            } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                dialog = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
            } else {
                dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
            }
            // Both buttons share one listener, and only BUTTON_POSITIVE starts the load; the
            // negative button just closes the question.
            dialog.setMessage(context.getResources().getString(R.string.question_upload_database_from_file))
                    .setPositiveButton(context.getResources().getString(R.string.delete_answer_yes), answerOnLoadListener)
                    .setNegativeButton(context.getResources().getString(R.string.delete_answer_no), answerOnLoadListener)
                    .show();

        } else { // If permissions not allowed
            // Message to user - permissions not allowed
            Toast.makeText(context, R.string.toast_allow_permissions_please, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Copies the database out to Downloads right away, without confirmation and without a restart.
     * On Android 10 and later, it reuses the existing CheckInBeauty.db entry when the query finds
     * one and otherwise inserts a new entry. Either way, the entry is opened in "wt" mode and
     * overwritten.
     */
    public void saveDbToFile() {
        if (activitySettings.checkPermission(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 and higher

                try {
                    String fileName = "CheckInBeauty.db";
                    String[] projection = new String[]{MediaStore.Downloads._ID};
                    String selection = MediaStore.Downloads.DISPLAY_NAME + "=?";
                    String[] selectionArgs = new String[]{fileName};
                    String sortOrder = MediaStore.Downloads.DISPLAY_NAME + " ASC";

                    // This cursor serves only to decide between inserting a new Downloads row and
                    // reusing an existing one.
                    Cursor cursor =
                            context.getContentResolver().query(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), projection, selection, selectionArgs, sortOrder);

                    ContentResolver resolver = context.getContentResolver();
                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    // Name, SQLite MIME type and Downloads relative path describe the new entry;
                    // they are used only when the insert branch runs.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.sqlite3");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri;

                    // A count of 0 means no backup exists yet, so a new row is inserted. Otherwise
                    // the first matching row's id is reused, so repeated saves overwrite one file
                    // instead of adding copies.
                    if (cursor.getCount() == 0) {
                        uri = resolver.insert(collection, contentValues);

                    } else {
                        // Id of the existing backup file in Downloads
                        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                        cursor.moveToNext();
                        long id = cursor.getLong(idIndex);
                        uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                    }
                    // The cursor can be closed here because only the chosen URI is needed from now
                    // on.
                    cursor.close();
                    File databaseCheckIn = new File(Environment.getDataDirectory(), "/data/com.sollatix.checkinbeauty/databases/checkin.db");
                    // "wt" opens the file for writing and truncates it, so a smaller database
                    // leaves no trailing bytes from an older, larger backup.
                    try (ParcelFileDescriptor fileUseDescriptor = context.getContentResolver().openFileDescriptor(uri, "wt"); //open descriptor
                         FileOutputStream outputStream = new FileOutputStream(fileUseDescriptor.getFileDescriptor());
                         FileInputStream singleFileInputStream = new FileInputStream(databaseCheckIn)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Same 1024-byte chunked copy as in the load path, this time from the
                        // database into the Downloads entry.
                        while ((length = singleFileInputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }

                        outputStream.close();
                        singleFileInputStream.close();
                        // closing descriptor
                        fileUseDescriptor.close();
                    }

                    // Clear the pending flag of the saved file
                    contentValues.clear();
                    // The values object is cleared and reused so that the update sends only
                    // IS_PENDING = 0. The Audio.Media constant names the same column as
                    // MediaColumns.IS_PENDING.
                    contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                    // With no selection arguments, the update affects only the row identified by
                    // uri.
                    resolver.update(uri, contentValues, null, null);
                    Toast.makeText(context, R.string.toast_db_saved_to_downloads, Toast.LENGTH_SHORT).show();

                } catch (IOException e) {
                    // Send status to user - error perform
                    Toast.makeText(context, R.string.toast_db_save_error, Toast.LENGTH_SHORT).show();
                }

            } else { // Version 9 and below
                try {
                    // On older versions, the code writes straight to Downloads/CheckInBeauty.db by
                    // path. FileOutputStream without append mode replaces any earlier contents.
                    File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File dataDirectory = Environment.getDataDirectory();

                    File dataFileFromDownloads = new File(saveDir + "/CheckInBeauty.db");
                    // Going by the streams below, dataFileForSaveToDownloads is the source
                    // database and dataFileFromDownloads is the target in Downloads.
                    File dataFileForSaveToDownloads = new File(dataDirectory, "/data/com.sollatix.checkinbeauty/databases/checkin.db");

                    try (FileInputStream singleFileInputStream = new FileInputStream(dataFileForSaveToDownloads);
                         FileOutputStream outputStream = new FileOutputStream(dataFileFromDownloads)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = singleFileInputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    }
                    // Send status to user - success perform
                    Toast.makeText(context, R.string.toast_db_saved_to_downloads, Toast.LENGTH_LONG).show();

                } catch (IOException e) {
                    // A failure to open or copy either file lands here, and only the error toast
                    // tells the user.
                    e.printStackTrace();
                    // Send status to user - error perform
                    Toast.makeText(context, R.string.toast_db_save_error, Toast.LENGTH_LONG).show();
                }
            }

        } else { // If permissions not allowed
            // Message to user - permissions not allowed
            Toast.makeText(context, R.string.toast_allow_permissions_please, Toast.LENGTH_LONG).show();
        }
    }

    // Schedules a relaunch of MainActivity and exits the process
    private void restartApp() {
        // The PendingIntent is identified by request code 2 and this MainActivity intent. The
        // alarm is set 100 ms ahead in wall-clock (RTC) time, so MainActivity is launched again
        // after System.exit has ended this process.
        Intent intent = new Intent(context, MainActivity.class);
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there. Older versions use FLAG_CANCEL_CURRENT, which replaces any earlier matching
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2,
                    intent, flags);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    pendingIntent);
            // Ends the process at once, so no code after restartApp in the caller runs.
            System.exit(0);

        } else {
            // Apart from the flag, this branch does the same as the one above: a relaunch alarm
            // 100 ms ahead, then exit.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2,
                    intent, flags);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    pendingIntent);
            System.exit(0);
        }
    }
}
