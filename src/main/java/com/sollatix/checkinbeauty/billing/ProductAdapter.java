/*
 * Shows purchasable Play Billing products in a RecyclerView and starts the purchase flow when a
 * row is tapped. Each row's layout is picked from the saved colour theme when its holder is
 * created. onBindViewHolder then fills the name, trial label, price and description from the
 * SkuDetails at that position. Binding also installs a click callback on the holder. The holder's
 * own click handler passes the tap on with its current adapter position, and the callback launches
 * billing for that SKU through the shared BillingClient and shows a toast for known failure codes.
 * The SkuDetails list and the BillingClient are kept as the references the caller passed in.
 */
package com.sollatix.checkinbeauty.billing;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.sollatix.checkinbeauty.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    /**
     * Name of the preferences file that holds the theme choice; SP_SELECTED_COLOR is the string
     * key inside it.
     */
    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    SharedPreferences sharedPreferencesColor;
    AppCompatActivity appCompatActivity;
    List<SkuDetails> skuDetailsList;
    /**
     * launchBillingFlow is called on this client directly at tap time, and a client that is not
     * connected yields a failure code that the click switch reports.
     */
    BillingClient billingClient;

    public ProductAdapter(AppCompatActivity appCompatActivity, List<SkuDetails> skuDetailsList, BillingClient billingClient) {
        this.appCompatActivity = appCompatActivity;
        this.skuDetailsList = skuDetailsList;
        this.billingClient = billingClient;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read once per holder, so holders made after a theme change use the new
        // layout while existing ones keep theirs. An unset key, or any value other than "tiffany",
        // gives the default layout.
        sharedPreferencesColor = appCompatActivity.getBaseContext().getSharedPreferences(SHARED_PREFERENCES_COLOR, 0);
        if (sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("purple")){
        return new ViewHolder(LayoutInflater.from(appCompatActivity.getBaseContext()).inflate(R.layout.subscribe_product_list, parent, false));
        } else if(sharedPreferencesColor.getString(SP_SELECTED_COLOR, "purple").equals("tiffany")){
        return new ViewHolder(LayoutInflater.from(appCompatActivity.getBaseContext()).inflate(R.layout.subscribe_product_list_tiffany, parent, false));
        } else {
        return new ViewHolder(LayoutInflater.from(appCompatActivity.getBaseContext()).inflate(R.layout.subscribe_product_list, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {

        // REMOVE THE TRAILING PARENTHESIZED SUFFIX FROM PRODUCT TITLES
        String regex = "(?> \\(.+?\\))$";
        // The pattern matches a space, a parenthesised group and the end of the title, so "Pro (My
        // App)" becomes "Pro". Because the group is atomic and its lazy part cannot grow once
        // matched, only the final group goes: "A (x) (y)" becomes "A (x)".
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(skuDetailsList.get(i).getTitle());
        String productName = matcher.replaceAll("");

        // SET VALUES TO VIEWS
        holder.textViewProductName.setText(productName);

        // HIDE THE SUBSCRIPTION FREE TRIAL PERIOD LABEL IF THERE IS NOT ONE
        String freeTrialPeriod = skuDetailsList.get(i).getFreeTrialPeriod();
        // An empty trial period means the SKU has none, so the label is hidden. Visibility is set
        // in both branches because a recycled holder keeps whatever the previous item left.
        if (!freeTrialPeriod.equals("")) {
            holder.textViewProductTrialPeriod.setVisibility(View.VISIBLE);
            // P1W is the ISO 8601 period for one week and gets a localised string; any other
            // period, such as P3D, is shown as the raw code.
            if(freeTrialPeriod.equals("P1W")){
                String trialPeriod = appCompatActivity.getString(R.string.trial_period_7_days);
                holder.textViewProductTrialPeriod.setText(trialPeriod);
            } else {
                holder.textViewProductTrialPeriod.setText(freeTrialPeriod);
            }
        } else {
            holder.textViewProductTrialPeriod.setVisibility(View.GONE);
        }
        holder.textViewProductPrice.setText(skuDetailsList.get(i).getPrice());
        holder.textViewProductDescription.setText(skuDetailsList.get(i).getDescription());

        // The callback is replaced on every bind. It reads the SKU at the position the holder
        // passes in when tapped, not at the index captured here.
        holder.setRecyclerClickListener((v, position) -> {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(position))
                    .build();

            BillingResult responseCode = billingClient.launchBillingFlow(appCompatActivity, billingFlowParams);
            // Only the listed codes show a toast; OK, user cancellation and every other code show
            // nothing here.
            switch (responseCode.getResponseCode()){
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    Toast.makeText(appCompatActivity, "Billing unavailable", Toast.LENGTH_SHORT).show();
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    Toast.makeText(appCompatActivity, "Developer error", Toast.LENGTH_SHORT).show();
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    Toast.makeText(appCompatActivity, "Feature not supported", Toast.LENGTH_SHORT).show();
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    Toast.makeText(appCompatActivity, "Item unavailable", Toast.LENGTH_SHORT).show();
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Toast.makeText(appCompatActivity, "Item already owned", Toast.LENGTH_SHORT).show();
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    Toast.makeText(appCompatActivity, "Service timeout", Toast.LENGTH_SHORT).show();
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    Toast.makeText(appCompatActivity, "Service disconnected", Toast.LENGTH_SHORT).show();
                    break;
            }

        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the supplied list directly, so changes to that list need a notify
        // call before they appear.
        return skuDetailsList.size();
    }

    /**
     * Holds a row's four text views and serves as that row's click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        IRecyclerClickListener iRecyclerClickListener;

        public void setRecyclerClickListener (IRecyclerClickListener iRecyclerClickListener) {
            this.iRecyclerClickListener = iRecyclerClickListener;
        }

        TextView textViewProductName, textViewProductTrialPeriod, textViewProductPrice, textViewProductDescription;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewProductName = itemView.findViewById(R.id.textViewProductName);
            textViewProductPrice = itemView.findViewById(R.id.textViewProductPrice);
            textViewProductDescription = itemView.findViewById(R.id.textViewProductDescription);
            textViewProductTrialPeriod = itemView.findViewById(R.id.textViewProductTrialPeriod);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Relies on onBindViewHolder having set the callback before any tap reaches this row.
            iRecyclerClickListener.onClick(v, getBindingAdapterPosition());
        }
    }
}
