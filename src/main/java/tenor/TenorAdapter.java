package tenor;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of TenorGifActivity: one TenorPageFragment a query tab. A state adapter, so pages of
 * an adapter that is swapped out are removed rather than kept under their position, and a new
 * adapter never shows an old query's page.
 */
public class TenorAdapter extends FragmentStatePagerAdapter {

    private List<String> tabs = new ArrayList<>();

    public TenorAdapter(FragmentManager manager) {
        // Only the visible page reaches RESUMED. Neighbouring pages stay at STARTED until they are
        // shown.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Takes a copy of the queries, since the caller keeps changing its own list; call
     * notifyDataSetChanged afterwards.
     */
    public void setTabs(List<String> tabs) {
        this.tabs = tabs == null ? new ArrayList<String>() : new ArrayList<>(tabs);
    }

    @Override
    public int getCount() {
        // No tabs gives an empty pager.
        return tabs.size();
    }

    /** A new page for the query at that position ("trending" becomes the null query there). */
    @Override
    public Fragment getItem(int position) {
        return TenorPageFragment.newInstance(tabs.get(position));
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The tab title is the stored query text itself.
        return tabs.get(position);
    }
}
