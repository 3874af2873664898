/*
 * Animates a raven that sits on a grave or in a tree, flies between them, and can be shown stuck
 * on honey; the "use_honey" event chooses its starting perch. Each flight moves the whole group by
 * (-700, 180) toward the tree or (700, -180) toward the grave over 1.25 seconds. setFlipX makes
 * the skeleton face the way it travels, and land, idle and idle-2 are queued at the end. onGrave
 * records the perch and stops goTree and backToGrave from repeating. A skeleton event plays the
 * raven sound only while the group overlaps the camera's horizontal view.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;

public class RavenActor extends Group implements Disposable {

    public SpineActor mCurrent;
    /**
     * True while the raven is on the grave; goTree and backToGrave change it, goStuckOnHoney does
     * not.
     */
    private boolean onGrave = true;

    public RavenActor() {

        TextureAtlas ravenAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/raven.atlas");
        setSize(150, 120);

        // Grave x is 2910 - 75 = 2835 and tree x is 2210 - 75 = 2135, so the two spots differ by
        // exactly the (-700, 180) flight offset.
        if (!GameProgress.findEvent("use_honey")) {
            setPosition(2910f, 420f, Align.bottom);
        } else {
            setPosition(2210f, 600f, Align.bottom);
            onGrave = false;
        }

        mCurrent = new SpineActor("spine/davinci/raven.skel", "idle", 0.35f, true, ravenAtlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                // Each time idle-2 reports "complete", doIdle queues idle and idle-2 again, which
                // keeps the raven cycling between the two.
                if ("idle-2".equals(mCurrent.getAnimationName()) && "complete".equals(event)) {
                    doIdle();
                } else if ("sound-raven".equals(event)) {
                    ravenSound();
                }
            }
        });
        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        // idle plays once, then idle-2 loops.
        mCurrent.setAnimation("idle", false);
        mCurrent.addAnimation("idle-2", true, 0);
    }

    public void flyToTree(float delay) {
        // Flipped to face left for the flight toward the tree; the land listener flips it back.
        mCurrent.setFlipX(true);

        // The delay lets the caller's take-off animation play before the group starts moving.
        addAction(Actions.sequence(
                Actions.delay(delay),
                Actions.moveBy(-700f, 180f, 1.25f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setAnimation("land", false, new Callback<String>() {
                            @Override
                            public void onCallback(String event) {
                                if ("complete".equals(event)) {
                                    mCurrent.setFlipX(false);
                                }
                            }
                        });
                        // These two play once, and the "complete" of idle-2 is caught by the
                        // constructor's listener to restart the idle cycle.
                        mCurrent.addAnimation("idle", false, 0);
                        mCurrent.addAnimation("idle-2", false, 0);
                    }
                })
        ));
    }

    public void goTree() {
        // Ignored unless on the grave, so repeated calls cannot start a second flight.
        if (onGrave) {

            onGrave = false;

            mCurrent.setFlipX(true);
            mCurrent.setAnimation("take-off", false);
            mCurrent.addAnimation("flying", true, 0);

            flyToTree(0);
        }
    }

    public void backToGrave() {
        // Once "use_honey" is recorded the raven never returns to the grave.
        if (!onGrave && !GameProgress.findEvent("use_honey")) {

            onGrave = true;

            mCurrent.setAnimation("take-off", false);
            mCurrent.addAnimation("flying", true, 0);
            mCurrent.setFlipX(false);

            addAction(Actions.sequence(
                    Actions.moveBy(700f, -180f, 1.25f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            mCurrent.setAnimation("land", false);
                            mCurrent.addAnimation("idle", false, 0);
                            mCurrent.addAnimation("idle-2", false, 0);
                        }
                    })
            ));
        }
    }

    /**
     * Timing: the flight to the grave ends at 1.25 s, the honey take-off runs at 2.25 s, and
     * doneCallback runs at 6.25 s. flyToTree's 4.1 s delay starts the tree flight at 6.35 s, so
     * the callback runs 0.1 s before the raven starts moving. The given skeleton plays its own
     * take-off-honey in step with the raven.
     */
    public void goStuckOnHoney(final SpineActor spineActor, final Runnable doneCallback) {

        mCurrent.setAnimation("take-off", false);
        mCurrent.addAnimation("flying", true, 0);
        mCurrent.setFlipX(false);

        addAction(Actions.sequence(
                Actions.moveBy(700f, -180f, 1.25f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setAnimation("land", false);
                        mCurrent.addAnimation("idle", false, 0);
                        mCurrent.addAnimation("idle-2", false, 0);
                    }
                }),
                Actions.delay(1f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setFlipX(true);

                        // Both skeletons start take-off-honey in the same frame so the pair
                        // animate together.
                        spineActor.setAnimation("take-off-honey", false);
                        mCurrent.setAnimation("take-off-honey", false);

                        mCurrent.addAnimation("flying", true, 0);

                        flyToTree(4.1f);
                    }
                }),
                Actions.delay(4f),
                Actions.run(doneCallback)
        ));

    }

    public void ravenSound() {
        // Skips the sound while the raven is out of view.
        if (inCamera()) {
            AudioPlayer.getInstance().playSound("sfx/davinci/raven-1");
        }
    }

    // True while the raven overlaps the camera's horizontal view
    private boolean inCamera() {
        Camera camera = getStage().getCamera();
        // Example: camera x 1000 with viewport 800 gives a left edge of 600, so a group x plus
        // half width below 600 is out of view.
        if (getX() + getWidth() / 2 < (camera.position.x - camera.viewportWidth / 2)) {
            return false;
        }

        if (getX() - mCurrent.getWidth() / 2 > (camera.position.x + camera.viewportWidth / 2)) {
            return false;
        }
        return true;
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
