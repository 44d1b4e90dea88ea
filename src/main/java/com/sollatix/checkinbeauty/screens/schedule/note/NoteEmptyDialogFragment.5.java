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

public class NoteEmptyDialogFragment extends DialogFragment {
    private Context context;
    private long timeButtonClick = 0;

    private SharedReload sharedReload;
    private ReloadModel mReloadModel;
    private boolean setReloadModel = false;

    private MasterModel mMasterModel;

    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private String currency = "USD";

    private int selectedClientId = 0;
    private AlertDialog alertDialogClientMini, alertDialogAppointmentsMini, alertDialogComment;
    private AppCompatButton appCompatButtonOk;

    /**
     * Shows the appointment history of selectedClientId in its own dialog. Taps on photos,
     * comments, the remind link and OK all share the timeButtonClick debounce with the rest of
     * this fragment, so a tap on one control within 200 ms of another is ignored.
     */
    private void startAlertDialogAppointmentsHistory() {
        AlertDialog.Builder alertDialogBuilderAppointmentsMini = new AlertDialog.Builder(context);
        View viewAppointmentsMini = getLayoutInflater().inflate(R.layout.dialog_appointments_mini, null);

        TextView textViewNoAppointments = viewAppointmentsMini.findViewById(R.id.textViewNoAppointments);
        TextView textViewRemindAboutAllAppointments = viewAppointmentsMini.findViewById(R.id.textViewRemindAboutAllAppointments);
        RecyclerView recyclerViewAppointments = viewAppointmentsMini.findViewById(R.id.recyclerViewAppointments);
        // This local button shadows the appCompatButtonOk field; only the history dialog's button
        // is wired here.
        AppCompatButton appCompatButtonOk = viewAppointmentsMini.findViewById(R.id.appCompatButtonOk);

        List<Appointment> appointments = new ArrayList<>();
        // With no master model the list stays empty, so the dialog shows the "no appointments"
        // text.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                // A migrated database whose notes, photos or services model is not yet set falls
                // back to the SQLite history.
                if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                    appointments = MigratedHelper.getAppointmentsHistory(selectedClientId,
                            mNotesModel.getMonthNotesMigrated(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mServicesModel.getServicesMigrated().getServices());
                } else {
                    appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
                }
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
            }
        }

        // Newest appointments first
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                // Arguments are swapped to get descending order. Long.compare avoids the overflow
                // that subtracting timestamps could cause.
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });

        if (appointments.size() == 0) {
            textViewNoAppointments.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the remind link's space in the layout.
            textViewRemindAboutAllAppointments.setVisibility(View.INVISIBLE);
        } else {
            textViewNoAppointments.setVisibility(View.GONE);
            textViewRemindAboutAllAppointments.setVisibility(View.VISIBLE);
        }

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        AppointmentAdapter appointmentsAdapter = new AppointmentAdapter(appointments, currency);
        recyclerViewAppointments.setAdapter(appointmentsAdapter);

        alertDialogBuilderAppointmentsMini.setView(viewAppointmentsMini);
        alertDialogAppointmentsMini = alertDialogBuilderAppointmentsMini.create();
        // A transparent window lets the layout's own background show. requireNonNull throws if the
        // dialog has no window.
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        appointmentsAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> appointmentPhotos) {
                // Ignore repeated taps within 200 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Always opens the photo viewer at the first photo.
                startAlertPhoto(0, appointmentPhotos);
            }
        });

        appointmentsAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String appointmentComment) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        // Comments are readable only with an active subscription.
                        if (mMasterModel.isSubsActive()) {
                            AlertDialog.Builder alertDialogBuilderComment = new AlertDialog.Builder(context);
                            View viewAlertDialogComment = getLayoutInflater().inflate(R.layout.dialog_comment, null);

                            TextView textViewComment = viewAlertDialogComment.findViewById(R.id.textViewComment);

                            textViewComment.setText(appointmentComment);

                            alertDialogBuilderComment.setView(viewAlertDialogComment);

                            alertDialogComment = alertDialogBuilderComment.create();
                            Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialogComment.show();

                        } else {
                            // Without a subscription, both mini dialogs are closed and the
                            // navigation flag is set before the reload model is published.
                            // setReloadModel records that it was published, then the fragment
                            // itself is dismissed.
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        // A loading or absent master model only shows a toast; nothing is opened.
                        Toast.makeText(context,
                                context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // The anonymous listener needs an effectively final reference, and appointments is
        // reassigned above. This holds the same sorted list that the adapter shows.
        List<Appointment> finalAppointments = appointments;
        textViewRemindAboutAllAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mMasterModel != null) {
                    if (!mMasterModel.isLoading()) {
                        if (mMasterModel.isSubsActive()) {
                            // Reminders go to every appointment in the list, not only the visible
                            // ones.
                            sendRemind(finalAppointments);
                        } else {
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context,
                                context.getString(R.string.toast_profile_is_loading),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.toast_profile_is_loading),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Closes only the history dialog; the client dialog beneath stays open.
                alertDialogAppointmentsMini.dismiss();
            }
        });
    }
}
