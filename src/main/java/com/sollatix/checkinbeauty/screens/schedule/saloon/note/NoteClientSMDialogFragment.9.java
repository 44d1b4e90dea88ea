package com.sollatix.checkinbeauty.screens.schedule.saloon.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.fragment.app.DialogFragment;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.shared.ReloadSMModel;
import com.sollatix.checkinbeauty.shared.SharedReloadSM;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog for one saloon note. It holds the note and client state and opens the reminder, finance
 * and transfer sub-dialogs from it.
 */
public class NoteClientSMDialogFragment extends DialogFragment {

    private Context context;

    private SaloonClient clientProfile;
    private List<Integer> selectedServicesIds = new ArrayList<>();
    private List<Service> selectedServices = new ArrayList<>();
    private String date = "";
    private String savedTime = "";
    private String selectedTime = "";
    private String noteDateRemindWhatsApp = "";
    private String clientFirestoreId = "";
    private String clientName = "";
    private String monthYear = "";
    private String currency = "USD";

    private int noteId = 0;
    private int clientId = 0;
    private int income = 0;
    private int tips = 0;
    private int expenses = 0;

    /**
     * One click timestamp is shared by every button in every sub-dialog. A tap within 200 ms of
     * the last accepted tap on any of them is ignored.
     */
    private long timeButtonClick = 0;
    private long timestamp = 0;

    private SharedPreferences sharedPreferencesWhatsAppRemindersTemplate;
    private SharedPreferences sharedPreferencesFinance;
    private SharedReloadSM sharedReloadSM;
    private ReloadSMModel mReloadSMModel;

    private AlertDialog alertDialogAnyRemind;
    private AlertDialog alertDialogAddFinance;
    private AlertDialog alertDialogTransferNote;

    private TextView textViewIncome;
    private TextView textViewTips;
    private TextView textViewExpenses;
    private AppCompatButton appCompatButtonOk;

