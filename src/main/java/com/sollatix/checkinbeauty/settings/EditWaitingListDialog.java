/*
 * Shows and edits one waiting-list row: a name, phone, service, customer details, comment, a
 * contact-channel code and a link. onCreateView inflates a layout chosen by the saved colour theme
 * and binds the views. onViewStateRestored registers fragment-result listeners on the parent
 * fragment manager and wires every button. One listener loads the row whose id arrives under
 * requestKeyEditWaitingList; the fragment manager holds a result posted before registration and
 * delivers it afterwards. The other listeners take values back from the messenger, link and
 * customer-details dialogs into shared fields. OK writes the views and those fields back to the
 * row, Delete removes it, and both post requestKeyAddToWaitingList before dismissing.
 */
package com.sollatix.checkinbeauty.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.CustomerDetailsDialog;
import com.sollatix.checkinbeauty.MessengerDialog;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.customers.InstagramLinkDialog;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.Objects;

/**
 * The fields below are the state shared between the result listeners, the click handlers and the
 * final update, so a value a child dialog returns survives until OK is pressed.
 */
public class EditWaitingListDialog extends DialogFragment {

    /**
     * Taken from the inflater in onCreateView; every handler and helper below uses it for database
     * access, intents and toasts.
     */
    private Context context;
    private EditText editTextPhone, editTextAddComment;
    private ImageButton imageButtonDelete;
    private ImageView imageViewMessages, imageViewButtonInstagram, imageViewButtonWhatsapp,
            imageViewButtonViber, imageViewCall;
    private AutoCompleteTextView editTextName, editTextService;
    private TextView textViewCustomerDetails, textViewButtonOK, buttonSMS;
    /**
     * Reassigned to a new helper at each database step and closed at the end of that step, so none
     * of them stays open between steps.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase sqLiteDatabase;
    private ArrayAdapter<String> nameAdapter,  serviceAdapter;

    /**
     * Channel code 0 to 8. It picks both the icon drawn by setMessengerImage and the action taken
     * when the messages icon is tapped.
     */
    private Integer messenger;
    /**
     * name, phone, service and comment are filled only just before the update; clientDetails and
     * instagramLink are kept live by the listeners and saved as they stand.
     */
    private String name, phone, service, clientDetails, instagramLink, comment;

    /**
     * The _id of the edited row. It stays 0 until the edit result arrives, and both the update and
     * the delete use it.
     */
    private long idFromDB;

