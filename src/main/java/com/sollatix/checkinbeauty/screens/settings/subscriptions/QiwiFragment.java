/*
 * Loads payment offer settings from a Firestore document in the utils collection. It then shows
 * either four priced offers with a pay button or an unavailable panel, with a spinner visible
 * during the load. The activity-scoped SharedUser view model supplies the user's master model,
 * which sets the sign-in check icon. That model also decides whether the send button opens an
 * external support address or navigates to an auth-required dialog. The pay button opens the link
 * taken from the fetched document; until a fetch succeeds with availability on, link stays empty
 * and a toast appears instead. Both buttons share one debounce stamp.
 */
package com.sollatix.checkinbeauty.screens.settings.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreQiwi;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.Objects;

public class QiwiFragment extends Fragment {

    private Context context;
    private View view;
    private SharedUser sharedUser;
    /**
     * Holds the last master model seen by the observer. It is null until a non-null user arrives,
     * and while null the send button does nothing.
     */
    private MasterModel mMasterModel;

    private FirebaseFirestore firebaseFirestore;
    private ProgressBar progressBar;
    private LinearLayoutCompat linearLayoutCompatQiwiUnavailable, linearLayoutCompatQiwiOffers, linearLayoutCompatQiwiPayment;
    private TextView textViewOfferBasic6, textViewOfferBasic12, textViewOfferPremium6, textViewOfferPremium12;
    private AppCompatButton appCompatButtonPay, appCompatButtonSend;
    private ImageFilterView imageFilterViewSignInOwnAccount;


