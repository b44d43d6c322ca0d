/*
 * Builds the help screen by inflating a layout and appending ten HelpItem views, each made from a
 * title and a text string resource, in a fixed order into the help LinearLayout. It then
 * optionally shows a banner ad. All of the work happens in onCreateView; onCreate only defers to
 * the superclass.
 */
package com.selvalix.android.flapps.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.selvalix.lib.help.HelpItem;
import com.valejo.floatwindows.free.R;

public class HelpFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before the inflation and before the HelpItem string lookups below, so any locale it
        // applies to the activity is already in effect when those resources are resolved.
        AppSettings.getInstance().reapplyLanguage(getActivity());
        
        // Inflated with a null parent, so the root element's layout_* attributes are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.main_fragment_help, null);
        LinearLayout attr = (LinearLayout) rootView.findViewById(R.id.help);

        attr.addView(new HelpItem(getActivity(), R.string.help_troubles_title, R.string.help_troubles_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_fa_title, R.string.help_fa_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_virus_title, R.string.help_virus_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_installed_apps_title, R.string.help_installed_apps_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_fmenu_title, R.string.help_fmenu_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_youtube_title, R.string.help_youtube_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_battery_title, R.string.help_battery_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_feedback_title, R.string.help_feedback_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_translate_title, R.string.help_translate_text).createView());
        attr.addView(new HelpItem(getActivity(), R.string.help_donate_title, R.string.help_donate_text).createView());
        
        // Only when ads are enabled is the banner made visible and loaded. Any Exception or Error
        // raised in this block is printed and swallowed, so a failure here still lets the help
        // view be returned.
        if (InterstitialAds.isAdsEnabled()) {
            try {                
                AdView adView = (AdView) rootView.findViewById(R.id.adView);
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }
            catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

}
