package com.tordevia.stranger;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.screens.GamePlayScreen;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.stages.ModalStage;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;

/** Plays a chapter on the device by taps, as a player does. */
class Play {
    final Device d = new Device();

    Play() {
        if (!d.untilScreen(MenuScreen.class, 30)) throw new AssertionError(d.screen());
        d.frames(5);
    }

    /** Stores the events given as already played, then opens the chapter from the carousel. */
    Play enter(GameCharacter character, int index, String... events) {
        Gdx.app.getPreferences("iMachine").putBoolean("help.showed", true).putBoolean("help.doubleclick", true)
                .putInteger("unlocked.chapters", index).putInteger("ichapter", index).flush();
        GameProgress.character = character;
        for (String event : events) GameProgress.saveEvent(event);
        d.tap("play");
        d.frames(5);
        d.tap(Device.WIDTH / 2f, 390);
        if (!d.untilScreen(GamePlayScreen.class, 40)) throw new AssertionError(d.screen());
        idle(30);
        return this;
    }

    GameStage stage() {
        return StageManager.getInstance().getCurrentStage();
    }

    boolean busy() {
        GameStage stage = stage();
        if (GameStage.mPointerState != PointerState.ENABLED || stage.isLineShown() || stage.isOptionShown()
                || (stage.getKid() != null && !stage.getKid().reachPathEnd()) || ModalStage.getInstance().isGamePaused()) {
            return true;
        }
        for (Actor actor : HUDStage.getInstance().getRoot().getChildren()) {
            if (actor instanceof OverlayerActor && actor.getActions().size > 0) return true;
        }
        return false;
    }

    /** Frames until the player can act again, for at most the seconds given. */
    boolean idle(float seconds) {
        int[] calm = {0};
        return d.until(() -> (calm[0] = busy() ? 0 : calm[0] + 1) > 20, seconds);
    }

    Vector2 screen(float x, float y) {
        return stage().stageToScreenCoordinates(new Vector2(x, y));
    }

    void tapWorld(float x, float y) {
        Vector2 point = screen(x, y);
        d.tap(point.x, point.y);
    }

    /** Walks to a scene point, in legs that stay on screen. */
    void walk(float x, float y) {
        for (int i = 0; i < 12 && Math.abs(stage().getKid().getX() - x) > 50; i++) {
            float kid = stage().getKid().getX();
            float to = Math.abs(x - kid) < 1000 ? x : kid + Math.signum(x - kid) * 1000;
            tapWorld(to, y);
            idle(20);
        }
    }

    Actor actor(String name) {
        Actor actor = stage().getRoot().findActor(name);
        if (actor == null) throw new AssertionError("no actor " + name + "\n" + d.screen());
        return actor;
    }

    /** Taps an actor of the scene, walking first where it is out of view. */
    void touch(String name) {
        view(name);
        Vector2 point = point(name);
        tapWorld(point.x, point.y);
    }

    /** The scene point to tap an actor at, the middle of where a tap reaches it; layers may move
     *  with the camera, so it is taken late. */
    Vector2 point(String name) {
        Rectangle area = d.area(actor(name));
        return stage().screenToStageCoordinates(new Vector2(area.x + area.width / 2, area.y + area.height / 2));
    }

    /** Walks towards the actor until it is in view. */
    void view(String name) {
        Vector2 onScreen = screen(point(name).x, point(name).y);
        if (onScreen.x < 60 || onScreen.x > Device.WIDTH - 60) {
            Actor actor = actor(name);
            Vector2 to = actor.getUserObject() instanceof UserData ? ((UserData) actor.getUserObject()).getHitDestiny("hit") : null;
            walk(to != null ? to.x : point(name).x, to != null ? to.y : stage().getKid().getY());
        }
    }

    void hit(String name) {
        touch(name);
        idle(40);
    }

    void openBackpack() {
        HUDStage hud = HUDStage.getInstance();
        if (hud.mBackpackOpen) return;
        d.tap(hud.getRoot().findActor(HUDStage.BACKPACK_KEY));
        d.until(() -> hud.getRoot().findActor("hud_panel").isTouchable(), 5);
        d.frames(5);
    }

    void select(String item) {
        openBackpack();
        d.tap(HUDStage.getInstance().getRoot().findActor(item));
        d.frames(20);
    }

    void use(String item, String target) {
        view(target);
        select(item);
        Vector2 point = point(target);
        tapWorld(point.x, point.y);
        idle(60);
    }

    /** Taps a scene point on an exit and waits for the next scene. */
    boolean exit(float x, float y, String next) {
        Vector2 point = screen(x, y);
        if (point.x < 40 || point.x > Device.WIDTH - 40) walk(x + Math.signum(stage().getKid().getX() - x) * 300, stage().getKid().getY());
        tapWorld(x, y);
        boolean reached = d.until(() -> next.equals(stage().mStageKey), 20);
        idle(30);
        return reached;
    }

    boolean has(String item) {
        return Backpack.getInstance().contains(item);
    }
}
