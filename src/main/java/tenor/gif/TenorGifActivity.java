/*
 * Lets the user browse GIFs by query: a tab strip and a ViewPager hold one TenorPageFragment per
 * query, and listeners on both keep them in step. Text typed in the search box is debounced and,
 * unless it contains a blocked word, sent to TenorLoader for suggestions on a background runner.
 * The suggestions, with the typed text first, replace the tabs through buildFilters. An empty
 * search restores the default list from getTabs.
 */
package tenor.gif;

import android.os.Bundle;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import galvorio.StringUtils;

import org.ocpsoft.prettytime.StickerBaseActivity;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.BaseFragment;
import fenlario.com.stickers.BillingStore;

import tenor.RxSearchObservable;
import tenor.TenorAdapter;
import tenor.TenorLoader;
import tenor.TenorPageFragment;

public class TenorGifActivity extends StickerBaseActivity {

    public static final int REQUEST_CODE = 745;
    private ViewPager viewPager;
    private EditText search;
    /**
     * Default queries, built lazily; getTabs returns this same list each time, so callers that
     * change it change the defaults.
     */
    private List<String> tabs;
    private TenorAdapter adapter;

    /**
     * Changes the given list in place by inserting the trimmed search text at the front, e.g. the
     * text "cat" with suggestions ["cats", "cat meme"] gives the tabs "cat", "cats", "cat meme".
     * Each tab carries its query as both tag and text.
     */
    private void buildFilters(List<String> tabs) {
        if (search != null) {
            String q = search.getText().toString().trim();
            if (!StringUtils.isBlank(q)) {
                tabs.add(0, q);
            }
        }
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.removeAllTabs();
        for (String tab : tabs) {
            tabLayout.addTab(tabLayout.newTab().setTag(tab).setText(tab));
        }

        // Every caller here already runs on the UI thread, where runOnUiThread runs the block at
        // once, after the tabs above are rebuilt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && tabs != null && tabs.size() > 0) {
                    // A fresh adapter is set on the pager before it receives the tabs, and each
                    // page returned by getItem is then told to refresh.
                    adapter = new TenorAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(adapter);
                    adapter.setTabs(tabs);
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ((TenorPageFragment) adapter.getItem(i)).update();
                    }
                }
            }
        });


    }

    private List<String> getDefaultSuggestions() {
        return getTabs();
    }

    /**
     * "trending" comes first; it is the tab that TenorPageFragment loads with a null query.
     */
    public List<String> getTabs() {
        if (this.tabs == null) {
            this.tabs = new ArrayList<>();
            this.tabs.add("trending");
            this.tabs.add("cat");
            this.tabs.add("dog");
            this.tabs.add("love");
            this.tabs.add("lol");
            this.tabs.add("yes");
            this.tabs.add("no");
            this.tabs.add("thanks");
            this.tabs.add("good morning");
            this.tabs.add("happy birthday");
            this.tabs.add("confused");
            this.tabs.add("chill out");
            this.tabs.add("happy");
            this.tabs.add("cry");
            this.tabs.add("sorry");
            this.tabs.add("please");
            this.tabs.add("miss you");
            this.tabs.add("dance");
            this.tabs.add("omg");
            this.tabs.add("why");
            this.tabs.add("angry");
            this.tabs.add("wow");
            this.tabs.add("lazy");
            this.tabs.add("excited");
            this.tabs.add("awesome");
            this.tabs.add("bored");
            this.tabs.add("scared");
            this.tabs.add("stressed");
            this.tabs.add("oops");
            this.tabs.add("hi");
            this.tabs.add("bye");
        }
        return this.tabs;
    }

    @Override
    public void onBackPressed() {
        // Back first clears a non-empty search, then returns to the first page, and only after
        // that leaves the activity.
        if (search != null && search.getText().toString().trim().length() > 0) {
            search.setText("");
        } else if (viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tenor);
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Selecting a tab moves the pager, and the pager listener selects the same tab back; that
        // counts as a reselect, which does nothing, so the two listeners don't loop.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        viewPager = findViewById(R.id.pager);
        adapter = new TenorAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
                adapter.notifyDataSetChanged();
                // instantiateItem gives the fragment for this position, which is refreshed on
                // every page change.
                BaseFragment current = (BaseFragment) adapter.instantiateItem(viewPager, position);
                if (current != null) {
                    current.update();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        search = findViewById(R.id.search_tenor);
        // Waits for 400 ms without typing and drops a query equal to the previous one; the last
        // observeOn makes the consumer run on the main thread.
        RxSearchObservable.fromView(this, search)
                .debounce(400, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .map(CharSequence::toString)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String q) throws Exception {
                        if (q != null && !q.isEmpty()) {

                            // Matching is a case-insensitive substring test, so "Sexy cat" is
                            // dropped because of "sex", and the tabs stay as they are.
                            Set<String> blocked = new HashSet<>();
                            blocked.add("tabac");
                            blocked.add("alco");
                            blocked.add("sex");
                            blocked.add("smok");
                            blocked.add("sig");

                            for (String word : blocked) {
                                if (q.toLowerCase().contains(word)) {
                                    return;
                                }
                            }
                            BillingStore.getInstance().runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final List<String> suggestions = TenorLoader.getInstance(getApplicationContext()).loadSuggestion(q);
                                        // A null or empty suggestion list leaves the tabs
                                        // unchanged, and errors are only printed.
                                        if (suggestions != null && suggestions.size() > 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    buildFilters(suggestions);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // An empty search goes back to the default tabs.
                            buildFilters(getDefaultSuggestions());
                        }

                    }
                });
        // Builds the first set of tabs from the defaults.
        buildFilters(getTabs());
    }

}
