/*
 * Plays the story as a Spine animation with background music, a voice track and timed subtitles.
 * The subtitle lines come from an XML file chosen by the current language and are shown against
 * time accumulated in render. Key presses (Escape, Enter, Space) and touches are counted by
 * resolveInput: the first reveals a skip image, the second jumps to LoadingScreen. The animation
 * reports completion through a callback, which also moves to LoadingScreen after half a second.
 * pause, resume and hide pause, restart and stop both audio tracks.
 */
package com.tordevia.stranger.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.enums.SubtitlesConfig;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.Tools;

import java.util.ArrayList;

public class StoryScreen implements Screen {

    /**
     * HEIGHT and WIDTH size the viewport and the letterbox test; MAX_WIDTH is the width above
     * which the animation is scaled up.
     */
    private static float HEIGHT = 720;
    private static float MAX_WIDTH = 1280;
    private static float WIDTH = 1080;

    private SpineActor mStoryActor;
    private Image mImgSkip;
    /**
     * Counts inputs; only the first and second have an effect, later ones do nothing.
     */
    private int mInputCounter = 0;

    /**
     * Index of the subtitle line being timed; it can run past the end of lines, and reads are
     * clamped.
     */
    private int actualLine = 0;

    private ArrayList<SubtitleLine> lines = new ArrayList<SubtitleLine>();
    private Label lblSubtitle;
    /**
     * Seconds elapsed, summed from the frame delta on each render.
     */
    private float totalTime = 0;

    /**
     * The minimum world is 1080x720, extended in either direction to fit the screen; the overrides
     * count the skip keys and every touch as inputs, then still pass the event on to the stage.
     */
    public Stage mStage = new Stage(new ExtendViewport(WIDTH, HEIGHT)) {

        @Override
        public boolean keyDown(int keycode) {
            if (keycode == Keys.ESCAPE || keycode == Keys.ENTER || keycode == Keys.SPACE) {
                resolveInput();
            }
            return super.keyDown(keycode);
        }

        @Override
        public boolean touchDown(int x, int y, int pointer, int button) {
            resolveInput();
            return super.touchDown(x, y, pointer, button);
        }
    };

