/*
 * The switches start from the stored values. Tapping a row only flips its switch in memory. The
 * Save handler writes both values through apply, then navigates to
 * ConfirmSaveAppPreferencesDialogFragment, whose OK restarts the app so the new values take
 * effect.
 */
package com.sollatix.checkinbeauty.screens.settings.appPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;

import java.util.Objects;

/**
 * App preferences: whether screens and dialogs animate (sp_animate_fragments and
 * sp_animate_dialogs, both on by default), as switches. Save writes both and opens the reload
 * dialog, since the screens read them as they open.
 */
public class AppPreferencesFragment extends Fragment {

    /**
     * Each setting lives in its own preferences file; the dialogs read sp_animate_dialogs from
     * shared_preferences_animate_dialogs.
     */
    private SharedPreferences sharedPreferencesAnimateFragments, sharedPreferencesAnimateDialogs;
    private SwitchCompat switchCompatAnimateFragments, switchCompatAnimateDialogs;
    /**
     * Time of the last accepted Save tap, from elapsedRealtime.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_preferences, container, false);
        Context context = inflater.getContext();

        sharedPreferencesAnimateFragments = context.getSharedPreferences("shared_preferences_animate_fragments", Context.MODE_PRIVATE);
        sharedPreferencesAnimateDialogs = context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE);

        RelativeLayout relativeLayoutAnimateFragments = view.findViewById(R.id.relativeLayoutAnimateFragments);
        RelativeLayout relativeLayoutAnimateDialogs = view.findViewById(R.id.relativeLayoutAnimateDialogs);
        switchCompatAnimateFragments = view.findViewById(R.id.switchCompatAnimateFragments);
        switchCompatAnimateDialogs = view.findViewById(R.id.switchCompatAnimateDialogs);
        AppCompatButton appCompatButtonSaveAppPreferences = view.findViewById(R.id.appCompatButtonSaveAppPreferences);

        // Missing keys read as true, the same default the dialogs use, so on a fresh install both
        // switches show as on.
        switchCompatAnimateFragments.setChecked(sharedPreferencesAnimateFragments.getBoolean("sp_animate_fragments", true));
        switchCompatAnimateDialogs.setChecked(sharedPreferencesAnimateDialogs.getBoolean("sp_animate_dialogs", true));

        // A row flips its switch; nothing is stored until Save.
        relativeLayoutAnimateFragments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCompatAnimateFragments.toggle();
            }
        });
        relativeLayoutAnimateDialogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCompatAnimateDialogs.toggle();
            }
        });

        appCompatButtonSaveAppPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within Utils.TIME_BUTTON_CLICK_PREVENT of the last accepted one are
                // ignored.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // apply updates the in-memory values at once and writes them to disk in the
                // background.
                sharedPreferencesAnimateFragments.edit().putBoolean("sp_animate_fragments", switchCompatAnimateFragments.isChecked()).apply();
                sharedPreferencesAnimateDialogs.edit().putBoolean("sp_animate_dialogs", switchCompatAnimateDialogs.isChecked()).apply();

                try {
                    // The action is fired only while the current destination is still this screen,
                    // so a second tap cannot fire it from the dialog, where the action does not
                    // exist.
                    if (Objects.requireNonNull(Navigation.findNavController(v).getCurrentDestination()).getId() == R.id.appPreferencesFragment) {
                        Navigation.findNavController(v).navigate(R.id.action_appPreferencesFragment_to_confirmSaveAppPreferencesDialogFragment);
                    }
                } catch (NullPointerException e) {
                    Log.d("FS", "Navigation error: " + e.getMessage());
                    ProcessPhoenix.triggerRebirth(context);
                }
            }
        });

        return view;
    }
}
