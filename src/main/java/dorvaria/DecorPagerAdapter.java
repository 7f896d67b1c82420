/*
 * Supplies a pager with one StickerListFragment page per title from getTitles, so there are 14
 * pages; each title both labels its tab and is handed to its fragment as the category name.
 */
package dorvaria;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class DecorPagerAdapter extends FragmentPagerAdapter {

    private final org.ocpsoft.prettytime.StickerBaseActivity context;

    public DecorPagerAdapter(org.ocpsoft.prettytime.StickerBaseActivity activity, FragmentManager manager) {
        super(manager);
        context = activity;
    }

    /**
     * Builds a new array on every call, so getCount, getItem and getPageTitle all index the same
     * fixed order, and a position maps to the same title everywhere.
     */
    public static String[] getTitles() {
        return new String[]{"eyes", "Beard", "body", "emoji", "Glasses", "Hair", "Happy New Year", "hands", "Hat", "lips", "Love", "Mask", "popular", "Other"};
    }

    public int getCount() {
        return getTitles().length;
    }

    public Fragment getItem(int position) {
        return StickerListFragment.newInstance(getTitles()[position]);
    }

    @Nullable
    public CharSequence getPageTitle(int position) {
        return getTitles()[position];
    }
}
