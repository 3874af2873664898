/*
 * Lists languages with a display name and a two-letter code, looked up by exact, case-sensitive
 * code.
 */
package com.tordevia.stranger.enums;

public enum Language {
    ENGLISH("english", "en"),
    GERMAN("deutsch", "de"),
    FRENCH("français", "fr"),
    SPANISH("español", "es"),
    ITALIAN("italiano", "it");

    public String text;
    public String code;

    Language(String text, String code) {
        this.text = text;
        this.code = code;
    }

    /**
     * Returns the ordinal of the matching language, e.g. "de" gives 1. An unknown or null code
     * falls back to ENGLISH, 0, so results depend on declaration order.
     */
    public static int findLanguage(String code) {
        for (Language lang : Language.values()) {
            if (lang.code.equals(code)) return lang.ordinal();
        }

        return Language.ENGLISH.ordinal();
    }

    /**
     * Uses the same match as findLanguage, but lets a caller tell a real "en" from the fallback.
     */
    public static boolean contains(String code) {
        for (Language lang : Language.values()) {
            if (lang.code.equals(code)) return true;
        }
        return false;
    }
}
