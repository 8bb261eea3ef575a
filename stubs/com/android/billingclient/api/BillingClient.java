/*
 * Stand-in for Google Play Billing, a billing service that is not served here and not rebuilt. It
 * answers unpaid: the store's catalog is empty and the player cancels every purchase, until a
 * test's own call puts a product in the catalog (putProduct) or pays for the next purchase
 * (payNextPurchase). A paid product is owned from then on, by the device: here its application.
 * Every answer is posted to the main looper, as the real client answers later. Only what the app
 * calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<Context, Map<String, Purchase>> ownedOnDevice = new WeakHashMap<>();
    private static boolean nextPurchasePaid;
    private static int orders;

    /**
     * A test's own call: the store sells this product.
     */
    public static synchronized void putProduct(String productId, String formattedPrice, String priceCurrencyCode) {
        catalog.put(productId, new ProductDetails(productId, formattedPrice, priceCurrencyCode));
    }

    /**
     * A test's own call: the player pays for the next purchase.
     */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    private final Map<String, Purchase> owned;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        synchronized (BillingClient.class) {
            owned = ownedOnDevice.computeIfAbsent(context.getApplicationContext(), device -> new LinkedHashMap<>());
        }
        this.listener = listener;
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

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener and without enablePendingPurchases having any effect; Play
         * Billing's build throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, while Play Billing binds
        // to the store's service and can fail or disconnect.
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (catalog.containsKey(product.productId)) {
                    found.add(catalog.get(product.productId));
                }
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no purchase screen and ignores activity and every product after the first; the
        // answer comes only from owned and nextPurchasePaid.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (owned.containsKey(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (nextPurchasePaid) {
                nextPurchasePaid = false;
                Purchase purchase = new Purchase(productId, "GPA." + (++orders), UUID.randomUUID().toString());
                owned.put(productId, purchase);
                code = BillingResponseCode.OK;
                purchases = Collections.singletonList(purchase);
            }
        }
        BillingResult result = new BillingResult(code);
        List<Purchase> updated = purchases;
        post(() -> listener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            // params is ignored, so every owned purchase is returned, where Play Billing returns
            // only those of the queried product type.
            purchases = new ArrayList<>(owned.values());
        }
        post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned.values()) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
