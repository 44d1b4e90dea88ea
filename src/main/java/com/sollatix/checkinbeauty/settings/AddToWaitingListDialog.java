/*
 * Builds the dialog that adds a client to the waiting list: it collects name, phone, service and
 * comment, fills in client data from the database as the name is typed, and offers buttons to
 * reach the client through a phone call, SMS or one of several messengers. onCreateView picks a
 * themed layout and finds every view, and onViewStateRestored, which runs after it, wires the
 * database-backed autocomplete, the fragment result listeners and all click handlers. The fields
 * messenger, instagramLink and clientDetails are shared state: the name watcher and the results
 * from the helper dialogs write them, and the contact buttons and the OK button read them. OK
 * writes one row through DBHelper.addToWaitingList, posts a result under
 * "requestKeyAddToWaitingList" and dismisses the dialog.
 */
package com.sollatix.checkinbeauty.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.sollatix.checkinbeauty.CustomerDetailsDialog;
import com.sollatix.checkinbeauty.MessengerDialog;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.customers.InstagramLinkDialog;
import com.sollatix.checkinbeauty.database.DBHelper;

import java.util.Calendar;
import java.util.Objects;

public class AddToWaitingListDialog extends DialogFragment {

    private ImageView imageViewCall;
    private ImageView imageViewButtonViber;
    private AutoCompleteTextView editTextService;
    private ImageView imageViewButtonWhatsapp;
    private TextView textViewButtonOK;
    private ImageView imageViewButtonInstagram;
    private ImageView imageViewMessages;
    private TextView buttonSMS;
    private EditText editTextAddComment;
    private AutoCompleteTextView editTextName;
    private EditText editTextPhone;
    private TextView textViewCustomerDetails;
    /**
     * Creation time of the entry in whole seconds, set only when OK is pressed and the input
     * passes the check; it stays 0 until then.
     */
    private long dateInSeconds = 0;
    private SQLiteDatabase sqLiteDatabase;
    private String name = "";
    private String phone = "";
    private String service = "";
    /**
     * Full description text of the client, sent to CustomerDetailsDialog and stored with the
     * entry; only the label shows a shortened form of at most 25 characters plus "...".
     */
    private String clientDetails = "";
    private String comment = "";
    /**
     * Messenger code from 0 to 8, shared by the messages button switch and setMessengerImage; 0
     * makes the button open the MessengerDialog picker instead of contacting anyone.
     */
    private Integer messenger =0;
    /**
     * Link used by the Instagram buttons and saved with the entry; it is filled from the database
     * lookup by name or from the InstagramLinkDialog result.
     */
    private String instagramLink = "";
    private DBHelper dbHelper;
    private ArrayAdapter<String> serviceAdapter;
    private ArrayAdapter<String> nameAdapter;
    private Context context;
    View view;
    /**
     * Preference file and key that hold the theme name; "tiffany" selects the alternative layout
     * and icons, and every other value falls back to purple.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    SharedPreferences sharedPreferencesColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Makes the dialog window background transparent so only the inflated layout's own
        // background is drawn; requireNonNull throws if the fragment is not hosted as a dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Shared Preferences reading
        context = inflater.getContext();
        sharedPreferencesColor = context.getSharedPreferences(SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // The key defaults to "purple", so a missing preference, "purple" and any unknown value
        // all inflate the same layout, and only "tiffany" inflates the other one.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            view = inflater.inflate(R.layout.dialog_add_to_waiting_list, container, false);
        }else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            view = inflater.inflate(R.layout.dialog_add_to_waiting_list_tiffany, container, false);
        }else {
            view = inflater.inflate(R.layout.dialog_add_to_waiting_list, container, false);
        }

        textViewCustomerDetails = (TextView) view.findViewById(R.id.textViewCustomerDetails);
        editTextPhone = (EditText) view.findViewById(R.id.editTextPhone);
        editTextAddComment = (EditText) view.findViewById(R.id.editTextAddComment);
        editTextName = (AutoCompleteTextView) view.findViewById(R.id.editTextName);
        editTextService = (AutoCompleteTextView) view.findViewById(R.id.editTextService);
        imageViewMessages = (ImageView) view.findViewById(R.id.imageViewMessages);
        imageViewButtonInstagram = (ImageView) view.findViewById(R.id.imageViewButtonInstagram);
        imageViewButtonWhatsapp = (ImageView) view.findViewById(R.id.imageViewButtonWhatsapp);
        imageViewButtonViber = (ImageView) view.findViewById(R.id.imageViewButtonViber);
        buttonSMS = (TextView) view.findViewById(R.id.buttonSMS);
        imageViewCall = (ImageView) view.findViewById(R.id.imageViewCall);
        textViewButtonOK = (TextView) view.findViewById(R.id.textViewButtonOK);
        // The custom font is loaded from assets on every view creation and applied to the OK label
        // only.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(typeface);

        return view;
    }

    /**
     * Registers every listener after the view exists; the result listeners use this fragment as
     * lifecycle owner, so they stop receiving results once it is destroyed.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

            // MessengerDialog replies here with the chosen code, which replaces the current one
            // and redraws the messages icon at once.
            getParentFragmentManager().setFragmentResultListener("requestKeyMessengerId", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    messenger = result.getInt("MessengerId");
                    setMessengerImage(messenger);
                }
            });

            // Takes the link typed in InstagramLinkDialog; getString returns null if the key is
            // missing, and the Instagram buttons then open the link dialog again.
            getParentFragmentManager().setFragmentResultListener("requestKeyInstagramLinkFromDialog", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    instagramLink = result.getString("instagramLinkFromDialog");
                }
            });

            // A null description is turned into "" so the substring below cannot fail; the label
            // shows the first 25 characters with "..." added when exactly 25 were taken, e.g. a
            // 30-character text shows 25 characters plus "...", and a 25-character text also gets
            // "...".
            getParentFragmentManager().setFragmentResultListener("requestKeyStringFromCustomerDialog", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    if (result.getString("customerDetailsFromDialog") != null) {
                        clientDetails = result.getString("customerDetailsFromDialog");
                    } else {
                        clientDetails = "";
                    }
                    String name2;
                    name2 = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
                    if (name2.length() == 25) {
                        name2 = name2 + "...";
                        textViewCustomerDetails.setText(name2);
                    } else {
                        textViewCustomerDetails.setText(name2);
                    }
                }
            });

            // Инициализация и адаптер для автозаполнения полей ввода имён из базы данных
            dbHelper = new DBHelper(context);
            sqLiteDatabase = dbHelper.getReadableDatabase();
            // Names are read once per view creation, so a client saved while the dialog is open
            // only shows up in suggestions after it is opened again.
            String[] namesResult = dbHelper.getName();
            nameAdapter = new ArrayAdapter<>(context, R.layout.list_names, namesResult);
            editTextName.setThreshold(1); // Количество букв ввода, чтобы начал сработать фильтр подбора слов
            editTextName.setAdapter(nameAdapter);
            // Each change of the name text runs exact lookups by the current text for phone,
            // description, Instagram link and messenger code, opening a new DBHelper for the edit
            // and closing it at the end.
            editTextName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    dbHelper = new DBHelper(context);
                    sqLiteDatabase = dbHelper.getReadableDatabase();
                    String phoneResult = dbHelper.getPhone(editTextName.getText().toString());
                    // The phone is overwritten only on a match, so typing a name with no match
                    // keeps whatever phone was entered or filled before.
                    if (phoneResult!=null) {
                        editTextPhone.setText(phoneResult);
                    }
                    // clientDetails takes the lookup result even when it is null, while the label
                    // is changed only for a non-null result, using the same 25-character rule as
                    // the result listener.
                    clientDetails = dbHelper.getDescription(editTextName.getText().toString());
                    if (clientDetails !=null) {
                        String name2;
                        name2 = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
                        if (name2.length() == 25) {
                            name2 = name2 + "...";
                            textViewCustomerDetails.setText(name2);
                        } else {
                            textViewCustomerDetails.setText(name2);
                        }
                    }
                    // The link is looked up on every edit and kept when the lookup gives null.
                    String linkResult = dbHelper.getInstagramLink(editTextName.getText().toString());
                    if (linkResult!=null) {
                        instagramLink = linkResult;
                    }
                    // Messenger is refreshed from the database, and the icon redrawn, only while
                    // it is non-null.
                    if(messenger!=null) {
                        messenger = dbHelper.getMessengerId(editTextName.getText().toString());
                        setMessengerImage(messenger);
                    }
                    // Closes the helper opened at the start of this edit so a fresh one can be
                    // opened on the next keystroke.
                    dbHelper.close();
                }
            });
            dbHelper.close();

            // Sets the initial label with the same 25-character cut; an empty or null description
            // is passed through unchanged instead of being cut.
            String details;
            if (clientDetails != null && !clientDetails.equals("")) {
                details = clientDetails.substring(0, Math.min(clientDetails.length(), 25));
                if (details.length() == 25) {
                    details = details + "...";
                }
            } else {
                details = clientDetails;
            }
            textViewCustomerDetails.setText(details);

            // Инициализация и адаптер для автозаполнения полей ввода услуг из базы данных
            dbHelper = new DBHelper(context);
            sqLiteDatabase = dbHelper.getReadableDatabase();
            // Service names for the second autocomplete field are loaded once here, just like
            // client names, and the helper is closed right after the adapter is set.
            String[] servicesResult = dbHelper.getService();
            serviceAdapter = new ArrayAdapter<>(context, R.layout.list_services, servicesResult);
            editTextService.setThreshold(1); // Количество букв ввода, чтобы начал сработать фильтр подбора слов
            editTextService.setAdapter(serviceAdapter);
            dbHelper.close();

        // Posts the full, uncut description under "requestKeyStringCustomerDetails" before showing
        // CustomerDetailsDialog, and the edited text comes back through the listener for
        // "requestKeyStringFromCustomerDialog".
        textViewCustomerDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle clientsDetailsString = new Bundle();
                    clientsDetailsString.putString("customerDetails", clientDetails);
                    FragmentManager customerDetailsDialog = getParentFragmentManager();
                    customerDetailsDialog.setFragmentResult("requestKeyStringCustomerDetails", clientsDetailsString);
                    CustomerDetailsDialog customerDetails = new CustomerDetailsDialog();
                    customerDetails.show(customerDetailsDialog, "CustomerDetailsDialog");

                }
            });
            // Кнопка мессенджеров

        imageViewMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Acts on the saved messenger code: 0 opens the picker, 1 the dialer, 2 the
                    // SMS app, 3 Viber, 4 a WhatsApp link, 5 Instagram, 6 to 8 the other apps; any
                    // other code does nothing.
                    switch (messenger) {
                        case 0:
                            Bundle messengerId = new Bundle();
                            messengerId.putInt("smsStatus", messenger);
                            FragmentManager messageDialog = getParentFragmentManager();
                            messageDialog.setFragmentResult("requestKeySmsStatus", messengerId);
                            MessengerDialog dialog = new MessengerDialog();
                            dialog.show(messageDialog, "MessengerDialog");
                            break;

                        case 1:
                            // ACTION_DIAL only opens the dialer with the number filled in and does
                            // not place the call; the intent is built first but started only when
                            // the trimmed phone is not blank.
                            Intent intentCall = new Intent(Intent.ACTION_DIAL,
                                    Uri.fromParts("tel", editTextPhone.getText().toString().trim(), null));
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                context.startActivity(intentCall);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 2:
                            Intent intentSMS = new Intent(Intent.ACTION_VIEW,
                                    Uri.fromParts("sms", editTextPhone.getText().toString().trim(), null));
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                context.startActivity(intentSMS);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 3:
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                String phone = editTextPhone.getText().toString().trim();
                                viberViewProfile(phone);
                            } else {
                                final Toast toast = Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            break;
                        case 4:
                            if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                                // The trimmed phone is appended to the query as typed, e.g.
                                // "12345" gives a URL ending in "send?phone=12345", and the system
                                // chooses the app that opens it.
                                String url = "https://api.whatsapp.com/send?phone=" + editTextPhone.getText().toString().trim();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                context.startActivity(i);
                            } else {
                                final Toast toast = Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            break;
                        case 5:
                            String link;
                            // URLUtil.isValidUrl is false for null or empty text, so a missing or
                            // malformed link goes to the else branch and opens the link editor
                            // with the current value.
                            if (URLUtil.isValidUrl(instagramLink) && instagramLink != null) {
                                link = instagramLink;
                                Intent intentLink = new Intent(Intent.ACTION_VIEW);
                                intentLink.setData(Uri.parse(link));
                                context.startActivity(intentLink);
                            } else {
                                Bundle instagramLinkString = new Bundle();
                                instagramLinkString.putString("instagramLink", instagramLink);
                                FragmentManager instagramLinkDialog = getParentFragmentManager();
                                instagramLinkDialog.setFragmentResult("requestKeyInstagramLink", instagramLinkString);
                                // The local variable here takes the same name as the field but
                                // only inside this block; the bundle above was filled from the
                                // field before it was declared.
                                InstagramLinkDialog instagramLink = new InstagramLinkDialog();
                                instagramLink.show(instagramLinkDialog, "InstagramLinkDialog");
                            }
                            break;

                        case 6:
                            // Codes 6 to 8 hand off to helpers that first check whether the
                            // matching app is installed and show a toast when it is not.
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

            // Новое окно выпадает при зажатии
        imageViewMessages.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Bundle messengerId = new Bundle();
                    messengerId.putInt("smsStatus", messenger);
                    FragmentManager messageDialog = getParentFragmentManager();
                    messageDialog.setFragmentResult("requestKeySmsStatus", messengerId);
                    MessengerDialog dialog = new MessengerDialog();
                    dialog.show(messageDialog, "MessengerDialog");

                    return true;
                }
            });

            // Кнопка Instagram
        imageViewButtonInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String link;
                    if (URLUtil.isValidUrl(instagramLink) && instagramLink != null) {
                        link = instagramLink;
                        // открываем аккаунт
                        Intent intentLink = new Intent(Intent.ACTION_VIEW);
                        intentLink.setData(Uri.parse(link));
                        context.startActivity(intentLink);
                    } else {
                        // представляем фрагмент для создания ссылки
                        Bundle instagramLinkString = new Bundle();
                        instagramLinkString.putString("instagramLink", instagramLink);
                        FragmentManager instagramLinkDialog = getParentFragmentManager();
                        instagramLinkDialog.setFragmentResult("requestKeyInstagramLink", instagramLinkString);
                        InstagramLinkDialog instagramLink = new InstagramLinkDialog();
                        instagramLink.show(instagramLinkDialog, "InstagramLinkDialog");

                    }

                }
            });

            // Instagram по долгому нажатию
        imageViewButtonInstagram.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Bundle instagramLinkString = new Bundle();
                    instagramLinkString.putString("instagramLink", instagramLink);
                    FragmentManager instagramLinkDialog = getParentFragmentManager();
                    instagramLinkDialog.setFragmentResult("requestKeyInstagramLink", instagramLinkString);
                    InstagramLinkDialog instagramLink = new InstagramLinkDialog();
                    instagramLink.show(instagramLinkDialog, "InstagramLinkDialog");

                    return true;
                }
            });

            // Кнопка WhatsApp
        imageViewButtonWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                        String url = "https://api.whatsapp.com/send?phone=" + editTextPhone.getText().toString().trim();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // Кнопка Viber
        imageViewButtonViber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                        String phone = editTextPhone.getText().toString().trim();
                        viberViewProfile(phone);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // Кнопка SMS
        buttonSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentSMS = new Intent(Intent.ACTION_VIEW,
                            Uri.fromParts("sms", editTextPhone.getText().toString().trim(), null));
                    if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                        context.startActivity(intentSMS);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Кнопка Call
        imageViewCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentCall = new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel", editTextPhone.getText().toString().trim(), null));
                    if (!TextUtils.isEmpty(editTextPhone.getText().toString().trim())) {
                        context.startActivity(intentCall);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        textViewButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The entry is refused only when both name and phone are empty; the name is
                    // not trimmed, so a name of only spaces passes while a phone of only spaces
                    // does not.
                    if(editTextName.getText().toString().equals("") && editTextPhone.getText().toString().trim().equals("")) {
                        Toast.makeText(context, getResources().getString(R.string.toast_name_phone_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        long datetime = calendar.getTimeInMillis();
                        // Converts milliseconds to seconds by integer division, e.g. 1700000000999
                        // ms becomes 1700000000, so the fraction of a second is dropped.
                        dateInSeconds = datetime / 1000;

                        // The phone is trimmed and the other texts are stored exactly as typed;
                        // clientDetails, messenger and instagramLink come from lookups and dialog
                        // results, not from these fields.
                        name = editTextName.getText().toString();
                        phone = editTextPhone.getText().toString().trim();
                        service = editTextService.getText().toString();
                        comment = editTextAddComment.getText().toString();

                        dbHelper = new DBHelper(context);
                        // A writable database is opened only for this insert and closed right
                        // after it, like the read-only helpers above.
                        sqLiteDatabase = dbHelper.getWritableDatabase();

                        dbHelper.addToWaitingList(dateInSeconds, name, phone, service,
                                clientDetails, comment, messenger, instagramLink, sqLiteDatabase);

                        dbHelper.close();

                        // The "added" flag is posted before dismiss so whichever fragment listens
                        // on "requestKeyAddToWaitingList" can react to the new entry.
                        Bundle addToWaitingList = new Bundle();
                        addToWaitingList.putBoolean("added", true);
                        FragmentManager addToWaitingListDialog = getParentFragmentManager();
                        addToWaitingListDialog.setFragmentResult("requestKeyAddToWaitingList", addToWaitingList);

                        dismiss();
                    }
                }
            });
    }

    /**
     * Maps a messenger code to the icon of the messages button; codes 0 to 2 depend on the theme
     * as in onCreateView, codes 3 to 8 use one drawable for every theme, and other values leave
     * the icon as it is.
     */
    private void setMessengerImage(int messenger) {
        switch (messenger) {
            case 0:
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    imageViewMessages.setBackgroundResource(R.drawable.messages);
                }else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    imageViewMessages.setBackgroundResource(R.drawable.messages_tiffany);
                }else {
                    imageViewMessages.setBackgroundResource(R.drawable.messages);
                }
                break;
            case 1:
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    imageViewMessages.setBackgroundResource(R.drawable.call_active);
                }else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    imageViewMessages.setBackgroundResource(R.drawable.call_tiffany);
                }else {
                    imageViewMessages.setBackgroundResource(R.drawable.call_active);
                }
                break;
            case 2:
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    imageViewMessages.setBackgroundResource(R.drawable.sms_active);
                }else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    imageViewMessages.setBackgroundResource(R.drawable.sms_active_tiffany);
                }else {
                    imageViewMessages.setBackgroundResource(R.drawable.sms_active);
                }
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
        boolean installed = isAppAvailable(context.getApplicationContext(), "com.facebook.katana");
        if (installed) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page"));
            context.startActivity(myIntent);
        } else {
            Toast.makeText(context, R.string.toast_fb_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the site URL only when the app package is installed; otherwise it shows the
     * not-installed toast.
     */
    private void launchVk() {

        boolean installed = isAppAvailable(context.getApplicationContext(), "com.vkontakte.android");
        if (installed) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/"));
            context.startActivity(myIntent);
        } else {
            Toast.makeText(context, R.string.toast_vk_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a tel: URI with the number encoded, e.g. "+12 34" becomes "tel:%2B12%2034", and sends
     * it to an explicit activity of the Viber package; if starting it throws, the catch branch
     * builds the same intent and starts it only if it resolves to an activity.
     */
    private void viberViewProfile(String phone) {
        // Открывает Viber для указанного номера телефона
        Uri viberUri = Uri.parse("tel:" + Uri.encode(phone));
        try {
            Intent viberIntent = new Intent(Intent.ACTION_VIEW);
            viberIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            viberIntent.setData(viberUri);
            context.startActivity(viberIntent);
        } catch (Exception e) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            marketIntent.setData(viberUri);
            if (marketIntent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                context.startActivity(marketIntent);
            }
        }
    }

    /**
     * Checks for the app package first and opens the link only when it is present, otherwise shows
     * the not-installed toast.
     */
    private void launchTelegram() {
        boolean installed = isAppAvailable(context.getApplicationContext(), "org.telegram.messenger");
        if (installed) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/"));
            context.startActivity(myIntent);
        } else {
            Toast.makeText(context, R.string.toast_telegram_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tells whether a package is installed: getPackageInfo throws NameNotFoundException for an
     * unknown package, which is turned into false, and any return from the lookup means true.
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
