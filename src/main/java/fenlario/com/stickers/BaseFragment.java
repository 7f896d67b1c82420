/*
 * Abstract fragment base that gives subclasses helpers for UI-thread work, loading and
 * network-error indicators, toasts, store links and WhatsApp version lookup. Subclasses must
 * handle intents and back presses themselves. The indicator helpers and toast all go through
 * runUI, which drops the work when the host activity is gone. The indicator helpers also expect
 * rootView to be set and to contain the loading and no_connection views.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Random;

import runnableapps.animatedstickers.R;

public abstract class BaseFragment extends Fragment {


    /**
     * Receives a new intent delivered to the hosting activity.
     */
    public abstract void onNewIntent(Intent intent);


    /**
     * @return true if the back press was handled
     */
    public abstract boolean onBackPressed();


    /**
     * Looked up by the loading and network-error helpers.
     */
    protected View rootView;


    public void update() {

    }

    public static void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Tries the store app's market scheme first; if no activity can open it, falls back to the web
     * store page for the same package id.
     */
    public void openPackage(String pck) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pck));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pck));
            startActivity(intent);

        }
    }


    public void showLoading() {

        runUI(new Runnable() {
            @Override
            public void run() {

                rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }
        });

    }

    public void hideLoading() {

        runUI(new Runnable() {
            @Override
            public void run() {

                // INVISIBLE keeps the indicator's layout space, unlike hideNetworkError, which
                // uses GONE.
                rootView.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            }
        });

    }

    public void showNetworkError() {

        runUI(new Runnable() {
            @Override
            public void run() {

                rootView.findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
            }
        });

    }

    public void hideNetworkError() {

        runUI(new Runnable() {
            @Override
            public void run() {

                rootView.findViewById(R.id.no_connection).setVisibility(View.GONE);
            }
        });

    }


    /**
     * The runnable is silently dropped if there is no activity, it is finishing or destroyed, or
     * the fragment is not added, so callbacks that arrive after the screen closes do nothing.
     */
    public void runUI(Runnable runnable) {
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && isAdded()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public void toast(final String message) {
        runUI(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getRandomSearchTip() {
        String tips[] = getResources().getStringArray(R.array.search_tips);

        // Picks a uniformly random entry; an empty search_tips array makes nextInt(0) throw.
        return tips[new Random().nextInt(tips.length)];
    }

    /**
     * Returns WhatsApp's version code, using the long code on Android P and newer, or 0 when the
     * package is missing or the lookup fails.
     */
    public long whatsAppVersion() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo("com.whatsapp", 0);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }

        } catch (Exception e) {
            return 0;
        }

    }




    /**
     * Requires the fragment to be attached, and the application to be of type App.
     */
    public App getApp() {
        return (App) getActivity().getApplication();
    }


}
