/*
 * Shows an instruction dialog whose layout follows the same saved colour theme as the history
 * dialog: "tiffany" selects the alternate layout, and anything else gives the purple one.
 * onCreateView inflates the layout, looks up its text views and gives the time label a font loaded
 * from assets. onResume then attaches the OK handler that closes the dialog. This relies on
 * onCreateView having already run, so that the button field is set.
 */
package com.sollatix.checkinbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

public class InstructionDialog extends DialogFragment {

    Context context;
    View view;

    TextView textViewSingleEvent;
    TextView textViewTime;
    TextView textViewCopy;
    TextView textViewEventTime;
    TextView textViewEventClient;
    TextView textViewInstructionOkay;

    SharedPreferences sharedPreferencesColor;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Replaces the default dialog window background with a transparent one; requireNonNull
        // throws if the fragment is not showing as a dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        context = inflater.getContext();

        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // With no saved value, the default "purple" applies; unknown values also fall back to the
        // purple layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_instruction, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_instruction_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_instruction, container, false);
        }

        textViewSingleEvent = view.findViewById(R.id.textViewSingleEvent);

        textViewTime = view.findViewById(R.id.textViewTime);
        // The font file is loaded from the app's assets folder; createFromAsset fails if that path
        // does not exist.
        Typeface typefaceTime = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Renew.ttf");
        textViewTime.setTypeface(typefaceTime);

        textViewCopy = view.findViewById(R.id.textViewCopy);
        textViewEventTime = view.findViewById(R.id.textViewEventTime);
        textViewEventClient = view.findViewById(R.id.textViewEventClient);

        textViewInstructionOkay = view.findViewById(R.id.textViewInstructionOkay);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // setOnClickListener replaces any earlier listener, so attaching it on every resume still
        // leaves exactly one handler.
        textViewInstructionOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstructionDialog.this.dismiss();
            }
        });
    }
}
