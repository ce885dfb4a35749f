// Stand-in for the old ad SDK's AdRequest (com.google.ads), which can't be had here: an ad
// service is not rebuilt. It only carries what the app calls: new AdRequest().
package com.google.ads;

/**
 * Has no methods, unlike the SDK's AdRequest, which carries targeting settings.
 */
public class AdRequest {
}
