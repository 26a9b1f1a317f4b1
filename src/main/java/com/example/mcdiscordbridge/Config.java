/*
 * Keeps the mod's settings as one shared Config that Gson reads from and writes to
 * mcdiscordbridge.json in Fabric's config directory. load() reads the file or creates it from
 * defaults, save() writes the shared instance back, and getInstance() loads on first use. The URL
 * helpers join serverUrl and currentBridge into the endpoints WebClient calls, and return null
 * while no bridge is chosen.
 */
package com.example.mcdiscordbridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "mcdiscordbridge.json";
    
    /**
     * Shared instance that save() serialises; it stays null until load() runs.
     */
    private static Config instance;
    
    public String serverUrl = "https://bridge.example";
    /**
     * Empty means no bridge is selected, which makes getBridgeUrl and the send and receive helpers
     * return null.
     */
    public String currentBridge = "";  // Active bridge name
    public int messageCheckInterval = 2000;
    public boolean enableDebugLogging = false;
    
    public static void load() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
        
        if (Files.exists(configPath)) {
            try (FileReader reader = new FileReader(configPath.toFile())) {
                // Config has a no-argument constructor, so Gson starts from the field defaults and
                // any key missing from the file keeps its default value.
                instance = GSON.fromJson(reader, Config.class);
                // Gson gives null for an empty file, which is then handled as an unreadable one.
                if (instance == null) {
                    throw new IOException("Configuration file is empty");
                }
                
                // Validate and fix server URL if corrupted
                if (instance.serverUrl.contains("/Volcanism") || instance.serverUrl.contains("/volcanism")) {
                    MCDiscordBridge.LOGGER.warn("Fixing corrupted server URL: {}", instance.serverUrl);
                    instance.serverUrl = "https://bridge.example";
                    // Writes the reset URL back so the file is corrected on disk, not only in
                    // memory.
                    save();
                }
                
                MCDiscordBridge.LOGGER.info("Loaded configuration from {}", configPath);
            } catch (IOException | JsonParseException e) {
                MCDiscordBridge.LOGGER.error("Failed to load configuration: {}", e.getMessage());
                // If the file can't be read or parsed, defaults are used and written over it, so
                // its previous contents are lost.
                instance = new Config();
                save();
            }
        } else {
            instance = new Config();
            save();
            MCDiscordBridge.LOGGER.info("Created default configuration at {}", configPath);
        }
    }
    
    public static void save() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
        
        try {
            Files.createDirectories(configPath.getParent());
            try (FileWriter writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            MCDiscordBridge.LOGGER.error("Failed to save configuration: {}", e.getMessage());
        }
    }
    
    public static Config getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }
    
    /**
     * Changes the active bridge and persists it at once; every later URL helper call uses the new
     * name.
     */
    public void setCurrentBridge(String bridgeName) {
        this.currentBridge = bridgeName;
        save();
        MCDiscordBridge.LOGGER.info("Set current bridge to: {}", bridgeName);
    }
    
    public String getBridgeUrl() {
        if (currentBridge.isEmpty()) {
            return null;
        }
        return serverUrl + "/" + currentBridge;
    }
    
    public String getSendUrl() {
        String baseUrl = getBridgeUrl();
        return baseUrl != null ? baseUrl + "/minecraft-to-discord" : null;
    }
    
    public String getReceiveUrl() {
        String baseUrl = getBridgeUrl();
        return baseUrl != null ? baseUrl + "/messages" : null;
    }
}
