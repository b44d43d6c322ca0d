/*
 * Shows the translation screen. It inflates its layout, fills a text view with contributor names
 * read from a bundled asset, wires a button that asks the host ActivityMain to open a web page,
 * and shows a banner ad when ads are enabled.
 */
package com.selvalix.android.flapps.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.selvalix.android.flapps.common.ViewTints;

import java.io.IOException;

public class TranslateFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Adjust language (for some devices)
        AppSettings.getInstance().reapplyLanguage(getActivity());

		// Handle email button
        View view = inflater.inflate(com.valejo.floatwindows.free.R.layout.main_fragment_translate, null);
		// The click handler casts the host to ActivityMain, so this fragment works only inside
		// that activity.
		view.findViewById(com.valejo.floatwindows.free.R.id.translate_email).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ActivityMain) getActivity()).openUrl("http://translations.example/");
			}
		});
        
        // show translators
    	try {
            // Reads the whole asset as one string. If an IOException occurs, the contributors view
            // keeps whatever text the layout gives it.
            String mesg = org.apache.commons.io.IOUtils.toString(getActivity().getAssets().open("data/translate.txt"));
            
            ((TextView) view.findViewById(com.valejo.floatwindows.free.R.id.translate_contributors)).setText(mesg);
        } catch (IOException e) {
            e.printStackTrace();
        } 
    	
    	


        // Ads?
        if (InterstitialAds.isAdsEnabled()) {
            // The ad view is made visible and loaded only when ads are enabled. Catching both
            // Exception and Error keeps an ad-library failure from stopping view creation.
            try {
                // Look up the AdView as a resource and load a request.
                AdView adView = (AdView)view.findViewById(com.valejo.floatwindows.free.R.id.adView);
                adView.setVisibility(View.VISIBLE);

                // Prepare params
                AdRequest request = new AdRequest.Builder()
                        .build();

                // Load normal banner
                adView.loadAd(request);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }


		// Tint
        ViewTints.tintButtonById(view, com.valejo.floatwindows.free.R.id.translate_email, -16683854);
        
        // The email button has been tinted with a fixed ARGB colour integer before the view is
        // returned.
        return view;
    } 

}
