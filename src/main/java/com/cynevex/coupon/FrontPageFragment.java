package com.cynevex.coupon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager host for the front tabs, built from the stored front-page list. newFragment holds the id
 * "1" page so sibling tabs can reach it.
 */
public class FrontPageFragment extends BaseFragment {
    public TaskFragment newFragment;
    public int initialPage;
    public static ViewPager pager;
    public FrontPagerAdapter pagerAdapter;
    public ArrayList<String> pageNames;
    private AppPrefs prefs;
    /**
     * Entries with an id above this are skipped; the value is also the off-screen page limit.
     */
    private int pageLimit = 6;

    @Override
    public void cleanUp() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        View rootView = inflater.inflate(R.layout.front_page, null);
        prefs = new AppPrefs(getActivity());

        pager = (ViewPager) rootView.findViewById(R.id.pager);

        pageNames = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(prefs.getFrontPages());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A non-numeric id throws here and sends control to the fallback, which gives
                // NEW and IN PROGRESS in place of any names already collected.
                if (Integer.parseInt(entry.getString("id")) > pageLimit) {
                    continue;
                }
                pageNames.add(entry.optString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            pageNames.clear();
            pageNames.add("NEW");
            pageNames.add("IN PROGRESS");
        }

        pagerAdapter = new FrontPagerAdapter(getChildFragmentManager(), pageNames);
        // Binds the Adapter to the ViewPager
        pager.setAdapter(pagerAdapter);
        // Keeps up to six pages on each side alive, so tabs keep their state while the pager is
        // swiped.
        pager.setOffscreenPageLimit(pageLimit);
        int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(dimen);
        // An initialPage beyond the page count is replaced by the count, which ViewPager clamps to
        // the last page. It is selected once the first layout has made the pages, as a page loads
        // in setMenuVisibility and needs its view by then.
        final ViewPager startPager = pager;
        final int startPage = pagerAdapter.getCount() >= initialPage ? initialPage : pagerAdapter.getCount();
        pager.post(new Runnable() {
            @Override
            public void run() {
                startPager.setCurrentItem(startPage);
            }
        });
        pager.setOffscreenPageLimit(pageLimit);
        ((MainFragmentActivity) getActivity()).slidingTabs.setViewPager(pager);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The static pager is let go with this view, so it keeps no destroyed page or activity
        // alive; a newer front page's pager is left in place.
        if (pager == getView().findViewById(R.id.pager)) {
            pager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        try {
            // Clears the support Fragment's private child manager so a later attach builds a new
            // one instead of reusing one tied to the old activity. If the field is absent, the
            // error is only logged.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).setOffersVisible(true, true);
        if (newFragment != null) {
            newFragment.otherOffersText.setVisibility(View.GONE);
        }
    }

    public class FrontPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<String> titles;

        public FrontPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {

            try {
                // position counts only the entries kept as titles (id up to pageLimit). The whole
                // list is read, so a list the titles fell back on falls back here too.
                JSONArray array = new JSONArray(prefs.getFrontPages());
                JSONObject selected = null;
                for (int i = 0, kept = -1; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    if (Integer.parseInt(entry.getString("id")) <= pageLimit && ++kept == position) {
                        selected = entry;
                    }
                }
                switch (selected.getString("id")) {
                    case "1":
                        newFragment = new TaskFragment();
                        return newFragment;
                    case "2":
                        return new DealsFragment3();
                    case "3":
                        return new DealsFragment();
                    case "4":
                        return new HistoryFragment2();
                    case "5":
                        return new SectionsFragment();
                    case "6":
                        return new DealsFragment2();
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                // Fall back to the default tabs
                switch (position) {
                    case 0:
                        newFragment = new TaskFragment();
                        return newFragment;
                    case 1:
                        return new DealsFragment3();
                    default:
                        return null;
                }
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
