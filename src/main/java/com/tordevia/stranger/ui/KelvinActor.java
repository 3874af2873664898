/*
 * Drives the player character as three Spine skeletons (side, front and back) that always share
 * one position and scale. mCurrent picks which view color, bounds, height, masking and pausing are
 * read from or sent to. Each act frame moves any held object onto a hand bone, steps a walk along
 * a Path in six-step quadratic Bezier segments, rescales from the stage's y-to-scale map, tints
 * from the stage's shadow map and schedules blinks. Walking keeps its point in map coordinates in
 * mLastPoint, so setPosition must seed it before the first act. The one-shot actions move the side
 * view onto the current view, play a named animation and react to Spine events such as pick-on and
 * pick-off that attach and release an object through mPickingActor.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.AnimationMix;
import com.tordevia.stranger.model.PixelsMap;
import com.tordevia.stranger.pathfinding.Path;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import java.util.NavigableMap;

public class KelvinActor extends CharacterActor implements Disposable {
    /**
     * Key passed to StageManager to fetch this stage's scale map in updateScale and its shadow map
     * in updateShadows.
     */
    private String                          mStageKey;
    /**
     * Side view; updateSide sets its flipX true when the path heads toward larger x, and it is the
     * only view that plays the pickup, talk and blink animations.
     */
    public SpineActor                       mSide;
    private SpineActor                      mFront;
    private SpineActor                      mBack;
    /**
     * Side animation looped while walking; followPath runs arms-walk at 1.2x speed and any other
     * name at 1x.
     */
    private String                          sideWalkName  = "arms-walk";
    /**
     * Active path; null when idle, and updateBezierPath does nothing then.
     */
    private Path                            mPath;
    /**
     * Index of the first step of the current segment, advanced by 6 per segment.
     */
    private int                             currentStep;
    /**
     * True once the last segment's time has run out or a look method has stopped the walk.
     */
    private boolean                         reachEnd      = true;
    /**
     * Seconds spent in the current segment; divided by speed it gives the Bezier parameter.
     */
    private float                           stepTime;
    /**
     * Position in map coordinates, x/10 and (BASELINE_HEIGHT - y)/10 of a screen point; the Bezier
     * writes into it in place and updateScale reads it.
     */
    private Vector2                         mLastPoint;
    /**
     * Object currently held; while it is non-null, each act moves it, or its picking bone, onto
     * mBoneHand.
     */
    public Actor                            mPickingActor;
    /**
     * Extra offset added to the hand position; updatePickingActor resets it to null on any frame
     * nothing is held.
     */
    public Vector2                          mPickOffset;
    public Bone                             mBoneHand;
    /**
     * Bone of a held SpineActor that follows the hand instead of the whole actor moving; set by
     * the bone-taking pickup variants and by setPicking.
     */
    public Bone                             mBonePicking;
    /**
     * Called once with null from updateSide on the frame the path end is reached.
     */
    private Callback<Void>                  reachCallback;
    private float                           blinkTime     = MathUtils.random(8f, 13f); // seconds until next blink
    /**
     * Skin chosen by setCostume; it stays null while the constructor's regular skin is in use, and
     * hasCostume reports exactly that.
     */
    private String                          costumeName   = null;

    /**
     * Builds the three views from the chosen character's skeletons, all sharing the base kelvin
     * atlas plus that character's costume atlas. Only Beethoven, Newton, DaVinci and Ending assign
     * the views, and every later line dereferences them, so the character must be one of these
     * four.
     */
    public KelvinActor (GameCharacter _character, String stageKey) {
        TextureAtlas kelvinAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/kelvin.atlas");

        // Crossfade times in seconds between static and the arms walk; only the side view receives
        // them, and the Ending side view gets none.
        final Array<AnimationMix> mixes = new Array<AnimationMix>();
        mixes.add(new AnimationMix("static", "arms-walk", 0.15f));
        mixes.add(new AnimationMix("arms-walk", "static", 0.25f));

        TextureAtlas costumeAtlas = null;
        if (_character == GameCharacter.Beethoven) {
            costumeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/kelvin_beethoven.atlas");
            mSide = new SpineActor("spine/beethoven/kelvin-side-b.skel", "static", 0.65f, true, mixes, kelvinAtlas,
                    costumeAtlas);
            mFront = new SpineActor("spine/beethoven/kelvin-front-b.skel", "static", 0.65f, true,kelvinAtlas, costumeAtlas);
            mBack = new SpineActor("spine/beethoven/kelvin-back-b.skel", "static", 0.65f, true,kelvinAtlas, costumeAtlas);
        }
        else if (_character == GameCharacter.Newton) {
            costumeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/kelvin_newton.atlas");
            mSide = new SpineActor("spine/newton/kelvin-side-n.skel", "static", 0.65f, true, mixes, kelvinAtlas,
                    costumeAtlas);
            mFront = new SpineActor("spine/newton/kelvin-front-n.skel", "static", 0.65f, true,kelvinAtlas, costumeAtlas);
            mBack = new SpineActor("spine/newton/kelvin-back-n.skel", "static", 0.65f, true,kelvinAtlas, costumeAtlas);
        }
        else if (_character == GameCharacter.DaVinci) {
            costumeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/kelvin_davinci.atlas");
            // DaVinci's side view also blends from scared-bees back to static.
            mixes.add(new AnimationMix("scared-bees", "static", 0.5f));
            mSide = new SpineActor("spine/davinci/kelvin-side-d.skel", "static", 0.65f, true, mixes, kelvinAtlas,
                    costumeAtlas);
            mFront = new SpineActor("spine/davinci/kelvin-front-d.skel", "static", 0.65f, true,kelvinAtlas, costumeAtlas);
            mBack = new SpineActor("spine/davinci/kelvin-back-d.skel", "static", 0.65f, true,kelvinAtlas, costumeAtlas);
        }
        else if (_character == GameCharacter.Ending) {
            costumeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/kelvin_ending.atlas");
            mSide = new SpineActor("spine/ending/kelvin-side-e.skel", "static", 0.65f, true, kelvinAtlas, costumeAtlas);
            mFront = new SpineActor("spine/ending/kelvin-front-e.skel", "static", 0.65f, true, kelvinAtlas, costumeAtlas);
            mBack = new SpineActor("spine/ending/kelvin-back-e.skel", "static", 0.65f, true, kelvinAtlas, costumeAtlas);
        }

        mStageKey = stageKey;
        // mShadow is inherited; updateScale keeps its scale equal to that of the views.
        mShadow = new Image(kelvinAtlas.findRegion("shadow"));
        // Only the side view has hit bounding disabled.
        mSide.disableHitBounding();
        mSide.setSkin("regular");
        mBack.setSkin("regular");
        mFront.setSkin("regular");

        mSide.setSize(300, 630);
        mBack.setSize(300, 630);
        mFront.setSize(300, 630);
        // Starts facing right in the side view, which becomes current; all three views stay
        // children of this actor and are always moved together.
        mSide.setFlipX(true);
        mCurrent = mSide;
        addActor(mSide);
        addActor(mBack);
        addActor(mFront);
    }

    /**
     * updateScale must run after updateBezierPath because it reads the mLastPoint that the path
     * step has just written, so scale matches the new spot in the same frame.
     */
    @Override
    public void act (float delta) {
        super.act(delta);
        updatePickingActor();
        updateBezierPath(delta);
        updateScale();
        updateShadows();
        updateBlink();
    }

    /**
     * Moves all three views together so that switching mCurrent never jumps, and stores the point
     * in map coordinates: screen x 500 becomes map x 50, and map y grows as screen y drops below
     * BASELINE_HEIGHT.
     */
    @Override
    public void setPosition (float x, float y) {
        mSide.setPosition(x, y);
        mFront.setPosition(x, y);
        mBack.setPosition(x, y);
        mLastPoint = new Vector2(x/10, (Tools.BASELINE_HEIGHT - y) / 10);
    }

    /**
     * Only the current view's color is read or set, so the shadow tint lands on whichever view is
     * showing in that frame.
     */
    @Override
    public Color getColor () {
        return mCurrent.getColor();
    }

    @Override
    public void setColor (Color color) {
        mCurrent.setColor(color);
    }

    public void setWalkName (String name) {
        sideWalkName = name;
    }

    public void resetWalkName () {
        sideWalkName = "arms-walk";
    }

    public Path getPath () {
        return mPath;
    }

    public void followPath (Path path, Callback<Void> _callback) {
        // Walk loops start only when no path is active, so redirecting mid-walk keeps the running
        // animations instead of restarting them.
        if (mPath == null) {
            mSide.setAnimation(sideWalkName, "arms-walk".equals(sideWalkName) ? 1.2f : 1f, true);
            mBack.setAnimation("walk", 1.5f, true);
            mFront.setAnimation("walk", 1.5f, true);
        }

        // A new path restarts from step 0 with a fresh callback; the previous callback is dropped
        // without being called.
        mPath = path;
        stepTime = 0;
        currentStep = 0;
        reachEnd = false;
        reachCallback = _callback;
    }

    public boolean reachPathEnd () {
        return reachEnd;
    }

    /**
     * Step at the start of the current segment, or null when idle.
     */
    public Path.Step getCurrentStep () {
        if (mPath != null) {
            return mPath.getStep(currentStep);
        }
        return null;
    }

    /**
     * Pauses or resumes only the current view.
     */
    public void setPause (boolean pause) {
        mCurrent.setPause(pause);
    }

    /**
     * Puts every view back on a looping static pose, so a hidden view does not keep walking.
     */
    private void resetSides () {
        mFront.setAnimation("static", true);
        mBack.setAnimation("static", true);
        mSide.setAnimation("static", true);
    }

    /**
     * Stops any walk without calling reachCallback, shows the front view and places all views at
     * x, y; lookToBack and lookToSide do the same for their views.
     */
    public void lookToFront (float x, float y) {
        mPath = null;
        reachEnd = true;
        resetSides();
        mCurrent = mFront;
        setPosition(x, y);
    }

    public void lookToBack (float x, float y) {
        mPath = null;
        reachEnd = true;
        resetSides();
        mCurrent = mBack;
        setPosition(x, y);
    }

    public void lookToSide (float x, float y, boolean flip) {
        mPath = null;
        reachEnd = true;
        resetSides();
        mCurrent = mSide;
        mCurrent.setFlipX(flip);
        setPosition(x, y);
    }

    /**
     * Unlike the look methods, this leaves reachEnd as it was, so reachPathEnd can still return
     * false afterwards, and it resets only the side view to static.
     */
    public void cancelWalk () {
        mPath = null;
        mCurrent = mSide;
        mCurrent.setAnimation("static", true);
    }

    /**
     * Moves along the path in segments of six steps. While currentStep is below length - 6 it
     * follows a quadratic Bezier from currentStep through currentStep+3 to currentStep+6;
     * otherwise it follows a straight line to the last step. For a 20-step path the segments start
     * at 0, 6, 12 and 18; 18 is not below 14, so 18 to 19 is the final line, and reachEnd is set
     * when that segment's time runs out.
     */
    private void updateBezierPath (float delta) {
        if (mPath == null) {
            return;
        }

        stepTime += delta;
        // Seconds per segment, derived from the current view's scale through Tools.scale and
        // clamped to 0.17..0.35.
        float speed = MathUtils.clamp(Tools.scale(mCurrent.getScaleX(), .5f, .3f, 0.2f, 0.3f), 0.17f, .35f);
        if (currentStep < mPath.getLength() - 6) {
            Path.Step mStep = mPath.getStep(currentStep);
            Path.Step cStep = mPath.getStep(currentStep + 3);
            Path.Step eStep = mPath.getStep(currentStep + 6);
            Bezier<Vector2> beizer = new Bezier<Vector2>(new Vector2(mStep.getX(), mStep.getY()), new Vector2(cStep.getX(),
                    cStep.getY()), new Vector2(eStep.getX(), eStep.getY()));
            // The Bezier parameter is stepTime / speed and the result is written straight into
            // mLastPoint; stepTime 0.1 with speed 0.2 gives parameter 0.5.
            beizer.valueAt(mLastPoint, stepTime * 1f / speed);
        }
        else {
            Path.Step mStep = mPath.getStep(currentStep);
            Path.Step eStep = mPath.getStep(mPath.getLength() - 1);
            Bezier<Vector2> beizer = new Bezier<Vector2>(new Vector2(mStep.getX(), mStep.getY()), new Vector2(eStep.getX(),
                    eStep.getY()));
            beizer.valueAt(mLastPoint, stepTime * 1f / speed);
        }

        // Advances once the segment's time is used up; any time past speed is discarded rather
        // than carried into the next segment.
        if (stepTime > speed) {
            stepTime = 0;
            if (currentStep < mPath.getLength() - 6) {
                currentStep += 6;
            }
            else {
                reachEnd = true;
            }
        }

        // updateSide reads mPath, so it runs before the path is cleared below, and it fires the
        // reach callback on the frame reachEnd turns true.
        updateSide();

        // Views are moved directly rather than through setPosition, which would overwrite
        // mLastPoint with a conversion of the screen point.
        final PixelsMap pixelsMap = StageManager.getInstance().getPixelsMap();
        float x = pixelsMap.toScreenX(mLastPoint.x);
        float y = pixelsMap.toScreenY(mLastPoint.y);
        mSide.setPosition(x, y);
        mFront.setPosition(x, y);
        mBack.setPosition(x, y);

        // Clearing the path stops later updates, so the reach callback fires only once.
        if (reachEnd) {
            mPath = null;
        }
    }

    /**
     * Picks the view from the direction of the next five steps, with the look-ahead index capped
     * at the last step; nothing changes when currentStep already equals that index.
     */
    private void updateSide () {
        int _lookTo = currentStep + 5;
        if (_lookTo > mPath.getLength() - 1) _lookTo = mPath.getLength() - 1;

        // The callback runs after resetSides, so an animation or walk that the callback starts is
        // not overwritten here.
        if (reachEnd) {
            mPath = null;
            resetSides();
            if (reachCallback != null) {
                reachCallback.onCallback(null);
            }
        }
        else if (currentStep != _lookTo) {
            // Tests run in this order, so a run that moves both right and up counts as right; the
            // front view is the fallback whenever no run is strictly rising or falling in the
            // tested direction.
            if (nextStepsToRight(currentStep, _lookTo)) {
                mSide.setFlipX(true);
                mCurrent = mSide;
            }
            else if (nextStepsToLeft(currentStep, _lookTo)) {
                mSide.setFlipX(false);
                mCurrent = mSide;
            }
            else if (nextStepsToUp(currentStep, _lookTo)) {
                mCurrent = mBack;
            }
            else {
                // case nextStepsToDown()
                mCurrent = mFront;
            }
        }
    }

    /**
     * Interpolates the scale from the stage's map of map-y keys to scales, using the keys at or
     * below and at or above the current y. The map must hold keys on both sides, because floorKey
     * or ceilingKey otherwise returns null and unboxing it throws. With 40 -> 0.5 and 60 -> 0.7 at
     * y 50, the scale is 0.5 + 0.2 * f, where f comes from Tools.scaleValue(40, 60, 50).
     */
    private void updateScale () {
        NavigableMap<Float, Float> scalesMap = StageManager.getInstance().getMapScales(mStageKey);
        float standY = mLastPoint.y;
        float lastKey = scalesMap.floorKey(standY);
        Float scale1 = scalesMap.get(lastKey);
        float nextKey = scalesMap.ceilingKey(standY);
        Float scale2 = scalesMap.get(nextKey);

        // Interpolates only when the upper scale is larger; on an exact key match, or when the
        // scale falls, the lower key's scale is used unchanged.
        float diffScale = scale2 - scale1;
        if (diffScale > 0) {
            float mapScale = Tools.scaleValue(lastKey, nextKey, standY);
            diffScale = diffScale * mapScale;
        }
        else {
            diffScale = 0;
        }
        float mScale = scale1 + diffScale;

        // The shadow gets the same scale as the three views.
        mSide.setScale(mScale);
        mBack.setScale(mScale);
        mFront.setScale(mScale);
        mShadow.setScale(mScale);
    }

    /**
     * On-screen height: the current view's height times its x scale.
     */
    @Override
    public float getHeight () {
        return mCurrent.getHeight() * mCurrent.getScaleX();
    }

    /**
     * Blinks on side track 2 only while pointer input is enabled and the side view is showing. The
     * countdown still runs on every frame, so after a blocked period it is already at or below
     * zero and a blink fires as soon as both conditions hold.
     */
    private void updateBlink () {
        if (GameStage.mPointerState == PointerState.ENABLED && mCurrent == mSide) {
            if (blinkTime <= 0) {
                setSideAnimation(2, "blink", false);
                // blink again in n second
                blinkTime = MathUtils.random(8f, 13f);
            }
        }
        // Uses the global frame delta rather than the delta passed to act.
        blinkTime -= Gdx.graphics.getDeltaTime();
    }

    /**
     * Tints the current view with the shadow map's pixel under this actor's position; stages
     * without a shadow map leave the color as it is.
     */
    private void updateShadows () {
        PixelsMap shadowsMap = StageManager.getInstance().getShadowsMap(mStageKey);
        if (shadowsMap != null) {
            setColor(new Color(shadowsMap.getPixel(shadowsMap.toMapX(getX()), shadowsMap.toMapY(getY()))));
        }
    }

    /**
     * A SpineActor that has a chosen bone gets only that bone moved onto the hand; any other held
     * actor is moved whole.
     */
    private void updatePickingActor () {
        if (mPickingActor == null) {
            // Clearing the offset here means a later hold starts without the old offset unless its
            // caller passes a new one.
            mPickOffset = null;
            return;
        }

        // SpineActor
        if (mPickingActor instanceof SpineActor && mBonePicking != null) {
            updatePickingBoneActor();
        }
        else {
            updatePickingBasicActor();
        }
    }

    /**
     * Centers the held actor on the hand bone's point relative to its skeleton plus this actor's
     * position and the offset. With the hand at (20, 150), this actor at (400, 100) and a 40x30
     * object, the object goes to (400, 235).
     */
    private void updatePickingBasicActor () {
        float x = getX() + mBoneHand.getWorldX() - mBoneHand.getSkeleton().getX() - mPickingActor.getWidth() / 2;
        float y = getY() + mBoneHand.getWorldY() - mBoneHand.getSkeleton().getY() - mPickingActor.getHeight() / 2;
        if (mPickOffset != null) {
            x += mPickOffset.x;
            y += mPickOffset.y;
        }
        mPickingActor.setPosition(x, y);
        // Shows a held actor that was hidden.
        if (!mPickingActor.isVisible()) {
            mPickingActor.setVisible(true);
        }
    }

    /**
     * Moves only the chosen bone, expressed relative to the held actor's own position, so the rest
     * of that skeleton stays where it was placed.
     */
    private void updatePickingBoneActor () {
        final SpineActor actor = (SpineActor) mPickingActor;
        float x = getX() + mBoneHand.getWorldX() - mBoneHand.getSkeleton().getX() - actor.getX();
        float y = getY() + mBoneHand.getWorldY() - mBoneHand.getSkeleton().getY() - actor.getY();
        if (mPickOffset != null) {
            x += mPickOffset.x;
            y += mPickOffset.y;
        }
        mBonePicking.setPosition(x, y);
    }

    /**
     * True when x strictly increases at every step from currentStep up to, but not including,
     * lookToStep, each compared with the step before it; at step 0 the first x is compared with 0.
     * The parameter hides the field, so the loop's increments do not move the walk. With x 4 at
     * step 5 and x 5, 6, 8, 9, 12 at steps 6 to 10, every comparison holds and the result is true.
     */
    private boolean nextStepsToRight (int currentStep, int lookToStep) {
        boolean result = true;
        float temp = 0;
        if (currentStep > 0) {
            temp = mPath.getX(currentStep - 1);
        }

        while (currentStep < lookToStep) {
            if (result && mPath.getX(currentStep) > temp) {
                result = true;
            }
            else {
                result = false;
            }
            temp = mPath.getX(currentStep);
            currentStep++;
        }

        return result;
    }

    /**
     * Mirror of nextStepsToRight for strictly decreasing x; at step 0 the starting value
     * Integer.MAX_VALUE lets the first comparison pass.
     */
    private boolean nextStepsToLeft (int currentStep, int lookToStep) {
        boolean result = true;
        float temp = Integer.MAX_VALUE;
        if (currentStep > 0) {
            temp = mPath.getX(currentStep - 1);
        }

        while (currentStep < lookToStep) {
            if (result && mPath.getX(currentStep) < temp) {
                result = true;
            }
            else {
                result = false;
            }
            temp = mPath.getX(currentStep);
            currentStep++;
        }

        return result;
    }

    /**
     * Same test for strictly decreasing map y, which by setPosition's conversion means moving up
     * the screen.
     */
    private boolean nextStepsToUp (int currentStep, int lookToStep) {
        boolean result = true;
        float temp = Integer.MAX_VALUE;
        if (currentStep > 0) {
            temp = mPath.getY(currentStep - 1);
        }

        while (currentStep < lookToStep) {
            if (result && mPath.getY(currentStep) < temp) {
                result = true;
            }
            else {
                result = false;
            }
            temp = mPath.getY(currentStep);
            currentStep++;
        }

        return result;
    }

    @Override
    public Rectangle getBounds () {
        return mCurrent.getBounds();
    }

    // Side
    public boolean isFlip () {
        return mCurrent.isFlipX();
    }

    public String getAnimationName () {
        return mCurrent.getAnimationName();
    }

    /**
     * The public pickup variants only choose the side animation name and an optional offset; the
     * shared steps are in the private pickingUp.
     */
    public void pickingUp (final Actor actor, final boolean flip, final Callback<Void> callback) {
        pickingUp(actor, "picking-up", flip, null, callback);
    }

    public void pickingUp (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        pickingUp(actor, "picking-up", flip, offset, callback);
    }

    public void pickingUpDown (final Actor actor, final boolean flip, final Callback<Void> callback) {
        pickingUp(actor, "picking-up-down", flip, null, callback);
    }

    public void pickingUpDown (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        pickingUp(actor, "picking-up-down", flip, offset, callback);
    }

    public void pickingUpFloor (final Actor actor, final boolean flip, final Callback<Void> callback) {
        pickingUp(actor, "pick-up-floor", flip, null, callback);
    }

    /**
     * Bone variants require a SpineActor because of the cast; the bone is stored at once, but
     * nothing moves until the animation's pick-on event sets mPickingActor.
     */
    public void pickingUpMid (final Actor actor, final String boneName, final boolean flip, final Vector2 offset,
            final Callback<Void> callback) {
        final SpineActor mActor = (SpineActor) actor;
        mBonePicking = mActor.findBone(boneName);
        pickingUp(actor, "picking-up-mid-2", flip, offset, callback);
    }

    public void pickingUpFar (final Actor actor, final String boneName, final boolean flip, final Vector2 offset,
            final Callback<Void> callback) {
        final SpineActor mActor = (SpineActor) actor;
        mBonePicking = mActor.findBone(boneName);
        pickingUp(actor, "picking-up-far", flip, offset, callback);
    }

    public void pickingUpHigh (final Actor actor, final String boneName, final boolean flip, final Vector2 offset,
            final Callback<Void> callback) {
        final SpineActor mActor = (SpineActor) actor;
        mBonePicking = mActor.findBone(boneName);
        pickingUp(actor, "picking-up-high", flip, offset, callback);
    }

    public void pickingUpHigher (final Actor actor, final boolean flip, final Callback<Void> callback) {
        pickingUp(actor, "picking-up-higher", flip, null, callback);
    }

    public void pickingUpHigher (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        pickingUp(actor, "picking-up-higher", flip, offset, callback);
    }

    /**
     * Plays a one-shot side animation whose Spine events drive the pickup: pick-on attaches the
     * actor to the objects bone with the offset, pick-off removes the actor from its parent and
     * clears the hold, and completion calls the callback.
     */
    private void pickingUp (final Actor actor, final String name, final boolean flip, final Vector2 offset,
            final Callback<Void> callback) {
        // The side view is first moved onto the current view, so switching from front or back to
        // side does not jump; the other actions repeat this step.
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);

        mSide.setAnimation(name, false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                if ("pick-on".equals(event.getData().getName())) {
                    mPickingActor = actor;
                    mPickOffset = offset;
                    mBoneHand = mSide.findBone("objects");
                }
                else if ("pick-off".equals(event.getData().getName())) {
                    mPickingActor.remove();
                    mPickingActor = null;
                    mBonePicking = null;
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void end (AnimationState.TrackEntry entry) {}
        });
        // The side view becomes current, so color, bounds and pausing now go to it.
        mCurrent = mSide;
    }

    public void give (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        give(actor, "giving", flip, offset, callback);
    }

    public void giveDown (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        give(actor, "give-down", flip, offset, callback);
    }

    public void giveDownAlt (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        give(actor, "give-down-2", flip, offset, callback);
    }

    public void giveHigh (final Actor actor, final boolean flip, final Vector2 offset, final Callback<Void> callback) {
        give(actor, "giving-high", flip, offset, callback);
    }

    /**
     * Hands the actor over. pick-on attaches it to hand-back; at pick-off the side animation is
     * paused, the callback (which must not be null here) runs, and only then is the hold dropped,
     * leaving the actor where it was last placed instead of removing it. The animation stays
     * paused until setPause(false), and anything the callback puts in mPickingActor is cleared
     * right after it returns.
     */
    private void give (final Actor actor, final String name, final boolean flip, final Vector2 offset,
            final Callback<Void> callback) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);

        mSide.setAnimation(name, false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                final String eventName = event.getData().getName();
                if ("pick-on".equals(eventName)) {
                    mPickingActor = actor;
                    mPickOffset = offset;
                    mBoneHand = mSide.findBone("hand-back");
                }
                else if ("pick-off".equals(eventName)) {
                    setPause(true);
                    callback.onCallback(null);
                    mPickingActor = null;
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {}

            @Override
            public void end (AnimationState.TrackEntry entry) {}
        });
        mCurrent = mSide;
    }

    /**
     * Like give but without a callback or pause: the actor is held on hand-back from pick-on to
     * pick-off and then left in place. No offset is assigned, so the hold uses the current
     * mPickOffset, which is null if nothing was held on an earlier frame.
     */
    public void drop (final Actor actor, final boolean flip) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);

        mSide.setAnimation("drop-down", false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                if ("pick-on".equals(event.getData().getName())) {
                    mPickingActor = actor;
                    mBoneHand = mSide.findBone("hand-back");
                }
                else if ("pick-off".equals(event.getData().getName())) {
                    mPickingActor = null;
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {}

            @Override
            public void end (AnimationState.TrackEntry entry) {}
        });
        mCurrent = mSide;
    }

    /**
     * Exchanges two objects in one switch animation. The first is held from pick-on to pick-off
     * and then hidden; the second is held from pick-on2 to pick-off2 and left visible where the
     * hand put it. Both use the same offset, and the callback runs on completion.
     */
    public void swap (final Actor firstActor, final Actor secondActor, final boolean flip, final Vector2 offset,
            final Callback<Void> callback) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);

        final AnimationState.AnimationStateListener listener = new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                if ("pick-on".equals(event.getData().getName())) {
                    mPickingActor = firstActor;
                    mPickOffset = offset;
                    mBoneHand = mSide.findBone("hand-back");
                }
                else if ("pick-off".equals(event.getData().getName())) {
                    mPickingActor.setVisible(false);
                    mPickingActor = null;
                }
                else if ("pick-on2".equals(event.getData().getName())) {
                    mPickingActor = secondActor;
                    mPickOffset = offset;
                    mBoneHand = mSide.findBone("hand-back");
                }
                else if ("pick-off2".equals(event.getData().getName())) {
                    mPickingActor = null;
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void end (AnimationState.TrackEntry entry) {}
        };

        mSide.setAnimation("switch", false, listener);
        mCurrent = mSide;
    }

    /**
     * One-shot side gesture with no listener or callback; dunno works the same way.
     */
    public void deny (final boolean flip) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);
        mSide.setAnimation("deny", false);
        mCurrent = mSide;
    }

    public void dunno (final boolean flip) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);
        mSide.setAnimation("dunno", false);
        mCurrent = mSide;
    }

    /**
     * Plays on side track 1 and leaves both position and mCurrent unchanged.
     */
    public void scaredFace () {
        mSide.setAnimation(1, "scared", false);
    }

    /**
     * Clearing actions cancels a delayed stop still pending from talk; talk-stop then loops on
     * track 1.
     */
    public void stopTalk () {
        mSide.clearActions();
        mSide.setAnimation(1, "talk-stop", true);
    }

    public void talk (float timeStop) {
        talk(timeStop, null);
    }

    /**
     * Clearing actions first cancels an earlier talk's pending stop, so this call gets its full
     * timeStop seconds before stopTalk runs; it also drops any other actions on the side view. A
     * null flip keeps the current facing.
     */
    public void talk (float timeStop, final Boolean flip) {
        mSide.clearActions();
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setAnimation(1, "talk", true);
        if (flip != null) {
            mSide.setFlipX(flip);
        }
        mSide.addAction(Actions.delay(timeStop, Actions.run(new Runnable() {
            @Override
            public void run () {
                stopTalk();
            }
        })));
        mCurrent = mSide;
    }

    /**
     * Plays the vibrate sound, runs bracer-up once with the callback, then queues bracer-static to
     * loop after it.
     */
    public void talkOnBracer (Callback<String> callback) {
        AudioPlayer.getInstance().playSound("sfx/bracer_vibrate");
        mSide.setAnimation("bracer-up", false, callback);
        mSide.addAnimation("bracer-static", true, 0f);
        mCurrent = mSide;
    }

    public void setSideAnimation (String name, boolean flip, Callback<String> callback) {
        setSideAnimation(name, flip, false, callback);
    }

    /**
     * Track variant used by updateBlink; it also moves the side view onto the current one and
     * makes it current.
     */
    public void setSideAnimation (int layerIndex, String name, boolean loop) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setAnimation(layerIndex, name, loop);
        mCurrent = mSide;
    }

    /**
     * The callback receives each Spine event's name and the string complete on completion, so
     * callers tell the stages of the animation apart by name.
     */
    public void setSideAnimation (String name, boolean flip, boolean loop, final Callback<String> callback) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(flip);
        mSide.setAnimation(name, loop, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                if (callback != null) {
                    callback.onCallback(event.getData().getName());
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback("complete");
                }
            }

            @Override
            public void end (AnimationState.TrackEntry entry) {}
        });
        mCurrent = mSide;
    }

    /**
     * Queues behind the side view's running animation without moving views or changing mCurrent;
     * addBackAnimation does the same for the back view.
     */
    public void addSideAnimation (String name, boolean loop, float delay) {
        mSide.addAnimation(name, loop, delay);
    }

    // Back
    public void setBackAnimation (String name, final Callback<String> callback) {
        setBackAnimation(name, false, callback);
    }

    /**
     * Back-view counterpart of setSideAnimation: it places the back view on the current one, sets
     * no flip and makes the back view current.
     */
    public void setBackAnimation (String name, boolean loop, final Callback<String> callback) {
        mBack.setPosition(mCurrent.getX(), mCurrent.getY());
        mBack.setAnimation(name, loop, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                if (callback != null) {
                    callback.onCallback(event.getData().getName());
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback("complete");
                }
            }

            @Override
            public void end (AnimationState.TrackEntry entry) {}
        });
        mCurrent = mBack;
    }

    public void addBackAnimation (String name, boolean loop, float delay) {
        mBack.addAnimation(name, loop, delay);
    }


    /**
     * Applies the same skin name to all three views; any non-null name makes hasCostume true.
     */
    public void setCostume (String _costume) {
        costumeName = _costume;
        mSide.setSkin(costumeName);
        mBack.setSkin(costumeName);
        mFront.setSkin(costumeName);
    }

    public boolean hasCostume () {
        return costumeName != null;
    }

    /**
     * Affects only the current view.
     */
    public void setEnableMask (boolean enable) {
        mCurrent.setEnableMask(enable);
    }

    /**
     * Attaches an actor at once, without an animation; any mBonePicking left from an earlier hold
     * stays in effect when the actor is a SpineActor.
     */
    public void setPicking (Actor actor, Vector2 offset, String boneName) {
        mPickingActor = actor;
        mPickOffset = offset;
        mBoneHand = mSide.findBone(boneName);
    }

    /**
     * Bone variant: the named bone of the held actor, not the whole actor, follows the hand bone.
     */
    public void setPicking (SpineActor actor, Vector2 offset, String boneHand, String boneObject) {
        mPickingActor = actor;
        mPickOffset = offset;
        mBoneHand = mSide.findBone(boneHand);
        mBonePicking = actor.findBone(boneObject);
    }

    /**
     * Requires something to be held; removes it from its parent and clears both the hold and the
     * picking bone.
     */
    public void removePicking () {
        mPickingActor.remove();
        mPickingActor = null;
        mBonePicking = null;
    }

    /**
     * All views share one scale, so the side view's x scale stands for the whole actor.
     */
    public float getScale () {
        return mSide.getScaleX();
    }

    public void hideShadow () {
        mShadow.setVisible(false);
    }

    public void showShadow () {
        mShadow.setVisible(true);
    }

    /**
     * Faces left and plays lighting-candle: light-on fades the actor in over one second and
     * attaches it to the licht bone, light-off removes it from its parent, and completion calls
     * the callback. As in drop, no offset is set.
     */
    public void lightCandle (final Actor actor, final Callback<Void> callback) {
        mSide.setPosition(mCurrent.getX(), mCurrent.getY());
        mSide.setFlipX(false);

        mSide.setAnimation("lighting-candle", false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start (AnimationState.TrackEntry entry) {}

            @Override
            public void end (AnimationState.TrackEntry entry) {}

            @Override
            public void event (AnimationState.TrackEntry entry, Event event) {
                if ("light-on".equals(event.getData().getName())) {
                    actor.addAction(Actions.fadeIn(1));
                    mPickingActor = actor;
                    mBoneHand = mSide.findBone("licht");
                }
                else if ("light-off".equals(event.getData().getName())) {
                    mPickingActor.remove();
                    mPickingActor = null;
                }
            }

            @Override
            public void complete (AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
        mCurrent = mSide;
    }

    /**
     * Disposes the three skeleton views only; the shadow image is left as it is.
     */
    @Override
    public void dispose () {
        mSide.dispose();
        mBack.dispose();
        mFront.dispose();
    }
}
