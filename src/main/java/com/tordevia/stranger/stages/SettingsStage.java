/*
 * Builds and runs the menu's settings screen as a scene2d stage. It shows a stretched two-part
 * background, volume sliders for music, sounds and voices, arrow pickers for text language and
 * subtitle mode, and a reset button that opens a modal for clearing chapter progress. The
 * constructor loads a looping preview sound and builds the actors once. After that, listeners
 * write each change straight to the AudioPlayer, LanguagesManager, Tools or GameProgress
 * singletons and statics. The image buttons share one listener that dispatches by actor name and
 * nudges the Label stored as each button's user object. Leaving through the back button or back
 * key swaps a new MenuStage into the owning MenuScreen and disposes this stage.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.enums.AudioExtension;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.Language;
import com.tordevia.stranger.enums.SubtitlesConfig;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

/**
 * Owns the preview Sound it loads, so dispose must run when the stage is dropped; backToMain does
 * this.
 */
public class SettingsStage extends Stage {

	/**
	 * Owner screen; backToMain hands it the replacement MenuStage.
	 */
	private MenuScreen mScreen;
	
	/**
	 * Kept as fields so updateLabels can re-translate them after a language change.
	 */
	private Label lblTitle, lblBack, lblMusic,
	lblSounds, lblVoices, lblText, lblSubtitles, lblReset;
	
	public Label lblSubConf;
	/**
	 * Index into Language.values() of the language shown in the picker; both language arrows move
	 * it and updateLabels reads it.
	 */
	public int langIndex;
	/**
	 * Ordinal of the current SubtitlesConfig, stepped by the subtitle arrows.
	 */
	public int subtConfIndex;
	
	/**
	 * Actor names: the button names drive dispatch in mButtonListener, and the modal key lets
	 * isModalOpen, hideModal and resetProgress find the modal group.
	 */
	private static final String BTN_RESET = "btn_reset";
	private static final String MODAL_RESET_KEY = "modal_reset";
	private static final String RESET_CANCEL = "reset_cancel";
	private static final String RESET_CONFIRM = "reset_confirm";
	
	/**
	 * Names given to the modal's chapter checkboxes so resetProgress can look them up; their order
	 * maps to the GameCharacter values used there.
	 */
	private static final String CHECK_CHAPTER_1 = "check_chapter_1";
	private static final String CHECK_CHAPTER_2 = "check_chapter_2";
	private static final String CHECK_CHAPTER_3 = "check_chapter_3";
	private static final String CHECK_CHAPTER_4 = "check_chapter_4";
	
	
	/**
	 * Preview sound looped while the voice slider is held down.
	 */
	public Sound vfx; // use generic 1
	/**
	 * Id returned by loop, so that setVolume changes only the instance that is playing.
	 */
	public long vfxId;
	
	public SettingsStage(MenuScreen screen) {
		// Width may grow from the baseline up to MAX_WIDTH while height stays at the baseline, so
		// the layout below centers horizontally with getWidth.
		super(new ExtendViewport(
			Tools.BASELINE_WIDTH,
			Tools.BASELINE_HEIGHT, 
			Tools.MAX_WIDTH,
			Tools.BASELINE_HEIGHT
		));
		
		vfx = Gdx.audio.newSound(
			Gdx.files.internal("vfx/generic/use.generic.1" + AudioExtension.VFX));
		
		mScreen = screen;
		
		// The background is added first so that every later actor draws above it.
		createBackground();
		createElements();
	}

	/**
	 * Lays two background images side by side and centers them. Each image is stretched to the
	 * stage height and, if narrower than half the stage width, widened to that half, so together
	 * they span at least the stage. Example: stage width 2000 and images 900 wide; both become
	 * 1000, the second starts at x=1000, its right edge is 2000, and the group x is
	 * (2000-2000)/2=0. Wider images give a negative x, which crops both sides evenly.
	 */
	private void createBackground() {
		float w = getWidth() / 2f;
		Group group = new Group();
		
		Image i = new Image(AssetsHandler
				.getTextureAtlas("gfx/hidef/menu_bg_1.atlas")
				.findRegion("bg-1"));
		i.setHeight(getHeight());
		if (w > i.getWidth()) i.setWidth(w);
		group.addActor(i);
		
		Image j = new Image(AssetsHandler
				.getTextureAtlas("gfx/hidef/menu_bg_2.atlas")
				.findRegion("bg-2"));
		j.setHeight(getHeight());
		if (w > j.getWidth()) j.setWidth(w);
		j.setPosition(i.getRight(), 0);
		group.addActor(j);

		group.setPosition((getWidth() - j.getRight()) / 2f, 0);
		addActor(group);
	}
	
