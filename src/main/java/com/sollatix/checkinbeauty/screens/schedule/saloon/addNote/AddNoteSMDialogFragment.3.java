package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for adding a note to a saloon master's schedule on one date. It pre-fills a start time
 * and flags past days and times that are already taken.
 */
public class AddNoteSMDialogFragment extends DialogFragment {
    private Context context;

    private SaloonMastersModel mSaloonMastersModel;
    private NotesModel mNotesModel;
    private ServicesModel mServicesModel;
    private SharedPreferences sharedPreferencesSchedule, sharedPreferencesOnline;

    private AppCompatButton appCompatButtonOk;
    private ImageFilterView imageFilterViewOnline;
    private TextView
            textViewDate,
            textViewTime,
            textViewServiceTime,
            textViewNameDescription,
            textViewTimeError;

    private AddServicesAdapter addServicesAdapter;
    private AddServicesAdapter addServicesAdapterEditText;
    private SelectedServiceAdapter selectedServiceAdapter;

    private boolean
            setNote = true,
            onlineCreate = false,
            timeError = false,
            masterIsReminders = false;

    private long timestamp = 0L;

    private int
            masterRemindersTime = 0,
            startPickerHours = 10,
            startPickerMinutes = 0;

    private String
            date = "",
            masterId = "",
            masterName = "",
            selectedTime = "",
            monthYear = "",
            currency = "USD",
            serviceTime = "00:00",
            masterTimeZone = "";

    private List<Service> services = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        // Runs in onResume because the dialog's window exists by then. It widens the dialog to the
        // full screen width.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setNote() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            masterId = bundle.getString("masterId");
            timestamp = bundle.getLong("timestamp");
            date = bundle.getString("date");
            monthYear = bundle.getString("monthYear");

