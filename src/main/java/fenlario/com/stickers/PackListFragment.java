/*
 * Fragment listing sticker packs in a single-column grid, with a button that opens EditActivity.
 * Each time it resumes, it asks StickerPackLoader for the packs asynchronously. The loaded list
 * goes through runUI into the adapter, and the activity title becomes the main title followed by
 * the pack count.
 */
package fenlario.com.stickers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.ocpsoft.prettytime.StickerListCallback;
import org.ocpsoft.prettytime.StickerPackLoader;

import java.util.List;

import runnableapps.animatedstickers.R;

public class PackListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private StickerPackAdapter2 adapter;
    /**
     * Read once in onCreateView, so the background callback can build the title without a resource
     * lookup.
     */
    private String title;

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_fragment, container, false);
        title = getString(R.string.main_title);


        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new NGridLayoutManager(getActivity(), 1));


        // The host activity must be a MainActivity or this cast fails.
        adapter = new StickerPackAdapter2((MainActivity) getActivity());
        recyclerView.setAdapter(adapter);




        view.findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EditActivity.class));
            }
        });



        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        loadPacks();
    }

    /**
     * A null list counts as zero, so the title shows "(0)" rather than failing.
     */
    private int countItems(List list) {
        if (list == null) return 0;
        return list.size();
    }

    private void loadPacks() {


        // The adapter exists only after onCreateView, so an earlier onResume loads nothing.
        if (adapter != null) {


            StickerPackLoader.getStickerPacksAsync(getContext(), new StickerListCallback() {
                @Override
                public void onStickersLoaded(final List<StickerPack> packs) {


                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure while applying the result, such as a detached activity,
                            // is printed and ignored so a late callback cannot crash the screen.
                            try {
                                adapter.setList(packs);
                                adapter.notifyDataSetChanged();
                                getActivity().setTitle(title + " (" + countItems(packs) + ")");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            });
        }


    }


}
