package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.shared.NotesModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.schedule.PersonalEventColorAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonCommentAdapter;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedSaloonMastersEntity;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Hosts three auxiliary dialogs: client comment history, a photo pager, and a personal-event color
 * picker. State shared between them lives in the fields below.
 */
public class NoteEmptyDialogFragment extends DialogFragment {
    private long timeButtonClick = 0;
    private MasterModel mMasterModel;
    private List<Comment> comments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private AlertDialog alertDialogCommentHistory, alertDialogPhoto;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;
    private Context context;
    private SaloonCommentAdapter saloonCommentAdapter;
    private FirebaseFirestore firebaseFirestore;
    private List<SaloonComment> saloonComments = new ArrayList<>();
    private SaloonMastersModel mSaloonMastersModel;
    private SharedPreferences sharedPreferencesMaster;
    /**
     * Firestore reads counted for the current history load. It is added onto the
     * "sp_master_last_stat_reads" preference.
     */
    private int reads = 0;
    private NotesModel mNotesModel;
    private AppCompatButton appCompatButtonOk;
    private TextView textViewPersonalEvent;
    private int selectedClientId = 0;
    private AlertDialog alertDialogPersonalEvent;
    private PersonalEventColorAdapter personalEventColorAdapter;
    /**
     * personalEvent is stored shifted by one. 0 means no event, and n selects color index n - 1.
     * For example, 3 marks colors.get(2).
     */
    private int personalEvent = 0;

    private void startAlertCommentHistory(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);

        RecyclerView recyclerViewCommentHistory = view.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton buttonOk = view.findViewById(R.id.appCompatButtonOk);

        // Source of the history depends on the master. Migrated with a non-empty saloon id uses
        // saloon notes from Firestore and cache. Migrated without a saloon uses mNotesModel. Not
        // migrated uses SQLite. With no master model the list gets no adapter at all.
        if (mMasterModel != null){
            if (mMasterModel.isDbMigrated()){
                if (mMasterModel.getSaloonId() != null){
                    if (mMasterModel.getSaloonId().length() > 0) {
                        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                        saloonCommentAdapter = new SaloonCommentAdapter(new ArrayList<SaloonComment>());
                        recyclerViewCommentHistory.setAdapter(saloonCommentAdapter);

                        // Fewer cached month-note entries than saloon masters means some masters'
                        // notes were never loaded. Only those are fetched, and the dialog opens at
                        // once with an empty list that the callback fills later.
                        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()){
                            //находим каких мастеров нет в списке mSaloonMastersEntityModel.getMonthNotes() и загружаем их из FS
                            List<String> masterIdList = new ArrayList<>();
                            // Collect the ids of saloon masters that have no entry yet in the
                            // cached month notes.
                            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++){
                                boolean isAdded = false;
                                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++){
                                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())){
                                        isAdded = true;
                                    }
                                }
                                if (!isAdded){
                                    masterIdList.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                                }
                            }

                            // The field is reset on every opening, so reads counted from an
                            // earlier opening are not saved again.
                            reads = 1; //считаем первое чтение в запросе

