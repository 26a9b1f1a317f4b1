package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's main entry point, not the real loader.
 */
public interface ModInitializer {
    void onInitialize();
}
