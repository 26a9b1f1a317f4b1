package net.fabricmc.fabric.api.client.command.v2;

/**
 * Stand-in for Fabric API's client command source, not the real API. The mod only names it.
 */
public interface FabricClientCommandSource {
}
