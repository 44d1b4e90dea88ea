package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog fragment that offers six messaging channels for reminding the selected client about all
 * of their appointments that fall after the start of today.
 */
public class NoteEmptyDialogFragment extends DialogFragment {
    private MasterModel mMasterModel;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;

    private Context context;

    /**
     * One timestamp is shared by all six channel icons, so a tap on any icon blocks taps on every
     * icon for the next 200 ms.
     */
    private long timeButtonClick = 0;
    private int selectedClientId = 0;
    private AlertDialog alertDialogAnyRemind;


    private void sendRemind(List<Appointment> appointments)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View remindDialog = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = remindDialog.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = remindDialog.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = remindDialog.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = remindDialog.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = remindDialog.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = remindDialog.findViewById(R.id.imageFilterViewSMS);

        // If mMasterModel is null this freshly built profile is kept, and the contact checks below
        // rely on its client and contact strings being non-null.
        ClientProfile clientProfile = new ClientProfile();

        if (mMasterModel != null) {
            // Migrated data is read from the in-memory models only when both are present;
            // otherwise it falls back to SQLite, as for unmigrated data.
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(selectedClientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                }
                else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
                }
            }
            else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
            }
        }

        // The click listeners can only capture effectively final locals, and clientProfile is
        // reassigned above.
        ClientProfile finalClientProfile = clientProfile;

        // Dim the channels the client has no contact for
        if (clientProfile.getClient().getPhoneNumber().length() == 0)
        {
            // Alpha is only a visual cue and the icons stay clickable, so each send path still has
            // to cope with an empty contact.
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        }
        else {
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }

        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        }
        else {
            imageFilterViewTelegram.setAlpha(1f);
        }

        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        }
        else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        }
        else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        // This value is in seconds, so appointment timestamps are compared in seconds too.
        long todayTimestamp = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);

        // This sorts the caller's list in place, earliest first, so the caller must pass a mutable
        // list.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        StringBuilder appointmentsStringBuilder = new StringBuilder();
        for (int i = 0; i < appointments.size(); i++)
        {
            // The comparison is strict and only the day start is subtracted. With day start T, an
            // appointment at T + 36000 (later today) is listed, while one at exactly T is not.
            if (appointments.get(i).getTimestamp() > todayTimestamp)
            {
                // Each line reads "<date> <on> <time>" and ends with a newline.
                appointmentsStringBuilder.append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()));
                appointmentsStringBuilder.append(" ");
                appointmentsStringBuilder.append(context.getString(R.string.on));
                appointmentsStringBuilder.append(" ");
                appointmentsStringBuilder.append(appointments.get(i).getTime());
                appointmentsStringBuilder.append("\n");
            }
        }

        // This is empty when nothing is upcoming. Every channel checks it and shows a toast
        // instead of opening a chat.
        String appointmentsInFuture = appointmentsStringBuilder.toString();

        // The message is a header line followed by the upcoming appointments, including the
        // trailing newline of the last one.
        String reminderStringBuilder =
                context.getString(R.string.remind_you_about_all_your_appointments) + "\n" +
                        appointmentsInFuture;


        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated taps within 200 ms
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), reminderStringBuilder, context);
                }
                else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (appointmentsInFuture.length() > 0) {
                    // Telegram receives both the phone number and the Telegram handle.
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(), finalClientProfile.getClient().getTelegram(), reminderStringBuilder, context);
                }
                else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                }

            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (appointmentsInFuture.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), reminderStringBuilder, context);
                }
                else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                        Utils.startInstagram(finalClientProfile.getClient().getInstagram(), reminderStringBuilder, context);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                    }
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                        sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), reminderStringBuilder);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                    }
            }
        });


        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appointmentsInFuture.length() > 0) {
                        sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), reminderStringBuilder);
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.no_appointments_in_future),Toast.LENGTH_LONG).show();
                    }
            }
        });

        builder.setView(remindDialog);
        alertDialogAnyRemind = builder.create();

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * The intent targets a specific WhatsApp package, so it is prepared before the phone check,
     * even though it is only used when a number exists.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String message){
        String url = "https://api.whatsapp.com/send" + "?phone=" + phoneNumber +"&text=" + message;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The template setting chooses between WhatsApp Business and WhatsApp Messenger
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        }
        else {
            i.setPackage("com.whatsapp");
        }
        // With an empty number no intent is started and only the toast is shown.
        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                // When the chosen package is reported installed, startActivity is called directly,
                // without the fallback chain below.
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // Fall back to any app that can open the link
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        // Each retry loosens the package restriction: first the chosen package,
                        // then an empty package, then no package at all. The not-installed toast
                        // appears only after all three attempts throw.
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exc) {
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(i);
                }
                else {
                    try {
                        context.startActivity(i);
                    }
                    catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        }
                        catch (Exception ex){
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            }
                            catch (Exception exc){
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_messenger_not_installed),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
        else {
            Toast.makeText(getContext(), context.getString(R.string.error_toast_no_phone_number),Toast.LENGTH_SHORT).show();
        }
    }

    private void sendSMSRemindAppointments(String phoneNumber, String message) {
        // Uri.fromParts puts the number in the sms: scheme-specific part, and the sms_body extra
        // prefills the message text.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        intent.putExtra("sms_body", message);
        // An empty number shows a toast instead of opening a messaging app with no recipient.
        if (phoneNumber.length() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }
}
