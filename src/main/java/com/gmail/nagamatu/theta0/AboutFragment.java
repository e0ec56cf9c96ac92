/*
 * Shows an about page: when the view is created it sets a title from the app name and the
 * installed package's version name, and loads an HTML string resource into a WebView; page
 * selection is accepted but ignored.
 */
package com.gmail.nagamatu.theta0;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutFragment extends Fragment implements PageSelectListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_section, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String version = "0.00";
        try {
            // Flag 0 requests no extra package details, since only versionName is read; if the
            // lookup throws, the title keeps the "0.00" placeholder set above.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        // Both views are looked up in the activity's view hierarchy, not in the view passed to
        // this method.
        TextView title = (TextView) getActivity().findViewById(R.id.about_title);


        title.setText(getActivity().getResources().getString(R.string.app_name) + " v " + version);
        WebView description = (WebView) getActivity().findViewById(R.id.about_description);

        WebSettings settings = description.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // The base and history URLs are null, and the HTML text from the string resource is
        // decoded as UTF-8, matching the default encoding set just above.
        description.loadDataWithBaseURL(null, getActivity().getResources().getString(R.string.about_document), "text/html", "utf-8", null);
    }

    @Override
    public void onPageSelected(int position) {

    }
}
