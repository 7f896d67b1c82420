/*
 * Shows one sticker category as a three-column grid and returns the chosen sticker to the hosting
 * activity. newInstance stores the category name in the arguments. onCreateView lowercases that
 * name as the query, wires up the RecyclerView and PageAdapter, and starts loadStickers, whose
 * callback fills the adapter on the UI thread. Picking an item downloads the file through Glide in
 * the background, copies it into the cache directory, and finishes the activity with the file's
 * absolute path in the "filename" extra. While a pick is in progress, the visible loading view
 * causes further picks to be ignored.
 */
package dorvaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;

import app.model.PageData;
import app.pages.PageAdapter;
import app.pages.PageLoadListener;
import app.pages.PageLoader;
import app.pages.PageSelectListener;

import galvorio.FileUtils;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.BaseFragment;
import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.NGridLayoutManager;

public class StickerListFragment extends BaseFragment {

    public static final String TAG = StickerListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private PageAdapter adapter;
    private String query;
    private boolean loading;

    /**
     * extra is passed unchanged to loadPageAsync, and showError decides whether a failure shows
     * the network-error view. The error view is hidden first so that a retry starts without a
     * leftover error.
     */
    private void loadStickers(String extra, final boolean showError) {
        hideNetworkError();
        loading = true;
        showLoading();
        PageLoader.getInstance(getActivity()).loadPageAsync(query, new PageLoadListener() {
            @Override
            public void onPageLoaded(final PageData data) {
                // The spinner is hidden even after the fragment is detached. The list is only
                // touched while isAdded is true, because getActivity is used to reach the UI
                // thread.
                hideLoading();
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null page leaves the current list in place, and
                            // notifyDataSetChanged still runs.
                            if (data != null) {
                                adapter.setList(data.getFiles());
                            }
                            adapter.notifyDataSetChanged();
                            loading = false;
                        }
                    });
                }
            }

            @Override
            public void onException(Exception e) {
                loading = false;
                hideLoading();
                if (showError) {
                    showNetworkError();
                }
            }
        }, extra);
    }

    /**
     * The category name travels in the arguments bundle under "name", where onCreateView reads it
     * back.
     */
    public static StickerListFragment newInstance(String name) {

        StickerListFragment stickerListFragment = new StickerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        stickerListFragment.setArguments(bundle);
        return stickerListFragment;
    }

    /**
     * Reads the loading view's visibility rather than the loading field, so it reflects whatever
     * showLoading or hideLoading last did.
     */
    private boolean isLoading() {
        return rootView.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_decor_mask, container, false);
        if (getArguments() != null) {
            // The query is the lowercased title, so "Happy New Year" becomes "happy new year".
            // Without arguments, query stays null.
            query = getArguments().getString("name").toLowerCase();
        }
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new NGridLayoutManager(getActivity(), 3));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Any change of scroll state hides the soft keyboard.
                hideKeyboard(getActivity());
            }

            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }
        });
        adapter = new PageAdapter((org.ocpsoft.prettytime.StickerBaseActivity) getActivity(), new PageSelectListener() {
            public void onSelected(final String filename) {
                // Taps are ignored while the loading view is showing a load or a download.
                if (!isLoading()) {
                    showLoading();
                    // The blocking Glide download below runs through BillingStore.runInBackground,
                    // and its outcome is posted back with runUI.
                    BillingStore.getInstance().runInBackground(new Runnable() {
                        public void run() {

                            // The substring starts after the last "/", if any, so the file lands
                            // directly in the cache dir under the last path segment.
                            File file = new File(getActivity().getCacheDir(), filename.substring(filename.lastIndexOf("/") + 1, filename.length()));
                            try {
                                file.getParentFile().mkdir();
                                // The remote URL is built from the same filename by
                                // PageLoader.buildFileUrl, and submit().get() waits until the
                                // download completes or throws.
                                File downloaded = Glide.with(getActivity()).downloadOnly().load(PageLoader.buildFileUrl(filename)).submit().get();
                                // Glide's cached copy has its own name, so it is copied to the
                                // cache-dir file named after the last path segment of filename.
                                FileUtils.copyFile(downloaded, file);
                                runUI(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent();
                                        intent.putExtra("filename", file.getAbsolutePath());
                                        // The caller receives RESULT_OK with the absolute path in
                                        // the "filename" extra, and finish then closes this
                                        // screen.
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                    }
                                });
                            } catch (Exception exception) {
                                // Any failure, whether in the download or the copy, deletes the
                                // target file and shows the no-connection message.
                                file.delete();
                                runUI(new Runnable() {
                                    public void run() {
                                        toast(getString(R.string.no_connection));
                                    }

                                });
                            }
                            // Reached after both the success path and the failure path, so the
                            // loading view is cleared either way.
                            hideLoading();
                        }

                    });
                }

            }
        });
        recyclerView.setAdapter(adapter);
        // The first load passes no extra and shows errors.
        loadStickers(null, true);
        return rootView;
    }

}
