/*
 * Builds a dialog that cannot be cancelled around dialog_reload_required, shows the
 * reload-required text, and on OK dismisses itself and restarts the process through
 * ProcessPhoenix, so screens read the saved preferences again as they open.
 */
package com.sollatix.checkinbeauty.screens.settings.appPreferences;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sollatix.checkinbeauty.R;

import java.util.Objects;

/**
 * The reload dialog that the schedule and app preferences open after saving: the app must restart
 * to apply them, so it cannot be cancelled and OK restarts the app process.
 */
public class ConfirmSaveAppPreferencesDialogFragment extends DialogFragment {

    /**
     * Time of the last accepted OK tap, from elapsedRealtime.
     */
    private long timeButtonClick = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With setCancelable(false), back presses and outside taps do not close the dialog, so OK
        // and the restart are the only way out.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background leaves only the layout's own shape visible.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.dialog_reload_required, container, false);
        TextView textViewReloadRequired = view.findViewById(R.id.textViewReloadRequired);
        textViewReloadRequired.setText(context.getString(R.string.app_preferences_reload_required));

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 300 ms of the last accepted one are ignored, so a quick burst of
                // taps triggers one restart.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 300) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                // Dismissed first so the dialog does not linger while the process restarts.
                dismiss();
                ProcessPhoenix.triggerRebirth(context);
            }
        });

        return view;
    }
}
