package com.sollatix.checkinbeauty.screens.schedule.day;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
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
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Dialog fragment for a schedule day that opens three helper dialogs: a photo pager, a reminder
 * sender and a no-subscription notice.
 */
public class DayDialogFragment extends DialogFragment {

    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    private MasterModel mMasterModel;

    private Context context;

    /**
     * One debounce timestamp shared by every button in all these dialogs. A tap less than 200 ms
     * after the last accepted tap is ignored and does not move the mark. For example, taps at
     * 1000, 1150 and 1250 ms: the tap at 1150 is dropped, and the tap at 1250 is accepted because
     * 250 ms have passed since 1000.
     */
    private long timeButtonClick = 0;

    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;

    private AlertDialog alertDialogPhoto;
    private AlertDialog alertDialogAnyRemind;
    private AlertDialog alertDialogNoOwnSubscription;

    private AppCompatButton appCompatButtonOk;

    /**
     * Shows the photos in a swipeable pager that opens on picPosition. Tapping a page opens that
     * picture full screen.
     */
    private void startAlertPhoto(int picPosition, List<Photo> photos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPager2Photo = view.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        viewPager2Photo.setAdapter(photoViewPagerAdapter);
        // Two offscreen pages and no clipping keep the neighbouring pages laid out and visible at
        // the edges while they are scaled.
        viewPager2Photo.setOffscreenPageLimit(2);
        viewPager2Photo.setClipToPadding(false);
        viewPager2Photo.setClipChildren(false);

        // The pager's first child is its internal RecyclerView. Overscroll is turned off there,
        // because that view is the one that draws the glow.
        View viewPagerPhoto = viewPager2Photo.getChildAt(0);
        viewPagerPhoto.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // 30 px gap between pages, applied before the scaling transformer.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // r is 1 for the centred page and 0 one page away. So scaleY is 1.0 at position 0,
                // 0.9 at ±0.5 and 0.8 at ±1.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.8f + r * 0.2f);
            }
        });
        viewPager2Photo.setPageTransformer(compositePageTransformer);
        // No smooth scroll, so the pager jumps straight to the tapped photo without animating
        // through the earlier ones.
        viewPager2Photo.setCurrentItem (picPosition,false);

        //Dialog window
        builder.setView(view);
        alertDialogPhoto = builder.create();
        //Make background of drawable transparent
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        //Show dialog window
        alertDialogPhoto.show();

        //Actions:
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String picPath) {
                // A single-item list, so the full-screen viewer shows only the tapped picture.
                // picPath is appended to the storage prefix as it is.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/note-photo%2F" + picPath), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String url) {
                        // Picasso loads the image asynchronously into the viewer's own ImageView.
                        Picasso.get().load(url).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    /**
     * Builds one message listing the client's upcoming appointments and offers six channels to
     * send it. The caller's list is sorted in place, so its order changes.
     */
    private void sendRemind(List<Appointment> appointments, int id_client){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);

        ClientProfile clientProfile  = new ClientProfile();
        // In-memory migrated models are used only when the database is migrated and both models
        // exist. Otherwise SQLite is used. If mMasterModel is null, the empty ClientProfile
        // created above is kept.
        if(mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(
                            id_client,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated()
                    );
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(id_client);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(id_client);
            }
        }
        // Effectively final copy so the anonymous click listeners can capture it.
        ClientProfile finalClientProfile = clientProfile;

        // Channels with no contact value are dimmed to 0.2 but stay clickable. Viber, WhatsApp and
        // SMS all depend on the phone number.
        if(clientProfile.getClient().getPhoneNumber().length() == 0){
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        }else{
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }

        // Only the Telegram handle affects dimming, even though the Telegram click also passes the
        // phone number.
        if(clientProfile.getClient().getTelegram().length() == 0){
            imageFilterViewTelegram.setAlpha(0.2f);
        }else{
            imageFilterViewTelegram.setAlpha(1f);
        }

        if(clientProfile.getClient().getFacebook().length() == 0){
            imageFilterViewFacebook.setAlpha(0.2f);
        }else{
            imageFilterViewFacebook.setAlpha(1f);
        }

        if(clientProfile.getClient().getInstagram().length() == 0){
            imageFilterViewInstagram.setAlpha(0.2f);
        }else{
            imageFilterViewInstagram.setAlpha(1f);
        }

        // Milliseconds are divided by 1000 because appointment timestamps are compared in seconds
        // here. Only appointments strictly after today's midnight are listed, so earlier
        // appointments today still count.
        long timestampStartToday = Utils.getStartOfDayFromTimestamp(System.currentTimeMillis() / 1000);
        // Ascending order, so the message reads chronologically. Long.compare avoids the overflow
        // a subtraction could cause.
        appointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment o1, Appointment o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });

        StringBuilder appointmentsStringBuilder = new StringBuilder();
        for(int i = 0; i < appointments.size(); i++){
            if(appointments.get(i).getTimestamp() > timestampStartToday) {
                // Each line has the form "<date> <on> <time>" followed by a newline.
                appointmentsStringBuilder
                        .append(Utils.getDateFromTimestamp(appointments.get(i).getTimestamp()))
                        .append(" ")
                        .append(context.getString(R.string.on))
                        .append(" ")
                        .append(appointments.get(i).getTime())
                        .append("\n");
            }
        }

        // An empty string means nothing lies ahead. Every channel button checks this and shows a
        // toast instead of sending.
        String appointmentsInFuture = appointmentsStringBuilder.toString();

        String stringMessage = context.getString(R.string.remind_you_about_all_your_appointments)
                + "\n" +
                appointmentsInFuture;

        //Actions:
        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), stringMessage, context);
                } else{
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    // Telegram receives both the phone number and the handle.
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(), finalClientProfile.getClient().getTelegram(), stringMessage, context);
                }else{
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), stringMessage, context);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    Utils.startInstagram(finalClientProfile.getClient().getInstagram(), stringMessage, context);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), stringMessage);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if(appointmentsInFuture.length() > 0) {
                    sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), stringMessage);
                }else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        //Dialog window
        builder.setView(view);
        alertDialogAnyRemind = builder.create();
        //Make background of drawable transparent
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    private void startAlertNoSubscription(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);

        // This local button is the one wired below.
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        //Dialog window
        builder.setView(view);
        alertDialogNoOwnSubscription = builder.create();
        //Make background of drawable transparent
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();

        //Actions:
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subject to the same shared 200 ms debounce as the reminder buttons.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    /**
     * Opens a WhatsApp chat with the message in the URL's text parameter. The stored preference
     * flag chooses the Business package when true and the regular one otherwise.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String stringMessage){
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + stringMessage;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if(sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            intent.setPackage("com.whatsapp.w4b");
        }else{
            intent.setPackage("com.whatsapp");
        }

        // With an empty number, no intent is started and only a toast is shown.
        if(phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                // When the chosen app is installed, the start is not wrapped in a try.
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(intent);
                } else {
                    // Fallback chain: the package-bound intent, then an empty package, then no
                    // package at all, so any handler of the URL may open it. A toast is shown only
                    // after all three throw.
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception exception) {
                                Toast.makeText(
                                        getContext(), context.getString(R.string.error_toast_whatsapp_business_not_installed),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
                }
            } else {
                if (Utils.isAppInstalled("com.whatsapp", context)) {
                    context.startActivity(intent);
                } else {
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        try {
                            intent.setPackage("");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                intent.setPackage(null);
                                context.startActivity(intent);
                            } catch (Exception exception) {
                                Toast.makeText(
                                        getContext(), context.getString(R.string.error_toast_whatsapp_messenger_not_installed),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(
                    getContext(),
                    context.getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Opens an SMS composer addressed to phoneNumber, with the text passed in the "sms_body"
     * extra.
     */
    private void sendSMSRemindAppointments(String phoneNumber, String stringMessage){
        Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.fromParts("sms", phoneNumber,null)
        );
        i.putExtra("sms_body", stringMessage);

        // The intent is started only when the number is non-empty, and without a try.
        if(phoneNumber.length() > 0) {
            context.startActivity(i);
        }else {
            Toast.makeText(
                    getContext(), getString(R.string.error_toast_no_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