            // The loop does not stop at a match, so if ids repeat, the last matching master's
            // settings win. Both currency adapters must already exist here, because only
            // addServicesAdapter is null-checked.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(masterId)) {
                    masterIsReminders = mSaloonMastersModel.getSaloonMasters().get(i).isReminders();
                    masterRemindersTime = mSaloonMastersModel.getSaloonMasters().get(i).getRemindersTime();
                    masterTimeZone = mSaloonMastersModel.getSaloonMasters().get(i).getTimeZone();
                    masterName = mSaloonMastersModel.getSaloonMasters().get(i).getName();
                    currency = mSaloonMastersModel.getSaloonMasters().get(i).getCurrency();
                    addServicesAdapterEditText.setCurrency(currency);
                    selectedServiceAdapter.setCurrency(currency);
                }
            }

            if (mNotesModel != null) {
                List<MonthNotesMigrated> monthNotesMigrated = mNotesModel.getMonthNotesMigrated();

                // If no month matches monthYear, notesMigrated stays as it was before, which is
                // initially an empty list. If several months match, the last one wins.
                for (int i = 0; i < monthNotesMigrated.size(); i++) {
                    if (monthNotesMigrated.get(i).getId().equals(monthYear)) {
                        notesMigrated = monthNotesMigrated.get(i).getNotes();
                    }
                }
            }

            onlineCreate = sharedPreferencesOnline.getBoolean("sp_online_create", false);

            if (onlineCreate) {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            } else {
                imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            }


            String dateTemp = Utils.getDateFromDBDate(date);

            textViewDate.setText(dateTemp);

            // Start time is stored in minutes since midnight
            int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);
            // The default of 600 minutes is 10:00, the same as the initial picker value.
            startPickerHours = startTime / 60;
            startPickerMinutes = startTime % 60;

            // The "%02d" padding produces "HH:mm", which is the form later parsed back by
            // substring positions.
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);

            boolean insertTimePreviousDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_previous_day", true);

            if (insertTimePreviousDay) {
                // Days ending in "01" skip the previous-day lookup, because notesMigrated holds
                // only the notes of monthYear and the day before would belong to another month.
                if (!date.substring(date.length() - 2).equals("01")) {
                    String noteTimePreviousDay = MigratedHelper.getNoteTimePreviousDay(date, notesMigrated);

                    if (noteTimePreviousDay.length() > 0) {
                        selectedTime = noteTimePreviousDay;

                        // Parses the "HH:mm" string back into minutes so that the picker fields
                        // match the previous-day time. A value not in two-digit form would throw
                        // here.
                        startTime = (Integer.parseInt(selectedTime.substring(0, 2)) * 60) + Integer.parseInt(selectedTime.substring(3, 5));

                        startPickerHours = startTime / 60;
                        startPickerMinutes = startTime % 60;
                    } else {
                        repeatPreviousNoteTime();
                    }
                } else {
                    repeatPreviousNoteTime();
                }
            } else {
                repeatPreviousNoteTime();
            }

            textViewTime.setText(selectedTime);

            long maxDayTimestamp = Utils.getEndOfDayTimestampFromDate(date);
            boolean timeThisDay = MigratedHelper.checkTimeThisDay(date, selectedTime, notesMigrated);

            // Compares in seconds, so the current time is divided by 1000. A past day is reported
            // before any duplicate-time check, and either case sets timeError.
            if (System.currentTimeMillis() / 1000 > maxDayTimestamp) {
                textViewTimeError.setVisibility(View.VISIBLE);
                textViewTimeError.setText(context.getString(R.string.time_error_it_is_past_day));
                timeError = true;
            } else {
                if (timeThisDay) {
                    timeError = true;
                    textViewTimeError.setVisibility(View.VISIBLE);
                    textViewTimeError.setText(context.getString(R.string.time_error_is_exists));
                } else {
                    timeError = false;
                    textViewTimeError.setVisibility(View.GONE);
                    textViewTimeError.setText("");
                }
            }

            textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
            textViewNameDescription.setVisibility(View.VISIBLE);

            textViewServiceTime.setText(serviceTime);

            // Unlike mNotesModel, mServicesModel is used without a null check. Services are sorted
            // by name, ignoring case.
            services = MigratedHelper.getServiceList(mServicesModel.getServicesMigrated().getServices());
            services.sort(new Comparator<Service>() {
                @Override
                public int compare(Service s1, Service s2) {
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }
            });

            if (addServicesAdapter != null) {
                addServicesAdapter.setServices(services);
            }
        } else {
            // Without arguments there is no date or master, so the OK button is hidden and nothing
            // can be created.
            textViewDate.setText(context.getString(R.string.date_error));
            appCompatButtonOk.setVisibility(View.GONE);
        }
    }

    private void repeatPreviousNoteTime() {
        boolean insertTimeCurrentDay = sharedPreferencesSchedule.getBoolean("sp_schedule_insert_time_current_day", true);

        if (insertTimeCurrentDay) {
            String noteTime = MigratedHelper.getPreviousNoteTime(date, notesMigrated);

            if (noteTime.length() > 0) {
                int additionalTime = sharedPreferencesSchedule.getInt("sp_schedule_additional_time", 120);
                // Assumes noteTime is "HH:mm" with two-digit fields. For example, 21:30 plus the
                // default 120 minutes gives 1410 minutes, which is 23:30.
                int startTime = (Integer.parseInt(noteTime.substring(0, 2)) * 60) + Integer.parseInt(noteTime.substring(3, 5)) + additionalTime;

                // Clamp to 23:59
                if (startTime > 1439) {
                    startTime = 1439;
                }

                startPickerHours = startTime / 60;
                startPickerMinutes = startTime % 60;

                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            } else {
                int startTime = sharedPreferencesSchedule.getInt("sp_schedule_start_time", 600);

                startPickerHours = startTime / 60;
                startPickerMinutes = startTime % 60;

                selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
            }
        } else {
            // Reuses whatever hours and minutes the caller already set. In setNote that is the
            // configured start time, so this must run after startPickerHours and
            // startPickerMinutes are assigned.
            selectedTime = String.format("%02d", startPickerHours) + ":" + String.format("%02d", startPickerMinutes);
        }
    }
}
