/*
 * Combines four Spine skeletons (machine, ball, golfer and an "over" skeleton drawn last) into one
 * scene actor, all placed at the same point. They are fields rather than stage children, so this
 * actor ticks and draws them by hand. Each frame, act checks whether a span around the golfer lies
 * fully inside the camera, fires a shot when it comes into view and resets when it is fully out of
 * view. The kind of shot depends on saved game progress, and when the ball animation completes it
 * enables a touch zone that the stage must hold under a fixed name. The other public methods are
 * cues the scene calls to switch animations, hide the ball or stop the automatic shooting.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;

/* Newton */
public class GolfActor extends Actor implements Disposable {
    /**
     * Only controls drawing of the ball; the ball skeleton keeps acting while hidden.
     */
    private boolean mBallVisible = true;
    private SpineActor mMachineActor;
    private SpineActor mBallActor;
    private SpineActor mGolferActor;
    private SpineActor mOverActor;
    /**
     * Once stopFinalShot sets this, act no longer triggers shots or resets.
     */
    private boolean mFinalShot;
    /**
     * Edge flag so a shot fires once per entry into view and a reset once per full exit, not on
     * every frame.
     */
    private boolean mInCamera;

    public GolfActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/golf.atlas");

        // All four skeletons share the atlas, the 0.55 scale and the same position, so their parts
        // line up.
        mMachineActor = new SpineActor("spine/newton/golf-machine.skel", "idle-1", 0.55f, true, textureAtlas);
        mMachineActor.setPosition(4410, 420);

        mBallActor = new SpineActor("spine/newton/golf-ball.skel", "static-1", 0.55f, true, textureAtlas);
        mBallActor.setPosition(4410, 420);

        mGolferActor = new SpineActor("spine/newton/golfer.skel", "idle-1", 0.55f, true, textureAtlas);
        mGolferActor.setPosition(4410, 420);

        mOverActor = new SpineActor("spine/newton/golf-machine-overs.skel", "animation", 0.55f, true, textureAtlas);
        mOverActor.setPosition(4410, 420);
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // When touch filtering is requested, a disabled or children-only actor reports no hit.
        if (touchable && getTouchable() != Touchable.enabled) return null;

        Vector2 tmp = new Vector2(x, y);
        // Only the golfer skeleton is hit-tested, in its local coordinates; a hit returns this
        // composite, so listeners on GolfActor receive the touch.
        if (mGolferActor.hit(tmp.x - mGolferActor.getX(), tmp.y - mGolferActor.getY(), touchable) != null)
            return this;