                            firebaseFirestore.collectionGroup("notes")
                                    .whereIn("masterId", masterIdList)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()){
                                                // An empty result goes to the same toast as a failed
                                                // task. In that case nothing is cached and no stats
                                                // are written.
                                                if (!task.getResult().isEmpty()) {

                                                    List<SaloonMasterNotes> monthNotes = new ArrayList<>();
                                                    List<MonthNotesMigrated> notesList = new ArrayList<>();
                                                    // This local reads shadows the field, so only the
                                                    // per-master count is tallied here. The field is
                                                    // reached through NoteEmptyDialogFragment.this.reads
                                                    // further down.
                                                    int reads = 0;

                                                    for (QueryDocumentSnapshot document : task.getResult()){
                                                        MonthNotesMigrated monthNotesMigrated = document.toObject(MonthNotesMigrated.class);

                                                        // Documents lacking masterId or notes are dropped
                                                        // here. This guarantees the equals() call in the
                                                        // grouping loop below never runs on a null masterId.
                                                        if (monthNotesMigrated.getMasterId() != null){
                                                            if (monthNotesMigrated.getNotes() != null){
                                                                notesList.add(monthNotesMigrated);
                                                            }
                                                        }
                                                    }

                                                    for (int i = 0; i < masterIdList.size(); i++){
                                                        // If no saloon master matches the id, the name stays
                                                        // an empty string. If several match, the last one
                                                        // wins.
                                                        String masterName = "";

                                                        for (int j = 0; j < mSaloonMastersModel.getSaloonMasters().size(); j++){
                                                            if (mSaloonMastersModel.getSaloonMasters().get(j).getId().equals(masterIdList.get(i))){
                                                                masterName = mSaloonMastersModel.getSaloonMasters().get(j).getName();
                                                            }
                                                        }

                                                        List<MonthNotesMigrated> masterNotes = new ArrayList<>();

                                                        for (int j = 0; j < notesList.size(); j++){
                                                            if (notesList.get(j).getMasterId().equals(masterIdList.get(i))){
                                                                masterNotes.add(notesList.get(j));
                                                            }
                                                        }
                                                        // Every requested master gets an entry, even one
                                                        // with no notes and an empty name. That brings the
                                                        // cached list up to the saloon master count, so the
                                                        // next opening skips the query as long as the lists
                                                        // are not changed elsewhere.
                                                        monthNotes.add(new SaloonMasterNotes(masterIdList.get(i), masterName, masterNotes));

                                                        // One read is counted per requested master, not per
                                                        // returned document.
                                                        reads++;
                                                    }
                                                    // The fetched groups are appended to the list the
                                                    // model already holds and set back on it. After that
                                                    // the whole model is saved through
                                                    // sharedSaloonMastersEntity.
                                                    List<SaloonMasterNotes> monthNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                                    monthNotesList.addAll(monthNotes);
                                                    mSaloonMastersEntityModel.setMonthNotes(monthNotesList);

                                                    //сохраняем изменения в локад
                                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                                    //записываем в статистику
                                                    NoteEmptyDialogFragment.this.reads += reads;
                                                    int reads_ = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                                    // The stored stat is a running total: the value
                                                    // already saved plus this query's reads. For
                                                    // example, a saved 40 with 1 + 3 reads gives 44.
                                                    sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", (NoteEmptyDialogFragment.this.reads + reads_)).apply();

                                                    //обновляем список
                                                    saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                                                    saloonCommentAdapter.setComments(saloonComments);
                                                } else {
                                                    if (task.getException() != null){
                                                        Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                    }
                                                    Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                if (task.getException() != null){
                                                    Log.d("FS", "load notes error: " + task.getException().getMessage());
                                                }
                                                Toast.makeText(context, context.getString(R.string.toast_error_occurred), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            saloonComments = MigratedHelper.getSaloonCommentsHistory(selectedClientId, mMasterModel.getId(), mSaloonMastersEntityModel.getMonthNotes());
                            saloonCommentAdapter.setComments(saloonComments);
                        }
                    } else {
                        // A migrated master without a saloon reads history from its own month
                        // notes, with no network call.
                        comments = MigratedHelper.getCommentsHistory(selectedClientId, mNotesModel.getMonthNotesMigrated());
                        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                        commentAdapter = new CommentAdapter(comments);
                        recyclerViewCommentHistory.setAdapter(commentAdapter);
                    }

                } else {
                    comments = MigratedHelper.getCommentsHistory(selectedClientId, mNotesModel.getMonthNotesMigrated());
                    recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    commentAdapter = new CommentAdapter(comments);
                    recyclerViewCommentHistory.setAdapter(commentAdapter);
                }
            } else {
                comments = SQLiteHelper.getInstance(context).getCommentsHistory(selectedClientId);
                recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                commentAdapter = new CommentAdapter(comments);
                recyclerViewCommentHistory.setAdapter(commentAdapter);
            }
        }

        // The dialog is built and shown before the Firestore callback runs. The callback only
        // refreshes saloonCommentAdapter, so the adapter must already be attached to the list at
        // this point.
        builder.setView(view);
        alertDialogCommentHistory = builder.create();
        //убираем стандартные стили диалога
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 200 ms guard drops repeated taps. timeButtonClick is one field shared by
                // every button in this fragment, so a tap on any guarded control within 200 ms of
                // another is ignored too.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogCommentHistory.dismiss();
            }
        });
    }

    private void startAlertPhoto(int position, List<Photo> photos){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPagerPhoto = view.findViewById(R.id.viewPagerPhoto);

        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(photos);
        viewPagerPhoto.setAdapter(photoViewPagerAdapter);
        // Keeping two pages off screen and turning off clipping lets the neighbouring photos stay
        // visible beside the current one while they are scaled down.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // The first child of ViewPager2 is its internal RecyclerView. That is where the overscroll
        // glow has to be turned off.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // r is 1 for the centred page and shrinks with distance, so height scales from 1.0
                // down. Position 0 gives 1.0, ±0.5 gives 0.9, ±1 gives 0.8, and ±2 gives 0.6.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.8f + r * 0.2f);
            }
        });

        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        // false jumps straight to the tapped photo instead of animating through the pages before
        // it.
        viewPagerPhoto.setCurrentItem(position, false);

        builder.setView(view);
        alertDialogPhoto = builder.create();
        //убираем стандартные стили диалога
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        photoViewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoName) {

                // Only the tapped photo opens in the full-screen viewer, as a single-item list,
                // not the whole pager.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoName), new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
    }

    private void startAlertDialogPersonalEvent(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_personal_event, null);

        RecyclerView recyclerViewPersonalEventColors = view.findViewById(R.id.recyclerViewPersonalEventColors);
        TextView textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        recyclerViewPersonalEventColors.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerViewPersonalEventColors.setLayoutManager(flexboxLayoutManager);
        recyclerViewPersonalEventColors.setNestedScrollingEnabled(false);

        List<Integer> colors = Utils.getAppColorList();

        personalEventColorAdapter = new PersonalEventColorAdapter(colors);
        personalEventColorAdapter.setColors(colors);
        // Convert the 1-based personalEvent back to the adapter's 0-based index. At 0, nothing is
        // preselected.
        if (personalEvent > 0){
            personalEventColorAdapter.setSelectedColor(personalEvent - 1);
        }
        recyclerViewPersonalEventColors.setAdapter(personalEventColorAdapter);

        builder.setView(view);
        alertDialogPersonalEvent = builder.create();
        //убираем стандартные стили диалога
        Objects.requireNonNull(alertDialogPersonalEvent.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPersonalEvent.show();

        personalEventColorAdapter.setOnPersonalEventColorClickListener(new PersonalEventColorAdapter.OnPersonalEventColorClickListener() {
            @Override
            public void onPersonalEventColorClick(int position) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Store position + 1 so that 0 keeps meaning "no event". The choice takes effect
                // in the field right away, even if the dialog is later closed without OK.
                personalEvent = position + 1;
                personalEventColorAdapter.setSelectedColor(position);
            }
        });

        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                personalEvent = 0;
                // -1 clears the highlight in the adapter, matching personalEvent = 0.
                personalEventColorAdapter.setSelectedColor(-1);
            }
        });

        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200){
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogPersonalEvent.dismiss();

                // The label colour changes only when OK is pressed. It uses the same 1-based
                // shift: personalEvent 1 maps to text color index 0.
                if (personalEvent > 0){
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, Utils.getPersonalEventTextColor(personalEvent - 1)));
                } else {
                    textViewPersonalEvent.setTextColor(ContextCompat.getColor(context, R.color.switchThumbUnchecked));
                }
            }
        });
    }
}
