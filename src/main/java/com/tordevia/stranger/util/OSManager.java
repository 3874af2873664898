/*
 * Lazily created, process-wide holder for the achievement and config services. Both getters return
 * null until initialize is called, and a later initialize call replaces both services.
 */
package com.tordevia.stranger.util;

public class OSManager {
    private static OSManager instance;
    private AchievementManager achievementManager;
    private ConfigManager configManager;

    public static OSManager getInstance() {
        if (instance == null) instance = new OSManager();
        return instance;
    }

    public void initialize(AchievementManager achievementManager, ConfigManager configManager) {
        this.achievementManager = achievementManager;
        this.configManager = configManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
}
