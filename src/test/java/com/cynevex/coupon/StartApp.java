/*
 * Runs the app once from sign-in and prints what the main screen shows. It waits until the front
 * page's task list has items, then prints the balance, data and refer texts, the pager's tab
 * titles and each task row's texts, and finally stops the backend server.
 */
package com.cynevex.coupon;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The start command (see README): starts the backend stand-in, then the app under Robolectric from its launcher
 * entry, signs in the account given with -Daccount, prints what the main screen shows and stops the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The account comes from the account system property, with a built-in default when none is
        // given.
        final MainFragmentActivity main = signIn(System.getProperty("account", "guest@example.com"));
        final FrontPageFragment front = (FrontPageFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        waitFor(() -> front.newFragment != null && front.newFragment.taskList.getAdapter() != null
                && front.newFragment.taskList.getAdapter().getItemCount() > 0);
        System.out.println("Balance: " + text(main, R.id.balanceTV) + "   Data: " + text(main, R.id.dataBalTV));
        System.out.println("Refer:   " + text(main, R.id.referTV));
        ViewPager pager = FrontPageFragment.pager;
        List<CharSequence> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i));
        }
        System.out.println("Tabs:    " + tabs);
        RecyclerView list = front.newFragment.taskList;
        list.measure(0, 0);
        // Laying the list out on a large area makes its rows exist as children, so they can be
        // printed.
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)));
        }
        // Stopping the server comes after all the output.
        BackendServer.stop();
    }
}
