// Stand-in for Fabric API's PacketSender.
package net.fabricmc.fabric.api.client.networking.v1;

public interface PacketSender {
}
