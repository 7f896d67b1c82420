/*
 * Shared base for the app's screens. onCreate loads remote config and opens a Play Billing
 * connection. Once that connection is set up, it stores the first "premium" subscription's details
 * in BillingStore and sets the static purchased flag from the held subscriptions; needToPay reads
 * that flag. Later purchases arrive through onPurchasesUpdated, which raises the same flag and
 * acknowledges any unacknowledged purchase on the same client. The rest are helpers subclasses
 * call directly: dialogs and toasts, Play review and update flows, sharing and exporting packs,
 * package lookups, notifications, and bitmap and file copies into cache folders prepared through
 * FileUtils.
 */
package org.ocpsoft.prettytime;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.CounterStore;
import fenlario.com.stickers.EditActivity;
import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.PremiumActivity;
import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.TextStyle;
import fenlario.com.stickers.VoidCallback;
import galvorio.FileUtils;
import runnableapps.animatedstickers.R;
import tenor.gif.GifDialog;

/**
 * Base of the app's activities: dialogs, toasts, sharing, billing, notifications and the bitmap
 * and file helpers the screens share.
 */
public class StickerBaseActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Product id queried at billing setup. The query uses the SUBS type, so this must name a
     * subscription product.
     */
    private static final String PRODUCT_ID = "premium";
    /**
     * Static and volatile so every activity instance reads the one flag. Each billing setup
     * overwrites it with the purchase query's answer, so a query with no PURCHASED entry clears it
     * again. It starts false, so needToPay returns true until a query or update reports a held
     * purchase.
     */
    private static volatile boolean purchased;

    /**
     * Shared with subclasses. Until the fetch started in onCreate activates, reads give the
     * defaults from the XML resource.
     */
    protected FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Raised by both startPremiumActivity overloads. Nothing in this class clears it, so resetting
     * it is left to subclasses.
     */
    protected boolean premiumActivityStarted;
    /**
     * One client per activity instance, built in initBilling and closed in onDestroy. pay and
     * acknowledgment use it, so they need onCreate to have run first.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Started without a listener; its result only affects later reads of the config.
        mFirebaseRemoteConfig.fetchAndActivate();
        // Billing starts after config, so each activity opens its own billing connection on every
        // create.
        initBilling();
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            // Releases the connection this instance opened in initBilling.
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    private void initBilling() {
        // The billing library requires enablePendingPurchases before build. The activity itself is
        // the purchases listener, so flow results land in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup leaves the product details unset and the purchased flag
                // unchanged. Nothing retries here, so needToPay keeps its previous answer.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                List<QueryProductDetailsParams.Product> products = Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.SUBS).build());
                // Only the first returned product is stored, and only when the list is non-empty.
                // A missing product leaves BillingStore's details as they were.
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
                        if (list != null && !list.isEmpty()) {
                            BillingStore.getInstance().setProductDetails(list.get(0));
                        }
                    }
                });
                // Runs alongside the details query. A null list or one without a PURCHASED entry
                // sets the flag false for the whole process.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                        purchased = hasPurchase(list);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns true at the first PURCHASED entry. A null list, an empty list or only pending
     * purchases give false.
     */
    private static boolean hasPurchase(List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return true;
        }
        return false;
    }

    /**
     * True unless a purchase is held.
     */
    public boolean needToPay() {
        return !purchased;
    }

    public void pay(ProductDetails productDetails) {
        // Subscription products are bought through an offer token. The first offer is taken, so
        // the order of offers in the details decides the plan; details with no offers are sent
        // without a token.
        BillingFlowParams.ProductDetailsParams.Builder p = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            p.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        // The result does not come back from this call but later through onPurchasesUpdated.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(p.build())).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Unwraps the response code so the int overload can also be called directly with a code
        // and a list.
        onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Failed or cancelled flows and null lists change nothing. Here the flag is only ever
        // raised, never cleared.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased = true;
                // Purchases already acknowledged are skipped, so acknowledgment is requested only
                // for new ones.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), this);
                }
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
    }

    public void startPremiumActivity(File file) {
        premiumActivityStarted = true;
        Intent intent = new Intent(this, PremiumActivity.class);
        // File is Serializable, so it travels as a serializable extra under "file". The other
        // overload uses the key "text".
        intent.putExtra("file", file);
        startActivity(intent);
    }

    public void startPremiumActivity(TextStyle textStyle) {
        premiumActivityStarted = true;
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("text", textStyle);
        startActivity(intent);
    }

    public File getTmpBitmapFile() {
        // Fixed name in the cache folder, so each saveTmpBitmap overwrites the previous file, and
        // readers of this path get the latest one.
        return new File(getCacheDir(), "tmp_bitmap.png");
    }

    public void saveTmpBitmap(Bitmap bitmap) {
        // Quality 100 is passed, but PNG is lossless and Bitmap.compress ignores quality for it.
        bitmapToPng(bitmap, getTmpBitmapFile(), 100);
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void toastTryAgain() {
        toast(getString(R.string.try_again));
    }

    public void alert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void hideKeyboard() {
        // Delegates to BaseFragment's static helper so activities and fragments hide the keyboard
        // the same way.
        fenlario.com.stickers.BaseFragment.hideKeyboard(this);
    }

    public CounterStore getCounter() {
        // Returns a new CounterStore over this context on every call rather than a shared
        // instance.
        return new CounterStore(this);
    }

    public void recordException(Exception e) {
        // Only logs under the tag "sticker" and rethrows nothing, so callers carry on after it.
        Log.e("sticker", "recorded", e);
    }

    public void showRating() {
        new RateDialog(this).show();
    }

    /**
     * Asks Play for its in-app review flow and shows it when Play answers.
     */
    public void reviewInitAndShow() {
        final ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnSuccessListener(new OnSuccessListener<ReviewInfo>() {
            @Override
            public void onSuccess(ReviewInfo reviewInfo) {
                // The review request is asynchronous. This skips the launch when the activity is
                // already finishing by the time Play answers. Failures have no listener and
                // produce nothing.
                if (!isFinishing()) {
                    manager.launchReviewFlow(StickerBaseActivity.this, reviewInfo);
                }
            }
        });
    }

    /**
     * Asks Play whether a newer version is out and starts its immediate update flow if so.
     */
    public void checkGooglePlayUpdate() {
        final AppUpdateManager manager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> info = manager.getAppUpdateInfo();
        info.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // The flow starts only for an available update that allows the IMMEDIATE type;
                // flexible updates are never started here.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        // The request code is what onActivityResult receives for this flow. Any
                        // exception from starting it is only logged.
                        manager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, StickerBaseActivity.this, 5123);
                    } catch (Exception e) {
                        recordException(e);
                    }
                }
            }
        });
    }

    public void showRemoveStickerpackDialog(final StickerPack pack, final VoidCallback callback) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove) + "?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Runnable calls the callback right after clearDirectory. The callback
                        // therefore sees the folder already cleared and runs on whatever thread
                        // BillingStore.execute uses.
                        BillingStore.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                pack.clearDirectory(StickerBaseActivity.this);
                                callback.onCompleted();
                            }
                        });
                    }
                }).show();
    }

    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares the app name followed by the store page built from this package name.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    public void startHelpActivity() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://faq.whatsapp.com/general/how-to-use-stickers")));
    }

    public void startMainActivityClearTop() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP drops any activities above an existing MainActivity in the task. finish then
        // closes this activity as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Zips the pack's files and hands the zip to a share intent through the FileProvider.
     */
    public void exportStickerPack(StickerPack pack) {
        try {
            File dir = FileUtils.prepareCacheDir(this, "export", 5);
            // The zip is named after the pack identifier, so exporting the same pack again writes
            // to the same file.
            File zip = new File(dir, pack.getIdentifier() + ".zip");
            pack.exportTo(this, zip);
            // The authority is the package name. The FileProvider must be declared under it with
            // the export folder in its paths; otherwise getUriForFile throws and the catch shows
            // the retry toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName(), zip);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants read access on the content URI along with the intent, so the receiving app
            // can open the zip.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share_pack)));
        } catch (Exception e) {
            // Any failure in zipping or sharing is logged and reported with the generic retry
            // toast; nothing is rethrown.
            recordException(e);
            toastTryAgain();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null manager or a null active network gives false, and so does a network that is
        // present but not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 only test that the package exists; NameNotFoundException means it is not
            // installed.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Packages of the activities that answer the given action.
     */
    public List<String> findPackages(String action) {
        List<String> packages = new ArrayList<>();
        // Every activity resolving a bare intent with this action counts. An app with several
        // matching activities appears once, in first-seen order.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(action), 0)) {
            if (!packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages;
    }

    public String getAppName(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package falls back to the package name itself, so callers always get a
            // string back.
            return packageName;
        }
    }

    public void openGooglePlay(String packageName) {
        try {
            // The market scheme opens the store app. When no activity handles it, startActivity
            // throws and the web store page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "stickers";
        // Channels exist only from Android O. Creating an existing channel again only updates it,
        // and the id is returned on every version for NotificationCompat.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return channelId;
    }

    /**
     * Keeps the image as the notification sticker and posts a notification that opens the
     * editor with it.
     */
    public void showNotification(File file) {
        Bitmap bitmap = bitmapFromFile(file);
        // A missing or undecodable file posts no notification.
        if (bitmap == null) return;
        // A copy is kept under a fixed name in the files folder. A newer notification therefore
        // replaces the stored sticker behind the "notification_sticker" extra.
        bitmapToPng(bitmap, new File(getFilesDir(), "notification_sticker.png"), 100);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("notification_sticker", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createNotificationChannel(manager))
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bitmap)
                .setContentTitle(getString(R.string.new_sticker))
                .setContentText(getString(R.string.notif_message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // A fixed notification id, so each call replaces the previous notification instead of
        // adding another.
        manager.notify(3874, builder.build());
    }

    public Bitmap readBitmap(Uri uri) {
        // A stream that fails to open or holds undecodable data ends as null, so callers check for
        // null rather than catching.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap bitmapFromFile(File file) {
        // Returns null when the file is missing or not an image; showNotification checks for that.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void bitmapToPng(Bitmap bitmap, File file, int quality) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Errors while opening or writing are only logged, so callers get no signal that the
            // save failed.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        } catch (Exception e) {
            recordException(e);
        }
    }

    public Typeface readTypeface(String fontPath) {
        try {
            // A missing or unreadable asset falls back to the default typeface instead of failing.
            return Typeface.createFromAsset(getAssets(), fontPath);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Saves an image committed from the keyboard as a PNG in the cache and returns its path.
     */
    public String saveKeyboardBitmap(Uri uri) throws Exception {
        Bitmap bitmap = readBitmap(uri);
        // readBitmap reports every failure as null; this turns that null into an exception the
        // caller must handle.
        if (bitmap == null) throw new Exception("no image");
        // The image is re-encoded as PNG in the keyboard cache folder, whatever its source format,
        // and named by the current time in milliseconds.
        File file = new File(FileUtils.prepareCacheDir(this, "keyboard", 10), System.currentTimeMillis() + ".png");
        bitmapToPng(bitmap, file, 100);
        return file.getAbsolutePath();
    }

    /**
     * Short type name of the content, e.g. "mp4", "gif" or "png".
     */
    public String getMimeType(Uri uri) {
        String type = getContentResolver().getType(uri);
        if (type != null) {
            // When the resolver reports a MIME type, that type decides: image/gif gives "gif", and
            // an unmapped type gives null.
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        // Without a resolver type, the extension comes from the URI text and is lowercased; a URI
        // ending in clip.MP4 gives "mp4".
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
    }

    public File copyFileToCache(Uri uri) throws Exception {
        String ext = getMimeType(uri);
        // A null result (unmapped MIME type) falls back to the png extension.
        return copyToCache(uri, "picked", ext == null ? "png" : ext);
    }

    public File createGifInCache(Uri uri) throws Exception {
        // Always named .gif whatever the content, and kept apart from other picks in the gifs
        // folder.
        return copyToCache(uri, "gifs", "gif");
    }

    private File copyToCache(Uri uri, String dirName, String ext) throws Exception {
        // Named by the current time in milliseconds. try-with-resources closes the stream even
        // when writing fails, and the exception still reaches the caller.
        File file = new File(FileUtils.prepareCacheDir(this, dirName, 15), System.currentTimeMillis() + "." + ext);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            FileUtils.writeStreamToFile(in, file);
        }
        return file;
    }

    public void showGifDialog(File gif) {
        new GifDialog(this, gif).show();
    }

    public void askPermissions() {
        // Android 13 split storage reading into per-media permissions, so images and video are
        // requested there and the single storage permission on older versions.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // The answer arrives through onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(this, permissions, 846);
    }

    public void pickImage() {
    }
}
