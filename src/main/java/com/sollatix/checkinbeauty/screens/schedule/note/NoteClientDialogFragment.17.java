package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreMasterReminder;
import com.sollatix.checkinbeauty.firestore.FirestoreReminderNote;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.shared.ClientsModel;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.Photo;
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
 * Dialog for a client's note. It builds a reminder listing the client's upcoming appointments and
 * opens it in the chosen messenger. It shows the note's photos in a pager. It keeps the master's
 * "masters-reminders" document for the note's date in step with the note's time.
 */
public class NoteClientDialogFragment extends DialogFragment {

    private AlertDialog alertDialogPhoto;
    private AlertDialog alertDialogAnyRemind;
    private MasterModel mMasterModel;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private ClientsModel mClientsModel;
    private NotesModel mNotesModel;
    /**
     * One value is shared by all six messenger buttons. A tap on any button within 200 ms of a
     * previous tap on any other button is ignored.
     */
    private long timeButtonClick = 0;
    private Context context;
    private Note note;
    private FirebaseFirestore firebaseFirestore;
    private long timestamp = 0;
    private int noteId = 0;
    private int clientId = 0;
    /**
     * While true, changeMasterReminder does nothing at all.
     */
    private boolean timeError = false;
    private String date = "";
    /**
     * Paired with noteId to rebuild the exact FirestoreReminderNote that removeMasterReminder
     * searches for. Firestore array-contains matches a whole element, so this must equal the
     * stored time character for character.
     */
    private String savedTime = "";

    /**
     * Sorts the caller's list in place by timestamp. Channels the client has no contact data for
     * are only dimmed to 0.2 alpha; their buttons still react to taps.
     */
    private void sendRemind(List<Appointment> mAppointments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_remind_about_all_appointments, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);
        ImageFilterView imageFilterViewWhatsApp = view.findViewById(R.id.imageFilterViewWhatsApp);
        ImageFilterView imageFilterViewSMS = view.findViewById(R.id.imageFilterViewSMS);
        final ClientProfile finalClientProfile;
        ClientProfile clientProfile = new ClientProfile();
        // With a null master model, the empty ClientProfile created above is used as it is.
        if (mMasterModel != null) {
            if (mMasterModel.isDbMigrated()) {
                // Migrated data is only read when both models are loaded; otherwise the profile
                // comes from SQLite, as for unmigrated data.
                if (mClientsModel != null && mNotesModel != null) {
                    clientProfile = MigratedHelper.getClientProfile(clientId,
                            mClientsModel.getClientsMigrated().getClients(),
                            mClientsModel.getClientsMigrated().getGroups(),
                            mNotesModel.getMonthNotesMigrated());
                } else {
                    clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
                }
            } else {
                clientProfile = SQLiteHelper.getInstance(context).getClientProfile(clientId);
            }
        }

        // A final copy is needed because clientProfile is reassigned above, and the anonymous
        // listeners can only capture effectively final locals.
        finalClientProfile = clientProfile;