        return null;
    }

    @Override
    public float getX() {
        // The position reported to the stage follows the golfer skeleton's bounds, not this
        // actor's own x and y fields.
        return mGolferActor.getSkeletonBounds().getMinX();
    }

    @Override
    public float getY() {
        return mGolferActor.getSkeletonBounds().getMinY();
    }

    @Override
    public void act(float delta) {
        // Runs actions added to this actor itself; the four skeletons are not children, so they
        // are ticked explicitly below.
        super.act(delta);

        Camera camera = getStage().getCamera();

        float leftBorder = camera.position.x - camera.viewportWidth / 2;
        float rightBorder = camera.position.x + camera.viewportWidth / 2;
        // The watched span runs from 650 left to 250 right of the golfer. Example: a camera at x
        // 5000 with width 1920 gives borders 4040 and 5960, and a golfer at 4410 gives 3760 and
        // 4660, so only the right end is visible and neither branch runs.
        float machineLeft = mGolferActor.getX() - 650;
        float machineRight = mGolferActor.getX() + 250;

        boolean leftInCamera = machineLeft >= leftBorder && machineLeft <= rightBorder;
        boolean rightInCamera = machineRight >= leftBorder && machineRight <= rightBorder;
        boolean fullInCamera = leftInCamera && rightInCamera;
        boolean noneInCamera = !leftInCamera && !rightInCamera;

        // Automatic shooting ends after the final-shot flag is set or once the out-shot event has
        // been saved.
        if (!mFinalShot && !GameProgress.findEvent("golfer_shot_out")) {
            if (fullInCamera && !mInCamera) {
                mInCamera = true;
                analyzeShoot();
            } else if (noneInCamera && mInCamera) {
                mInCamera = false;
                reset();
            }
        }

        mMachineActor.act(delta);
        mBallActor.act(delta);
        mGolferActor.act(delta);
        mOverActor.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Draw order sets the layering: machine at the back, then ball and golfer, with the over
        // skeleton on top.
        mMachineActor.draw(batch, parentAlpha);
        if (mBallVisible) mBallActor.draw(batch, parentAlpha);
        mGolferActor.draw(batch, parentAlpha);
        mOverActor.draw(batch, parentAlpha);
    }

    public void talk(float duration) {
        // Clearing first cancels a pending stop from an earlier talk, so it cannot cut this one
        // short.
        mGolferActor.clearActions();
        mGolferActor.setAnimation("talk", true);
        mGolferActor.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mGolferActor.clearActions();
        mGolferActor.setAnimation("idle-1", true);
    }

    public void reset() {
        mBallActor.setAnimation("static-1", true);
        mGolferActor.setAnimation("idle-1", true);
        // Needs this actor on a stage whose root holds an actor named ball_zone; the zone stays
        // disabled until the next normal shot completes.
        getStage().getRoot().findActor("ball_zone").setTouchable(Touchable.disabled);
    }

    public void analyzeShoot() {
        // Plays the normal shot until the gear event is saved, then the large out shot.
        if (!GameProgress.findEvent("use_gear_on_machine"))
            shot();
        else
            shotOut();
    }

    private void shot() {
        mGolferActor.setAnimation("shoot", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-shoot".equals(param)) {
                    shotSound();
                }
            }
        });
        // Queued with no delay after the non-looping shoot, so the golfer waits in a loop once the
        // swing ends.
        mGolferActor.addAnimation("waiting-ball", true, 0);

        mBallActor.setAnimation("shoot", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-hole".equals(param)) {
                    AudioPlayer.getInstance().playSound("sfx/newton/golfball_hole");
                } else if ("complete".equals(param)) {
                    // The ball animation has finished; only now can the player touch the ball
                    // zone.
                    getStage().getRoot().findActor("ball_zone").setTouchable(Touchable.enabled);
                }
            }
        });
    }

    public void shotOut() {
        mGolferActor.setAnimation("shoot", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-shoot".equals(param)) {
                    shotSound();
                }
            }
        });
        mGolferActor.addAnimation("waiting-ball", true, 0);

        mBallActor.setAnimation("shoot-large", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-woosh".equals(param)) {
                    AudioPlayer.getInstance().playSound("sfx/newton/golfball_whoosh");
                    AudioPlayer.getInstance().playSound("sfx/newton/golfball_rolling");
                } else if ("complete".equals(param))
                    getStage().getRoot().findActor("ballout_zone").setTouchable(Touchable.enabled);

            }
        });

        // Saved as soon as the shot starts, not on completion, so from the next frame act stops
        // reacting to the camera.
        GameProgress.saveEvent("golfer_shot_out");
    }

    public void setBallVisible(boolean ballVisible) {
        mBallVisible = ballVisible;
    }

    public void stopFinalShot() {
        // Only sets the flag that ends act's automatic shoot and reset handling.
        mFinalShot = true;
    }

    public void receiveBall() {
        mBallVisible = true;
        // Both skeletons play the non-looping ball-golfer animation together, and the ball is made
        // visible first.
        mGolferActor.setAnimation("ball-golfer", false);
        mBallActor.setAnimation("ball-golfer", false);
    }

    public void makeItRush() {
        mMachineActor.setAnimation("idle-engrane", true);
    }

    public void idleNoBall() {
        mGolferActor.setAnimation("idle-noball", true);
    }

    public void staticShotOut() {
        idleNoBall();
        mBallActor.setAnimation("static-3", true);
    }

    public void waitingBall() {
        idleNoBall();
        // Hides the ball while the golfer idles without it; receiveBall or setBallVisible shows it
        // again.
        mBallVisible = false;
    }

    public void shotSound() {
        AudioPlayer.getInstance().playSound("sfx/newton/golfball_hit_1");
    }

    @Override
    public void dispose() {
        // Releases all four skeletons this actor created.
        mBallActor.dispose();
        mGolferActor.dispose();
        mMachineActor.dispose();
        mOverActor.dispose();
    }
}
