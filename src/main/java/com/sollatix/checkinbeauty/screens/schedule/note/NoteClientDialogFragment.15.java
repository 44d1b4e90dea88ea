package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.PhotosModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.screens.clients.appointments.AppointmentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class NoteClientDialogFragment extends DialogFragment {

    private Context context;

    private NotesModel mNotesModel;
    private PhotosModel mPhotosModel;
    private ServicesModel mServicesModel;

    private ReloadModel mReloadModel;
    private MasterModel mMasterModel;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogAppointmentsMini;

    private AlertDialog alertDialogComment;

    private AppCompatButton appCompatButtonOk;

    private long timeButtonClick = 0;


    private int clientId = 0;

    private boolean setReloadModel = false;

    /**
     * Passed to AppointmentAdapter to format prices.
     */
    private String currency = "USD";


    private SharedReload sharedReload;

    /**
     * Builds and shows the client's appointment history, newest first, with photo, comment and
     * reminder actions. Comments and reminders require an active subscription.
     */
    private void startAlertDialogAppointmentsHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini, null);
        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
        TextView textViewRemindAboutAllAppointments = view.findViewById(R.id.textViewRemindAboutAllAppointments);
        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        List<Appointment> appointments = new ArrayList<>();

        // With no master model the list stays empty, and the dialog shows only the "no
        // appointments" text.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                    appointments = MigratedHelper.getAppointmentsHistory(
                            clientId,
                            mNotesModel.getMonthNotesMigrated(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mServicesModel.getServicesMigrated().getServices()
                    );
                } else {
                    // Migrated, but one of the three shared models is not set yet, so history is
                    // read from SQLite instead.
                    appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
                }
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(clientId);
            }
        }

        // Newest first: o2 is compared before o1, so larger timestamps sort to the top.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });

        // Effectively final copy, so the listeners below can capture the sorted list.
        List<Appointment> finalAppointments = appointments;

        if (finalAppointments.size() == 0) {
            textViewNoAppointments.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the hidden reminder text still takes up its space in
            // the layout.
            textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
        } else {
            textViewNoAppointments.setVisibility(View.GONE);
            textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
        }

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        AppointmentAdapter appointmentAdapter = new AppointmentAdapter(finalAppointments, currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        builder.setView(view);
        alertDialogAppointmentsMini = builder.create();
        // Transparent window background, so only the inflated layout's own background is drawn.
        // getWindow() is non-null once create() has run.
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        // Listeners are attached after show(), which is still before any tap can reach them on the
        // main thread.
        appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {
                // All four handlers share timeButtonClick, so a tap within 200 ms of the last
                // accepted tap on any of these controls is dropped. For example, a tap at 1000 ms
                // is accepted and one at 1150 ms is ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // Opens the photo viewer at the first photo of the tapped appointment.
                startAlertPhoto(0, photos);
            }
        });

        appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String comment) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // A missing master model gets the same "profile is loading" toast as one still
                // loading.
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                            ((TextView) view.findViewById(R.id.textViewComment)).setText(comment);

                            builder.setView(view);
                            alertDialogComment = builder.create();
                            Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialogComment.show();
                        } else {
                            // Without an active subscription, both dialogs and this fragment
                            // close. The reload model is published with the
                            // navigate-to-subscriptions flag set. This expects
                            // alertDialogClientMini to have been created already.
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            // Records that the reload model was already handed to sharedReload.
                            setReloadModel = true;
                            NoteClientDialogFragment.this.dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            // Sends for the whole sorted list shown in the dialog, not for a
                            // single appointment.
                            sendRemind(finalAppointments);
                        } else {
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            NoteClientDialogFragment.this.dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAppointmentsMini.dismiss();
            }
        });
    }
}
