/*
 * Hosts a swipeable three-page history view inside MainFragmentActivity, where each page is a
 * HistoryListFragment told which list to show through a "position" argument. onCreateView inflates
 * the layout, hides the activity's banner rows and shows its back button, then setupPager attaches
 * the adapter and hooks the activity's tab strip to the pager. The activity reference cached in
 * onCreateView is used again by setupPager and onResume, so those must run after it. Page
 * selections are logged only once the pager has reported a scroll state.
 */
package com.cynevex.coupon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    /**
     * Holds -1 until onPageScrollStateChanged first stores the pager's state, and nothing here
     * sets it back to -1, so only a selection made before any state report goes unlogged.
     */
    int scrollState = -1;

    private MainFragmentActivity activity;

    /**
     * Page count and titles both come from the titles list, so a title's index is the page
     * position handed to the list fragment.
     */
    class HistoryPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> titles;

        public HistoryPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount () {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            HistoryListFragment fragment = null;
            // The three cases differ only in the stored position, which HistoryListFragment reads
            // back to choose its list.
            switch (position) {
                case 0: fragment = new HistoryListFragment();
                    Bundle b1 = new Bundle();
                    b1.putInt("position", 0);
                    fragment.setArguments(b1);
                    break;
                case 1: fragment = new HistoryListFragment();
                    Bundle b2 = new Bundle();
                    b2.putInt("position", 1);
                    fragment.setArguments(b2);
                    break;
                case 2: fragment = new HistoryListFragment();
                    Bundle b3= new Bundle();
                    b3.putInt("position", 2);
                    fragment.setArguments(b3);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Any exception from the cast or from the dismiss call, for example with no attached activity,
     * is swallowed.
     */
    @Override
    public void cleanUp () {
        try {
            ((MainFragmentActivity)getActivity()).dismissProgressDialog();
        }
        catch (Exception e) {}
    }

    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)  {

        View layout = inflater.inflate(R.layout.history_fragment,
                null);

        // Cached here because setupPager, called just below, and onResume both go through this
        // field rather than calling getActivity again.
        activity = (MainFragmentActivity) getActivity();
        activity.bannerManager.hideAllRows();
        activity.bannerManager.showBackButton();

        setupPager(layout);
        return layout;
    }


    @Override
    public void onResume() {

        super.onResume();
        ((MainFragmentActivity)getActivity()).hideOfferViews();
        activity.secondaryTabs.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {


        // Logs the selections made once the pager has reported a scroll state; a tab tap or a
        // swipe selects its page while the pager settles.
        if (scrollState != -1) {

            switch (position) {
                case 0: Logger.log("HistoryFrag 0");
                    break;
                case 1:
                    Logger.log("HistoryFrag 1");
                    break;
                case 2:
                    Logger.log("HistoryFrag 2");
                    break;
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.scrollState = state;

    }

    private void setupPager(View v) {

        pager = (ViewPager) v.findViewById(R.id.pager);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        pager.setPageMargin((int) getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));

        // This order fixes the page order, so the titles line up with the earnings, recharge and
        // data lists that HistoryListFragment shows for positions 0, 1 and 2.
        ArrayList<String> titles = new ArrayList<>();
        titles.add("EARNINGS");
        titles.add("RECHARGES");
        titles.add("EARNED DATA");

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        HistoryPagerAdapter adapter = new HistoryPagerAdapter(getChildFragmentManager(), titles);

        pager.setAdapter(adapter);
        // The strip is looked up in the activity's view hierarchy, not in this fragment's layout,
        // and stored on the activity so onResume can make it visible.
        activity.secondaryTabs = (PagerSlidingTabStrip) getActivity().findViewById(R.id.historyTabs);
        activity.secondaryTabs.setViewPager(pager);
        // The strip takes the pager's listener for itself and hands page changes on to this one.
        activity.secondaryTabs.setOnPageChangeListener(this);
    }

}
