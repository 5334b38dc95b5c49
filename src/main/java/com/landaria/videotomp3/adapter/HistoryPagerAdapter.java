/*
 * Supplies the two fragments of a ViewPager: AudioStudioFragment at position 0 and
 * AudioStudioFragment2 for any other position.
 */
package com.landaria.videotomp3.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.landaria.videotomp3.audio.AudioStudioFragment;
import com.landaria.videotomp3.audio.AudioStudioFragment2;

/**
 * The library's two pages: saved audio, then saved videos. HistoryFragment titles the tabs.
 */
public class HistoryPagerAdapter extends FragmentPagerAdapter {

    public HistoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new AudioStudioFragment();
        }
        // FragmentPagerAdapter calls getItem only when it has no fragment for the position yet, so
        // a page change does not build a new one each time.
        return new AudioStudioFragment2();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
