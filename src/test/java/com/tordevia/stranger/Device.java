package com.tordevia.stranger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.spine.SkeletonBounds;
import com.tordevia.stranger.ui.CharacterActor;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.beethoven.RPSActor;
import com.tordevia.stranger.ui.davinci.VenusActor;
import com.tordevia.stranger.ui.newton.DogActor;
import com.tordevia.stranger.ui.newton.GolfActor;
import com.tordevia.stranger.screens.GamePlayScreen;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.StageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * The stand-in device: runs {@link AndroidLauncher} under Robolectric, gives its game view the
 * surface and frames that a device's render thread would, passes on taps and the Back key, and
 * shows what the screen would show as text.
 */
public class Device {
    public static final int WIDTH = 1280, HEIGHT = 720;

    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher launcher;
    private final AndroidGraphics graphics;
    private final GL10 gl10 = GLStandIn.gl10();

    public Device() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A device has an id; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e7d3a1c9b2f4e60");
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = controller.get();
        graphics = (AndroidGraphics) launcher.getGraphics();
        graphics.onSurfaceCreated(gl10, null);
        graphics.setGL20(GLStandIn.gl20());
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
    }

    /** Draws n frames, about 10 ms apart, running the main thread's messages before each. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            graphics.onDrawFrame(gl10);
        }
    }

    /** Draws frames until the condition holds or the seconds have passed; returns the condition. */
    public boolean until(BooleanSupplier condition, float seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frames(1);
        }
        return true;
    }

    public boolean untilScreen(Class<? extends Screen> type, float seconds) {
        return until(() -> type.isInstance(ScreenManager.getInstance().getActualScreen()), seconds);
    }

    /** Touches the screen at (x, y), pixels from the top left, and lets go on the next frame. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the middle of the first visible actor that the screen shows under this name. */
    public void tap(String name) {
        Actor actor = find(name);
        if (actor == null) throw new AssertionError("not on screen: " + name + "\n" + screen());
        tap(actor);
    }

    public void tap(Actor actor) {
        Rectangle area = area(actor);
        tap(area.x + area.width / 2, area.y + area.height / 2);
    }

    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    public void key(int code) {
        View view = graphics.getView();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }

    /** Closes the app as Android does, drawing the frames that pause and destroy wait for. */
    public void close() {
        Thread renderer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                graphics.onDrawFrame(gl10);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        renderer.start();
        if (!launcher.isFinishing()) launcher.finish();
        controller.pause().stop().destroy();
        renderer.interrupt();
    }

    public Screen screenShown() {
        return ScreenManager.getInstance().getActualScreen();
    }

    /** The stages of the current screen, the game scene first during gameplay. */
    public Stage[] stages() {
        Screen screen = screenShown();
        java.util.List<Stage> stages = new java.util.ArrayList<>();
        if (screen instanceof GamePlayScreen && StageManager.getInstance().getCurrentStage() != null) {
            stages.add(StageManager.getInstance().getCurrentStage());
        }
        for (Class<?> type = screen == null ? Object.class : screen.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Stage.class.isAssignableFrom(field.getType()) && !field.getName().equals("mCursorStage")) {
                    try {
                        field.setAccessible(true);
                        Stage stage = (Stage) field.get(screen);
                        if (stage != null && !stages.contains(stage)) stages.add(stage);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return stages.toArray(new Stage[0]);
    }

    /** What the screen shows: the screen, the scene during gameplay, and each visible actor that
     *  can be touched or shows text, with its name or text and its rectangle in screen pixels; a
     *  scene's clear things are listed too. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Screen screen = screenShown();
        out.append("screen ").append(screen == null ? "-" : screen.getClass().getSimpleName());
        for (Stage stage : stages()) {
            out.append("\n[").append(stage instanceof GameStage ? "scene " + ((GameStage) stage).mStageKey : stage.getClass().getSimpleName()).append(']');
            shown(stage.getRoot(), true, false, (actor, label) -> {
                Rectangle area = area(actor);
                out.append("\n  ").append(label).append(String.format(" (%.0f,%.0f %.0fx%.0f)", area.x, area.y, area.width, area.height));
            });
        }
        return out.toString();
    }

    /** Hands on each actor the group shows, with its label, in screen order; under a group that
     *  takes no touches only texts are shown. A scene's clear things still take taps, so its named
     *  ones are handed on too, but no clear text. */
    private void shown(Group group, boolean reached, boolean clear, BiConsumer<Actor, String> each) {
        for (Actor actor : group.getChildren()) {
            boolean hidden = clear || actor.getColor().a == 0;
            if (!actor.isVisible() || hidden && !(actor.getStage() instanceof GameStage)) continue;
            String label = label(actor);
            if (label != null && (reached || actor instanceof Label) && (!hidden || label.equals(actor.getName()))) {
                each.accept(actor, label);
            }
            if (actor instanceof Group && !(actor instanceof Button) && !(actor instanceof CharacterActor)) {
                shown((Group) actor, reached && actor.getTouchable() != Touchable.disabled, hidden, each);
            }
        }
    }

    /** The skeleton that decides where a tap reaches each kind of actor that holds one. */
    private static final Map<Class<?>, String> SKELETONS = Map.of(CharacterActor.class, "mCurrent",
            RPSActor.class, "mCurrent", VenusActor.class, "mCurrent", DogActor.class, "mDog", GolfActor.class, "mGolferActor");

    /** Where a tap reaches the actor, in screen pixels from the top left. A Spine actor is hit in
     *  its bounding boxes and in its rectangle centred on its x; a character, the dog, the golfer,
     *  Venus and the rps player through their skeleton. */
    public Rectangle area(Actor actor) {
        Actor holder = actor;
        for (Map.Entry<Class<?>, String> skeleton : SKELETONS.entrySet()) {
            if (skeleton.getKey().isInstance(holder)) actor = (Actor) field(holder, skeleton.getKey(), skeleton.getValue());
        }
        Rectangle area;
        if (actor instanceof SpineActor) {
            Rectangle bounds = ((SpineActor) actor).getBounds();
            area = stageArea(actor, -bounds.width / 2, 0, bounds.width, bounds.height);
            SkeletonBounds boxes = ((SpineActor) actor).getSkeletonBounds();
            if ((Boolean) field(actor, SpineActor.class, "mEnableHitBounding") && boxes.getPolygons().size > 0) {
                Rectangle box = new Rectangle(boxes.getMinX(), boxes.getMinY(), boxes.getWidth(), boxes.getHeight());
                area = area.area() == 0 ? box : area.merge(box);
            }
        } else {
            area = stageArea(actor, 0, 0, actor.getWidth(), actor.getHeight());
        }
        // A skeleton outside the stage's tree is hit in the frame of the actor that holds it.
        if (actor.getStage() == null) area = stageArea(holder, area.x, area.y, area.width, area.height);
        Vector2 a = holder.getStage().stageToScreenCoordinates(new Vector2(area.x, area.y + area.height));
        Vector2 b = holder.getStage().stageToScreenCoordinates(new Vector2(area.x + area.width, area.y));
        return new Rectangle(a.x, a.y, b.x - a.x, b.y - a.y);
    }

    private static Rectangle stageArea(Actor actor, float x, float y, float width, float height) {
        Vector2 a = actor.localToStageCoordinates(new Vector2(x, y));
        Vector2 b = actor.localToStageCoordinates(new Vector2(x + width, y + height));
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private String label(Actor actor) {
        if (actor instanceof Label) {
            String text = ((Label) actor).getText().toString().trim().replace('\n', ' ');
            return text.isEmpty() ? null : '"' + (text.length() > 60 ? text.substring(0, 60) + "..." : text) + '"';
        }
        // A scene's things and characters take taps through GameStage.touchUp, without listeners.
        boolean touchable = actor.getTouchable() == Touchable.enabled && (actor.getListeners().size > 0
                || actor.getStage() instanceof GameStage && actor.getName() != null && area(actor).area() > 0);
        if (!touchable) return null;
        if (actor.getName() != null) return actor.getName();
        Drawable drawable = actor instanceof Image ? ((Image) actor).getDrawable()
                : actor instanceof ImageButton ? ((ImageButton) actor).getStyle().imageUp : null;
        if (drawable instanceof TextureRegionDrawable && ((TextureRegionDrawable) drawable).getRegion() instanceof TextureAtlas.AtlasRegion) {
            return ((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) drawable).getRegion()).name;
        }
        if (actor instanceof Button) {
            for (Actor child : ((Button) actor).getChildren()) {
                String text = label(child);
                if (text != null) return text;
            }
        }
        return actor.getClass().getSimpleName();
    }

    /** The first visible actor shown under this name, text or region name, or null. */
    public Actor find(String name) {
        java.util.List<Actor> found = findAll(name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible actors shown under this name, in the order the screen lists them. */
    public java.util.List<Actor> findAll(String name) {
        java.util.List<Actor> found = new java.util.ArrayList<>();
        for (Stage stage : stages()) {
            shown(stage.getRoot(), true, false, (actor, label) -> {
                if (label.equals(name) || label.equals('"' + name + '"')) found.add(actor);
            });
        }
        return found;
    }
}
