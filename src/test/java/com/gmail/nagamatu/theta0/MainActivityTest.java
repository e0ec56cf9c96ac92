/*
 * Launches MainActivity and checks that its three action-bar tabs, CONTROL, BROWSE and ABOUT, stay
 * in step with the ViewPager in both directions. It then checks that the About page shows the
 * app's name and version and loads the about_document string into its WebView.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(LocalCameraRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsThreeTabsThatFollowThePager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals(3, bar.getTabCount());
        assertEquals("CONTROL", bar.getTabAt(0).getText());
        assertEquals("BROWSE", bar.getTabAt(1).getText());
        assertEquals("ABOUT", bar.getTabAt(2).getText());

        // Selecting tab 2 moves the pager to page 2, and moving the pager to page 1 selects tab 1.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void aboutShowsNameVersionAndText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
        // Idles so the About page is created before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = (TextView) activity.findViewById(R.id.about_title);
        assertEquals("ThetaZero v 1.0", title.getText().toString());
        WebView description = (WebView) activity.findViewById(R.id.about_description);
        // Compares the data last passed to loadDataWithBaseURL with the string resource.
        assertEquals(activity.getString(R.string.about_document),
                shadowOf(description).getLastLoadDataWithBaseURL().data);
    }
}
