/*
 * Shows the librarian as one flipped Spine skeleton inside a 200 by 400 group anchored
 * bottom-centre at (3480, 370), with talking timed on track 1.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/* Newton */
public class LibrarianActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public LibrarianActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/librarian.atlas");

        setSize(200, 400);
        setPosition(3480, 370, Align.bottom);

        mCurrent = new SpineActor("spine/newton/librarian.skel", "idle", 0.5F, true, textureAtlas);
        // Half the group's width puts the skeleton on the anchor: the group's x becomes 3480 minus
        // 100, so a child at 100 lands at 3480.
        mCurrent.setX(getWidth() / 2);
        mCurrent.setFlipX(true);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        // Clears any pending stop from a previous talk before scheduling a new one after duration
        // seconds.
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
