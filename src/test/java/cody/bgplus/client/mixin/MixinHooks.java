package cody.bgplus.client.mixin;

import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Calls a mixin's packet handler as its injection would (tests run without the Mixin runtime). */
public final class MixinHooks {
    private MixinHooks() {}

    /** Runs {@code mixin.method(packet, ci)}; true when the handler cancelled the game's own handling. */
    public static boolean hook(Class<?> mixin, String method, Object packet) throws Exception {
        Method m = mixin.getDeclaredMethod(method, packet.getClass(), CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo(method, true);
        m.invoke(mixin.getDeclaredConstructor().newInstance(), packet, ci);
        return ci.isCancelled();
    }
}