        // Viber, WhatsApp and SMS all address the phone number, so one empty number dims all
        // three.
        if (clientProfile.getClient().getPhoneNumber().length() == 0) {
            imageFilterViewViber.setAlpha(0.2f);
            imageFilterViewWhatsApp.setAlpha(0.2f);
            imageFilterViewSMS.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1f);
            imageFilterViewWhatsApp.setAlpha(1f);
            imageFilterViewSMS.setAlpha(1f);
        }
        if (clientProfile.getClient().getTelegram().length() == 0) {
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1f);
        }
        if (clientProfile.getClient().getFacebook().length() == 0) {
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1f);
        }
        if (clientProfile.getClient().getInstagram().length() == 0) {
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1f);
        }

        // Converted to seconds before taking the start of the day. The filter below compares
        // appointment timestamps against that start value.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        long startOfDayTimestamp = Utils.getStartOfDayFromTimestamp(currentTimestamp);

        mAppointments.sort(new Comparator<Appointment>() {
            @Override
            public int compare(Appointment lhs, Appointment rhs) {
                return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }
        });

        StringBuilder mAppointmentsAnyNotTodayBuilder = new StringBuilder();
        for (int i = 0; i < mAppointments.size(); i++) {
            // The test is strictly greater than the start of today, so earlier hours of today stay
            // in the list. Only entries at or before midnight are dropped. With a start of
            // 1700000000, a timestamp of 1700000000 is left out and 1700003600 is kept.
            if (mAppointments.get(i).getTimestamp() > startOfDayTimestamp) {
                mAppointmentsAnyNotTodayBuilder.append(Utils.getDateFromTimestamp(mAppointments.get(i).getTimestamp()));
                mAppointmentsAnyNotTodayBuilder.append(" ");
                mAppointmentsAnyNotTodayBuilder.append(context.getString(R.string.on));
                mAppointmentsAnyNotTodayBuilder.append(" ");
                mAppointmentsAnyNotTodayBuilder.append(mAppointments.get(i).getTime());
                // Each line reads "<date> <on-string> <time>" and ends in a newline, so the text
                // ends with a trailing newline.
                mAppointmentsAnyNotTodayBuilder.append("\n");
            }
        }
        // Empty when no appointment passes the filter. Every button then shows the "no
        // appointments in future" toast instead of opening an app.
        final String mAppointmentsAnyNotToday = mAppointmentsAnyNotTodayBuilder.toString();

        // A header line followed by the appointment lines, reused unchanged by every channel.
        final String remind = context.getString(R.string.remind_you_about_all_your_appointments) + "\n" +
                mAppointmentsAnyNotToday;

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: the timestamp is only updated when the tap is accepted.
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    Utils.startViber(finalClientProfile.getClient().getPhoneNumber(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    // Telegram receives both the phone number and the Telegram handle; every other
                    // channel receives only one of them.
                    Utils.startTelegram(finalClientProfile.getClient().getPhoneNumber(),finalClientProfile.getClient().getTelegram(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    Utils.startFacebook(finalClientProfile.getClient().getFacebook(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    Utils.startInstagram(finalClientProfile.getClient().getInstagram(), remind, context);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    sendWhatsAppRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), remind);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageFilterViewSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (mAppointmentsAnyNotToday.length() > 0) {
                    sendSMSRemindAppointments(finalClientProfile.getClient().getPhoneNumber(), remind);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_appointments_in_future), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(view);
        alertDialogAnyRemind = builder.create();
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    /**
     * The phone number and message are appended to the URL as they are. A stored preference picks
     * WhatsApp Business or regular WhatsApp. When the chosen app is reported as installed, the
     * intent is started directly without the fallback chain.
     */
    private void sendWhatsAppRemindAppointments(String phoneNumber, String message) {
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + message;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        // Preference true means WhatsApp Business. A missing key defaults to false, which means
        // regular WhatsApp.
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }

        // An empty number only shows a toast; no activity is started.
        if (phoneNumber.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // The package check reported the app missing, so the pinned package is still
                    // tried first. Only if that throws does the chain move on.
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            // Retries with an empty package string, then with null (no package
                            // restriction), so any app that handles the URL can open it. The toast
                            // appears only when all three attempts throw.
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
                        } catch (Exception ex) {
                            try {
                                i.setPackage(null);
                                context.startActivity(i);
                            } catch (Exception exc) {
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
     * The number goes into an sms: URI and the text into the "sms_body" extra. The intent is built
     * before the check but only started when a number exists.
     */
    private void sendSMSRemindAppointments(String phoneNumber, String message) {
        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        sms.putExtra("sms_body", message);
        if (phoneNumber.length() > 0) {
            context.startActivity(sms);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a pager of photos at currentItem. Tapping a page opens that single photo full screen,
     * loaded from Firebase Storage under "note-photo/" (%2F is the encoded slash).
     */
    private void startAlertPhoto(int currentItem, List<Photo> finalPhotoList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        final ViewPager2 viewPagerPhoto = view.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(finalPhotoList);
        viewPagerPhoto.setAdapter(photoViewPagerAdapter);

        // Two offscreen pages plus disabled clipping let neighbouring photos show at the sides of
        // the current one.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // ViewPager2 holds its pages in an inner RecyclerView at child index 0. Overscroll is
        // turned off on that view, because the pager itself does not expose it.
        RecyclerView recyclerView = (RecyclerView) viewPagerPhoto.getChildAt(0);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer transformerImages = new CompositePageTransformer();
        // The margin is given in pixels, so the visible gap between pages varies with screen
        // density.
        transformerImages.addTransformer(new MarginPageTransformer(30));
        transformerImages.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // Vertical scale is 1.0 at position 0, 0.9 at ±0.5 and 0.8 at ±1. It keeps
                // shrinking further out, for example 0.6 at ±2.
                float s = 0.8f + (1 - Math.abs(position)) * 0.2f;
                page.setScaleY(s);
            }
        });
        viewPagerPhoto.setPageTransformer(transformerImages);

        // Set after the adapter so the index refers to loaded pages. false jumps straight there
        // without scrolling through the pages in between.
        viewPagerPhoto.setCurrentItem(currentItem, false);

        builder.setView(view);
        alertDialogPhoto = builder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoName) {
                new StfalconImageViewer.Builder<>(getContext(),
                        Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_STORAGE_BUCKET/o/note-photo%2F" + photoName),
                        new ImageLoader<String>() {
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


    /**
     * Runs only when timeError is false and the master is authenticated, has an active
     * subscription of type 2 and has reminders on. No call is made when the reminder moment is not
     * after System.currentTimeMillis(). When no document exists for the date, the only effect is a
     * log line; nothing is created here.
     */
    private void changeMasterReminder(String time, final String date, long timestamp, final int noteId) {
        if (!timeError) {
            if (mMasterModel.isAuth() && mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2 && mMasterModel.isReminders()) {
                long addToTimestampSeconds = Utils.getRemindersTimestampOld(time, timestamp, mMasterModel.getRemindersTime());
                long currentTimestamp = System.currentTimeMillis();
                if (currentTimestamp < addToTimestampSeconds) {
                    CollectionReference collectionReferenceMastersReminders = firebaseFirestore.collection("masters-reminders");
                    Query queryMastersReminders;
                    queryMastersReminders = collectionReferenceMastersReminders.whereEqualTo("masterId", mMasterModel.getId())
                            .whereEqualTo("date", date)
                            .limit(1);
                    queryMastersReminders.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (!task.getResult().isEmpty()) {
                                    Log.d("FS", "queryMasterReminder task.getResult() not empty, update reminder");
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        final FirestoreMasterReminder firestoreMasterReminderResult = document.toObject(FirestoreMasterReminder.class);
                                        // Documents whose mapped id is null are skipped.
                                        if (firestoreMasterReminderResult.getId() != null) {
                                            boolean needUpdate = false;
                                            // This check uses the query snapshot. The transaction
                                            // below re-reads the document, so the edit is applied
                                            // to its current contents.
                                            for (int j = 0; j < firestoreMasterReminderResult.getNotes().size(); j++) {
                                                if (firestoreMasterReminderResult.getNotes().get(j).getNoteId() == noteId) {
                                                    needUpdate = true;
                                                }
                                            }
                                            if (needUpdate) {
                                                final DocumentReference documentReferenceMasterReminder = firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminderResult.getId());
                                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                                    @Override
                                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                                        DocumentSnapshot documentSnapshotMasterReminder = transaction.get(documentReferenceMasterReminder);
                                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                                        if (firestoreMasterReminder != null) {
                                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();
                                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                                if (firestoreReminderNotes.get(i).getNoteId() == noteId) {
                                                                    // Every entry carrying this noteId gets the new
                                                                    // time, duplicates included.
                                                                    firestoreReminderNotes.get(i).setTime(time);
                                                                }
                                                            }
                                                            List<String> appointmentsSortListForUpload = new ArrayList<>();
                                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                                appointmentsSortListForUpload.add(firestoreReminderNotes.get(i).getTime());
                                                            }
                                                            // Times are sorted as strings, ignoring case. The
                                                            // first entry is only the earliest when all times
                                                            // share a zero-padded format: "09:30" sorts before
                                                            // "10:00", but "9:30" sorts after it.
                                                            appointmentsSortListForUpload.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String lhs, String rhs) {
                                                                    return lhs.compareToIgnoreCase(rhs);
                                                                }
                                                            });
                                                            // The earliest note time becomes the document's
                                                            // time, and the reminder timestamp is derived from
                                                            // it.
                                                            String firestoreReminderTime = appointmentsSortListForUpload.get(0);
                                                            // Uses the timestamp parameter, not the field of the
                                                            // same name.
                                                            long firestoreReminderTimestamp = Utils.getFirestoreRemindersTimestampOld(firestoreReminderTime, timestamp, mMasterModel.getRemindersTime());
                                                            // notes, time and timestamp are written in one
                                                            // update so they never disagree. A failed
                                                            // transaction is only logged.
                                                            transaction.update(documentReferenceMasterReminder,
                                                                    "notes",
                                                                    firestoreReminderNotes,
                                                                    "time",
                                                                    firestoreReminderTime,
                                                                    "timestamp",
                                                                    firestoreReminderTimestamp);
                                                        }
                                                        return null;
                                                    }
                                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Log.d("FS", "transaction update timestamp onSuccess");
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.d("FS", "transaction update timestamp onFailure");
                                                    }
                                                });
                                            }

                                        }
                                    }
                                } else {
                                    Log.d("FS", "queryMasterReminder task.getResult() is empty, create new reminder");
                                }
                            } else {
                                Log.d("FS", "queryMasterReminder task not successful");
                            }
                        }
                    });
                } else {
                    Log.d("FS", "to late for remind");
                }
            }
        }
    }

    /**
     * Unlike changeMasterReminder, this needs only authentication and subscription type 2, so it
     * still runs with reminders off or the subscription inactive. It works on the date, noteId,
     * savedTime and timestamp fields.
     */
    private void removeMasterReminder() {
        if (mMasterModel.isAuth() && mMasterModel.getSubsType() == 2) {
            FirestoreReminderNote firestoreReminderNote = new FirestoreReminderNote(noteId, savedTime);
            CollectionReference collectionReferenceMastersReminders = firebaseFirestore.collection("masters-reminders");
            Query queryMastersReminders;
            queryMastersReminders = collectionReferenceMastersReminders
                    .whereEqualTo("masterId", mMasterModel.getId())
                    .whereEqualTo("date", date)
                    .whereArrayContains("notes", firestoreReminderNote)
                    .limit(1);
            queryMastersReminders.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful() && !task.getResult().isEmpty()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            final FirestoreMasterReminder firestoreMasterReminderResult = document.toObject(FirestoreMasterReminder.class);
                            if (firestoreMasterReminderResult.getId() != null) {
                                final DocumentReference documentReferenceMasterReminder = firebaseFirestore.collection("masters-reminders").document(firestoreMasterReminderResult.getId());
                                firebaseFirestore.runTransaction(new Transaction.Function<Void>() {
                                    @Override
                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                        DocumentSnapshot documentSnapshotMasterReminder = transaction.get(documentReferenceMasterReminder);
                                        FirestoreMasterReminder firestoreMasterReminder = documentSnapshotMasterReminder.toObject(FirestoreMasterReminder.class);

                                        if (firestoreMasterReminder != null) {
                                            List<FirestoreReminderNote> firestoreReminderNotes = firestoreMasterReminder.getNotes();

                                            for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                if (firestoreReminderNotes.get(i).getNoteId() == noteId)
                                                    firestoreReminderNotes.remove(firestoreReminderNotes.get(i));
                                            }

                                            // When no note is left, the whole document is deleted
                                            // rather than kept with an empty list. This branch
                                            // also ensures get(0) below has an entry.
                                            if (firestoreReminderNotes.size() > 0) {
                                                List<String> appointmentsSortListForUpload = new ArrayList<>();
                                                for (int i = 0; i < firestoreReminderNotes.size(); i++) {
                                                    appointmentsSortListForUpload.add(firestoreReminderNotes.get(i).getTime());
                                                }
                                                appointmentsSortListForUpload.sort(new Comparator<String>() {
                                                    @Override
                                                    public int compare(String lhs, String rhs) {
                                                        return lhs.compareToIgnoreCase(rhs);
                                                    }
                                                });
                                                String firestoreReminderTime = appointmentsSortListForUpload.get(0);
                                                // Unlike changeMasterReminder, this uses the
                                                // timestamp field of the fragment.
                                                long firestoreReminderTimestamp = Utils.getFirestoreRemindersTimestampOld(firestoreReminderTime, timestamp, mMasterModel.getRemindersTime());
                                                transaction.update(documentReferenceMasterReminder,
                                                        "notes",
                                                        firestoreReminderNotes,
                                                        "time",
                                                        firestoreReminderTime,
                                                        "timestamp",
                                                        firestoreReminderTimestamp);
                                            } else {
                                                transaction.delete(documentReferenceMasterReminder);
                                            }
                                        }

                                        return null;
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d("FS", "transaction update timestamp onSuccess");
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("FS", "transaction update timestamp onFailure");
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

}
