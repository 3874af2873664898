package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/**
 * The two jesters locked behind the bars, with the same skeletons as JestersActor.
 */
public class JestersJailActor extends Group implements Disposable {
    private SpineActor mJester;
    private SpineActor mLester;

    public JestersJailActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/jesters.atlas");
        setSize(400, 400);
        // In the cell, behind the bars (hit at 3000, 180).
        setPosition(2750, 260, Align.bottom);

        mJester = new SpineActor("spine/davinci/jester.skel", "idle-jail", 0.5f, true, atlas);
        mJester.setX(getWidth() / 4);
        addActor(mJester);

        mLester = new SpineActor("spine/davinci/lester.skel", "idle-jail", 0.5f, true, atlas);
        mLester.setX(getWidth() * 3 / 4);
        addActor(mLester);
    }

    public void talk(final String name, float talkTime) {
        SpineActor spineActor = "jester".equals(name) ? mJester : mLester;

        spineActor.clearActions();
        spineActor.setAnimation(1, "talk", true);
        spineActor.addAction(Actions.delay(talkTime, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk(name);
            }
        })));
    }

    public void stopTalk(String name) {
        SpineActor spineActor = "jester".equals(name) ? mJester : mLester;

        spineActor.clearActions();
        spineActor.setAnimation(1, "talk-stop", true);
    }

    /**
     * Both walk out through the gap of the loose bar, to the right, for the 3 s before the stage
     * fades out.
     */
    public void goOut() {
        mJester.setFlipX(true);
        mLester.setFlipX(true);
        mJester.setAnimation("walk", true);
        mLester.setAnimation("walk", true);
        addAction(Actions.moveBy(350, -80, 3f));
    }

    @Override
    public void dispose() {
        mJester.dispose();
        mLester.dispose();
    }
}
