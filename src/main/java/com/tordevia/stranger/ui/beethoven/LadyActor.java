/*
 * Shows a lady skeleton in an alternating idle cycle, lets it be scared and clips its drawing to a
 * fixed rectangle. doIdle plays idle-1 followed by idle-2 or idle-3 in turn, and the listener
 * calls doIdle again when either completes. draw ends the batch so everything queued so far is
 * flushed without clipping, then turns on the GL scissor test for the rectangle. It draws the
 * children, flushes again under the scissor and switches the test off before handing the batch
 * back open.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.Tools;

public class LadyActor extends Group implements Disposable {

    public SpineActor mCurrent;
    /**
     * Starts false, so the first idle pass ends with idle-3 and the next with idle-2.
     */
    private boolean switchIdle;

    public LadyActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/th-pj-2.atlas");
        setPosition(2375, 590, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/th-pj-2.skel", "idle-1", 0.35f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String name = mCurrent.getAnimationName();
                if ("complete".equals(event)) {
                    if ("idle-2".equals(name) || "idle-3".equals(name)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        String anim = switchIdle ? "idle-2" : "idle-3";
        switchIdle = !switchIdle;
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation(anim, false, 0);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.end();

        // The stage corners at x 2100 and 2600 span 500 units, and the height spans 890 - 590 =
        // 300 units. stageToScreenCoordinates counts y down from the top, so tpRight's smaller
        // stage y gives the larger screen y and the height comes out positive.
        Vector2 btLeft = getStage().stageToScreenCoordinates(new Vector2(2100, Tools.BASELINE_HEIGHT - 590));
        Vector2 tpRight = getStage().stageToScreenCoordinates(new Vector2(2600, Tools.BASELINE_HEIGHT - 890));

        Gdx.gl20.glEnable(GL20.GL_SCISSOR_TEST);
        // HdpiUtils converts these logical screen units to backbuffer pixels before calling
        // glScissor, so the clip lines up on high-density displays.
        HdpiUtils.glScissor((int)btLeft.x, (int)btLeft.y,
                (int) (tpRight.x - btLeft.x), (int) (tpRight.y - btLeft.y));

        batch.begin();

        super.draw(batch, parentAlpha);

        // Ending the batch here flushes the children's sprites while the scissor test is still on;
        // disabling the test first would let them draw unclipped.
        batch.end();
        Gdx.gl20.glDisable(GL20.GL_SCISSOR_TEST);
        // The caller expects the batch to be open again, as it was on entry.
        batch.begin();
    }

    public void scare() {
        mCurrent.setAnimation("scared", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    doIdle();
                }
            }
        });
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
