/*
 * Separates a disabled pointer from a hidden one, besides the enabled state.
 */
package com.tordevia.stranger.enums;

public enum PointerState {
    ENABLED, DISABLED, HIDDEN
};
