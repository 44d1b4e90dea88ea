/*
 * Drives ActivitySubscribe under Robolectric and checks what it shows and stores for each billing
 * answer. start() builds the activity and drains the main looper, so its product rows can be read
 * at once. Purchases are fed in through BillingClient.setTestPurchases and cleared after each
 * test. Recorder takes the place of the activity's or the adapter's billingClient field. It logs
 * the products launched and the tokens acknowledged, and it can force the answer to
 * launchBillingFlow. Whether a purchase was stored as paid is read from two SharedPreferences
 * entries, and assertUnpaid compares them with their defaults.
 */
package com.sollatix.checkinbeauty.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollatix.checkinbeauty.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The subscription screen: product list, billing flow, purchase handling and its answer codes. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySubscribeTest {

    /**
     * These are the product ids in the order the rows are expected. The listing test also expects
     * each id as the row's title and description text.
     */
    private static final String[] SKUS = {"monthly_subscription", "six_month_subscription", "year_subscription"};

    @After
    public void resetPurchases() {
        // setTestPurchases is static, so without this reset a purchase set by one test would reach
        // the next test's activity.
        BillingClient.setTestPurchases(null);
    }

    // Job 1: billing is connected, the three subscriptions are asked for and listed.
    @Test
    public void listsTheThreeSubscriptionsFromBilling() {
        ActivitySubscribe a = start().get();
        RecyclerView list = a.findViewById(R.id.recyclerViewSubscribeProducts);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter() instanceof ProductAdapter);
        // There must be exactly three rows, one for each id in SKUS and in the same order.
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = row(a, i);
            assertEquals(SKUS[i], text(row, R.id.textViewProductName));
            assertEquals("0.00", text(row, R.id.textViewProductPrice));
            assertEquals(SKUS[i], text(row, R.id.textViewProductDescription));
            // Each row is expected with the price 0.00 and with its trial-period view gone.
            assertEquals(View.GONE, row.findViewById(R.id.textViewProductTrialPeriod).getVisibility());
        }
    }

    // Job 2a: the chosen product goes to the billing flow; the stand-in does not pay.
    @Test
    public void choosingWithoutPaymentStaysUnpaid() {
        ActivitySubscribe a = start().get();
        // The launch is recorded by the Recorder placed in the adapter's field, so the adapter is
        // the one that launches the billing flow.
        Recorder rec = useRecorderInAdapter(a);
        // Row 1 is six_month_subscription. launched records the product's title, which here equals
        // its id.
        row(a, 1).performClick();
        idle();
        assertEquals(List.of("six_month_subscription"), rec.launched);
        // No test purchases are set, so the flow ends with the canceled toast while the list and
        // the title stay.
        assertEquals(a.getString(R.string.toast_subscribe_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerViewSubscribeProducts).getVisibility());
        assertEquals(a.getString(R.string.subscribe_title), text(a, R.id.textViewSubscribeTitle));
        assertUnpaid();
    }

    // Job 2b: a paid purchase is acknowledged; once billing reports it acknowledged it is stored as paid.
    @Test
    public void paidPurchaseIsAcknowledgedAndTurnsPaid() {
        ActivityController<ActivitySubscribe> c = start();
        ActivitySubscribe a = c.get();
        // The activity's own billingClient is replaced here, because the acknowledgement asserted
        // below is made through it.
        Recorder rec = new Recorder(a.billingClient);
        a.billingClient = rec;
        // Only the token t1 is given. The asserts below expect the screen to acknowledge it and to
        // show the payment message, but not yet to store it as paid.
        BillingClient.setTestPurchases(List.of(purchase("{\"purchaseToken\":\"t1\"}")));
        row(a, 0).performClick();
        idle();
        assertEquals(List.of("t1"), rec.acknowledged);
        assertEquals(a.getString(R.string.thanks_for_subscription), text(a, R.id.textViewSubscribeTitle));
        assertEquals(View.GONE, a.findViewById(R.id.recyclerViewSubscribeProducts).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.textViewSubscribeLater).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewSubscribePayment).getVisibility());

        // Play now reports the purchase as acknowledged: coming back to the screen stores it as paid.
        BillingClient.setTestPurchases(List.of(purchase("{\"purchaseToken\":\"t1\",\"acknowledged\":true}")));
        // Pausing and resuming runs the activity's resume path again. The asserts after this
        // expect it to find t1 acknowledged and to store the paid state.
        c.pause().resume();
        idle();
        // The defaults 1 and true mean nothing was written. 3687 and false are the values the
        // screen stores for a paid subscription.
        assertEquals(3687, prefs("client_preferences").getInt(ActivitySubscribe.CLIENT_SECOND_ID, 1));
        assertFalse(prefs("first_start").getBoolean(ActivitySubscribe.SHOW_ADS, true));
        assertEquals(a.getString(R.string.purchase_is_acknowledged), text(a, R.id.textViewSubscribeTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewSubscribeAcknowlodged).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.textViewSubscribePayment).getVisibility());
        View ok = a.findViewById(R.id.textViewButtonOK);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // The OK view closes the screen by finishing the activity.
        assertTrue(a.isFinishing());
    }

    // A pending payment shows "being processed" but is neither acknowledged nor stored as paid.
    @Test
    public void pendingPurchaseIsNotAcknowledgedNorPaid() {
        ActivitySubscribe a = start().get();
        Recorder rec = new Recorder(a.billingClient);
        a.billingClient = rec;
        // purchaseState 2 is the value this test uses for a pending payment. The list must still
        // be hidden and the payment message shown, but nothing is acknowledged or stored.
        BillingClient.setTestPurchases(List.of(purchase("{\"purchaseToken\":\"p1\",\"purchaseState\":2}")));
        row(a, 2).performClick();
        idle();
        assertTrue(rec.acknowledged.isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewSubscribePayment).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recyclerViewSubscribeProducts).getVisibility());
        assertUnpaid();
    }

    // ProductAdapter: the answer of launchBillingFlow; refusals get their toast, OK/cancel/ERROR none.
    @Test
    public void billingFlowRefusalsShowTheirToast() {
        ActivitySubscribe a = start().get();
        Recorder rec = useRecorderInAdapter(a);
        // Each refusal code is paired by index with the literal toast text it must produce.
        int[] codes = {BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.DEVELOPER_ERROR,
                BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingResponseCode.ITEM_UNAVAILABLE,
                BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.SERVICE_TIMEOUT,
                BillingResponseCode.SERVICE_DISCONNECTED};
        String[] toasts = {"Billing unavailable", "Developer error", "Feature not supported", "Item unavailable",
                "Item already owned", "Service timeout", "Service disconnected"};
        for (int i = 0; i < codes.length; i++) {
            rec.launchCode = codes[i];
            row(a, 0).performClick();
            idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Comparing the toast count before and after proves that OK, USER_CANCELED and ERROR add
        // no toast at all. Checking only the latest toast text could not show that.
        int shown = ShadowToast.shownToastCount();
        for (int code : new int[]{BillingResponseCode.OK, BillingResponseCode.USER_CANCELED, BillingResponseCode.ERROR}) {
            rec.launchCode = code;
            row(a, 0).performClick();
            idle();
        }
        assertEquals(shown, ShadowToast.shownToastCount());
        assertUnpaid();
    }

    // ActivitySubscribe: outcomes reported to the purchases listener other than a purchase.
    @Test
    public void failedPurchaseUpdatesShowTheirToastAndStayUnpaid() throws Exception {
        ActivitySubscribe a = start().get();
        // The listener is private, so it is read by reflection and called directly, without going
        // through a billing flow.
        Field f = ActivitySubscribe.class.getDeclaredField("purchasesUpdatedListener");
        f.setAccessible(true);
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) f.get(a);
        // Each failure code comes with null purchases and must show its own string resource while
        // the screen stays on the product list.
        listener.onPurchasesUpdated(result(BillingResponseCode.SERVICE_UNAVAILABLE), null);
        assertEquals(a.getString(R.string.toast_service_unavailable), ShadowToast.getTextOfLatestToast());
        listener.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE), null);
        assertEquals(a.getString(R.string.toast_billing_unavailable), ShadowToast.getTextOfLatestToast());
        listener.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertEquals(a.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // This code is expected with a literal text rather than with a string resource.
        assertEquals("!Error 7", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerViewSubscribeProducts).getVisibility());
        assertEquals(a.getString(R.string.subscribe_title), text(a, R.id.textViewSubscribeTitle));
        assertUnpaid();
    }

    // Only the last " (...)" of a product title is cut off (Play appends the app name that way).
    @Test
    public void productTitleLosesOnlyItsTrailingParenthesis() throws Exception {
        ActivitySubscribe a = start().get();
        ProductAdapter adapter = (ProductAdapter) ((RecyclerView) a.findViewById(R.id.recyclerViewSubscribeProducts)).getAdapter();
        // The constructor that takes a String is reached by reflection and given the title text
        // directly.
        Constructor<SkuDetails> make = SkuDetails.class.getDeclaredConstructor(String.class);
        make.setAccessible(true);
        // Trace: only the last bracketed part of the title is removed, leaving "Plan (a)", so an
        // earlier parenthesis survives.
        adapter.skuDetailsList.set(0, make.newInstance("Plan (a) (Check-In Beauty)"));
        // The list is changed in place, so notifyDataSetChanged is needed for the row to be bound
        // again before it is read.
        adapter.notifyDataSetChanged();
        idle();
        assertEquals("Plan (a)", text(row(a, 0), R.id.textViewProductName));
    }

    // With the tiffany colour stored, the screen, its rows and the details dialog use the tiffany layouts.
    @Test
    public void tiffanyColourUsesTiffanyLayouts() {
        // The colour is stored before start(), so the activity finds it when it creates its views.
        // commit() writes synchronously, so the value is already there.
        prefs(ActivitySubscribe.SHARED_PREFERENCES_COLOR).edit()
                .putString(ActivitySubscribe.SP_SELECTED_COLOR, "tiffany").commit();
        ActivitySubscribe a = start().get();
        // The tiffany layouts are recognised by the settings_tiffany text colour on the title and
        // on a row's price.
        int tiffany = a.getColor(R.color.settings_tiffany);
        assertEquals(tiffany, ((TextView) a.findViewById(R.id.textViewSubscribeTitle)).getCurrentTextColor());
        assertEquals(tiffany, ((TextView) row(a, 0).findViewById(R.id.textViewProductPrice)).getCurrentTextColor());
        // Tapping the first description line opens the details dialog, and its OK view must close
        // it again.
        a.findViewById(R.id.textViewSubscribeDescription1).performClick();
        idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        details.findViewById(R.id.textViewOkayClear).performClick();
        idle();
        assertFalse(details.isShowing());
    }

    // ---- helpers ----

    private static ActivityController<ActivitySubscribe> start() {
        ActivityController<ActivitySubscribe> c = Robolectric.buildActivity(ActivitySubscribe.class).setup();
        // The work the activity posts during setup runs here, before any test reads the screen.
        idle();
        return c;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static View row(Activity a, int i) {
        RecyclerView list = a.findViewById(R.id.recyclerViewSubscribeProducts);
        // The list is measured 1080 wide with unlimited height so that every row is laid out.
        // Without that layout, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void assertUnpaid() {
        // The defaults differ from the paid values, so an entry that was never written reads as
        // unpaid.
        assertEquals(1, prefs("client_preferences").getInt(ActivitySubscribe.CLIENT_SECOND_ID, 1));
        assertTrue(prefs("first_start").getBoolean(ActivitySubscribe.SHOW_ADS, true));
    }

    private static Purchase purchase(String json) {
        try {
            // The second argument is the signature, left empty. Any failure while parsing becomes
            // an AssertionError, so the test fails where the purchase is made.
            return new Purchase(json, "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static BillingResult result(int code) {
        try {
            // The int constructor is reached by reflection to make a result that carries only a
            // response code.
            Constructor<BillingResult> c = BillingResult.class.getDeclaredConstructor(int.class);
            c.setAccessible(true);
            return c.newInstance(code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) {
        try {
            // The Recorder uses this to read skuDetails and purchaseToken out of the params
            // objects. A field name that is not there fails the test with an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Recorder useRecorderInAdapter(ActivitySubscribe a) {
        ProductAdapter adapter = (ProductAdapter) ((RecyclerView) a.findViewById(R.id.recyclerViewSubscribeProducts)).getAdapter();
        // The adapter's current client is wrapped, so every call that is not overridden still
        // reaches the client the adapter had before.
        Recorder rec = new Recorder(adapter.billingClient);
        adapter.billingClient = rec;
        return rec;
    }

    /**
     * Passes calls on to the stand-in and records launched products and acknowledged tokens;
     * launchBillingFlow answers launchCode instead when it is set.
     */
    private static final class Recorder extends BillingClient {
        final BillingClient real;
        final List<String> launched = new ArrayList<>();
        final List<String> acknowledged = new ArrayList<>();
        /**
         * When this is null, launchBillingFlow is forwarded to the wrapped client. When a code is
         * set, that code is returned instead and nothing is launched.
         */
        Integer launchCode;

        Recorder(BillingClient real) {
            this.real = real;
        }

        /**
         * The connection and query calls are forwarded unchanged, so the product list and the
         * purchases behave as they would without the wrapper.
         */
        @Override public void startConnection(BillingClientStateListener l) { real.startConnection(l); }
        @Override public boolean isReady() { return real.isReady(); }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { real.queryPurchasesAsync(t, l); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { real.querySkuDetailsAsync(p, l); }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { real.queryProductDetailsAsync(p, l); }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // The product's title is recorded, and for these products it equals the product id.
            launched.add(((SkuDetails) field(params, "skuDetails")).getTitle());
            return launchCode == null ? real.launchBillingFlow(activity, params) : result(launchCode);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
            // The token is recorded before the call is forwarded, so it is logged even if
            // acknowledging then fails.
            acknowledged.add((String) field(params, "purchaseToken"));
            real.acknowledgePurchase(params, l);
        }
    }
}
