/*
 * Platform setup contract with two hooks: initExpansion takes no arguments and initAudio takes one
 * float.
 */
package com.tordevia.stranger.util;

public interface ConfigManager {
	void initExpansion();
	void initAudio(float mfx);
}
