package com.sollatix.checkinbeauty.screens.schedule.addNote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog fragment holding the state of one note being added: the chosen client, services and the
 * day's finance figures. Each helper opens its own AlertDialog and keeps it in a field.
 */
public class AddNoteDialogFragment extends DialogFragment {

    private Context context;

    private AlertDialog alertDialogAnyRemind,
            alertDialogPhoto,
            alertDialogAuthRequired,
            alertDialogAddFinance;

    private AppCompatButton appCompatButtonOk;

    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate, sharedPreferencesFinance;

    private MasterModel mMasterModel;
    // Migrated Models
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;

    private int selectedClientId = 0;

    /**
     * Zero means "not entered": the finance dialog shows zero or below as an empty field.
     */
    private int income = 0, tips = 0, expenses = 0;

    private List<Service> selectedServices = new ArrayList<>();

    /**
     * One timestamp shared by every button in every sub-dialog, so a tap anywhere within 200 ms of
     * the last accepted tap is ignored.
     */
    private long timeButtonClick = 0;

    /**
     * Builds one reminder listing every appointment after the start of today, then offers a button
     * per messaging channel. The list passed in is sorted in place, so the caller sees the new
     * order.
     */
    private void sendRemind(List<Appointment> appointments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogRemindAppointments = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = dialogRemindAppointments.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = dialogRemindAppointments.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = dialogRemindAppointments.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = dialogRemindAppointments.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = dialogRemindAppointments.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = dialogRemindAppointments.findViewById(R.id.imageFilterViewSMS);

        ClientProfile clientProfile = new ClientProfile();

        // If mMasterModel is null, the default ClientProfile built above is used as is.
        if (mMasterModel != null) {
            // Not migrated, or migrated but the migrated models are absent, both fall back to the
            // local SQLite copy.
            if (!mMasterModel.isDbMigrated()) {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
            } else if (mClientsModel == null || mNotesModel == null) {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(selectedClientId);
            } else {
                clientProfile = MigratedHelper.getClientProfile(selectedClientId, mClientsModel.getClientsMigrated().getClients(), mClientsModel.getClientsMigrated().getGroups(), mNotesModel.getMonthNotesMigrated());
            }
        }

        // No phone, becomes inactive
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            // Dimming is visual only; the listeners below are still attached, so a dimmed icon
            // still reacts to taps.
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }

        // No Telegram, becomes inactive
        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1f);
        }

        // No Facebook, becomes inactive
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }

        // No Instagram, becomes inactive
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        // Start of today in seconds, not milliseconds, so appointment timestamps are compared in
        // seconds too. The test below is strict: an appointment exactly at midnight today is left
        // out, while any later time today is listed.
        long currentTimestamp = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);

        // Ascending order, so the reminder lists the earliest appointment first.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        StringBuilder appointmentsInFuture = new StringBuilder();

        for (int i = 0; i < appointments.size(); i++) {
            if (appointments.get(i).getTimestamp() > currentTimestamp) {
                appointmentsInFuture
                        .append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()))
                        .append(" ")
                        .append(context.getString(R.string.on))
                        .append(" ")
                        .append(appointments.get(i).getTime())
                        .append("\n");
            }
        }

        // Empty when no appointment is in the future; every channel then shows a toast instead of
        // opening an app.
        String remindTemplate = appointmentsInFuture.toString();
        String textReminder = context.getString(R.string.remind_you_about_all_your_appointments)
                + "\n"
                + remindTemplate;

        // Copy into a variable that is not reassigned, so the anonymous listeners below can
        // capture it.
        ClientProfile finalClientProfile = clientProfile;
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    // Telegram gets both the phone number and the Telegram handle, unlike the
                    // other channels.
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(), finalClientProfile.getClient().getTelegram(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    Utils.startInstagram(finalClientProfile.getClient().getInstagram(), textReminder, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), textReminder);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (remindTemplate.length() > 0) {
                    sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), textReminder);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(dialogRemindAppointments);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogAnyRemind = alertDialog;
    }

    /**
     * Opens the WhatsApp send URL. The preference picks the Business package when true; otherwise
     * the regular app is used.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String textSend) {
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + textSend;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }

        // With no phone number nothing is launched, whichever app is chosen.
        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                // When the app is reported installed, the intent is started without a catch.
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        // Retries with the package cleared, so the system can pick any handler for
                        // the https URL.
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception exception) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exception1) {
                                // Reached only after all three launch attempts have thrown.
                                Toast.makeText(getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(i);
                } else {
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setPackage("");
                            context.startActivity(i);
                        } catch (Exception exception) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exception1) {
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

    /**
     * The recipient goes in the sms: URI and the text in the "sms_body" extra. An empty number
     * only shows a toast.
     */
    private void sendSMSRemindAppointments(String phoneNumber, String textSend) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        i.putExtra("sms_body", textSend);

        if (phoneNumber.length() > 0) {
            context.startActivity(i);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a paged photo viewer starting at the given index; tapping a page opens that photo full
     * screen.
     */
    private void startAlertPhoto(int position, List<Photo> photos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialog = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPager2Photo = dialog.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(photos);
        viewPager2Photo.setAdapter(adapter);
        // Keeps two pages on each side laid out, so neighbours stay visible at the edges with
        // clipping turned off.
        viewPager2Photo.setOffscreenPageLimit(2);
        viewPager2Photo.setClipToPadding(false);
        viewPager2Photo.setClipChildren(false);
        // The first child of ViewPager2 is its internal RecyclerView; this removes the overscroll
        // glow at the ends.
        viewPager2Photo.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Scales height by distance from centre: position 0 gives 1.0, ±0.5 gives 0.9 and
                // ±1 gives 0.8.
                page.setScaleY(0.8f + (1 - Math.abs(position)) * 0.2f);
            }
        });

        viewPager2Photo.setPageTransformer(compositePageTransformer);
        // false jumps straight to the page without a scroll animation.
        viewPager2Photo.setCurrentItem(position, false);

        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogPhoto = alertDialog;

        adapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String name) {
                // The viewer shows just the tapped photo, whose URL is the fixed storage path plus
                // the photo name.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/note-photo%2F" + name), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                })
                        .withHiddenStatusBar(false)
                        .show();
            }
        });
    }

    private void startAlertAuthRequired() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialog = getLayoutInflater().inflate(R.layout.dialog_auth_required, null);

        // This local button, not the field of the same name, gets the listener below.
        AppCompatButton appCompatButtonOk = dialog.findViewById(R.id.appCompatButtonOk);

        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogAuthRequired = alertDialog;

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogAuthRequired.dismiss();
            }
        });
    }

    /**
     * Edits the day's income, tips and expenses. Values reach the fields only when OK is pressed;
     * closing the dialog any other way drops the edits.
     */
    private void startAlertDialogAddFinance() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialog = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = dialog.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = dialog.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = dialog.findViewById(R.id.appCompatEditTextExpenses);

        TextView textViewIncomeDescription = dialog.findViewById(R.id.textViewIncomeDescription);

        AppCompatButton appCompatButtonOk = dialog.findViewById(R.id.appCompatButtonOk);

        if (mMasterModel != null) {
            // Only with an active subscription and the preference on (true when unset) is income
            // filled from the selected services.
            if (mMasterModel.isSubsActive() && sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true)) {
                int sum = 0;
                // Going through the services and add money if they exist
                for (int i = 0; i < selectedServices.size(); i++) {
                    // Services priced zero or less are skipped; the note under income appears only
                    // if at least one price counts.
                    if (selectedServices.get(i).getPrice() > 0) {
                        sum += selectedServices.get(i).getPrice();
                        textViewIncomeDescription.setVisibility(View.VISIBLE);
                    }
                }
                // There is a sum, we write it to the income
                if (sum > 0) {
                    income = sum;
                }
            }
        }
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        alertDialogAddFinance = alertDialog;

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                // A blank or whitespace-only field stores 0. Anything Integer.parseInt cannot read
                // as an int, such as letters or a number outside the int range, throws
                // NumberFormatException, and nothing here catches it.
                if (appCompatEditTextIncome.getText() != null) {
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                }
                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                }
                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                }
                alertDialogAddFinance.dismiss();
            }
        });
    }
}
