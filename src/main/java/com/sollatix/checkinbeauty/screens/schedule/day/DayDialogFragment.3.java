package com.sollatix.checkinbeauty.screens.schedule.day;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.ServicesModel;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.models.DayFinance;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for one schedule day. It shows the appointments, finances and copy or delete actions, and
 * builds SMS and WhatsApp reminder texts from saved templates.
 */
public class DayDialogFragment extends DialogFragment {
    private NotesModel mNotesModel;
    private ClientsModel mClientsModel;
    private ServicesModel mServicesModel;
    private MasterModel mMasterModel;
    private ReloadModel mReloadModel;
    private SharedReload sharedReload;
    private DayAppointmentsAdapter dayAppointmentsAdapter;
    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private Context context;
    private long timestamp = 0;
    private String date = "", noteDateSMS = "", noteDateWhatsApp = "", monthYear = "", currency = "USD";
    private int position = -1;
    private boolean weekend = false, setReloadModel = false, setDay = true;
    private TextView textViewDate, textViewWeekend, textViewCopyEmptySeatsOfThisDay,
            textViewIncome, textViewExpenses, textViewTips, textViewCopyScheduleOfThisDay, textViewDeleteEmptySeats;
    private List<DayAppointment> dayAppointments = new ArrayList<>();
    private List<String> timesForCopySchedule = new ArrayList<>(), emptySeatsInFuture = new ArrayList<>();
    private List<NoteMigrated> notesMigrated = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog to full width with height fitted to the content. requireNonNull
        // throws if the dialog or its window is not available yet.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The reload model is published on dismiss only while setReloadModel is false.
        // mReloadModel must be set by then or this line throws.
        if(!setReloadModel){
            mReloadModel.setShowAds(true);
            sharedReload.setReloadModel(mReloadModel);
        }
    }

    private void setDay() {
        Bundle arguments = getArguments();
        // Without arguments the dialog shows an error date and hides the actions and finances.
        if (arguments != null) {
            timestamp = arguments.getLong("timestamp");
            date = arguments.getString("date");
            weekend = arguments.getBoolean("weekend");
            position = arguments.getInt("position");
            monthYear = arguments.getString("monthYear");

            String dateTemp = Utils.getDateFromDBDate(date);
            textViewDate.setText(dateTemp);

            List<String> times = new ArrayList<>(), groups = new ArrayList<>(), emptySeats = new ArrayList<>();
            DayFinance dayFinance = new DayFinance();

            boolean emptySeatsBoolean = false;

            if(mMasterModel != null) {
                if (mMasterModel.isDbMigrated()) {
                    if (mNotesModel != null) {
                        List<MonthNotesMigrated> monthNotesMigratedList = mNotesModel.getMonthNotesMigrated();
                        // If several month entries match monthYear, the last one wins. If none
                        // match, notesMigrated keeps its earlier value, which starts as an empty
                        // list.
                        for (int i = 0; i < monthNotesMigratedList.size(); i++) {
                            if (monthNotesMigratedList.get(i).getId().equals(monthYear)) {
                                notesMigrated = monthNotesMigratedList.get(i).getNotes();
                            }
                        }

                        int dayIncomeTemp = 0, dayTipsTemp = 0, dayExpensesTemp = 0;

                        for (int i = 0; i < notesMigrated.size(); i++) {
                            if (notesMigrated.get(i).getD().equals(date)) {
                                times.add(notesMigrated.get(i).getC());
                                dayIncomeTemp += notesMigrated.get(i).getL();
                                dayTipsTemp += notesMigrated.get(i).getM();
                                dayExpensesTemp += notesMigrated.get(i).getN();
                            }

                            // The empty-seat test uses the same date check as above plus three
                            // more conditions, so every empty seat is also in times.
                            if (notesMigrated.get(i).getD().equals(date) && notesMigrated.get(i).getE() == 0
                                    && notesMigrated.get(i).getF().length() == 0 && notesMigrated.get(i).getK() == 0) {
                                emptySeats.add(notesMigrated.get(i).getC());
                                emptySeatsBoolean = true;
                            }

                            // Unlike the two checks above, this one has no date condition, so
                            // groups are gathered from every note of the month.
                            if(notesMigrated.get(i).getG().length() > 0) {
                                groups.add(notesMigrated.get(i).getG());
                            }
                        }

                        dayFinance.setIncome(dayIncomeTemp);
                        dayFinance.setTips(dayTipsTemp);
                        dayFinance.setExpenses(dayExpensesTemp);
                    }
                } else {
                    // The legacy SQLite path fills only times here. Finances and empty seats for
                    // it are read further down.
                    times = SQLiteHelper.getInstance(context).getTimesForCopySchedule(date);
                }

                // Removes duplicate times and keeps the first occurrence of each.
                // timesForCopySchedule is a field, so repeated setDay calls never add a time
                // twice.
                for (int i = 0; i < times.size(); i++) {
                    if (!timesForCopySchedule.contains(times.get(i))) {
                        timesForCopySchedule.add(times.get(i));
                    }
                }

                if (timesForCopySchedule.size() > 0) {
                    textViewCopyScheduleOfThisDay.setVisibility(View.VISIBLE);
                } else {
                    textViewCopyScheduleOfThisDay.setVisibility(View.GONE);
                }
            } else {
                textViewCopyScheduleOfThisDay.setVisibility(View.GONE);
            }

            if(mMasterModel != null) {
                if (mMasterModel.isDbMigrated()) {
                    // For migrated data the flag from the notes loop decides. The legacy path asks
                    // SQLite instead.
                    if(emptySeatsBoolean)
                        textViewDeleteEmptySeats.setVisibility(View.VISIBLE);
                    else
                        textViewDeleteEmptySeats.setVisibility(View.GONE);
                } else {
                    if (SQLiteHelper.getInstance(context).isEmptySeatsDay(date))
                        textViewDeleteEmptySeats.setVisibility(View.VISIBLE);
                    else
                        textViewDeleteEmptySeats.setVisibility(View.GONE);
                }
            } else {
                textViewDeleteEmptySeats.setVisibility(View.GONE);
            }

            // Utils works in seconds, hence the division of currentTimeMillis by 1000. Only days
            // whose timestamp is after the start of today can offer empty seats for copying.
            if (timestamp > Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000)) {
                if(mMasterModel != null) {
                    if (!mMasterModel.isDbMigrated()) {
                        // On the legacy path the empty seats gathered in the notes loop are
                        // replaced by the SQLite result.
                        emptySeats = SQLiteHelper.getInstance(context).getDayNotesEmptySeatsTimesForCopy(date);
                    }

                    if (emptySeats.size() > 0) {
                        // for today only the empty seats that are still ahead are offered
                        if (Utils.getDBDateFromTimestamp(System.currentTimeMillis() / 1000).equals(date)) {
                            for (int i = 0; i < emptySeats.size(); i++) {
                                if (Utils.isEmptySeatInFuture(emptySeats.get(i), System.currentTimeMillis() / 1000)) {
                                    emptySeatsInFuture.add(emptySeats.get(i));
                                }
                            }
                        } else {
                            // This shares the list rather than copying it, so the sort below also
                            // reorders emptySeats.
                            emptySeatsInFuture = emptySeats;
                        }

                        if (emptySeatsInFuture.size() > 0) {
                            // The sort is lexicographic and ignores case. For equal-width times
                            // this matches clock order, e.g. "09:30" before "10:00", but "9:30"
                            // would sort after "10:00".
                            emptySeatsInFuture.sort(new Comparator<String>() {
                                public int compare(String left, String right) {
                                    return left.compareToIgnoreCase(right);
                                }
                            });
                            textViewCopyEmptySeatsOfThisDay.setVisibility(View.VISIBLE);
                        } else {
                            textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
                        }
                    } else {
                        textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
                    }
                } else {
                    textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
                }
            } else {
                textViewCopyEmptySeatsOfThisDay.setVisibility(View.GONE);
            }

            if (weekend) {
                textViewWeekend.setText(context.getString(R.string.day_cancel_weekend));
            } else {
                textViewWeekend.setText(context.getString(R.string.day_set_weekend));
            }

            if(mMasterModel != null) {
                if (mMasterModel.isDbMigrated()) {
                    // A non-empty salon id hands loading to loadClients. A null or empty id builds
                    // the list from the local models.
                    if (mMasterModel.getSaloonId() != null) {
                        if (mMasterModel.getSaloonId().length() > 0) {
                            loadClients();
                        } else {
                            // All three models must be loaded. Otherwise the adapter keeps
                            // whatever list it had.
                            if (mNotesModel != null && mClientsModel != null && mServicesModel != null) {
                                dayAppointments = MigratedHelper.getDayAppointments(date, notesMigrated, mClientsModel.getClientsMigrated().getClients(),
                                        mClientsModel.getClientsMigrated().getGroups(), mServicesModel.getServicesMigrated().getServices(),
                                        mServicesModel.getServicesMigrated().getSelectedServices(), context);
                                dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                            }
                        }
                    } else {
                        if (mNotesModel != null && mClientsModel != null && mServicesModel != null) {
                            dayAppointments = MigratedHelper.getDayAppointments(date, notesMigrated, mClientsModel.getClientsMigrated().getClients(),
                                    mClientsModel.getClientsMigrated().getGroups(), mServicesModel.getServicesMigrated().getServices(),
                                    mServicesModel.getServicesMigrated().getSelectedServices(), context);
                            dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                        }
                    }
                } else {
                    dayAppointments = SQLiteHelper.getInstance(context).getDayAppointments(date);
                    dayAppointmentsAdapter.setDayAppointments(dayAppointments);
                }
            }

            // The legacy path takes finances from SQLite. Migrated data keeps the sums from the
            // notes loop. With no master model the fresh DayFinance is used as is.
            if(mMasterModel != null) {
                if (!mMasterModel.isDbMigrated()) {
                    dayFinance = SQLiteHelper.getInstance(context).getDayFinance(date);
                }
            }

            // Zero or negative amounts hide the view with GONE. Nothing in this method shows it
            // again.
            if (dayFinance.getIncome() > 0) {
                String temp = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(dayFinance.getIncome());
                textViewIncome.setText(temp);
            } else {
                textViewIncome.setVisibility(View.GONE);
            }

            if (dayFinance.getTips() > 0) {
                String temp = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(dayFinance.getTips());
                textViewTips.setText(temp);
            } else {
                textViewTips.setVisibility(View.GONE);
            }

            if (dayFinance.getExpenses() > 0) {
                String temp = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(dayFinance.getExpenses());
                textViewExpenses.setText(temp);
            } else {
                textViewExpenses.setVisibility(View.GONE);
            }

            // The date-format preferences default to true, which means the long date form in the
            // reminder text.
            if (sharedPreferencesSMSRemindersTemplate.getBoolean("sp_sms_reminders_template_date_format", true)) {
                noteDateSMS = Utils.getExampleDateLongFromTimestamp(timestamp);
            } else {
                noteDateSMS = Utils.getExampleDateShortFromTimestamp(timestamp);
            }
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_date_format", true)) {
                noteDateWhatsApp = Utils.getExampleDateLongFromTimestamp(timestamp);
            } else {
                noteDateWhatsApp = Utils.getExampleDateShortFromTimestamp(timestamp);
            }
        } else {
            textViewDate.setText(context.getString(R.string.date_error));
            // INVISIBLE keeps the layout space of these views, while GONE on the finance views
            // removes it.
            textViewCopyScheduleOfThisDay.setVisibility(View.INVISIBLE);
            textViewWeekend.setVisibility(View.INVISIBLE);
            textViewIncome.setVisibility(View.GONE);
            textViewTips.setVisibility(View.GONE);
            textViewExpenses.setVisibility(View.GONE);
        }
    }

    private void sendSMSRemind(String phone, String group){
        // The body is built before the phone check, so an empty phone still reads the templates
        // but starts nothing.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
        // Message layout: template1, date, template2, group and template3, joined by single
        // spaces. Template 3 defaults to "", which leaves a trailing space.
        smsIntent.putExtra("sms_body", sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1)) +
                " " + noteDateSMS + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2)) +
                " " + group + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_3", ""));
        if(phone.length() > 0) {
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendWhatsAppRemind(String phone, String group){
        String message = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1)) +
                " " + noteDateWhatsApp + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2)) +
                " " + group + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + message;
        Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
        whatsAppIntent.setData(Uri.parse(url));
        // The same preference picks WhatsApp Business when true and regular WhatsApp when false.
        // It defaults to regular.
        if(sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)){
            whatsAppIntent.setPackage("com.whatsapp.w4b");
        } else {
            whatsAppIntent.setPackage("com.whatsapp");
        }
        if(phone.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)){
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(whatsAppIntent);
                } else {
                    // Even when the package check fails, the launch is tried anyway, since that
                    // check can miss an installed app.
                    try {
                        context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        try {
                            // Second attempt: the same intent with an empty package name.
                            whatsAppIntent.setPackage("");
                            context.startActivity(whatsAppIntent);
                        } catch (Exception error) {
                            try {
                                // Last attempt: with no package set, any app that handles the
                                // https URL may open it. Only if this also throws is the
                                // not-installed toast shown.
                                whatsAppIntent.setPackage(null);
                                context.startActivity(whatsAppIntent);
                            } catch (Exception errorException) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(whatsAppIntent);
                } else {
                    // Mirrors the Business branch above, with the regular WhatsApp package and its
                    // own toast.
                    try {
                        context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        try {
                            whatsAppIntent.setPackage("");
                            context.startActivity(whatsAppIntent);
                        } catch (Exception error) {
                            try {
                                whatsAppIntent.setPackage(null);
                                context.startActivity(whatsAppIntent);
                            } catch (Exception errorException) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_messenger_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(getContext(), context.getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }
}
