/*
 * Fabric entry point that runs once at mod initialization, logs startup and calls Config.load() so
 * the configuration file is read or created before other code asks Config for it.
 */
package com.example.mcdiscordbridge;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCDiscordBridge implements ModInitializer {
    public static final String MOD_ID = "mcdiscordbridge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("MC Discord Bridge mod initialized (server-side)");
        
        // Load configuration
        Config.load();
        
        LOGGER.info("MC Discord Bridge configuration loaded");
    }
}
