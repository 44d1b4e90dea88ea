/*
 * Shows the reminders settings screen and sends the user to either the client or the master
 * reminders screen when one of its two rows is tapped. Both tap handlers share one debounce
 * timestamp and read an animation flag from shared preferences. With the flag set they navigate
 * after a delay with enter, exit and pop animations; without it they navigate at once with default
 * options. Before navigating they check that the controller is still on this screen, and if the
 * current destination is missing they log it and restart the app process.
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

import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

import java.util.Objects;

public class RemindersFragment extends Fragment {
    private RelativeLayout relativeLayoutClientReminders, relativeLayoutMasterReminders;
    private View view;
    private Context context;
    private SharedPreferences sharedPreferencesAnimateFragments;
    /**
     * Elapsed-realtime stamp of the last accepted tap, shared by both rows, so a tap on one also
     * blocks a quick tap on the other. Zero lets the first tap through once uptime exceeds the
     * window.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reminders, container, false);
        context = inflater.getContext();
        // Private preferences file that holds the animation flag; it is read on every tap, so a
        // changed setting applies without recreating the fragment.
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        relativeLayoutClientReminders = view.findViewById(R.id.relativeLayoutClientReminders);
        relativeLayoutMasterReminders = view.findViewById(R.id.relativeLayoutMasterReminders);

        relativeLayoutClientReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated taps within 250 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                // Only accepted taps move the stamp, so the window counts from the last accepted
                // tap. For example, after a tap accepted at 5000, a tap at 5100 is dropped
                // whenever the window is longer than 100 ms.
                timeButtonClick = SystemClock.elapsedRealtime();
                // A missing key reads as true, so animated navigation is the default.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    // The runnable runs later on the thread that created the Handler, and by then
                    // the fragment may already be gone.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the fragment's view was destroyed during the delay, navigating
                            // from it would fail, so the tap is dropped.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // Navigate only while the controller is still on this screen, so a
                                // second navigation never runs this action from another
                                // destination where it is not defined. requireNonNull turns a
                                // missing destination into the NullPointerException handled below.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.remindersFragment) {
                                    Navigation.findNavController(view).navigate(RemindersFragmentDirections.actionRemindersFragmentToClientRemindersFragment(),
                                            new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException e) {
                                // A null current destination leaves navigation unusable, so the
                                // whole app process is restarted instead of staying on this
                                // screen.
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    // Animations off: navigate immediately with empty NavOptions, so no custom
                    // transition animations play.
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.remindersFragment) {
                            Navigation.findNavController(view).navigate(RemindersFragmentDirections.actionRemindersFragmentToClientRemindersFragment(),
                                    new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // Same flow as the client row; only the navigation action differs.
        relativeLayoutMasterReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated taps within 250 ms
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.remindersFragment) {
                                    Navigation.findNavController(view).navigate(RemindersFragmentDirections.actionRemindersFragmentToMasterRemindersFragment(),
                                            new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim)
                                                    .setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.remindersFragment) {
                            Navigation.findNavController(view).navigate(RemindersFragmentDirections.actionRemindersFragmentToMasterRemindersFragment(),
                                    new NavOptions.Builder().build());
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
