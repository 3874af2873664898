/*
 * Wraps a Spine skeleton as a scene2d actor. It loads skeleton data once per file and scale into a
 * static cache shared by every instance, and drives it with an AnimationState. act refreshes the
 * bounds, advances animation time and clears mApplied. draw applies the state once per update,
 * copies the actor's position, rotation and scale onto the skeleton, and renders it with a private
 * PolygonSpriteBatch, optionally after writing a depth mask. hit tests bounding-box attachments
 * first and then falls back to a rectangle centred on the actor's x.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.tordevia.stranger.model.AnimationMix;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.MultiAtlasAttachmentLoader;

import java.util.HashMap;

/**
 * Owns a PolygonSpriteBatch and a ShapeRenderer, which dispose frees; the cached SkeletonData is
 * shared, so dispose leaves it alone.
 */
public class SpineActor extends Actor implements Disposable {

    private Skeleton mSpineSkeleton;
    private SkeletonMeshRenderer mSkeletonRenderer;
    private PolygonSpriteBatch mPolygonBatch;
    private AnimationState mAnimationState;
    private boolean mPause;
    /**
     * Cleared by each unpaused act and set by the first draw after it, so the state is applied at
     * most once per update.
     */
    private boolean mApplied;
    private boolean mFlipX, mFlipY;
    /**
     * Actor-sized and scaled rectangle whose bottom edge is at the actor's y and which is centred
     * horizontally on its x; it is refreshed only in act.
     */
    private Rectangle mRectBounds;
    private SkeletonBounds mSkeletonBounds;

    /**
     * Holds the name of the last bounding box hit; a rectangle-only hit or a miss leaves the old
     * name in place.
     */
    private String mHitBounding;
    private ShapeRenderer shapeRenderer;

    /**
     * Keyed by path and scale, e.g. "hero.json:0.5", so one file used at two scales is read twice.
     * The atlases are not part of the key: a later actor with the same key reuses data whose
     * attachments were resolved from the first actor's atlases.
     */
    private static HashMap<String, SkeletonData> mCache = new HashMap<>();
    private boolean mEnableMask = false;

    private boolean mEnableHitBounding = true;

    /**
     * Uses scale 1, no looping and no mixes.
     */
    public SpineActor(String file, String animationName, TextureAtlas... atlases) {
        this(file, animationName, 1f, false, atlases);
    }

    public SpineActor(String file, String animationName, float scale, boolean loop, TextureAtlas... atlases) {
        this(file, animationName, scale, loop, new Array<AnimationMix>(), atlases);
    }

    /**
     * Only paths ending in ".json" or ".skel" are read into the cache; the loader's scale is
     * applied when the data is read.
     */
    public SpineActor(String file, String animationName, float scale, boolean loop, Array<AnimationMix> animationMixes, TextureAtlas... atlases) {
        mPolygonBatch = new PolygonSpriteBatch();
        mRectBounds = new Rectangle();
        mSkeletonBounds = new SkeletonBounds();
        shapeRenderer = new ShapeRenderer();

        String key = file + ":" + scale;

        if (!mCache.containsKey(key)) {
            if (file.endsWith(".json")) {
                SkeletonJson json = new SkeletonJson(new MultiAtlasAttachmentLoader(atlases));
                json.setScale(scale);
                mCache.put(key, json.readSkeletonData(Gdx.files.internal(file)));
            } else if (file.endsWith(".skel")) {
                SkeletonBinary binary = new SkeletonBinary(new MultiAtlasAttachmentLoader(atlases));
                binary.setScale(scale);
                mCache.put(key, binary.readSkeletonData(Gdx.files.internal(file)));
            }
        }

        SkeletonData skeletonData = mCache.get(key);

        mSkeletonRenderer = new SkeletonMeshRenderer();
        mSpineSkeleton = new Skeleton(skeletonData);
        // The world transform is computed here so that the first act, which updates the skeleton
        // bounds before any draw, sees a valid pose.
        mSpineSkeleton.setToSetupPose();
        mSpineSkeleton.updateWorldTransform();

        AnimationStateData animationStateData = new AnimationStateData(skeletonData);
        // Each mix sets the crossfade time used when track entries change from mix.from to mix.to.
        for (AnimationMix mix : animationMixes) {
            animationStateData.setMix(mix.from, mix.to, mix.duration);
        }

        mAnimationState = new AnimationState(animationStateData);
        // Track 0 is the main track; reset, getAnimationName and the listener overload of
        // setAnimation all read it.
        mAnimationState.setAnimation(0, animationName, loop);
        mAnimationState.setTimeScale(1f);
    }

    @Override
    public void act(float delta) {
        // While paused, bounds, animation time and scene2d actions all stop advancing, and draw()
        // keeps the last pose.
        if (!mPause) {
            updateRectBounds();
            mSkeletonBounds.update(mSpineSkeleton, true);
            mAnimationState.update(delta);
            mApplied = false;
            super.act(delta);
        }
    }

