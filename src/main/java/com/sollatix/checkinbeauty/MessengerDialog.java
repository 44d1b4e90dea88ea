/*
 * Lets the user pick one contact channel (call, SMS or one of six messengers) and exchanges it
 * with the parent as an integer code through the fragment result API. onCreateView inflates a
 * layout chosen by the saved color theme and binds the views. onResume registers for the parent's
 * "requestKeySmsStatus" result (code, Instagram link, record id), checks the matching radio button
 * through loadMessengerId, and wires the listeners. Radio changes and the cancel text rewrite
 * receivedMessengerId, and OK posts it as "requestKeyMessengerId" before dismissing. The Instagram
 * link editor opens InstagramLinkDialog only when ActivitySubscribe has stored premium status in
 * "client_preferences"; otherwise it starts ActivitySubscribe.
 */
package com.sollatix.checkinbeauty;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.customers.InstagramLinkDialog;

import java.util.Objects;

public class MessengerDialog extends DialogFragment {

    private RadioGroup radioGroupMessenger;

    private RadioButton radioButtonCall;
    private RadioButton radioButtonSMS;
    private RadioButton radioButtonViber;
    private RadioButton radioButtonWhatsup;
    private RadioButton radioButtonInstagram;
    private RadioButton radioButtonTelegram;
    private RadioButton radioButtonFacebook;
    private RadioButton radioButtonVk;

    private TextView textViewCancelChoose;
    private TextView textViewMessengerButtonOK;
    private TextView textViewChangeInstagramLink;

    /**
     * Working channel code: 0 none, 1 call, 2 SMS, 3 Viber, 4 Whatsup, 5 Instagram, 6 Telegram, 7
     * Facebook, 8 Vk. It is seeded from the parent's result, rewritten by every radio change and
     * by the cancel text, and sent back on OK.
     */
    private int receivedMessengerId;
    private int messengerId;
    /**
     * Link passed in by the parent, which Bundle.getString leaves null when the key is missing; it
     * is only forwarded to InstagramLinkDialog, never edited here.
     */
    private String instagramLink;
    /**
     * Boxed so that null means no parent result has arrived; once the result listener runs,
     * Bundle.getLong turns a missing key into 0, so it is no longer null.
     */
    private Long idFromDb;

    // For Shared Preferences Color
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    /**
     * Key and file name must match the ones ActivitySubscribe declares, since both read the same
     * saved theme.
     */
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    SharedPreferences sharedPreferencesColor;

    // For Shared Preferences premium status
    public static final String CLIENT_SECOND_ID = "client_second_id";
    /**
     * CLIENT_SECOND_ID must equal ActivitySubscribe's key of the same name, because that activity
     * writes the premium value into the same "client_preferences" file this dialog reads in
     * onResume.
     */
    SharedPreferences sharedPreferencesClient;

    View view;
    Context context;

    public MessengerDialog() {
        
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removing a white corner of an alertDialog
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Kept in a field because onResume and the click handlers need it after onCreateView
        // returns, for preferences and for starting ActivitySubscribe.
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Theme choice: "tiffany" selects the tiffany layout, while "purple", a missing value
        // (read as "purple") or any other string such as "green" falls back to the standard
        // layout. Both layouts must contain every id looked up below, or the later listener calls
        // fail.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_messenger, container, false);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_messenger_tiffany, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_messenger, container, false);
        }
        radioGroupMessenger = (RadioGroup) view.findViewById(R.id.radioGroupMessenger);
        radioButtonCall = (RadioButton) view.findViewById(R.id.radioButtonCall);
        radioButtonSMS = (RadioButton) view.findViewById(R.id.radioButtonSMS);
        radioButtonViber = (RadioButton) view.findViewById(R.id.radioButtonViber);
        radioButtonWhatsup = (RadioButton) view.findViewById(R.id.radioButtonWhatsup);
        radioButtonInstagram = (RadioButton) view.findViewById(R.id.radioButtonInstagram);
        radioButtonTelegram = (RadioButton) view.findViewById(R.id.radioButtonTelegram);
        radioButtonFacebook = (RadioButton) view.findViewById(R.id.radioButtonFacebook);
        radioButtonVk = (RadioButton) view.findViewById(R.id.radioButtonVk);
        textViewCancelChoose = view.findViewById(R.id.textViewCancelChoose);
        textViewChangeInstagramLink = view.findViewById(R.id.textViewChangeInstagramLink);
        textViewMessengerButtonOK = view.findViewById(R.id.textViewMessengerButtonOK);

