/*
 * Loads banner ads and shows an interstitial only once more than five requests have been counted
 * in the shared AdCounter.count.
 */
package vgs.com.videogameringtones.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper
{
	public static void loadBannerAd(AdView adView)
	{
		adView.loadAd(new AdRequest.Builder().build());
	}

	public static boolean showInterstitialAd(InterstitialAd interstitialAd)
	{
		boolean wasAdShown = false;

		// Pre-increment lets the sixth call since a reset pass; if no ad is loaded, the count
		// keeps rising and later calls retry.
		if (++AdCounter.count > 5)
		{
			if (interstitialAd.isLoaded())
			{
				interstitialAd.show();
				AdCounter.count = 0;
				// Preloads the next interstitial so it is ready once the count passes five again.
				interstitialAd.loadAd(new AdRequest.Builder().build());
				wasAdShown = true;
			}
		}

		return wasAdShown;
	}
}
