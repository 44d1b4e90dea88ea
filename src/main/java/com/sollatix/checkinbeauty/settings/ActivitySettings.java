/*
 * Settings screen that picks its layout from the stored color theme, shows the icon of the saved
 * currency, and shows or hides the remove-ads row based on a stored client id. Each tap handler
 * opens one dialog or activity. onCreate inflates the layout and caches views. onResume refreshes
 * the currency icon, listens for the currency dialog's result, reapplies the client-id check and
 * wires the bottom navigation. Several handlers share the client-id gate: a stored id of 3687
 * opens the feature, and any other value starts ActivitySubscribe. The database dialog opens only
 * once storage permission is granted, either at once or from a permission-result callback.
 */
package com.sollatix.checkinbeauty.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.sollatix.checkinbeauty.InstructionDialog;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.billing.ActivitySubscribe;
import com.sollatix.checkinbeauty.customers.ActivityCustomers;
import com.sollatix.checkinbeauty.income.ActivityIncomeFragments;

public class ActivitySettings extends AppCompatActivity {

    private BottomNavigationView bottomNavigationView;
    private ImageView imageViewCurrency;
    private ImageView imageViewRemoveAds;
    private TextView textViewRemoveAds;
    private ScrollView scrollViewSettings;

    /**
     * Serves as the preference key for the saved currency code in the "settings" file, not as a
     * currency itself; its own value happens to equal the default that changeCurrencyIcon falls
     * back to.
     */
    public static final String CURRENCY = "RUB";
    /**
     * Key of an int in "client_preferences"; the handlers compare it with 3687, and a missing
     * entry reads as 1, which never matches.
     */
    public static final String CLIENT_SECOND_ID = "client_second_id";
    /**
     * File and key holding the theme name; the code recognizes "purple" and "tiffany".
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    SharedPreferences sharedPreferences;
    /**
     * Assigned in onResume, so the click handlers that read it rely on onResume having run;
     * Android resumes the activity before it delivers taps.
     */
    SharedPreferences sharedPreferencesClient;
    SharedPreferences sharedPreferencesColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SHARED PREFFERENCES FOR COLOR
        sharedPreferencesColor = getSharedPreferences(SHARED_PREFERENCES_COLOR, MODE_PRIVATE);
        // With nothing stored the theme is "purple"; any value other than "tiffany" falls back to
        // the standard layout as well.
        String selectedColor = sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple");

        if (selectedColor.equals("purple")) {
            setContentView(R.layout.activity_settings);
        } else if (selectedColor.equals("tiffany")) {
            setContentView(R.layout.activity_settings_tiffany);
        } else {
            setContentView(R.layout.activity_settings);
        }

        // Looked up after setContentView, so both theme layouts must define every one of these
        // ids.
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        imageViewCurrency = findViewById(R.id.imageViewCurrency);
        imageViewRemoveAds = findViewById(R.id.imageViewRemoveAds);
        textViewRemoveAds = findViewById(R.id.textViewRemoveAds);
        scrollViewSettings = findViewById(R.id.scrollViewSettings);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume picks up a currency changed elsewhere while this screen was
        // in the background.
        changeCurrencyIcon();