    public StoryScreen() {
        TextureAtlas storyAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/story_game-1.atlas");
        TextureAtlas storyAtlas2 = AssetsHandler.getTextureAtlas("gfx/hidef/story_game-2.atlas");
        TextureAtlas storyAtlas3 = AssetsHandler.getTextureAtlas("gfx/hidef/story_game-3.atlas");
        TextureAtlas storyAtlas4 = AssetsHandler.getTextureAtlas("gfx/hidef/story_game-4.atlas");

        AudioPlayer.getInstance().playMusic("mfx/story_music", false);
        AudioPlayer.getInstance().playMusic("mfx/story_voice", AudioPlayer.MFXType.VOICE, false);

        // All four atlases are handed to the Spine actor; the fourth also supplies the skip image
        // below.
        mStoryActor = new SpineActor("spine/story-game.skel", "animation",
                new TextureAtlas[]{storyAtlas, storyAtlas2, storyAtlas3, storyAtlas4});
        mStoryActor.setPosition(mStage.getWidth() / 2, mStage.getHeight() / 2);
        mStage.addActor(mStoryActor);

        // On the "complete" event, skipStory is scheduled 0.5 seconds later as a stage action, so
        // it runs during a later act call.
        mStoryActor.setAnimation("animation", false, new Callback<String>() {
            @Override
            public void onCallback(String animation) {
                if ("complete".equals(animation)) {
                    mStage.addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            skipStory();
                        }
                    })));
                }
            }
        });

        // Scales up only on wide stages: at a stage width of 1600 the ratio is 1.25; at 1280 or
        // less the actor keeps scale 1.
        float ratio = mStage.getWidth() / MAX_WIDTH;
        if (ratio > 1) mStoryActor.setScale(ratio);

        // Letterboxes a stage taller than 720: at a height of 800 each bar is 40 high, one at the
        // top and one at the bottom.
        if (mStage.getHeight() > HEIGHT) {
            float blackHeight = (mStage.getHeight() - HEIGHT) / 2;

            mStage.addActor(new OverlayerActor(0, mStage.getHeight() - blackHeight,
                    mStage.getWidth(), blackHeight, Color.BLACK));
            mStage.addActor(new OverlayerActor(0, 0, mStage.getWidth(), blackHeight, Color.BLACK));
        }

        // setup the skip image
        mImgSkip = new Image(storyAtlas4.findRegion("skip-button"));
        // Bottom-right corner, hidden until the first input.
        mImgSkip.setPosition(mStage.getWidth() - mImgSkip.getWidth(), 0);
        mImgSkip.setVisible(false);
        mStage.addActor(mImgSkip);

        final String subtitlesPath = "lang/story_" + LanguagesManager.getInstance().getLanguage() + ".xml";
        // If the file fails to load or parse, the error is only logged, and lines keeps whatever
        // was parsed before the failure.
        try {
            final XmlReader reader = new XmlReader();
            final XmlReader.Element rootElem = reader.parse(Gdx.files.internal(subtitlesPath));
            parseSubtitles(rootElem);
        } catch (Exception e) {
            System.out.println("Error loading languages file " + subtitlesPath);
        }

        BitmapFont bitmapFont = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
        // Spans the full stage width with centred, wrapped text near the bottom; it is made
        // untouchable so touches are not handled by the label.
        lblSubtitle = new Label(" ", new LabelStyle(bitmapFont, Color.WHITE));
        lblSubtitle.setWrap(true);
        lblSubtitle.setWidth(mStage.getWidth());
        lblSubtitle.setY(25);
        lblSubtitle.setFontScale(0.75f);
        lblSubtitle.setAlignment(Align.center);
        lblSubtitle.setTouchable(Touchable.disabled);
        mStage.addActor(lblSubtitle);
    }

    /**
     * A missing from or to attribute leaves that time at 0; a missing "to" makes the line expire
     * at once, since any positive time exceeds it. A non-numeric value throws, ending the loop and
     * leaving lines with the entries added so far.
     */
    private void parseSubtitles(XmlReader.Element rootElem) {
        Array<XmlReader.Element> subtitles = rootElem.getChildrenByName("subtitle");
        for (int i = 0; i < subtitles.size; i++) {
            ObjectMap<String, String> attributes = subtitles.get(i).getAttributes();

            SubtitleLine line = new SubtitleLine();

            final String from = attributes.get("from");
            if (from != null) line.from = Float.valueOf(from);

            final String to = attributes.get("to");
            if (to != null) line.timeTo = Float.valueOf(to);

            line.text = attributes.get("text");

            lines.add(line);
        }
    }

    /**
     * The first input shows the skip image and the second calls skipStory; any input after that
     * matches no case.
     */
    public void resolveInput() {
        mInputCounter++;
        switch (mInputCounter) {
            case 1:
                mImgSkip.setVisible(true);
                break;
            case 2:
                skipStory();
                break;
        }
    }

    public void skipStory() {
        ScreenManager.getInstance().changeScreen(new LoadingScreen());
    }

    @Override
    public void render(float delta) {
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        // Runs after drawing, so a subtitle change shows from the next frame.
        updateSubtitles();
    }

    private void updateSubtitles() {
        // Time accumulates even while subtitles are off, so turning them on mid-story picks up at
        // the right point.
        totalTime += Gdx.graphics.getDeltaTime();
        if (Tools.getSubtitlesConfig() == SubtitlesConfig.OFF || lines.isEmpty()) return;

        // The clamp keeps reading the last line once actualLine passes the end: with 3 lines and
        // actualLine 5 the index is 2, whose end time has passed, so the label is simply cleared
        // each frame.
        SubtitleLine line = lines.get(MathUtils.clamp(actualLine, 0, lines.size() - 1));
        // Before a line's start time nothing changes; at most one line is advanced per frame.
        if (line.from <= totalTime && totalTime <= line.timeTo) {
            lblSubtitle.setText(line.text);
        } else if (totalTime > line.timeTo) {
            lblSubtitle.setText("");
            actualLine++;
        }
    }

    @Override
    public void resize(int width, int height) { }

    @Override
    public void pause() {
        AudioPlayer.getInstance().pauseMusic("mfx/story_music");
        AudioPlayer.getInstance().pauseMusic("mfx/story_voice");
    }

    @Override
    public void resume() {
        // Restarts both tracks with the same calls as the constructor.
        AudioPlayer.getInstance().playMusic("mfx/story_music", false);
        AudioPlayer.getInstance().playMusic("mfx/story_voice", AudioPlayer.MFXType.VOICE, false);
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(mStage);
    }

    @Override
    public void hide() {
        AudioPlayer.getInstance().stopMusic("mfx/story_music");
        AudioPlayer.getInstance().stopMusic("mfx/story_voice");
    }

    @Override
    public void dispose() {
        // The Spine actor is disposed separately from the stage; the atlases come from
        // AssetsHandler and are not disposed here.
        mStoryActor.dispose();
        mStage.dispose();
    }

    /**
     * One subtitle entry: from and timeTo are seconds compared against totalTime, both 0 unless
     * the XML sets them.
     */
    public class SubtitleLine {
        float from;
        float timeTo;
        String text;
    }
}
