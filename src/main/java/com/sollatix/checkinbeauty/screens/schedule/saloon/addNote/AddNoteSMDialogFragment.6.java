package com.sollatix.checkinbeauty.screens.schedule.saloon.addNote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;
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
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersModel;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.screens.clients.appointments.PhotoViewPagerAdapter;
import com.sollatix.checkinbeauty.screens.schedule.AddServicesAdapter;
import com.sollatix.checkinbeauty.screens.schedule.SelectedServiceAdapter;
import com.sollatix.checkinbeauty.screens.schedule.saloon.SaloonClientToNoteAdapter;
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
 * Holds the form state for a saloon note: the selected client, the selected services, the online
 * flag and the finance values. The dialogs opened from here write back into these fields.
 */
public class AddNoteSMDialogFragment extends DialogFragment {

    private boolean onlineCreate = false;
    private boolean createNewService = false;
    private long timeButtonClick = 0;
    private int income = 0, tips = 0, expenses = 0, selectedClientId = 0, reads = 0;

    private String clientFirestoreId = "";
    private String selectedClientName = "";
    private String selectedClientMasterId = "";
    private String selectedClientMasterName = "";

    private Context context;
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesFinance;

    private View view;
    private AppCompatEditText appCompatEditTextName,
            appCompatEditTextPhoneNumber,
            appCompatEditTextClientComment,
            appCompatEditTextNoteComment,
            appCompatEditTextService;

    private TextView textViewAddFinance,
            textViewPersonalEvent,
            textViewNameDescription,
            textViewPhoneNumberDescription,
            textViewServiceDescription;

    private ImageFilterView imageFilterViewAddFromClients, imageFilterViewRemoveName;

    private ConstraintLayout constraintLayoutClient;

    private RelativeLayout relativeLayoutService,
            relativeLayoutNoteComment;

    private RecyclerView recyclerViewSelectedServices,
            recyclerViewClients,
            recyclerViewServices;

    private AppCompatButton appCompatButtonOk;

    private ImageFilterView imageFilterViewOnline;

    private LinearLayoutCompat linearLayoutCompatServiceTime;

    private SaloonMastersModel mSaloonMastersModel;
    private SaloonMastersEntityModel mSaloonMastersEntityModel;
    private SharedSaloonMastersEntity sharedSaloonMastersEntity;

    private SelectedServiceAdapter selectedServiceAdapter;
    private SaloonClientToNoteAdapter saloonClientToNoteAdapter;
    private SaloonCommentAdapter commentAdapter;
    private AddServicesAdapter addServicesAdapterEditText;

    private FirebaseFirestore firebaseFirestore;

    private List<Service> services = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private List<SaloonClientToNote> saloonClientsToNote = new ArrayList<>();
    private List<SaloonComment> comments = new ArrayList<>();
    private List<Integer> selectedServicesIds = new ArrayList<>();

    private AlertDialog alertDialogPhoto, alertDialogCommentHistory, alertDialogAddFinance;

    private void startAlertPhoto(int index, List<Photo> selectedPhotoList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_photo, null);

