// Stand-in for Play Billing's BillingClient: no Play Store here, so the app stays unpaid. Setup and
// the billing flow answer BILLING_UNAVAILABLE; queries answer with what a test set (empty by default).
// Listeners are called at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private static List<ProductDetails> testProductDetails = new ArrayList<>();
    private static List<Purchase> testPurchases = new ArrayList<>();

    /** Only tests call this: the products that queryProductDetailsAsync answers with. */
    public static void setTestProductDetails(List<ProductDetails> productDetails) {
        testProductDetails = new ArrayList<>(productDetails);
    }

    /** Only tests call this: the purchases that queryPurchasesAsync answers with. */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Records nothing, and build() checks neither this nor the listener; Play Billing's build
         * throws without both.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available"));
    }

    public boolean isReady() {
        return false;
    }

    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        // The params are ignored, so every test product comes back whatever ids were asked for,
        // while Play Billing returns only those requested.
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(testProductDetails));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(testPurchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Answers OK for any token, even an unknown one, without contacting anything.
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }
}
