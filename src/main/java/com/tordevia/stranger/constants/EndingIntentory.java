/*
 * Inventory item identifiers as string constants, mostly the lowercase constant name;
 * DIAMOND_DRAFTER's value reverses its words to "drafter-diamond".
 */
package com.tordevia.stranger.constants;

public class EndingIntentory
{
	public static final String WHEEL = "wheel";
	public static final String TEXT = "text";
	public static final String DRAFTER = "drafter";
	public static final String CANE = "cane";
	public static final String HORN = "horn";
	public static final String DIAMOND = "diamond";
	public static final String MAGNET = "magnet";
	public static final String DIAMOND_DRAFTER = "drafter-diamond";
}