    /**
     * Payment URL copied from the Firestore document. It stays empty unless the fetch succeeds and
     * reports availability, and the pay button checks for that.
     */
    private String link = "";
    /**
     * Elapsed-realtime of the last accepted tap, shared by the pay and send buttons.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binding
        view = inflater.inflate(R.layout.fragment_qiwi, container, false);
        context = inflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();

        linearLayoutCompatQiwiUnavailable = view.findViewById(R.id.linearLayoutCompatQiwiUnavailable);
        linearLayoutCompatQiwiOffers = view.findViewById(R.id.linearLayoutCompatQiwiOffers);
        linearLayoutCompatQiwiPayment = view.findViewById(R.id.linearLayoutCompatQiwiPayment);

        textViewOfferBasic6 = view.findViewById(R.id.textViewOfferBasic6);
        textViewOfferBasic12 = view.findViewById(R.id.textViewOfferBasic12);
        textViewOfferPremium6 = view.findViewById(R.id.textViewOfferPremium6);
        textViewOfferPremium12 = view.findViewById(R.id.textViewOfferPremium12);

        appCompatButtonPay = view.findViewById(R.id.appCompatButtonPay);
        appCompatButtonSend = view.findViewById(R.id.appCompatButtonSend);

        imageFilterViewSignInOwnAccount = view.findViewById(R.id.imageFilterViewSignInOwnAccount);
        progressBar = view.findViewById(R.id.progressBar);


        // SharedUser initial
        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(@Nullable UserModel userModel) {
                if (userModel != null) {
                    mMasterModel = userModel.getMasterModel();
                    // isAuth picks the icon: a green checkbox when true, a gray unchecked box
                    // otherwise.
                    if (mMasterModel.isAuth()) {
                        imageFilterViewSignInOwnAccount.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_green_icon_checkbox));
                    } else {
                        imageFilterViewSignInOwnAccount.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bitmap_gray_icon_unchecked));
                    }
                }
            }
        });


        // Getting qiwi info from Firestore
        progressBar.setVisibility(View.VISIBLE);
        firebaseFirestore.collection("utils").document("qiwi").get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // Three failure cases each hide the spinner and show the same error toast: a
                // missing document, a document that maps to null, and a failed request.
                if (documentSnapshot.exists()) {

                    // Maps the document's fields onto FirestoreQiwi; a null result falls through
                    // to the else branch.
                    FirestoreQiwi firestoreQiwi = documentSnapshot.toObject(FirestoreQiwi.class);
                    if (firestoreQiwi != null) {

                        progressBar.setVisibility(View.INVISIBLE);

                        // The payment and offer panels are shown and link is set only when the
                        // document reports availability. Otherwise only the unavailable panel
                        // becomes visible and link stays empty.
                        if (firestoreQiwi.isAvailable()) {
                            linearLayoutCompatQiwiPayment.setVisibility(View.VISIBLE);
                            linearLayoutCompatQiwiOffers.setVisibility(View.VISIBLE);
                            link = firestoreQiwi.getLink();

                            // Each offer line is the price, the currency string and the period
                            // string joined by spaces. For example, a basic six-month value of 990
                            // becomes "990", the rub string and the per_6_month string.
                            String offerBasic6 = firestoreQiwi.getBasicOffer6() + " " + context.getString(R.string.rub) + " " + context.getString(R.string.per_6_month);
                            textViewOfferBasic6.setText(offerBasic6);

                            String offerBasic12 = firestoreQiwi.getBasicOffer12() + " " + context.getString(R.string.rub) + " " + context.getString(R.string.per_year);
                            textViewOfferBasic12.setText(offerBasic12);

                            String offerPremium6 = firestoreQiwi.getPremiumOffer6() + " " + context.getString(R.string.rub) + " " + context.getString(R.string.per_6_month);
                            textViewOfferPremium6.setText(offerPremium6);

                            String offerPremium12 = firestoreQiwi.getPremiumOffer12() + " " + context.getString(R.string.rub) + " " + context.getString(R.string.per_year);
                            textViewOfferPremium12.setText(offerPremium12);

                        } else {
                            linearLayoutCompatQiwiUnavailable.setVisibility(View.VISIBLE);
                        }

                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.d("FS", "firestoreSites is null");
                        Toast.makeText(context, context.getString(R.string.toast_get_sites_error), Toast.LENGTH_LONG).show();
                    }

                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.d("FS", "documentSnapshot not exists");
                    Toast.makeText(context, context.getString(R.string.toast_get_sites_error), Toast.LENGTH_LONG).show();
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, context.getString(R.string.toast_get_sites_error), Toast.LENGTH_LONG).show();
                // The exception text is logged after the toast for diagnosis.
                Log.d("FS", "exc: " + e.toString());
            }
        });


        appCompatButtonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce shared with the send button: a tap on either one blocks both for
                // Utils.TIME_BUTTON_CLICK_PREVENT.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // An empty link means the data is not loaded, the service is unavailable or the
                // fetch failed; the error toast replaces the view intent.
                if (link.length() > 0) {
                    String url = link;
                    // ACTION_VIEW hands the URL to whichever installed app handles it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                } else {
                    Toast.makeText(context, context.getString(R.string.toast_get_sites_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        appCompatButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Taps before the observer has delivered a user are dropped silently.
                if (mMasterModel != null) {

                    // If not auth, open AuthRequiredDialogFragment
                    if (mMasterModel.isAuth()) {
                        // Signed-in users are sent to a fixed external support address through a
                        // view intent.
                        String url = "https://messenger.example/support";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                    }
                    else {
                        try {
                            // QiwiFragment.this.view is needed because the click parameter named
                            // view hides the field. The destination guard stops a second
                            // navigation to the dialog.
                            if (Objects.requireNonNull(Navigation.findNavController(QiwiFragment.this.view).getCurrentDestination()).getId() == R.id.qiwiFragment) {
                                Navigation.findNavController(QiwiFragment.this.view).navigate(R.id.action_qiwiFragment_to_authRequiredDialogFragment);
                            }
                        } catch (NullPointerException ex) {
                            Log.d("FS", "Navigation error: " + ex.getMessage());
                            // A NullPointerException from the lookup is logged and the process is
                            // restarted, the same as on the payment selection screen.
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    }

                }
            }
        });


        // The view returned here has all listeners attached, and the Firestore fetch has already
        // started.
        return view;
    }
}
