/*
 * Builds one explorable scene and handles the player's actions in it. The constructor registers
 * map scales and an exit, creates the kid, and then adds a parallax background, three groups of
 * props and a parallax foreground, in that draw order. Saved GameProgress events decide, at build
 * time, which doors are open and which objects are already gone; the hit and use handlers save
 * those same events when the player changes the scene live. Clicks arrive through eventHit and
 * eventUse and are routed by actor name. Most handlers set the pointer state to HIDDEN, play a kid
 * animation whose named markers ("interaction", "pick-on", "pick-off", "complete") drive the
 * visual and backpack changes, and re-enable the pointer at "complete". Dialogue lines can call
 * this stage's public no-argument methods by name, and act checks every frame whether Newton
 * should confront the player.
 */
package com.tordevia.stranger.stages.newton;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.newton.NewtonYardActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class FrontyardStage extends NewtonStage {

  /**
   * These names are what eventHit and eventUse compare against actor.getName(), so an actor's name
   * decides which handler runs, and renaming an actor at runtime reroutes its clicks.
   */
  private static final String BUCKETS_KEY = "buckets";
  private static final String BUSHES_KEY = "bushes";
  private static final String CLOCKS_KEY = "clocks";
  private static final String FLAMINGO_KEY = "flamingo";
  private static final String GEARZONE_KEY = "gearzone";
  private static final String GEAR_KEY = "gear";
  private static final String TELESCOPE_KEY = "telescope";
  private static final String TONGS_KEY = "tongs";
  private static final String TOOLBOX_KEY = "toolbox";
  private static final String TOOLBOX_OPEN_KEY = "toolbox_open";
  private static final String WATERWELL_KEY = "waterwell";
  private static final String WHIRLIGIG_DOOR_CLOSED_KEY = "whirligig_doorclosed";
  private static final String WHIRLIGIG_DOOR_OPEN_KEY = "whirligig_dooropen";
  private static final String WHIRLIGIG_KEY = "whirligig";

  public Image imgTongs;
  private Image imgToolbox;
  private Image imgToolboxOpen;

  /**
   * Removed from the scene at build time once hideon_yard is saved, and re-parented into the
   * background group by hitBushes.
   */
  public NewtonYardActor mNewtonActor;

  /**
   * Kept as a field because its animation changes from "stuck" to "rotate-1" once the gear is
   * picked, both when the scene is rebuilt and live in hitGear.
   */
  public SpineActor whirligigSpine1;

  /**
   * Flag true if Newton is on Camera.
   */
  private boolean isNewtonOnCamera = false;

  public FrontyardStage() {
    super("newton.frontyard",
        "maps/map_newton_frontyard.png",
        "maps/map_newton_frontyard_shadow.png",
        "maps/map_newton_frontyard_exits.png");

    mMapScales.put(120f, 0.70f);
    mMapScales.put(50f, 0.55f);
    mMapScales.put(0f, 0.55f);

    // Only the red zone is registered; eventExitZone handles it by fading to "newton.treeyard".
    mExitData.put(ColorZone.RED, new ZoneData("stage.treeyard", new Vector2(2800f, 500f), "walk_right"));

    // The kid must exist before createElements, because createOrderElements adds mKidActor to its
    // group. createBackground must run before createOvers, because createOvers reads the stage
    // width that createBackground sets.
    createKelvin(2800f, 500f);
    createBackground();
    createElements();
    createOvers();

    createTalkCallbacks();
  }

  private void createBackground() {
    // Group.
    Group group = new Group();
    group.setName("background");
    group.setTouchable(Touchable.disabled);

    // On mobile every background image is drawn at double its region size; for example, a
    // 1024-wide region becomes 2048 wide.
    float scale = 1;
    if (Tools.isMobile()) scale = 2;

    // BACK: 1
    float PARALLAX = .5f;
    // The back layer starts left of the origin by half the stage width times the parallax factor,
    // plus 50. For a 1920-wide stage this gives -1920 * 0.5 / 2 + 50 = -430.
    float initialX = -getWidth() * PARALLAX / 2 + 50;
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_frontyard_back_1.atlas");
    ParallaxImage image = new ParallaxImage(atlas.findRegion("bkg_frontyard-back-1"), .5f, 1);
    image.setSize(image.getWidth() * scale, image.getHeight() * scale);
    image.setPosition(initialX, 150);
    group.addActor(image);

    // BACK: 2
    atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_frontyard_back_2.atlas");
    ParallaxImage image2 = new ParallaxImage(atlas.findRegion("bkg_frontyard-back-2"), .5f, 1);
    image2.setSize(image2.getWidth() * scale, image2.getHeight() * scale);
    // The second back piece starts at the first piece's right edge and shares its y, so the two
    // pieces form one continuous strip.
    image2.setPosition(image.getRight(), image.getY());
    group.addActor(image2);

    // FRONT: 1
    atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_frontyard_1.atlas");
    Image frontImage = new Image(atlas.findRegion("bkg_frontyard-1"));
    frontImage.setSize(frontImage.getWidth() * scale, frontImage.getHeight() * scale);
    group.addActor(frontImage);

    // FRONT: 2
    atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_frontyard_2.atlas");
    Image frontImage2 = new Image(atlas.findRegion("bkg_frontyard-2"));
    frontImage2.setSize(frontImage2.getWidth() * scale, frontImage2.getHeight() * scale);
    frontImage2.setPosition(frontImage.getRight(), 0);
    group.addActor(frontImage2);

    // The scrollable world ends at the right edge of the second front piece. createOvers uses this
    // value to place the right foreground piece.
    setStageWidth(frontImage2.getRight());

    // Added before every other group, so it is drawn behind all props and characters.
    addActor(group);
  }

  private void createBackElements() {
    // Atlas.
    TextureAtlas gearAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/frontyard_elements.atlas");
    TextureAtlas whirligigAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/whirligig.atlas");

    // Group.
    Group group = new Group();
    // Named so that hitToolboxOpen and addPlumb can look it up and add temporary images to it.
    group.setName("backgroup");

    // Whirligig renders.
    whirligigSpine1 = new SpineActor("spine/newton/whirligig-1.skel", "stuck", 1, true, whirligigAtlas);
    whirligigSpine1.setPosition(937, 895);
    group.addActor(whirligigSpine1);
    SpineActor whirligigSpine2 = new SpineActor("spine/newton/whirligig-2.skel", "rotate-2", 1, true, whirligigAtlas);
    whirligigSpine2.setPosition(765, 950);
    group.addActor(whirligigSpine2);
    // Only spines 2 and 3 are queued for disposal here; createElements queues whirligigSpine1
    // together with mNewtonActor.
    mDisposeList.add(whirligigSpine2);
    SpineActor whirligigSpine3 = new SpineActor("spine/newton/whirligig-3.skel", "rotate-3", 1, true, whirligigAtlas);
    whirligigSpine3.setPosition(627, 926);
    group.addActor(whirligigSpine3);
    mDisposeList.add(whirligigSpine3);

    // Gear.
    AtlasRegion region = gearAtlas.findRegion("frontyard_gear");
    Image image = new Image(region);
    image.setName(GEAR_KEY);
    // Each prop is placed at its atlas region's offset, so its position in the scene comes from
    // the packed atlas and not from numbers in code.
    image.setPosition(region.offsetX, region.offsetY);
    image.setTouchable(Touchable.disabled);
    group.addActor(image);

    // Whirligig close door.
    region = gearAtlas.findRegion("frontyard_whirligig_doorclosed");
    image = new Image(region);
    image.setName(WHIRLIGIG_DOOR_CLOSED_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setTouchable(Touchable.disabled);
    group.addActor(image);

    // Whirligig open door.
    region = gearAtlas.findRegion("frontyard_whirligig_dooropen");
    image = new Image(region);
    image.setName(WHIRLIGIG_DOOR_OPEN_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setVisible(false);
    image.setTouchable(Touchable.disabled);
    group.addActor(image);

    // Whirligig area.
    UserData userData = new UserData();
    userData.addHitDestiny("hit", new Vector2(1023, 560));
    userData.hotspotOffset.set(-20, -15);

    region = gearAtlas.findRegion("frontyard_whirligig_area");
    image = new Image(region);
    image.setName(WHIRLIGIG_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    // The area is drawn fully transparent but stays touchable, so it acts only as a click region
    // that carries its UserData.
    image.setColor(Color.CLEAR);
    image.setUserObject(userData);
    group.addActor(image);
    // Restores the opened state. The area takes the GEARZONE_KEY name, so eventHit now sends
    // clicks to hitGear instead of hitWhirligig, and the open door replaces the closed one. This
    // matches what hitWhirligig does live.
    if (GameProgress.findEvent("open_whirligig")) {
      image.setName(GEARZONE_KEY);
      group.findActor(WHIRLIGIG_DOOR_CLOSED_KEY).setVisible(false);
      group.findActor(WHIRLIGIG_DOOR_OPEN_KEY).setVisible(true);
    }
    // Restores the end state of hitGear: the area no longer takes touches, whirligig 1 spins, and
    // the gear image is taken out of the group.
    if (GameProgress.findEvent("pick_gear")) {
      image.setTouchable(Touchable.disabled);
      whirligigSpine1.setAnimation("rotate-1", true);
      group.findActor(GEAR_KEY).remove();
    }
    addActor(group);
  }

  /**
   * Builds the middle layer, which holds the kid actor alongside these props. Several props set
   * yZIndexOffset in their UserData, and useGearRustOnBuckets later pins one of them to z-index 0.
   */
  private void createOrderElements() {
    // Atlas.
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/frontyard_elements.atlas");

    // Group.
    Group group = new Group();

    // Telescope.
    UserData userData = new UserData();
    // The telescope gets two "hit" entries. The second carries the event name hideon_yard and a
    // different point, (2375, 510).
    userData.addHitDestiny("hit", new Vector2(2200, 550));
    userData.addHitDestiny("hit", "hideon_yard", new Vector2(2375, 510));

    AtlasRegion region = atlas.findRegion("frontyard_telescope");
    Image image = new Image(region);
    image.setName(TELESCOPE_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setUserObject(userData);
    group.addActor(image);

    // Newton on Yard.
    mNewtonActor = new NewtonYardActor();
    group.addActor(mNewtonActor);

    // Clocks.
    userData = new UserData();
    userData.yZIndexOffset = 40;
    userData.addHitDestiny("hit", new Vector2(2100, 400));

    region = atlas.findRegion("frontyard_clocks");
    image = new Image(region);
    image.setName(CLOCKS_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setUserObject(userData);
    group.addActor(image);

    // Buckets backset.
    userData = new UserData();
    // The bottom of the buckets only shows and takes no touches. useGearRustOnBuckets finds it by
    // the name "buckets_bottom" and changes its z-ordering.
    userData.yZIndexOffset = -150;

    region = atlas.findRegion("frontyard_buckets_bottom");
    image = new Image(region);
    image.setName("buckets_bottom");
    image.setPosition(region.offsetX, region.offsetY);
    image.setTouchable(Touchable.disabled);
    image.setUserObject(userData);
    group.addActor(image);

    // Buckets.
    userData = new UserData();
    userData.yZIndexOffset = 50;
    userData.addHitDestiny("hit", new Vector2(1120, 420));

    region = atlas.findRegion("frontyard_buckets");
    image = new Image(region);
    image.setName(BUCKETS_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setUserObject(userData);
    group.addActor(image);

    // Cistern.
    userData = new UserData();
    userData.yZIndexOffset = 50;
    userData.addHitDestiny("hit", new Vector2(1700, 325));
    userData.hotspotOffset.set(5, 0);

    region = atlas.findRegion("frontyard_cistern");
    image = new Image(region);
    image.setName(WATERWELL_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setUserObject(userData);
    group.addActor(image);

    // Plumb.
    userData = new UserData();
    userData.yZIndexOffset = -210;

    region = atlas.findRegion("frontyard_plumb");
    image = new Image(region);
    image.setName("plumb");
    image.setPosition(region.offsetX, region.offsetY);
    image.setTouchable(Touchable.disabled);
    image.setUserObject(userData);
    group.addActor(image);

    // Plumb cut.
    userData = new UserData();
    // Starts hidden; it takes the place of the plain plumb once pick_plumb is saved, either here
    // or in useScissorOnPlumb.
    userData.yZIndexOffset = -320;

    region = atlas.findRegion("frontyard_plumb_cut");
    image = new Image(region);
    image.setName("plumb_cut");
    image.setPosition(region.offsetX, region.offsetY);
    image.setTouchable(Touchable.disabled);
    image.setVisible(false);
    image.setUserObject(userData);
    group.addActor(image);

    // Kid.
    group.addActor(mKidActor);

    // Check events.
    if (GameProgress.findEvent("hideon_yard")) {
      // Once the player has hidden successfully (hideon_yard), Newton is left out of the yard.
      // checkNewton also stops firing for that event.
      mNewtonActor.remove();
    }
    if (GameProgress.findEvent("pick_plumb")) {
      // The plumb images are looked up by name rather than through the local variable, which by
      // now points at plumb_cut.
      image = (Image) group.findActor("plumb");
      image.setVisible(false);
      image = (Image) group.findActor("plumb_cut");
      image.setVisible(true);
    }

    addActor(group);
  }

  private void createFrontElements() {
    // Atlas.
    TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/frontyard_elements.atlas");

    // Group.
    Group group = new Group();
    // Added after the middle group, so the flamingo, bushes and tool table are drawn over the kid.
    group.setName("frontgroup");

    // Flamingo.
    UserData userData = new UserData();
    // As with the telescope, the second "hit" entry is tied to hideon_yard and uses a different
    // point.
    userData.addHitDestiny("hit", new Vector2(3100, 280));
    userData.addHitDestiny("hit", "hideon_yard", new Vector2(2825, 270));

    AtlasRegion region = atlas.findRegion("frontyard_flamingo");
    Image image = new Image(region);
    image.setName(FLAMINGO_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setUserObject(userData);
    group.addActor(image);

    // Bushes.
    userData = new UserData();
    userData.addHitDestiny("hit", new Vector2(2650, 115));
    userData.addHitDestiny("hit", "hideon_yard", new Vector2(2500, 200));

    region = atlas.findRegion("frontyard_bushes");
    image = new Image(region);
    image.setName(BUSHES_KEY);
    image.setPosition(region.offsetX, region.offsetY);
    image.setUserObject(userData);
    group.addActor(image);

    // Table tools.
    region = atlas.findRegion("frontyard_tooltable");
    // The tool table is scenery only and takes no touches.
    image = new Image(region);
    image.setPosition(region.offsetX, region.offsetY);
    image.setTouchable(Touchable.disabled);
    group.addActor(image);

    // Toolbox.
    userData = new UserData();
    userData.addHitDestiny("hit", new Vector2(950, 220));

    region = atlas.findRegion("frontyard_toolbox");
    imgToolbox = new Image(region);
    imgToolbox.setName(TOOLBOX_KEY);
    imgToolbox.setPosition(region.offsetX, region.offsetY);
    imgToolbox.setUserObject(userData);
    group.addActor(imgToolbox);

    // Toolbox open.
    userData = new UserData();
    userData.addHitDestiny("hit", new Vector2(970, 240));

    region = atlas.findRegion("frontyard_toolbox_open");
    imgToolboxOpen = new Image(region);
    imgToolboxOpen.setName(TOOLBOX_OPEN_KEY);
    imgToolboxOpen.setPosition(region.offsetX, region.offsetY);
    imgToolboxOpen.setVisible(false);
    imgToolboxOpen.setUserObject(userData);
    group.addActor(imgToolboxOpen);

    // Tweezers.
    region = atlas.findRegion("frontyard_tweezers");
    // Kept as a field so that the toolbox handlers can show and hide the tongs directly.
    imgTongs = new Image(region);
    imgTongs.setName(TONGS_KEY);
    imgTongs.setPosition(region.offsetX, region.offsetY);
    imgTongs.setVisible(false);
    imgTongs.setTouchable(Touchable.disabled);
    group.addActor(imgTongs);

    // Check events.
    if (GameProgress.findEvent("open_toolbox")) {
      imgToolbox.setVisible(false);
      imgToolboxOpen.setVisible(true);
      imgTongs.setVisible(true);
    }
    if (GameProgress.findEvent("pick_tongs")) {
      imgTongs.setVisible(false);
    }

    addActor(group);
  }

  private void createElements() {
    // This call order sets the draw order (back, middle, front). mNewtonActor and whirligigSpine1
    // only exist after these calls, so the dispose-list addition must follow them.
    createBackElements();
    createOrderElements();
    createFrontElements();

    // Dispose all.
    mDisposeList.addAll(mNewtonActor, whirligigSpine1);
  }

  /**
   * Builds the foreground overlay. The parallax factor of 2 differs from the background's 0.5, so
   * these pieces scroll at their own rate.
   */
  private void createOvers() {
    // Atlas.
    TextureAtlas gearAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/frontyard_elements.atlas");

    // OverLeft.
    float PARALLAX = 2;
    float initialX = getWidth() / 2 + 300;
    ParallaxImage image = new ParallaxImage(gearAtlas.findRegion("frontyard_overleft"), PARALLAX, 1);
    image.setPosition(initialX, 0);
    image.setTouchable(Touchable.disabled);

    // OverCenter.
    initialX = getWidth() / 2 + 2500;
    ParallaxImage image2 = new ParallaxImage(gearAtlas.findRegion("frontyard_overcenter"), PARALLAX, 1);
    image2.setPosition(initialX, 0);
    image2.setTouchable(Touchable.disabled);

    // OverRight.
    ParallaxImage image3 = new ParallaxImage(gearAtlas.findRegion("frontyard_overright"), PARALLAX, 1);
    // Places the right piece from the far end of the parallax range. With a stage width of 4000, a
    // screen width of 1920 and a 600-wide image, x = 4000 * 2 - 960 - 600 - 50 = 6390.
    image3.setPosition(getStageWidth() * PARALLAX - getWidth() / 2 - image3.getWidth() - 50, 0);
    image3.setTouchable(Touchable.disabled);

    // Add to group.
    Group group = new Group();
    group.addActor(image);
    group.addActor(image2);
    group.addActor(image3);

    addActor(group);
  }

  private void createTalkCallbacks() {
    // Runs for each dialogue line. A line that names an event makes this stage call its public
    // no-argument method of that name (for example endHideTelescope, newtonYelling or
    // goBackToTreeyard). Renaming those methods, or making them non-public, stops the dialogue
    // from reaching them; the ReflectionException is only printed.
    mTalkCallback = new Callback<Line>() {
      @Override
      public void onCallback(Line line) {
        if (line.eventName != null) {
          try {
            ClassReflection.getMethod(FrontyardStage.class, line.eventName).invoke(FrontyardStage.this);
          } catch (ReflectionException e) {
            e.printStackTrace();
          }
        }

        // Talking animation.
        if (line.talkTime != 0) {
          // A talkTime of 0 means no talking animation. Otherwise the actor string picks who
          // animates: Lise through the HUD, the other two through their actors.
          if ("kelvin".equals(line.actor)) {
            mKidActor.talk(line.talkTime, line.flip);

          } else if ("lise".equals(line.actor)) {
            HUDStage.getInstance().talkLise(line.talkTime);

          } else if ("newton".equals(line.actor)) {
            mNewtonActor.talk(line.talkTime);

          }
        }
      }
    };

    // Stops a speaker's animation only when the next line is missing or belongs to someone else.
    // For the sequence kelvin, kelvin, newton, the kid keeps talking after the first line and
    // stops after the second.
    mCancelTalkCallback = new Callback<PairLine>() {
      @Override
      public void onCallback(PairLine line) {
        if ("kelvin".equals(line.actualLine.actor)) {
          if (line.nextLine == null
              || (line.nextLine != null && !"kelvin".equals(line.nextLine.actor))) {
            mKidActor.stopTalk();
          }

        } else if ("lise".equals(line.actualLine.actor)) {
          if (line.nextLine == null
              || (line.nextLine != null && !"lise".equals(line.nextLine.actor))) {
            HUDStage.getInstance().stopTalkLise();
          }

        } else if ("newton".equals(line.actualLine.actor)) {
          if (line.nextLine == null
              || (line.nextLine != null && !"newton".equals(line.nextLine.actor))) {
            mNewtonActor.stopTalk();
          }
        }
      }
    };
  }

  /**
   * Runs the parent stage's update before the camera-based Newton check.
   */
  @Override
  public void act(float delta) {
    super.act(delta);

    checkNewton();
  }

  /**
   * Starts the theme and the ambience music at volume 0.5. Coming back from the treeyard resets
   * the confrontation, so that checkNewton can fire again.
   */
  @Override
  public void onShow(String fromStage, String toStage) {
    super.onShow(fromStage, toStage);

    AudioPlayer.getInstance().playMusic("mfx/newton/frontyard_theme", .5f);
    AudioPlayer.getInstance().playMusic("mfx/newton/amb_woods", AudioPlayer.MFXType.AMBIENCE,  .5f);

    // From back stage.
    if ("newton.treeyard".equals(fromStage)) {
      // Turns the kid at (2800, 500), the same point the kid is created at and the exit data uses.
      mKidActor.lookToSide(2800, 500, false);

      isNewtonOnCamera = false;
      mNewtonActor.reset();
    }
  }

  @Override
  public void onHide(String nextStage) {
    super.onHide(nextStage);

    // The theme is paused and the ambience is stopped.
    AudioPlayer.getInstance().pauseMusic("mfx/newton/frontyard_theme", .5f);
    AudioPlayer.getInstance().stopMusic("mfx/newton/amb_woods", .5f);
  }

  @Override
  public void eventExitZone(ColorZone zone) {
    super.eventExitZone(zone);

    // This is the only zone this stage acts on; any other zone is left to the parent's handling.
    if (zone == ColorZone.RED) {
      StageManager.getInstance().changeToStageFade("newton.treeyard");
    }
  }

  /**
   * A double tap on an exit behaves exactly like a single one.
   */
  @Override
  public void eventExitZoneDoubleTap(ColorZone zone) {
    eventExitZone(zone);
  }

  /**
   * Routing is by the actor's current name. The whirligig area is renamed at runtime, so one actor
   * first reaches hitWhirligig and then hitGear.
   */
  @Override
  public void eventHit(Actor actor) {
    super.eventHit(actor);

    if (BUCKETS_KEY.equals(actor.getName())) {
      hitBuckets();

    } else if (WHIRLIGIG_KEY.equals(actor.getName())) {
      hitWhirligig(actor);

    } else if (GEARZONE_KEY.equals(actor.getName())) {
      hitGear(actor);

    } else if (TOOLBOX_KEY.equals(actor.getName())) {
      hitToolbox();

    } else if (TOOLBOX_OPEN_KEY.equals(actor.getName())) {
      hitToolboxOpen();

    } else if (WATERWELL_KEY.equals(actor.getName())) {
      hitWaterwell();

    } else if (CLOCKS_KEY.equals(actor.getName())) {
      hitClocks();

    } else if (TELESCOPE_KEY.equals(actor.getName())) {
      hitTelescope();

    } else if (BUSHES_KEY.equals(actor.getName())) {
      hitBushes();

    } else if (FLAMINGO_KEY.equals(actor.getName())) {
      hitFlamingo();

    }
  }

  @Override
  public void eventUse(Actor item, Actor target) {
    super.eventUse(item, target);

    // Each branch needs both a specific target name and a specific item name. Pairs that match
    // none of them go to stageEventUse.
    if (BUCKETS_KEY.equals(target.getName())
        && "gear-rust".equals(item.getName())) {
      useGearRustOnBuckets();

    } else if (WATERWELL_KEY.equals(target.getName())
        && "scissor".equals(item.getName())) {
      useScissorOnPlumb();

    } else if (BUCKETS_KEY.equals(target.getName())
        && GEAR_KEY.equals(item.getName())) {
      startTalking("use.cleargear.buckets");

    } else if (WATERWELL_KEY.equals(target.getName())
        && "disc-magnet".equals(item.getName())) {
      startTalking("use.magnetizeddisc.plumbbob");

    } else {
      stageEventUse(item, target);

    }
  }

  /**
   * Runs every frame until hideon_yard is saved. It triggers once the camera's left edge is below
   * 1000; for example, a camera at x = 1900 with a 1920-wide viewport has its left edge at 940,
   * which triggers it. The flag keeps it to one trigger until onShow from the treeyard clears the
   * flag.
   */
  private void checkNewton() {
    // Check Newton when is finded.
    if (!GameProgress.findEvent("hideon_yard")) {
      Camera camera = getCamera();

      if (camera.position.x - camera.viewportWidth / 2f < 1000f
          && !isNewtonOnCamera) {
        // Create action.
        isNewtonOnCamera = true;
        // Hides the pointer, cancels any pending hit and stops the kid's walk, so the
        // confrontation is not interrupted.
        mPointerState = PointerState.HIDDEN;
        cancelHit();
        mKidActor.cancelWalk();
        mNewtonActor.confontedYou(500f, -100, 1.5f, new Runnable() {
          @Override
          public void run() {
            startTalking("newton.confronted");
          }
        });
      }
    }
  }

  // HIT.
  private void hitBuckets() {
    startTalking("hit.buckets");
  }

  private void hitWhirligig(Actor actor) {
    mPointerState = PointerState.HIDDEN;
    // Renames the area at once, so a second click goes to hitGear even before the animation ends.
    // The open_whirligig event is only saved at "complete".
    actor.setName(GEARZONE_KEY);

    mKidActor.setSideAnimation("touch", false, new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("interaction".equals(value)) {
          // Open the door.
          AudioPlayer.getInstance().playSound("sfx/newton/door_open_1");
          // The door images are swapped at the animation's "interaction" marker, not when the
          // click arrives.
          getRoot().findActor(WHIRLIGIG_DOOR_CLOSED_KEY).setVisible(false);
          getRoot().findActor(WHIRLIGIG_DOOR_OPEN_KEY).setVisible(true);

        } else if ("complete".equals(value)) {
          GameProgress.saveEvent("open_whirligig");
          mPointerState = PointerState.ENABLED;
        }
      }
    });
  }

  private void hitGear(Actor actor) {
    // Prepare.
    mPointerState = PointerState.HIDDEN;
    // Disables the area so that the gear cannot be picked twice. The gear image is removed after a
    // 0.5 second delay, and the kid plays a pick-up holding an empty Image.
    actor.setTouchable(Touchable.disabled);

    // Remove gear.
    getRoot().findActor(GEAR_KEY).addAction(Actions.delay(.5f, Actions.removeActor()));

    // Pick gear.
    mKidActor.pickingUp(new Image(), false, new Callback<Void>() {
      @Override
      public void onCallback(Void value) {
        // Spin whirligig.
        whirligigSpine1.setAnimation("rotate-1", true);

        // Adds the rusty item, "gear-rust". eventUse turns it into the plain "gear" through
        // useGearRustOnBuckets.
        Backpack.getInstance().add("gear-rust");
        GameProgress.saveEvent("pick_gear");

        mPointerState = PointerState.ENABLED;
      }
    });
  }

  private void hitToolbox() {
    mPointerState = PointerState.HIDDEN;

    mKidActor.setSideAnimation("touch-mid", false, new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("interaction".equals(value)) {
          // At "interaction" the closed box is swapped for the open one and the tongs appear.
          // open_toolbox is saved only at "complete".
          AudioPlayer.getInstance().playSound("sfx/newton/door_open_2");
          getRoot().findActor(TOOLBOX_KEY).setVisible(false);
          getRoot().findActor(TOOLBOX_OPEN_KEY).setVisible(true);
          getRoot().findActor(TONGS_KEY).setVisible(true);

        } else if ("complete".equals(value)) {
          GameProgress.saveEvent("open_toolbox");
          mPointerState = PointerState.ENABLED;
        }
      }
    });
  }

  /**
   * Once the tongs are in the backpack, clicking the open box only plays dialogue. Otherwise a
   * separate full tweezers image is added to backgroup and given to the kid at the "pick-on"
   * marker, with offset (0, -15).
   */
  private void hitToolboxOpen() {
    if (GameProgress.findEvent("pick_tongs")) {
      // Can't pick tongs.
      startTalking("hit.toolbox.empty");

    } else {
      // Picking up tongs.
      mPointerState = PointerState.HIDDEN;

      // Tweezers image.
      TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/frontyard_elements.atlas");
      // Uses the full tweezers region, a different region from the imgTongs picture that is hidden
      // at "pick-on".
      final AtlasRegion region = atlas.findRegion("frontyard_tweezers_full");
      final Image tweezers = new Image(region);
      tweezers.setPosition(region.offsetX, region.offsetY);
      ((Group) getRoot().findActor("backgroup")).addActor(tweezers);

      // Picking up.
      mKidActor.setSideAnimation("picking-up-mid-2", false, new Callback<String>() {
        @Override
        public void onCallback(String value) {
          if ("pick-on".equals(value)) {
            // Remove tweezers.
            imgTongs.setVisible(false);
            // Add tweezers on hand.
            mKidActor.setPicking(tweezers, new Vector2(0, -15), "objects");

          } else if ("pick-off".equals(value)) {
            // At "pick-off" the held image is released, the tongs go into the backpack and
            // pick_tongs is saved, so a rebuild hides imgTongs.
            mKidActor.removePicking();
            Backpack.getInstance().add("tongs");
            GameProgress.saveEvent("pick_tongs");

          } else if ("complete".equals(value)) {
            mPointerState = PointerState.ENABLED;
          }
        }
      });
    }
  }

  /**
   * The line spoken depends only on whether the plumb has already been taken.
   */
  private void hitWaterwell() {
    if (!GameProgress.findEvent("pick_plumb")) {
      startTalking("hit.waterwell");

    } else {
      startTalking("hit.waterwell.afterplumb");

    }
  }

  private void hitClocks() {
    startTalking("hit.clocks");
  }

  /**
   * Before hideon_yard, hiding behind the telescope fails: the kid plays hide part 1 and then
   * loops part 2, and Newton finds him at (1810, 450). Dialogue then calls endHideTelescope to
   * play part 3.
   */
  private void hitTelescope() {
    if (GameProgress.findEvent("hideon_yard")) {
      startTalking("hit.telescope");

    } else {
      // The pointer is not re-enabled in this method.
      mPointerState = PointerState.HIDDEN;
      mKidActor.setSideAnimation("hide-telescope-1", false, null);
      mKidActor.addSideAnimation("hide-telescope-2", true, 0);

      mNewtonActor.findsYou(1810, 450, 2, new Runnable() {
        @Override
        public void run() {
          startTalking("newton.hide.telescope");
        }
      });
    }
  }

  /**
   * Called by name from dialogue through the talk callback, so it must stay public and take no
   * arguments.
   */
  public void endHideTelescope() {
    mKidActor.setSideAnimation("hide-telescope-3", false, null);
  }

  /**
   * The flamingo hide also fails. The kid's animation pauses for 5 seconds through hideOn, while
   * Newton finds him at (2500, 375).
   */
  private void hitFlamingo() {
    if (GameProgress.findEvent("hideon_yard")) {
      startTalking("hit.flamingo");

    } else {
      mPointerState = PointerState.HIDDEN;
      hideOn("hide-flamingo", 5);

      mNewtonActor.findsYou(2500, 375, 3, new Runnable() {
        @Override
        public void run() {
          startTalking("newton.hide.flamingo");
        }
      });
    }
  }

  /**
   * The bushes are the hiding place that works. Newton leaves through goOut, whose first Runnable
   * moves him into the background group and starts dialogue, and whose second re-enables the
   * pointer.
   */
  private void hitBushes() {
    if (GameProgress.findEvent("hideon_yard")) {
      startTalking("hit.bushes");

    } else {
      mPointerState = PointerState.HIDDEN;

      hideOn("hide-bushes", 5);

      mNewtonActor.goOut(new Runnable() {
        @Override
        public void run() {
          // Add Newton to back group.
          Group group = (Group) getRoot().findActor("background");
          // Adding Newton to the background group takes him out of the middle group, so he is
          // drawn behind the props. setZIndex(2) then puts him at index 2 among the background
          // images.
          group.addActor(mNewtonActor);
          mNewtonActor.setZIndex(2);

          startTalking("end.hide.bushes");
        }
      }, new Runnable() {
        @Override
        public void run() {mPointerState = PointerState.ENABLED;}
      });

      // Saved at once, not in a callback, so checkNewton stops right away and later clicks on the
      // telescope, flamingo or bushes only play dialogue.
      GameProgress.saveEvent("hideon_yard");
    }
  }

  /**
   * Plays a hiding animation that freezes at its "pause" marker for pauseTime seconds. For
   * example, 5 keeps the kid still for 5 seconds before the animation resumes. It does not touch
   * the pointer state.
   */
  private void hideOn(final String animName, final float pauseTime) {
    mKidActor.setSideAnimation(animName, false, new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("pause".equals(value)) {
          mKidActor.setPause(true);
          // The delay is an action on this stage, not on the kid, so it resumes the kid when the
          // pause time has passed.
          addAction(Actions
              .delay(pauseTime, Actions.run(new Runnable() {
                @Override
                public void run() {
                  mKidActor.setPause(false);
                }
              })));
        }
      }
    });
  }

  // EVENT USE.
  private void useGearRustOnBuckets() {
    // Swaps "gear-rust" for "gear" through an animation. The rusty gear leaves the backpack before
    // the animation starts, and the clean gear is added only at "complete".
    mPointerState = PointerState.HIDDEN;

    // Add gear under bucket.
    final Image bottom = (Image) getRoot().findActor("buckets_bottom");
    final UserData userData = (UserData) bottom.getUserObject();
    // Pins the bucket bottom to z-index 0 and turns off its automatic z updates for the length of
    // the animation. Both are restored at "complete".
    userData.updateZIndex = false;
    bottom.setZIndex(0);

    Backpack.getInstance().remove("gear-rust");

    // Kid action.
    mKidActor.setSideAnimation("gear-bucket", false, new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("sound-gear".equals(value)) {
          startTalking("use.rustygear.buckets");
          AudioPlayer.getInstance().playSound("sfx/newton/water_pouring");

        } else if ("complete".equals(value)) {
          Backpack.getInstance().add("gear");
          // Saves the event under the name "use_gear_on_oil"; no other method in this stage checks
          // this event.
          GameProgress.saveEvent("use_gear_on_oil");
          // Change Z-Index.
          userData.updateZIndex = true;
          mPointerState = PointerState.ENABLED;
        }
      }
    });
  }

  /**
   * Creates a fresh, untouchable plumb object in backgroup and returns it, so the caller can hand
   * it to the kid. Each call adds a new image.
   */
  public Actor addPlumb() {
    TextureAtlas gearAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/frontyard_elements.atlas");
    Image image = new Image(gearAtlas.findRegion("frontyard_plumb_obj"));
    image.setTouchable(Touchable.disabled);
    ((Group) getRoot().findActor("backgroup")).addActor(image);

    return image;
  }

  /**
   * At "pick-on" the hanging plumb is swapped for the cut one, and a new plumb object goes into
   * the kid's hand at offset (-30, 0).
   */
  private void useScissorOnPlumb() {
    mPointerState = PointerState.HIDDEN;

    mKidActor.setSideAnimation("scissors-plumb", false, new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("pick-on".equals(value)) {
          AudioPlayer.getInstance().playSound("sfx/newton/scissors");
          getRoot().findActor("plumb").setVisible(false);
          getRoot().findActor("plumb_cut").setVisible(true);
          mKidActor.setPicking(addPlumb(), new Vector2(-30, 0), "hand");

        } else if ("pick-off".equals(value)) {
          mKidActor.removePicking();
          // At "pick-off" the scissors are swapped for the plumb in the backpack, and pick_plumb
          // is saved so a rebuild shows the cut plumb.
          Backpack.getInstance().remove("scissor");
          Backpack.getInstance().add("plumb");
          GameProgress.saveEvent("pick_plumb");

        } else if ("complete".equals(value)) {
          mPointerState = PointerState.ENABLED;
        }
      }
    });
  }

  // NEWTON.
  public void newtonYelling() {
    // Called from dialogue. When Newton's yelling animation completes, the player is sent back to
    // the treeyard.
    mNewtonActor.yelling(new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("complete".equals(value)) {
          goBackToTreeyard();
        }
      }
    });
  }

  /**
   * Also called from dialogue. It plays the flamingo hide without the timed pause that hideOn
   * adds, and re-enables the pointer at "complete".
   */
  public void makeFlamingo() {
    mPointerState = PointerState.HIDDEN;

    mKidActor.setSideAnimation("hide-flamingo", false, new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("complete".equals(value)) {
          mPointerState = PointerState.ENABLED;
        }
      }
    });
  }

  /**
   * Called from dialogue and by newtonYelling.
   */
  public void goBackToTreeyard() {
    // Clears newton_alert before the fade starts.
    GameProgress.removeEvent("newton_alert");

    // The stage change and the pointer re-enable happen only in the fade callback, after the 0.5
    // second fade.
    HUDStage.getInstance().makeFadeScreen(.5f, new Callback<Void>() {
      @Override
      public void onCallback(Void value) {
        postChangeToStage("newton.treeyard");
        mPointerState = PointerState.ENABLED;
      }
    });
  }

  /**
   * Called from dialogue. Once the kid's bracer animation completes, Lise appears on the HUD at
   * (1000, 850) and the bushes conversation starts.
   */
  public void showBushesCommunication() {
    mPointerState = PointerState.HIDDEN;

    mKidActor.talkOnBracer(new Callback<String>() {
      @Override
      public void onCallback(String value) {
        if ("complete".equals(value)) {
          HUDStage.getInstance().turnOnLise(1000, 850);
          startTalking("kelvin.lise.bushes");
          mPointerState = PointerState.ENABLED;
        }
      }
    });
  }
}
