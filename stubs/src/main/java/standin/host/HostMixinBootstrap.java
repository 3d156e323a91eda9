// Stand-in host: names the host's Mixin service to the sponge-mixin runtime.
package standin.host;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class HostMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandInHost"; }

    @Override public String getServiceClassName() { return HostMixinService.class.getName(); }

    @Override public void bootstrap() {}
}
