/*
 * Runs Robin as one Spine skeleton centred in a 250 by 450 group anchored bottom-centre at (1670,
 * 252), with an idle cycle that repeats itself. A listener on the skeleton restarts the cycle
 * whenever idle-3, idle-4 or shoot-end completes, so after talking or shooting the character goes
 * back to idling on its own. Talk loops until a delay calls doIdle, and shoot queues a four-part
 * sequence that ends back in the cycle.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.model.AnimationMix;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

/* Newton */
public class RobinActor extends Group implements Disposable {
    public SpineActor mCurrent;
    /**
     * Alternates the last animation of each idle cycle; it starts false, so the first cycle ends
     * with idle-4.
     */
    private boolean switchIdle;

    public RobinActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/robin.atlas");

        setSize(250, 450);
        setPosition(1670, 252, Align.bottom);

        Array<AnimationMix> mixArray = new Array<AnimationMix>();
        // Sets 0.5 s crossfade times for the listed animation pairs, passed to the skeleton
        // together with the list.
        mixArray.add(new AnimationMix("idle-1", "talk", 0.5F));
        mixArray.add(new AnimationMix("idle-3", "talk", 0.5F));
        mixArray.add(new AnimationMix("idle-4", "talk", 0.5F));
        mixArray.add(new AnimationMix("talk", "idle-1", 0.5F));
        mixArray.add(new AnimationMix("idle-1", "idle-1", 0.5F));
        mixArray.add(new AnimationMix("idle-3", "idle-1", 0.5F));
        mixArray.add(new AnimationMix("idle-4", "idle-1", 0.5F));
        mixArray.add(new AnimationMix("idle-1", "shoot-1", 0.5F));

        mCurrent = new SpineActor("spine/newton/robin.skel", "idle-1", 0.55F, true, mixArray, textureAtlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String currentName = mCurrent.getAnimationName();
                // Restart point: completion of idle-1 or talk does not restart the cycle, only
                // these three animations do.
                if (("idle-3".equals(currentName) || "idle-4".equals(currentName) || "shoot-end".equals(currentName)) && "complete".equals(event)) {
                    doIdle();
                } else if ("sound-arrow".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/newton/arrow_robin");
                }
            }
        });
        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        // The cycle is idle-1 twice, then idle-3 or idle-4 in turn; when that last one completes,
        // the listener calls doIdle again.
        String nextIdle = switchIdle ? "idle-3" : "idle-4";
        switchIdle = !switchIdle;
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-1", false, 0);
        mCurrent.addAnimation(nextIdle, false, 0);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        mCurrent.setAnimation("talk", true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                doIdle();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        doIdle();
    }

    public void setToShoot() {
        // Looping idle-1 never triggers the listener's restart, so the character holds this pose
        // until shoot is called.
        mCurrent.setAnimation("idle-1", true);
    }

    public void shoot() {
        mCurrent.setAnimation("shoot-1", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-arrow-stretching".equals(param)) {
                    AudioPlayer.getInstance().playSound("sfx/newton/arrow-stretching");
                }
            }
        });
        // The parts are queued with no delay; the completion of shoot-end brings back the idle
        // cycle through the listener.
        mCurrent.addAnimation("shoot-2", false, 0);
        mCurrent.addAnimation("shoot-3", false, 0);
        mCurrent.addAnimation("shoot-end", false, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
