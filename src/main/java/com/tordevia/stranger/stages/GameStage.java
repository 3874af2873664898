/*
 * Base scene2d stage for a point-and-click scene. It loads a walkable map, a shadow map and an
 * optional exit map from pixmaps, and walks the player character along A* paths when the player
 * taps. Touch handling only records what is pending: an actor to hit, an actor to use an item on,
 * or an exit zone. Each act() frame then updates the camera, zones and draw order, and fires the
 * matching overridable event once the character reaches its path end. Dialogs show one line at a
 * time, each line chaining the next. A tap first dismisses the current line or option list before
 * any walking happens. The static pointer state is shared by every stage and gates touches, keys
 * and the cursor.
 */
package com.tordevia.stranger.stages;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.camera.CameraData;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Dialog;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.OptionDialog;
import com.tordevia.stranger.model.OptionLine;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.PixelsMap;
import com.tordevia.stranger.model.PositionData;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.CharacterActor;
import com.tordevia.stranger.ui.KelvinActor;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.pathfinding.AStarPathFinder;
import com.tordevia.stranger.pathfinding.Path;
import com.tordevia.stranger.pathfinding.PathFinder;
import com.tordevia.stranger.screens.LoadingScreen;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.DialogsManager;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

public abstract class GameStage extends Stage {

    /**
     * Zones are read from map pixels by getColorZone, which maps a pixel to one of these six
     * colors or to null.
     */
    public enum ColorZone {

        RED,
        GREEN,
        BLUE,
        MAGENTA,
        CYAN,
        YELLOW

    }

    /**
     * Name given to the character actor, so hit tests and touch feeds can recognize it.
     */
    public static final String KELVIN_KEY = "kid";
    protected static final String BACKGROUP_KEY = "backgroup";
    protected static final String BACKGROUND_KEY = "background";
    protected static final String ZGROUP_KEY = "zgroup";
    protected static final String FRONTGROUP_KEY = "frontgroup";
    /**
     * Names given to hotspot and touch-feed actors, so findActor can detect whether they are
     * present and remove them.
     */
    private static final String HOTSPOT_KEY = "hotspot";
    private static final String TOUCHFEED_KEY = "touchfeed";
    /**
     * Static, so every GameStage instance shares it. HIDDEN hides the cursor, stops new presses
     * and taps, and blocks the SPACE/ENTER skip.
     */
    public static PointerState mPointerState = PointerState.ENABLED;
    /**
     * When false, savePosition writes nothing. endChapter clears it before leaving the chapter.
     */
    public boolean saveStage = true;
    /**
     * Read by onHide to decide whether the character's current walk is cancelled when the stage is
     * left.
     */
    public boolean onHideCancelWalk = true;
    public boolean disposable = true;

    public String mStageKey;
    /**
     * mExitZone is the exit color the character was last sent to and is consumed by
     * updateExitZone. mCurrentZone and mPrevZone hold the paths-map zone under the character, so
     * eventZone fires only on a change.
     */
    protected ColorZone mExitZone, mCurrentZone, mPrevZone;
    /**
     * Right edge used to clamp the camera in updateCamera. Scenes wider than the viewport set it
     * with setStageWidth.
     */
    private float mStageWidth = getWidth();

    /**
     * mExitsMap refers to the same object as mPathsMap unless the four-argument constructor loads
     * a separate exit map.
     */
    private PixelsMap mPathsMap, mShadowsMap, mExitsMap;
    /**
     * Built once in the three-argument constructor, over the map mExitsMap refers to at that
     * moment.
     */
    private PathFinder mPathFinder;

    /**
     * When true, the option group is re-added after the dialog started from an option has run out
     * of lines.
     */
    private boolean mOptionLoop;
    private Group mOptionGroup;

    // Handle a events when walk
    private Actor mHitActor, mItemActor, mUseActor;
    /**
     * Label of the line on screen. It counts as shown only while it still has a parent.
     */
    private Label mActualLine;
    /**
     * Working copy whose mLines queue is consumed front to back by addLine and cancelLine.
     */
    public Dialog mActualDialog = new Dialog();
    /**
     * Millisecond timestamps. A zero mTouchDownTime means no press is pending.
     */
    private long mDoubleClickTime, mTouchDownTime;

    /**
     * True: the camera follows the character. False: it stays at cameraData.
     */
    private boolean mChaseCamera = true;

    /**
     * Only exposed through getMapScales here, for use by other classes.
     */
    protected NavigableMap<Float, Float> mMapScales;
    /**
     * Per exit color: the walk target (hitDestiny) and the display name used in touch feeds.
     */
    protected HashMap<ColorZone, ZoneData> mExitData;
    protected KelvinActor mKidActor;
    /**
     * Fixed camera x, y and zoom, used whenever the camera is not chasing the character.
     */
    protected CameraData cameraData = new CameraData();
    /**
     * Advanced only from updateCamera, so its tweens run only while a character exists.
     */
    protected TweenManager mTweenManager = new TweenManager();
    /**
     * Everything in this list is disposed in dispose(). Hotspot animations add themselves here
     * once they finish.
     */
    protected Array<Disposable> mDisposeList = new Array<>();

    /**
     * mCancelTalkCallback gets the dismissed line and the next line when a line is cancelled.
     * mTalkCallback gets each line from the label's first callback.
     */
    protected Callback<PairLine> mCancelTalkCallback;
    protected Callback<Line> mTalkCallback;

    /**
     * Per dialog prefix, the last index that startTalkingSeq used.
     */
    private HashMap<String, Integer> mHitCounter;

