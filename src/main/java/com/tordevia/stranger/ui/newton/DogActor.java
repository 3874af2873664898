/*
 * Builds a dog scene from three separate Spine skeletons (dog, bag and ball) that this actor acts
 * and draws itself rather than adding as children. The ball is drawn first so it sits behind the
 * others. Hit testing and the reported position come from the dog skeleton alone. goGetBall sends
 * dog and bag running right; depending on a progress flag, they then either jump, run back
 * carrying the ball and sit to drop it, or hit the fence and report through a callback. The dog's
 * listener returns the dog and bag to their idle chain after certain one-shot animations and turns
 * bark events into sound.
 */
package com.tordevia.stranger.ui.newton;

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

public class DogActor extends Actor implements Disposable {
    /**
     * Seconds for one leg of the run, used both out and back.
     */
    private static final float NORMAL_TIME = 2.5f;
    /**
     * World units covered in one leg, giving 800 units per second.
     */
    private static final float NORMAL_DISTANCE = 2000;

    public SpineActor mDog;
    public SpineActor mBag;
    private SpineActor mBall;
    /**
     * The ball starts drawn, showing its "static-away" animation.
     */
    private boolean mBallVisible = true;

    public DogActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/dog.atlas");

        mDog = new SpineActor("spine/newton/dog.skel",
                "idle-1",
                0.8f,
                true,
                atlas);
        // These bounds matter because hit and getX/getY delegate to the dog skeleton.
        mDog.setBounds(3200,122,350,150);
        mDog.setFlipX(true);

        mBag = new SpineActor("spine/newton/dog-bag.skel",
                "idle-1",
                0.8f,
                true,
                atlas);
        // Bag and ball share the dog's start point so the three skeletons overlay exactly.
        mBag.setPosition(3200, 122);
        mBag.setFlipX(true);

        mBall = new SpineActor("spine/newton/dog-ball.skel",
                "static-away",
                0.8f,
                true,
                atlas);
        mBall.setPosition(3200, 122);
        mBall.setFlipX(true);

