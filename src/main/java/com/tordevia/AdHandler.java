/*
 * Lets game code ask the platform layer to show or hide an ad.
 */
package com.tordevia;

public interface AdHandler {
	void showAd(boolean show);
}
