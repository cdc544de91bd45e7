/*
 * A single shared instance turns an integer page type into a new fragment. The caller sets the
 * type with setType, and for type 13 also sets the url field, before calling createPage. Both
 * values persist between calls, so a later createPage reuses whatever was set last. The
 * FrontPageFragment cases differ only in the initialPage they set. Type 13 reads a type id from
 * the url and hands it to TaskFragment through a static field.
 */
package com.cynevex.coupon.utils;

import com.cynevex.coupon.FrontPageFragment;
import com.cynevex.coupon.HelpFragment;
import com.cynevex.coupon.HistoryFragment;
import com.cynevex.coupon.MainFragmentActivity;
import com.cynevex.coupon.SettingsFragment;
import com.cynevex.coupon.TaskFragment;

public class PageFactory {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static PageFactory instance = new PageFactory();
    private int type;
    /**
     * Read only by type 13.
     */
    public String url = "";

    private PageFactory() {
    }

    public static PageFactory getInstance() {
        return instance;
    }

    public BaseFragment createPage(MainFragmentActivity activity) {
        BaseFragment fragment = null;
        // Examples: 3 gives a FrontPageFragment with initialPage 2, 14 gives initialPage 3, and 15
        // or 16 give initialPage 1. Types 1 and 2 leave initialPage at its default.
        switch (type) {
            case 1:
                fragment = new FrontPageFragment();
                break;
            case 2:
                fragment = new FrontPageFragment();
                break;
            case 3:
                FrontPageFragment fp = new FrontPageFragment();
                fragment = fp;
                fp.initialPage = 2;
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            case 5:
                fragment = new HistoryFragment();
                break;
            case 7:
                fragment = new HelpFragment();
                break;
            case 8:
                fragment = new HelpFragment();
                break;
            case 9:
                fragment = new HelpFragment();
                break;
            case 10:
            case 11:
            case 12:
                fragment = new HistoryFragment();
                break;
            case 13:
                // The offer type id is the last path segment of the url
                String lastSegment = url.substring(url.lastIndexOf("/") + 1);
                // When the url has no "/", lastIndexOf returns -1 and the whole url is used, so
                // "5" gives 5. An empty url gives "" and therefore -1.
                if (lastSegment.equals("")) {
                    lastSegment = "-1";
                }
                // Example: url "x/5" gives type id 5, and a url ending in "/" gives -1. A
                // non-numeric last segment throws NumberFormatException.
                int typeId = Integer.parseInt(lastSegment);
                // The type id is handed over through a static field, set before the fragment is
                // created.
                TaskFragment.pendingTypeId = typeId;
                fragment = new TaskFragment();
                break;
            case 14:
                FrontPageFragment fp1 = new FrontPageFragment();
                fragment = fp1;
                fp1.initialPage = 3;
                break;
            case 15:
            case 16:
                FrontPageFragment fp2 = new FrontPageFragment();
                fragment = fp2;
                fp2.initialPage = 1;
                break;
            case 17:
                fragment = new SettingsFragment();
                break;
            // Any type without a case, such as 0 or 6, returns null, and the caller must handle
            // that.
            default:
                break;
        }

        return fragment;
    }

    public void setType(int type) {
        this.type = type;
    }

}
