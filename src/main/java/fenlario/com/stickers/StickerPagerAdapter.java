/*
 * Supplies a single page, a new PackListFragment whatever the position, to a pager. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed.
 */
package fenlario.com.stickers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The home screen's pages: the list of sticker packs.
 */
public class StickerPagerAdapter extends FragmentPagerAdapter {

    public StickerPagerAdapter(FragmentManager manager) {
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        return new PackListFragment();
    }
}