    private void sendAnyRemind() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_any_remind, null);

        ImageFilterView imageFilterViewViber = view.findViewById(R.id.imageFilterViewViber);
        ImageFilterView imageFilterViewTelegram = view.findViewById(R.id.imageFilterViewTelegram);
        ImageFilterView imageFilterViewFacebook = view.findViewById(R.id.imageFilterViewFacebook);
        ImageFilterView imageFilterViewInstagram = view.findViewById(R.id.imageFilterViewInstagram);

        // viber
        if (clientProfile.getPhoneNumber().length() == 0){
            imageFilterViewViber.setAlpha(0.2f);
        } else {
            imageFilterViewViber.setAlpha(1.0f);
        }

        // telegram
        if (clientProfile.getTelegram().length() == 0){
            imageFilterViewTelegram.setAlpha(0.2f);
        } else {
            imageFilterViewTelegram.setAlpha(1.0f);
        }

        // facebook
        if (clientProfile.getFacebook().length() == 0){
            imageFilterViewFacebook.setAlpha(0.2f);
        } else {
            imageFilterViewFacebook.setAlpha(1.0f);
        }

        // instagram
        if (clientProfile.getInstagram().length() == 0){
            imageFilterViewInstagram.setAlpha(0.2f);
        } else {
            imageFilterViewInstagram.setAlpha(1.0f);
        }

        // Saved templates override the string resources. The third template has no resource
        // default, so unless one is saved it adds nothing.
        String remindTemplate1 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_1", context.getString(R.string.whatsapp_reminders_template_1));
        String remindTemplate2 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_2", context.getString(R.string.whatsapp_reminders_template_2));
        String remindTemplate3 = sharedPreferencesWhatsAppRemindersTemplate.getString("sp_whatsapp_reminders_template_3", "");
        // The text is built once, when the dialog opens. With templates "A", "B" and no third,
        // date D and time T, it gives "A D B T " with a trailing space.
        String reminderText = remindTemplate1 + " " + noteDateRemindWhatsApp + " " + remindTemplate2 + " " + selectedTime + " " + remindTemplate3;

        imageFilterViewViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This ignores repeated taps so the messenger is not launched twice.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startViber(clientProfile.getPhoneNumber(), reminderText, context);
            }
        });

        imageFilterViewTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                // Telegram gets both the phone number and the handle, while the other messengers
                // get one value each.
                Utils.startTelegram(clientProfile.getPhoneNumber(), clientProfile.getTelegram(), reminderText, context);
            }
        });

        imageFilterViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();
                Utils.startFacebook(clientProfile.getFacebook(), reminderText, context);
            }
        });

        imageFilterViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                Utils.startInstagram(clientProfile.getInstagram(), reminderText, context);
            }
        });

        builder.setView(view);
        alertDialogAnyRemind = builder.create();
        // The window background is made transparent so only the layout's own background shows.
        Objects.requireNonNull(alertDialogAnyRemind.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAnyRemind.show();
    }

    private void startAlertDialogAddFinance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_finance_for_day, null);

        AppCompatEditText appCompatEditTextIncome = view.findViewById(R.id.appCompatEditTextIncome);
        AppCompatEditText appCompatEditTextTips = view.findViewById(R.id.appCompatEditTextTips);
        AppCompatEditText appCompatEditTextExpenses = view.findViewById(R.id.appCompatEditTextExpenses);
        TextView textViewIncomeDescription = view.findViewById(R.id.textViewIncomeDescription);

        AppCompatButton appCompatButtonOk = view.findViewById(R.id.appCompatButtonOk);

        // Summing service prices into income is on unless the preference is saved as false.
        boolean isSumIncomeFromService = sharedPreferencesFinance.getBoolean("sp_finance_sum_income_from_services", true);

        if (isSumIncomeFromService){
            int sumIncome = 0;

            // Only positive prices are added. For prices 500, 0 and 300 the sum is 800, and the
            // description shows because at least one price counted.
            for (int i = 0; i < selectedServices.size(); i++) {
                if (selectedServices.get(i).getPrice() > 0){
                    sumIncome = sumIncome + selectedServices.get(i).getPrice();
                    textViewIncomeDescription.setVisibility(View.VISIBLE);
                }
            }

            // A sum of 0 leaves the current income untouched. A positive sum replaces it,
            // including any value typed earlier, each time this dialog opens.
            if (sumIncome > 0){
                income = sumIncome;
            }
        }

        String i = "";
        String t = "";
        String e = "";

        // Zero values appear as empty fields rather than "0".
        if (income > 0) i = String.valueOf(income);
        if (tips > 0) t = String.valueOf(tips);
        if (expenses > 0) e = String.valueOf(expenses);

        appCompatEditTextIncome.setText(i);
        appCompatEditTextTips.setText(t);
        appCompatEditTextExpenses.setText(e);

        builder.setView(view);
        alertDialogAddFinance = builder.create();
        Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogAddFinance.show();

        // On OK, each field writes both the fragment's amount and its label. An empty or blank
        // field counts as 0.
        appCompatButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                if (appCompatEditTextIncome.getText() != null) {
                    if (appCompatEditTextIncome.getText().toString().trim().length() > 0) {
                        // Integer.parseInt throws on text that is not a whole number or is outside
                        // the int range.
                        income = Integer.parseInt(appCompatEditTextIncome.getText().toString().trim());
                    } else {
                        income = 0;
                    }
                    // The label shows the currency symbol followed by the thousands-formatted
                    // amount, for example 1500 in USD.
                    String incomeText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(income);
                    textViewIncome.setText(incomeText);
                }

                if (appCompatEditTextTips.getText() != null) {
                    if (appCompatEditTextTips.getText().toString().trim().length() > 0) {
                        tips = Integer.parseInt(appCompatEditTextTips.getText().toString().trim());
                    } else {
                        tips = 0;
                    }
                    String tipsText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(tips);
                    textViewTips.setText(tipsText);
                }

                if (appCompatEditTextExpenses.getText() != null) {
                    if (appCompatEditTextExpenses.getText().toString().trim().length() > 0) {
                        expenses = Integer.parseInt(appCompatEditTextExpenses.getText().toString().trim());
                    } else {
                        expenses = 0;
                    }
                    String expensesText = Utils.getCurrency(currency, context) + " " + Utils.getThousandFormat(expenses);
                    textViewExpenses.setText(expensesText);
                }

                alertDialogAddFinance.dismiss();
            }
        });
    }

    private void startAlertDialogTransferNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_transfer_note, null);

        RelativeLayout relativeLayoutDeleteEmptySeatThisNote = view.findViewById(R.id.relativeLayoutDeleteEmptySeatThisNote);
        SwitchCompat switchCompatDeleteEmptySeatThisNote = view.findViewById(R.id.switchCompatDeleteEmptySeatThisNote);
        AppCompatButton appCompatButtonTransferNote = view.findViewById(R.id.appCompatButtonTransferNote);

        builder.setView(view);
        alertDialogTransferNote = builder.create();
        Objects.requireNonNull(alertDialogTransferNote.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        alertDialogTransferNote.show();

        // Tapping anywhere on the row flips the switch, so the whole row acts as its touch target.
        relativeLayoutDeleteEmptySeatThisNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (switchCompatDeleteEmptySeatThisNote.isChecked()){
                    switchCompatDeleteEmptySeatThisNote.setChecked(false);
                } else {
                    switchCompatDeleteEmptySeatThisNote.setChecked(true);
                }
            }
        });

        appCompatButtonTransferNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This debounce uses the shared timestamp, so a tap right after any other dialog
                // button is dropped.
                if (SystemClock.elapsedRealtime() - timeButtonClick < 200) return;
                timeButtonClick = SystemClock.elapsedRealtime();

                boolean isNetworkAvailable = Utils.isNetworkAvailable(context);

                // The transfer starts only with a network connection. Offline, the dialog stays
                // open and a toast is shown.
                if (isNetworkAvailable) {
                    alertDialogTransferNote.dismiss();

                    if (switchCompatDeleteEmptySeatThisNote.isChecked()) {
                        mReloadSMModel.setTransferNoteDeleteEmptySeat(true);
                    } else {
                        mReloadSMModel.setTransferNoteDeleteEmptySeat(false);
                    }

                    // Transfer mode carries the note's source date, time, month, timestamp and
                    // client so the target slot can be filled later. The new time starts as the
                    // selected time, and the old one is savedTime.
                    mReloadSMModel.setTransferNoteModeOn(true);
                    mReloadSMModel.setTransferNoteId(noteId);
                    mReloadSMModel.setTransferNoteTime(selectedTime);
                    mReloadSMModel.setTransferNoteTimeFrom(savedTime);
                    mReloadSMModel.setTransferNoteDateFrom(date);
                    mReloadSMModel.setTransferNoteMonthYearFrom(monthYear);
                    mReloadSMModel.setTransferNoteClientPersonalId(clientId);
                    mReloadSMModel.setTransferNoteClientFirestoreId(clientFirestoreId);
                    mReloadSMModel.setTransferNoteTimestampFrom(timestamp);
                    mReloadSMModel.setTransferNoteSelectedServicesIds(selectedServicesIds);
                    mReloadSMModel.setTransferNoteClientName(clientName);

                    // The model is published only after every transfer field is set, so a reader
                    // never sees half-filled transfer state.
                    sharedReloadSM.setReloadSMModel(mReloadSMModel);

                    // This fragment closes once the transfer state has been handed to the shared
                    // model.
                    dismiss();

                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_on_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
