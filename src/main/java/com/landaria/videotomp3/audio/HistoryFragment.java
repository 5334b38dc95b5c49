/*
 * Library screen with a toolbar and two tabs, audio and video, over a ViewPager whose pages come
 * from HistoryPagerAdapter. initViews, called by BaseFragment once the view exists, builds the
 * toolbar first and then the tabs. The toolbar's back arrow forwards to the host activity captured
 * in onAttach.
 */
package com.landaria.videotomp3.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landaria.videotomp3.adapter.HistoryPagerAdapter;
import com.tuanabc.videotoaudio.R;

public class HistoryFragment extends BaseFragment {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HistoryPagerAdapter pagerAdapter;

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void initViews() {
        initToolbar();
        setupTabs();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the attaching context to Activity; a host context that is not an Activity would
        // throw ClassCastException here.
        activity = (Activity) context;
    }

    private void setupTabs() {
        // Pages belong to this fragment's child manager, so they go and come back with its view.
        pagerAdapter = new HistoryPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) findView(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findView(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) and getTabAt(1) are
        // non-null only if the adapter reports at least two pages.
        tabLayout.getTabAt(0).setText(R.string.audio);
        tabLayout.getTabAt(1).setText(R.string.video);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.library));

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
            activity.onBackPressed();
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
