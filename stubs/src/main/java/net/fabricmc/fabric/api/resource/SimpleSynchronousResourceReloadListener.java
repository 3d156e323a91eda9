// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: reloads from the resource manager in one call.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
