/*
 * Builds scene2d Labels in one shared bitmap font for dialog text. A label is either a plain
 * wrapped label or a timed subtitle driven by a Line. The timed variant attaches an action
 * sequence that waits, reveals the label according to the subtitles setting, waits again and then
 * removes it, calling the caller's callbacks along the way. Also holds the text colors that
 * LanguagesManager maps from color names.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.enums.SubtitlesConfig;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.stages.GameStage;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class DialogsManager {

	/**
	 * Created lazily by getInstance; dispose clears it, so the next call builds a fresh manager.
	 */
	private static DialogsManager instance;
	public static Color ColorBlue = new Color(0.32f, 0.33f, 1f, 1f);
	public static Color ColorGreen = new Color(0.3f, 0.98f, 0.32f, 1f);
	public static Color ColorGrey = new Color(0.7f, 0.7f, 0.7f, 1f);
	public static Color ColorRed = new Color(0.96f, 0.32f, 0.33f, 1f);
	public static Color ColorViolet = new Color(0.84f, 0.41f, 0.85f, 1f);
	public static Color ColorWhite = new Color(1f, 1f, 1f, 1f);
	public static Color ColorYellow = new Color(1f, 1f, 0.33f, 1f);

	public static DialogsManager getInstance() {
		if (instance == null) {
			instance = new DialogsManager();
		}
		return instance;
	}

	public Label getLabel(String value, Color color, int align) {
		// The style color is white so that setColor below is the actual tint.
		Label.LabelStyle labelStyle = new Label.LabelStyle(AssetsHandler.getBitmapFont("fnt/yanone.fnt"), Color.WHITE);
		Label label = new Label(value, labelStyle);
		label.setWrap(true);
		label.setAlignment(align);
		label.setColor(color);
		return label;
	}

	public Label getLabel(Line line, Callback<Line> shownCallback, Callback<Line> hiddenCallback) {
		final Line line$ = line;
		BitmapFont bitmapFont = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
		Label.LabelStyle labelStyle = new Label.LabelStyle(bitmapFont, Color.WHITE);
		// A zero height means none was given. It is measured by laying the text out wrapped at
		// line.width, and the result is written back into the Line passed in.
		if (line.value != null && line.height == 0f) {
			GlyphLayout glyphLayout = new GlyphLayout(bitmapFont, line.value, Color.WHITE, line.width, Align.bottom, true);
			line.height = glyphLayout.height;
		}
		final Label label = new Label(line.value, labelStyle);
		label.setWrap(true);
		label.setVisible(false);
		// Bottom alignment is always added, so wrapped text grows upward from the label's anchor.
		label.setAlignment(line.align | Align.bottom);
		// With touch disabled, the subtitle never catches clicks.
		label.setTouchable(Touchable.disabled);
		label.setUserObject(line);
		// reduce font scale for tall HUD text
		if (line.onHUD && line.value != null) {
            GlyphLayout glyphLayout = new GlyphLayout(bitmapFont, line.value, Color.WHITE, line.width, Align.bottom, true);
            if (glyphLayout.height > 200f) {
                label.setFontScale(0.75f);
            }
        }
		label.addAction(sequence(
				delay(line.talkDelay),
				run(new Runnable() {
					@Override
					public void run() {
						if (shownCallback != null) {
							shownCallback.onCallback(line$);
						}
						// The shown callback fires even when the label stays hidden, for example a
						// non-HUD line with subtitles OFF.
						if (Tools.getSubtitlesConfig() == SubtitlesConfig.AUTOMATIC
								|| Tools.getSubtitlesConfig() == SubtitlesConfig.MANUAL
								|| line$.onHUD) {
							label.setVisible(true);
						}
					}
				}),
				delay(line.textTime),
				run(new Runnable() {
					@Override
					public void run() {
						// Removal and the hidden callback are skipped only in a mode that is
						// neither AUTOMATIC nor OFF (such as MANUAL), with the pointer enabled and
						// text present. In that case the label stays on stage after this sequence
						// ends.
						if (Tools.getSubtitlesConfig() != SubtitlesConfig.AUTOMATIC
								&& Tools.getSubtitlesConfig() != SubtitlesConfig.OFF
								&& GameStage.mPointerState == PointerState.ENABLED
								&& line$.value != null) {
							return;
						}
						if (hiddenCallback != null) {
							hiddenCallback.onCallback(line$);
						}
						label.remove();
					}
				})));
		label.setColor(line.color);
		return label;
	}

	public void dispose() {
		instance = null;
	}
}
