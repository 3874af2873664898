/*
 * Builds the chapter-select menu: a background, a back button, a title, a rotating Spine carousel
 * of four chapters, and a progress group showing the chapter name, a bar and a percentage for the
 * chapter in the middle. mIndex is the shared state; the carousel, title and progress texts, lock
 * checks and the saved preference all read it, and goLeft/goRight change it and then refresh the
 * labels and save it. Clicking the middle frame or pressing Enter goes through goCenter, which
 * either opens a locked-chapter modal or sets GameProgress.character and moves to a story or
 * loading screen. For a chapter that is already finished, a reset modal appears instead. Modals
 * are found and removed by the actor name "modal", and their buttons share one listener that
 * dispatches on actor names.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.constants.BeethovenEvents;
import com.tordevia.stranger.constants.DaVinciEvents;
import com.tordevia.stranger.constants.EndingEvents;
import com.tordevia.stranger.constants.NewtonEvents;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.ui.ProgressBar;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.screens.LoadingScreen;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.screens.StoryScreen;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

public class ChaptersStage extends Stage
{

	/**
	 * Actor names that mButtonListener.clicked compares against to decide what a modal button
	 * does.
	 */
	private static final String BTN_CANCEL = "reset_cancel";
	private static final String BTN_CONFIRM = "reset_confirm";
	/**
	 * Name given to the root group of either modal, so isModalOpen and hideModal can find it with
	 * findActor.
	 */
	private static final String MODAL_KEY = "modal";
	/**
	 * Name of the progress group, so updateProgressBar can find it again and fade it.
	 */
	private static final String PROGRESS_GROUP_KEY = "progress_group";
	private static final String BTN_OK = "ok";
	/**
	 * Index into mChapters of the chapter shown in the middle frame, kept in 0..3 by getIndex. It
	 * is loaded from preferences in createElements and written back by saveIndex after each move.
	 */
	public int mIndex;
	/**
	 * Spine carousel with three content slots: content-1, content-2 and content-3. Its hit
	 * bounding boxes (bbox-prev, bbox-current, bbox-next) decide which way a click turns it.
	 */
	public SpineActor mCarrousel;
	public Label mChapterLbl;
	public Label mProgressLbl;
	public ProgressBar mProgressBar;

	/**
	 * Shared by every modal button. Each button's user object must be its Label, and that Label's
	 * user object must be a Vector2 rest position, because the touch handlers cast both without
	 * checking.
	 */
	private ClickListener mButtonListener = new ClickListener()
	{
		public void clicked(InputEvent event, float x, float y)
		{
			Actor actor = event.getListenerActor();

			AudioPlayer.getInstance().playSound("sfx/ui_click");

			// Both OK on the locked modal and Cancel on the reset modal just close the modal.
			// Confirm resets progress for whichever character goCenter last stored in
			// GameProgress.character.
			if(BTN_OK.equals(actor.getName()))
			{
				hideModal();
			}
			else if(BTN_CANCEL.equals( actor.getName()))
			{
				hideModal();
			}
			else if(BTN_CONFIRM.equals( actor.getName()))
			{
				resetProgress(GameProgress.character);
			}
		}

		// Pushes the label into its pressed offset as soon as the finger goes down, so the text
		// moves together with the button's down skin.
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
		{
			if(!super.touchDown(event, x, y, pointer, button))
			{
				return false;
			}
			Label lbl = (Label) event.getListenerActor().getUserObject();
			buttonDown(lbl);	
			return true;
		}

		@Override
		public void touchDragged(InputEvent event, float x, float y, int pointer)
		{
			ImageButton btn = (ImageButton) event.getListenerActor();
			Label lbl = (Label) btn.getUserObject();
			
			// When the finger slides off the button, the label goes back to rest; sliding back on
			// presses it again, so the text keeps matching the skin during a drag.
			if(!btn.isOver())
			{
				buttonUp(lbl);
			}
			else
			{
				buttonDown(lbl);
			}
		    super.touchDragged(event, x, y, pointer);
		}

		// Always puts the label back, whether or not the release counts as a click.
		@Override
		public void touchUp(InputEvent event, float x, float y, int pointer, int button)
		{
			Label lbl = (Label) event.getListenerActor().getUserObject();
			buttonUp(lbl);
			super.touchUp(event, x, y, pointer, button);
		}
	};


	/**
	 * Order matters: position i is the chapter index used by getProgress, getTitle and
	 * GameProgress.isChapterUnlocked. Each name is also the carousel attachment name, with "-l"
	 * added when locked, and the key goCenter dispatches on.
	 */
	private String[] mChapters = {"fifth", "gravity", "smile", "end"};
	private MenuScreen mScreen;
	/**
	 * Direction of the last carousel move: null before any move, then true after goRight and false
	 * after goLeft. updateCarrouselFeed uses it to pick which frame slot lies under each hit box.
	 */
	private Boolean mGoesRight = null;

	/**
	 * The background is built first so that its actors are added, and so drawn, beneath every menu
	 * element.
	 */
	public ChaptersStage(MenuScreen screen)
	{
		// Height is fixed at the baseline, while width may extend from the baseline up to
		// MAX_WIDTH, so getWidth() can differ between devices and all horizontal layout is
		// computed from it.
		super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));
		mScreen = screen;
		createBackground();
		createElements();
	}

	private void createBackground()
	{
		// Each background half is stretched to at least half the stage width, so that together
		// they cover it. A half that is already wider keeps its own width.
		float w = getWidth()/2;
		Image imgLeft;
		Image imgRight;
        Group content = new Group();

		TextureAtlas bgBorder1 = AssetsHandler.getTextureAtlas("gfx/hidef/menu_bg_1.atlas");
		TextureAtlas bgBorder2 = AssetsHandler.getTextureAtlas("gfx/hidef/menu_bg_2.atlas");

		imgLeft = new Image(bgBorder1.findRegion("bg-1"));
		imgLeft.setHeight(getHeight());

        if(w > imgLeft.getWidth())
        {
            imgLeft.setWidth(w);
        }

		content.addActor(imgLeft);

		imgRight = new Image(bgBorder2.findRegion("bg-2"));
		imgRight.setHeight(getHeight());

        if(w > imgRight.getWidth())
        {
            imgRight.setWidth(w);
        }

		// The right half starts where the left half ends, so the two images join without a gap
		// inside the content group.
		imgRight.setPosition(imgLeft.getRight(), 0);
		content.addActor(imgRight);

		// Calculate center position
		float x = (getWidth() - imgRight.getRight()) / 2;
		// imgRight.getRight() is the combined width of both halves. For example, with a 1920-wide
		// stage and two 1100-wide halves, x = (1920 - 2200) / 2 = -140, which centres the overflow
		// on both sides.
		content.setPosition(x, 0);
		addActor(content);
	}

	private void createElements()
	{
		LanguagesManager lang = LanguagesManager.getInstance();
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/menu_chapters.atlas");
		TextureAtlas settings = AssetsHandler.getTextureAtlas("gfx/hidef/menu_settings.atlas");

		BitmapFont font = AssetsHandler.getBitmapFont("fnt/noveey_100.fnt");
		Label.LabelStyle titleStyle = new Label.LabelStyle(font, Color.WHITE);

		Preferences prefs = Gdx.app.getPreferences("iMachine");
		// Reopens the carousel on the chapter last viewed, defaulting to the first chapter (0)
		// when nothing has been saved.
		mIndex = prefs.getInteger("ichapter", 0);

		//<editor-fold desc="Back button">
		TextureRegionDrawable btnSkin = new TextureRegionDrawable(settings.findRegion("btn_back"));
		TextureRegionDrawable btnFeedSkin = new TextureRegionDrawable(settings.findRegion("btn_back_feed"));
		ImageButton btnRestart = new ImageButton(btnSkin, btnFeedSkin);

		btnRestart.setPosition(0, 100);
		btnRestart.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				AudioPlayer.getInstance().playSound("sfx/ui_click");
				backToMain();
			}
		});

		addActor(btnRestart);

		Label btnText = new Label(lang.getString("menu.back").toUpperCase(Locale.ROOT), titleStyle);
		btnText.setFontScale(0.7f);
		btnText.setAlignment(Align.left);
		btnText.setSize(140, btnRestart.getHeight());
		// Disabled so that taps on the text fall through to the back button underneath instead of
		// being swallowed by the label.
		btnText.setTouchable(Touchable.disabled);
		btnText.setPosition(110, 105);
		addActor(btnText);

		//</editor-fold>

		// <editor-fold desc="Title">
		Label btnTitle = new Label(lang.getString("chapters.title").toUpperCase(Locale.ROOT), titleStyle);
		// The title is horizontally centred on the current stage width, which changes with the
		// extend viewport.
		btnTitle.setPosition(getWidth()/2 - btnTitle.getWidth()/2, 990);
		addActor(btnTitle);
		// </editor-fold>

		// <editor-fold desc="Carrousel">
		mCarrousel = new SpineActor("spine/menu-carrousel.skel", "static", 1, true, new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/menu-carrousel-1.atlas"), AssetsHandler.getTextureAtlas("gfx/hidef/menu-carrousel-2.atlas")});
		mCarrousel.setPosition(getWidth()/2, getHeight()/2 - 50);

		mCarrousel.addListener(new ClickListener()
		{
			// Hit box under the finger at touch down. A move counts only if the release lands on
			// that same box.
			private String bBoxDown;

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
			{
				if(!super.touchDown(event, x, y, pointer, button))
				{
					return false;
				}
			    // Lights the pressed frame before recording the box; updateCarrouselFeed reads the
			    // hit box itself.
			    updateCarrouselFeed("frame-f");
                bBoxDown = mCarrousel.getHitBounding();
				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer)
			{
                // Clears all three highlight slots, then lights the frame again only while the
                // finger stays over the carousel and on the box it pressed, so dragging onto
                // another frame removes the highlight.
                String bboxUp = mCarrousel.getHitBounding();
                mCarrousel.setAttachment("frame-1-f", null);
                mCarrousel.setAttachment("frame-2-f", null);
                mCarrousel.setAttachment("frame-3-f", null);

                if(isOver() && bBoxDown.equals(bboxUp))
                {
                    updateCarrouselFeed("frame-f");
                }

                super.touchDragged(event, x, y, pointer);
			}

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                // Passing null puts no attachment in the highlight slot for the box under the
                // finger.
                updateCarrouselFeed(null);
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Works like a press-and-release on a single frame: for example, press on
				// bbox-prev and release on bbox-next, and nothing happens.
				String bboxUp = mCarrousel.getHitBounding();
				// Verify if is the same
				if(!bBoxDown.equals(bboxUp))
				{
				    // The hit box changed between press and release, so the click is ignored.
				    return;
				}
				// <editor-fold desc="Go left">
				if(bboxUp.equals("bbox-prev"))
				{
					goLeft();
				}
				// </editor-fold>
				// <editor-fold desc="Go right">
				else if(bboxUp.equals("bbox-next"))
				{
					goRight();
				}
				// </editor-fold>
				// <editor-fold desc="Select current">
				else if(bboxUp.equals("bbox-current"))
				{
					goCenter();
				}
				// </editor-fold>
			}
		});
		addActor(mCarrousel);

		// Neighbours wrap around: with mIndex 0 the left slot shows chapter 3 and the right slot
		// chapter 1.
		int indexLeft = getIndex(mIndex - 1);
		int indexRight = getIndex(mIndex + 1);

		// At rest, content-3 holds the previous chapter, content-2 the current one and content-1
		// the next. goLeft and goRight reassign these before playing their animations.
		mCarrousel.setAttachment("content-3", getAttachment(indexLeft));
		mCarrousel.setAttachment("content-2", getAttachment(mIndex));
		mCarrousel.setAttachment("content-1", getAttachment(indexRight));
		// </editor-fold>

		// <editor-fold desc="Chapter">
		BitmapFont bff = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
		Label.LabelStyle bodyStyle = new Label.LabelStyle(bff, Color.WHITE);

		mChapterLbl = new Label(getTitle(), bodyStyle);
		mChapterLbl.setAlignment(Align.center);
		mChapterLbl.setFontScale(0.75f);
		mChapterLbl.setWidth(428);
		// A 428-wide label centred on the stage, placed 270 units above the carousel's origin.
		mChapterLbl.setPosition(getWidth()/2 - mChapterLbl.getWidth()/2, mCarrousel.getY() + 270);
		mChapterLbl.setTouchable(Touchable.disabled);

		addActor(mChapterLbl);
		// </editor-fold>

		// <editor-fold desc="Progress bar">
		Group progressGroup = new Group();
		progressGroup.setName(PROGRESS_GROUP_KEY);

		Image progBack = new Image(atlas.findRegion("progress-1_back"));
		progBack.setY(70);
		progressGroup.addActor(progBack);

		// Read before the bar is created, so the bar starts out at the saved chapter's value.
		float progress = getProgress();

		mProgressBar = new ProgressBar("spine/progress-bar.skel", "loading-beethoven", 1, atlas);

		mProgressBar.setPosition(214, 86);
		mProgressBar.setProgress(progress);


		progressGroup.addActor(mProgressBar);

		// The percentage label sits at the group's origin. The bar and its back image are offset
		// inside the group.
		mProgressLbl = new Label(getProgressText(), bodyStyle);
		mProgressLbl.setAlignment(Align.center);
		mProgressLbl.setFontScale(0.75f);
		mProgressLbl.setWidth(428);
		progressGroup.addActor(mProgressLbl);
		// Subtracting 214, half of the 428-wide label, centres the group horizontally on the
		// stage.
		progressGroup.setPosition(getWidth()/2 - 214, 200);
		progressGroup.setTouchable(Touchable.disabled);

		addActor(progressGroup);
		// </editor-fold>
	}

	/**
	 * Shows the attachment named by attachment (or none for null) in the frame highlight slot that
	 * lies under the finger. Which of frame-1-f, frame-2-f and frame-3-f that is depends on the
	 * last move direction. For example, before any move bbox-current maps to frame-2-f, after
	 * goRight to frame-1-f, and after goLeft to frame-3-f.
	 */
	public void updateCarrouselFeed(String attachment)
	{
        String hit = mCarrousel.getHitBounding();
        // Compared by reference with the Boolean constants. The only values assigned are null and
        // autoboxed true/false, so the three branches cover every state.
        if( mGoesRight == Boolean.TRUE)
        {
            if (hit.equals("bbox-current"))
            {
                mCarrousel.setAttachment("frame-1-f", attachment);
            }
            else if (hit.equals("bbox-prev"))
            {
                mCarrousel.setAttachment("frame-2-f", attachment);
            }
            else if (hit.equals("bbox-next"))
            {
                mCarrousel.setAttachment("frame-3-f", attachment);
            }
        }
        else if( mGoesRight == Boolean.FALSE)
        {
            if (hit.equals("bbox-current"))
            {
                mCarrousel.setAttachment("frame-3-f", attachment);
            }
            else if (hit.equals("bbox-prev"))
            {
                mCarrousel.setAttachment("frame-1-f", attachment);
            }
            else if (hit.equals("bbox-next"))
            {
                mCarrousel.setAttachment("frame-2-f", attachment);
            }
        }
        else
        {
            if (hit.equals("bbox-current"))
            {
                mCarrousel.setAttachment("frame-2-f", attachment);
            }
            else if (hit.equals("bbox-prev"))
            {
                mCarrousel.setAttachment("frame-3-f", attachment);
            }
            else if (hit.equals("bbox-next"))
            {
                mCarrousel.setAttachment("frame-1-f", attachment);
            }
        }
	}

	/**
	 * True while either modal's root group is attached anywhere under the stage root.
	 */
	public boolean isModalOpen()
	{
		return getRoot().findActor(MODAL_KEY) != null;
	}

	/**
	 * Removes only the first actor named "modal", which findActor finds by searching down the
	 * tree.
	 */
	public void hideModal()
	{
		getRoot().findActor(MODAL_KEY).remove();
	}

	//<editor-fold desc="Reset modal">
	private void showResetModal()
	{
		if(isModalOpen())
		{
			return;
		}
		// A full-screen, 70% black overlay behind the dialog; tapping it closes the modal, just
		// like Cancel.
		OverlayerActor ovl = new OverlayerActor(0, 0, getWidth(), getHeight(), new Color(0, 0, 0, 0.7f));

		ovl.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				hideModal();
			}
		});

		LanguagesManager lang = LanguagesManager.getInstance();
		TextureAtlas modal = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");


		BitmapFont bmf = AssetsHandler.getBitmapFont("fnt/noveey_100.fnt");
		Label.LabelStyle headStyle = new Label.LabelStyle(bmf, Color.WHITE);

		BitmapFont bff = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
		Label.LabelStyle bodyStyle = new Label.LabelStyle(bff, Color.WHITE);

		Group group = new Group();
		// The name must sit on the outer group holding the overlay and content, so that removing
		// it clears both at once.
		group.setName(MODAL_KEY);
		Group content = new Group();
		Image bkg = new Image(modal.findRegion("modal_bkg"));
		content.setPosition(getWidth()/2 - bkg.getWidth()/2, getHeight()/2 - bkg.getHeight()/2);
		content.addActor(bkg);

		Label title = new Label(lang.getString("modal.chfull.title").toUpperCase(Locale.ROOT), headStyle);
		title.setAlignment(Align.center);
		title.setWidth(bkg.getWidth());
		title.setY(500);
		content.addActor(title);

		Label txt = new Label(lang.getString("modal.chfull.text"), bodyStyle);
		txt.setAlignment(Align.center);
		txt.setX(50);
		txt.setY(350);
		txt.setWidth(bkg.getWidth() - 100);
		txt.setWrap(true);
		content.addActor(txt);

		TextureRegionDrawable btnCancelSkin = new TextureRegionDrawable(modal.findRegion("btn_cancel"));
		btnCancelSkin.setMinWidth(400);
		TextureRegionDrawable btnCancelDownSkin = new TextureRegionDrawable(modal.findRegion("btn_cancel_feed"));
		btnCancelDownSkin.setMinWidth(400);

		ImageButton btnCancel = new ImageButton(btnCancelSkin, btnCancelDownSkin);
		btnCancel.setName(BTN_CANCEL);
		btnCancel.setPosition(70, 80);
		btnCancel.addListener(mButtonListener);

		content.addActor(btnCancel);

		Label txtCancel = new Label(lang.getString("settings.btn.cancel").toUpperCase(Locale.ROOT), headStyle);
		txtCancel.setBounds(btnCancel.getX(), btnCancel.getY() +  20, btnCancel.getWidth() - 25, btnCancel.getHeight());
		txtCancel.setAlignment(Align.center);
		txtCancel.setTouchable(Touchable.disabled);
		// Stores the label's rest position for buttonDown/buttonUp. The position must already be
		// set by setBounds, because the offset is applied relative to this value.
		txtCancel.setUserObject(new Vector2(txtCancel.getX(), txtCancel.getY()));
		txtCancel.setFontScale(0.75f);
		content.addActor(txtCancel);
		txtCancel.setUserObject(new Vector2(txtCancel.getX(), txtCancel.getY()));
		
		// The button carries its label so mButtonListener can move the text when the button is
		// pressed.
		btnCancel.setUserObject(txtCancel);

		TextureRegionDrawable btnResetSkin = new TextureRegionDrawable(modal.findRegion("btn_confirm"));
		btnResetSkin.setMinWidth(400);
		TextureRegionDrawable btnResetDownSkin = new TextureRegionDrawable(modal.findRegion("btn_confirm_feed"));
		btnResetDownSkin.setMinWidth(400);

		ImageButton btnReset = new ImageButton(btnResetSkin, btnResetDownSkin);
		btnReset.setName(BTN_CONFIRM);
		btnReset.setPosition(470, 80);
		btnReset.addListener(mButtonListener);

		content.addActor(btnReset);

		Label txtReset = new Label(lang.getString("settings.btn.reset").toUpperCase(Locale.ROOT), headStyle);
		txtReset.setBounds(btnReset.getX(), btnReset.getY() +  20, btnReset.getWidth() - 25, btnReset.getHeight());
		txtReset.setAlignment(Align.center);
		txtReset.setTouchable(Touchable.disabled);
		txtReset.setUserObject(new Vector2(txtReset.getX(), txtReset.getY()));
		txtReset.setFontScale(0.75f);
		content.addActor(txtReset);
		txtReset.setUserObject(new Vector2(txtReset.getX(), txtReset.getY()));
		btnReset.setUserObject(txtReset);
		// The overlay is added before the content, so it is drawn under the dialog and only
		// receives taps outside it.
		group.addActor(ovl);
		group.addActor(content);

		addActor(group);
	}
	//</editor-fold>

	//<editor-fold desc="Locked modal">
	private void showLockedModal()
	{
		// Only one locked modal is built at a time; repeated Enter presses or clicks while it is
		// open do nothing.
		if(!isModalOpen())
		{
			OverlayerActor ovl = new OverlayerActor(0, 0, getWidth(), getHeight(), new Color(0, 0, 0, 0.7f));

			ovl.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					hideModal();
				}
			});

			LanguagesManager lang = LanguagesManager.getInstance();
			TextureAtlas modal = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");

			BitmapFont bmf = AssetsHandler.getBitmapFont("fnt/noveey_100.fnt");
			Label.LabelStyle headStyle = new Label.LabelStyle(bmf, Color.WHITE);

			BitmapFont bff = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
			Label.LabelStyle bodyStyle = new Label.LabelStyle(bff, Color.WHITE);

			Group group = new Group();
			group.setName(MODAL_KEY);
			Group content = new Group();
			Image bkg = new Image(modal.findRegion("modal_bkg"));
			content.setPosition(getWidth()/2 - bkg.getWidth()/2, getHeight()/2 - bkg.getHeight()/2);
			content.addActor(bkg);

			Label title = new Label(lang.getString("modal.chlocked.title").toUpperCase(Locale.ROOT), headStyle);
			title.setAlignment(Align.center);
			title.setWidth(bkg.getWidth());
			title.setY(500);
			content.addActor(title);

			Label txt = new Label(lang.getString("modal.chlocked.text"), bodyStyle);
			txt.setAlignment(Align.center);
			txt.setWidth(bkg.getWidth());
			txt.setWrap(true);
			txt.setY(350);
			content.addActor(txt);

			TextureRegionDrawable btnSkin = new TextureRegionDrawable(modal.findRegion("btn_cancel"));
			TextureRegionDrawable btnFeedSkin = new TextureRegionDrawable(modal.findRegion("btn_cancel_feed"));
			ImageButton btnRestart = new ImageButton(btnSkin, btnFeedSkin);
			// Named BTN_OK even though it uses the cancel skin, so that mButtonListener treats it
			// as a close-only button.
			btnRestart.setName(BTN_OK);
			btnRestart.setPosition(bkg.getWidth()/2 - btnRestart.getWidth()/2, 80);
			btnRestart.addListener(mButtonListener);

			content.addActor(btnRestart);

			Label txtRestart = new Label(lang.getString("modal.ok").toUpperCase(Locale.ROOT), headStyle);
			txtRestart.setBounds(btnRestart.getX(), btnRestart.getY() +  20, btnRestart.getWidth() - 25, btnRestart.getHeight());
			txtRestart.setAlignment(Align.center);
			txtRestart.setTouchable(Touchable.disabled);
			txtRestart.setUserObject(new Vector2(txtRestart.getX(), txtRestart.getY()));
			txtRestart.setFontScale(0.75f);
			content.addActor(txtRestart);
			txtRestart.setUserObject(new Vector2(txtRestart.getX(), txtRestart.getY()));
			btnRestart.setUserObject(txtRestart);

			group.addActor(ovl);
			group.addActor(content);

			addActor(group);
		}
	}
	//</editor-fold>

	public void buttonDown(Label btnText)
	{
		// The label's user object is its rest position. Pressing draws it 7 units right and 5
		// units down of that position, and buttonUp restores it exactly, so repeated presses never
		// drift.
		Vector2 v = (Vector2) btnText.getUserObject();
		btnText.setPosition(v.x + 7, v.y - 5);
	}

	public void buttonUp(Label btnText)
	{
		Vector2 v = (Vector2) btnText.getUserObject();
		btnText.setPosition(v.x, v.y);
	}

	public void resetProgress(GameCharacter character)
	{
		// Completion is checked before clear, because clear would erase the events that mark the
		// chapter as finished.
		if(GameProgress.isChapterCompleted(character))
		{
			GameProgress.saveAchievement(AchievementManager.Achivements.PLAY_AGAIN);
		}
		GameProgress.clear(character);

		// The stage is replaced by a new one rather than updated, so every label, the bar and the
		// carousel are rebuilt from the cleared progress. The new stage restores mIndex from
		// preferences.
		mScreen.setMainStage(new ChaptersStage(mScreen));
	}

	private boolean isStageStarted()
	{
	    // Any recorded event for the current character counts as started.
	    return GameProgress.getEvents(GameProgress.character).size > 0;
    }

	private boolean isStageCompleted()
	{
		return GameProgress.isChapterCompleted(GameProgress.character);
	}

	private boolean isLocked(int aIndex)
	{
		// Takes a carousel index, so GameProgress must number chapters in the same order as
		// mChapters.
		return !GameProgress.isChapterUnlocked(aIndex);
	}

    public String getAttachment(int aIndex)
    {
    	// Locked chapters use the same attachment name with "-l" appended, for example
    	// "gravity-l".
    	if(!isLocked(aIndex))
		{
			return mChapters[aIndex];
		}
		return mChapters[aIndex] + "-l";
    }

	/**
	 * Turns the carousel one step forward. For example, from mIndex 3: indexLeft is 2, mIndex
	 * becomes 0, indexMiddle is 3, so content-1 gets chapter 0, content-2 chapter 3 and content-3
	 * chapter 2. When the animation fires its "update" key, content-3 is refilled with chapter 1.
	 */
	public void goRight()
	{
		AudioPlayer.getInstance().playSound("sfx/carrousel");

		int indexLeft = getIndex(mIndex - 1);
		int indexRight = getIndex(mIndex + 1);
		// mIndex changes before the callback and the attachment calls, because both read the new
		// value.
		mIndex = indexRight;

		// The callback refills the slot that leaves view during the animation, but only when the
		// Spine event key equals "update"; other keys are ignored.
		mCarrousel.setAnimation("next", false, new Callback<String>()
		{
			@Override
			public void onCallback(String key)
			{
				if("update".equals(key))
				{
					mCarrousel.setAttachment("content-3", getAttachment(getIndex(mIndex + 1)));
				}
			}
		});

		int indexMiddle = getIndex(mIndex - 1);

		mCarrousel.setAttachment("content-1", getAttachment(mIndex));
		mCarrousel.setAttachment("content-2", getAttachment(indexMiddle));
		mCarrousel.setAttachment("content-3", getAttachment(indexLeft));

		// Recorded after the attachments are set, so later highlights use the frame layout of this
		// animation.
		mGoesRight = true;

		updateProgressBar();
		saveIndex();
	}

	/**
	 * Mirror of goRight. For example, from mIndex 0: indexLeft is 1, mIndex becomes 3, indexMiddle
	 * is 0, so content-3 gets chapter 3, content-2 chapter 0 and content-1 chapter 1. The "update"
	 * key later puts chapter 2 into content-1.
	 */
	public void goLeft()
	{
		AudioPlayer.getInstance().playSound("sfx/carrousel");

		int indexLeft = getIndex(mIndex + 1);
		int indexRight = getIndex(mIndex - 1);
		mIndex = indexRight;

		mCarrousel.setAnimation("prev", false, new Callback<String>()
		{
			@Override
			public void onCallback(String key)
			{
				if("update".equals(key))
				{
					mCarrousel.setAttachment("content-1", getAttachment(getIndex(mIndex - 1)));
				}
			}
		});

		int indexMiddle = getIndex(mIndex + 1);

		mCarrousel.setAttachment("content-3", getAttachment(mIndex));
		mCarrousel.setAttachment("content-2", getAttachment(indexMiddle));
		mCarrousel.setAttachment("content-1", getAttachment(indexLeft));

		mGoesRight = false;
		updateProgressBar();
		saveIndex();
	}

	/**
	 * Called on every move so the menu reopens on the same chapter. flush writes the value to
	 * storage right away.
	 */
	private void saveIndex()
	{
		Preferences prefs = Gdx.app.getPreferences("iMachine");
		prefs.putInteger("ichapter", mIndex);
		prefs.flush();
	}

	/**
	 * Opens the chapter in the middle frame. Locked chapters only show the locked modal, and
	 * unlocked ones go to a routine chosen by the chapter name at mIndex.
	 */
	public void goCenter()
	{
		AudioPlayer.getInstance().playSound("sfx/ui_click");

		if(isLocked(mIndex))
		{
			showLockedModal();
			return;
		}

		String cur = mChapters[mIndex];

	    if("fifth".equals(cur))
		{
			goToBeethovenChapter();
		}
		else if("gravity".equals(cur))
		{
			goToNewtonChapter();
		}
		else if("smile".equals(cur))
		{
			goToDaVinciChapter();
		}
		else if("end".equals(cur))
		{
			goToEndingChapter();
		}
	}

	/**
	 * GameProgress.character must be set first, because isStageStarted, isStageCompleted and the
	 * reset confirm all read it. Only this chapter shows StoryScreen first, when no events exist
	 * yet.
	 */
	private void goToBeethovenChapter()
	{
		GameProgress.character = GameCharacter.Beethoven;

		if(!isStageStarted())
		{
			ScreenManager.getInstance().changeScreen(new StoryScreen());
		}
		else if(!isStageCompleted())
		{
			ScreenManager.getInstance().changeScreen(new LoadingScreen());
		}
		else
		{
			showResetModal();
		}
	}

	/**
	 * Unfinished chapters go straight to the loading screen; finished ones ask whether to reset.
	 */
	private void goToNewtonChapter()
	{
		GameProgress.character = GameCharacter.Newton;

		if(!isStageCompleted())
		{
			ScreenManager.getInstance().changeScreen(new LoadingScreen());
		}
		else
		{
			showResetModal();
		}
	}

	private void goToDaVinciChapter()
	{
		GameProgress.character = GameCharacter.DaVinci;

		if(!isStageCompleted())
		{
			ScreenManager.getInstance().changeScreen(new LoadingScreen());
		}
		else
		{
			showResetModal();
		}
	}

	private void goToEndingChapter()
	{
		GameProgress.character = GameCharacter.Ending;

		if(!isStageCompleted())
		{
			ScreenManager.getInstance().changeScreen(new LoadingScreen());
		}
		else
		{
			showResetModal();
		}
	}

	/**
	 * Share of events reached: recorded events divided by the number of public fields on the
	 * events class. For example, 5 events against 20 fields gives 0.25. A recorded "show_end"
	 * event forces 1 whatever the count.
	 */
	private float getBeethovenProgress()
	{
		float progress = GameProgress.getEvents(GameCharacter.Beethoven).size /(float) BeethovenEvents.class.getFields().length;
		return GameProgress.findEvent(GameCharacter.Beethoven, "show_end")? 1f : progress;
	}

	private float getNewtonProgress()
	{
		float progress = GameProgress.getEvents(GameCharacter.Newton).size /(float) NewtonEvents.class.getFields().length;
		return GameProgress.findEvent(GameCharacter.Newton, "show_end")? 1f : progress;
	}

	private float getDaVinciProgress()
	{
		float progress = GameProgress.getEvents(GameCharacter.DaVinci).size /(float) DaVinciEvents.class.getFields().length;
		return GameProgress.findEvent(GameCharacter.DaVinci, "show_end")? 1f : progress;
	}

	private float getEndingProgress()
	{
		float progress = GameProgress.getEvents(GameCharacter.Ending).size /(float) EndingEvents.class.getFields().length;
		return GameProgress.findEvent(GameCharacter.Ending, "show_end")? 1f : progress;
	}

	/**
	 * Chooses the per-chapter progress by mIndex, in mChapters order.
	 */
	public float getProgress()
	{
		if(mIndex == 0)
		{
			return getBeethovenProgress();
		}
		else if(mIndex == 1)
		{
			return getNewtonProgress();
		}
		else if(mIndex == 2)
		{
			return getDaVinciProgress();
		}
		else if(mIndex == 3)
		{
			return getEndingProgress();
		}
		// Reached only for an index outside 0..3, which getIndex never produces.
		return 0;
	}

	/**
	 * Appends a Roman numeral to the localised "chapters.chapter" text. Every index other than 0,
	 * 1 or 2 gets "IV".
	 */
	public String getTitle()
	{
		LanguagesManager lang = LanguagesManager.getInstance();
		String txt = lang.getString("chapters.chapter");

		if(mIndex == 0)
		{
			return txt + ' ' + "I";
		}

		if(mIndex == 1)
		{
			return txt + ' ' + "II";
		}

		if(mIndex == 2)
		{
			return txt + ' ' + "III";
		}
		return txt + ' ' + "IV";
	}

	public String getProgressText()
	{
		LanguagesManager lang = LanguagesManager.getInstance();

		if(isLocked(mIndex))
		{
			return  lang.getString("chapters.locked");
		}
		// The fraction is rounded to a whole percentage before formatting; for example, 0.256
		// becomes 26.
		return  lang.getString("chapters.progress", MathUtils.round(getProgress()*100));
	}

	/**
	 * Fades the progress group out over 0.25s, swaps the title, percentage and bar value while
	 * hidden, then fades back in over 0.25s. The chapter label is outside the group, so it needs
	 * its own matching fade.
	 */
	private void updateProgressBar()
	{
		Group group = (Group) getRoot().findActor(PROGRESS_GROUP_KEY);

		// The run step sits between the fades, so the new values appear only while the group is
		// invisible.
		SequenceAction seq = Actions.sequence(
			Actions.fadeOut(0.25f),
			Actions.run(new Runnable()
			{
				@Override
				public void run()
				{
					mChapterLbl.setText(getTitle());
					mProgressLbl.setText(getProgressText());
					mProgressBar.setProgress(getProgress());
				}
			}),
			Actions.fadeIn(0.25f)
		);

		group.addAction(seq);

		mProgressBar.addAction(
			Actions.sequence(
				Actions.fadeOut(0.25f),
				Actions.fadeIn(0.25f)
			)
		);

		mChapterLbl.addAction(
				Actions.sequence(
						Actions.fadeOut(0.25f),
						Actions.fadeIn(0.25f)
				)
		);
	}

	/**
	 * Swaps the screen's stage back to the main menu instead of changing screens.
	 */
	public void backToMain()
	{
		mScreen.setMainStage(new MenuStage(mScreen));
	}

	/**
	 * Wraps only by one step: any negative value maps to the last index (3) and anything past the
	 * end maps to 0. For example, -1 gives 3 and 4 gives 0, which is why callers only pass mIndex
	 * ± 1.
	 */
	public int getIndex(int index)
	{
		if(index < 0)
		{
			return mChapters.length - 1;
		}
		else if(index > (mChapters.length - 1))
		{
			return 0;
		}
        return index;
	}

	/**
	 * Keyboard and the Android back key mirror the carousel: arrows rotate it, Enter selects, and
	 * Escape/Back closes an open modal or, when none is open, returns to the main menu.
	 */
	@Override
	public boolean keyDown(int keyCode)
	{
		if(keyCode == Input.Keys.LEFT)
		{
			goLeft();
		}
		else if(keyCode == Input.Keys.RIGHT)
		{
			goRight();
		}
		else if(keyCode  == Input.Keys.ENTER)
		{
			goCenter();
		}
		else if((keyCode == Input.Keys.ESCAPE) || (keyCode == Input.Keys.BACK))
		{
			if(isModalOpen())
			{
				hideModal();
				return super.keyDown(keyCode);
			}
			backToMain();
		}
		return super.keyDown(keyCode);
	}

	/**
	 * The Spine-based actors are disposed explicitly after the stage, since Stage.dispose does not
	 * dispose the actors it holds.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		mCarrousel.dispose();
		mProgressBar.dispose();
	}
}
