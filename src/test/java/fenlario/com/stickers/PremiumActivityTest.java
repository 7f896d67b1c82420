/*
 * Exercises PremiumActivity under Robolectric using the billing library's test hooks. An item
 * reaches the screen as a TextStyle, an image file, an asset name or a saved temporary bitmap,
 * through the Intent built by startPremiumActivity. The tests check what is shown, how the price
 * label is built from ProductDetails, the notification left behind when the screen is abandoned,
 * and that no path unlocks without a purchase. BillingStore is a singleton and BillingClient keeps
 * test data in statics, so the After method clears all three after every test.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.Purchase;
import com.iambedant.text.OutlineTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import runnableapps.animatedstickers.R;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    @After
    public void resetBilling() {
        BillingStore.getInstance().setProductDetails(null);
        BillingClient.setTestProductDetails(Collections.<ProductDetails>emptyList());
        BillingClient.setTestPurchases(Collections.<Purchase>emptyList());
    }

    /**
     * setup() runs create, start and resume; open(null) gives a screen with no item and also
     * serves as a host that launches others.
     */
    private static PremiumActivity open(Intent intent) {
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    private static String price(PremiumActivity activity) {
        return ((TextView) activity.findViewById(R.id.price)).getText().toString();
    }

    private static int shownColor(ImageView view) throws Exception {
        // The image appears only after a wait, so this polls with the looper running until a
        // drawable is set. It then draws that drawable into a 10x10 bitmap and samples the centre
        // pixel, so a uniformly coloured image yields exactly its colour.
        TestSupport.waitFor(() -> view.getDrawable() != null);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 10, 10);
        view.getDrawable().draw(new Canvas(b));
        return b.getPixel(5, 5);
    }

    private static File png(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // PNG is lossless, so a 64x64 fill of one colour reads back unchanged through shownColor.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void textStyleItemWithoutProductsShowsEmptyPriceAndPayIsRefused() {
        PremiumActivity host = open(null);
        TextStyle style = new TextStyle();
        style.setText("Hi");
        style.setColor(Color.RED);
        // The host only builds the Intent; the next line replays it into a fresh PremiumActivity.
        host.startPremiumActivity(style);
        PremiumActivity premium = open(shadowOf(host).getNextStartedActivity());
        OutlineTextView text = premium.findViewById(R.id.outline_text);
        assertEquals("Hi", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // "empty" is what the price label shows while BillingStore holds no product details, as
        // the After method leaves it.
        assertEquals("empty", price(premium));
        premium.findViewById(R.id.pay).performClick();
        assertEquals("purchase is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageItemIsTheFileTheAssetOrTheSavedTmpBitmap() throws Exception {
        PremiumActivity host = open(null);
        host.startPremiumActivity(png(new File(host.getCacheDir(), "item.png"), Color.RED));
        PremiumActivity premium = open(shadowOf(host).getNextStartedActivity());
        assertEquals(Color.RED, shownColor(premium.findViewById(R.id.premium_image)));

        // For an asset item the test only waits for some drawable to appear, without checking its
        // colour.
        Intent asset = new Intent(host, PremiumActivity.class).putExtra("assetFile", "giftra7.gif");
        ImageView assetImage = open(asset).findViewById(R.id.premium_image);
        TestSupport.waitFor(() -> assetImage.getDrawable() != null);

        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // With neither a file extra nor an asset extra, the screen shows the bitmap stored by
        // saveTmpBitmap.
        host.saveTmpBitmap(blue);
        assertEquals(Color.BLUE, shownColor(open(new Intent(host, PremiumActivity.class)).findViewById(R.id.premium_image)));
    }

    /**
     * Builds a subscription product with a single offer whose pricing phases keep the order given.
     */
    private static ProductDetails product(PricingPhase... phases) {
        return new ProductDetails("premium", BillingClient.ProductType.SUBS, Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("offer", new ProductDetails.PricingPhases(Arrays.asList(phases)))));
    }

    @Test
    public void priceFromProductDetailsWithOneOrTwoPhases() {
        BillingStore.getInstance().setProductDetails(product(new PricingPhase("$4.99", "P1M")));
        PremiumActivity premium = open(null);
        // One phase of "$4.99" over "P1M" gives the price, a slash, then the spelled-out period
        // followed by a space.
        assertEquals("$4.99/1 month ", price(premium));
        BillingStore.getInstance().setProductDetails(product(new PricingPhase("Free", "P1W"), new PricingPhase("$4.99", "P1Y")));
        // With two phases, the last phase gives the price ("$4.99/1 year ") and the first becomes
        // the trial ("after FREE 1 week "). The trailing spaces of the spelled periods give the
        // double spaces.
        assertEquals("$4.99/1 year  after FREE 1 week  trial", price(open(null)));
    }

    @Test
    public void closeButtonFollowsPremiumCloseAndDismissesWithoutNotification() throws Exception {
        PremiumActivity host = open(null);
        host.startPremiumActivity(png(new File(host.getCacheDir(), "item.png"), Color.RED));
        Intent intent = shadowOf(host).getNextStartedActivity();
        NotificationManager nm = host.getSystemService(NotificationManager.class);

        // left without closing: the item comes back as a notification
        ActivityController<PremiumActivity> left = Robolectric.buildActivity(PremiumActivity.class, intent).setup();
        // Stopping without pressing close posts the item as notification 3874.
        left.pause().stop();
        assertNotNull(shadowOf(nm).getNotification(3874));
        // Clears that notification so the second half starts with none.
        nm.cancelAll();

        // remote_config_defaults.xml sets premium_close to true
        ActivityController<PremiumActivity> closed = Robolectric.buildActivity(PremiumActivity.class, intent).setup();
        View close = closed.get().findViewById(R.id.close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(closed.get().isFinishing());
        closed.pause().stop();
        // After close is pressed, stopping the screen posts nothing.
        assertNull(shadowOf(nm).getNotification(3874));
    }

    @Test
    public void nothingUnlocksWithoutPurchase() {
        // billing is unavailable, so what the store would answer is never asked
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(Collections.singletonList("premium"), "t", Purchase.PurchaseState.PURCHASED, true)));
        BillingClient.setTestProductDetails(Collections.singletonList(product(new PricingPhase("$4.99", "P1M"))));
        PremiumActivity premium = open(null);
        // Although the test hooks hold a purchase and a product, the screen still needs payment
        // and shows no price, because neither reaches it while billing is unavailable.
        assertTrue(premium.needToPay());
        assertEquals("empty", price(premium));

        // Product details are put straight into BillingStore so the pay button has something to
        // buy.
        BillingStore.getInstance().setProductDetails(product(new PricingPhase("$4.99", "P1M")));
        premium = open(null);
        premium.findViewById(R.id.pay).performClick();
        // A user cancel and then a pending, unacknowledged purchase are delivered. The assertions
        // expect neither to toast, finish the screen or clear needToPay.
        premium.onPurchasesUpdated(BillingClient.BillingResponseCode.USER_CANCELED, null);
        premium.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, Collections.singletonList(
                new Purchase(Collections.singletonList("premium"), "t", Purchase.PurchaseState.PENDING, false)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(premium.isFinishing());
        assertTrue(premium.needToPay());
    }
}