        //BUNDLE FROM CURRENCY_DIALOG
        getSupportFragmentManager().setFragmentResultListener("requestKeyCurrency", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                String currency = result.getString("bundleKeyChangeCurrency");
                // Only the "resultCurrency" marker triggers a refresh; the icon itself is re-read
                // from preferences, not from the bundle.
                if (currency.equals("resultCurrency")) {
                    changeCurrencyIcon();
                }
            }
        });

        sharedPreferencesClient = getSharedPreferences("client_preferences", MODE_PRIVATE);
        int idCheck = sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1);
        // On a fresh install the id reads as 1, so the remove-ads text and image stay visible.
        if (idCheck == 3687) {
            textViewRemoveAds.setVisibility(View.GONE);
            imageViewRemoveAds.setVisibility(View.GONE);
        } else {
            textViewRemoveAds.setVisibility(View.VISIBLE);
            imageViewRemoveAds.setVisibility(View.VISIBLE);
        }

        // Posting defers the scroll until after layout, when the content height is known; calling
        // fullScroll directly here would run before the views are measured.
        scrollViewSettings.post(new Runnable() {
            @Override
            public void run() {
                scrollViewSettings.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Marks the settings tab as current. If a listener from an earlier resume is still
        // attached, it receives menu_settings and only returns true.
        bottomNavigationView.setSelectedItemId(R.id.menu_settings);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_check_in_table:
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        // Passing zero for both animations makes switching tabs look instant
                        // instead of sliding in a new screen.
                        overridePendingTransition(0,0);
                        return true;
                    case R.id.menu_customers:
                        startActivity(new Intent(getApplicationContext(), ActivityCustomers.class));
                        overridePendingTransition(0,0);
                        return true;
                    case R.id.menu_income:
                        startActivity(new Intent(getApplicationContext(), ActivityIncomeFragments.class));
                        overridePendingTransition(0,0);
                        return true;
                    case R.id.menu_settings:
                        return true;
                }
                // Any unknown item id returns false, which leaves that item unselected.
                return false;
            }
        });
    }

    /**
     * Builds a plain-text share with a fixed subject and a body made of the share_message string,
     * a blank line and a store link, then offers a chooser. Any exception is caught and ignored,
     * so a failure just leaves the tap without effect.
     */
    public void share(View view) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Check In Beauty");
            String sAux = getString(R.string.share_message);
            sAux = sAux + "\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=com.sollatix.checkinbeauty" + "\n\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch(Exception e) {
        }
    }
    public void changeCurrency(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new CurrencyDialog().show(fragmentManager, "CurrencyDialog");
    }

    public void changeSMS(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new TextSMSDialog().show(fragmentManager, "TextSMSDialog");
    }

    /**
     * An unrecognized currency code matches no case, so the icon keeps whatever background it had.
     */
    private void changeCurrencyIcon() {
        //GET CURRENCY FROM PREFFERENCES TO CHANGE ICON
        sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        String currency = sharedPreferences.getString(CURRENCY, "RUB");
        switch (currency) {
            case "EUR":
                imageViewCurrency.setBackgroundResource(R.drawable.eur_inc);
                break;
            case "UAH":
                imageViewCurrency.setBackgroundResource(R.drawable.uah_inc);
                break;
            case "USD":
                imageViewCurrency.setBackgroundResource(R.drawable.usd_inc);
                break;
            case "RUB":
                imageViewCurrency.setBackgroundResource(R.drawable.rub_inc);
                break;
        }
    }



    public void changeColumns(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new ColumnsDialog().show(fragmentManager, "ColumnsDialog");
    }

    public void editServices(View view) {
        // Same client-id gate as onResume: 3687 opens the service list, and anything else sends
        // the user to ActivitySubscribe.
        int idCheck = sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1);
        if (idCheck == 3687) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            new ServiceListDialog().show(fragmentManager, "ServiceListDialog");
        } else {
            startActivity(new Intent(this, ActivitySubscribe.class));
        }
    }

    public void telegram(View view) {
        int idCheck = sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1);
        if (idCheck == 3687) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Opens a fixed web link with whichever app handles ACTION_VIEW for it.
            i.setData(Uri.parse("https://chat-group.example/joinchat/invite"));
            startActivity(i);
        } else {
            startActivity(new Intent(this, ActivitySubscribe.class));
        }
    }

    public void instruction(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new InstructionDialog().show(fragmentManager, "InstructionDialog");
    }

    public void waitingList(View view) {
        int idCheck = sharedPreferencesClient.getInt(CLIENT_SECOND_ID, 1);
        if (idCheck == 3687) {
            // The result is set before the dialog is shown. FragmentManager keeps it until a
            // listener for "requestKeyFromActivitySettings" starts, so WaitingListDialog can read
            // it once it registers. The "fromActivitySettings" value is also the marker the
            // waiting-list adapter checks to hide its row button.
            Bundle bundle = new Bundle();
            bundle.putString("fromActivitySettings", "fromActivitySettings");
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.setFragmentResult("requestKeyFromActivitySettings", bundle);

            new WaitingListDialog().show(fragmentManager, "WaitingListDialog");
        } else {
            startActivity(new Intent(this, ActivitySubscribe.class));
        }
    }

    public void copyEmptySeats(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new CopyDialog().show(fragmentManager, "CopyDialog");
    }

    public void textTemplates(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new TextTemplatesDialog().show(fragmentManager, "TextTemplatesDialog");
    }

    public void databaseActivity(View view) {
        // When permission is missing, the dialog is shown later from the launcher callback once
        // the user grants it.
        if (checkPermission(ActivitySettings.this)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            new DatabaseDialog().show(fragmentManager, "DatabaseDialog");
        } else {
            requestStoragePermissions();
        }
    }

    public void colorDialog(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new ColorDialog().show(fragmentManager, "ColorDialog");
    }

    public void dayNightModeDialog(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        new DayNightModeDialog().show(fragmentManager, "DayNightModeDialog");
    }

    public void removeAds(View view) {
        startActivity(new Intent(this, ActivitySubscribe.class));
    }

    //PERMISSIONS BLOCK -----------------------------------------------------------------------------

    public boolean checkPermission(Context context) {
        // Android R and later check read access, and older versions check write access, matching
        // the permission that requestStoragePermissions asks for on each level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            int readCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return readCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * registerForActivityResult must run before the activity starts, and a field initializer runs
     * during construction, which meets that. This launcher is used below Android R; on success it
     * opens the database dialog, just as a direct grant does.
     */
    ActivityResultLauncher<String> getWritePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            new DatabaseDialog().show(fragmentManager, "DatabaseDialog");
            Toast.makeText(ActivitySettings.this, getString(R.string.toast_permission_granted), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ActivitySettings.this, getString(R.string.toast_allow_permissions_please), Toast.LENGTH_SHORT).show();
        }
    });

    /**
     * Counterpart used on Android R and later; apart from the permission it requests, it behaves
     * identically to the write launcher.
     */
    ActivityResultLauncher<String> getReadPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            new DatabaseDialog().show(fragmentManager, "DatabaseDialog");
            Toast.makeText(ActivitySettings.this, getString(R.string.toast_permission_granted), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ActivitySettings.this, getString(R.string.toast_allow_permissions_please), Toast.LENGTH_SHORT).show();
        }
    });
    /**
     * Only one launcher fires per call, and its callback decides whether the database dialog
     * opens.
     */
    public void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getReadPermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            getWritePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
