/*
 * Builds the manual reminders menu, whose SMS and WhatsApp rows each navigate to their own screen.
 * A tap first passes a debounce shared by both rows. Then the animation preference decides between
 * a delayed, animated navigation and an immediate, plain one. Either way the action fires only
 * while this fragment is the current destination, and a null destination makes the app restart its
 * process.
 */
package com.sollatix.checkinbeauty.screens.settings.reminders;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

import java.util.Objects;

public class ManualRemindersFragment extends Fragment {

    private View view;
    private Context context;

    private RelativeLayout relativeLayoutSMSReminders, relativeLayoutWhatsAppReminders;

    //Shared preferences
    private SharedPreferences sharedPreferencesAnimateFragments;

    /**
     * Last accepted tap time in elapsed-realtime milliseconds. Both rows read and write it, so
     * quick taps across the two rows count as one.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_manual_reminders, container, false);

        context = inflater.getContext();
        // Read on every tap, so the animation switch applies from the next click onward.
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", context.MODE_PRIVATE);

        relativeLayoutSMSReminders = view.findViewById(R.id.relativeLayoutSMSReminders);
        relativeLayoutWhatsAppReminders = view.findViewById(R.id.relativeLayoutWhatsAppReminders);

        relativeLayoutSMSReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the cool-down were 1000 ms, a tap 400 ms after an accepted tap on either row
                // is dropped here and does not move the stamp.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // A missing key reads as true, so the animated path is the default.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    // Posting to a main-thread Handler delays navigation by
                    // FRAGMENT_NAVIGATION_DELAY milliseconds. The runnable can therefore outlive
                    // the view, which the check below handles.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // If the user left during the delay, the view is gone and navigation
                            // is skipped instead of running on a detached fragment.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // Comparing against manualRemindersFragment means that when two
                                // posted runnables run, only the first one navigates. The second
                                // sees the new destination and does nothing, while a null
                                // destination throws via requireNonNull.
                                if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.manualRemindersFragment) {
                                    Navigation.findNavController(v).navigate(ManualRemindersFragmentDirections.actionManualRemindersFragmentToSMSRemindersFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                // The error is logged and the app process is restarted, discarding
                                // all in-memory state.
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.manualRemindersFragment) {
                            // Immediate path: same destination check, but with empty NavOptions
                            // and therefore no transition animations.
                            Navigation.findNavController(v).navigate(ManualRemindersFragmentDirections.actionManualRemindersFragmentToSMSRemindersFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // Same flow as the SMS row, using the action to the WhatsApp reminders screen.
        relativeLayoutWhatsAppReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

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
                                if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.manualRemindersFragment) {
                                    Navigation.findNavController(v).navigate(ManualRemindersFragmentDirections.actionManualRemindersFragmentToWhatsAppRemindersFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.manualRemindersFragment) {
                            Navigation.findNavController(v).navigate(ManualRemindersFragmentDirections.actionManualRemindersFragmentToWhatsAppRemindersFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });

        return view;
    }
}