        ViewPager2 viewPagerPhoto = v.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter photoViewPagerAdapter = new PhotoViewPagerAdapter(selectedPhotoList);
        viewPagerPhoto.setAdapter(photoViewPagerAdapter);
        // Keeping two pages laid out on each side, with clipping turned off, lets the scaled
        // neighbours show at the edges past the 30 px margin.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        viewPagerPhoto.setClipChildren(false);
        // Child 0 of a ViewPager2 is its internal RecyclerView. Turning overscroll off there
        // removes the edge glow when swiping past the first or last photo.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // r is 1 for the centred page and 0 for a neighbour at position ±1, so scaleY is
                // 1.0 in the centre and 0.8 at the side. Halfway, at ±0.5, it is 0.9.
                float r = 1 - Math.abs(position);
                page.setScaleY(r * 0.2F + 0.8F);
            }
        });
        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        // This runs after the adapter is set so that index refers to a loaded page. Passing false
        // jumps straight to the tapped photo without a scroll animation.
        viewPagerPhoto.setCurrentItem(index, false);

        builder.setView(v);
        alertDialogPhoto = builder.create();
        // The layout supplies its own background, so the dialog window is made transparent.
        // getWindow() is checked so a missing window fails here.
        Objects.requireNonNull(alertDialogPhoto.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogPhoto.show();

        // The full-screen viewer gets a one-element list, so only the tapped photo opens there and
        // there is no paging.
        photoViewPagerAdapter.setOnPhotoViewPagerClickListener((photoPath) -> new StfalconImageViewer.Builder<>(getContext(),
                Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoPath),
                new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String url) {
                        Picasso.get().load(url).into(imageView);
                    }
                }).withHiddenStatusBar(false).show());
    }

    /**
     * This puts back the full client list and shows again the controls that the live search hides.
     */
    private void resetLiveSearch() {
        saloonClientToNoteAdapter.setClients(saloonClientsToNote);
        recyclerViewClients.setVisibility(View.GONE);
        appCompatButtonOk.setVisibility(View.VISIBLE);
        textViewPersonalEvent.setVisibility(View.VISIBLE);
        linearLayoutCompatServiceTime.setVisibility(View.VISIBLE);
    }

    /**
     * Only the name and phone text are cleared. The client comment keeps its text while it is
     * hidden.
     */
    private void hideEdit() {
        appCompatEditTextName.setText("");
        appCompatEditTextName.setVisibility(View.GONE);
        textViewNameDescription.setVisibility(View.GONE);
        appCompatEditTextPhoneNumber.setText("");
        appCompatEditTextPhoneNumber.setVisibility(View.GONE);
        textViewPhoneNumberDescription.setVisibility(View.GONE);
        appCompatEditTextClientComment.setVisibility(View.GONE);
        relativeLayoutNoteComment.setVisibility(View.GONE);
        imageFilterViewAddFromClients.setVisibility(View.GONE);
        imageFilterViewRemoveName.setVisibility(View.GONE);
    }

    /**
     * The keyboard is hidden and focus is cleared, and the service suggestions are hidden as well.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);
        appCompatEditTextName.clearFocus();
        appCompatEditTextPhoneNumber.clearFocus();
        appCompatEditTextClientComment.clearFocus();
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }

    /**
     * Client id 0 and empty strings mean no client is selected. Services and finance values are
     * cleared too, so they do not carry over to the next client chosen.
     */
    private void removeClient() {
        constraintLayoutClient.setVisibility(View.GONE);
        appCompatEditTextName.setVisibility(View.VISIBLE);
        imageFilterViewAddFromClients.setVisibility(View.VISIBLE);
        textViewAddFinance.setVisibility(View.GONE);
        appCompatEditTextNoteComment.setText("");
        relativeLayoutNoteComment.setVisibility(View.GONE);

        selectedClientId = 0;
        clientFirestoreId = "";
        selectedClientName = "";
        selectedClientMasterId = "";
        selectedClientMasterName = "";

        recyclerViewSelectedServices.setVisibility(View.GONE);
        selectedServices.clear();
        selectedServicesIds.clear();
        selectedServiceAdapter.clear();

        textViewNameDescription.setText(context.getString(R.string.will_be_created_empty_seat));
        textViewNameDescription.setVisibility(View.VISIBLE);
        relativeLayoutService.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.GONE);

        recyclerViewServices.setVisibility(View.GONE);
        appCompatEditTextService.setText("");
        createNewService = false;

        income = 0;
        tips = 0;
        expenses = 0;
    }

    /**
     * The description is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void resetAddServices() {
        createNewService = false;
        addServicesAdapterEditText.setServices(services);
        recyclerViewServices.setVisibility(View.GONE);
        textViewServiceDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * The flag is flipped first, so the icon and the toast show the new state.
     */
    private void changeOnlineState() {
        onlineCreate = !onlineCreate;
        if (onlineCreate) {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_online));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_on), Toast.LENGTH_SHORT).show();
        } else {
            imageFilterViewOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_note_offline));
            Toast.makeText(context, context.getString(R.string.toast_online_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new adapter is created each time the dialog opens, so it never shows the comments of an
     * earlier client.
     */
    private void startAlertCommentHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_comment_history, null);

        RecyclerView recyclerViewCommentHistory = v.findViewById(R.id.recyclerViewCommentHistory);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        recyclerViewCommentHistory.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentAdapter = new SaloonCommentAdapter(new ArrayList<>());
        recyclerViewCommentHistory.setAdapter(commentAdapter);

        // The fetch runs only when fewer masters are cached than exist. If the counts match, the
        // cache is used as is, even if its ids differ from the current masters.
        if (mSaloonMastersEntityModel.getMonthNotes().size() < mSaloonMastersModel.getSaloonMasters().size()) {
            // Masters whose notes are not cached yet are loaded from Firestore
            List<String> monthNotesFromFS = new ArrayList<>();

            // This collects the ids of the masters that have no cached entry. Only these are
            // queried.
            for (int i = 0; i < mSaloonMastersModel.getSaloonMasters().size(); i++) {
                boolean isExist = false;
                for (int j = 0; j < mSaloonMastersEntityModel.getMonthNotes().size(); j++) {
                    if (mSaloonMastersModel.getSaloonMasters().get(i).getId().equals(mSaloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    monthNotesFromFS.add(mSaloonMastersModel.getSaloonMasters().get(i).getId());
                }
            }

            // One read is counted for the query itself, and one more for each returned document.
            // For example, 3 documents give reads = 4, which is added to the stored total.
            reads = 1;
            firebaseFirestore
                    .collectionGroup("notes")
                    .whereIn("masterId", monthNotesFromFS)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (!task.getResult().isEmpty()) {
                                    List<SaloonMasterNotes> notesToMigrate = new ArrayList<>();
                                    List<MonthNotesMigrated> monthNotesList = new ArrayList<>();
                                    int stat = 0;

                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        MonthNotesMigrated monthNotes = document.toObject(MonthNotesMigrated.class);
                                        // Documents missing masterId or notes are left out of the
                                        // cache, but they still count as reads through stat.
                                        if (monthNotes.getMasterId() != null && monthNotes.getNotes() != null) {
                                            monthNotesList.add(monthNotes);
                                        }
                                        stat++;
                                    }

                                    // Every queried master gets an entry, even one with no
                                    // matching documents and an empty name. This way the count
                                    // check above sees that master as cached and does not query it
                                    // again.
                                    for (int j = 0; j < monthNotesFromFS.size(); j++) {
                                        String masterName = "";
                                        for (int k = 0; k < mSaloonMastersModel.getSaloonMasters().size(); k++) {
                                            if (mSaloonMastersModel.getSaloonMasters().get(k).getId().equals(monthNotesFromFS.get(j))) {
                                                masterName = mSaloonMastersModel.getSaloonMasters().get(k).getName();
                                            }
                                        }

                                        List<MonthNotesMigrated> saloonMasterNotesList = new ArrayList<>();
                                        for (int a = 0; a < monthNotesList.size(); a++) {
                                            if (monthNotesList.get(a).getMasterId().equals(monthNotesFromFS.get(j))) {
                                                saloonMasterNotesList.add(monthNotesList.get(a));
                                            }
                                        }

                                        notesToMigrate.add(new SaloonMasterNotes(monthNotesFromFS.get(j), masterName, saloonMasterNotesList));
                                    }

                                    // The fetched masters are appended to the existing cached
                                    // list. The merged model is then stored in the shared entity
                                    // so later openings can skip the query.
                                    List<SaloonMasterNotes> saloonMasterNotesList = mSaloonMastersEntityModel.getMonthNotes();
                                    saloonMasterNotesList.addAll(notesToMigrate);
                                    mSaloonMastersEntityModel.setMonthNotes(saloonMasterNotesList);
                                    sharedSaloonMastersEntity.setSaloonMastersEntityModel(mSaloonMastersEntityModel);

                                    reads = reads + stat;
                                    int lastMasterStatReads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
                                    sharedPreferencesMaster
                                            .edit()
                                            .putInt("sp_master_last_stat_reads", lastMasterStatReads + reads)
                                            .apply();

                                    // This runs in the callback after the dialog is already shown.
                                    // The history list stays empty until the query completes.
                                    comments = MigratedHelper.getSaloonCommentsHistory(selectedClientId,
                                            selectedClientMasterId,
                                            mSaloonMastersEntityModel.getMonthNotes());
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
            // Everything is cached, so the history is built synchronously before the dialog
            // appears.
            comments = MigratedHelper.getSaloonCommentsHistory(selectedClientId,
                    selectedClientMasterId, mSaloonMastersEntityModel.getMonthNotes());
            commentAdapter.setComments(comments);
        }

        builder.setView(v);
        alertDialogCommentHistory = builder.create();
        Objects.requireNonNull(alertDialogCommentHistory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogCommentHistory.show();

        appCompatButtonOk.setOnClickListener(view -> {
            // This ignores taps within 200 ms of the previous one. timeButtonClick is a field
            // shared by the buttons of every dialog in this fragment.
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();
            alertDialogCommentHistory.dismiss();
        });
    }

    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = v.findViewById(R.id.appCompatEditTextIncome),
                appCompatEditTextTips = v.findViewById(R.id.appCompatEditTextTips),
                appCompatEditTextExpenses = v.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = v.findViewById(R.id.textViewIncomeDescription);
        AppCompatButton appCompatButtonOk = v.findViewById(R.id.appCompatButtonOk);

        // Summing is on when the setting has never been stored. Only positive prices count. For
        // example, prices 500, 0 and 300 give an income of 800.
        boolean isSumIncomeFromServices = sharedPreferencesFinance
                .getBoolean("sp_finance_sum_income_from_services", true);
        if (isSumIncomeFromServices) {
            int sumIncome = 0;

            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0) {
                    sumIncome += selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }

            // When no service has a positive price, the income entered earlier is kept rather than
            // reset to 0.
            if (sumIncome > 0) this.income = sumIncome;
        }

        // A zero value appears as an empty field rather than "0".
        appCompatEditTextIncome.setText(income > 0 ? String.valueOf(income) : "");
        appCompatEditTextTips.setText(tips > 0 ? String.valueOf(tips) : "");
        appCompatEditTextExpenses.setText(expenses > 0 ? String.valueOf(expenses) : "");

        builder.setView(v);
        alertDialogAddFinance = builder.create();
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        appCompatButtonOk.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                return;
            }
            timeButtonClick = SystemClock.elapsedRealtime();

            // Values change only when OK is pressed. A blank or whitespace-only field sets the
            // value to 0. Closing the dialog any other way keeps the previous values.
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
        });
    }
}