	/**
	 * Builds every control. Text comes from LanguagesManager and is upper-cased with Locale.ROOT,
	 * so the result does not depend on the device locale's case rules.
	 */
	private void createElements() {
		LanguagesManager lm = LanguagesManager.getInstance();
		AudioPlayer jukebox = AudioPlayer.getInstance();
		
		TextureAtlas atlas = AssetsHandler
				.getTextureAtlas("gfx/hidef/menu_settings.atlas");
		
		Label.LabelStyle lstyle = new Label.LabelStyle(
				AssetsHandler.getBitmapFont("fnt/noveey_100.fnt"), Color.WHITE);
		
		// One style shared by all three sliders.
		Slider.SliderStyle ss = new Slider.SliderStyle();
		ss.background = new TextureRegionDrawable(
				atlas.findRegion("bar_back"));
		ss.knob = new TextureRegionDrawable(atlas.findRegion("bar_knob"));
		
		
		
		ImageButton btnBack = new ImageButton(
				new TextureRegionDrawable(
						atlas.findRegion("btn_back")),
				new TextureRegionDrawable(
						atlas.findRegion("btn_back_feed")));
		// Stage coordinates, bottom-left corner; lblBack sits beside it at x 110 and is made
		// untouchable so taps on the text fall through to the button.
		btnBack.setPosition(0, 100);
		btnBack.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				backToMain();
				AudioPlayer.getInstance().playSound("sfx/ui_click");
			}
		});
		addActor(btnBack);
		
		lblBack = new Label(
				lm.getString("menu.back").toUpperCase(Locale.ROOT), lstyle);
		lblBack.setFontScale(0.7f);
		lblBack.setAlignment(Align.left);
		lblBack.setSize(140, btnBack.getHeight());
		lblBack.setTouchable(Touchable.disabled);
		lblBack.setPosition(110, 105);
		addActor(lblBack);

		// Fixed 1600x1000 panel centered on the stage; childrenOnly keeps the group itself from
		// catching touches while its controls still receive them.
		Group contGroup = new Group();
		contGroup.setSize(1600, 1000);
		contGroup.setTouchable(Touchable.childrenOnly);
		contGroup.setPosition(getWidth() / 2f - contGroup.getWidth() / 2f,
				getHeight() / 2f - contGroup.getHeight() / 2f);
		
		lblTitle = new Label(
				lm.getString("settings.title").toUpperCase(Locale.ROOT), lstyle);
		lblTitle.setWidth(600);
		lblTitle.setAlignment(Align.center);
		lblTitle.setPosition(contGroup.getWidth() / 2f - lblTitle.getWidth() / 2f, 850);
		contGroup.addActor(lblTitle);
		
		lblMusic = new Label(
				lm.getString("settings.music").toUpperCase(Locale.ROOT), lstyle);
		lblMusic.setFontScale(0.8f);
		lblMusic.setAlignment(Align.right);
		lblMusic.setWidth(300);
		lblMusic.setPosition(0, 650);
		contGroup.addActor(lblMusic);

		// Range 0 to 1 in 0.01 steps, matching the volume values read from and saved to
		// AudioPlayer.
		Slider s = new Slider(0, 1, 0.01f, false, ss);
		// Track length equals the background region width, so the knob travels the full bar art.
		s.setWidth(atlas.findRegion("bar_back").getRegionWidth());
		s.setPosition(350, 670);
		s.setValue(jukebox.getMusicVolume());
		// Each change saves the volume and reapplies it to the menu theme, so the user hears the
		// level while dragging.
		s.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				float vol = ((Slider) actor).getValue();
				AudioPlayer p = AudioPlayer.getInstance();
				p.saveMusicVolume(vol);
				p.updateMusicVolume("mfx/menu_theme");
			}
		});
		contGroup.addActor(s);

		lblSounds = new Label(
				lm.getString("settings.sounds").toUpperCase(Locale.ROOT), lstyle);
		lblSounds.setFontScale(0.8f);
		lblSounds.setAlignment(Align.right);
		lblSounds.setWidth(300);
		lblSounds.setPosition(0, 500);
		contGroup.addActor(lblSounds);
		
		s = new Slider(0, 1, 0.01f, false, ss);
		s.setWidth(atlas.findRegion("bar_back").getRegionWidth());
		s.setPosition(350, 520);
		s.setValue(jukebox.getSoundVolume());
		// Holding the sound slider plays a test track. This ClickListener is added before the
		// ChangeListener, and playback starts only when ClickListener accepts the press.
		s.addListener(new ClickListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (!super.touchDown(event, x, y, pointer, button)) return false;
				AudioPlayer.getInstance().playMusic("sfx/fx_test", AudioPlayer.MFXType.AMBIENCE, true);
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				// Releasing the knob ends the preview started in touchDown.
				AudioPlayer.getInstance().stopMusic("sfx/fx_test");
			}
		});
		s.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				float vol = ((Slider) actor).getValue();
				AudioPlayer p = AudioPlayer.getInstance();
				p.saveSoundVolume(vol);
				p.updateMusicVolume("sfx/fx_test");
			}
		});
		contGroup.addActor(s);

		lblVoices = new Label(
				lm.getString("settings.voices").toUpperCase(Locale.ROOT), lstyle);
		lblVoices.setFontScale(0.8f);
		lblVoices.setAlignment(Align.right);
		lblVoices.setWidth(300);
		lblVoices.setPosition(0, 350);
		contGroup.addActor(lblVoices);
		
		s = new Slider(0, 1, 0.01f, false, ss);
		s.setWidth(atlas.findRegion("bar_back").getRegionWidth());
		s.setPosition(350, 370);
		s.setValue(jukebox.getVoiceVolume());
		// Loops the preview at the saved voice volume while the slider is held, and keeps the
		// returned id so later volume changes reach this instance.
		s.addListener(new ClickListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (!super.touchDown(event, x, y, pointer, button)) return false;
				vfxId = vfx.loop(AudioPlayer.getInstance().getVoiceVolume());
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				// stop without an id halts every playing instance of vfx.
				vfx.stop();
			}
		});
		s.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				float vol = ((Slider) actor).getValue();
				AudioPlayer.getInstance().saveVoiceVolume(vol);
				// Applies the new level to the looped preview, so dragging is heard live.
				vfx.setVolume(vfxId, vol);
			}
		});
		contGroup.addActor(s);
		
		
		lblText = new Label(
				lm.getString("settings.text").toUpperCase(Locale.ROOT), lstyle);
		lblText.setFontScale(0.8f);
		lblText.setAlignment(Align.right);
		lblText.setWidth(300);
		lblText.setPosition(800, 650);
		contGroup.addActor(lblText);

		// findLanguage's result is used directly as an index into Language.values(), so it must be
		// a valid index.
		langIndex = Language.findLanguage(lm.getLanguage());
		final Label lblLanguage = new Label(
				Language.values()[langIndex].text.toUpperCase(Locale.ROOT), lstyle);
		lblLanguage.setFontScale(0.7f);
		lblLanguage.setAlignment(Align.center);
		lblLanguage.setWidth(300);
		lblLanguage.setPosition(1200, 650);
		contGroup.addActor(lblLanguage);
		
		Image img = new Image(atlas.findRegion("btn_arrow_l"));
		img.setPosition(1200, 715, Align.right);
		img.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				AudioPlayer.getInstance().playSound("sfx/ui_click");
				Language[] values = Language.values();
				// The clamped result indexes values, so it must stay within 0..length-1;
				// updateLabels then saves and applies the chosen language at once.
				langIndex = Tools.roundClamp(langIndex - 1, values.length - 1);
				lblLanguage.setText(values[langIndex].text.toUpperCase(Locale.ROOT));
				updateLabels();
			}
		});
		contGroup.addActor(img);
		
		img = new Image(atlas.findRegion("btn_arrow_r"));
		img.setPosition(1500, 715, Align.left);
		img.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				AudioPlayer.getInstance().playSound("sfx/ui_click");
				Language[] values = Language.values();
				// Same as the left arrow, stepping one position forward instead.
				langIndex = Tools.roundClamp(langIndex + 1, values.length - 1);
				lblLanguage.setText(values[langIndex].text.toUpperCase(Locale.ROOT));
				updateLabels();
			}
		});
		contGroup.addActor(img);
		
		lblSubtitles = new Label(
				lm.getString("settings.subtitles").toUpperCase(Locale.ROOT), lstyle);
		lblSubtitles.setFontScale(0.8f);
		lblSubtitles.setAlignment(Align.right);
		lblSubtitles.setWidth(300);
		lblSubtitles.setPosition(800, 500);
		contGroup.addActor(lblSubtitles);
		
		// The picker starts from the saved config; its ordinal is the position in values() that
		// the arrows step through.
		SubtitlesConfig subtConfig = Tools.getSubtitlesConfig();
		subtConfIndex = subtConfig.ordinal();
		String confStr = subtConfig.name().toLowerCase(Locale.ROOT);
		
		lblSubConf = new Label(
				lm.getString("sub." + confStr).toUpperCase(Locale.ROOT), lstyle);
		lblSubConf.setFontScale(0.6f);
		lblSubConf.setAlignment(Align.center);
		lblSubConf.setWidth(300);
		lblSubConf.setPosition(1200, 500);
		contGroup.addActor(lblSubConf);
		
		img = new Image(atlas.findRegion("btn_arrow_l"));
		img.setPosition(1200, 565, Align.right);
		img.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				AudioPlayer.getInstance().playSound("sfx/ui_click");
				SubtitlesConfig[] values = SubtitlesConfig.values();
				subtConfIndex = Tools.roundClamp(subtConfIndex - 1, values.length - 1);
				SubtitlesConfig config = values[subtConfIndex];
				// Saved immediately here, while for language the saving happens inside
				// updateLabels.
				Tools.setSubtitlesConfig(config);
				String str = config.name().toLowerCase(Locale.ROOT);
				lblSubConf.setText(lm.getString("sub." + str).toUpperCase(Locale.ROOT));
			}
		});
		contGroup.addActor(img);
		
		img = new Image(atlas.findRegion("btn_arrow_r"));
		img.setPosition(1500, 565, Align.left);
		img.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				AudioPlayer.getInstance().playSound("sfx/ui_click");
				SubtitlesConfig[] values = SubtitlesConfig.values();
				subtConfIndex = Tools.roundClamp(subtConfIndex + 1, values.length - 1);
				SubtitlesConfig config = values[subtConfIndex];
				Tools.setSubtitlesConfig(config);
				String str = config.name().toLowerCase(Locale.ROOT);
				lblSubConf.setText(lm.getString("sub." + str).toUpperCase(Locale.ROOT));
			}
		});
		contGroup.addActor(img);
		
		// Backdrop image centered under the reset button.
		img = new Image(atlas.findRegion("reset_back"));
		img.setPosition(contGroup.getWidth() / 2f - img.getWidth() / 2f, 125);
		contGroup.addActor(img);
		
		ImageButton btn = new ImageButton(
				new TextureRegionDrawable(atlas.findRegion("btn_reset")),
				new TextureRegionDrawable(atlas.findRegion("btn_reset_feed")));
		btn.setName(BTN_RESET);
		btn.setPosition(contGroup.getWidth() / 2f - btn.getWidth() / 2f + 5, 120);
		// Shared listener; it dispatches on the name set above.
		btn.addListener(mButtonListener);
		contGroup.addActor(btn);

		lblReset = new Label(
				lm.getString("settings.reset").toUpperCase(Locale.ROOT), 
				new Label.LabelStyle(AssetsHandler.getBitmapFont("fnt/noveey_100.fnt"), Color.WHITE));
		// The label sits 20 units up and is 25 narrower than the button, so its text centers on
		// the button art.
		lblReset.setBounds(btn.getX(), btn.getY() + 20, btn.getWidth() - 25, btn.getHeight());
		lblReset.setAlignment(Align.center);
		lblReset.setTouchable(Touchable.disabled);
		lblReset.setUserObject(new Vector2(lblReset.getX(), lblReset.getY()));
		lblReset.setFontScale(0.7f);
		contGroup.addActor(lblReset);
		
		lblReset.setUserObject(new Vector2(lblReset.getX(), lblReset.getY()));
		// The label's rest position is stored on the label, and the label on the button;
		// mButtonListener reads both when the button is pressed.
		btn.setUserObject(lblReset);
		
		addActor(contGroup);
	}
	
	/**
	 * True while the reset modal group is attached; Group.findActor searches all descendants by
	 * name.
	 */
	public boolean isModalOpen() {
		return getRoot().findActor(SettingsStage.MODAL_RESET_KEY) != null;
	}
	
	/**
	 * Expects the modal to be present, since findActor returns null otherwise. keyDown checks
	 * isModalOpen first, and the overlay and cancel button exist only inside the modal.
	 */
	public void hideModal() {
		getRoot().findActor(SettingsStage.MODAL_RESET_KEY).remove();
	}
	
	/**
	 * Builds the reset dialog as one named group: a full-stage dimming overlay that closes the
	 * dialog on click, and a centered panel with four chapter checkboxes plus cancel and confirm
	 * buttons. A new group is built on each call and added last, so it draws above the settings
	 * controls.
	 */
	public void showResetModal() {
		LanguagesManager lm = LanguagesManager.getInstance();
		
		OverlayerActor overlay = new OverlayerActor(
			0, 0, getWidth(), getHeight(), new Color(0, 0, 0, 0.7f));
		overlay.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				hideModal();
			}
		});

		TextureAtlas atlas = AssetsHandler
				.getTextureAtlas("gfx/hidef/menu_settings.atlas");
		
		TextureAtlas modals = AssetsHandler
				.getTextureAtlas("gfx/hidef/modals.atlas");
		
		BitmapFont f = AssetsHandler.getBitmapFont("fnt/noveey_100.fnt");
		Label.LabelStyle lstyle = new Label.LabelStyle(f, Color.WHITE);
		
		Group modalGroup = new Group();
		modalGroup.setName(SettingsStage.MODAL_RESET_KEY);
		Group group = new Group();
		
		Image img = new Image(modals.findRegion("modal_bkg"));
		// The panel is centered using the unscaled image size; the 1.2 scale about the image's
		// center then grows it evenly in every direction.
		group.setPosition(getWidth() / 2f - img.getWidth() / 2f,
			getHeight() / 2f - img.getHeight() / 2f);
		img.setOrigin(Align.center);
		img.setScale(1.2f);
		group.addActor(img);
		
		Label lbl = new Label(
			lm.getString("settings.reset.title").toUpperCase(Locale.ROOT), lstyle);
		lbl.setBounds(0, 590, img.getWidth(), lbl.getHeight());
		lbl.setAlignment(Align.center);
		lbl.setTouchable(Touchable.disabled);
		lbl.setFontScale(0.75f);
		group.addActor(lbl);
		
		// One style shared by all four checkboxes; checked text is drawn in green.
		CheckBox.CheckBoxStyle cStyle = new CheckBox.CheckBoxStyle(
			new TextureRegionDrawable(atlas.findRegion("check_off")), 
			new TextureRegionDrawable(atlas.findRegion("check_on")), f, Color.WHITE);
		cStyle.checkedFontColor = new Color(0.58f, 1f, 0, 1f);
		
		CheckBox cb = new CheckBox(
				lm.getString("settings.chapter.1").toUpperCase(Locale.ROOT), cStyle);
		cb.setName(CHECK_CHAPTER_1);
		cb.setPosition(200, 490);
		cb.getLabel().setFontScale(0.65f);
		// pack resizes the checkbox after the font scale change, so its bounds fit the smaller
		// label.
		cb.pack();
		group.addActor(cb);
		
		cb = new CheckBox(
				lm.getString("settings.chapter.2").toUpperCase(Locale.ROOT), cStyle);
		cb.setName(CHECK_CHAPTER_2);
		cb.setPosition(200, 390);
		cb.getLabel().setFontScale(0.65f);
		cb.pack();
		group.addActor(cb);
		
		cb = new CheckBox(
				lm.getString("settings.chapter.3").toUpperCase(Locale.ROOT), cStyle);
		cb.setName(CHECK_CHAPTER_3);
		cb.setPosition(200, 290);
		cb.getLabel().setFontScale(0.65f);
		cb.pack();
		group.addActor(cb);
		
		cb = new CheckBox(
				lm.getString("settings.chapter.4").toUpperCase(Locale.ROOT), cStyle);
		cb.setName(CHECK_CHAPTER_4);
		cb.setPosition(200, 190);
		cb.getLabel().setFontScale(0.65f);
		cb.pack();
		group.addActor(cb);
		
		TextureRegionDrawable trdUp = new TextureRegionDrawable(modals.findRegion("btn_cancel")); 
		// A minimum width of 400 sets the button size; cancel sits at x 70 and confirm at x 470,
		// side by side.
		trdUp.setMinWidth(400);
		TextureRegionDrawable trdDown = new TextureRegionDrawable(modals.findRegion("btn_cancel_feed"));
		trdDown.setMinWidth(400);
		ImageButton btn = new ImageButton(trdUp, trdDown);
		btn.setName(RESET_CANCEL);
		btn.setPosition(70, 0);
		btn.addListener(mButtonListener);
		group.addActor(btn);
		
		lbl = new Label(
			lm.getString("settings.btn.cancel").toUpperCase(Locale.ROOT),
			lstyle);
		lbl.setBounds(btn.getX(), btn.getY() + 20, btn.getWidth() - 25, btn.getHeight());
		lbl.setAlignment(Align.center);
		lbl.setTouchable(Touchable.disabled);
		lbl.setUserObject(new Vector2(lbl.getX(), lbl.getY()));
		lbl.setFontScale(0.75f);
		group.addActor(lbl);
		
		lbl.setUserObject(new Vector2(lbl.getX(), lbl.getY()));
		// Same wiring as the reset button, so mButtonListener can sink this label on press.
		btn.setUserObject(lbl);
		
		trdUp = new TextureRegionDrawable(modals.findRegion("btn_confirm"));
		trdUp.setMinWidth(400);
		trdDown = new TextureRegionDrawable(modals.findRegion("btn_confirm_feed"));
		trdDown.setMinWidth(400);
		btn = new ImageButton(trdUp, trdDown);
		btn.setName(RESET_CONFIRM);
		btn.setPosition(470, 0);
		btn.addListener(mButtonListener);
		group.addActor(btn);
		
		lbl = new Label(
			lm.getString("settings.btn.reset").toUpperCase(Locale.ROOT),
			lstyle);
		lbl.setBounds(btn.getX(), btn.getY() + 20, btn.getWidth() - 25, btn.getHeight());
		lbl.setAlignment(Align.center);
		lbl.setTouchable(Touchable.disabled);
		lbl.setUserObject(new Vector2(lbl.getX(), lbl.getY()));
		lbl.setFontScale(0.75f);
		group.addActor(lbl);
		
		lbl.setUserObject(new Vector2(lbl.getX(), lbl.getY()));
		btn.setUserObject(lbl);
		
		// The overlay is added before the panel, so the panel draws on top and gets touches first.
		modalGroup.addActor(overlay);
		modalGroup.addActor(group);
		addActor(modalGroup);
	}
	
	/**
	 * Shared by the reset, cancel and confirm buttons. Each actor it is attached to must be an
	 * ImageButton whose user object is a Label, and that Label's user object must be a Vector2
	 * rest position, or the casts below fail.
	 */
	private ClickListener mButtonListener = new ClickListener() {
		@Override public void clicked(InputEvent event, float x, float y) {
			Actor listenerActor = event.getListenerActor();
			AudioPlayer.getInstance().playSound("sfx/ui_click");
			// Dispatch is by the listener actor's name, so a button with any other name only plays
			// the click.
			if (BTN_RESET.equals(listenerActor.getName())) {
				showResetModal();
			} else if (SettingsStage.RESET_CANCEL.equals(listenerActor.getName())) {
				hideModal();
			} else if (SettingsStage.RESET_CONFIRM.equals(listenerActor.getName())) {
				resetProgress();
			}
		}
		
		@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			if (!super.touchDown(event, x, y, pointer, button)) return false;
			// Sinks the label only when ClickListener accepts the press.
			buttonDown((Label) event.getListenerActor().getUserObject());
			return true;
		}
		
		@Override
		public void touchDragged(InputEvent event, float x, float y, int pointer) {
			ImageButton b = (ImageButton) event.getListenerActor();
			Label f = (Label) b.getUserObject();
			// isOver turns false when the pointer is dragged off the button, so the label pops
			// back up; dragging back sinks it again, in step with whether a release would count as
			// a click.
			if (!b.isOver()) buttonUp(f);
			else buttonDown(f);
			super.touchDragged(event, x, y, pointer);
		}
		
		@Override public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			// Restores the label before ClickListener handles the release and may fire clicked.
			buttonUp((Label) event.getListenerActor().getUserObject());
			super.touchUp(event, x, y, pointer, button);
		}
	};
	
	/**
	 * Saves the picked language, reloads the menu strings and re-sets each translated label on the
	 * main panel. The modal needs no update here because showResetModal builds it anew with
	 * current strings.
	 */
	public void updateLabels() {
		Language[] values = Language.values();
		Language lang = values[langIndex];
		
		String langCode = lang.code;
		LanguagesManager lm = LanguagesManager.getInstance();
		lm.saveLanguage(langCode);
		lm.loadDefaultFile("menu");

		lblTitle.setText(lm.getString("settings.title").toUpperCase(Locale.ROOT));
		lblBack.setText(lm.getString("menu.back").toUpperCase(Locale.ROOT));
		lblMusic.setText(lm.getString("settings.music").toUpperCase(Locale.ROOT));
		lblSounds.setText(lm.getString("settings.sounds").toUpperCase(Locale.ROOT));
		lblVoices.setText(lm.getString("settings.voices").toUpperCase(Locale.ROOT));
		lblText.setText(lm.getString("settings.text").toUpperCase(Locale.ROOT));
		lblSubtitles.setText(lm.getString("settings.subtitles").toUpperCase(Locale.ROOT));
		
		String str = Tools.getSubtitlesConfig().name().toLowerCase(Locale.ROOT);
		lblSubConf.setText(lm.getString("sub." + str).toUpperCase(Locale.ROOT));
		lblReset.setText(lm.getString("settings.reset").toUpperCase(Locale.ROOT));
	}
	
	/**
	 * Called from the confirm button, so the modal and its checkboxes exist; without them the
	 * lookups return null. Each checked box clears one chapter, mapping boxes 1 to 4 to Beethoven,
	 * Newton, DaVinci and Ending, and then the modal is removed.
	 */
	public void resetProgress() {
		CheckBox c1 = getRoot().findActor(SettingsStage.CHECK_CHAPTER_1);
		CheckBox c2 = getRoot().findActor(SettingsStage.CHECK_CHAPTER_2);
		CheckBox c3 = getRoot().findActor(SettingsStage.CHECK_CHAPTER_3);
		CheckBox c4 = getRoot().findActor(SettingsStage.CHECK_CHAPTER_4);
		
		if (c1.isChecked()) resetProgress(GameCharacter.Beethoven);
		if (c2.isChecked()) resetProgress(GameCharacter.Newton);
		if (c3.isChecked()) resetProgress(GameCharacter.DaVinci);
		if (c4.isChecked()) resetProgress(GameCharacter.Ending);
		getRoot().findActor(SettingsStage.MODAL_RESET_KEY).remove();
	}
	
	/**
	 * The completion check runs before clear, so the PLAY_AGAIN award depends on the chapter's
	 * state before the reset; an unfinished chapter is cleared without it.
	 */
	private void resetProgress(GameCharacter character) {
		if (GameProgress.isChapterCompleted(character)) {
			GameProgress.saveAchievement(AchievementManager.Achivements.PLAY_AGAIN);
		}
		GameProgress.clear(character);
	}
	
	/**
	 * Shifts the label 7 right and 5 down from its stored rest position, so a rest of (70, 20)
	 * becomes (77, 15). Repeated calls do not accumulate because each starts from the stored
	 * value.
	 */
	public void buttonDown(Label f) {
		Vector2 vec = (Vector2) f.getUserObject();
		f.setPosition(vec.x + 7, vec.y - 5);
	}
	
	/**
	 * Puts the label back exactly at its stored rest position.
	 */
	public void buttonUp(Label f) {
		Vector2 vec = (Vector2) f.getUserObject();
		f.setPosition(vec.x, vec.y);
	}
	
	/**
	 * The new MenuStage is set before this stage is disposed; after dispose, which also frees the
	 * preview sound, this stage must not be used again.
	 */
	public void backToMain() {
		mScreen.setMainStage(new MenuStage(mScreen));
		dispose();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		// escape or back key
		if (keycode == 131 || keycode == 4) {
			if (isModalOpen()) hideModal();
			else backToMain();
		}
		// The key is still passed to super so that focused actors receive it.
		return super.keyDown(keycode);
	}

	@Override
	public void dispose() {
		// The stage's own resources are released first, then the preview sound this stage loaded.
		super.dispose();
		vfx.dispose();
	}
}
