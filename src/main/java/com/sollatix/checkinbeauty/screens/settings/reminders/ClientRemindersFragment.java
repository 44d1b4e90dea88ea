/*
 * Builds a reminders menu with two rows that navigate to the automatic and the manual reminder
 * screens. Both rows share one click timestamp for debouncing, then read the animation preference.
 * When it is on, which is the default, navigation is posted after a delay with slide animations;
 * otherwise it happens at once with no animations. Each path first checks that the nav controller
 * still sits on this fragment, and a null current destination triggers a full process restart.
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

public class ClientRemindersFragment extends Fragment {

    private View view;
    private Context context;

    private RelativeLayout relativeLayoutAutoReminders, relativeLayoutManualReminders;

    //Shared preferences
    private SharedPreferences sharedPreferencesAnimateFragments;

    /**
     * Elapsed-realtime stamp of the last accepted row tap. It is shared by both rows, so a tap on
     * either blocks the other for the cool-down window.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_client_reminders, container, false);

        context = inflater.getContext();
        // Holds the animation switch. It is read on every tap, so a change takes effect on the
        // next click without recreating the view.
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", context.MODE_PRIVATE);

        relativeLayoutAutoReminders = view.findViewById(R.id.relativeLayoutAutoReminders);
        relativeLayoutManualReminders = view.findViewById(R.id.relativeLayoutManualReminders);

        relativeLayoutAutoReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // A missing key counts as true, so the delay and the animations are used unless
                // the preference was explicitly set to false.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    // The Handler is created during a click on the main thread, so the runnable
                    // runs on that thread after FRAGMENT_NAVIGATION_DELAY milliseconds.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // By the time the delay ends, the view may have been destroyed.
                            // getView() is then null and the navigation is skipped.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // Navigating only while the current destination is this fragment
                                // keeps a second queued tap, or a tap after leaving, from firing
                                // an action the new destination does not have. requireNonNull
                                // turns a null destination into the NullPointerException caught
                                // below.
                                if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.clientRemindersFragment) {
                                    Navigation.findNavController(v).navigate(ClientRemindersFragmentDirections.actionClientRemindersFragmentToAutoRemindersFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                // The error is logged and the whole app process is restarted, so
                                // all in-memory state is lost.
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.clientRemindersFragment) {
                            // Without animations the action runs immediately with empty
                            // NavOptions, using the same destination check and restart fallback as
                            // the delayed path.
                            Navigation.findNavController(v).navigate(ClientRemindersFragmentDirections.actionClientRemindersFragmentToAutoRemindersFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });
        // Same flow as the row above, with the action to the manual reminders screen.
        relativeLayoutManualReminders.setOnClickListener(new View.OnClickListener() {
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
                                if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.clientRemindersFragment) {
                                    Navigation.findNavController(v).navigate(ClientRemindersFragmentDirections.actionClientRemindersFragmentToManualRemindersFragment(), new NavOptions.Builder().setEnterAnim(R.anim.enter_anim).setExitAnim(R.anim.exit_anim).setPopEnterAnim(R.anim.popup_enter_anim).setPopExitAnim(R.anim.popup_exit_anim).build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.clientRemindersFragment) {
                            Navigation.findNavController(v).navigate(ClientRemindersFragmentDirections.actionClientRemindersFragmentToManualRemindersFragment(), new NavOptions.Builder().build());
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
