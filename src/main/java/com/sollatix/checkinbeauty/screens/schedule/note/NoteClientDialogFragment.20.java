package com.sollatix.checkinbeauty.screens.schedule.note;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import com.sollatix.checkinbeauty.R;
import java.util.Objects;

public class NoteClientDialogFragment extends DialogFragment {

    private Context context;
    private ProgressBar progressBar;
    private AppCompatButton appCompatButtonOk;
    private AlertDialog alertDialogNoteChangeError, alertDialogNoteNotExistsError;
    private AlertDialog alertDialogNoOwnSubscription;
    private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
    private Handler handlerCircleLoading;
    private Handler handlerProgressBar;
    /**
     * One timestamp is shared by every OK button, so a tap on any of them blocks taps on all of
     * them for the next 200 ms.
     */
    private long timeButtonClick = 0;

    /**
     * Shows a modal error that only its OK button can close. OK closes both the error and this
     * fragment.
     */
    private void showAlertNoteChangeError(boolean isDeletion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_change_error, null);
        TextView textView_description = view.findViewById(R.id.textViewDescription);
        AppCompatButton button_ok = view.findViewById(R.id.appCompatButtonOk);

        // The layout's default text covers the non-deletion case. A deletion swaps in its own
        // description.
        if (isDeletion) {
            textView_description.setText(context.getString(R.string.note_not_deleted_description));
        }

        builder.setView(view);
        alertDialogNoteChangeError = builder.create();
        // A transparent window background lets the inflated layout draw its own shape.
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(alertDialogNoteChangeError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteChangeError.show();
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoteChangeError.dismiss();
                dismiss();
            }
        });
    }

    /**
     * Unlike the error dialogs, this one can be cancelled, and OK leaves this fragment open.
     */
    private void startAlertNoSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
        AppCompatButton button_ok = view.findViewById(R.id.appCompatButtonOk);
        builder.setView(view);
        alertDialogNoOwnSubscription = builder.create();
        Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoOwnSubscription.show();
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoOwnSubscription.dismiss();
            }
        });
    }

    private void showAlertNoteNotExistsError(boolean isDeletion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_note_not_exists_error, null);
        TextView textView_description = view.findViewById(R.id.textViewDescription);
        AppCompatButton button_ok = view.findViewById(R.id.appCompatButtonOk);
        if (isDeletion) textView_description.setText(context.getString(R.string.note_not_deleted_not_exists_description));

        builder.setView(view);
        alertDialogNoteNotExistsError = builder.create();
        Objects.requireNonNull(alertDialogNoteNotExistsError.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogNoteNotExistsError.show();
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                alertDialogNoteNotExistsError.dismiss();
                dismiss();
            }
        });
    }

    /**
     * The 300 ms delay keeps the spinner hidden for loads that finish sooner.
     * alertDialogProgressCircle must be set before the delay ends.
     */
    private void showLoading() {
        handlerCircleLoading = new Handler();
        handlerCircleLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialogProgressCircle.show();
            }
        }, 300);
    }

    /**
     * Removing the pending post stops the spinner from appearing after loading has already ended.
     */
    private void hideLoading() {
        if (handlerCircleLoading != null) {
            handlerCircleLoading.removeCallbacksAndMessages(null);
        }
        if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
    }

    private void showLoadingClients() {
        handlerProgressBar = new Handler();
        handlerProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    private void hideLoadingClients() {
        if (handlerProgressBar != null) {
            handlerProgressBar.removeCallbacksAndMessages(null);
        }
        // INVISIBLE keeps the bar's layout space, so the views around it do not shift.
        progressBar.setVisibility(View.INVISIBLE);
    }

}
