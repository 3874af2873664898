/*
 * Wraps one Spine skeleton of an archer inside a scene2d group anchored at its bottom centre. The
 * type string selects both the skeleton file and its skin. Calling shoot plays a one-shot shoot
 * animation, plays an arrow sound when that animation emits its sound event, and returns a counter
 * that cycles 1, 2, 3, 1.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;

public class ArcherActor extends Group implements Disposable {
    private static final int MAX_SHOOTS = 3;

    private SpineActor mCurrent;
    private String mType;
    /**
     * Seeded from GameProgress.countEvent for "use_horn", so the cycle continues from that value;
     * if the value is MAX_SHOOTS or more, the first shoot resets it to 1.
     */
    private int arrowCounter = GameProgress.countEvent("use_horn");

    public ArcherActor(String type, float scale, float toX, float toY) {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/archers.atlas");
        this.setPosition(toX, toY, Align.bottom);

        mCurrent = new SpineActor("spine/newton/"+type+".skel",
                "idle-1",
                scale,
                true,
                atlas);
        mCurrent.setSkin(type);
        this.addActor(mCurrent);

        mType = type;
    }

    /**
     *
     * @return number of shoots, restarting at 1 after the maximum
     */
    public int shoot() {
        // Example: a counter of 2 becomes 3, while a counter of 3 (or anything larger) wraps to 1.
        if (arrowCounter < MAX_SHOOTS) {
            arrowCounter++;
        } else {
            arrowCounter = 1;
        }

        // The sound is not played here but when the animation emits "sound-arrow", so it lands at
        // that point of the animation rather than when shoot is called.
        mCurrent.setAnimation("shoot", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-arrow".equals(event)) {
                    playSound();
                }
            }
        });
        return arrowCounter;
    }

    public void playSound() {
        // Only the exact "archer-1" type gets the first arrow sound; every other type string falls
        // back to the second.
        if ("archer-1".equals(mType)) {
            AudioPlayer.getInstance().playSound("sfx/newton/arrow_1");
        } else {
            AudioPlayer.getInstance().playSound("sfx/newton/arrow_2");
        }
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
