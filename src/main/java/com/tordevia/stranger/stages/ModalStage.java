/*
 * ModalStage is a scene2d stage that draws pause, help and audio-settings dialogs above the game
 * and reacts to Escape/Back and H on its own. Each dialog is built fresh as a Group named
 * MODAL_KEY, holding a full-screen dark overlay and a centred window. Opening a dialog saves
 * GameStage's pointer state, shows the cursor and pauses all audio. hideExitModal removes the
 * group, restores the pointer and normally resumes audio, so opening a second dialog from the
 * pause window goes hide first, then show. The help dialog pages through steps by swapping a child
 * group named GROUP_STEP inside the window named MODAL_WIN_KEY.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Slider.SliderStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.enums.AudioExtension;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.AudioPlayer.MFXType;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

/**
 * Stage reached through getInstance. isGamePaused, escapePressed and helpPressed treat any actor
 * named MODAL_KEY in the root as an open dialog.
 */
public class ModalStage extends Stage {

  /**
   * Actor names that the findActor lookups and listener dispatch match on. All three dialogs use
   * MODAL_KEY, so one hide call closes whichever is open.
   */
  private static final String MODAL_KEY = "modal";
  private static final String MODAL_WIN_KEY = "modal_win";
  private static final String EXIT_CONFIRM = "exit_confirm";
  private static final String EXIT_CANCEL = "exit_cancel";
  private static final String GROUP_STEP = "group_step";
  private static final String BTN_SLEFT = "btn_sleft";
  private static final String BTN_SRIGHT = "btn_sright";
  private static final String BTN_CLOSE = "btn_close";

  /**
   * Created lazily by getInstance. dispose sets it back to null, so the next getInstance builds a
   * new stage.
   */
  private static ModalStage instance;
  /**
   * Pointer state saved by each show method and written back to GameStage by hideExitModal. It
   * stays null until the first show call.
   */
  private PointerState mPrevPointer;

  /**
   * Index of the help page on screen, kept between 0 and MAX_STEPS - 1 by movePrevStep and
   * moveNextStep. showHelpModal resets it to 0.
   */
  private int step;
  /**
   * Three pages. moveNextStep stops at 2, which matches the last case handled in updateHelp.
   */
  private int MAX_STEPS = 3;

  /**
   * Shared by the pause dialog's Cancel and Confirm buttons and the audio dialog's OK button. Each
   * such button's user object must be its Label, and that Label's user object must be a Vector2
   * rest position, or the casts below fail.
   */
  private ClickListener mButtonListener;
  private ClickListener mHelpStepsListener;
  /**
   * Preview sound looped while the voice slider is held. vfxId keeps the looping instance so
   * slider changes can set its volume live.
   */
  public Sound vfx;
  public long vfxId;

  /**
   * Lazy creation with a plain null check and no synchronisation, so it assumes calls come from
   * the render thread.
   */
  public static ModalStage getInstance() {
    if (instance == null) {
      instance = new ModalStage();
    }
    return instance;
  }

