/*
 * Each constant pairs an inventory atlas path, kept under its own folder, with a header name in
 * regLoading. Ending follows the same layout as the three characters.
 */
package com.tordevia.stranger.enums;

public enum GameCharacter {

    Beethoven("beethoven/inventory_beethoven.atlas", "header_beethoven"),
    Newton("newton/inventory_newton.atlas", "header_newton"),
    DaVinci("davinci/inventory_davinci.atlas", "header_davinci"),
    Ending("ending/inventory_ending.atlas", "header_end");

    public String atlasInventory;
    public String regLoading;

    GameCharacter(String atlasInventory, String regLoading) {
        this.atlasInventory = atlasInventory;
        this.regLoading = regLoading;
    }

}
