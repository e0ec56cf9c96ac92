/*
 * Supplies the three main pages to a view pager: control, browse and about, in that order. The
 * constructor builds the titles once from string resources, upper-cases them in the default locale
 * and caches them. getItem returns a fragment the manager already holds for a page, or builds a
 * new one tagged with its page index.
 */
package com.gmail.nagamatu.theta0;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    final MainActivity activity;
    private final android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Always three entries; its length is also the page count that getCount returns.
     */
    private CharSequence titles[] = new CharSequence[3];

    public MainPagerAdapter(MainActivity mainactivity, android.support.v4.app.FragmentManager fragmentmanager) {
        super(fragmentmanager);
        activity = mainactivity;
        fragmentManager = fragmentmanager;

        // makeTitle reads activity, so that field must be set before this loop runs.
        for (int i = 0; i < titles.length; i++) {
            titles[i] = makeTitle(i);
        }
    }

    private Fragment createFragment(int i) {
        Bundle bundle = new Bundle();
        // Each new page fragment receives its page index under the "pagerId" argument key.
        bundle.putInt("pagerId", i);
        Fragment fragment;
        switch (i) {
        case 0:
            fragment = new ControlSectionFragment();
            break;
        case 1:
            fragment = new BrowsePageFragment();
            break;
        case 2:
            fragment = new AboutFragment();
            break;
        // Any index outside 0 to 2 yields null, and getCount keeps the pager from asking for one.
        default:
            return null;
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    // Reuses a fragment already held by the fragment manager for this page, if any
    @Override
    public Fragment getItem(int i) {
        // The list is null-checked, and when there is no list a new fragment is always created.
        List list = fragmentManager.getFragments();

        if (list != null) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Fragment fragment = (Fragment)iterator.next();
                // Matching is by class alone, so the first fragment of the page's class in the
                // manager's list is returned, even if several exist.
                if ((i == 0) && (fragment instanceof ControlSectionFragment)
                    || (i == 1) && (fragment instanceof BrowsePageFragment)
                    || (i == 2) && (fragment instanceof AboutFragment))
                    return fragment;
            }
        }

        return createFragment(i);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles[i];
    }

    public CharSequence makeTitle(int i) {
        Locale locale = Locale.getDefault();
        CharSequence str = null;
        // Indexes other than 0 to 2 fall through and return null.
        switch (i) {
        case 0:
            str = activity.getString(R.string.title_page_control).toUpperCase(locale);
            break;
        case 1:
            str = activity.getString(R.string.title_page_browse).toUpperCase(locale);
            break;
        case 2:
            str = activity.getString(R.string.title_page_about).toUpperCase(locale);
            break;
        }
        return str;
    }
}
