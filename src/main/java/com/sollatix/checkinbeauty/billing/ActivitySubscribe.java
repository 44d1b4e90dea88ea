/*
 * Sells the app's subscription through the Play Billing Library and records premium status once a
 * purchase is acknowledged. onCreate picks the themed layout and binds the views. Each onResume
 * opens the "client_preferences" and "first_start" preferences and calls setUpBillingClient, which
 * builds a client, connects, and asks which subscriptions the account already owns. Owned
 * purchases go to handlePurchase; with none, loadAllSubscribePackage fetches three subscription
 * offers into a ProductAdapter that also receives the client. Purchases made later arrive through
 * purchasesUpdatedListener and also reach handlePurchase, which acknowledges new purchases and,
 * for acknowledged ones, saves the premium value and turns ads off.
 */
package com.sollatix.checkinbeauty.billing;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollatix.checkinbeauty.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivitySubscribe extends AppCompatActivity {

    /**
     * Replaced on every onResume by setUpBillingClient; ProductAdapter receives the current
     * client, and handlePurchase acknowledges through it.
     */
    BillingClient billingClient;

    private PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * Held in a field so the OK listener inside the details dialog can dismiss the dialog it
     * belongs to; each tap on the first description replaces it.
     */
    private AlertDialog alertDialog;

    RecyclerView recyclerViewSubscribeProducts;
    /**
     * handlePurchase passes this to acknowledgePurchase, so it has to be assigned before any
     * purchase reaches handlePurchase.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    TextView textViewSubscribeTitle;
    TextView textViewSubscribeLater;
    TextView textViewButtonOK;
    TextView textViewSubscribeDescription1;
    TextView textViewSubscribeDescription2;
    TextView textViewSubscribeDescription3;
    TextView textViewSubscribePayment;
    TextView textViewSubscribeAcknowlodged;

    // For Shared Preferences first start
    public static final String SHOW_ADS = "show_ads";
    /**
     * Opened on the "first_start" file in onResume; handlePurchase sets SHOW_ADS to false there
     * for an acknowledged subscription.
     */
    SharedPreferences sharedPreferencesFirstStart;

    // For Shared Preferences premium status
    public static final String CLIENT_SECOND_ID = "client_second_id";
    /**
     * Opened on the "client_preferences" file; CLIENT_SECOND_ID must match MessengerDialog's key,
     * which checks for the value 3687 written by handlePurchase.
     */
    SharedPreferences sharedPreferencesClient;

    // For Shared Preferences Color
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";
    SharedPreferences sharedPreferencesColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating implementation according selected color template
        sharedPreferencesColor = getSharedPreferences(SHARED_PREFERENCES_COLOR, MODE_PRIVATE);
        // Same theme rule as the details dialog below: "tiffany" selects the tiffany layout, while
        // "purple", a missing value or any other string uses the standard one.
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
            setContentView(R.layout.activity_subscribe);
        } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            setContentView(R.layout.activity_subscribe_tiffany);
        } else {
            setContentView(R.layout.activity_subscribe);
        }

        textViewSubscribeTitle = (TextView) findViewById(R.id.textViewSubscribeTitle);
        textViewSubscribeLater = (TextView) findViewById(R.id.textViewSubscribeLater);

        // init recyclerView
        recyclerViewSubscribeProducts = (RecyclerView) findViewById(R.id.recyclerViewSubscribeProducts);
        // Rows come from the offer list returned by the billing query, so the size is not fixed.
        recyclerViewSubscribeProducts.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewSubscribeProducts.setLayoutManager(layoutManager);
        recyclerViewSubscribeProducts.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));

        // TextViews initialization, as WELL AS to set a BrusDi font for a textViewButtonOK
        textViewButtonOK = (TextView) findViewById(R.id.textViewButtonOK);
        Typeface fontBrusDi = Typeface.createFromAsset(getAssets(), "fonts/BrusDi.ttf");
        textViewButtonOK.setTypeface(fontBrusDi);

        textViewSubscribeDescription1 = (TextView) findViewById(R.id.textViewSubscribeDescription1);
        textViewSubscribeDescription2 = (TextView) findViewById(R.id.textViewSubscribeDescription2);
        textViewSubscribeDescription3 = (TextView) findViewById(R.id.textViewSubscribeDescription3);
        textViewSubscribePayment = (TextView) findViewById(R.id.textViewSubscribePayment);
        textViewSubscribeAcknowlodged = (TextView) findViewById(R.id.textViewSubscribeAcknowlodged);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both files are opened before setUpBillingClient, because handlePurchase writes to them
        // from the billing callbacks that this call starts.
        sharedPreferencesFirstStart = getSharedPreferences("first_start", MODE_PRIVATE);
        sharedPreferencesClient = getSharedPreferences("client_preferences", MODE_PRIVATE);

        // Billing Client
        setUpBillingClient();

        // On click listener for textViewSubscribeDescription1 case more details
        textViewSubscribeDescription1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new details dialog on each tap, inflating the layout that matches the
                // saved theme.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivitySubscribe.this);
                View dialogView;
                if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")) {
                    dialogView = LayoutInflater.from(ActivitySubscribe.this).inflate(R.layout.dialog_functionality_details, null);
                } else if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")) {
                    dialogView = LayoutInflater.from(ActivitySubscribe.this).inflate(R.layout.dialog_functionality_details_tiffany, null);
                } else {
                    dialogView = LayoutInflater.from(ActivitySubscribe.this).inflate(R.layout.dialog_functionality_details, null);
                }
                TextView textViewOkayClear = (TextView) dialogView.findViewById(R.id.textViewOkayClear);

                // OnClickListener case click on Ok
                textViewOkayClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close AlertDialog
                        alertDialog.dismiss();
                    }
                });

                dialogBuilder.setView(dialogView);
                alertDialog = dialogBuilder.create();
                // A touch outside does not close it; the OK text in its layout dismisses it.
                alertDialog.setCanceledOnTouchOutside(false);
                // Removing a white corner of an alertDialog
                Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                // Showing details dialog
                alertDialog.show();
            }
        });

    }

    // SetUp Billing Client is actually preparing our purchases and subscriptions in order
    private void setUpBillingClient() {
        // Receives the results of purchase flows run while this client is connected. OK with a
        // list passes each purchase to handlePurchase; the cancel, service-unavailable,
        // billing-unavailable and error codes each show their own toast.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Toast.makeText(ActivitySubscribe.this, getResources().getString(R.string.toast_subscribe_canceled), Toast.LENGTH_SHORT).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    Toast.makeText(ActivitySubscribe.this, getResources().getString(R.string.toast_service_unavailable), Toast.LENGTH_SHORT).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    Toast.makeText(ActivitySubscribe.this, getResources().getString(R.string.toast_billing_unavailable), Toast.LENGTH_SHORT).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    Toast.makeText(ActivitySubscribe.this, getResources().getString(R.string.toast_error), Toast.LENGTH_SHORT).show();
                } else {
                    // Any other code, such as an item already being owned, shows "!Error "
                    // followed by the raw response code.
                    Toast.makeText(ActivitySubscribe.this, "!Error " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // enablePendingPurchases lets pending purchases through; their state is not PURCHASED, so
        // handlePurchase shows the thank-you screen without acknowledging them.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // tell to waiting for billingClient ready
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The account's subscriptions are queried only after a successful connection;
                // purchases of any other type are not checked here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // check if subscription purchased
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // Any owned subscription skips the offer list and goes through
                            // handlePurchase; an empty list shows the recycler and loads the
                            // offers.
                            if (list.size() > 0) {
                                Log.d("Subscribe", "list.size() > 0");
                                // already purchased
                                for (Purchase purchase : list) {
                                    handlePurchase(purchase);
                                }
                            } else {
                                Log.d("Subscribe", "list else");
                                // Show list of subscription days like a month, 6 month, year
                                recyclerViewSubscribeProducts.setVisibility(View.VISIBLE);
                                loadAllSubscribePackage();
                            }

                        }
                    });
                } else {
                    // A failed setup is only logged: no offers load and no toast is shown.
                    Log.d("Subscribe", "Error not OK " + billingResult.getResponseCode());
                }
            }

            // A disconnect needs no handling here, since the next onResume builds and connects a
            // new client.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Fires after acknowledgePurchase completes; on OK it makes the title visible, which
        // handlePurchase has already set to the thank-you text.
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Showing the title once the new purchase is confirmed
                    textViewSubscribeTitle.setVisibility(View.VISIBLE);
                    Log.d("Subscribe", "acknowledgePurchaseResponseListener");
                }
            }
        };

    }

    /**
     * Queries the three subscription products and hands the returned details to a new
     * ProductAdapter. If the client is not ready, it only shows a toast and loads nothing.
     */
    private void loadAllSubscribePackage() {
        // init and set List, parameters
        if (billingClient.isReady()) {
            // These ids must match the subscription product ids set up for the app in Google Play;
            // unknown ids are simply absent from the returned list.
            List<String> skuList = new ArrayList<>();
            // Add param subscription for 1 month, 6 months, 12 months
            skuList.add("monthly_subscription");
            skuList.add("six_month_subscription");
            skuList.add("year_subscription");

            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);// SUbscription type
            // async code to load products
            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    // A non-OK result is only logged, leaving the recycler's adapter unchanged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try{
                            // Any exception from building the adapter is caught and logged rather
                            // than closing the activity.
                            ProductAdapter subscribeAdapter = new ProductAdapter(ActivitySubscribe.this, list, billingClient);
                            // The adapter is attached on the UI thread, because RecyclerView may
                            // only be touched there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // set adapter
                                    recyclerViewSubscribeProducts.setAdapter(subscribeAdapter);
                                    subscribeAdapter.notifyDataSetChanged();
                                    Log.d("Subscribe", "set adapter");
                                }
                            });
                        } catch (Exception e) {
                            Log.d("Subscribe", "error: " + e.toString());
                        }
                    } else {
                        Log.d("Subscribe", "Error loading subscribe list");
                    }
                }
            });

        } else {
            Toast.makeText(ActivitySubscribe.this, getResources().getString(R.string.toast_billing_client_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    // Confirm purchase
    void handlePurchase(Purchase purchase) {
        // There are three outcomes by purchase state. PURCHASED and not yet acknowledged is
        // acknowledged and shows the payment notice; PURCHASED and acknowledged stores premium
        // status; any other state only shows the payment notice. A new purchase therefore needs
        // two passes: it is acknowledged in onPurchasesUpdated, then stored when a later onResume
        // query returns it acknowledged.
        Log.d("Subscribe", "handlePurchase");
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("Subscribe", "PurchaseState.PURCHASED");
            if (!purchase.isAcknowledged()) {
                Log.d("Subscribe", "PurchaseState.PURCHASED + !not isAcknowledged");
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Acknowledgment runs asynchronously and reports to
                // acknowledgePurchaseResponseListener, while the screen below changes at once
                // without waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

                // Changing UI (Text view etc)
                textViewSubscribeLater.setVisibility(View.GONE);
                recyclerViewSubscribeProducts.setVisibility(View.GONE);
                textViewButtonOK.setVisibility(View.VISIBLE);
                textViewSubscribeTitle.setText(getResources().getString(R.string.thanks_for_subscription));
                textViewSubscribeDescription1.setVisibility(View.INVISIBLE);
                textViewSubscribeDescription2.setVisibility(View.INVISIBLE);
                textViewSubscribeDescription3.setVisibility(View.INVISIBLE);
                textViewSubscribePayment.setVisibility(View.VISIBLE);
            } else {
                // Confirm payment is done and saving premium status in Shared Preference
                Log.d("Subscribe", "PurchaseState.PURCHASED + isAcknowledged");
                // The only place in this class that writes premium status: CLIENT_SECOND_ID
                // becomes 3687, which MessengerDialog checks before opening its link editor, and
                // SHOW_ADS becomes false.
                sharedPreferencesClient.edit().putInt(CLIENT_SECOND_ID, 3687).apply();
                sharedPreferencesFirstStart.edit().putBoolean(SHOW_ADS, false).apply();
                textViewSubscribeLater.setVisibility(View.GONE);
                recyclerViewSubscribeProducts.setVisibility(View.GONE);
                textViewSubscribePayment.setVisibility(View.GONE);
                textViewSubscribeDescription1.setVisibility(View.INVISIBLE);
                textViewSubscribeDescription2.setVisibility(View.INVISIBLE);
                textViewSubscribeDescription3.setVisibility(View.INVISIBLE);
                textViewSubscribeTitle.setText(getResources().getString(R.string.purchase_is_acknowledged));
                textViewSubscribeAcknowlodged.setVisibility(View.VISIBLE);
                textViewButtonOK.setVisibility(View.VISIBLE);
            }
        } else {
            // Changing UI (Text view etc)
            Log.d("Subscribe", "PurchaseState + else");
            // Non-purchased states, such as a pending purchase, get the same thank-you screen as a
            // fresh purchase but are neither acknowledged nor saved as premium.
            textViewSubscribeLater.setVisibility(View.GONE);
            recyclerViewSubscribeProducts.setVisibility(View.GONE);
            textViewButtonOK.setVisibility(View.VISIBLE);
            textViewSubscribeTitle.setText(getResources().getString(R.string.thanks_for_subscription));
            textViewSubscribeDescription1.setVisibility(View.INVISIBLE);
            textViewSubscribeDescription2.setVisibility(View.INVISIBLE);
            textViewSubscribeDescription3.setVisibility(View.INVISIBLE);
            textViewSubscribePayment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the screen without changing any stored state; its View parameter fits the signature
     * of a layout onClick handler.
     */
    public void subscribeLater(View view) {
        finish();
    }
}
