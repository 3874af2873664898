/*
 * Loads localized text from XML files under "lang/" into three lookup maps: plain strings,
 * scripted dialogs made of Lines, and option dialogs made of OptionLines. A load resolves the
 * language, builds the file path, parses the file and fills the maps in the order strings,
 * dialogs, options. Maps are never cleared, so successive loads add to them, and a later file
 * overwrites entries with the same key. Lookups read these maps; plain strings fall back to the
 * key itself.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.Language;
import com.tordevia.stranger.model.Dialog;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.OptionDialog;
import com.tordevia.stranger.model.OptionLine;

import java.util.HashMap;
import java.util.Locale;

public class LanguagesManager {

    private static LanguagesManager _instance = null;
    /**
     * The maps live as long as the instance; dispose drops the instance, so the next getInstance
     * starts with empty maps.
     */
    private HashMap<String, String> mStringsMap = null;
    private HashMap<String, Dialog> mDialogsMap = null;
    private HashMap<String, OptionDialog> mOptionsMap = null;

    private LanguagesManager() {
        mStringsMap = new HashMap<>();
        mDialogsMap = new HashMap<>();
        mOptionsMap = new HashMap<>();
    }

    public static LanguagesManager getInstance() {
        if (_instance == null)
            _instance = new LanguagesManager();
        return _instance;
    }

    public static void dispose() {
        _instance = null;
    }

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String key_lang = "lang";

    /**
     * A saved choice wins. Without one, the JVM's user.language is used if Language supports it,
     * otherwise "en".
     */
    public String getLanguage() {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        if (!prefs.contains(key_lang)) {
            String currentLanguage = System.getProperty("user.language");
            if (Language.contains(currentLanguage)) {
                return currentLanguage;
            }
        }
        return prefs.getString(key_lang, DEFAULT_LANGUAGE);
    }

    public void saveLanguage(String language) {
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        prefs.putString(key_lang, language);
        prefs.flush();
    }

    public String getString(String key) {
        if (mStringsMap != null) {
            String value = mStringsMap.get(key);
            if (value != null) {
                return value;
            }
        }
        // An unknown key is returned unchanged, so a missing translation shows its key.
        return key;
    }

    public String getString(String key, Object... args) {
        String rawString = getString(key);
        // The translated text is a String.format pattern; when the key is missing, the key itself
        // becomes the pattern.
        return String.format(rawString, args);
    }

    public String getItemName(String itemName) {
        // Item names are looked up under the "inv." prefix, e.g. "inv.lamp".
        return getString("inv." + itemName);
    }

    public String getCursorName(String cursorName) {
        return getString("cursor." + cursorName);
    }

    public String getExamineLabel(String itemName) {
        // The "examine" pattern receives the translated item name as its single argument.
        return this.getString("examine", getItemName(itemName));
    }

    public String getUseLabel(String itemName, String withItem) {
        itemName = getItemName(itemName);
        // withItem is compared to the already translated name. When they match, or when withItem
        // is empty, the second argument becomes "...".
        if (itemName.equals(withItem)) {
            return getString("use_in", itemName, "...");
        } else {
            withItem = withItem.isEmpty() ? "..." : withItem;
            return getString("use_in", itemName, withItem);
        }
    }

    public Dialog getDialog(String key) {
        if (mDialogsMap != null) {
            return mDialogsMap.get(key);
        }
        return null;
    }

    public OptionDialog getOptionDialog(String key) {
        if (mOptionsMap != null) {
            return mOptionsMap.get(key);
        }
        return null;
    }

    public boolean loadScript(GameCharacter gameCharacter) {
        String language = this.getLanguage();
        // For Beethoven with language "en" this reads "lang/beethoven_en.xml".
        String filePath = "lang/" + gameCharacter.name().toLowerCase(Locale.ROOT) + "_" + language + ".xml";
        return this.loadFile(filePath);
    }

    public boolean loadDefaultFile(String file) {
        String language = this.getLanguage();
        String filePath = "lang/" + file + "_" + language + ".xml";
        return this.loadFile(filePath);
    }

    public boolean loadFile(String justFile) {
        try {
            XmlReader reader = new XmlReader();
            // Reads from internal assets. Any parse or number error ends in the catch below and
            // yields false.
            Element xml = reader.parse(Gdx.files.internal(justFile));

            // Entries put by an earlier step stay in the maps when a later step throws.
            this.resolveStrings(xml);
            this.resolveDialogs(xml);
            this.resolveOptions(xml);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String replaceValue(String line) {
        // Only &lt; and &gt; are unescaped here; the XML parser has already handled the other
        // entities.
        return line.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
    }

    /**
     * Each string element contributes its key and value attributes; a repeated key keeps the last
     * value.
     */
    private void resolveStrings(Element xml) {
        final String key_key = "key";
        final String key_value = "value";

        Array<Element> strings = xml.getChildrenByName("string");
        final int size = strings.size;
        for (int i = 0; i < size; i++) {
            Element element = strings.get(i);
            ObjectMap<String, String> attributes = element.getAttributes();
            String key = attributes.get(key_key);
            String value = attributes.get(key_value);
            // Turns the two-character sequence backslash-n in the attribute into a real newline.
            mStringsMap.put(key, value.replace("\\n", "\n"));
        }
    }

    /**
     * Any name not listed falls back to white.
     */
    private Color resolveColor(String color) {
        if ("violet".equals(color)) {
            return DialogsManager.ColorViolet;
        } else if ("green".equals(color)) {
            return DialogsManager.ColorGreen;
        } else if ("red".equals(color)) {
            return DialogsManager.ColorRed;
        } else if ("blue".equals(color)) {
            return DialogsManager.ColorBlue;
        } else if ("yellow".equals(color)) {
            return DialogsManager.ColorYellow;
        } else {
            return DialogsManager.ColorWhite;
        }
    }

    /**
     * Anything other than exactly "left" or "right", including other casings, gives center.
     */
    private int resolveAlign(String align) {
        if ("left".equals(align)) {
            return Align.left;
        } else if ("right".equals(align)) {
            return Align.right;
        } else {
            return Align.center;
        }
    }

    private Line resolveLine(Element lineElement) {
        final String key_key = "actor";
        final String key_textTime = "textTime";
        final String key_value = "value";
        final String key_color = "color";
        final String key_align = "align";
        final String key_x = "x";
        final String key_y = "y";
        final String key_width = "width";
        final String key_height = "height";
        final String key_talkTime = "talkTime";
        final String key_talkDelay = "talkDelay";
        final String key_flip = "flip";
        final String key_onHUD = "onHUD";
        final String key_attachedName = "attachedName";
        final String key_event = "event";
        final String key_expressionName = "expressionName";
        final String key_voiceFile = "voiceFile";
        final String key_voiceSkippable = "voiceSkippable";

        // Only attributes that are present overwrite Line's defaults, except talkTime and
        // talkDelay, which are always set and default to 0.
        ObjectMap<String, String> attributes = lineElement.getAttributes();
        Line line = new Line();

        line.actor = attributes.get(key_key);

        String tmpTextTime;
        if ((tmpTextTime = attributes.get(key_textTime)) != null) {
            // Float.valueOf throws on a malformed number, which aborts the whole load through
            // loadFile's catch.
            line.textTime = Float.valueOf(tmpTextTime);
        }

        String tmpValue;
        if ((tmpValue = attributes.get(key_value)) != null) {
            line.value = this.replaceValue(tmpValue);
        }

        String tmpColor;
        if ((tmpColor = attributes.get(key_color)) != null) {
            line.color = this.resolveColor(tmpColor);
        }

        String tmpAlign;
        if ((tmpAlign = attributes.get(key_align)) != null) {
            line.align = this.resolveAlign(tmpAlign);
        }

        String tmpX;
        if ((tmpX = attributes.get(key_x)) != null) {
            line.xPosition = Float.valueOf(tmpX);
        }

        String tmpY;
        if ((tmpY = attributes.get(key_y)) != null) {
            line.yPosition = Float.valueOf(tmpY);
        }

        String tmpWidth;
        if ((tmpWidth = attributes.get(key_width)) != null) {
            line.width = Float.valueOf(tmpWidth);
        }

        String tmpHeight;
        if ((tmpHeight = attributes.get(key_height)) != null) {
            line.height = Float.valueOf(tmpHeight);
        }

        String tmpTalkTime = attributes.get(key_talkTime);
        line.talkTime = tmpTalkTime != null ? Float.valueOf(tmpTalkTime) : 0f;

        String tmpTalkDelay = attributes.get(key_talkDelay);
        line.talkDelay = tmpTalkDelay != null ? Float.valueOf(tmpTalkDelay) : 0f;

        String tmpFlip;
        if ((tmpFlip = attributes.get(key_flip)) != null) {
            line.flip = Boolean.valueOf(tmpFlip);
        }

        String tmpOnHUD;
        if ((tmpOnHUD = attributes.get(key_onHUD)) != null) {
            line.onHUD = Boolean.valueOf(tmpOnHUD);
        }

        String tmpAttachedName;
        if ((tmpAttachedName = attributes.get(key_attachedName)) != null) {
            line.attachedName = tmpAttachedName;
        }

        String tmpEvent;
        if ((tmpEvent = attributes.get(key_event)) != null) {
            line.eventName = tmpEvent;
        }

        String tmpExpressionName;
        if ((tmpExpressionName = attributes.get(key_expressionName)) != null) {
            line.expressionName = tmpExpressionName;
        }

        String tmpVoiceFile;
        if ((tmpVoiceFile = attributes.get(key_voiceFile)) != null) {
            line.voiceFile = tmpVoiceFile;
        }

        String tmpVoiceSkippable;
        if ((tmpVoiceSkippable = attributes.get(key_voiceSkippable)) != null) {
            line.voiceSkippable = Boolean.valueOf(tmpVoiceSkippable);
        }

        return line;
    }

    /**
     * Each dialog element's key and optional skippable attribute form a Dialog, and its children
     * become Lines in document order.
     */
    private void resolveDialogs(Element xml) {
        final String key_key = "key";
        final String key_skippable = "skippable";

        Array<Element> dialogs = xml.getChildrenByName("dialog");
        final int size = dialogs.size;
        for (int i = 0; i < size; i++) {
            Element dialogElement = dialogs.get(i);
            // Every child element is parsed as a Line, whatever its tag name.
            final int size2 = dialogElement.getChildCount();
            ObjectMap<String, String> attributes = dialogElement.getAttributes();
            String key = attributes.get(key_key);
            String tmpSkippable = attributes.get(key_skippable);

            Dialog dialog = new Dialog();
            dialog.key = key;

            // Without the attribute, skippable keeps Dialog's default.
            if (tmpSkippable != null)
                dialog.skippable = Boolean.valueOf(tmpSkippable);

            for (int j = 0; j < size2; j++) {
                Element lineElement = dialogElement.getChild(j);
                Line line = this.resolveLine(lineElement);
                dialog.mLines.add(line);
            }

            // A duplicate key replaces the earlier dialog.
            mDialogsMap.put(key, dialog);
        }
    }

    /**
     * Each optionDialog element gives its key and optional byeKey; each of its children supplies
     * dialogKey, value and loop for one choice.
     */
    private void resolveOptions(Element xml) {
        final String key_key = "key";
        final String key_byeKey = "byeKey";
        final String key_dialogKey = "dialogKey";
        final String key_value = "value";
        final String key_loop = "loop";

        Array<Element> options = xml.getChildrenByName("optionDialog");
        final int size = options.size;
        for (int i = 0; i < size; i++) {
            Element dialogElement = options.get(i);
            final int size2 = dialogElement.getChildCount();
            ObjectMap<String, String> attributes = dialogElement.getAttributes();

            String key = attributes.get(key_key);
            String byeKey = attributes.get(key_byeKey);

            OptionDialog option = new OptionDialog();
            option.key = key;
            // Without the attribute, byeKey keeps OptionDialog's default.
            if (byeKey != null)
                option.byeKey = byeKey;
            for (int j = 0; j < size2; j++) {
                Element lineElement = dialogElement.getChild(j);
                ObjectMap<String, String> lineAtt = lineElement.getAttributes();

                OptionLine line = new OptionLine();
                line.dialogKey = lineAtt.get(key_dialogKey);
                line.value = this.replaceValue(lineAtt.get(key_value));
                String flagLoop = lineAtt.get(key_loop);
                // loop keeps OptionLine's default unless the attribute is given.
                if (flagLoop != null)
                    line.loop = Boolean.valueOf(flagLoop);

                option.mOptionLines.add(line);
            }
            // A duplicate key replaces the earlier option dialog.
            mOptionsMap.put(key, option);
        }
    }
}
