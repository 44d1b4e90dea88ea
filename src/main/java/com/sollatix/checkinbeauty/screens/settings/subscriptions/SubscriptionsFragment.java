/*
 * Lets a master start a free Basic or Premium trial, or choose a paid Basic or Premium offer
 * period. An observer on the activity-wide user model hides or shows the trial and subscribe
 * buttons once every sub-model has finished loading, using the master's trial flags and active
 * subscription type. A trial tap goes to an auth check, then a confirm dialog, then a Firestore
 * chain that stamps a server time, reads it back and writes the trial flag, expiry and type. A
 * subscribe tap opens an offers dialog priced from the activity's product list. One shared click
 * timestamp debounces taps across the screen and both dialogs.
 */
package com.sollatix.checkinbeauty.screens.settings.subscriptions;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.shared.UserModel;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class SubscriptionsFragment extends Fragment {
    /**
     * The observer sets their visibility, and a successful trial activation also changes it; the
     * subscribe buttons are only ever hidden here, never set back to visible.
     */
    private AppCompatButton appCompatButtonTrialBasic, appCompatButtonSubscribeBasic, appCompatButtonTrialPremium,
            appCompatButtonSubscribePremium;
    private Context context;
    private View view;

    /**
     * Holds the latest non-null value the shared user model emitted. activateTrial edits its
     * master model and publishes it again. It stays null until the first emission, so click
     * handlers that read mMasterModel rely on the observer having fired.
     */
    private UserModel mUserModel;
    private MasterModel mMasterModel;

    /**
     * Taken from the activity's ViewModelProvider, so other fragments of the same activity see the
     * same instance and the same published UserModel.
     */
    private SharedUser sharedUser;

    private FirebaseFirestore firebaseFirestore;

    /**
     * The master file mirrors trial and subscription flags after a trial starts. The animate file
     * decides whether payment navigation is delayed and animated. The selected-subscription file
     * stores the chosen offer duration in milliseconds.
     */
    private SharedPreferences sharedPreferencesMaster, sharedPreferencesAnimateFragments,
            sharedPreferencesSelectedSubscription;

    /**
     * One timestamp shared by every click handler on the screen and in both dialogs. A tap
     * anywhere is ignored if it comes within Utils.TIME_BUTTON_CLICK_PREVENT of the last accepted
     * tap on any button. For example, pressing Yes in the confirm dialog right after the trial
     * button is dropped.
     */
    private long timeButtonClick = 0;
    /**
     * Kept as fields because the button listeners inside each dialog are created before they are
     * needed, and they dismiss the dialog through these references.
     */
    private AlertDialog alertDialogActivateTrial, alertDialogSubscriptionOffers;

    /**
     * Inflates the screen, opens the three preference files, finds the four buttons, subscribes to
     * the shared user model and wires the click listeners, then returns the root view.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        // This context is reused later for preferences, dialogs, toasts and the process restart in
        // the navigation fallback.
        context = inflater.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", MODE_PRIVATE);
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", MODE_PRIVATE);
        sharedPreferencesSelectedSubscription = context.getSharedPreferences("shared_preferences_selected_subscription", MODE_PRIVATE);

        appCompatButtonTrialBasic = view.findViewById(R.id.appCompatButtonTrialBasic);
        appCompatButtonSubscribeBasic = view.findViewById(R.id.appCompatButtonSubscribeBasic);
        appCompatButtonTrialPremium = view.findViewById(R.id.appCompatButtonTrialPremium);
        appCompatButtonSubscribePremium = view.findViewById(R.id.appCompatButtonSubscribePremium);

        sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
        // Bound to the view lifecycle owner, so updates stop when the view is destroyed and start
        // again when it is recreated.
        sharedUser.getUserModel().observe(getViewLifecycleOwner(), new Observer<UserModel>() {
            @Override
            public void onChanged(UserModel userModel) {
                // A null emission is skipped, so the fields and buttons keep whatever the last
                // non-null model set.
                if (userModel != null) {
                    mUserModel = userModel;

                    mMasterModel = userModel.getMasterModel();

                    if (!userModel.getMasterModel().isLoading() &&
                            !userModel.getNotesModel().isLoading() &&
                            !userModel.getClientsModel().isLoading() &&
                            !userModel.getServicesModel().isLoading() &&
                            !userModel.getPhotosModel().isLoading() &&
                            !userModel.getFinanceModel().isLoading() &&
                            !userModel.getSaloonModel().isLoading()
                    ){
                        if (!userModel.getSaloonMastersModel().isLoading()) {
                        }
                    }

                    // Visibility changes only when all eight sub-models have finished loading and
                    // the seven other than the master model report no error. Until then the
                    // buttons keep the visibility from the layout or from the last update.
                    if (!userModel.getMasterModel().isLoading() &&
                        !userModel.getNotesModel().isLoading() &&
                        !userModel.getClientsModel().isLoading() &&
                        !userModel.getServicesModel().isLoading() &&
                        !userModel.getPhotosModel().isLoading() &&
                        !userModel.getFinanceModel().isLoading() &&
                        !userModel.getSaloonModel().isLoading() &&
                        !userModel.getSaloonMastersModel().isLoading() &&
                        !userModel.getNotesModel().isError() &&
                        !userModel.getClientsModel().isError() &&
                        !userModel.getServicesModel().isError() &&
                        !userModel.getPhotosModel().isError() &&
                        !userModel.getFinanceModel().isError() &&
                        !userModel.getSaloonModel().isError() &&
                        !userModel.getSaloonMastersModel().isError()
                    ){

                        /* Trial buttons visibility */
                        if (mMasterModel.isTrialBasic()) {
                            // A trial flag that is already set hides that trial button. Otherwise
                            // the button is shown again, which can undo an earlier hide if the
                            // flag is cleared.
                            appCompatButtonTrialBasic.setVisibility(View.GONE);
                        } else {
                            appCompatButtonTrialBasic.setVisibility(View.VISIBLE);
                        }

                        if (mMasterModel.isTrialPremium()) {
                            appCompatButtonTrialPremium.setVisibility(View.GONE);
                        } else {
                            appCompatButtonTrialPremium.setVisibility(View.VISIBLE);
                        }

                        /* Subscription buttons visibility */
                        if (mMasterModel.isSubsActive()){
                            // An active subscription overrides the trial checks above. Type 1
                            // hides both Basic buttons and type 2 hides both Premium buttons. Any
                            // other type leaves the visibility the trial checks set.
                            if (mMasterModel.getSubsType() == 1){ /* Master has active subscription Basic*/
                                appCompatButtonSubscribeBasic.setVisibility(View.GONE);
                                appCompatButtonTrialBasic.setVisibility(View.GONE);
                            } else if (mMasterModel.getSubsType() == 2){ /* Master has active subscription Premium*/
                                appCompatButtonSubscribePremium.setVisibility(View.GONE);
                                appCompatButtonTrialPremium.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            }
        });


        appCompatButtonTrialBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap that follows the last accepted tap too closely is ignored, and
                // an accepted tap restarts the window.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // An authenticated master gets the confirm dialog for trial type 1. Anyone else is
                // sent to the auth-required dialog.
                if (mMasterModel.isAuth()) {
                    alertActivateTrial(1);
                } else {
                    try {
                        // The destination check stops a second navigation if the screen has
                        // already moved on. requireNonNull throws NullPointerException when there
                        // is no current destination, and the catch below handles it.
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.subscriptionsFragment) {
                            Navigation.findNavController(v).navigate(R.id.action_subscriptionsFragment_to_authRequiredDialogFragment);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        // ProcessPhoenix.triggerRebirth restarts the app process, so any
                        // navigation failure here ends in a full relaunch.
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });

        appCompatButtonSubscribeBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Type 1 makes the offers dialog read product index 0, the Basic product.
                startOffersDialog(1);
            }
        });

        appCompatButtonTrialPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Same flow as the Basic trial button, but the confirm dialog is opened for trial
                // type 2.
                if (mMasterModel.isAuth()) {
                    alertActivateTrial(2);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.subscriptionsFragment) {
                            Navigation.findNavController(v).navigate(R.id.action_subscriptionsFragment_to_authRequiredDialogFragment);
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });

        appCompatButtonSubscribePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Type 2 makes the offers dialog read product index 1, the Premium product.
                startOffersDialog(2);
            }
        });


        return view;
    }

    /**
     * Builds and shows the offers dialog for type 1 (product index 0) or type 2 (product index 1).
     * Offer buttons 1, 2 and 3 map to offer-detail indexes 0, 1 and 2, priced per month, per six
     * months and per year. Each offer tap passes the product and offer index to
     * MainActivity.selectProduct and stores a duration. The payments button leaves for the payment
     * screen.
     */
    private void startOffersDialog(final int selectedSubsType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        // This local view shadows the fragment's view field, which is why the payments listener
        // below reaches the root through SubscriptionsFragment.this.view.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_supscription_offers, null);
        TextView textViewChooseSubscriptionPeriodTitle = view.findViewById(R.id.textViewChooseSubscriptionPeriodTitle);
        TextView textViewSubscriptionName = view.findViewById(R.id.textViewSubscriptionName);
        AppCompatButton appCompatButtonOffer1 = view.findViewById(R.id.appCompatButtonOffer1);
        AppCompatButton appCompatButtonOffer2 = view.findViewById(R.id.appCompatButtonOffer2);
        AppCompatButton appCompatButtonOffer3 = view.findViewById(R.id.appCompatButtonOffer3);
        AppCompatButton appCompatButtonPaymentsRF = view.findViewById(R.id.appCompatButtonPaymentsRF);

        // Reset to 0 before the dialog opens, so closing it without picking an offer leaves a
        // duration of 0 rather than an earlier choice.
        sharedPreferencesSelectedSubscription.edit().putLong("sp_selected_subscription_duration", 0).apply();

        // A null product list and an empty one are handled the same way: the title shows the
        // not-loaded message and the name and three offers are hidden, but the payments button
        // stays.
        if (((MainActivity) requireActivity()).products != null) {
            if (((MainActivity) requireActivity()).products.size() > 0) {
                if (selectedSubsType == 1) {
                    textViewSubscriptionName.setText(context.getString(R.string.subscription_type_basic));
                    // Each label is the formatted price of the first pricing phase of one offer,
                    // plus a period string. This reads product 0 or 1 and offer details 0 to 2, so
                    // the list is expected to hold at least two products with three offers each,
                    // in month, six-month, year order.
                    appCompatButtonOffer1.setText(Objects.requireNonNull(((MainActivity) requireActivity()).products.get(0).getSubscriptionOfferDetails()).get(0).
                            getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + context.getString(R.string.per_month));
                    appCompatButtonOffer2.setText(Objects.requireNonNull(((MainActivity) requireActivity()).products.get(0).getSubscriptionOfferDetails()).get(1).
                            getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + context.getString(R.string.per_6_month));
                    appCompatButtonOffer3.setText(Objects.requireNonNull(((MainActivity) requireActivity()).products.get(0).getSubscriptionOfferDetails()).get(2).
                            getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + context.getString(R.string.per_year));
                } else if (selectedSubsType == 2) {
                    textViewSubscriptionName.setText(context.getString(R.string.subscription_type_premium));
                    appCompatButtonOffer1.setText(Objects.requireNonNull(((MainActivity) requireActivity()).products.get(1).getSubscriptionOfferDetails()).get(0).
                            getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + context.getString(R.string.per_month));
                    appCompatButtonOffer2.setText(Objects.requireNonNull(((MainActivity) requireActivity()).products.get(1).getSubscriptionOfferDetails()).get(1).
                            getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + context.getString(R.string.per_6_month));
                    appCompatButtonOffer3.setText(Objects.requireNonNull(((MainActivity) requireActivity()).products.get(1).getSubscriptionOfferDetails()).get(2).
                            getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + context.getString(R.string.per_year));
                }

            } else { // products not loaded
                // A list that is present but empty gets the same fallback as a null list below.
                textViewChooseSubscriptionPeriodTitle.setText(context.getString(R.string.subscription_offers_not_loaded));

                textViewSubscriptionName.setVisibility(View.GONE);
                appCompatButtonOffer1.setVisibility(View.GONE);
                appCompatButtonOffer2.setVisibility(View.GONE);
                appCompatButtonOffer3.setVisibility(View.GONE);
            }
        } else { // products not loaded
            textViewChooseSubscriptionPeriodTitle.setText(context.getString(R.string.subscription_offers_not_loaded));

            textViewSubscriptionName.setVisibility(View.GONE);
            appCompatButtonOffer1.setVisibility(View.GONE);
            appCompatButtonOffer2.setVisibility(View.GONE);
            appCompatButtonOffer3.setVisibility(View.GONE);
        }


        builder.setView(view);
        alertDialogSubscriptionOffers = builder.create();
        // A transparent window background lets the dialog layout's own background and shape show
        // instead of the default frame.
        Objects.requireNonNull(alertDialogSubscriptionOffers.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The listeners are attached after show(). They only read selectedSubsType and the fields,
        // so this order does not affect them.
        alertDialogSubscriptionOffers.show();

        appCompatButtonOffer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The second argument is the offer index, 0 here, matching the per-month price on
                // this button.
                if (selectedSubsType == 1) {
                    ((MainActivity) requireActivity()).selectProduct(Objects.requireNonNull(((MainActivity) requireActivity())
                            .products.get(0)), 0);
                } else if (selectedSubsType == 2) {
                    ((MainActivity) requireActivity()).selectProduct(Objects.requireNonNull(((MainActivity) requireActivity())
                            .products.get(1)), 0);
                }
                // 2592000000 ms = 30 × 86,400,000, that is 30 days for the monthly offer.
                sharedPreferencesSelectedSubscription.edit().putLong("sp_selected_subscription_duration", 2592000000L).apply();

                alertDialogSubscriptionOffers.dismiss();
            }
        });
        appCompatButtonOffer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (selectedSubsType == 1) {
                    ((MainActivity) requireActivity()).selectProduct(Objects.requireNonNull(((MainActivity) requireActivity())
                            .products.get(0)), 1);
                } else if (selectedSubsType == 2) {
                    ((MainActivity) requireActivity()).selectProduct(Objects.requireNonNull(((MainActivity) requireActivity())
                            .products.get(1)), 1);
                }

                // 15724800000 ms = 182 × 86,400,000, that is 182 days for the six-month offer.
                sharedPreferencesSelectedSubscription.edit().putLong("sp_selected_subscription_duration", 15724800000L).apply();

                alertDialogSubscriptionOffers.dismiss();
            }
        });
        appCompatButtonOffer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (selectedSubsType == 1) {
                    ((MainActivity) requireActivity()).selectProduct(Objects.requireNonNull(((MainActivity) requireActivity())
                            .products.get(0)), 2);
                } else if (selectedSubsType == 2) {
                    ((MainActivity) requireActivity()).selectProduct(Objects.requireNonNull(((MainActivity) requireActivity())
                            .products.get(1)), 2);
                }

                // 31536000000 ms = 365 × 86,400,000, that is 365 days for the yearly offer.
                sharedPreferencesSelectedSubscription.edit().putLong("sp_selected_subscription_duration", 31536000000L).apply();

                alertDialogSubscriptionOffers.dismiss();
            }
        });
        // Dismisses the offers dialog first, then goes to the payment screen, delayed and animated
        // or at once, depending on the animation preference.
        appCompatButtonPaymentsRF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                alertDialogSubscriptionOffers.dismiss();

                // A missing preference counts as true, so animated, delayed navigation is the
                // default.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    // The no-argument Handler is tied to the calling thread's looper, the main
                    // thread here, so the runnable runs on the UI thread after the delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The view can be destroyed while the delay runs. A null getView()
                            // means the fragment has no view any more, so nothing is done.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // The fragment's root view is used to find the NavController,
                                // because the dialog view this click came from is not part of the
                                // navigation host.
                                if (Objects.requireNonNull(Navigation.findNavController(SubscriptionsFragment.this.view).getCurrentDestination()).getId() == R.id.subscriptionsFragment) {
                                    Navigation.findNavController(SubscriptionsFragment.this.view).navigate(SubscriptionsFragmentDirections.actionSubscriptionsFragmentToPaymentRFFragment(),
                                            new NavOptions.Builder()
                                                    .setEnterAnim(R.anim.enter_anim)
                                                    .setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim)
                                                    .setPopExitAnim(R.anim.popup_exit_anim)
                                                    .build()
                                    );
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY); /* Navigate shortly after the dialog is dismissed */
                } else {
                    try {
                        // Without animation it navigates at once with empty NavOptions, so the
                        // default transitions apply.
                        if (Objects.requireNonNull(Navigation.findNavController(SubscriptionsFragment.this.view).getCurrentDestination()).getId() == R.id.subscriptionsFragment) {
                            Navigation.findNavController(SubscriptionsFragment.this.view).navigate(SubscriptionsFragmentDirections.actionSubscriptionsFragmentToPaymentRFFragment(),
                                    new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });

    }

    /**
     * Runs three Firestore calls on the master document one after another: stamp visited with the
     * server time, read it back, then write the trial flag, expired and subsType. The expiry is
     * the server visited time plus 864,000,000 ms (10 × 86,400,000, so 10 days). For example,
     * visited = T gives expired = T + 864000000. Only after the last write succeeds are the
     * in-memory model, preferences and button updated.
     */
    private void activateTrial(final int subsType) {
        firebaseFirestore.collection("masters").document(mMasterModel.getId())
                .update( /* need to update document first, and after that get new field with update time */
                        "visited", FieldValue.serverTimestamp()
                ).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                // A failed read shows the connection-error toast and a missing
                                // document shows the user-not-found toast. Neither writes
                                // anything.
                                if (task.isSuccessful()) {
                                    DocumentSnapshot doc = task.getResult();
                                    if (doc.exists()) {

                                        // ESTIMATE returns a local estimate if the server
                                        // timestamp has not resolved yet, instead of null. After
                                        // the completed update the stored server value is normally
                                        // present.
                                        Date dateVisited = doc.getDate("visited", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
                                        // A null visited date ends the chain with no write and no
                                        // toast.
                                        if (dateVisited != null) {
                                            long dateVisited_10days = dateVisited.getTime() + 864_000_000L;
                                            Calendar calendarNew = Calendar.getInstance();
                                            calendarNew.setTimeInMillis(dateVisited_10days);
                                            Date dateExpired = calendarNew.getTime();

                                            String trialField = "";
                                            // Type 1 writes the trialBasic flag and type 2 writes
                                            // trialPremium.
                                            if (subsType == 1) {
                                                trialField = "trialBasic";
                                            } else if (subsType == 2) {
                                                trialField = "trialPremium";
                                            }

                                            // A single update call writes the trial flag, the
                                            // expiry date and the subscription type together.
                                            firebaseFirestore.collection("masters").document(mMasterModel.getId())
                                                    .update(
                                                            trialField, true,
                                                            "expired", dateExpired,
                                                            "subsType", subsType
                                                    ).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {
                                                            // Runs only after the Firestore write succeeded, so
                                                            // the local state and preferences never show a trial
                                                            // the server rejected.
                                                            if (subsType == 1) {
                                                                mMasterModel.setTrialBasic(true);
                                                                sharedPreferencesMaster.edit().putBoolean("sp_master_trial_basic", true).apply();
                                                                sharedPreferencesMaster.edit().putInt("sp_master_subs_type", 1).apply();
                                                            } else if (subsType == 2) {
                                                                mMasterModel.setTrialPremium(true);
                                                                sharedPreferencesMaster.edit().putBoolean("sp_master_trial_premium", true).apply();
                                                                sharedPreferencesMaster.edit().putInt("sp_master_subs_type", 2).apply();
                                                            }
                                                            sharedPreferencesMaster.edit().putBoolean("sp_master_subs_active", true).apply();
                                                            // The in-memory model takes the expiry as epoch
                                                            // milliseconds, while Firestore received the same
                                                            // instant as a Date.
                                                            mMasterModel.setExpired(dateVisited_10days);
                                                            mMasterModel.setSubsType(subsType);
                                                            mMasterModel.setSubsActive(true);
                                                            // Publishing again through the shared ViewModel
                                                            // notifies every observer, including this
                                                            // fragment's, which reapplies button visibility from
                                                            // the updated flags.
                                                            mUserModel.setMasterModel(mMasterModel);
                                                            sharedUser.setUserModel(mUserModel);

                                                            // The trial button is hidden directly as well, so it
                                                            // disappears even though the observer does not
                                                            // update buttons while any sub-model is loading or
                                                            // in error.
                                                            if (subsType == 1) {
                                                                appCompatButtonTrialBasic.setVisibility(View.GONE);
                                                            } else if (subsType == 2) {
                                                                appCompatButtonTrialPremium.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            // A failed write leaves the local model and
                                                            // preferences as they were, so the master can try
                                                            // again.
                                                            Toast.makeText(context, getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    );

                                        }

                                    } else {
                                        Toast.makeText(context, getString(R.string.toast_auth_user_not_found), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, getString(R.string.toast_firestore_connection_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // This toast covers a failure of the first call, the visited timestamp
                        // update, so nothing is read or written after it.
                        Toast.makeText(context, getString(R.string.toast_error_ocurred_please_try_again), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Shows a yes/no confirm dialog for trial type 1 or 2. No only dismisses it. Yes dismisses it
     * and then starts activateTrial with the same type. Both buttons use the shared debounce, so a
     * Yes pressed too soon after the tap that opened the dialog is ignored.
     */
    private void alertActivateTrial(final int subsType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The dialog layout is inflated with a null parent because the builder attaches it as the
        // dialog's content view.
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView textViewConfirmQuestion = view.findViewById(R.id.textViewConfirmQuestion);
        textViewConfirmQuestion.setText(context.getString(R.string.dialog_confirm_activate_trial));
        AppCompatButton appCompatButtonNo = view.findViewById(R.id.appCompatButtonNo);
        AppCompatButton appCompatButtonYes = view.findViewById(R.id.appCompatButtonYes);

        builder.setView(view);
        alertDialogActivateTrial = builder.create();
        Objects.requireNonNull(alertDialogActivateTrial.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogActivateTrial.show();

        appCompatButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Dismissing is the only effect, and the dialog field keeps its last value until
                // the next dialog replaces it.
                alertDialogActivateTrial.dismiss();
            }
        });

        appCompatButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // The dialog is dismissed before the Firestore chain starts, so its result shows
                // only as a toast or as button and model changes.
                alertDialogActivateTrial.dismiss();

                activateTrial(subsType);
            }
        });
    }
}