        // Creating and setting font for OK button
        Typeface themeFont = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewMessengerButtonOK.setTypeface(themeFont);
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        sharedPreferencesClient = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);

        // Receiving current messenger data from the parent
        getParentFragmentManager().setFragmentResultListener("requestKeySmsStatus", this, new FragmentResultListener() {                      
                @Override
                public void onFragmentResult(String requestKey, Bundle result) {
                    // The parent sends the current code under "smsStatus", plus the link and the
                    // database id, which are kept for the link editor.
                    receivedMessengerId = result.getInt("smsStatus");
                    instagramLink = result.getString("instagramLink");
                    idFromDb = result.getLong("idFromDb");

                }
        });

        // Presets the radio group from receivedMessengerId before the change listener is attached,
        // so on the first resume this preset does not pass through onCheckedChanged.
        loadMessengerId(receivedMessengerId);

        // OnCheckedChangeListener for radioGroup's radioButtons
        radioGroupMessenger.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reverse of loadMessengerId's mapping, so the two switches must keep the same
                // codes. Only Instagram (5) shows the link editor. clearCheck reports checkedId
                // -1, which falls to default and sets 0 with the editor hidden.
                switch (checkedId){
                    case R.id.radioButtonCall:
                        receivedMessengerId = 1;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.radioButtonSMS:
                        receivedMessengerId = 2;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.radioButtonViber:
                        receivedMessengerId = 3;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.radioButtonWhatsup:
                        receivedMessengerId = 4;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.radioButtonInstagram:
                        receivedMessengerId = 5;
                        textViewChangeInstagramLink.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radioButtonTelegram:
                        receivedMessengerId = 6;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.radioButtonFacebook:
                        receivedMessengerId = 7;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.radioButtonVk:
                        receivedMessengerId = 8;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        receivedMessengerId = 0;
                        textViewChangeInstagramLink.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });

        // OnClickListener to change instagramLink
        textViewChangeInstagramLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3687 marks premium status
                if (sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1) == 3687) {
                    // CLIENT_SECOND_ID defaults to 1, so only the value ActivitySubscribe stores
                    // after an acknowledged subscription reaches this branch. The link and record
                    // id are posted under "requestKeyInstagramLink" before InstagramLinkDialog is
                    // shown, so the fragment manager already holds them under that key when the
                    // dialog is created.
                    Bundle result = new Bundle();
                    result.putString("instagramLink", instagramLink);
                    // Skipped while no parent result has arrived, since unboxing a null Long would
                    // throw.
                    if (idFromDb != null) result.putLong("idFromDb", idFromDb);
                    FragmentManager fragmentManager = getParentFragmentManager();
                    fragmentManager.setFragmentResult("requestKeyInstagramLink", result);
                    new InstagramLinkDialog().show(fragmentManager, "InstagramLinkDialog");
                } else {
                    // Non-premium users are sent to the subscription screen instead of the editor.
                    Intent intent = new Intent(context, ActivitySubscribe.class);
                    context.startActivity(intent);
                }
            }
        });

        // OnClickListener to CLEAR RadioGroup choose
        textViewCancelChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroupMessenger.clearCheck();
                // Set explicitly as well, because clearCheck reports no change when nothing was
                // checked, and the code must still end at 0.
                receivedMessengerId = 0;
            }
        });
        
        // OnClickListener for OK button
        textViewMessengerButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the working code under "requestKeyMessengerId" with key "MessengerId"
                // whether or not it changed; after the cancel text, OK sends 0.
                Bundle result = new Bundle();
                result.putInt("MessengerId", receivedMessengerId);
                getParentFragmentManager().setFragmentResult("requestKeyMessengerId", result);
                dismiss();
            }
        });
    }

    // Loading MessengerId checked RadioButton
    private void loadMessengerId(int messengerIdToLoad) {
        // Only code 5 also reveals the link editor; any code outside 1 to 8, including 0 for no
        // choice, leaves the group unchecked.
        switch (messengerIdToLoad) {
            case 1:
                radioButtonCall.setChecked(true);
                break;
            case 2:
                radioButtonSMS.setChecked(true);
                break;
            case 3:
                radioButtonViber.setChecked(true);
                break;
            case 4:
                radioButtonWhatsup.setChecked(true);
                break;
            case 5:
                radioButtonInstagram.setChecked(true);
                textViewChangeInstagramLink.setVisibility(View.VISIBLE);
                break;
            case 6:
                radioButtonTelegram.setChecked(true);
                break;
            case 7:
                radioButtonFacebook.setChecked(true);
                break;
            case 8:
                radioButtonVk.setChecked(true);
                break;
            default:
                radioGroupMessenger.clearCheck();
                break;
        }
    }

}
