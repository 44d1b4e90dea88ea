package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMaster;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Dialog showing a salon client's note details, with helpers for photo viewing, personal event
 * colour choice, comment history across all salon masters, and SMS or WhatsApp reminders. Every
 * button handler shares timeButtonClick, so a tap on any of them within 200 ms of another accepted
 * tap is ignored.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private TextView textViewPersonalEvent;

    private List<SaloonComment> comments = new ArrayList<>();

    private PersonalEventColorAdapter personalEventColorAdapter;
    private SaloonCommentAdapter commentAdapter;

    private FirebaseFirestore firebaseFirestore;

    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private AppCompatButton appCompatButtonOk;

    private AlertDialog alertDialogPersonalEvent;
    private AlertDialog alertDialogCommentHistory;
    private AlertDialog alertDialogPhoto;

    private SharedPreferences sharedPreferencesSMSRemindersTemplate;
    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesMaster;

    private String selectedTime = "";
    private String noteDateRemindSMS = "";
    private String noteDateRemindWhatsApp = "";
    private String phoneNumberRemind = "";
    private String clientMasterId = "";

    private int clientId = 0;
    /**
     * One-based index into Utils.getAppColorList(); 0 means no personal event. Adapter position 2
     * is stored as 3, and 3 - 1 = 2 is passed back to the adapter and to
     * getPersonalEventTextColor.
     */
    private int personalEvent = 0;
    /**
     * Firestore read counter for the comment history load: 1 for the query itself, plus one per
     * returned document.
     */
    private int reads = 0;

    private long timeButtonClick = 0L;

    private Context context;

    private void startAlertPhoto(int position, List<Photo> photos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        ViewPager2 vpAdapter = view.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        vpAdapter.setAdapter(photoViewPagerAdapter);
        // Keeps neighbouring pages laid out, and clipping is turned off so their edges show beside
        // the current photo.
        vpAdapter.setOffscreenPageLimit(2);
        vpAdapter.setClipToPadding(false);
        vpAdapter.setClipChildren(false);
        // The first child of ViewPager2 is its internal RecyclerView; this removes its overscroll
        // glow.
        vpAdapter.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer((view1, position1) -> {
            // Scales page height with distance from the centre. Position 0 gives 1.0, ±0.5 gives
            // 0.9, and ±1 gives 0.8.
            float r = 1.0f - Math.abs(position1);
            view1.setScaleY(r * 0.2f + 0.8f);
        });

        vpAdapter.setPageTransformer(compositePageTransformer);
        // Jumps straight to the tapped photo without scrolling through the earlier ones.
        vpAdapter.setCurrentItem(position, false);
        builder.setView(view);
        alertDialogPhoto = builder.create();
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();
        // A tap on a page opens a full-screen viewer for that single photo, loaded by its key
        // through Picasso.
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(key -> new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + key), new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String image) {
                Picasso.get().load(image).into(imageView);
            }
        }).withHiddenStatusBar(false).show());
    }

    private void startAlertDialogPersonalEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);
        RecyclerView recyclerViewEventColor = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewEventColor.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewEventColor.setLayoutManager(flexboxLayoutManager);
        recyclerViewEventColor.setNestedScrollingEnabled(false);
        List<Integer> personalEventColorList = Utils.getAppColorList();
        personalEventColorAdapter = new PersonalEventColorAdapter(personalEventColorList);
        personalEventColorAdapter.setColors(personalEventColorList);
        // Restores the previously chosen colour when the dialog is reopened.
        if (personalEvent > 0) {
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewEventColor.setAdapter(personalEventColorAdapter);
        builder.setView(view);
        alertDialogPersonalEvent = builder.create();
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(position -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            // Changes personalEvent right away. Closing the dialog without OK keeps the new value
            // but leaves the text colour unchanged.
            personalEvent = position + 1;
            personalEventColorAdapter.setSelectedColor(position);
        });

        textViewCancelChoose.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            personalEvent = 0;
            // -1 clears the highlight in the adapter. The dialog stays open until OK is pressed.
            personalEventColorAdapter.setSelectedColor(-1);
        });

        appCompatButtonOk.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogPersonalEvent.dismiss();
            if (personalEvent > 0) {
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
            } else {
                textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
            }
        });
    }

    private void startAlertCommentHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);
        RecyclerView recyclerViewCommentHistory = view.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentAdapter = new SaloonCommentAdapter(new ArrayList<>());
        // The adapter starts empty. On the uncached path it is filled only when the query
        // completes, which may be after the dialog is already showing.
        recyclerViewCommentHistory.setAdapter(commentAdapter);
        // Load notes of masters that are not cached yet, otherwise build history from the cache
        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            List<String> notLoadedMastersId = new ArrayList<>();
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean itemExist = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        itemExist = true;
                    }
                }
                if (!itemExist) {
                    notLoadedMastersId.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }
            // The query costs one read even when it returns nothing. With 5 returned documents, 1
            // + 5 = 6 is added to the stored total.
            reads = 1;
            firebaseFirestore.collectionGroup("notes").whereIn("masterId", notLoadedMastersId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if (!task.getResult().isEmpty()) {
                            List<SaloonMasterNotes> saloonMasterNotes = new ArrayList<>();
                            List<MonthNotesMigrated> getAllNotes = new ArrayList<>();
                            int taskSize = 0;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                MonthNotesMigrated monthNotesMigrated = document.toObject(MonthNotesMigrated.class);
                                if (monthNotesMigrated.getMasterId() != null && monthNotesMigrated.getNotes() != null) {
                                    getAllNotes.add(monthNotesMigrated);
                                }
                                // Documents skipped for a null masterId or notes are still
                                // counted, because they were still read.
                                taskSize++;
                            }
                            for (int i = 0; i < notLoadedMastersId.size(); i++) {
                                String masterName = "";
                                for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++) {
                                    if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(notLoadedMastersId.get(i))) {
                                        masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                    }
                                }
                                List<MonthNotesMigrated> notesList = new ArrayList<>();
                                for (int k = 0; k < getAllNotes.size(); k++) {
                                    if (getAllNotes.get(k).getMasterId().equals(notLoadedMastersId.get(i))) {
                                        notesList.add(getAllNotes.get(k));
                                    }
                                }
                                // Every queried master gets an entry, even with an empty
                                // notesList, so the size check above passes next time and the
                                // query is not repeated. masterName stays "" if the id is not
                                // found among the masters.
                                saloonMasterNotes.add(new SaloonMasterNotes(notLoadedMastersId.get(i), masterName, notesList));
                            }
                            List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                            // Appends to the list returned by the model, then stores the model in
                            // the shared holder so later dialogs reuse the cached notes.
                            monthNotesList.addAll(saloonMasterNotes);
                            mSaloonMastersEntityModel.setMonthNotes(monthNotesList);
                            sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);
                            reads = reads + taskSize;
                            int currentStat = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                            sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", currentStat + reads).apply();
                            comments = MigratedHelper.getSaloonCommentsHistory(clientId, clientMasterId, mSaloonMastersEntityModel.getMonthNotes());
                            commentAdapter.setComments(comments);
                        } else {
                            if (task.getException() != null) {
                                Log.d("FS", "load notes error: " + task.getException().getMessage());
                            }
                            Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (task.getException() != null) {
                            Log.d("FS", "load notes error: " + task.getException().getMessage());
                        }
                        Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // All masters are cached, so history is built without any Firestore reads.
            comments = MigratedHelper.getSaloonCommentsHistory(clientId, clientMasterId, mSaloonMastersEntityModel.getMonthNotes());
            commentAdapter.setComments(comments);
        }
        builder.setView(view);
        alertDialogCommentHistory = builder.create();
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();
        appCompatButtonOk.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - timeButtonClick) < 200L) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogCommentHistory.dismiss();
        });
    }

    private void sendWhatsAppRemind() {
        // Message is template part 1, date, part 2, time and part 3, joined by spaces. Parts 1 and
        // 2 fall back to string resources, and part 3 falls back to "", which leaves a trailing
        // space.
        String text = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1)) + " " + noteDateRemindWhatsApp + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2)) + " " + selectedTime + " " + sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        // The text is URI-encoded so spaces and punctuation survive inside the query parameter.
        // The phone number is inserted as is.
        String url = "https://api.whatsapp.com/send?phone=" + phoneNumberRemind + "&text=" + Uri.encode(text);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The preference chooses between WhatsApp Business (true) and regular WhatsApp (false, the
        // default).
        if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
            i.setPackage("com.whatsapp.w4b");
        } else {
            i.setPackage("com.whatsapp");
        }
        // Without a phone number nothing is launched, only a toast is shown.
        if (phoneNumberRemind.length() > 0) {
            if (sharedPreferencesWhatsAppRemindersTemplate.getBoolean("sp_whatsapp_reminders_template_version", false)) {
                if (Utils.isAppInstalled("com.whatsapp.w4b", context)) {
                    context.startActivity(i);
                } else {
                    // If the app check fails, the launch is still tried: first with the chosen
                    // package, then with the package set to "", then with no package so any
                    // handler of the https link can open it. The toast appears only after all
                    // three throw.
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
                            } catch (Exception e1) {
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
                            } catch (Exception e1) {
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

    private void sendSMSRemind() {
        // Uri.fromParts encodes the number as the scheme-specific part, so the SMS app receives it
        // as the recipient.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumberRemind, null));
        // Same template layout as WhatsApp, but with the SMS templates and the SMS-formatted date.
        smsIntent.putExtra("sms_body", sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_1", context.getString(R.string.sms_reminders_template_1)) + " " + noteDateRemindSMS + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_2", context.getString(R.string.sms_reminders_template_2)) + " " + selectedTime + " " + sharedPreferencesSMSRemindersTemplate.getString("sp_sms_reminders_template_3", ""));
        if (phoneNumberRemind.length() > 0) {
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

}
