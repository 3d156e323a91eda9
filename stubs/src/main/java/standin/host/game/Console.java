// Stand-in host, game side: runs the mod's client entrypoints, fires command registration, then plays the game's part from a console, one command a line, printing what the mod shows the player or sends to the server.
package standin.host.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1277;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5321;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public final class Console {
    private final class_310 mc = class_310.method_1551();
    private final PrintStream out;
    /** The client commands; the game starts (entrypoints, registration) once, later consoles attach to it. */
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private static boolean started;
    private int nextSyncId = 1;
    /** The game's sound engine: an OpenAL device and its context, current for the whole process. */
    private static long alDevice, alContext;

    private Console(PrintStream out) {
        this.out = out;
    }

    /** The host's entry on the game side. */
    public static void run(String[] entrypoints, BufferedReader in, PrintStream out) throws Exception {
        PrintStream old = System.out;
        System.setOut(out);
        try {
            Console c = new Console(out);
            c.openSound();
            c.start(entrypoints);
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                if (line.equals("quit")) break;
                try {
                    c.command(line);
                    c.mc.runTasks();
                } catch (RuntimeException | Error e) {
                    out.println("[host] error: " + e);
                }
            }
        } finally {
            closeSound();
            System.setOut(old);
        }
    }

    /** Opens the default sound device, as the game's sound engine does at start; without one the game runs on silent. */
    private void openSound() {
        try {
            alDevice = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
            if (alDevice != 0) alContext = ALC10.alcCreateContext(alDevice, (java.nio.IntBuffer) null);
            if (alContext == 0) {
                out.println("[host] no sound device opens; running without sound");
                closeSound();
                return;
            }
            ALC10.alcMakeContextCurrent(alContext);
            AL.createCapabilities(ALC.createCapabilities(alDevice));
            out.println("[host] sound: OpenAL on " + ALC10.alcGetString(alDevice, ALC10.ALC_DEVICE_SPECIFIER));
        } catch (RuntimeException | LinkageError e) {
            out.println("[host] no sound device opens (" + e + "); running without sound");
        }
    }

    /** Closes the sound device at quit. */
    private static void closeSound() {
        if (alContext != 0) {
            ALC10.alcMakeContextCurrent(0);
            AL.setCurrentProcess(null);
            ALC10.alcDestroyContext(alContext);
        }
        if (alDevice != 0) ALC10.alcCloseDevice(alDevice);
        alContext = alDevice = 0;
    }

    private void start(String[] entrypoints) throws Exception {
        if (started) {
            out.println("[host] attached to the running game");
            return;
        }
        started = true;
        for (String name : entrypoints) {
            ClientModInitializer init = (ClientModInitializer) Class.forName(name, true, Console.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            init.onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.class_7157() {});
        // Resources load once at start; the stand-in game ships no pack.
        ResourceManagerHelper.get(class_3264.field_14188).reload((path, filter) -> Map.of());
        mc.method_1507(new class_442());
        out.println("[host] started; " + KeyBindingHelper.bindings().size() + " key bindings, "
                + dispatcher.getRoot().getChildren().size() + " client commands");
    }

    private void command(String line) throws IOException {
        int sp = line.indexOf(' ');
        String verb = sp < 0 ? line : line.substring(0, sp);
        String rest = sp < 0 ? "" : line.substring(sp + 1).strip();
        switch (verb) {
            case "join" -> join(rest.isEmpty() ? "localhost" : rest);
            case "leave" -> leave();
            case "tick" -> { for (int i = 0, n = rest.isEmpty() ? 1 : Integer.parseInt(rest); i < n; i++) mc.tick(); }
            case "chat" -> receive(rest, false);
            case "actionbar" -> receive(rest, true);
            case "say" -> say(rest);
            case "key" -> key(rest);
            case "item" -> item(rest);
            case "container" -> container(rest);
            case "hud" -> hud();
            case "screen" -> screen();
            case "click" -> click(rest);
            case "type" -> { if (mc.field_1755 != null) for (char ch : rest.toCharArray()) mc.field_1755.method_25400(ch, 0); }
            case "close" -> { if (mc.field_1755 != null) mc.field_1755.method_25419(); }
            case "modmenu" -> modmenu();
            default -> out.println("[host] unknown command: " + verb
                    + " (join, leave, tick, chat, actionbar, say, key, item, container, hud, screen, click, type, close, quit)");
        }
    }

    /** Mod Menu's Configure button: the config screen of the mod's "modmenu" entrypoint, over the open screen. */
    private void modmenu() throws IOException {
        try (java.io.InputStream in = Console.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("modmenu")) {
                ModMenuApi api = (ModMenuApi) Class.forName(e.getAsString(), true, Console.class.getClassLoader()).getDeclaredConstructor().newInstance();
                mc.method_1507(api.getModConfigScreenFactory().create(mc.field_1755));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void join(String address) {
        if (mc.field_1724 != null) leave();
        class_746 player = new class_746();
        player.setProfile(new GameProfile(UUID.nameUUIDFromBytes(mc.method_1548().method_1676().getBytes()), mc.method_1548().method_1676()));
        mc.field_1724 = player;
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("dimension")),
                class_2960.method_60654("minecraft:overworld")));
        player.world = mc.field_1687;
        mc.field_1687.entities.add(player);
        mc.field_1761 = new class_636();
        mc.serverEntry = new class_642(address, address);
        mc.method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_3944, new net.fabricmc.fabric.api.client.networking.v1.PacketSender() {}, mc);
        out.println("[host] joined " + address + " as " + mc.method_1548().method_1676());
    }

    private void leave() {
        if (mc.field_1724 == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.field_1724.field_3944, mc);
        mc.field_1724 = null;
        mc.field_1687 = null;
        mc.field_1761 = null;
        mc.serverEntry = null;
        mc.method_1507(new class_442());
        out.println("[host] left the server");
    }

    private static String colours(String text) {
        return text.replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }

    private void receive(String text, boolean overlay) {
        class_2561 message = class_2561.method_43470(colours(text));
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    private void say(String text) {
        if (mc.field_1724 == null) { out.println("[host] not connected"); return; }
        if (!text.startsWith("/")) {
            mc.field_1724.field_3944.method_45729(text);
            return;
        }
        String cmd = text.substring(1);
        String root = cmd.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(root) == null) {
            mc.field_1724.field_3944.method_45730(cmd);
            return;
        }
        try {
            dispatcher.execute(cmd, source());
        } catch (CommandSyntaxException e) {
            out.println("[chat] " + e.getMessage());
        }
    }

    private FabricClientCommandSource source() {
        return new FabricClientCommandSource() {
            @Override public void sendFeedback(class_2561 message) { out.println("[chat] " + message.getString()); }

            @Override public void sendError(class_2561 message) { out.println("[chat] " + message.getString()); }

            @Override public class_310 getClient() { return mc; }
        };
    }

    private void key(String name) {
        for (class_304 k : KeyBindingHelper.bindings()) {
            String id = k.method_1431();
            if (id.equals(name) || id.equals("key.bgplus." + name)) {
                k.method_23481(true);
                mc.tick();
                k.method_23481(false);
                return;
            }
        }
        out.println("[host] no key binding " + name);
    }

    /** An item from {"id", "count", "name", "lore": [...], "custom": {...}}. */
    static class_1799 stack(JsonObject o) {
        class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60654(o.get("id").getAsString()))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + o.get("id")));
        class_1799 stack = new class_1799(item, o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("name")) stack.method_57379(class_9334.field_49631, class_2561.method_43470(colours(o.get("name").getAsString())));
        if (o.has("lore")) {
            List<class_2561> lines = new ArrayList<>();
            for (JsonElement l : o.getAsJsonArray("lore")) lines.add(class_2561.method_43470(colours(l.getAsString())));
            stack.method_57379(class_9334.field_49632, new class_9290(lines));
        }
        if (o.has("custom")) stack.method_57379(class_9334.field_49628, class_9279.method_57456(compound(o.getAsJsonObject("custom"))));
        return stack;
    }

    private static class_2487 compound(JsonObject o) {
        class_2487 nbt = new class_2487();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) nbt.put(e.getKey(), value(e.getValue()));
        return nbt;
    }

    private static Object value(JsonElement v) {
        if (v.isJsonObject()) return compound(v.getAsJsonObject());
        if (v.isJsonArray()) {
            List<String> list = new ArrayList<>();
            for (JsonElement e : v.getAsJsonArray()) list.add(e.getAsString());
            return list;
        }
        var p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && !p.getAsString().contains(".") ? (Object) p.getAsInt() : (Object) d;
        }
        return p.getAsString();
    }

    private void item(String rest) {
        if (mc.field_1724 == null) { out.println("[host] not connected"); return; }
        int sp = rest.indexOf(' ');
        int slot = Integer.parseInt(rest.substring(0, sp));
        class_1799 s = stack(JsonParser.parseString(rest.substring(sp + 1)).getAsJsonObject());
        mc.field_1724.method_31548().method_5447(slot, s);
        out.println("[host] slot " + slot + ": " + s.method_7947() + " " + s.method_7964().getString());
    }

    /** The server opens a chest menu titled {@code title} holding the listed items. */
    private void container(String rest) {
        if (mc.field_1724 == null) { out.println("[host] not connected"); return; }
        int open = rest.indexOf('[');
        String title = colours(rest.substring(0, open).strip());
        JsonArray items = JsonParser.parseString(rest.substring(open)).getAsJsonArray();
        class_3917 type = items.size() > 27 ? class_3917.field_17327 : class_3917.field_17326;
        int id = nextSyncId++;
        mc.field_1724.field_3944.method_17587(new class_3944(id, type, class_2561.method_43470(title)));
        List<class_1799> contents = new ArrayList<>();
        for (JsonElement e : items) contents.add(e.isJsonNull() ? class_1799.field_8037 : stack(e.getAsJsonObject()));
        while (contents.size() < type.rows() * 9) contents.add(class_1799.field_8037);
        class_1277 inv = mc.field_1724.method_31548();
        for (int i = 9; i < 36; i++) contents.add(inv.method_5438(i));
        for (int i = 0; i < 9; i++) contents.add(inv.method_5438(i));
        mc.field_1724.field_3944.method_11153(new class_2649(id, contents));
    }

    private void hud() {
        class_332 g = new class_332(mc.method_22683().method_4486(), mc.method_22683().method_4502());
        HudRenderCallback.EVENT.invoker().onHudRender(g, partial -> 0f);
        if (g.drawnText.isEmpty()) out.println("[hud] (nothing)");
        for (String s : g.drawnText) out.println("[hud] " + s);
    }

    private void screen() {
        class_437 s = mc.field_1755;
        if (s == null) { out.println("[screen] none"); return; }
        out.println("[screen] " + s.getClass().getSimpleName() + " \"" + s.method_25440().getString() + "\"");
        for (class_339 w : s.buttons()) out.println("[button] " + w.method_25369().getString());
        class_332 g = new class_332(s.field_22789, s.field_22790);
        s.method_47413(g, -1, -1, 0f);
        for (String t : g.drawnText) out.println("[text] " + t);
    }

    private void click(String label) {
        class_437 s = mc.field_1755;
        if (s == null) { out.println("[host] no screen"); return; }
        for (class_339 w : s.buttons()) {
            String text = w.method_25369().getString().replaceAll("\u00a7.", "");
            if (text.equalsIgnoreCase(label) || text.toLowerCase().contains(label.toLowerCase())) {
                double x = w.method_46426() + w.field_22758 / 2.0, y = w.method_46427() + w.field_22759 / 2.0;
                s.method_25402(x, y, 0);
                s.method_25406(x, y, 0);
                return;
            }
        }
        out.println("[host] no button \"" + label + "\"");
    }
}
