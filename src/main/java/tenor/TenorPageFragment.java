/*
 * Shows a two-column grid of GIF results for one query and turns a tapped result into an animated
 * WebP sticker. newInstance stores the query in the arguments and onCreate reads it back.
 * onCreateView builds the grid and starts the first load through TenorLoader, passing the app's
 * cached Root for that query. Scrolling to the bottom asks for the same query again, and the
 * loading field keeps those requests from overlapping. Tapping a result offers a single Download
 * item; its background job fetches the GIF, converts it with FFmpeg into the "Downloads" pack and
 * opens that pack.
 */
package tenor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;

import org.ocpsoft.prettytime.StickerBaseActivity;

import app.pages.PageSelectListener;

import galvorio.HttpUtils;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.BaseFragment;
import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.NGridLayoutManager;
import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.ViewPackActivity;

import tenor.data.Root;

public class TenorPageFragment extends BaseFragment {
    public final static String TAG = TenorPageFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private TenorPageAdapter adapter;
    /**
     * Query for this page; onCreate sets it to null for the trending tab.
     */
    private String q;
    /**
     * True from the start of a request until its result reaches the adapter or the request fails.
     * load() does nothing while it is set, so the repeated scroll events at the bottom start only
     * one request.
     */
    private boolean loading;

    /**
     * Reads the visibility of the R.id.loading view, not the loading field; showGifOptions uses it
     * to ignore taps while that view is shown.
     */
    private boolean isLoading() {
        return rootView.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
    }

    private void load(final String q) {
        if (!loading) {
            loading = true;
            showLoading();
            Root cachedRoot = getApp().getRoot(q);
            // On failure the flag is cleared at once so a later scroll can retry. On success it is
            // cleared only inside the UI runnable, after the adapter has its new list.
            TenorLoader.getInstance(getActivity()).loadAsynch(cachedRoot, q, new TenorLoaderListener() {
                @Override
                public void onException(Exception e) {
                    loading = false;
                    hideLoading();
                    toast(getString(R.string.no_connection));
                }

                @Override
                public void onLoad(final Root root) {
                    hideLoading();
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            // A null Root leaves the current list in place, but the adapter is
                            // still refreshed and the flag still cleared.
                            if (root != null) {
                                adapter.setList(root.getResults());
                            }
                            adapter.notifyDataSetChanged();
                            loading = false;
                        }
                    });
                }
            });
        }
    }

    /**
     * Keeping the query in the arguments lets onCreate read it back even when the system recreates
     * the fragment.
     */
    public static TenorPageFragment newInstance(String q) {
        TenorPageFragment f = new TenorPageFragment();
        Bundle b = new Bundle();
        b.putString("q", q);
        f.setArguments(b);
        return f;
    }

    /**
     * fileName serves both as the download URL and as the source of the sticker's file name.
     */
    private void showGifOptions(final String fileName) {
        if (!isLoading()) {
            String[] items = new String[1];
            items[0] = getString(R.string.download);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showLoading();
                    BillingStore.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            StickerPack pack = StickerPack.getAvailable(getActivity(), "Downloads");
                            // Keeps the URL's last path segment including its leading slash,
                            // with the sticker extension in place of its own, e.g. "a/b/c.gif"
                            // gives "/c.webp".
                            String postfix = fileName.substring(fileName.lastIndexOf("/")).replaceFirst("\\.[^./]*$", "") + ".webp";
                            File file = new File(new File(getActivity().getFilesDir(), pack.getIdentifier()), postfix);
                            try {
                                // mkdir creates only the pack folder itself, and its result is not
                                // checked; on later downloads the folder is already there.
                                file.getParentFile().mkdir();
                                // The GIF is fetched into the cache and FFmpeg writes it as a
                                // 512x512 animated WebP (aspect kept, transparent padding), the
                                // quality stepped down until the pack accepts the file's size.
                                File gif = HttpUtils.download(fileName, File.createTempFile("tenor", ".gif", getActivity().getCacheDir()));
                                int[] qualities = new int[]{60, 40, 20, 0};
                                int code = 0;
                                // The loop stops on a nonzero FFmpeg code, after quality 0, or
                                // once the file fits. For example, if quality 60 gives a file at
                                // or over the pack limit, 40 is tried, and if that fits the loop
                                // ends after two runs.
                                for (int attempt = 0; attempt < qualities.length && code == 0 && (attempt == 0 || file.length() >= pack.getMaxFileSize(file)); attempt++) {
                                    code = FFmpeg.execute("-y -i '" + gif + "' -vf 'scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=0x00000000' -c:v libwebp_anim -lossless 0 -qscale " + qualities[attempt] + " -loop 0 -an -vsync 0 '" + file + "'");
                                }
                                // The temporary GIF is removed whether or not conversion
                                // succeeded, but an exception from the download or from FFmpeg
                                // skips this line.
                                gif.delete();
                                // Reaching quality 0 while the file is still too large counts as a
                                // failure, just like a nonzero FFmpeg return code.
                                if (code != 0 || file.length() >= pack.getMaxFileSize(file)) {
                                    throw new Exception("failed to create sticker; ffmpeg_error_return_code_" + code);
                                }
                                pack.incrementImageDataVersion(getActivity());
                                // The pack is opened only if the fragment is still attached, since
                                // the user may have left while the conversion ran.
                                if (isAdded()) {
                                    ViewPackActivity.openPack(getActivity(), pack.getIdentifier());
                                }
                            } catch (Exception e) {
                                // Any failure, network or conversion, shows the same message and
                                // removes the partly written sticker file.
                                toast(getString(R.string.no_connection));
                                file.delete();
                            }

                            // Runs after both success and failure, so the loading view is cleared
                            // whenever the job ends.
                            hideLoading();
                        }
                    });

                }
            });


            builder.create().show();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.q = getArguments().getString("q");
        // The trending tab is loaded with a null query instead of the word itself.
        if ("trending".equals(this.q)) {
            this.q = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tenor_page, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        NGridLayoutManager layoutManager = new NGridLayoutManager(getActivity(), 2);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard(getActivity());
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list can't scroll further down, which
                // triggers another load of the same query.
                if (!recyclerView.canScrollVertically(1)) {
                    load(q);
                }
            }
        });
        // The activity is cast to StickerBaseActivity, so this fragment must be hosted by one.
        adapter = new TenorPageAdapter((StickerBaseActivity) getActivity(), new PageSelectListener() {
            @Override
            public void onSelected(String fileName) {
                showGifOptions(fileName);
            }
        });
        recyclerView.setAdapter(adapter);
        load(this.q);
        return rootView;
    }

    @Override
    public void onNewIntent(Intent data) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            // Hiding the keyboard is posted on the list's queue 50 ms later instead of being done
            // inside onResume.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(getActivity());
                }
            }, 50);
        }
    }

    @Override
    public void update() {
        // adapter is null until onCreateView has run, so calls that come before then are ignored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
