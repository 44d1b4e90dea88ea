/*
 * Shows the dialog_auth_required layout in a dialog whose window background is transparent, so
 * only the layout's own shape is drawn, and closes it on OK. The window animation is set only when
 * sp_animate_dialogs is on, which it is by default, so the switch on the app preferences screen
 * controls it.
 */
package com.sollatix.checkinbeauty.screens.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.sollatix.checkinbeauty.R;

import java.util.Objects;

/**
 * Tells a signed-out master that the feature needs an account: the dialog that several screens
 * show inline (dialog_auth_required), as a destination of the graph. OK closes it.
 */
public class AuthRequiredDialogFragment extends DialogFragment {

    /**
     * Time of the last accepted OK tap, from elapsedRealtime; 0 lets the first tap through.
     */
    private long timeButtonClick = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.dialog_auth_required, container, false);

        if (context.getSharedPreferences("shared_preferences_animate_dialogs", Context.MODE_PRIVATE).getBoolean("sp_animate_dialogs", true)) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnim;
        }

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 200 ms of the last accepted one are dropped; for example, a second
                // tap 150 ms later does nothing.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) {
                    return;
                }
                timeButtonClick = SystemClock.elapsedRealtime();

                dismiss();
            }
        });

        return view;
    }
}
