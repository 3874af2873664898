/*
 * Keeps an ordered list of item keys, reached through a lazily created shared instance. After each
 * add or remove it notifies one optional listener.
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.utils.Array;

public class Backpack {

    /**
     * The flag is true only after a single-item add; varargs add and both removes pass false.
     */
    public interface BackpackListener {
        void update(boolean added);
    }

    private Array<String> mElements;
    private BackpackListener mListener;
    private static Backpack instance;

    public static Backpack getInstance() {
        if (instance == null) instance = new Backpack();
        return instance;
    }

    public void setListener(BackpackListener listener) {
        mListener = listener;
    }

    public Backpack() {
        mElements = new Array<>();
    }

    public void add(String e) {
        mElements.add(e);
        if (mListener != null) mListener.update(true);
    }

    public void add(String... e) {
        mElements.addAll(e);
        if (mListener != null) mListener.update(false);
    }

    /**
     * Duplicates are allowed and removeValue deletes only the first equal entry, so ["rake",
     * "rake"] minus "rake" leaves ["rake"]. The listener fires even when nothing matched.
     */
    public void remove(String e) {
        mElements.removeValue(e, false);
        if (mListener != null) mListener.update(false);
    }

    public void remove(String... e) {
        for(String element : e) {
            mElements.removeValue(element, false);
        }
        if (mListener != null) mListener.update(false);
    }

    /**
     * Returns the live array, so edits made through it bypass the listener.
     */
    public Array<String> getElements() {
        return mElements;
    }

    /**
     * Unlike add and remove, clearing does not notify the listener.
     */
    public void clear() {
        mElements.clear();
    }

    public boolean contains(String key) {
        return mElements.contains(key, false);
    }
}
