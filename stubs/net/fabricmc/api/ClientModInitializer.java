package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's client entry point, not the real loader.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
