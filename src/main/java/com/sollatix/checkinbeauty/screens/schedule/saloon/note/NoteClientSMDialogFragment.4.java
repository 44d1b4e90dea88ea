package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreClient;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.squareup.picasso.Picasso;
import java.util.Objects;

/**
 * Dialog showing the client of a salon note. Each of clientDeleted and noteError hides the OK
 * button.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    private AlertDialog alertDialogConfirmRemoveClient;
    private SaloonNote saloonNote;

    private TextView textViewClientName, textViewClientGroup, textViewClientComment, textViewMasterName;
    private ImageFilterView imageFilterViewClientOnline, imageFilterViewTransferNote,imageFilterViewClientPhoto;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextService, appCompatEditTextNoteComment;
    private RecyclerView recyclerViewServices;

    private int clientId = 0;
    private long timeButtonClick = 0;
    private boolean clientDeleted = false, noteError = false;

    private FirebaseFirestore firebaseFirestore;
    private String clientFirestoreId = "", clientName = "", phoneNumberRemind = "";

    /**
     * A null client sets noteError. A deleted client keeps its data but loses the OK and transfer
     * controls.
     */
    private void setClient(SaloonClient client) {
        if (client != null) {
            // The id is read from the note's own client, not from the argument.
            clientId = saloonNote.getSaloonClient().getId();
            clientDeleted = client.isDeleted();
            if (clientDeleted) {
                // A deleted client's name is shown after the deleted label, so the record stays
                // recognisable.
                clientName = context.getString(R.string.client_deleted) + " " + client.getName();
                appCompatButtonOk.setVisibility(View.INVISIBLE);
                imageFilterViewTransferNote.setVisibility(View.INVISIBLE);
            } else {
                clientName = client.getName();
            }
            textViewClientName.setText(clientName);
            textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
            textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
            constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));
            // An empty comment uses GONE rather than INVISIBLE, so the row takes no space.
            if (client.getComment().length() > 0) {
                textViewClientComment.setVisibility(View.VISIBLE);
                textViewClientComment.setText(client.getComment());
            } else {
                textViewClientComment.setVisibility(View.GONE);
            }
            clientFirestoreId = client.getFirestoreId();
            textViewMasterName.setText(client.getMasterName());
            // A non-empty Firestore id marks an online client. Its photo is then resolved
            // asynchronously, and the personal thumbnail is used only as a fallback.
            if (clientFirestoreId.length() > 0) {
                imageFilterViewClientOnline.setVisibility(View.VISIBLE);
                getFirestoreClient(clientFirestoreId, client);
            } else {
                if (client.getThumbnailPath().length() > 0)
                    Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + client.getThumbnailPath()).into(imageFilterViewClientPhoto);
                imageFilterViewClientOnline.setVisibility(View.GONE);
            }
            // Kept as an empty string rather than null, so later length or empty checks need no
            // null guard.
            if (client.getPhoneNumber() != null)
                phoneNumberRemind = client.getPhoneNumber();
            else
                phoneNumberRemind = "";
        } else {
            noteError = true;
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            textViewClientName.setText(context.getString(R.string.client_error));
        }
    }

    /**
     * Runs asynchronously, so the callbacks may fire after the dialog fields were set up. A
     * missing document or a failed read only shows a toast and leaves the photo unchanged.
     */
    private void getFirestoreClient(String documentId, SaloonClient saloonClient) {
        firebaseFirestore
                .collection("clients")
                .document(documentId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String thumbnailToken = firestoreClient.getThumbnailToken();
                                // A stored thumbnail token takes precedence. Without one, the
                                // personal thumbnail path is tried, and if that is empty too no
                                // photo is loaded.
                                if (thumbnailToken.length() > 0) {
                                    String thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + thumbnailToken;
                                    Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                    Picasso.get().load(thumbnailPath).into(imageFilterViewClientPhoto);
                                } else {
                                    if (saloonClient.getThumbnailPath().length() > 0)
                                        Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F" + saloonClient.getThumbnailPath()).into(imageFilterViewClientPhoto);
                                }
                            } else {
                                Log.d("FS", "getFirestoreClient is null");
                                Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("FS", "getFirestoreClient not exists");
                            Toast.makeText(context, context.getString(R.string.toast_error_firestore_client_not_exists), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Hides the keyboard before clearing focus. The services list is hidden as well, since it is
     * tied to editing the service field.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }

    private void startAlertRemoveClient() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflating with a null root is needed here because the dialog supplies no parent view at
        // inflation time.
        @SuppressLint("InflateParams")
        View mView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = mView.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_question_remove_client));
        AppCompatButton appCompatButtonNo = mView.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = mView.findViewById(R.id.appCompatButtonYes);

        builder.setView(mView);
        alertDialogConfirmRemoveClient = builder.create();
        // Uses a transparent window background so only the custom layout's own background shows.
        // This throws if the dialog has no window.
        Objects.requireNonNull(alertDialogConfirmRemoveClient.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogConfirmRemoveClient.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks less than 250 ms after the previous accepted one are ignored.
                // timeButtonClick is a field, so both buttons share the same window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogConfirmRemoveClient.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 250)
                    return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Without a network the confirmation stays open and only a toast is shown. The
                // removal starts only after the dialog is dismissed.
                if (Utils.isNetworkAvailable(context)) {
                    alertDialogConfirmRemoveClient.dismiss();
                    removeAppointment(false);
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
