/*
 * Implements ConfigManager with empty method bodies, so both calls do nothing.
 */
package com.tordevia.stranger.util;

public class AndroidConfigManager implements ConfigManager {
	
	@Override
    public void initExpansion() {
    }
    
    @Override
    public void initAudio(float mfx) {
    }
}