    private void drawMask(Batch batch) {

        //PREPARE
        Gdx.gl20.glDepthFunc(GL20.GL_LESS);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthMask(true);
        Gdx.gl20.glColorMask(false, false, false, false);

        //RENDER MASK
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // This colour never reaches the screen, because colour writes are disabled above.
        shapeRenderer.setColor(1, 0, 0, 0.5f);

        Array<FloatArray> polygons = mSkeletonBounds.getPolygons();
        for (int i = 0, n = polygons.size; i < n; ++i) {
            FloatArray polygon = polygons.get(i);
            EarClippingTriangulator triangulator = new EarClippingTriangulator();
            // computeTriangles returns vertex indices, three per triangle, over a flat x,y list;
            // each index is doubled to reach its x, with y next. For example, index 3 gives x at 6
            // and y at 7.
            ShortArray trianglesIds = triangulator.computeTriangles(polygon);

            for (int j = 0, lim = trianglesIds.size; j < lim; j += 3) {

                short idx1 = trianglesIds.get(j);
                short idx2 = trianglesIds.get(j + 1);
                short idx3 = trianglesIds.get(j + 2);

                int x1 = idx1 * 2;
                int x2 = idx2 * 2;
                int x3 = idx3 * 2;

                shapeRenderer.triangle(
                        polygon.get(x1), polygon.get(x1+1),
                        polygon.get(x2), polygon.get(x2+1),
                        polygon.get(x3), polygon.get(x3+1)
                );
            }
        }

        shapeRenderer.end();

        //FINISH
        Gdx.gl20.glColorMask(true, true, true, true);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthFunc(GL20.GL_EQUAL);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The stage batch is ended so the polygon batch and the GL state changes don't interleave
        // with it, and it is restarted at the end; draw therefore needs an active batch.
        batch.end();
        if (mEnableMask) {
            drawMask(batch);
        }
        mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
        mPolygonBatch.begin();
        // The local origin in stage coordinates becomes the skeleton position, so parent
        // transforms move the skeleton; the actor's rotation and scale go onto the root bone
        // instead.
        Vector2 position = localToStageCoordinates(new Vector2(0, 0));
        Bone root = mSpineSkeleton.getRootBone();
        root.setRotation(getRotation());
        root.setScaleX(getScaleX());
        root.setScaleY(getScaleY());
        mSpineSkeleton.setX(position.x);
        mSpineSkeleton.setY(position.y);
        mSpineSkeleton.setFlipX(mFlipX);
        mSpineSkeleton.setFlipY(mFlipY);
        // The runtime fires a track's events in apply until update moves its time on, so the
        // state is applied once after each update, whatever pause and unpause come between.
        if (!mApplied) {
            mApplied = true;
            mAnimationState.apply(mSpineSkeleton);
        }
        // Recomputed on every draw, even while paused, so changes to the root bone, position and
        // flips show without an act.
        mSpineSkeleton.updateWorldTransform();
        mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);
        mPolygonBatch.end();
        // Depth testing is turned off whether or not a mask was drawn, which clears the state
        // drawMask leaves on.
        Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
        batch.begin();
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        if ((touchable && getTouchable() != Touchable.enabled) || !isVisible()) return null;
        // The skeleton bounds are in the coordinates draw placed the skeleton in, so the local
        // point is converted to stage coordinates first.
        Vector2 position = localToStageCoordinates(new Vector2(x, y));
        // The bounding-box test is a cheap rejection before the polygon test; a polygon hit
        // records which attachment was touched.
        if (mEnableHitBounding && mSkeletonBounds.aabbContainsPoint(position.x, position.y)) {
            BoundingBoxAttachment attachment = mSkeletonBounds.containsPoint(position.x, position.y);
            if (attachment != null) {
                mHitBounding = attachment.getName();
                return this;
            }
        }
        // The fallback works in local coordinates. Adding half the width makes the test span from
        // -width/2 to width/2 around the origin and from 0 to height upward. With width 100, x =
        // -30 becomes 20, which is inside.
        x += mRectBounds.width / 2;
        return x >= 0 && x < mRectBounds.width && y >= 0 && y < mRectBounds.height ? this : null;
    }

    private void updateRectBounds() {
        // Scale is included so the bounds follow the scaled size.
        float width = getWidth() * getScaleX();
        float height = getHeight() * getScaleY();
        mRectBounds.x = getX() - width / 2;
        mRectBounds.y = getY();
        mRectBounds.width = width;
        mRectBounds.height = height;
    }

    public void disableHitBounding() {
        mEnableHitBounding = false;
    }

    /**
     * While paused, draw keeps rendering the last applied pose.
     */
    public void setPause(boolean pause) {
        mPause = pause;
    }

    public void setFlipX(boolean flipX) {
        this.mFlipX = flipX;
    }

    public void setFlipY(boolean flipY) {
        this.mFlipY = flipY;
    }

    public boolean isPause() {
        return mPause;
    }

    public boolean isFlipX() {
        return mFlipX;
    }

    public boolean isFlipY() {
        return mFlipY;
    }

    /**
     * Sets the time scale of the whole state, so every track is affected.
     */
    public void setTimeScale(float timeScale) {
        mAnimationState.setTimeScale(timeScale);
    }

    @Override
    public Color getColor() {
        // Returns the skeleton's live colour object, so changing it tints the rendering directly.
        return mSpineSkeleton.getColor();
    }

    @Override
    public void setColor(Color color) {
        mSpineSkeleton.getColor().set(color);
    }

    /**
     * Freezes track 0's current entry where it is rather than rewinding it; track 0 must have an
     * entry.
     */
    public void reset() {
        mAnimationState.getCurrent(0).setTimeScale(0f);
    }

    public String getHitBounding() {
        return mHitBounding;
    }

    public void setEnableMask(boolean enableMask) {
        mEnableMask = enableMask;
    }

    /**
     * Unknown skin names are ignored and the current skin stays.
     */
    public void setSkin(String name) {
        if (mSpineSkeleton.getData().findSkin(name) != null) {
            mSpineSkeleton.setSkin(name);
        }
    }

    public void setAnimation(int track, String name, float timeScale, boolean loop) {
        mAnimationState.setAnimation(track, name, loop);
        // The time scale is set on the whole state, not only on this track.
        mAnimationState.setTimeScale(timeScale);
        // Only track 0 resets the skeleton to setup pose, so bones, slots and slot colours left by
        // the previous main animation don't carry over; other tracks layer on the current pose.
        if (track == 0) mSpineSkeleton.setToSetupPose();
    }

    public void setAnimation(int track, String name, boolean loop) {
        setAnimation(track, name, 1f, loop);
    }

    public void setAnimation(String name, float timeScale, boolean loop) {
        setAnimation(0, name, timeScale, loop);
    }

    public void setAnimation(String name, boolean loop) {
        setAnimation(0, name, loop);
    }

    /**
     * The callback receives each event name, and "complete" each time the entry completes; an
     * event that is itself named "complete" can't be told apart.
     */
    public void setAnimation(String name, boolean loop, final Callback<String> callback) {
        setAnimation(name, loop, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {
            }

            @Override
            public void end(AnimationState.TrackEntry entry) {
            }

            @Override
            public void event(AnimationState.TrackEntry entry, final Event event) {
                if (callback != null) {
                    callback.onCallback(event.getData().getName());
                }
            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback("complete");
                }
            }
        });
    }

    public void setAnimation(String name, boolean loop, AnimationState.AnimationStateListener animationStateListener) {
        setAnimation(0, name, loop);
        // Right after setAnimation, track 0's current entry is the new one, so the listener
        // follows only that entry and is dropped when the track gets a new entry.
        mAnimationState.getCurrent(0).setListener(animationStateListener);
    }

    /**
     * Queues the animation after the track's current or last queued entry, starting after the
     * given delay.
     */
    public void addAnimation(int track, String name, boolean loop, float delay) {
        mAnimationState.addAnimation(track, name, loop, delay);
    }

    public void addAnimation(String name, boolean loop, float delay) {
        addAnimation(0, name, loop, delay);
    }

    public void clearTrack(int trackIndex) {
        mAnimationState.clearTrack(trackIndex);
    }

    public String getAnimationName() {
        AnimationState.TrackEntry trackEntry = mAnimationState.getCurrent(0);
        // Returns an empty string when track 0 has no entry.
        return trackEntry != null ? trackEntry.getAnimation().getName() : "";
    }

    public void addListener(AnimationState.AnimationStateListener animationStateListener) {
        // State-level listeners hear every track and every entry, unlike the per-entry listener
        // set in setAnimation.
        mAnimationState.addListener(animationStateListener);
    }

    public void addListener(final Callback<String> callback) {
        mAnimationState.addListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {
            }

            @Override
            public void end(AnimationState.TrackEntry entry) {
            }

            @Override
            public void event(AnimationState.TrackEntry entry, final Event event) {
                if (callback != null) {
                    callback.onCallback(event.getData().getName());
                }
            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                if (callback != null) {
                    callback.onCallback("complete");
                }
            }
        });
    }

    public Rectangle getBounds() {
        // Returns the live rectangle, which the next unpaused act overwrites.
        return mRectBounds;
    }

    public SkeletonBounds getSkeletonBounds() {
        return mSkeletonBounds;
    }

    public Bone findBone(String name) {
        return mSpineSkeleton.findBone(name);
    }

    public Slot findSlot(String name) {
        return mSpineSkeleton.findSlot(name);
    }

    public void setAttachment(String slot, String attachment) {
        mSpineSkeleton.setAttachment(slot, attachment);
    }

    public void paintAllSlots(Color color) {
        // Overwrites each slot's own colour, separate from the skeleton colour set through
        // setColor; the setup-pose reset done by setAnimation on track 0 restores slot colours
        // from the data.
        for (Slot s : mSpineSkeleton.getSlots()) {
            s.getColor().set(color);
        }
    }

    @Override
    public void dispose() {
        mPolygonBatch.dispose();
        shapeRenderer.dispose();
    }

    public static void clearCache() {
        // Existing actors keep their skeletons; only later constructions read the files again.
        mCache.clear();
    }
}
