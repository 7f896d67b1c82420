/*
 * Hosts a tabbed ViewPager of decor pages and opens on a random page past the first. Back returns
 * to the first page before it leaves the activity.
 */
package fenlario.com.stickers.decor;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Random;

import org.ocpsoft.prettytime.StickerBaseActivity;

import dorvaria.DecorPagerAdapter;

import runnableapps.animatedstickers.R;

public class DecorActivity extends StickerBaseActivity {

    private ViewPager viewPager;

    @Override
    public void onBackPressed() {
        // Back from page 0, or before onCreate has set the pager, uses the default behaviour; any
        // later page jumps to page 0 instead.
        if (viewPager == null || viewPager.getCurrentItem() <= 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decor);
        DecorPagerAdapter pagerAdapter = new DecorPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Start on a random page other than the first one
        int startPage = new Random().nextInt(pagerAdapter.getCount() - 1) + 1;
        viewPager.setCurrentItem(startPage);
    }
}
