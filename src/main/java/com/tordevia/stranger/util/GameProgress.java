/*
 * Persists save data in the libGDX preferences file "iMachine". Each character has its own slots
 * for stage, position, backpack, events and seen dialogs, and shared slots hold achievements, help
 * flags and the unlocked chapter. A per-character key is the lowercased character name followed by
 * a suffix, and the static character field picks the slot for every overload without a
 * GameCharacter argument. Lists are stored as comma-joined strings. Each read parses a fresh
 * Array, and each write replaces the whole string and is flushed immediately.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Event;
import com.tordevia.stranger.model.PositionData;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.stages.HUDStage.NotiBarType;
import com.tordevia.stranger.util.AchievementManager.Achivements;

import java.util.Locale;

public class GameProgress {

    private static final String key_backpack = ".backpack";
    private static final String key_stage = ".stage";
    private static final String key_position = ".position";
    private static final String key_events = ".events";
    private static final String key_dialogs = ".dialogs";
    private static final String key_achievements = "achievements";
    private static final String key_help_showed = "help.showed";
    private static final String key_help_doubleclick = "help.doubleclick";
    private static final String key_unlocked_chapters = "unlocked.chapters";

    /**
     * Selects whose slot the overloads without a character argument use; set it before loading or
     * saving another character's progress.
     */
    public static GameCharacter character = GameCharacter.Beethoven;

    /**
     * Example: with character Newton and key_events this gives "newton.events".
     */
    private static String getKey(String key) {
        return getKey(character, key);
    }

    private static String getKey(GameCharacter gameCharacter, String key) {
        return gameCharacter.name().toLowerCase(Locale.ROOT) + key;
    }

    public static void loadBackpack() {
        String key = GameProgress.getKey(key_backpack);
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        String serialized = prefs.getString(key);
        // An empty string means nothing is saved; splitting it would yield one empty element, so
        // it is skipped.
        if (!serialized.isEmpty()) {
            Backpack.getInstance().add(serialized.split(","));
        }
    }

    private static void saveBackpack() {
        String key = GameProgress.getKey(key_backpack);
        Backpack backpack = Backpack.getInstance();
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        // Items are joined with commas, the form loadBackpack splits apart again.
        prefs.putString(key, backpack.getElements().toString(","));
        prefs.flush();
    }

    public static String loadInStage() {
        String key = GameProgress.getKey(key_stage);
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        // Without a saved stage each character starts in its own default stage; Ending and any
        // other value fall through to the gallery.
        if (character ==  GameCharacter.Beethoven) {
            return prefs.getString(key, "beethoven.street");
        } else if (character == GameCharacter.Newton) {
            return prefs.getString(key, "newton.village");
        } else if (character == GameCharacter.DaVinci) {
            return prefs.getString(key, "davinci.village");
        } else {
            return prefs.getString(key, "ending.gallery");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static Array<Event> getEvents(String key) {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        Array<Event> eventsList = new Array<>();
        String serialized = prefs.getString(key);
        if (!serialized.isEmpty()) {
            String[] values = serialized.split(",");
            for (String value : values) {
                String[] tokens = value.split("\\(|\\)");
                Event event = new Event();
                event.key = tokens[0];
                if (tokens.length > 1) {
                    event.counter = Integer.valueOf(tokens[1]);
                }
                eventsList.add(event);
            }
        }
        return eventsList;
    }

    public static Array<Event> getEvents(GameCharacter gameCharacter) {
        String key = GameProgress.getKey(gameCharacter, key_events);
        return getEvents(key);
    }

    public static Array<Event> getEvents() {
        String key = GameProgress.getKey(key_events);
        return getEvents(key);
    }

    public static void saveEvent(String event) {
        String key = GameProgress.getKey(key_events);
        // The backpack is written with every event change, so items and events are saved together.
        saveBackpack();
        Array<Event> events = getEvents();
        boolean hasEvent = false;

        // A repeated event increments its counter instead of adding a second entry; a new one is
        // appended with Event's default counter.
        for (Event e : events) {
            if (event.equals(e.key)) {
                e.counter++;
                hasEvent = true;
            }
        }
        if (!hasEvent) {
            Event e = new Event();
            e.key = event;
            events.add(e);
        }

        Preferences prefs = Gdx.app.getPreferences("iMachine");
        // Written through Event's own string form, which getEvents must be able to parse back.
        prefs.putString(key, events.toString(","));
        prefs.flush();
    }

    /**
     * Looks only at the given character's slot, whatever the current character field holds.
     */
    public static boolean findEvent(GameCharacter gameCharacter, String event) {
        Array<Event> events = getEvents(gameCharacter);
        for (Event e : events) {
            if (event.equals(e.key))
                return true;
        }
        return false;
    }

    public static boolean findEvent(String event) {
        Array<Event> events = getEvents();
        for (Event e : events) {
            if (event.equals(e.key))
                return true;
        }
        return false;
    }

    /**
     * Returns the counter of the first matching entry, or 0 when the event was never saved.
     */
    public static int countEvent(String event) {
        Array<Event> events = getEvents();
        for (Event e : events) {
            if (event.equals(e.key))
                return e.counter;
        }
        return 0;
    }

    public static void removeEvent(String event) {
        String key = GameProgress.getKey(key_events);
        saveBackpack();
        Array<Event> events = getEvents();

        for (Event e : events) {
            if (event.equals(e.key)) {
                events.removeValue(e, false);
            }
        }

        Preferences prefs = Gdx.app.getPreferences("iMachine");
        prefs.putString(key, events.toString(","));
        prefs.flush();
    }

    /**
     * Keys of dialogs already seen by the current character, in saved order.
     */
    public static Array<String> getDialogs() {
        String key = GameProgress.getKey(key_dialogs);
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        Array<String> dialogs = new Array<>();
        String serialized = prefs.getString(key);
        if (!serialized.isEmpty()) {
            dialogs.addAll(serialized.split(","));
        }
        return dialogs;
    }

    public static boolean findDialog(String key) {
        Array<String> dialogs = getDialogs();
        for (String dialog : dialogs) {
            if (dialog.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public static void saveDialog(String key) {
        String gameKey = GameProgress.getKey(key_dialogs);
        Array<String> dialogs = getDialogs();

        // Works as a set: a key that is already saved causes no write.
        if (!dialogs.contains(key, false)) {
            dialogs.add(key);
            Preferences prefs = Gdx.app.getPreferences("iMachine");
            prefs.putString(gameKey, dialogs.toString(","));
            prefs.flush();
        }
    }

    /**
     * Returns null when the saved stage differs from forStage or no position was stored, so a
     * position is restored only in the stage it was saved in.
     */
    public static PositionData loadPosition(String forStage) {
        String stage = loadInStage();
        if (!forStage.equals(stage)) return null;

        String key = GameProgress.getKey(key_position);
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        String serialized = prefs.getString(key);
        if (serialized.isEmpty()) return null;

        PositionData positionData = new PositionData();
        // Stored as "x,y,flip", e.g. "10.5,20.0,true".
        String[] locationArr = serialized.split(",");
        positionData.xPosition = Float.valueOf(locationArr[0]);
        positionData.yPosition = Float.valueOf(locationArr[1]);
        positionData.flip = Boolean.valueOf(locationArr[2]);

        return positionData;
    }

    public static void savePosition(String stage, PositionData data) {
        // Saving the stage with the position keeps loadPosition's stage check in step and makes
        // loadInStage resume here.
        String serialized = data.xPosition + "," + data.yPosition + "," + data.flip;
        String key = GameProgress.getKey(key_position);
        String key_stage = GameProgress.getKey(GameProgress.key_stage);

        Preferences prefs = Gdx.app.getPreferences("iMachine");
        prefs.putString(key, serialized);
        prefs.putString(key_stage, stage);
        prefs.flush();
    }

    /**
     * Returns false on the very first call and stores the flag, so every later call returns true.
     */
    public static boolean showHelp() {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        boolean showed = prefs.getBoolean(key_help_showed, false);
        if (!showed) {
            prefs.putBoolean(key_help_showed, true);
            prefs.flush();
        }
        return showed;
    }

    /**
     * Opposite polarity to showHelp: true only on the first call, false on every call after it.
     */
    public static boolean showDoubleClickNotiBar() {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        boolean showed = prefs.getBoolean(key_help_doubleclick, true);
        if (showed) {
            prefs.putBoolean(key_help_doubleclick, false);
            prefs.flush();
        }
        return showed;
    }

    /**
     * A chapter, Ending included, counts as completed once "show_end" is among that character's
     * events; any other value gives false.
     */
    public static boolean isChapterCompleted(GameCharacter gameCharacter) {
        if (gameCharacter == GameCharacter.Beethoven) {
            return GameProgress.findEvent(gameCharacter, "show_end");
        } else if (gameCharacter == GameCharacter.Newton) {
            return GameProgress.findEvent(gameCharacter, "show_end");
        } else if (gameCharacter == GameCharacter.DaVinci) {
            return GameProgress.findEvent(gameCharacter, "show_end");
        } else if (gameCharacter == GameCharacter.Ending) {
            return GameProgress.findEvent(gameCharacter, "show_end");
        }
        return false;
    }

    /**
     * Chapters are unlocked up to a stored high-water mark that defaults to 0, so chapter 0 and
     * below always count as unlocked.
     */
    public static boolean isChapterUnlocked(int chapterId) {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        return prefs.getInteger(key_unlocked_chapters, 0) >= chapterId;
    }

    public static void saveUnlockedChapter(int chapterId) {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        int unlocked = prefs.getInteger(key_unlocked_chapters, 0);
        // Only raises the mark; saving a lower or equal chapter changes nothing.
        if (chapterId > unlocked) {
            prefs.putInteger(key_unlocked_chapters, chapterId);
            prefs.flush();
        }
    }

    /**
     * Achievements are shared by all characters and are not prefixed with a character name.
     */
    public static Array<String> getAchievements() {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        Array<String> achievements = new Array<>();
        String serialized = prefs.getString(key_achievements);
        if (!serialized.isEmpty()) {
            achievements.addAll(serialized.split(","));
        }
        return achievements;
    }

    public static boolean findAchievement(Achivements achievement) {
        return GameProgress.getAchievements().contains(achievement.toString(), false);
    }

    public static void saveAchievement(Achivements achievement) {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        Array<String> achievements = GameProgress.getAchievements();
        boolean found = false;
        // Stored locally only when new; found marks a repeat.
        if (!achievements.contains(achievement.toString(), false)) {
            achievements.add(achievement.toString());
            prefs.putString(key_achievements, achievements.toString(","));
            prefs.flush();
        } else
            found = true;
        // The platform achievement manager is called every time, repeats included.
        OSManager.getInstance().getAchievementManager().saveAchievement(achievement);
        // The notification bar appears only on non-mobile builds and only for a first unlock, and
        // never for PLAY_AGAIN or TIME_TRAVELER.
        if (!Tools.isMobile() && !found) {
            if (achievement != Achivements.PLAY_AGAIN
                    && achievement != Achivements.TIME_TRAVELER) {
                HUDStage.getInstance().showNotiBar(NotiBarType.ACHIEVEMENT);
            }
        }
    }

    /**
     * Removes only the achievements listed for that character's chapter; achievements of other
     * chapters stay.
     */
    public static void clearAchievements(GameCharacter gameCharacter) {
        Array<String> achievements = GameProgress.getAchievements();

        Array<String> achievementsToBeRemoved = new Array<>();

        if (gameCharacter == GameCharacter.Beethoven) {
            achievementsToBeRemoved.addAll(
                    Achivements.FRUSTRATED_FIREMAN.toString(),
                    Achivements.EVERY_TOAST.toString(),
                    Achivements.READ_DISCLAIMERS.toString(),
                    Achivements.PICTURE_BEETHOVEN.toString(),
                    Achivements.COMPLETE_BEETHOVEN.toString());
        } else if (gameCharacter == GameCharacter.Newton) {
            achievementsToBeRemoved.addAll(
                    Achivements.EVERY_FANFICTION.toString(),
                    Achivements.WORST_HIDER.toString(),
                    Achivements.PICTURE_NEWTON.toString(),
                    Achivements.COMPLETE_NEWTON.toString());
        } else if (gameCharacter == GameCharacter.DaVinci) {
            achievementsToBeRemoved.addAll(
                    Achivements.DUCK_FACE.toString(),
                    Achivements.VITRUVIAN_GUESS.toString(),
                    Achivements.PLUMBING.toString(),
                    Achivements.CATCH_CENTAUR.toString(),
                    Achivements.PICTURE_DAVINCI.toString(),
                    Achivements.COMPLETE_DAVINCI.toString());
        } else if (gameCharacter == GameCharacter.Ending) {
            achievementsToBeRemoved.addAll(
                    Achivements.PICTURE_LUPIN.toString(),
                    Achivements.BLAST_PAST.toString(),
                    Achivements.COMPLETE_ENDING.toString());
        }

        // Removal is non-identity, so entries match by string equality.
        achievements.removeAll(achievementsToBeRemoved, false);

        Preferences prefs = Gdx.app.getPreferences("iMachine");
        prefs.putString(key_achievements, achievements.toString(","));
        prefs.flush();
    }

    /**
     * Resets one character by removing its achievements and its five per-character keys. Help
     * flags, unlocked chapters, the language and other characters' slots are kept.
     */
    public static void clear(GameCharacter gameCharacter) {
        clearAchievements(gameCharacter);

        String key_stage = GameProgress.getKey(gameCharacter, GameProgress.key_stage);
        String key_backpack = GameProgress.getKey(gameCharacter, GameProgress.key_backpack);
        String key_events = GameProgress.getKey(gameCharacter, GameProgress.key_events);
        String key_dialogs = GameProgress.getKey(gameCharacter, GameProgress.key_dialogs);
        String key_position = GameProgress.getKey(gameCharacter, GameProgress.key_position);

        Preferences prefs = Gdx.app.getPreferences("iMachine");
        prefs.remove(key_stage);
        prefs.remove(key_backpack);
        prefs.remove(key_events);
        prefs.remove(key_dialogs);
        prefs.remove(key_position);

        prefs.flush();
    }

    public static void clearAll() {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        // Clears the whole preferences file, the language setting included, and flushes it.
        prefs.clear();
        prefs.flush();
    }
}
