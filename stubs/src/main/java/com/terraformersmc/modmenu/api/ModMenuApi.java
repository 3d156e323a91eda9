// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint a mod names in fabric.mod.json to give Mod Menu its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** Builds the mod's config screen when Mod Menu's Configure button is pressed. */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
