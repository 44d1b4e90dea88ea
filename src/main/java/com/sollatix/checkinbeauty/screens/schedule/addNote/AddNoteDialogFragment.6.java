package com.sollatix.checkinbeauty.screens.schedule.addNote;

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

public class AddNoteDialogFragment extends DialogFragment {

    private long timeButtonClick = 0L;
    private Context context;
    private ServicesModel mServicesModel;
    private PhotosModel mPhotosModel;
    private NotesModel mNotesModel;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    private AlertDialog alertDialogClientMini;
    private AlertDialog alertDialogAppointmentsMini;
    private AlertDialog alertDialogComment;
    private AppCompatButton appCompatButtonOk;
    private int selectedClientId = 0;
    private boolean setReloadModel = false;
    private String currency = "USD";

    /**
     * Shows a client's appointment history in a popup over this fragment. Photo taps open the
     * photo viewer, comment taps show the comment, and "remind all" sends reminders. Comments and
     * reminders need an active subscription; without one, the whole stack closes and subscriptions
     * are requested.
     */
    private void startAlertDialogAppointmentsHistory() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_appointments_mini, null);
        TextView textViewNoAppointments = view.findViewById(R.id.textViewNoAppointments);
        TextView textViewRemindAll = view.findViewById(R.id.textViewRemindAboutAllAppointments);
        RecyclerView recyclerViewAppointments = view.findViewById(R.id.recyclerViewAppointments);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        List<Appointment> appointments = new ArrayList<>();

        // With no master model, the list stays empty and the popup shows only the no-appointments
        // text.
        if (mMasterModel != null) {

            if (mMasterModel.isDbMigrated()) {

                // A migrated profile reads history from the in-memory models. If any of the three
                // is null, it falls back to SQLite as unmigrated profiles do.
                if (mNotesModel != null && mPhotosModel != null && mServicesModel != null) {
                    appointments = MigratedHelper.getAppointmentsHistory(
                            selectedClientId,
                            mNotesModel.getMonthNotesMigrated(),
                            mPhotosModel.getPhotosMigrated().getPhotos(),
                            mServicesModel.getServicesMigrated().getSelectedServices(),
                            mServicesModel.getServicesMigrated().getServices()
                    );
                } else {
                    appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
                }
            } else {
                appointments = SQLiteHelper.getInstance(context).getAppointmentsHistory(selectedClientId);
            }
        }

        // Newest first: the arguments are swapped so a larger timestamp sorts earlier, e.g. 1700
        // comes before 1600.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });

        if (appointments.size() == 0) {
            textViewNoAppointments.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space this view takes up in the layout.
            textViewRemindAll.setVisibility(View.INVISIBLE);
        } else {
            textViewNoAppointments.setVisibility(View.GONE);
            textViewRemindAll.setVisibility(View.VISIBLE);
        }

        recyclerViewAppointments.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        AppointmentAdapter appointmentAdapter = new AppointmentAdapter(appointments, currency);
        recyclerViewAppointments.setAdapter(appointmentAdapter);

        builder.setView(view);

        alertDialogAppointmentsMini = builder.create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame. This throws if the dialog has no window.
        Objects.requireNonNull(alertDialogAppointmentsMini.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAppointmentsMini.show();

        appointmentAdapter.setOnPhotoAppointmentsHistoryClickListener(new AppointmentAdapter.OnPhotoAppointmentsHistoryClickListener() {
            @Override
            public void onPhotoAppointmentsHistoryClick(List<Photo> photos) {

                // timeButtonClick is shared by every handler in this popup, so any tap within 200
                // ms of another accepted tap is ignored, even on a different control.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Always opens at the first photo of the tapped appointment.
                startAlertPhoto(0, photos);
            }
        });

        appointmentAdapter.setOnCommentAppointmentsHistoryClickListener(new AppointmentAdapter.OnCommentAppointmentsHistoryClickListener() {
            @Override
            public void onCommentAppointmentsHistoryClickListener(String comment) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // A null master model is treated as still loading and gets the same toast.
                if (mMasterModel != null) {

                    if (!mMasterModel.isLoading()) {

                        if (mMasterModel.isSubsActive()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                            TextView textViewComment = view.findViewById(R.id.textViewComment);
                            textViewComment.setText(comment);

                            builder.setView(view);

                            alertDialogComment = builder.create();
                            Objects.requireNonNull(alertDialogComment.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialogComment.show();

                        } else {
                            // Without a subscription, both mini dialogs are closed and the
                            // navigate-to-subscriptions request is published through sharedReload.
                            // The flag is set before this fragment dismisses itself.
                            alertDialogAppointmentsMini.dismiss();
                            alertDialogClientMini.dismiss();
                            mReloadModel.setNavigateToSubscriptions(true);
                            sharedReload.setReloadModel(mReloadModel);
                            setReloadModel = true;
                            dismiss();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        // appointments is reassigned above, so the anonymous listener needs this effectively final
        // copy. It holds the sorted list the adapter shows.
        final List<Appointment> finalAppointments = appointments;
        textViewRemindAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (mMasterModel != null) {

                    if (!mMasterModel.isLoading()) {

                        if (mMasterModel.isSubsActive()) {

                            // Reminds for every appointment in the popup, newest first.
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
                        Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_profile_is_loading), Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAppointmentsMini.dismiss();
            }
        });
    }
}
