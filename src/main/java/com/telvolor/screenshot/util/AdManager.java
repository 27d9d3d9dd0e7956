/*
 * Manages at most one banner and one interstitial ad for the screen that owns it, creating either
 * only when AppUtils.isUnregistered reports true, the SDK level is at least 9 and
 * DisplayUtils.canShowAds allows it. A banner is built and attached by loadBanner, then fetched by
 * loadAd and driven by resumeBanner, pauseBanner and destroyBanner. An interstitial is built by
 * loadInterstitial, fetched by requestInterstitial and displayed by showInterstitial, while its
 * listener clears the shared field so a later loadInterstitial can build a fresh one. Every method
 * swallows any Exception or Error.
 */
package com.telvolor.screenshot.util;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telvolor.screenshot.DisplayUtils;

public final class AdManager {
	
	AdView bannerView;
	InterstitialAd interstitialAd = null;
	
	
	public Context context;
	

	
	/**
	 * Maps a page key to its ad unit id; an unknown key returns null, and a null key throws inside
	 * the try and also returns null.
	 */
	private static String getAdUnitId(String pageSource) {
		String aid = null;
		
		try {
			
			if (pageSource.equals("banner_bottom_startpage")) {
				aid = "ca-app-pub-0000000000000000/0000000001";
				
			} else if (pageSource.equals("banner_bottom_screenshotpage")) {
				aid = "ca-app-pub-0000000000000000/0000000002";
			
			} else if (pageSource.equals("banner_bottom_screenshottakenpage")) {
				aid = "ca-app-pub-0000000000000000/0000000003";
			
			} else if (pageSource.equals("banner_bottom_settingspage")) {
				aid = "ca-app-pub-0000000000000000/0000000004";
			
			} else if (pageSource.equals("interstitial_stopcapture")) {
				aid = "ca-app-pub-0000000000000000/0000000005";
			
			} else if (pageSource.equals("interstitial_screenshottakenpage_done")) {
				aid = "ca-app-pub-0000000000000000/0000000006";
			}
			
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		return aid;
	}
	
	
	
	public AdManager(Context context) {
		
		this.context = context;
	}
	
	
	
	/**
	 * Only drops references; unlike destroyBanner it never calls destroy on the banner view.
	 */
	public final void release() {
		try { this.context = null; } catch (Exception e) { } catch (Error e) { }
		try { this.bannerView = null; } catch (Exception e) { } catch (Error e) { }
		try { this.interstitialAd = null; } catch (Exception e) { } catch (Error e) { }
	}

	
	
	/* banner */

	public final void loadBanner(Context context, LinearLayout bannerLayout, String pageSource) {
		
		try {
			
			// The null check makes repeat calls no-ops until destroyBanner clears the field; the
			// banner is attached here but nothing is requested until loadAd runs.
			if (AppUtils.isUnregistered(context) && Build.VERSION.SDK_INT >= 9 && DisplayUtils.canShowAds(context) && bannerView == null) {
				
				try {
				
					bannerView = new AdView(context);
					bannerView.setAdUnitId(getAdUnitId(pageSource));
					bannerView.setAdSize(AdSize.SMART_BANNER); 
					bannerView.setAdListener(new AdListener() {
					    
						@Override
					    public final void onAdFailedToLoad(int errorCode) {
							try {
					        // Hides the slot on failure so an empty banner takes no space;
					        // onAdLoaded shows it again only if it was hidden.
					        if (bannerView != null) bannerView.setVisibility(View.GONE);
							} catch (Exception e) {
							} catch (Error e) {
							}
					    }
						
						@Override
						public final void onAdLoaded() {
							try {
							if (bannerView != null && bannerView.getVisibility() == View.GONE) {
								
								bannerView.setVisibility(View.VISIBLE);
							}
							} catch (Exception e) {
							} catch (Error e) {
							}
						}
					});
					
					bannerLayout.addView(bannerView);
				
				} catch (Exception e) { }
			}
		
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	
	public final void loadAd() {
		
		try {
			
			if (bannerView != null) {
		        
		        bannerView.loadAd(new AdRequest.Builder().build());
		    }
		
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	public final void resumeBanner() {
		
		try {
			
			if (bannerView != null) {
		        
		        bannerView.resume();
		    }
		
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	
	public final void pauseBanner() {
		
		try {
			
			if (bannerView != null) {
		        
		        bannerView.pause();
		    }
		
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	
	public final void destroyBanner() {
		
		try {
			
			if (bannerView != null) {
				
				bannerView.destroy();
				// Clearing the field lets a later loadBanner build and attach a new view.
				bannerView = null;
			}
		
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	
	
	/* interstitial */

	public final void loadInterstitial(final ActionBarActivity activity, String pageSource, final boolean finishOnClose, final boolean clearOnClose, final boolean reloadOnClose) {
		
		try {
			
			// The ad is built from the constructor's context rather than from activity; the null
			// check keeps an existing interstitial from being replaced.
			if (AppUtils.isUnregistered(activity) && Build.VERSION.SDK_INT >= 9 && DisplayUtils.canShowAds(context) && interstitialAd == null) {
		    
				interstitialAd = new InterstitialAd(context);
				interstitialAd.setAdUnitId(getAdUnitId(pageSource));
				
				interstitialAd.setAdListener(new AdListener() {
					
					@Override
					public void onAdClosed() {
						try {
							
							if (finishOnClose) {
								
								// Finishes only an activity not already finishing; the field is
								// cleared whether or not finish runs.
								if (activity != null && activity.isFinishing() == false) {
									
									interstitialAd = null;
									try { System.gc(); } catch (Exception e) {} catch (Error e) {}
									
									try { activity.finish(); } catch (Exception e) {} catch (Error e) {}
								}
								
								interstitialAd = null;
							}
							
							if (clearOnClose) {
								
								interstitialAd = null;
								try { System.gc(); } catch (Exception e) {} catch (Error e) {}
							}
							
							// requestInterstitial returns false once the field is null, so with
							// finishOnClose or clearOnClose set, the reload does nothing; only
							// reloadOnClose alone fetches again.
							if (reloadOnClose) requestInterstitial();
						} catch (Exception e) {
						} catch (Error e) {
						}
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						try {
							
							if (activity != null && activity.isFinishing() == false) {
								
								interstitialAd = null;
								try { System.gc(); } catch (Exception e) {} catch (Error e) {}
							}
							
							// Always cleared on failure, so showInterstitial returns false and the
							// next loadInterstitial builds a new ad.
							interstitialAd = null;
						} catch (Exception e) {
						} catch (Error e) {
						}
					}
					
					@Override
					public void onAdLoaded() {}
				});
			}
		
		} catch (Exception e) {
		} catch (Error e) {
		}
		
	}
	
	
	public final boolean requestInterstitial() {
		try {
			
			if (interstitialAd != null) {
				
				interstitialAd.loadAd(new AdRequest.Builder().build());
				// True means a request was issued, not that an ad has loaded.
				return true;
			}
		
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		return false;
	}

	public final boolean showInterstitial() {
		
		try {
			
			// Returns false when no ad exists or it has not finished loading, leaving the caller
			// to continue without one.
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				
				interstitialAd.show();
				return true;
			}
		
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		return false;
	}
	
	
	
}