        mDog.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String currentAnimation = mDog.getAnimationName();
                // These three one-shots return to idle when they complete; other completions, such
                // as hit-fence or jump, do not.
                if (("idle-3".equals(currentAnimation)
                        || "grrr".equals(currentAnimation)
                        || "drop-sit".equals(currentAnimation))
                        && "complete".equals(event)) {
                    doIdle();
                } else if ("sound-bark".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/newton/dog_bark");
                }
            }
        });
        doIdle();
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // Standard scene2d rule: a touchable-only query skips this actor unless it is enabled.
        if (touchable && this.getTouchable() != Touchable.enabled) {
            return null;
        }

        Vector2 vector2 = new Vector2(x, y);
        // The point is shifted into the dog skeleton's local space by subtracting its position;
        // bag and ball never take hits.
        if (mDog.hit(vector2.x - mDog.getX(), vector2.y - mDog.getY(), touchable) != null) {
            return this;
        }

        return null;
    }

    @Override
    public float getX() {
        // This actor's own position is never set, so callers see wherever the dog skeleton has
        // moved.
        return mDog.getX();
    }

    @Override
    public float getY() {
        return mDog.getY();
    }

    @Override
    public void act(float delta) {
        // super.act runs this actor's own delayed actions (jump or fence hit); the skeletons' move
        // actions advance only because they are acted here.
        super.act(delta);
        mBall.act(delta);
        mDog.act(delta);
        mBag.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // While the ball is hidden, only dog and bag are drawn.
        if (mBallVisible) {
            mBall.draw(batch, parentAlpha);
        }
        mDog.draw(batch, parentAlpha);
        mBag.draw(batch, parentAlpha);
    }

    public void doIdle() {
        // Queues rather than sets, so the idle sequence follows whatever is playing; each call
        // appends three more entries for the dog and the bag.
        mDog.addAnimation("idle-1", false, 0);
        mDog.addAnimation("idle-2", false, 0);
        mDog.addAnimation("idle-3", false, 0);

        mBag.addAnimation("idle-1", false, 0);
        mBag.addAnimation("idle-2", false, 0);
        mBag.addAnimation("idle-3", false, 0);
    }

    public void goGetBall(final Callback<Void> callback) {
        mBallVisible = false;

        // Read once, so the flip callback and the delayed action agree for this run.
        final boolean findEvent = GameProgress.findEvent("use_finger");

        mDog.setAnimation("stand-up+run", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                // The "flip" event turns dog and bag to face right and moves both 2000 units right
                // over 2.5 seconds.
                if ("flip".equals(event)) {
                    mDog.setFlipX(false);
                    mDog.addAction(Actions.sequence(
                            Actions.moveBy(NORMAL_DISTANCE, 0, NORMAL_TIME),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Without the flag, reaching the far end sends the dog back
                                    // with the ball; with it, the dog stays there.
                                    if (!findEvent) {
                                        bringBall();
                                    }
                                }
                            })));

                    mBag.setFlipX(false);
                    mBag.addAction(Actions.moveBy(NORMAL_DISTANCE, 0, NORMAL_TIME));
                }
            }
        });
        mDog.addAnimation("running-faster", true, 0);

        mBag.setAnimation("stand-up+run", false);
        mBag.addAnimation("running-faster", true, 0);

        // The 3.1 second timer runs from this call, not from the flip event: it triggers a jump
        // without the flag, or the fence hit with it.
        this.addAction(Actions.delay(3.1f, Actions.run(new Runnable() {
            @Override
            public void run() {
                if (!findEvent) {
                    jump();
                } else {
                    // Calls the overload below that takes a callback, not the scene2d hit test.
                    hit(callback);
                }
            }
        })));
    }

    public void bringBall() {
        mBallVisible = true;

        // for dog
        mDog.setAnimation("running-faster", true);
        mDog.setFlipX(true);
        mDog.addAction(Actions.sequence(Actions.moveBy(-NORMAL_DISTANCE, 0, NORMAL_TIME), Actions.run(new Runnable() {
            @Override
            public void run() {
                dropBall();
            }
        })));

        //for bag
        mBag.setAnimation("running-faster", true);
        mBag.setFlipX(true);
        mBag.addAction(Actions.moveBy(-NORMAL_DISTANCE, 0, NORMAL_TIME));

        //for ball
        mBall.setAnimation("running-faster", true);
        // The ball is placed at 5200, the far end of the outward run, then moves back alongside
        // dog and bag.
        mBall.setPosition(3200 + NORMAL_DISTANCE, 122);
        mBall.setFlipX(true);
        mBall.addAction(Actions.moveBy(-NORMAL_DISTANCE, 0, NORMAL_TIME));

        // Half a second into the return, all three skeletons jump.
        this.addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
            @Override
            public void run() {
                jump();
            }
        })));
    }

    public void jump() {
        mDog.setAnimation("jump", false);
        mBag.setAnimation("jump", false);
        mBall.setAnimation("jump", false);

        // After the jump, each skeleton goes back to looping running-faster so the run continues.
        mDog.addAnimation("running-faster",true,0);
        mBag.addAnimation("running-faster",true,0);
        mBall.addAnimation("running-faster",true,0);
    }

    public void dropBall() {
        // When drop-sit completes, the dog's listener calls doIdle, which queues idle for dog and
        // bag; the ball gets no further animation here.
        mDog.setAnimation("drop-sit", false);
        mBag.setAnimation("drop-sit", false);
        mBall.setAnimation("drop-sit", false);
    }

    public void hit(Callback<Void> callback) {
        mDog.setAnimation("hit-fence", false);
        mBag.setAnimation("hit-fence", false);
        // The callback fires at once, before hit-fence finishes, with null as its Void value.
        callback.onCallback(null);
    }

    public void setBallVisible(boolean visible) {
        mBallVisible = visible;
    }

    /**
     * When grrr completes, the dog's listener returns it to idle.
     */
    public void makeGrowl() {
        mDog.setAnimation("grrr", false);
        AudioPlayer.getInstance().playSound("sfx/newton/dog_growl");
    }

    @Override
    public void dispose() {
        mBag.dispose();
        mBall.dispose();
        mDog.dispose();
    }
}