    /**
     * Build game stage
     *
     * @param groundFile object: map to walk
     * @param shadowFile object: shadows map
     */
    public GameStage(String key, String groundFile, String shadowFile) {
        // The world is at least baseline width by baseline height. It may grow in width up to
        // MAX_WIDTH, but the maximum height equals the baseline, so the visible height stays
        // fixed.
        super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));

        // Prepare map to use
        mStageKey = key;
        // Both maps are sampled per tile through toMapX/toMapY. The paths map also decides blocked
        // tiles and color zones.
        mPathsMap = new PixelsMap(AssetsHandler.getPixmap(groundFile));
        mShadowsMap = new PixelsMap(AssetsHandler.getPixmap(shadowFile));

        mExitsMap = mPathsMap;
        // 250 is passed as the finder's search limit. Paths are searched on this map for the
        // stage's whole life.
        mPathFinder = new AStarPathFinder(mExitsMap, 250, true);

        mMapScales = new TreeMap<>();

        mExitData = new HashMap<>();

        mHitCounter = new HashMap<>();
    }

    /**
     * Build game stage
     *
     * @param groundFile object: map to walk
     * @param shadowFile object: shadows map
     * @param exitFile   object: map to exits
     */
    public GameStage(String key, String groundFile, String shadowFile, String exitFile) {
        // Runs the three-argument constructor first, so the path finder already exists before the
        // exit map is swapped in.
        this(key, groundFile, shadowFile);
        // Only exit-zone lookups read this separate map. Walking still uses the map the finder was
        // built over.
        mExitsMap = new PixelsMap(AssetsHandler.getPixmap(exitFile));
    }

    /**
     * Create Kelvin object to use
     *
     * @param xPos kelvin x position
     * @param yPos kelvin y position
     */
    public void createKelvin(float xPos, float yPos) {
        // Built from the globally selected character and this stage's key. The given coordinates
        // apply unless a saved position replaces them.
        mKidActor = new KelvinActor(GameProgress.character, mStageKey);
        mKidActor.setName(KELVIN_KEY);
        mKidActor.setPosition(xPos, yPos);
        mKidActor.setTouchable(Touchable.disabled);
        // Queued so the stage's dispose() also disposes the character.
        mDisposeList.add(mKidActor);

        // Restore the saved position if it is walkable
        PositionData bean = GameProgress.loadPosition(mStageKey);
        // A saved position is used only when its tile is walkable. Otherwise the character stays
        // at xPos/yPos.
        if (bean != null) {
            PixelsMap map = getPathsMap();
            // Converting screen to map and back to screen snaps the saved point onto the tile
            // grid.
            int mapX = map.toMapX(bean.xPosition), mapY = map.toMapY(bean.yPosition);
            if (!map.blocked(null, mapX, mapY)) {
                mKidActor.setPosition(map.toScreenX(mapX), map.toScreenY(mapY));
                mKidActor.setSideAnimation("static", bean.flip, null);

            }
        }
    }

    public KelvinActor getKid() {
        return mKidActor;
    }

    /**
     * Input goes first to the modal stage, then the HUD, then this stage, so overlays consume
     * touches before the scene sees them. The position is then saved as the stage's entry point.
     */
    public void onShow(String stageKey1, String stageKey2) {
        Gdx.input.setInputProcessor(new InputMultiplexer(ModalStage.getInstance(), HUDStage.getInstance(), this));
        savePosition();
    }

    public void onHide(String nextStageKey) {
        if (mKidActor != null && onHideCancelWalk) {
            mKidActor.cancelWalk();
        }
        // Clearing the previous zone makes the first act() after returning fire eventZone again
        // for any non-null zone.
        mPrevZone = null;
        clearTouchFeeds();
    }

    @Override
    public void act(float delta) {
        // Actors and actions advance first, so the checks below see this frame's positions.
        super.act(delta);

        // Check cursor display
        updateCursor();


        // Camera, zones, draw order and pending interactions all depend on the character, so
        // stages without one skip them.
        if (mKidActor != null) {
            // Update camera, actor events and more
            updateCamera();
            updateColorZone();
            updateExitZone();
            updateZIndex();
            updateHitArea();
            updateUseArea();

            // Show hotspots after a long press
            if (mTouchDownTime != 0L && System.currentTimeMillis() - mTouchDownTime > 1000) {
                showHotspots();
                mTouchDownTime = 0L;
            }
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Remember when the left button was pressed
        if (button == Input.Buttons.LEFT) {
            // Presses are recorded only while the pointer is enabled, so touchUp ignores taps that
            // began while it was hidden.
            if (mPointerState == PointerState.ENABLED) {
                mTouchDownTime = System.currentTimeMillis();
            }
        }
        return super.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Process to move the actor if not events
        if (button == Input.Buttons.LEFT) {
            // A non-zero time proves the press started on this stage and was not used up by the
            // long-press hotspot trigger.
            if (mPointerState == PointerState.ENABLED && mTouchDownTime != 0L) {
                mTouchDownTime = 0L;

                // Closed line or option. If closed don't kelvin walk
                // Else if we are not closed set color zone , click in some actor or in floor zone
                Vector3 touchPos = new Vector3(screenX, screenY, 0);
                // A tap while a line or option list is on screen only dismisses it. The character
                // does not move.
                if (cancelLineOrOption()) {
                    return true;
                } else {
                    // Converts the touch from screen pixels into stage coordinates, which every
                    // map and hit test below uses.
                    getViewport().unproject(touchPos);
                    // Must run before cancelHit, because it reads the mExitZone left by the
                    // previous tap and cancelHit clears it.
                    boolean existsZone = checkZoneDoubleTap(touchPos);

                    // Drops any pending hit, use or exit from the previous tap before the new
                    // target is chosen.
                    cancelHit();
                    addTouchFeed(touchPos);
                    if (existsZone) {
                        return true;
                    }

                    Vector2 hitDestiny = null;
                    // Topmost touchable actor under the tap. When there is none, the exit map is
                    // tried instead.
                    Actor hitActor = hit(touchPos.x, touchPos.y, true);
                    if (hitActor != null) {
                        Image item = HUDStage.getInstance().getItemSelected();
                        // No inventory item selected: a plain interaction, using the actor's "hit"
                        // walk target if it defines one.
                        if (item == null) {
                            mHitActor = hitActor;
                            hitDestiny = getHitDestiny(hitActor, "hit");

                        } else {
                            // Item selected: the target's "use" walk target is tried first, then
                            // "hit".
                            mUseActor = hitActor;
                            mItemActor = item;
                            boolean kelvinActor = KELVIN_KEY.equals(hitActor.getName());

                            if (!kelvinActor) {
                                hitDestiny = getHitDestiny(mUseActor, item.getName(), "use", "hit");
                            } else if (!hasKelvinPriority(item.getName())) {
                                // Disable the actor to detect the object behind
                                hitActor.setTouchable(Touchable.disabled);
                                // The character is made touchable again right after the probe, so
                                // later hit tests still find it.
                                Actor behindActor = hit(touchPos.x, touchPos.y, true);
                                hitActor.setTouchable(Touchable.enabled);
                                if (behindActor != null) {
                                    mUseActor = behindActor;
                                    hitDestiny = getHitDestiny(mUseActor, item.getName(), "use", "hit");
                                } else {
                                    // Nothing behind the character: the destination is its own
                                    // position, so moveKelvinTo finds the same tile and starts no
                                    // walk.
                                    hitDestiny = new Vector2(mKidActor.getX(), mKidActor.getY());
                                }
                            } else {
                                // The selected item has character priority, so the item is used on
                                // the character where it stands.
                                hitDestiny = new Vector2(mKidActor.getX(), mKidActor.getY());
                            }
                        }

                    } else {
                        // Read from the exit map, not the paths map. A color with no entry in
                        // mExitData still clears any walk target.
                        mExitZone = getColorZone(mExitsMap, touchPos.x, touchPos.y);
                        if (mExitZone != null) {
                            if (mExitData.containsKey(mExitZone)) {
                                hitDestiny = mExitData.get(mExitZone).hitDestiny;
                                // Stamped only for known exits, so checkZoneDoubleTap on the next
                                // tap can match this exit.
                                mDoubleClickTime = System.currentTimeMillis();
                                if (GameProgress.showDoubleClickNotiBar()) {
                                    HUDStage.getInstance().showNotiBar(HUDStage.NotiBarType.DOUBLE_CLICK);
                                }
                            }
                        }
                    }

                    // Walk to the event destination if there is one, otherwise to the touched point
                    if (hitDestiny != null) {
                        // The actor or exit destination replaces the tapped point. Without one,
                        // the character walks straight to where the player tapped.
                        touchPos.x = hitDestiny.x;
                        touchPos.y = hitDestiny.y;
                    }

                    moveKelvinTo(touchPos.x, touchPos.y);
                    // Any selected inventory item is cleared after each walk order.
                    HUDStage.getInstance().deselectItem(true);

                    return super.touchUp(screenX, screenY, pointer, button);
                }
            }
        }
        // Presses not recorded by touchDown (other buttons, disabled pointer, consumed by long
        // press) only reach the actors.
        return super.touchUp(screenX, screenY, pointer, button);
    }

    /**
     * Return if Kelvin has priority over the selected item
     *
     * @return TRUE if has priority, otherwise FALSE
     */
    public boolean hasKelvinPriority() {
        Image item = HUDStage.getInstance().getItemSelected();
        if (item != null) {
            return hasKelvinPriority(item.getName());
        }
        return false;
    }

    /**
     * Return if Kelvin has priority over the given item
     *
     * @return TRUE if has priority, otherwise FALSE
     */
    public boolean hasKelvinPriority(String itemName) {
        // For these items, tapping the character means using the item on the character. For other
        // items, the tap passes through to whatever lies behind the character.
        return "gumball".equals(itemName)
                || "mustache".equals(itemName)
                || "flyer".equals(itemName)
                || "hat".equals(itemName)
                || "costume".equals(itemName)
                || "peanut".equals(itemName)
                || "horn".equals(itemName)
                || "recipe".equals(itemName)
                || "plans-recipe".equals(itemName)
                || "recipe-certified".equals(itemName);
    }

    /**
     * Returns the map tile for a stage point. A blocked tile is replaced by the nearest free one
     * found by searchNeighbors. Returns null when no free tile exists within 25 rings. The result
     * is clamped to the map, e.g. x 104 on a 100-tile-wide map becomes 99.
     */
    private Vector2 getMapPoint(float positionX, float positionY) {
        int mapX = mPathsMap.toMapX(positionX);
        int mapY = mPathsMap.toMapY(positionY);
        // If the point is blocked, look for a free neighbor
        if (mPathsMap.blocked(null, mapX, mapY)) {
            Vector2 neighbors = searchNeighbors(mapX, mapY);
            if (neighbors == null) {
                return null;
            } else {
                mapX = (int) neighbors.x;
                mapY = (int) neighbors.y;
            }
        }
        return new Vector2(MathUtils.clamp(mapX, 0, mPathsMap.getWidthInTiles() - 1),
                MathUtils.clamp(mapY, 0, mPathsMap.getHeightInTiles() - 1));
    }

    public void moveKelvinTo(float positionX, float positionY) {
        moveKelvinTo(positionX, positionY, null);
    }

    /**
     * Origin and goal are both snapped to walkable tiles. If they are the same tile, the callback
     * runs at once and no walk starts. If no path is found, pending hit, use and exit targets are
     * dropped and the callback never runs.
     */
    public void moveKelvinTo(float positionX, float positionY, final Callback<Void> callback) {
        if (mKidActor != null) {
            Vector2 point = getMapPoint(mKidActor.getX(), mKidActor.getY());
            int originMapX = (int) point.x;
            int originMapY = (int) point.y;

            point = getMapPoint(positionX, positionY);
            if (point != null) {
                int goalMapX = (int) point.x;
                int goalMapY = (int) point.y;

                // Returning here avoids asking the path finder for a zero-length path.
                if (originMapX == goalMapX && originMapY == goalMapY) {
                    if (callback != null) callback.onCallback(null);
                    return;
                }

                Path path = mPathFinder.findPath(null, originMapX, originMapY, goalMapX, goalMapY);

                if (path == null) {
                    // Dropping the targets stops updateHitArea, updateUseArea and updateExitZone
                    // from firing for a place the character cannot reach.
                    cancelHit();
                } else {
                    mKidActor.followPath(path, callback);
                }
            }
        }
    }


    /**
     * Scans square rings of growing radius d, up to 25 tiles. For each ring it checks the top and
     * bottom rows first, then the left and right columns. The first free tile wins. Example at
     * (10,10): ring 1 checks (9,9),(9,11),(10,9),(10,11),(11,9),(11,11), then columns x=9 and x=11
     * for y 9 to 11.
     */
    private Vector2 searchNeighbors(int mapX, int mapY) {
        // Search growing squares around the point for a free tile
        for (int d = 1; d <= 25; d++) {
            int minX = mapX - d, maxX = mapX + d;
            int minY = mapY - d, maxY = mapY + d;

            // Row scans are limited to x from 0 to the map's last column.
            int endX = Math.min(maxX, mPathsMap.getWidthInTiles() - 1);
            for (int i = Math.max(minX, 0); i <= endX; i++) {
                if (!mPathsMap.blocked(null, i, minY)) {
                    return new Vector2(i, minY);
                } else if (!mPathsMap.blocked(null, i, maxY)) {
                    return new Vector2(i, maxY);
                }
            }

            // Column scans are limited to y from 0 to the map's last row.
            int endY = Math.min(mapY + d, mPathsMap.getHeightInTiles() - 1);
            for (int i = Math.max(mapY - d, 0); i <= endY; i++) {
                if (!mPathsMap.blocked(null, minX, i)) {
                    return new Vector2(minX, i);
                } else if (!mPathsMap.blocked(null, maxX, i)) {
                    return new Vector2(maxX, i);
                }
            }
        }
        return null;
    }

    /**
     * Setter for chaseCamera
     */
    public void chaseCamera(boolean value) {
        // When chasing stops, the camera's current position and zoom are snapshotted, so it stays
        // exactly where it is.
        mChaseCamera = value;
        if (!value) {
            OrthographicCamera camera = (OrthographicCamera) getCamera();
            cameraData.positionX = camera.position.x;
            cameraData.positionY = camera.position.y;
            cameraData.zoom = camera.zoom;
        }
    }

    /**
     * Method to update the cursor pointer
     */
    private void updateCursor() {
        // Runs every frame, so the cursor follows pointer-state changes made anywhere, including
        // dialog start and end.
        if (mPointerState == PointerState.HIDDEN) {
            CursorStage.getInstance().hide();
        } else {
            CursorStage.getInstance().show();
        }
    }

    private void updateCamera() {
        // The tween step is capped at 1/30 s, so one long frame cannot make tweens jump.
        mTweenManager.update(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));

        OrthographicCamera camera = (OrthographicCamera) getCamera();
        Vector2 limits = new Vector2(mStageWidth, Tools.BASELINE_HEIGHT);

        // Check if fix in position or chase Kelvin
        float desiredX, desiredY;
        if (mChaseCamera) {
            desiredX = mKidActor.getX();
            // While chasing, the desired y of 0 is raised by the clamp below to half the visible
            // height, which keeps the bottom of the view on the stage floor.
            desiredY = 0;
        } else {
            desiredX = cameraData.positionX;
            desiredY = cameraData.positionY;
            // Zoom is applied only in fixed mode. While chasing, whatever zoom the camera has is
            // kept.
            camera.zoom = cameraData.zoom;
        }

        // Update limits with scale
        float minXCamera = camera.zoom * (camera.viewportWidth / 2);
        float minYCamera = camera.zoom * (camera.viewportHeight / 2);

        // Update camera position
        desiredX = Math.min(limits.x - minXCamera, Math.max(desiredX, minXCamera));
        desiredY = Math.min(limits.y - minYCamera, Math.max(desiredY, minYCamera));

        // Apply camera new position
        camera.position.set(desiredX, desiredY, 0);
        camera.update();
    }

    /**
     * Keeps the character correctly layered against siblings it overlaps. It goes behind an actor
     * whose base, plus its optional offset, is lower on screen, and in front of one whose base is
     * higher. Example: a table at y 50 and the character at y 80 with a higher z-index moves the
     * character to the table's index, behind it.
     */
    private void updateZIndex() {
        Group group = mKidActor.getParent();
        if (group != null) {
            for (Actor actor : group.getChildren()) {
                if (actor != mKidActor) {
                    float yZIndexOffset = 0;
                    if (actor.getUserObject() instanceof UserData) {
                        UserData userData = (UserData) actor.getUserObject();
                        yZIndexOffset = userData.yZIndexOffset;
                        // Actors with updateZIndex off are compared by their plain y.
                        if (!userData.updateZIndex) {
                            yZIndexOffset = 0;
                        }
                    }

                    // Spine and character actors supply their own bounds. Other actors use their
                    // position and size.
                    Rectangle actorRect = actor instanceof SpineActor ?
                            ((SpineActor) actor).getBounds() :
                            actor instanceof CharacterActor ?
                                    ((CharacterActor) actor).getBounds() :
                                    new Rectangle(actor.getX(), actor.getY(),
                                            actor.getWidth(), actor.getHeight());

                    if (Intersector.overlaps(actorRect, mKidActor.getBounds())) {
                        if (actor.getY() + yZIndexOffset < mKidActor.getY()) {
                            if (actor.getZIndex() < mKidActor.getZIndex()) {
                                mKidActor.setZIndex(actor.getZIndex());
                            }
                        } else if (actor.getY() + yZIndexOffset > mKidActor.getY()) {
                            if (actor.getZIndex() > mKidActor.getZIndex()) {
                                mKidActor.setZIndex(actor.getZIndex() + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A pending hit fires exactly once, when the character reaches its path end. The character
     * first turns toward the actor: the flip argument is true when the actor's x is not less than
     * the character's.
     */
    private void updateHitArea() {
        if (mHitActor != null) {
            if (mKidActor.reachPathEnd()) {
                mKidActor.setSideAnimation("static", mHitActor.getX() >= mKidActor.getX(), null);
                eventHit(mHitActor);
                mHitActor = null;
            }
        }
    }

    /**
     * Same pattern as updateHitArea for item use. eventUse receives the HUD item image and the
     * target actor, and both references are then cleared.
     */
    private void updateUseArea() {
        if (mUseActor != null) {
            if (mKidActor.reachPathEnd()) {
                mKidActor.setSideAnimation("static", mUseActor.getX() >= mKidActor.getX(), null);
                eventUse(mItemActor, mUseActor);
                mUseActor = null;
                mItemActor = null;
            }
        }
    }

    /**
     * Looks up the zone on the paths map at the character's walkable tile. eventZone fires only on
     * a change, including leaving every zone, which reports null.
     */
    private void updateColorZone() {
        Vector2 point = getMapPoint(mKidActor.getX(), mKidActor.getY());
        mCurrentZone = getColorZone(mPathsMap, (int) point.x, (int) point.y);
        if (mCurrentZone != mPrevZone) {
            eventZone(mCurrentZone);
        }
        mPrevZone = mCurrentZone;
    }

    /**
     * Only exits with a walk target fire on arrival. mExitZone is cleared afterwards, so the exit
     * triggers once.
     */
    private void updateExitZone() {
        if (mExitZone != null) {
            ZoneData zoneData = mExitData.get(mExitZone);
            // Trigger the exit once Kelvin reaches the zone destination
            if (zoneData != null && zoneData.hitDestiny != null) {
                if (mKidActor.reachPathEnd()) {
                    eventExitZone(mExitZone);
                    mExitZone = null;
                }
            }
        }
    }

    /**
     * Get the color zone at the given screen position
     *
     * @return a zone color
     */
    private ColorZone getColorZone(PixelsMap map, float positionX, float positionY) {
        int mapX = map.toMapX(positionX);
        int mapY = map.toMapY(positionY);
        return getColorZone(map, mapX, mapY);
    }

    private ColorZone getColorZone(PixelsMap map, int mapX, int mapY) {
        int color = map.getPixel(mapX, mapY);
        return getColorZone(color);
    }

    /**
     * Each channel must be near full (above 0.9) or near empty (below 0.1). Only the six pure
     * primary or secondary mixes match. Example: 0xFF0000FF read as RGBA8888 gives r=1, g=0, b=0,
     * which is RED. Black, white, grey and blends return null.
     */
    private ColorZone getColorZone(int color) {
        Color c = new Color(color);
        if (c.r > 0.9f && c.g < 0.1f && c.b < 0.1f) {
            return ColorZone.RED;
        }
        if (c.r < 0.1f && c.g > 0.9f && c.b < 0.1f) {
            return ColorZone.GREEN;
        }
        if (c.r < 0.1f && c.g < 0.1f && c.b > 0.9f) {
            return ColorZone.BLUE;
        }
        if (c.r > 0.9f && c.g < 0.1f && c.b > 0.9f) {
            return ColorZone.MAGENTA;
        }
        if (c.r < 0.1f && c.g > 0.9f && c.b > 0.9f) {
            return ColorZone.CYAN;
        }
        if (c.r > 0.9f && c.g > 0.9f && c.b < 0.1f) {
            return ColorZone.YELLOW;
        }
        return null;
    }

    public PixelsMap getPathsMap() {
        return mPathsMap;
    }

    public PixelsMap getShadowsMap() {
        return mShadowsMap;
    }

    public PixelsMap getExitsMap() {
        return mExitsMap;
    }

    public NavigableMap<Float, Float> getMapScales() {
        return mMapScales;
    }

    /**
     * Null when the point is not on an exit color or no data is registered for that color.
     */
    public ZoneData getExitZone(float positionX, float positionY) {
        ColorZone zone = getColorZone(mExitsMap, positionX, positionY);
        return mExitData.get(zone);
    }

    /**
     * Get the right destination when event happens
     * <p>
     * If we no have information return null
     *
     * @param actor  the actor to interact
     * @param events destiny keys to try in order
     * @return position to walk
     */
    private Vector2 getHitDestiny(Actor actor, String... events) {
        // Check if exists keys
        if (actor.getUserObject() instanceof UserData) {
            UserData userData = (UserData) actor.getUserObject();
            for (String event : events) {
                Vector2 position = userData.getHitDestiny(event);
                if (position != null) {
                    return position;
                }
            }
        }
        return null;
    }

    /**
     * Method called when have to set a new stage width
     *
     * @param stageWidth new width value
     */
    public void setStageWidth(float stageWidth) {
        mStageWidth = stageWidth;
    }

    public float getStageWidth() {
        return mStageWidth;
    }

    /**
     * Function triggered when Kelvin reaches the destination of an exit zone
     *
     * @param colorZone exit area
     */
    public void eventExitZone(ColorZone colorZone) {
        HUDStage.getInstance().cleanFeedLabel();
    }

    /**
     * Called when a second tap hits the same pending exit within 500 ms. Empty by default.
     */
    public void eventExitZoneDoubleTap(ColorZone colorZone) {

    }

    /**
     * Function triggered when Kelvin enters another color zone
     *
     * @param colorZone current area
     */
    public void eventZone(ColorZone colorZone) {
        HUDStage.getInstance().cleanFeedLabel();
    }

    /**
     * Function triggered when the actor was hit
     *
     * @param actor actor to interact
     */
    public void eventHit(Actor actor) {
        HUDStage.getInstance().cleanFeedLabel();
    }

    /**
     * Function triggered when on actor was used
     *
     * @param item  actor
     * @param actor actor to interact
     */
    public void eventUse(Actor item, Actor actor) {
        HUDStage.getInstance().cleanFeedLabel();
    }

    /**
     * Function to find if was a double tap or single
     *
     * @param touchPos last position
     */
    private boolean checkZoneDoubleTap(Vector3 touchPos) {
        ColorZone color = getColorZone(mExitsMap, touchPos.x, touchPos.y);
        if (mExitZone != null && mExitZone == color && System.currentTimeMillis() - mDoubleClickTime < 500) {
            eventExitZoneDoubleTap(color);
            return true;
        }
        return false;
    }

    /**
     * Check if the actors names match the combination in any order
     *
     * @param actor1 the item actor
     * @param actor2 the use actor
     * @param key1   the first key name
     * @param key2   the second key name
     * @return TRUE if combination exists, otherwise FALSE
     */
    public boolean isValidCombination(Actor actor1, Actor actor2, String key1, String key2) {
        // Order-independent: ("key","door") matches either the key used on the door or the door
        // item used on the key.
        return key1.equals(actor1.getName()) && key2.equals(actor2.getName()) || key1.equals(actor2.getName()) && key2.equals(actor1.getName());
    }

    /**
     * Forgets every pending target, so nothing fires when the current walk ends. Also clears the
     * HUD feed label.
     */
    public void cancelHit() {
        mHitActor = null;
        mUseActor = null;
        mExitZone = null;
        HUDStage.getInstance().cleanFeedLabel();
    }

    /**
     * Mobile only. It shows a tap marker centred on the touch that fades over 0.75 s and then
     * removes itself. It also sets the feed label to describe the tap: "walk to" or "use item in"
     * for an actor, or the exit's name. As in touchUp, a tap on the character refers to the object
     * behind it unless the selected item has character priority.
     */
    private void addTouchFeed(Vector3 touchPos) {
        if (Tools.isMobile()) {
            LanguagesManager lang = LanguagesManager.getInstance();
            Image touchFeed = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/hud.atlas").findRegion("touch_feed"));
            touchFeed.setName(TOUCHFEED_KEY);
            touchFeed.addAction(Actions.sequence(Actions.fadeOut(0.75f), Actions.removeActor()));
            touchFeed.setPosition(touchPos.x - touchFeed.getWidth() / 2, touchPos.y - touchFeed.getHeight() / 2);
            touchFeed.setTouchable(Touchable.disabled);
            addActor(touchFeed);

            Actor actor = hit(touchPos.x, touchPos.y, true);
            if (actor != null && KELVIN_KEY.equals(actor.getName()) && !hasKelvinPriority()) {
                // Disable the actor to detect the object behind
                actor.setTouchable(Touchable.disabled);
                Actor finalActor = hit(touchPos.x, touchPos.y, true);
                actor.setTouchable(Touchable.enabled);
                if (finalActor != null) {
                    actor = finalActor;
                }
            }

            String hotspotName;
            if (actor != null) {
                Image item = HUDStage.getInstance().getItemSelected();
                hotspotName = lang.getString("cursor." + actor.getName());
                hotspotName = item == null ? lang.getString("walk_to", hotspotName) : lang.getString("use_in", lang.getString("inv." + item.getName()), hotspotName);
                HUDStage.getInstance().setFeedLabel(hotspotName);
            } else {
                ColorZone color = getColorZone(mExitsMap, touchPos.x, touchPos.y);
                ZoneData data = mExitData.get(color);
                if (data != null && data.name != null) {
                    HUDStage.getInstance().setFeedLabel(lang.getString("walk_to", data.name));
                }
            }

        }
    }

    private void clearTouchFeeds() {
        if (Tools.isMobile()) {
            boolean deleted;
            // findActor returns one match at a time, so the loop repeats until no touch-feed actor
            // is left.
            do {
                deleted = false;
                Group root = getRoot();
                Actor touchFeed = root.findActor(TOUCHFEED_KEY);
                if (touchFeed != null) {
                    deleted = true;
                    touchFeed.remove();
                }
            }
            while (deleted);
            HUDStage.getInstance().cleanFeedLabel();
        }
    }

    public void selectOptionLine(OptionLine optionLine) {
        // Ignored while a line is on screen. Otherwise it starts the chosen dialog and hides the
        // options. The loop flag decides whether addLine brings them back afterwards.
        if (!isLineShown()) {
            mOptionLoop = optionLine.loop;
            startTalking(optionLine.dialogKey);
            mOptionGroup.remove();
        }
    }

    /**
     * Builds the option list on the HUD. Options whose dialogKey is in skipOptions are removed.
     * The list is reversed so the first option sits highest: A, B, C become C at y 100, B at 175
     * and A at 250. Labels wider than the stage width minus 200 are cut with an ellipsis.
     */
    public void showOptionDialog(String dialogKey, String... skipOptions) {
        OptionDialog optionDialog = LanguagesManager.getInstance().getOptionDialog(dialogKey);
        Array<OptionLine> optionLines = new Array<>(optionDialog.mOptionLines);
        for (String skip : skipOptions) {
            for (OptionLine line : optionLines) {
                if (line.dialogKey.equals(skip)) {
                    optionLines.removeValue(line, false);
                }
            }
        }
        optionLines.reverse();
        DialogsManager dialogsManager = DialogsManager.getInstance();
        mOptionGroup = new Group();
        mOptionGroup.setUserObject(optionDialog);
        int index = 0;
        for (OptionLine line : optionLines) {
            Label label = dialogsManager.getLabel(line.value, DialogsManager.ColorGrey, 12);
            float maxWidthAllow = getWidth() - 200f;
            if (label.getWidth() > maxWidthAllow) {
                label.setEllipsis(true);
                label.setWidth(maxWidthAllow);
            }
            label.setPosition(100f, 75 * index++ + 100);
            label.setUserObject(line);
            label.addListener(mOptionListener);
            mOptionGroup.addActor(label);
        }

        HUDStage.getInstance().addActor(mOptionGroup);
        HUDStage.getInstance().deselectItem(true);
    }

    /**
     * Shared by every option label. Hovering turns a label white, leaving turns it grey, and
     * clicking selects the OptionLine stored as its user object. mouseMoved returns true, so hover
     * events are consumed.
     */
    private ClickListener mOptionListener = new ClickListener() {
        @Override
        public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
            event.getListenerActor().setColor(DialogsManager.ColorWhite);
        }

        @Override
        public void exit(InputEvent event, float x, float y, int pointer, Actor fromActor) {
            event.getListenerActor().setColor(DialogsManager.ColorGrey);
        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            selectOptionLine((OptionLine) event.getListenerActor().getUserObject());
        }

        @Override
        public boolean mouseMoved(InputEvent event, float x, float y) {
            return true;
        }
    };

    /**
     * Records the dialog as seen and hides the pointer for dialogs that cannot be skipped; addLine
     * re-enables it when the lines run out. It then shows the first line and clears or keeps the
     * selected item as asked.
     */
    public void startTalking(String dialogKey, boolean deselectItem) {
        GameProgress.saveDialog(dialogKey);
        Dialog dialog = LanguagesManager.getInstance().getDialog(dialogKey);

        // Hide the pointer while a dialog that can't be skipped is running
        if (!dialog.skippable) {
            mPointerState = PointerState.HIDDEN;
        }
        mActualDialog = dialog.duplicate();
        addLine();
        HUDStage.getInstance().deselectItem(deselectItem);
    }

    public void startTalking(String dialogKey) {
        startTalking(dialogKey, true);
    }

    /**
     * Plays the first key not yet recorded by GameProgress. Once all are seen, the last key
     * repeats. Example: ("a","b","c") with "a" seen plays "b".
     */
    public void startTalking(String... dialogKeys) {
        for (String dialogKey : dialogKeys) {
            if (!GameProgress.findDialog(dialogKey)) {
                startTalking(dialogKey);
                return;
            }
        }
        startTalking(dialogKeys[dialogKeys.length - 1]);
    }

    public void startTalkingRnd(String prefixDialog, int max) {
        // Inclusive on both ends, so the suffix is 1 to max.
        int random = MathUtils.random(1, max);
        startTalking(prefixDialog + "." + random);
    }

    /**
     * Plays prefix.1, .2 and so on, one step per call, then repeats the last. With max 3: .1, .2,
     * .3, .3. The counter lives in this stage instance.
     */
    public void startTalkingSeq(String prefixDialog, int max) {
        int random = 1;
        if (mHitCounter.containsKey(prefixDialog)) {
            random = Math.min(mHitCounter.get(prefixDialog) + 1, max);
        }
        mHitCounter.put(prefixDialog, random);
        startTalking(prefixDialog + "." + random);
    }

    /**
     * Shows the next queued line, or finishes the dialog when the queue is empty. With no explicit
     * position, the line sits 350 left of the character and 80 above its top. For attached lines
     * the position is an offset from the named actor, on the HUD or the stage. The label's second
     * callback calls addLine again, so lines chain one after another.
     */
    public void addLine() {
        if (mActualDialog.mLines.size > 0) {
            Line line = mActualDialog.mLines.removeIndex(0);

            float xPos, yPos;
            if (line.xPosition != null) {
                xPos = line.xPosition;
            } else {
                xPos = (mKidActor.getX() - 350f);
            }
            if (line.yPosition != null) {
                yPos = line.yPosition;
            } else {
                yPos = mKidActor.getY() + mKidActor.getHeight() + 80;
            }

            // Apply the attachment if needed
            if (line.attachedName != null) {
                Actor actor;
                if (line.onHUD) {
                    actor = HUDStage.getInstance().getRoot().findActor(line.attachedName);
                } else {
                    actor = getRoot().findActor(line.attachedName);
                }
                xPos += actor.getX();
                yPos += actor.getY();
            }

            // Get a label to show
            Label label = DialogsManager.getInstance().getLabel(line, new Callback<Line>() {
                @Override
                public void onCallback(Line line) {
                    if (mTalkCallback != null) {
                        mTalkCallback.onCallback(line);
                    }

                    // Apply a custom events
                    if (line.eventName != null) {
                        line.eventCalled = true;
                    }

                    // Trigger any voice
                    if (line.voiceFile != null) {
                        AudioPlayer.getInstance().playVoice(String.format(line.voiceFile, mActualDialog.key));
                    }
                }
            }, new Callback<Line>() {
                @Override
                public void onCallback(Line line) {

                    // Stop any voice
                    if (line.voiceFile != null && line.voiceSkippable) {
                        AudioPlayer.getInstance().stopVoice(String.format(line.voiceFile, mActualDialog.key));
                    }

                    addLine();
                }
            });

            // Maintain the line into a HUDStage or Stage
            if (line.onHUD) {
                // Prepare line
                label.setBounds(xPos, yPos, line.width, line.height);
                label.setAlignment(Align.center);
                HUDStage.getInstance().addActor(label);
            } else {
                // Check the camera range
                float cameraPos = getCamera().position.x;
                float cameraSize = getCamera().viewportWidth / 2;
                float marginHor = 50f;
                float marginTop = 30f;

                // For fit the labels on screen
                xPos = MathUtils.clamp(xPos, cameraPos - cameraSize + marginHor, cameraPos + cameraSize - line.width - marginHor);
                yPos = MathUtils.clamp(yPos, marginTop, getHeight() - line.height - marginTop);

                // The backpack rectangle comes in screen coordinates and is converted to stage
                // coordinates before the overlap test.
                Rectangle backpackRect = HUDStage.getInstance().getBackpackRect();
                Vector2 backpack = new Vector2(backpackRect.x, backpackRect.y);
                screenToStageCoordinates(backpack);
                backpackRect.setPosition(backpack.x, backpack.y);

                Rectangle talkRect = new Rectangle(xPos, yPos, line.width, line.height);
                if (talkRect.overlaps(backpackRect)) {
                    // Shifts the line left until its right edge meets the backpack's left edge.
                    // Example: x 900 and width 300 against a backpack at x 1100 moves the line to
                    // 800.
                    xPos -= (talkRect.x + talkRect.width - backpackRect.x);
                }

                // Prepare line
                label.setBounds(xPos, yPos, line.width, line.height);

                addActor(label);
            }

            mActualLine = label;
        } else {
            // Dialog exhausted: looping options return, and a non-skippable dialog gives the
            // pointer back.
            if (mOptionLoop) {
                HUDStage.getInstance().addActor(mOptionGroup);
            }
            if (!mActualDialog.skippable) {
                // Dialog finished, enable the pointer again
                mPointerState = PointerState.ENABLED;
            }
        }
    }

    /**
     * Check if the stage accepts touches; cancels any shown line or option
     */
    public boolean isTouchable() {
        // A disabled pointer refuses the touch outright. Otherwise any open line or option is
        // dismissed, and the touch counts only if nothing was open.
        if (mPointerState != PointerState.ENABLED) {
            return false;
        }
        return !cancelLineOrOption();
    }

    /**
     * Function to hide actual line or option
     *
     * @return TRUE if was showing line or option, otherwise false
     */
    public boolean cancelLineOrOption() {
        // Short-circuits: an open option list is cancelled only when no line was on screen.
        return cancelLine() || cancelOption();
    }

    public boolean isLineShown() {
        return mActualLine != null && mActualLine.hasParent();
    }

    /**
     * Returns true if a line was on screen. A line whose event has not fired yet cannot be
     * dismissed and stays. Otherwise the line is removed, mCancelTalkCallback gets the current and
     * next line, and its voice is stopped. addLine always runs at the end, so the next queued line
     * appears or the dialog finishes.
     */
    private boolean cancelLine() {
        boolean isShown = isLineShown();
        if (isShown) {
            PairLine pair = new PairLine();
            pair.actualLine = (Line) mActualLine.getUserObject();
            if (pair.actualLine.eventName != null && !pair.actualLine.eventCalled) {
                return true;
            }
            if (mActualDialog.mLines.size > 0) {
                pair.nextLine = mActualDialog.mLines.get(0);
            }
            mActualLine.remove();
            mActualLine = null;

            // Trigger only if was defined
            if (mCancelTalkCallback != null) {
                mCancelTalkCallback.onCallback(pair);
            }
            if (pair.actualLine.voiceFile != null) {
                AudioPlayer.getInstance().stopVoice(String.format(pair.actualLine.voiceFile, mActualDialog.key));
            }
        }
        addLine();
        return isShown;
    }

    public boolean isOptionShown() {
        return mOptionGroup != null && mOptionGroup.hasParent();
    }

    /**
     * Dismissing options starts the dialog's farewell line if one is set, and turns off looping so
     * the list does not return.
     */
    private boolean cancelOption() {
        boolean isShown = isOptionShown();
        if (isShown) {
            OptionDialog dialog = (OptionDialog) mOptionGroup.getUserObject();
            if (dialog.byeKey != null) {
                startTalking(dialog.byeKey);
            }
            mOptionGroup.remove();
            mOptionLoop = false;
        }
        return isShown;
    }

    public void cancelOptionLoop() {
        mOptionLoop = false;
    }

    /**
     * Options are closed first. Otherwise the remaining lines are dropped, so the addLine inside
     * cancelLine ends the dialog at once.
     */
    public boolean cancelTalk() {
        if (cancelOption()) {
            return true;
        }
        mActualDialog.mLines.clear();
        return cancelLine();
    }

    public void cancelWalk() {
        mKidActor.cancelWalk();
    }

    public void useGeneric() {
        startTalking("use.generic." + MathUtils.random(1, 3));
    }

    public void turnOffLise() {
        mKidActor.setSideAnimation("bracer-down", mKidActor.isFlip(), null);
        HUDStage.getInstance().turnOffLise();
    }

    public void kelvinLookUp() {
        mKidActor.setSideAnimation("talk-high", mKidActor.isFlip(), null);
    }

    public void kelvinLookDown() {
        mKidActor.setSideAnimation("talk-down", mKidActor.isFlip(), null);
    }

    public void postChangeToStage(final String stageKey) {
        postChangeToStage(stageKey, null);
    }

    public void postChangeToStage(final String stageKey, final Callback<Void> callback) {
        // Deferred to the next frame through postRunnable, so the stage is not swapped during this
        // stage's own act or input handling. The callback runs right after the change.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                StageManager.getInstance().changeToStage(stageKey);
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
    }

    public void fixCameraTo(float positionX) {
        // Snapshots the camera, overrides only x, and applies it immediately instead of waiting
        // for the next act().
        chaseCamera(false);
        cameraData.positionX = positionX;
        updateCamera();
    }

    /**
     * Plays a one-shot hotspot animation at the point after the given delay. On the animation's
     * "complete" event it removes itself and is queued for dispose.
     */
    private void addHotSpot(float delay, float xPos, float yPos) {
        final SpineActor actor = new SpineActor("spine/hotspot.skel", "animation", 0.05f, false,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/hud.atlas")});
        actor.setName(HOTSPOT_KEY);
        actor.setTouchable(Touchable.disabled);
        actor.setPosition(xPos, yPos);
        actor.setAnimation("animation", false, new Callback<String>() {
            @Override
            public void onCallback(String stateEvent) {
                if ("complete".equals(stateEvent)) {
                    actor.remove();
                    mDisposeList.add(actor);
                }
            }
        });
        addAction(Actions.delay(delay, Actions.run(new Runnable() {
            @Override
            public void run() {
                addActor(actor);
            }
        })));
    }

    /**
     * Walks the tree recursively. Visible, touchable actors with UserData and hotspotOn get a
     * marker if it is in view; their children are not searched. Markers on non-Spine actors are
     * centred on the actor. Within each group the markers appear 0.25 s apart.
     */
    private void findHotSpots(Group group) {
        int order = 0;
        for (Actor actor : group.getChildren()) {
            if (actor.isVisible() && actor.isTouchable() && actor.getUserObject() instanceof UserData) {
                UserData userData = (UserData) actor.getUserObject();
                float xPos = actor.getX() + userData.hotspotOffset.x;
                float yPos = actor.getY() + userData.hotspotOffset.y;
                if (!(actor instanceof SpineActor)) {
                    xPos += actor.getWidth() / 2;
                    yPos += actor.getHeight() / 2;
                }
                if (userData.hotspotOn && getCamera().frustum.pointInFrustum(xPos, yPos, 0)) {
                    addHotSpot(order++ * 0.25f, xPos, yPos);
                }
            } else if (actor instanceof Group) {
                findHotSpots((Group) actor);
            }
        }
    }

    private void showHotspots() {
        // True when no hotspot actor is present, so a new wave never starts while one is still
        // playing.
        boolean existHotspot = getRoot().findActor(HOTSPOT_KEY) == null;
        if (mPointerState == PointerState.ENABLED && !isOptionShown() && !isLineShown() && existHotspot) {
            findHotSpots(getRoot());
        }
    }

    /**
     * Maps the top-row digit keys to 0 to 9. Any other key gives null.
     */
    private Integer isKeyNumber(int keycode) {
        if (keycode >= Input.Keys.NUM_0 && keycode <= Input.Keys.NUM_9) {
            return keycode - Input.Keys.NUM_0;
        }
        return null;
    }

    @Override
    public boolean keyDown(int keyCode) {
        // While the game is paused, the key is ignored and the base stage never sees it.
        if (ModalStage.getInstance().isGamePaused()) return false;

        if (keyCode == Input.Keys.F) {
            showHotspots();
        } else if (mPointerState == PointerState.ENABLED && (keyCode == Input.Keys.SPACE || keyCode == Input.Keys.ENTER)) {
            cancelLine();
        } else {
            // Digit keys pick options. The children are reversed back to the original option
            // order, because showOptionDialog added them reversed. Key 0 gives position -1 and is
            // ignored.
            if (isOptionShown()) {
                Integer value = isKeyNumber(keyCode);
                if (value != null) {
                    // Key 1 selects the first option
                    int position = value - 1;
                    Array<Actor> optionArray = new Array<>(mOptionGroup.getChildren());
                    optionArray.reverse();
                    if (position >= 0 && position < optionArray.size) {
                        OptionLine optionLine = (OptionLine) optionArray.get(position).getUserObject();
                        selectOptionLine(optionLine);
                    }
                }
            }
        }
        return super.keyDown(keyCode);
    }

    public void savePosition() {
        // Stores the character's position under this stage's key. createKelvin restores it on the
        // next visit.
        if (saveStage) {
            GameProgress.savePosition(mStageKey, PositionData.getPosition(mKidActor));
        }
    }

    public void removeTextLabels() {
        // Only labels added directly to the stage root are removed. HUD lines are not affected.
        Array<Actor> children = getRoot().getChildren();
        for (int i = children.size - 1; i >= 0; i--) {
            Actor actor = children.get(i);
            if (actor instanceof Label) {
                actor.remove();
            }
        }
    }

    public void hidePointer() {
        mPointerState = PointerState.HIDDEN;
    }

    public void enablePointer() {
        mPointerState = PointerState.ENABLED;
    }

    public void backToChapters() {
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.setMainStage(new ChaptersStage(menuScreen));
        ScreenManager.getInstance().changeScreen(menuScreen);
    }

    /**
     * Posted to the next frame. It stops position saving, records the chapter's achievement and
     * moves on: Beethoven, then Newton, then DaVinci, then Ending. If the next chapter was already
     * started ("show_init") or the ending was reached ("text_arrive"), it returns to the chapter
     * menu instead.
     */
    public void endChapter() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                saveStage = false;
                if (GameProgress.character == GameCharacter.Beethoven) {
                    GameProgress.saveAchievement(AchievementManager.Achivements.COMPLETE_BEETHOVEN);
                    // Go back to the chapters if the next one was already started
                    if (GameProgress.findEvent(GameCharacter.Newton, "show_init")) {
                        backToChapters();
                        return;
                    } else {
                        GameProgress.character = GameCharacter.Newton;
                    }
                } else if (GameProgress.character == GameCharacter.Newton) {
                    GameProgress.saveAchievement(AchievementManager.Achivements.COMPLETE_NEWTON);
                    // Go back to the chapters if the next one was already started
                    if (GameProgress.findEvent(GameCharacter.DaVinci, "show_init")) {
                        backToChapters();
                        return;
                    } else {
                        GameProgress.character = GameCharacter.DaVinci;
                    }
                } else if (GameProgress.character == GameCharacter.DaVinci) {
                    GameProgress.saveAchievement(AchievementManager.Achivements.COMPLETE_DAVINCI);
                    // Go back to the chapters if the ending was already reached
                    if (GameProgress.findEvent(GameCharacter.Ending, "text_arrive")) {
                        backToChapters();
                        return;
                    } else {
                        GameProgress.character = GameCharacter.Ending;
                    }
                }

                // Change the screen
                ScreenManager.getInstance().changeScreen(new LoadingScreen());

                // Save information here
                Preferences prefs = Gdx.app.getPreferences("iMachine");
                prefs.putInteger("ichapter", GameProgress.character.ordinal());
                prefs.flush();
            }
        });
    }

    @Override
    public void dispose() {
        // The stage's own resources are released first, then everything queued in mDisposeList.
        super.dispose();

        for (Disposable disposable : mDisposeList) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        mDisposeList.clear();

        // Saves the position only when the stage being disposed is the current one, so a stage
        // disposed in the background does not overwrite the saved position.
        if (this == StageManager.getInstance().getCurrentStage()) {
            savePosition();
        }
    }

    /**
     * Subclasses implement how two actors combine. It is not called anywhere in this class.
     */
    public abstract void combineElements(Actor item, Actor actor);

}
