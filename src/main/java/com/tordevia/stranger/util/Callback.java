/*
 * Generic single-method listener that receives one value of type T.
 */
package com.tordevia.stranger.util;

public interface Callback<T> {
	public void onCallback(T wrapContent);
}