    View view;
    /**
     * Theme store read in three places (layout, alert style, icons); "purple" is the default, and
     * "tiffany" is the only other value that changes anything.
     */
    SharedPreferences sharedPreferencesColor;
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    /**
     * Starts the strings empty so that the label and the truncation code have text to work on
     * before a row is loaded; code 0 shows the plain messages icon.
     */
    public EditWaitingListDialog(){
        name = "";
        phone = "";
        service = "";
        clientDetails = "";
        comment = "";
        messenger = 0;
        instagramLink = "";
        idFromDB = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the window background transparent so the layout's own background shapes the
        // dialog; requireNonNull throws if the fragment is used without a dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);
        // Any stored value other than "tiffany", including an unknown one, falls back to the
        // default layout.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
            view = inflater.inflate(R.layout.dialog_edit_waiting_list, container, false);
        }
        else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
            view = inflater.inflate(R.layout.dialog_edit_waiting_list_tiffany, container, false);
        }
        else {
            view = inflater.inflate(R.layout.dialog_edit_waiting_list, container, false);
        }

        textViewCustomerDetails = view.findViewById(R.id.textViewCustomerDetails);
        editTextPhone = view.findViewById(R.id.editTextPhone);
        editTextAddComment = view.findViewById(R.id.editTextAddComment);
        editTextName = view.findViewById(R.id.editTextName);
        editTextService = view.findViewById(R.id.editTextService);
        imageViewMessages = view.findViewById(R.id.imageViewMessages);
        imageViewButtonInstagram = view.findViewById(R.id.imageViewButtonInstagram);
        imageViewButtonWhatsapp = view.findViewById(R.id.imageViewButtonWhatsapp);
        imageViewButtonViber = view.findViewById(R.id.imageViewButtonViber);
        buttonSMS = view.findViewById(R.id.buttonSMS);
        imageViewCall = view.findViewById(R.id.imageViewCall);
        imageButtonDelete = view.findViewById(R.id.imageButtonDelete);
        textViewButtonOK = view.findViewById(R.id.textViewButtonOK);

        // Loads the font from assets each time the view is created and applies it only to the OK
        // label.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(typeface);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The listeners and click handlers are set up here, after onCreateView, so that every view
        // field they touch is already bound.
        super.onViewStateRestored(savedInstanceState);

        // Stores the channel chosen in MessengerDialog and redraws the icon at once; the choice
        // reaches the database only when OK is pressed.
        getParentFragmentManager().setFragmentResultListener("requestKeyMessengerId", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                messenger = bundle.getInt("MessengerId");
                setMessengerImage(messenger);
            }
        });

        // Replaces the link with whatever InstagramLinkDialog returns; the value is only saved on
        // OK.
        getParentFragmentManager().setFragmentResultListener("requestKeyInstagramLinkFromDialog", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                instagramLink = bundle.getString("instagramLinkFromDialog");
            }
        });

        getParentFragmentManager().setFragmentResultListener("requestKeyStringFromCustomerDialog", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {

                // A missing value becomes "" so that the substring below always has a string to
                // work on.
                if (bundle.getString("customerDetailsFromDialog") != null) {
                    clientDetails = bundle.getString("customerDetailsFromDialog");
                } else clientDetails = "";

                // Cuts the label to at most 25 characters and adds three dots when the cut is
                // full: 40 characters show as 25 plus "..." (28 shown), 10 characters show
                // unchanged, and exactly 25 also get the dots.
                String shortDetails = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
                if (shortDetails.length() == 25) {

                    shortDetails = shortDetails + "\u002E\u002E\u002E";
                    textViewCustomerDetails.setText(shortDetails);
                } else textViewCustomerDetails.setText(shortDetails);
            }
        });

        // Loads the row to edit. The caller posts its _id under this key.
        getParentFragmentManager().setFragmentResultListener("requestKeyEditWaitingList", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                // getLong gives 0 when the key is absent; the query then finds no row and takes
                // the toast branch below.
                idFromDB = bundle.getLong("idFromDB");

                dbHelper = new DBHelper(context);
                sqLiteDatabase = dbHelper.getReadableDatabase();
                // Columns are read by position: 2 name, 3 phone, 4 service, 5 details, 6 comment,
                // 7 channel code, 8 link; column 1 is never read, so this code depends on the
                // table's column order.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM waitinglist WHERE _id = '" + idFromDB + "'", null);
                // With no matching row the fields keep their earlier values and only a toast is
                // shown.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // The name is set first. If the name watcher is attached, it fires here and
                    // may fill the phone, details, link and channel from the customer record, but
                    // the lines that follow replace them with this row's values.
                    editTextName.setText(cursor.getString(2));
                    editTextPhone.setText(cursor.getString(3));
                    editTextService.setText(cursor.getString(4));
                    clientDetails = cursor.getString(5);
                    String shortDetails = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
                    if (shortDetails.length() == 25) {

                        shortDetails = shortDetails + "\u002E\u002E\u002E";
                        textViewCustomerDetails.setText(shortDetails);
                    } else textViewCustomerDetails.setText(shortDetails);

                    editTextAddComment.setText(cursor.getString(6));
                    // Assigns the field and redraws the icon in one step.
                    setMessengerImage(messenger = cursor.getInt(7));
                    instagramLink = cursor.getString(8);
                } else Toast.makeText(context, "ID error", Toast.LENGTH_SHORT).show();
                // The cursor and the helper are closed on both branches.
                cursor.close();
                dbHelper.close();
            }
        });

        // Name suggestions and the lookup watcher are attached only when the phone field already
        // holds text at this point in the lifecycle.
        if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {

            dbHelper = new DBHelper(context);
            sqLiteDatabase = dbHelper.getReadableDatabase();
            // Builds the suggestion list from all stored names; a threshold of 1 shows suggestions
            // after the first typed character.
            String[] names = dbHelper.getName();
            nameAdapter = new ArrayAdapter<>(context, R.layout.list_names, names);
            editTextName.setThreshold(1);
            editTextName.setAdapter(nameAdapter);
            editTextName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    dbHelper = new DBHelper(context);
                    sqLiteDatabase = dbHelper.getReadableDatabase();

                    // A local variable that shadows the phone field; a null result means no match
                    // and leaves the phone view as it is.
                    String phone = dbHelper.getPhone(editTextName.getText().toString());
                    if (phone != null){
                        editTextPhone.setText(phone);
                    }

                    // The field takes the lookup result as is, null included; the label is redrawn
                    // only for a non-null result.
                    clientDetails = dbHelper.getDescription(editTextName.getText().toString());
                    if (clientDetails != null){
                        String shortDetails = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
                        if (shortDetails.length() == 25) {

                            shortDetails = shortDetails + "\u002E\u002E\u002E";
                            textViewCustomerDetails.setText(shortDetails);
                        } else textViewCustomerDetails.setText(shortDetails);
                    }

                    // The link is looked up on every edit and kept when the lookup gives null. The
                    // messenger is loaded only while the field is non-null.
                    String link = dbHelper.getInstagramLink(editTextName.getText().toString());
                    if (link != null){
                        instagramLink = link;
                    }

                    if (messenger != null){
                        // Replaces the code with the stored channel for this name and redraws the
                        // icon.
                        messenger = dbHelper.getMessengerId(editTextName.getText().toString());
                        setMessengerImage(messenger);
                    }

                    // Each edit opens and closes its own helper, separate from the one closed just
                    // below.
                    dbHelper.close();
                }
            });
            // Closes the helper opened for loading the names; the watcher above opens its own.
            dbHelper.close();
        }

        // Sets the label from whatever clientDetails holds now, using the same 25-character cut;
        // on a view rebuilt after the row was loaded, this keeps the earlier details.
        if (clientDetails != null && !clientDetails.equals("")) {
            String shortDetails = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
            if (shortDetails.length() == 25) {

                shortDetails = shortDetails + "\u002E\u002E\u002E";
                textViewCustomerDetails.setText(shortDetails);
            } else textViewCustomerDetails.setText(shortDetails);
        } else textViewCustomerDetails.setText(clientDetails);

        // Service suggestions are loaded on every pass, whatever the phone field holds.
        dbHelper = new DBHelper(context);
        sqLiteDatabase = dbHelper.getReadableDatabase();
        String[] services = dbHelper.getService();
        serviceAdapter = new ArrayAdapter<>(context, R.layout.list_services, services);
        editTextService.setThreshold(1);
        editTextService.setAdapter(serviceAdapter);
        dbHelper.close();

        textViewCustomerDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts the current details under requestKeyStringCustomerDetails before showing
                // the dialog, so the new dialog finds them pending when it registers; the edited
                // text comes back through requestKeyStringFromCustomerDialog.
                Bundle bundle = new Bundle();
                bundle.putString("customerDetails", clientDetails);
                FragmentManager fm = getParentFragmentManager();
                fm.setFragmentResult("requestKeyStringCustomerDetails", bundle);
                CustomerDetailsDialog customerDetailsDialog = new CustomerDetailsDialog();
                customerDetailsDialog.show(fm, "CustomerDetailsDialog");
            }
        });

        imageViewMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches on the channel code: 0 opens the chooser, 1 the dialer, 2 the SMS
                // app, 3 Viber, 4 a WhatsApp link, 5 the stored link, 6 to 8 launch apps. Any
                // other code does nothing.
                switch (messenger){
                    case 0:
                        Bundle bundle = new Bundle();
                        // Sends the current code (0 here) so MessengerDialog can start from it;
                        // the pick returns through requestKeyMessengerId.
                        bundle.putInt("smsStatus", messenger);
                        FragmentManager fm = getParentFragmentManager();
                        fm.setFragmentResult("requestKeySmsStatus", bundle);
                        MessengerDialog messengerDialog = new MessengerDialog();
                        messengerDialog.show(fm, "MessengerDialog");
                        break;
                    case 1:
                        // ACTION_DIAL opens the dialer with the number filled in without placing
                        // the call. The intent is built first but started only when the trimmed
                        // phone is not empty.
                        Intent callIntentOK = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", editTextPhone.getText().toString().trim(), null));
                        if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                            context.startActivity(callIntentOK);
                        } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // The sms scheme opens a messaging app addressed to the number; an empty
                        // number gives a toast instead.
                        Intent smsIntentOK = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", editTextPhone.getText().toString().trim(), null));
                        if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                            context.startActivity(smsIntentOK);
                        } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                            String viberIntentOK = editTextPhone.getText().toString().trim();
                            viberViewProfile(viberIntentOK);
                        } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                            String phoneNumber = "https://api.whatsapp.com/send?phone=" + editTextPhone.getText().toString().trim();
                            Intent whatsappIntentOK = new Intent(Intent.ACTION_VIEW);
                            whatsappIntentOK.setData(Uri.parse(phoneNumber));
                            context.startActivity(whatsappIntentOK);
                        } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        // A link that passes the URL check is opened by whatever app handles it.
                        // Otherwise the current link is sent to InstagramLinkDialog, whose answer
                        // comes back through requestKeyInstagramLinkFromDialog.
                        if (URLUtil.isValidUrl(instagramLink) && instagramLink != null) {
                            String instagram = instagramLink;
                            Intent instagramIntentOK = new Intent(Intent.ACTION_VIEW);
                            instagramIntentOK.setData(Uri.parse(instagram));
                            context.startActivity(instagramIntentOK);
                        }
                        else {
                            Bundle bundleInstagramLink = new Bundle();
                            bundleInstagramLink.putString("instagramLink", instagramLink);
                            FragmentManager fmInstagramLink = getParentFragmentManager();
                            fmInstagramLink.setFragmentResult("requestKeyInstagramLink", bundleInstagramLink);
                            InstagramLinkDialog instagramLinkDialog = new InstagramLinkDialog();
                            instagramLinkDialog.show(fmInstagramLink, "InstagramLinkDialog");
                        }
                        break;
                    case 6:
                        launchTelegram();
                        break;
                    case 7:
                        launchFb();
                        break;
                    case 8:
                        launchVk();
                        break;
                }
            }
        });
        imageViewMessages.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press always opens the channel chooser, whatever the current code is.
                // Returning true consumes the press, so the click action does not also run.
                Bundle bundle = new Bundle();
                bundle.putInt("smsStatus", messenger);
                FragmentManager fm = getParentFragmentManager();
                fm.setFragmentResult("requestKeySmsStatus", bundle);
                MessengerDialog messengerDialog = new MessengerDialog();
                messengerDialog.show(fm, "MessengerDialog");
                return true;
            }
        });

        imageViewButtonInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as channel code 5 above: open a valid link, otherwise ask for one.
                if (URLUtil.isValidUrl(instagramLink) && instagramLink != null){
                    String instagramOK = instagramLink;
                    Intent instagramIntentOK = new Intent(Intent.ACTION_VIEW);
                    instagramIntentOK.setData(Uri.parse(instagramOK));
                    context.startActivity(instagramIntentOK);
                } else {
                    Bundle bundleInstagramLink = new Bundle();
                    bundleInstagramLink.putString("instagramLink", instagramLink);
                    FragmentManager fmInstagramLink = getParentFragmentManager();
                    fmInstagramLink.setFragmentResult("requestKeyInstagramLink", bundleInstagramLink);
                    InstagramLinkDialog instagramLinkDialog = new InstagramLinkDialog();
                    instagramLinkDialog.show(fmInstagramLink, "InstagramLinkDialog");
                }
            }
        });

        imageViewButtonInstagram.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press always opens the link editor, even when the stored link is valid.
                Bundle bundleInstagramLink = new Bundle();
                bundleInstagramLink.putString("instagramLink", instagramLink);
                FragmentManager fmInstagramLink = getParentFragmentManager();
                fmInstagramLink.setFragmentResult("requestKeyInstagramLink", bundleInstagramLink);
                InstagramLinkDialog instagramLinkDialog = new InstagramLinkDialog();
                instagramLinkDialog.show(fmInstagramLink, "InstagramLinkDialog");
                return true;
            }
        });

        imageViewButtonWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button always uses the phone, whatever the chosen channel code is; the link
                // is built as in case 4.
                if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                    String phoneNumber = "https://api.whatsapp.com/send?phone=" + editTextPhone.getText().toString().trim();
                    Intent whatsappIntentOK = new Intent(Intent.ACTION_VIEW);
                    whatsappIntentOK.setData(Uri.parse(phoneNumber));
                    context.startActivity(whatsappIntentOK);
                } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
            }
        });

        imageViewButtonViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Viber is reached by phone number; an empty number gives a toast instead.
                if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                    String viberPhone = editTextPhone.getText().toString().trim();
                    viberViewProfile(viberPhone);
                } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
            }
        });
        buttonSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same SMS intent as channel code 2, started only for a non-empty number.
                Intent smsIntentOK = new Intent(Intent.ACTION_VIEW,
                        Uri.fromParts("sms",editTextPhone.getText().toString().trim(),null));
                if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                    context.startActivity(smsIntentOK);
                } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
            }
        });
        imageViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dial intent as channel code 1; it only opens the dialer.
                Intent callIntentOK = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", editTextPhone.getText().toString().trim(), null));
                if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                    context.startActivity(callIntentOK);
                } else Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
            }
        });

        imageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive answer acts: it deletes the row by idFromDB, posts the same
                // added=true signal that OK sends, and closes this dialog. The negative answer
                // leaves everything unchanged.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dbHelper = new DBHelper(context);
                                dbHelper.removeFromWaitingList(idFromDB);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("added", true);
                                FragmentManager fm = getParentFragmentManager();
                                fm.setFragmentResult("requestKeyAddToWaitingList", bundle);
                                dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                // The confirmation uses the alert style that matches the theme rule used for the
                // layout.
                AlertDialog.Builder builder;
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                }
                else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    builder = new AlertDialog.Builder(context, R.style.AlertDialog_Tiffany);
                }
                else {
                    builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                }

                builder.setMessage(getResources().getString(R.string.question_remove_from_waiting_list))
                        .setPositiveButton(getResources().getString(R.string.delete_answer_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.delete_answer_no), dialogClickListener)
                        .show();
            }
        });

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs a name or a phone. The name is compared untrimmed and the phone
                // trimmed, so a name made only of spaces with an empty phone still passes.
                if (editTextName.getText().toString().equals("") && editTextPhone.getText().toString().trim().equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.toast_name_phone_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // Only these four values come from the views; the details, channel code and
                    // link are taken from the shared fields.
                    name = editTextName.getText().toString();
                    phone = editTextPhone.getText().toString().trim();
                    service = editTextService.getText().toString();
                    comment = editTextAddComment.getText().toString();
                    dbHelper = new DBHelper(context);
                    sqLiteDatabase = dbHelper.getWritableDatabase();
                    // Rewrites the row with this id through the writable database passed in, and
                    // the helper is closed right after.
                    dbHelper.updateWaitingList(idFromDB, name, phone, service, clientDetails, comment, messenger, instagramLink, sqLiteDatabase);
                    dbHelper.close();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("added", true);
                    FragmentManager fm = getParentFragmentManager();
                    // Posts added=true under requestKeyAddToWaitingList so that whoever listens on
                    // that key hears of the change, then closes.
                    fm.setFragmentResult("requestKeyAddToWaitingList", bundle);
                    dismiss();
                }
            }
        });

    }

    /**
     * Draws the icon for a channel code as the background of the messages view. Codes 0 to 2 have
     * a tiffany variant; codes 3 to 8 use one drawable in every theme; any other code leaves the
     * icon unchanged.
     */
    private void setMessengerImage(int messengerId) {

        switch (messengerId) {
            case 0:
                int smsImage;
                // A theme other than purple picks the tinted drawable only when it is "tiffany";
                // any unknown value gets the default drawable.
                if (!sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        smsImage = R.drawable.messages_tiffany;
                    } else {
                        smsImage = R.drawable.messages;
                    }
                } else {
                    smsImage = R.drawable.messages;
                }
                imageViewMessages.setBackgroundResource(smsImage);
                break;
            case 1:
                int callImage;
                if (!sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        callImage = R.drawable.call_tiffany;
                    } else {
                        callImage = R.drawable.call_active;
                    }
                } else {
                    callImage = R.drawable.call_active;
                }
                imageViewMessages.setBackgroundResource(callImage);
                break;
            case 2:
                int smsActiveImage;
                if (!sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                        smsActiveImage = R.drawable.sms_active_tiffany;
                    } else {
                        smsActiveImage = R.drawable.sms_active;
                    }
                } else {
                    smsActiveImage = R.drawable.sms_active;
                }
                imageViewMessages.setBackgroundResource(smsActiveImage);
                break;
            case 3:
                imageViewMessages.setBackgroundResource(R.drawable.viber_active);
                break;
            case 4:
                imageViewMessages.setBackgroundResource(R.drawable.whatsup_active);
                break;
            case 5:
                imageViewMessages.setBackgroundResource(R.drawable.instagram_active);
                break;
            case 6:
                imageViewMessages.setBackgroundResource(R.drawable.telegram_active);
                break;
            case 7:
                imageViewMessages.setBackgroundResource(R.drawable.facebook_active);
                break;
            case 8:
                imageViewMessages.setBackgroundResource(R.drawable.vk_active);
                break;
        }
    }

    private void launchFb() {
        if (isAppAvailable(context.getApplicationContext(), "com.facebook.katana")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page"));
            context.startActivity(intent);
        }
        else Toast.makeText(context, R.string.toast_fb_not_installed, Toast.LENGTH_SHORT).show();
    }
    /**
     * Opens the site address only when the app's package is installed; the address may be handled
     * by the app or by a browser.
     */
    private void launchVk() {
        if (isAppAvailable(context.getApplicationContext(), "com.vkontakte.android")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/"));
            context.startActivity(intent);
        }
        else Toast.makeText(context, R.string.toast_vk_not_installed, Toast.LENGTH_SHORT).show();
    }
    /**
     * Encodes the phone into a tel: URI and targets a fixed Viber activity. For example, "+1 2"
     * becomes tel:%2B1%202. If the first start throws, an equal intent is started only when it
     * resolves to an activity, so nothing happens when the app is absent.
     */
    private void viberViewProfile(String viberPhone) {
        Uri uri = Uri.parse("tel:" + Uri.encode(viberPhone));
        try {
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            intent1.setData(uri);
            context.startActivity(intent1);
        } catch (Exception e) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            intent2.setData(uri);
            if (intent2.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                context.startActivity(intent2);
            }
        }
    }
    /**
     * Opens the telegram.me address only when the app's package is installed; otherwise it shows a
     * toast.
     */
    private void launchTelegram() {

        if (isAppAvailable(context.getApplicationContext(), "org.telegram.messenger")) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
            context.startActivity(intent);
        }
        else Toast.makeText(context, R.string.toast_telegram_not_installed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports whether a package is installed: getPackageInfo returns for an installed package and
     * throws NameNotFoundException otherwise, which maps to false.
     */
    private static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