  public ModalStage() {
    // The world height is fixed at the baseline height and the width can grow up to MAX_WIDTH.
    // getWidth and getHeight, which centre the dialogs, come from this viewport.
    super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));
    mButtonListener = new ClickListener() {
      public void clicked(InputEvent event, float x, float y) {
        Actor actor = event.getListenerActor();
        AudioPlayer.getInstance().playSound("sfx/ui_click");
        // Dispatch is by actor name. The audio OK button is also named EXIT_CANCEL, so it just
        // closes the dialog.
        if (EXIT_CANCEL.equals(actor.getName())) {
          hideExitModal();
        } else if (EXIT_CONFIRM.equals(actor.getName())) {
          // Hides without resuming audio, because control then leaves the game for the menu.
          hideExitModal(false);
          backToMenu();
        }
      }

      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // If ClickListener rejects the press, for example a mouse button it is not set to listen
        // to, the label is not moved and the touch is not claimed.
        if (!super.touchDown(event, x, y, pointer, button)) return false;
        buttonDown((Label) event.getListenerActor().getUserObject());
        return true;
      }

      public void touchDragged(InputEvent event, float x, float y, int pointer) {
        ImageButton btn1 = (ImageButton) event.getListenerActor();
        Label label = (Label) btn1.getUserObject();
        // Button.isOver follows the button's own pointer tracking. Dragging off the button lifts
        // the label back, and dragging back on presses it again.
        if (!btn1.isOver())
          buttonUp(label);
        else
          buttonDown(label);
        super.touchDragged(event, x, y, pointer);
      }

      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        // The label is restored on every release, even outside the button, so it never stays
        // offset.
        buttonUp((Label) event.getListenerActor().getUserObject());
        super.touchUp(event, x, y, pointer, button);
      }
    };

    // Used by the help dialog's arrows and close image. These rest at half alpha and show full
    // alpha while pressed with the pointer over them.
    mHelpStepsListener = new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (!super.touchDown(event, x, y, pointer, button)) return false;
        event.getTarget().setColor(1f, 1f, 1f, 1f);
        return true;
      }

      @Override
      public void touchDragged(InputEvent event, float x, float y, int pointer) {
        Actor target = event.getTarget();
        // x and y are in the listener actor's local coordinates, which here is also the target.
        // hit returns null once the pointer leaves its bounds, so the image dims again during the
        // drag.
        Actor hit = target.hit(x, y, true);
        if (hit != null) target.setColor(1f, 1f, 1f, 1f);
        else target.setColor(1f, 1f, 1f, .5f);
        super.touchDragged(event, x, y, pointer);
      }

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        event.getTarget().setColor(1f, 1f, 1f, .5f);
        super.touchUp(event, x, y, pointer, button);
      }

      @Override
      public void clicked(InputEvent event, float x, float y) {
        Actor target = event.getTarget();
        if (BTN_SLEFT.equals(target.getName())) {
          movePrevStep();
        } else if (BTN_SRIGHT.equals(target.getName())) {
          moveNextStep();
        } else if (BTN_CLOSE.equals(target.getName())) {
          // Closing the help dialog goes through the same hide path as the others, which restores
          // the pointer and resumes audio.
          hideExitModal();
        }
      }
    };

    // Loaded once per stage instance and released in dispose.
    vfx = Gdx.audio.newSound(Gdx.files.internal("vfx/generic/use.generic.1" + AudioExtension.VFX));
  }

  /**
   * The position is always taken from the stored rest point, not the current one, so repeated
   * presses don't build up. For example, rest (170, 100) becomes (175, 95), and buttonUp puts it
   * back to (170, 100).
   */
  public void buttonDown(Label label) {
    Vector2 pos = (Vector2) label.getUserObject();
    label.setPosition(pos.x + 5, pos.y - 5);
  }

  public void buttonUp(Label label) {
    Vector2 pos = (Vector2) label.getUserObject();
    label.setPosition(pos.x, pos.y);
  }

  /**
   * Leaves the game by building a new menu screen whose main stage is the chapter list, then
   * handing it to ScreenManager.
   */
  public void backToMenu() {
    MenuScreen screen = new MenuScreen();
    screen.setMainStage(new ChaptersStage(screen));
    ScreenManager.getInstance().changeScreen(screen);
  }

  public void hideExitModal() {
    hideExitModal(true);
  }

  /**
   * findActor searches the whole tree and returns the first match, so one call removes one dialog.
   * The pointer is restored even when no dialog was found.
   */
  public void hideExitModal(boolean resumeAudio) {
    Group modal = (Group) getRoot().findActor(MODAL_KEY);
    if (modal != null) modal.remove();
    GameStage.mPointerState = mPrevPointer;
    if (resumeAudio) AudioPlayer.getInstance().resumeAll();
  }

  public void showExitModal() {
    // The pointer must be saved before anything else changes it, because hideExitModal later
    // restores this value.
    mPrevPointer = GameStage.mPointerState;
    CursorStage.getInstance().show();
    AudioPlayer.getInstance().pauseAll();
    // The overlay covers the whole stage at 70% black, and clicking it anywhere outside the window
    // closes the dialog.
    OverlayerActor overlay = new OverlayerActor(0, 0, getWidth(), getHeight(), new Color(0, 0, 0, 0.7f));
    overlay.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        hideExitModal();
      }
    });

    LanguagesManager languages = LanguagesManager.getInstance();
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");
    LabelStyle titleStyle = new LabelStyle(AssetsHandler.getBitmapFont("fnt/noveey_100.fnt"), Color.WHITE);
    LabelStyle labelStyle = new LabelStyle(AssetsHandler.getBitmapFont("fnt/yanone.fnt"), Color.WHITE);

    Group modal = new Group();
    modal.setName(MODAL_KEY);

    Group modalWin = new Group();
    modalWin.addListener(new ClickListener());

    Image modalImg = new Image(atlas.findRegion("modal_bkg"));
    modalImg.addListener(new ClickListener());
    // Centres the window using the background's size. For example, a 1920-wide stage and an
    // 800-wide background give x = 960 - 400 = 560.
    modalWin.setPosition(getWidth() / 2 - modalImg.getWidth() / 2, getHeight() / 2 - modalImg.getHeight() / 2);
    modalWin.addActor(modalImg);

    Image audioImg = new Image(atlas.findRegion("icon_audio"));
    // Child positions are relative to the window. The audio icon sits 45 from the left and 90
    // below the top, and the help icon mirrors it 90 from the right.
    audioImg.setPosition(45, modalImg.getHeight() - 90);
    audioImg.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        AudioPlayer.getInstance().playSound("sfx/ui_click");
        // Hide, then show: hide restores the pointer and resumes audio, then the next show saves
        // that restored pointer and pauses again. This leaves only one MODAL_KEY group on the
        // stage.
        hideExitModal();
        showAudioModal();
      }
    });
    modalWin.addActor(audioImg);

    Image helpImg = new Image(atlas.findRegion("icon_help"));
    helpImg.setPosition(modalImg.getWidth() - 90, modalImg.getHeight() - 90);
    helpImg.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        AudioPlayer.getInstance().playSound("sfx/ui_click");
        hideExitModal();
        showHelpModal();
      }
    });
    modalWin.addActor(helpImg);

    // Locale.ROOT keeps upper-casing independent of the device locale, avoiding language-specific
    // mappings such as the Turkish dotted i.
    Label title = new Label(languages.getString("mgame.pause.title").toUpperCase(Locale.ROOT), titleStyle);
    title.setAlignment(Align.center);
    // Not touchable, so touches fall through to the background behind it.
    title.setTouchable(Touchable.disabled);
    title.setWidth(modalImg.getWidth());
    title.setY(500);
    modalWin.addActor(title);

    Label message = new Label(languages.getString("mgame.pause.text"), labelStyle);
    message.setAlignment(Align.center);
    message.setWidth(modalImg.getWidth() - 50);
    message.setWrap(true);
    message.setPosition(25, 350);
    modalWin.addActor(message);

    ImageButton btnCancel = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_cancel")), new TextureRegionDrawable(atlas.findRegion("btn_cancel_feed")));
    btnCancel.setName(EXIT_CANCEL);
    btnCancel.setPosition(170, 80);
    btnCancel.addListener(mButtonListener);
    modalWin.addActor(btnCancel);
    // The label overlays the button, 20 units higher and 25 narrower, and is not touchable, so
    // presses reach the button. buttonDown and buttonUp read its stored rest position.
    Label label1 = new Label(languages.getString("modal.no").toUpperCase(Locale.ROOT), titleStyle);
    label1.setBounds(btnCancel.getX(), btnCancel.getY() + 20, btnCancel.getWidth() - 25, btnCancel.getHeight());
    label1.setAlignment(Align.center);
    label1.setTouchable(Touchable.disabled);
    label1.setUserObject(new Vector2(label1.getX(), label1.getY()));
    label1.setFontScale(0.75f);
    modalWin.addActor(label1);
    // Set again once the label is in the window. setFontScale does not move it, so the stored
    // point is the same.
    label1.setUserObject(new Vector2(label1.getX(), label1.getY()));
    // mButtonListener reaches the label through this link.
    btnCancel.setUserObject(label1);

    ImageButton btnConfirm = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_confirm")), new TextureRegionDrawable(atlas.findRegion("btn_confirm_feed")));
    btnConfirm.setName(EXIT_CONFIRM);
    btnConfirm.setPosition(470, 80);
    btnConfirm.addListener(mButtonListener);
    modalWin.addActor(btnConfirm);
    Label label2 = new Label( languages.getString("modal.yes").toUpperCase(Locale.ROOT), titleStyle);
    label2.setBounds(btnConfirm.getX(), btnConfirm.getY() + 20, btnConfirm.getWidth() - 25, btnConfirm.getHeight());
    label2.setAlignment(Align.center);
    label2.setTouchable(Touchable.disabled);
    label2.setUserObject(new Vector2(label2.getX(), label2.getY()));
    label2.setFontScale(0.75f);
    modalWin.addActor(label2);
    label2.setUserObject(new Vector2(label2.getX(), label2.getY()));
    btnConfirm.setUserObject(label2);

    // The overlay goes in before the window, so the window draws on top and is hit first.
    modal.addActor(overlay);
    modal.addActor(modalWin);

    // Added last to this stage's root, so it draws above any other actors already on this stage.
    addActor(modal);
  }

  public void showHelpModal() {
    mPrevPointer = GameStage.mPointerState;
    CursorStage.getInstance().show();
    AudioPlayer.getInstance().pauseAll();
    OverlayerActor overlay = new OverlayerActor(0, 0, getWidth(), getHeight(), new Color(0, 0, 0, 0.7f));
    overlay.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        hideExitModal();
      }
    });

    LanguagesManager languages = LanguagesManager.getInstance();
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");

    Group modal = new Group();
    modal.setName(MODAL_KEY);

    Group modalWin = new Group();
    // Named so that updateHelp can find the window and attach each help page to it.
    modalWin.setName(MODAL_WIN_KEY);
    modalWin.addListener(new ClickListener());

    Image modalImg = new Image(atlas.findRegion("modal_bkg"));
    modalImg.addListener(new ClickListener());
    // The background is stretched before centring, so the window is centred on 1500×860. The fixed
    // child positions below, such as close at (1375, 755), assume this size.
    modalImg.setSize(1500, 860);
    modalWin.setPosition(getWidth() / 2 - modalImg.getWidth() / 2, getHeight() / 2 - modalImg.getHeight() / 2);
    modalWin.addActor(modalImg);

    Image bntClose = new Image(atlas.findRegion("btn_close"));
    bntClose.setName("btn_close");
    bntClose.setPosition(1375, 755);
    // Half alpha is the resting look that mHelpStepsListener restores on touchUp.
    bntClose.setColor(1f, 1f, 1f, .5f);
    bntClose.addListener(mHelpStepsListener);
    modalWin.addActor(bntClose);

    Image gfx_ileft = new Image(atlas.findRegion("btn_arrow_l"));
    gfx_ileft.setName(BTN_SLEFT);
    gfx_ileft.setPosition(70, 70);
    gfx_ileft.setColor(1f, 1f, 1f, .5f);
    // With the default origin at the bottom-left corner, the 1.5 scale grows the arrow up and to
    // the right from (70, 70).
    gfx_ileft.setScale(1.5f);
    gfx_ileft.addListener(mHelpStepsListener);
    modalWin.addActor(gfx_ileft);

    Image gfx_iright = new Image(atlas.findRegion("btn_arrow_r"));
    gfx_iright.setName(BTN_SRIGHT);
    gfx_iright.setPosition(1355, 70);
    gfx_iright.setColor(1f, 1f, 1f, .5f);
    gfx_iright.setScale(1.5f);
    gfx_iright.addListener(mHelpStepsListener);
    modalWin.addActor(gfx_iright);

    modal.addActor(overlay);
    modal.addActor(modalWin);

    addActor(modal);

    // Each opening starts at the first page. updateHelp must run after the group is added, because
    // it finds the arrows and window by name from the root.
    step = 0;
    updateHelp();
  }

  private void updateHelp() {
    // The old page is removed before the new one is built. Both arrows are shown, then the ends
    // hide one: step 0 hides left, step 2 hides right.
    Group group = (Group) getRoot().findActor(GROUP_STEP);
    if (group != null)
      group.remove();
    getRoot().findActor(BTN_SLEFT).setVisible(true);
    getRoot().findActor(BTN_SRIGHT).setVisible(true);
    Group e = null;
    switch (step) {
      case 0:
        e = createStepOne();
        getRoot().findActor(BTN_SLEFT).setVisible(false);
        break;
      case 1:
        e = createStepTwo();
        break;
      case 2:
        e = createStepTree();
        getRoot().findActor(BTN_SRIGHT).setVisible(false);
        break;
      default:
        break;
    }
    ((Group)getRoot().findActor(MODAL_WIN_KEY)).addActor(e);
  }

  /**
   * At step 0 this does nothing, so the page is not rebuilt.
   */
  public void movePrevStep() {
    if (step > 0) {
      step--;
      updateHelp();
    }
  }

  public void moveNextStep() {
    // With MAX_STEPS = 3, at step 2 the test 2 < 2 fails and nothing changes.
    if (step < MAX_STEPS - 1) {
      step++;
      updateHelp();
    }
  }

  /**
   * Builds the first page inside the 1500×860 window, laid out as icon at x 80 and title at x 210,
   * each followed by a wrapped text block. The text keys take a mobile or pc suffix depending on
   * Tools.isMobile.
   */
  private Group createStepOne() {
    LanguagesManager languages = LanguagesManager.getInstance();
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");
    LabelStyle labelStyle = new LabelStyle(AssetsHandler.getBitmapFont("fnt/yanone.fnt"), Color.WHITE);

    Group steps = new Group();
    steps.setName(GROUP_STEP);

    String inputType = Tools.isMobile() ? "mobile" : "pc";
    Image iMove = new Image(atlas.findRegion("help_imove"));
    iMove.setPosition(80, 700);
    iMove.setTouchable(Touchable.disabled);
    steps.addActor(iMove);

    Label label1 = new Label( languages.getString("help.movingaround.title"), labelStyle);
    label1.setPosition(210, 710);
    steps.addActor(label1);

    Label text1 = new Label(languages.getString("help.movingaround.text." + inputType), labelStyle);
    // Top-left alignment in a 200-high box at y 500 makes the text hang from y 700 downward, just
    // under the title at 710.
    text1.setAlignment(Align.topLeft);
    text1.setBounds(210, 500, 1080, 200);
    text1.setWrap(true);
    steps.addActor(text1);

    Image iMissions = new Image(atlas.findRegion("help_iinteract"));
    iMissions.setPosition(80, 400);
    iMissions.setTouchable(Touchable.disabled);
    steps.addActor(iMissions);

    Label label2 = new Label( languages.getString("help.interacting.title"), labelStyle);
    label2.setPosition(210, 410);
    steps.addActor(label2);

    Label text2 = new Label( languages.getString("help.interacting.text." + inputType), labelStyle);
    text2.setAlignment(Align.topLeft);
    text2.setBounds(210, 200, 1100, 200);
    text2.setWrap(true);
    steps.addActor(text2);

    return steps;
  }

  /**
   * The second page uses the same layout as the first, with a single inventory section.
   */
  private Group createStepTwo() {
    LanguagesManager languages = LanguagesManager.getInstance();
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");
    LabelStyle labelStyle = new LabelStyle(AssetsHandler.getBitmapFont("fnt/yanone.fnt"), Color.WHITE);

    Group steps = new Group();
    steps.setName(GROUP_STEP);

    String inputType = Tools.isMobile() ? "mobile" : "pc";

    Image iStats = new Image(atlas.findRegion("help_ibackpack"));
    iStats.setPosition(80, 700);
    iStats.setTouchable(Touchable.disabled);
    steps.addActor(iStats);

    Label label1 = new Label( languages.getString("help.inventory.title"), labelStyle);
    label1.setPosition(210, 710);
    steps.addActor(label1);

    Label text1 = new Label(languages.getString("help.inventory.text." + inputType), labelStyle);
    text1.setAlignment(Align.topLeft);
    text1.setBounds(210, 500, 1100, 200);
    text1.setWrap(true);
    steps.addActor(text1);

    return steps;
  }

  /**
   * On desktop it shows a key legend in two columns, keys at x 175 and 825 with text 155 to the
   * right. On mobile it shows hotspot help and a picture instead.
   */
  private Group createStepTree() {
    LanguagesManager languages = LanguagesManager.getInstance();
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");
    LabelStyle labelStyle = new LabelStyle(AssetsHandler.getBitmapFont("fnt/yanone.fnt"), Color.WHITE);

    Group steps = new Group();
    steps.setName(GROUP_STEP);

    if (!Tools.isMobile()) {
      Image khImg = new Image(atlas.findRegion("key_h"));
      khImg.setPosition(175, 575);
      steps.addActor(khImg);
      Label textInv = new Label( languages.getString("help.keyhelp"), labelStyle);
      textInv.setPosition(330, 605);
      textInv.setWidth(450);
      textInv.setWrap(true);
      steps.addActor(textInv);

      Image kiImg = new Image(atlas.findRegion("key_i"));
      kiImg.setPosition(175, 425);
      steps.addActor(kiImg);
      Label textHelp = new Label( languages.getString("help.keyinventory"), labelStyle);
      textHelp.setPosition(330, 455);
      textHelp.setWidth(450);
      textHelp.setWrap(true);
      steps.addActor(textHelp);

      Image kFocusImg = new Image(atlas.findRegion("key_f"));
      kFocusImg.setPosition(825, 575);
      steps.addActor(kFocusImg);
      Label textFocus = new Label( languages.getString("help.keyhotspots"), labelStyle);
      textFocus.setAlignment(Align.topLeft);
      textFocus.setPosition(980, 605);
      textFocus.setWidth(450);
      textFocus.setWrap(true);
      steps.addActor(textFocus);

      Image keEscImg = new Image(atlas.findRegion("key_esc"));
      keEscImg.setPosition(825, 425);
      steps.addActor(keEscImg);
      Label textEsc = new Label( languages.getString("help.keyquit"), labelStyle);
      textEsc.setPosition(980, 455);
      textEsc.setWidth(450);
      textEsc.setWrap(true);
      steps.addActor(textEsc);

      Image khOptsImg = new Image(atlas.findRegion("key_opts"));
      khOptsImg.setPosition(175, 275);
      steps.addActor(khOptsImg);
      Label textOpts = new Label( languages.getString("help.keyanswer"), labelStyle);
      // This label sits further right, at 580, to leave room for the wider options-key image.
      textOpts.setPosition(580, 305);
      steps.addActor(textOpts);
    } else {
      Image iWallet = new Image(atlas.findRegion("help_ihotspots"));
      iWallet.setPosition(80, 700);
      iWallet.setTouchable(Touchable.disabled);
      steps.addActor(iWallet);

      Label label2 = new Label( languages.getString("help.hotspots.title"), labelStyle);
      label2.setPosition(210, 710);
      steps.addActor(label2);

      Label text2 = new Label( languages.getString("help.hotspots.text"), labelStyle);
      text2.setAlignment(Align.topLeft);
      text2.setBounds(210, 500, 1080, 200);
      text2.setWrap(true);
      steps.addActor(text2);

      Image cat = new Image(atlas.findRegion("help_mhotspots"));
      cat.setPosition(525, 215);
      steps.addActor(cat);
    }

    return steps;
  }

  /**
   * Each of the three sliders runs from 0 to 1 in steps of 0.01 and starts at the stored volume.
   * Holding a slider plays a preview until release, and every change is saved and applied at once.
   */
  public void showAudioModal() {
    mPrevPointer = GameStage.mPointerState;
    CursorStage.getInstance().show();
    AudioPlayer.getInstance().pauseAll();
    LanguagesManager languages = LanguagesManager.getInstance();
    AudioPlayer audioMngr = AudioPlayer.getInstance();
    OverlayerActor overlay = new OverlayerActor(0, 0, getWidth(), getHeight(), new Color(0, 0, 0, 0.7f));

    overlay.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        hideExitModal();
      }
    });

    TextureAtlas atlas1 = AssetsHandler.getTextureAtlas("gfx/hidef/modals.atlas");
    TextureAtlas atlas2 = AssetsHandler.getTextureAtlas("gfx/hidef/menu_settings.atlas");

    SliderStyle sliderStyle = new SliderStyle();
    sliderStyle.background = new TextureRegionDrawable(atlas2.findRegion("bar_back"));
    sliderStyle.knob = new TextureRegionDrawable(atlas2.findRegion("bar_knob"));

    LabelStyle labelStyle = new LabelStyle(AssetsHandler.getBitmapFont("fnt/noveey_100.fnt"), Color.WHITE);

    Group modal = new Group();
    modal.setName(MODAL_KEY);

    Group modalWin = new Group();
    modalWin.addListener(new ClickListener());

    Image modalImg = new Image(atlas1.findRegion("modal_bkg"));
    modalImg.addListener(new ClickListener());
    modalWin.setPosition(getWidth() / 2 - modalImg.getWidth() / 2, getHeight() / 2 - modalImg.getHeight() / 2);
    modalWin.addActor(modalImg);

    // MUSIC SETTINGS
    Label mLabel = new Label( languages.getString("settings.music").toUpperCase(Locale.ROOT), labelStyle);
    mLabel.setFontScale(0.8f);
    mLabel.setAlignment(Align.right);
    mLabel.setWidth(250);
    mLabel.setPosition(65, 500);
    modalWin.addActor(mLabel);

    Slider mSlider = new Slider(0.0f, 1.0f, 0.01f, false, sliderStyle);
    mSlider.setWidth(350);
    mSlider.setPosition(365, 520);
    // The value is set before any listener is added, so this first setValue triggers no save.
    mSlider.setValue(audioMngr.getMusicVolume());
    mSlider.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (!super.touchDown(event, x, y, pointer, button)) return false;
        // The menu theme plays only while the music slider is held. touchUp stops it.
        AudioPlayer.getInstance().playMusic("mfx/menu_theme", true);
        return true;
      }

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        super.touchUp(event, x, y, pointer, button);
        AudioPlayer.getInstance().stopMusic("mfx/menu_theme");
      }
    });
    mSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        float value = ((Slider) actor).getValue();
        AudioPlayer audioMngr = AudioPlayer.getInstance();
        audioMngr.saveMusicVolume(value);
        // Saves first so that updateMusicVolume, given the same track as the preview, can apply
        // the new value to it.
        audioMngr.updateMusicVolume("mfx/menu_theme");
      }
    });
    modalWin.addActor(mSlider);

    // SOUNDS SETTINGS
    Label sLabel = new Label( languages.getString("settings.sounds").toUpperCase(Locale.ROOT), labelStyle);
    sLabel.setFontScale(0.8f);
    sLabel.setAlignment(Align.right);
    sLabel.setWidth(250);
    sLabel.setPosition(65, 350);
    modalWin.addActor(sLabel);

    Slider sSlider = new Slider(0.0f, 1.0f, 0.01f, false, sliderStyle);
    sSlider.setWidth(350);
    sSlider.setPosition(365, 370);
    sSlider.setValue(audioMngr.getSoundVolume());
    sSlider.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (!super.touchDown(event, x, y, pointer, button)) return false;
        // The sound preview is started through the music path as ambience, and is stopped and
        // updated by name in the same way.
        AudioPlayer.getInstance().playMusic("sfx/fx_test", MFXType.AMBIENCE, true);
        return true;
      }

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        super.touchUp(event, x, y, pointer, button);
        AudioPlayer.getInstance().stopMusic("sfx/fx_test");
      }
    });
    sSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        float value = ((Slider) actor).getValue();
        AudioPlayer audioMngr = AudioPlayer.getInstance();
        audioMngr.saveSoundVolume(value);
        audioMngr.updateMusicVolume("sfx/fx_test");
      }
    });
    modalWin.addActor(sSlider);

    // VOICE SETTINGS
    Label vLabel = new Label( languages.getString("settings.voices").toUpperCase(Locale.ROOT), labelStyle);
    vLabel.setFontScale(0.8f);
    vLabel.setAlignment(Align.right);
    vLabel.setWidth(250);
    vLabel.setPosition(65, 200);
    modalWin.addActor(vLabel);

    Slider tSlider = new Slider(0.0f, 1.0f, 0.01f, false, sliderStyle);
    tSlider.setWidth(350);
    tSlider.setPosition(365, 220);
    tSlider.setValue(audioMngr.getVoiceVolume());
    tSlider.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (!super.touchDown(event, x, y, pointer, button)) return false;
        // loop returns the instance id that the ChangeListener below uses. The preview starts at
        // the saved voice volume.
        vfxId = vfx.loop(AudioPlayer.getInstance().getVoiceVolume());
        return true;
      }

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        super.touchUp(event, x, y, pointer, button);
        // stop without an id halts every instance of this sound, including the loop started on
        // touchDown.
        vfx.stop();
      }
    });
    tSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        float value = ((Slider) actor).getValue();
        AudioPlayer audioMngr = AudioPlayer.getInstance();
        audioMngr.saveVoiceVolume(value);
        // Changes only the current looping instance, found through vfxId.
        vfx.setVolume(vfxId, value);
      }
    });
    modalWin.addActor(tSlider);

    ImageButton okBtn = new ImageButton(new TextureRegionDrawable(atlas1.findRegion("btn_cancel")), new TextureRegionDrawable(atlas1.findRegion("btn_cancel_feed")));
    // Named EXIT_CANCEL, so mButtonListener treats it as cancel, closing the dialog and resuming
    // audio.
    okBtn.setName(EXIT_CANCEL);
    okBtn.setPosition(350, 50);
    okBtn.addListener(mButtonListener);
    modalWin.addActor(okBtn);
    Label okLabel = new Label( languages.getString("modal.ok").toUpperCase(Locale.ROOT), labelStyle);
    okLabel.setBounds(okBtn.getX(), okBtn.getY() + 20, okBtn.getWidth() - 25, okBtn.getHeight());
    okLabel.setAlignment(Align.center);
    okLabel.setTouchable(Touchable.disabled);
    okLabel.setUserObject(new Vector2(okLabel.getX(), okLabel.getY()));
    okLabel.setFontScale(0.75f);
    modalWin.addActor(okLabel);
    okLabel.setUserObject(new Vector2(okLabel.getX(), okLabel.getY()));
    // Same button-to-label link that mButtonListener needs for the pressed offset.
    okBtn.setUserObject(okLabel);

    modal.addActor(overlay);
    modal.addActor(modalWin);

    addActor(modal);
  }

  public boolean isGamePaused(){
    // Any open dialog, whether pause, help or audio, counts as paused.
    return getRoot().findActor(MODAL_KEY) != null;
  }

  private void escapePressed() {
    // Escape toggles: it closes whichever dialog is open, or opens the pause dialog when none is.
    if (getRoot().findActor(MODAL_KEY) != null) {
      hideExitModal();
    } else {
      showExitModal();
    }
  }

  private void helpPressed() {
    // Opens help only when no dialog is open, so dialogs are never stacked.
    if (getRoot().findActor(MODAL_KEY)==null){
      showHelpModal();
    }
  }

  @Override
  public boolean keyDown(int keyCode) {
    switch (keyCode) {
      case Keys.ESCAPE:
      case Keys.BACK:
        escapePressed();
        break;
      case Keys.H:
        helpPressed();
        break;
      case Keys.I:
        return isGamePaused();
    }

    return super.keyDown(keyCode);
  }

  /**
   * Releases the stage and the preview sound, then clears the singleton so a later getInstance
   * does not return a disposed stage.
   */
  public void dispose() {
    super.dispose();
    vfx.dispose();
    instance = null;
  }
}
