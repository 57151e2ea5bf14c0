/*
 * After services and launch, waits until the pager holds more than one tab and prints the action
 * bar title. For each tab it then selects the tab, prints its title, and prints one line per row
 * with the row's title and state texts.
 */
package com.alvavex.svenbenny;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test of the suite: starts the app as the Android host does, under
 * Robolectric, against the stand-in backend, and prints what the issues screen lists, tab by tab.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        App.services();
        WhiteLabelActivity activity = App.launch().get();
        ViewPager tabs = (ViewPager) activity.findViewById(R.id.viewPager);
        StandIn.waitFor(() -> tabs.getAdapter().getCount() > 1);
        System.out.println("== " + activity.getActionBar().getTitle());
        for (int tab = 0; tab < tabs.getAdapter().getCount(); tab++) {
            tabs.setCurrentItem(tab, false);
            // A condition that always holds still idles the main looper once, so the selected
            // tab's fragment can create its view.
            StandIn.waitFor(() -> true);
            System.out.println("-- " + tabs.getAdapter().getPageTitle(tab));
            // instantiateItem hands back the fragment for that position. Its view is the ListView
            // that IssueListFragment creates.
            ListView list = (ListView) ((Fragment) tabs.getAdapter().instantiateItem(tabs, tab)).getView();
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                // Passing null as the convertView asks the adapter to build a new row view.
                android.view.View view = list.getAdapter().getView(row, null, list);
                System.out.println("   " + ((TextView) view.findViewById(R.id.title)).getText()
                        + " | " + ((TextView) view.findViewById(R.id.state)).getText());
            }
        }
    }
}
