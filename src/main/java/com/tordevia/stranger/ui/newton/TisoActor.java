/*
 * A figure in the Newton backstreet scene, drawn by one Spine skeleton that starts on a looping
 * idle animation. The 200 by 400 group is placed by its bottom centre at (2380, 340). talk
 * switches track 1 to a looping talk animation and schedules stopTalk after the given seconds, and
 * stopTalk switches it to talk-stop.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/* Newton - backstreet */
public class TisoActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public TisoActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/tiso.atlas");

        setSize(200, 400);
        setPosition(2380, 340, Align.bottom);

        mCurrent = new SpineActor("spine/newton/tiso.skel", "idle-1", 0.7F, true, textureAtlas);
        // Device.area treats a Spine actor's rectangle as centred on its x, so half the group's
        // width puts the figure in the middle of the group.
        mCurrent.setX(getWidth() / 2);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        // Clearing first drops any stopTalk still waiting from an earlier talk, so only the timer
        // of the latest call fires.
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
