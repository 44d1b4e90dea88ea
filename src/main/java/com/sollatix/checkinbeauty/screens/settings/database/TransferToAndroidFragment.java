/*
 * Shows two ways to move the database to an Android device, via storage or via a file, and opens
 * the matching screen when one is tapped. Both rows share one double-tap guard and the same
 * navigation logic. If the animate-fragments preference is on, navigation waits
 * Utils.FRAGMENT_NAVIGATION_DELAY and uses enter, exit and pop animations; otherwise it happens at
 * once without them. Navigation only happens while this screen is still the current destination,
 * and a NullPointerException during navigation restarts the process.
 */
package com.sollatix.checkinbeauty.screens.settings.database;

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

public class TransferToAndroidFragment extends Fragment {

    private Context context;
    /**
     * Last accepted tap time, shared by both rows, so a tap on the second row within
     * Utils.TIME_BUTTON_CLICK_PREVENT of the first is ignored too.
     */
    private long timeButtonClick = 0;
    private RelativeLayout relativeLayoutTransferToAndroidViaStorage, relativeLayoutTransferToAndroidViaFile;
    /**
     * Read again on every tap, so a change to the animation setting takes effect without
     * recreating this screen.
     */
    private SharedPreferences sharedPreferencesAnimateFragments;
    private View view;

    public TransferToAndroidFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_transfer_to_android, container, false);

        context = inflater.getContext();
        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        relativeLayoutTransferToAndroidViaStorage = view.findViewById(R.id.relativeLayoutTransferToAndroidViaStorage);
        relativeLayoutTransferToAndroidViaFile = view.findViewById(R.id.relativeLayoutTransferToAndroidViaFile);

        // Opens the via-storage screen.
        relativeLayoutTransferToAndroidViaStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent double-click
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // A missing key reads as true, so the delay and the animations apply until the
                // preference is stored as false.
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    // The Handler is created on the main thread during the click, so the Runnable
                    // runs on that thread after the delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment's view can be destroyed during the delay, for example
                            // after a back press; the run is then skipped so no navigation starts
                            // from a screen that is gone.
                            if (getView() == null) {
                                return;
                            }
                            try {
                                // Inside the Runnable, view is the clicked row passed to onClick,
                                // not the fragment field, and the NavController is found from it.
                                // The destination check stops a second delayed run from navigating
                                // again once the first has moved on.
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.transferToAndroidFragment) {
                                    Navigation.findNavController(view).navigate(TransferToAndroidFragmentDirections.actionTransferToAndroidFragmentToTransferToAndroidViaStorageFragment(), new NavOptions.Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                                }
                            } catch (NullPointerException e) {
                                // A NullPointerException, such as the one requireNonNull throws
                                // for a missing destination, is logged and the app process is
                                // restarted.
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.transferToAndroidFragment) {
                            // Empty NavOptions give the default transition with no custom
                            // animations.
                            Navigation.findNavController(view).navigate(TransferToAndroidFragmentDirections.actionTransferToAndroidFragmentToTransferToAndroidViaStorageFragment(), new NavOptions.Builder().build());
                        }
                    } catch (NullPointerException e) {
                        Log.d("FS", "Navigation error: " + e.getMessage());
                        ProcessPhoenix.triggerRebirth(context);
                    }
                }
            }
        });

        // Same flow as the storage row, but it opens the via-file screen.
        relativeLayoutTransferToAndroidViaFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent double-click
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                if (sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            try {
                                if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.transferToAndroidFragment) {
                                    Navigation.findNavController(view).navigate(TransferToAndroidFragmentDirections.actionTransferToAndroidFragmentToTransferToAndroidViaFileFragment(), new NavOptions.Builder()
                                            .setEnterAnim(R.anim.enter_anim)
                                            .setExitAnim(R.anim.exit_anim)
                                            .setPopEnterAnim(R.anim.popup_enter_anim)
                                            .setPopExitAnim(R.anim.popup_exit_anim)
                                            .build());
                                }
                            } catch (NullPointerException e) {
                                Log.d("FS", "Navigation error: " + e.getMessage());
                                ProcessPhoenix.triggerRebirth(context);
                            }
                        }
                    }, Utils.FRAGMENT_NAVIGATION_DELAY);
                } else {
                    try {
                        if (Objects.requireNonNull(Navigation.findNavController(view).getCurrentDestination()).getId() == R.id.transferToAndroidFragment) {
                            Navigation.findNavController(view).navigate(TransferToAndroidFragmentDirections.actionTransferToAndroidFragmentToTransferToAndroidViaFileFragment(), new NavOptions.Builder().build());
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
