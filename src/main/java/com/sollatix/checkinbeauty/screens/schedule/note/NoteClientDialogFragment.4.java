package com.sollatix.checkinbeauty.screens.schedule.note;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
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
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.squareup.picasso.Picasso;

public class NoteClientDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    private MasterModel mMasterModel;

    private Note note;
    private String clientFirestoreId = "";
    private int clientId = 0;
    private boolean clientDeleted = false;
    private boolean noteError = false;
    private String clientName = "";


    private FirebaseFirestore firebaseFirestore;


    private TextView textViewClientName;
    private TextView textViewClientComment;
    private TextView textViewClientGroup;
    private ConstraintLayout constraintLayoutClientPhotoBackground;
    private ImageFilterView imageFilterViewClientPhoto;
    private ImageFilterView imageFilterViewClientOnline;

    private LinearLayoutCompat linearLayoutCompatMasterClient;
    private TextView textViewMasterName;
    private String phoneNumberRemind = "";

    private AppCompatEditText appCompatEditTextService;
    private RecyclerView recyclerViewServices;

    private AppCompatButton appCompatButtonOk;
    private AppCompatEditText appCompatEditTextNoteComment;


    /**
     * Fills the client header from the client argument. clientId comes from the note's client, and
     * every other field comes from the argument. When the note has no client, noteError is set
     * instead and the OK button is hidden.
     */
    private void setClient(Client client) {
        if (note.getClient() != null) {
            clientId = note.getClient().getId();
            clientDeleted = client.isDeleted();
            // A deleted client's name gets the localized deleted marker and a space in front.
            clientName = clientDeleted ? context.getString(R.string.client_deleted) + " " + client.getName() : client.getName();


            textViewClientName.setText(clientName);
            textViewClientGroup.setText(Utils.getClientGroupName(client.getClientGroup().getName(), context));
            textViewClientGroup.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupBackground(client.getClientGroup().getColor())));
            constraintLayoutClientPhotoBackground.setBackground(ContextCompat.getDrawable(context, Utils.getClientGroupPhotoBackground(client.getClientGroup().getColor())));

            // An empty comment uses GONE, so the comment row takes no layout space.
            if (client.getComment().length() > 0) {
                textViewClientComment.setVisibility(View.VISIBLE);
                textViewClientComment.setText(client.getComment());
            } else {
                textViewClientComment.setVisibility(View.GONE);
            }

            clientFirestoreId = client.getFirestoreId();

            // Show the owning master's name when the client belongs to another master
            if (mMasterModel.isDbMigrated() && client.getMasterId().length() > 0 && !client.getMasterId().equals(mMasterModel.getId())) {
                linearLayoutCompatMasterClient.setVisibility(View.VISIBLE);
                textViewMasterName.setText(client.getMasterName());
            }

            // A non-empty Firestore id means an online client. The badge is shown at once, and the
            // photo arrives later from the asynchronous lookup.
            if (client.getFirestoreId().length() > 0) {
                imageFilterViewClientOnline.setVisibility(View.VISIBLE);
                getFirestoreClient(clientFirestoreId, client);
            } else {
                // With an empty thumbnail path, the photo view is left as it is.
                if (client.getThumbnailPath().length() > 0) {
                    Picasso.get()
                            .load("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                            .into(imageFilterViewClientPhoto);
                }
                imageFilterViewClientOnline.setVisibility(View.GONE);
            }

            // phoneNumberRemind is never null, because a missing number becomes an empty string.
            if (client.getPhoneNumber() != null) {
                phoneNumberRemind = client.getPhoneNumber();
            } else {
                phoneNumberRemind = "";
            }

        } else {
            noteError = true;
            // INVISIBLE keeps the button's space, so the layout does not shift when the note has
            // no client.
            appCompatButtonOk.setVisibility(View.INVISIBLE);
            textViewClientName.setText(context.getString(R.string.client_error));
        }
    }


    // Loads the online client's thumbnail, falling back to the personal thumbnail
    private void getFirestoreClient(String firestoreId, Client client) {
        // Play services Task listeners run on the main thread by default, so the Toasts and
        // Picasso calls below touch views on that thread.
        firebaseFirestore.collection("clients")
                .document(firestoreId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            FirestoreClient firestoreClient = documentSnapshot.toObject(FirestoreClient.class);
                            if (firestoreClient != null) {
                                Log.d("FS", "firestoreClient loaded");
                                String token = firestoreClient.getThumbnailToken();
                                // A non-empty token builds a Storage download URL. For example, id
                                // 42 with token abc gives
                                // "...client-thumbnail%2F42?alt=media&token=abc", where %2F is the
                                // encoded slash in the object name. With no token, the personal
                                // thumbnail is used. If both are empty, no image is loaded.
                                if (token.length() > 0) {
                                    String thumbnailPath = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/client-thumbnail%2F" + firestoreClient.getId() + "?alt=media&token=" + token;
                                    Log.d("FS", "thumbnailPath: " + thumbnailPath);
                                    Picasso.get()
                                            .load(thumbnailPath)
                                            .into(imageFilterViewClientPhoto);
                                } else if (client.getThumbnailPath().length() > 0) {
                                    Picasso.get()
                                            .load("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/personal-client-thumbnail%2F" + client.getThumbnailPath())
                                            .into(imageFilterViewClientPhoto);
                                }
                            } else {
                                // toObject returning null shows the same toast as a failed
                                // request. A document that does not exist gets its own toast.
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
                    public void onFailure(Exception e) {
                        Log.d("FS", "getFirestoreClient onFailure: " + e.getMessage());
                        Toast.makeText(context, context.getString(R.string.toast_error_laoding_firestore_client), Toast.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Hides the keyboard, drops focus from both edit fields and hides the services list.
     */
    private void clearFocusEditText() {
        Utils.hideKeyboard(context, view);
        appCompatEditTextNoteComment.clearFocus();
        appCompatEditTextService.clearFocus();
        recyclerViewServices.setVisibility(View.GONE);
    }



}
