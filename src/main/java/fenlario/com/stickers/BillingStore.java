/*
 * Holds one lazily created instance with a four-thread pool for background work, plus the last
 * text, a Uri and product details. getInstance is synchronized, so concurrent first calls still
 * create a single instance.
 */
package fenlario.com.stickers;

import android.net.Uri;

import com.android.billingclient.api.ProductDetails;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background executor and the state its screens share: the last confirmed text, the
 * selected Uri and the premium product details.
 */
public class BillingStore {

    private static BillingStore instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private String lastText;
    private Uri selectedUri;
    private ProductDetails productDetails;

    public static synchronized BillingStore getInstance() {
        if (instance == null) {
            instance = new BillingStore();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        // execute and runInBackground both hand work to the same pool, so tasks can run in
        // parallel and finish in any order.
        executor.execute(runnable);
    }

    public void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public String getLastText() {
        return lastText;
    }

    public void setLastText(String lastText) {
        this.lastText = lastText;
    }

    public Uri getSelectedUri() {
        return selectedUri;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }
}
