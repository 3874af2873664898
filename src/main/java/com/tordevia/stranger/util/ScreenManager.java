/*
 * Keeps a stack of libGDX screens for the one Game set through initialize. Push shows a new screen
 * over the current one, change replaces the top, and pop returns to the screen below. Push and
 * change do nothing before initialize. A screen taken off the stack is disposed only after the
 * Game has switched away from it. dispose empties the stack and clears the singleton, so the next
 * getInstance builds a fresh one.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

import java.util.Stack;

public class ScreenManager {
    private static ScreenManager instance;
    private Game mGame;
    private Stack<Screen> mScreens = new Stack<>();

    public static ScreenManager getInstance() {
        if (instance == null) instance = new ScreenManager();
        return instance;
    }

    public void initialize(Game game) {
        this.mGame = game;
    }

    public void pushScreen(Screen screen) {
        if (mGame == null) return;
        mScreens.push(screen);
        mGame.setScreen(screen);
    }

    public void changeScreen(Screen screen) {
        if (mGame == null) return;

        Screen oldScreen = null;
        if (!mScreens.empty()) oldScreen = mScreens.pop();
        mScreens.push(screen);
        mGame.setScreen(screen);

        if (oldScreen != null) oldScreen.dispose();
    }

    public void popScreen() {
        Screen oldScreen = null;
        if (!mScreens.empty()) oldScreen = mScreens.pop();
        if (!mScreens.empty()) mGame.setScreen(mScreens.peek());

        if (oldScreen != null) oldScreen.dispose();
    }

    public Screen getActualScreen() {
        if (!mScreens.empty()) return mScreens.peek();
        else return null;
    }

    public void dispose() {
        while (!mScreens.empty()) {
            mScreens.pop().dispose();
        }
        instance = null;
    }
}
