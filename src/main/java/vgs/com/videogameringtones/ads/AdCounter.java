package vgs.com.videogameringtones.ads;

/**
 * Static, so every caller shares one count toward the interstitial threshold.
 */
public class AdCounter
{
	// Number of interstitial requests since the last interstitial was shown
	public static int count = 0;
}
