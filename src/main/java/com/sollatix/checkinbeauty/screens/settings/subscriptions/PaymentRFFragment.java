/*
 * Shows two payment options and navigates to the matching screen when one is tapped. onCreateView
 * inflates the layout, reads the animation preference and attaches one click listener to each
 * option. Both listeners share the timeButtonClick debounce stamp, so a tap on either option
 * blocks the other for the debounce window. With animation on, navigation is posted after
 * Utils.FRAGMENT_NAVIGATION_DELAY with custom enter, exit and pop animations; otherwise it runs at
 * once with default options. A NullPointerException during navigation restarts the app process.
 */
package com.sollatix.checkinbeauty.screens.settings.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

import java.util.Objects;

public class PaymentRFFragment extends Fragment {

    private Context context;
    /**
     * The key sp_animate_fragments in this file decides whether transitions are delayed and
     * animated; a missing key counts as true.
     */
    private SharedPreferences sharedPreferencesAnimateFragments;
    private View view;

    private RelativeLayout relativeLayoutPaymentQiwi, relativeLayoutPaymentExchanger;

    /**
     * Elapsed-realtime of the last accepted tap on either option. At 0 the first tap passes unless
     * the device booted less than one debounce window ago.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binding
        view = inflater.inflate(R.layout.fragment_payment_r_f, container, false);
        // The inflater's context is kept for the preferences lookup and for the process restart in
        // the catch blocks.
        context = inflater.getContext();
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);

        relativeLayoutPaymentQiwi = view.findViewById(R.id.relativeLayoutPaymentQiwi);
        relativeLayoutPaymentExchanger = view.findViewById(R.id.relativeLayoutPaymentExchanger);


        // QIWI
        relativeLayoutPaymentQiwi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a tap that comes too soon after the last accepted one is dropped. For
                // example, with the last tap at 5000 ms and this one at 5300 ms, it is ignored
                // whenever the window is longer than 300 ms.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                // The stamp is set before navigating, so a second tap during the delayed post is
                // also blocked.
                timeButtonClick = SystemClock.elapsedRealtime();

                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    // The Handler binds to the looper of the click thread, so the runnable later
                    // runs on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The fragment's view may be destroyed before the delay ends;
                            // returning here avoids navigating from a dead screen.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // Navigation runs only while this fragment is still the current
                                // destination, so a late runnable does not push a second
                                // transition. requireNonNull turns a missing destination into the
                                // NullPointerException handled below.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.paymentRFFragment) {
                                    Navigation.findNavController(view).navigate(
                                            PaymentRFFragmentDirections.actionPaymentRFFragmentToQiwiFragment(),
                                            new NavOptions.Builder().setEnterAnim(R.anim.enter_anim)
                                                    .setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim)
                                                    .setPopExitAnim(R.anim.popup_exit_anim)
                                                    .build());
                                }
                            } catch (NullPointerException ex) {
                                // Any NullPointerException from the lookup or the navigate call is
                                // logged, and then ProcessPhoenix restarts the whole process.
                                Log.d("FS", "Navigation error: " + ex.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                }

                else {
                    try {
                        // Same destination guard as the animated path, but the navigation is
                        // immediate and uses empty NavOptions, so no custom animations play.
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.paymentRFFragment) {
                            Navigation.findNavController(view).navigate(
                                    PaymentRFFragmentDirections.actionPaymentRFFragmentToQiwiFragment(),
                                    new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException ex) {
                        Log.d("FS", "Navigation error: " + ex.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });


        // EXCHANGER
        relativeLayoutPaymentExchanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same debounce as the first option, and it updates the same shared stamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // This branch mirrors the first option and differs only in the
                                // generated action to the exchanger destination.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.paymentRFFragment) {
                                    Navigation.findNavController(view).navigate(
                                            PaymentRFFragmentDirections.actionPaymentRFFragmentToExchangerFragment(),
                                            new NavOptions.Builder().setEnterAnim(R.anim.enter_anim)
                                                    .setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim)
                                                    .setPopExitAnim(R.anim.popup_exit_anim)
                                                    .build());
                                }
                            } catch (NullPointerException ex) {
                                Log.d("FS", "Navigation error: " + ex.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                }

                else {
                    try {
                        // The non-animated exchanger path has the same guard and the same
                        // restart-on-NPE handling as the first option.
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.paymentRFFragment) {
                            Navigation.findNavController(view).navigate(
                                    PaymentRFFragmentDirections.actionPaymentRFFragmentToExchangerFragment(),
                                    new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException ex) {
                        Log.d("FS", "Navigation error: " + ex.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });


        // The inflated view is returned and is also kept in the field.
        return view;
    }
}
