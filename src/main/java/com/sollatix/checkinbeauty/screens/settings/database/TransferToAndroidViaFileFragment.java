/*
 * Two activity-result launchers, registered as the fragment is constructed, pass the picked Uri to
 * saveDatabase or loadDatabase. A load goes through a temp file: the picked file is copied there,
 * its size is compared with the current database, and then it is copied over the database file,
 * straight away or after a confirm dialog. The temp file is deleted after a failed copy, after
 * applying, and when the confirm dialog closes.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Moves the local SQLite database to another Android device through a file the user picks: Save
 * writes a copy of the database to a new file, Load replaces the database with a file's contents
 * and restarts the app, as TransferToAndroidViaStorageFragment does through Storage. A load that
 * would replace a larger database asks first.
 */
public class TransferToAndroidViaFileFragment extends Fragment {

    private Context context;
    /**
     * Kept as a field so the Yes and No handlers can dismiss it.
     */
    private AlertDialog alertDialogConfirmLoad;
    /**
     * Shared by Save, Load and the dialog's Yes, so an accepted tap on one also blocks the others
     * for the debounce time.
     */
    private long timeButtonClick = 0;

    /** Picks where to save the copy; the result is the new file, or null when cancelled. */
    private final ActivityResultLauncher<String> createFile = registerForActivityResult(new ActivityResultContracts.CreateDocument(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    if (uri != null) {
                        saveDatabase(uri);
                    }
                }
            });

    /** Picks the file to load. */
    private final ActivityResultLauncher<String[]> openFile = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    if (uri != null) {
                        loadDatabase(uri);
                    }
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_to_android_via_file, container, false);
        context = inflater.getContext();

        AppCompatButton appCompatButtonSave = view.findViewById(R.id.appCompatButtonSave);
        AppCompatButton appCompatButtonLoad = view.findViewById(R.id.appCompatButtonLoad);

        appCompatButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                // The name suggested in the picker.
                createFile.launch("check_in_beauty.db");
            }
        });

        appCompatButtonLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                openFile.launch(new String[]{"*/*"});
            }
        });

        return view;
    }

    /** Writes a copy of the local database to the file. */
    private void saveDatabase(Uri uri) {
        // The whole database is read into memory; a null result means it could not be read, and
        // nothing is written.
        byte[] byteArray = Utils.getDatabaseByteArray(context);
        if (byteArray == null) {
            Toast.makeText(context, context.getString(R.string.toast_error_creating_database_file), Toast.LENGTH_LONG).show();
            return;
        }
        // try-with-resources closes the stream even when the write fails; a null stream from the
        // resolver throws in requireNonNull and ends in the error toast.
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            Objects.requireNonNull(outputStream).write(byteArray);
            Toast.makeText(context, context.getString(R.string.toast_database_saved_to_file), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("FS", "error saving db to file", e);
            Toast.makeText(context, context.getString(R.string.toast_db_save_error), Toast.LENGTH_LONG).show();
        }
    }

    /** Copies the file to a temp file, then applies it, asking first when the local database is larger. */
    private void loadDatabase(Uri uri) {
        // The current database is read only for its length, which the size test below uses.
        byte[] byteArray = Utils.getDatabaseByteArray(context);
        File file = null;
        try {
            file = File.createTempFile("check_in_beauty", "db");
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                byte[] temp = new byte[1024];
                int read;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((read = Objects.requireNonNull(inputStream).read(temp)) > 0) {
                    fileOutputStream.write(temp, 0, read);
                }
            }
            // Example: a 200,000-byte local database and a 150,000-byte file ask first, while a
            // file of 200,000 bytes or more, or an unreadable local database, is applied at once.
            if (byteArray != null && byteArray.length > file.length()) {
                alertDatabaseSizeForLoad(file);
            } else {
                applyDatabase(file);
            }
        } catch (Exception e) {
            // file is null only if createTempFile failed, so any later failure removes the temp
            // file.
            if (file != null) {
                file.delete();
            }
            Log.e("FS", "error reading db file", e);
            Toast.makeText(context, context.getString(R.string.toast_error_loading_database_from_file_to_app), Toast.LENGTH_LONG).show();
        }
    }

    private void alertDatabaseSizeForLoad(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null parent, since the AlertDialog sets the view itself.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_load_database_file_size));
        AppCompatButton buttonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton buttonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);
        alertDialogConfirmLoad = builder.create();
        // However the dialog closes, by No, by Yes or by back, the temp file is deleted.
        alertDialogConfirmLoad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                file.delete();
            }
        });
        // The window exists once create has run, so its background can be set before show.
        Objects.requireNonNull(alertDialogConfirmLoad.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmLoad.show();

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogConfirmLoad.dismiss();
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 300 ms debounce on the same time field as the Save and Load buttons.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // applyDatabase reads the temp file before dismiss runs the listener that deletes
                // it; the other order would leave nothing to copy.
                applyDatabase(file);
                alertDialogConfirmLoad.dismiss();
            }
        });
    }

    /**
     * Overwrites the app's database file (the one Utils.getDatabaseByteArray reads) with the given
     * file, then restarts the process so the database is reopened from the new contents.
     */
    private void applyDatabase(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file);
             FileOutputStream fileOutputStream = new FileOutputStream(context.getDatabasePath("check_in_beauty.db"))) {
            byte[] temp = new byte[1024];
            int read;
            while ((read = fileInputStream.read(temp)) > 0) {
                fileOutputStream.write(temp, 0, read);
            }
        } catch (Exception e) {
            Log.e("FS", "error loading file in db", e);
            Toast.makeText(context, context.getString(R.string.toast_error_loading_database_from_file_to_app), Toast.LENGTH_LONG).show();
            return;
        } finally {
            // Runs on success and on failure, so the temp file is removed either way; on failure
            // the method returns before the restart.
            file.delete();
        }
        ProcessPhoenix.triggerRebirth(context);
    }
}
