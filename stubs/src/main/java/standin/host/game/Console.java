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
import net.minecraft.class_1041;
import net.minecraft.class_10192;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1531;
import net.minecraft.class_1536;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2649;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_345;
import net.minecraft.class_3675;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_465;
import net.minecraft.class_5321;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_6880;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8685;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9326;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

/**
 * Drives the mod as the game would, from text. run starts the game once per process: entrypoints,
 * client command registration, resources and the title screen. It then reads one command a line,
 * routes it through command, runs queued tasks and draws the open screen unseen. The dispatcher,
 * started flag, sound handles and boss bars are static, so a later console attaches to the same
 * game. Mouse position and container ids belong to each console.
 */
public final class Console {
    private final class_310 mc = class_310.method_1551();
    private final PrintStream out;
    /** The client commands; the game starts (entrypoints, registration) once, later consoles attach to it. */
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private static boolean started;
    /**
     * Container ids count up from 1, so each opened chest menu and its contents message share one
     * id.
     */
    private int nextSyncId = 1;
    /** Where the mouse rests on the screen (off it until the player moves it). */
    private int mouseX = -1, mouseY = -1;
    /** Key names the console takes besides a letter, a digit, F1-F25, mouse1-8 and a GLFW key code. */
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
            Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32),
            Map.entry("shift", 340), Map.entry("ctrl", 341), Map.entry("alt", 342), Map.entry("rshift", 344),
            Map.entry("rctrl", 345), Map.entry("ralt", 346), Map.entry("none", -1));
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
                    c.frame();
                } catch (RuntimeException | Error e) {
                    // A runtime failure prints and the loop reads the next line. A checked
                    // exception from command still ends run.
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
            // Covers both a device and a context that did not open, closing whatever did open.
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

    /** The game's window, on GLFW's null platform (no display here), so the mod's raw GLFW reads have a window to ask. */
    private void openWindow() {
        try {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit failed");
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            class_1041 w = mc.method_22683();
            w.handle = GLFW.glfwCreateWindow(w.method_4489(), w.method_4506(), "Minecraft", 0, 0);
            GLFW.glfwFocusWindow(w.handle);
        } catch (RuntimeException | LinkageError e) {
            out.println("[host] no window opens (" + e + ")");
        }
    }

    /** The window gains or loses the focus. */
    private void focus(boolean on) {
        mc.windowFocused = on;
        long w = mc.method_22683().method_4490();
        if (w == 1L) return;
        if (on) {
            GLFW.glfwShowWindow(w);
            GLFW.glfwFocusWindow(w);
        } else {
            GLFW.glfwHideWindow(w);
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
        openWindow();
        for (String name : entrypoints) {
            ClientModInitializer init = (ClientModInitializer) Class.forName(name, true, Console.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            init.onInitializeClient();
        }
        // Fires once, after every entrypoint has added its callbacks, so all their commands land
        // in the shared dispatcher.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.class_7157() {});
        // Resources load once at start, from the selected packs (the stand-in game ships none of its own).
        mc.method_1521();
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
            case "bossbar" -> bossbar(rest);
            case "dimension" -> { if (!offline()) enter(rest); }
            case "block" -> block(rest.split(" "));
            case "use" -> use(rest.split(" "));
            case "mob" -> mob(rest);
            // Splits at the first space after which only digits, signs, dots and spaces follow, so
            // a name with spaces stays whole: "Old Bob 0 -0.4 0" gives "Old Bob" and "0 -0.4 0".
            case "motion" -> motion(rest.split(" (?=[-0-9. ]+$)", 2));
            case "useentity" -> useEntity(rest);
            case "pos" -> { if (!offline()) place(mc.field_1724, rest.split(" "), 0); }
            case "health" -> { if (!offline()) mc.field_1724.health = Float.parseFloat(rest); }
            case "air" -> { if (!offline()) mc.field_1724.air = Integer.parseInt(rest); }
            case "time" -> { if (!offline()) mc.field_1687.timeOfDay = Long.parseLong(rest); }
            case "weather" -> { if (!offline()) { mc.field_1687.raining = !rest.equals("clear"); mc.field_1687.thundering = rest.equals("thunder"); } }
            case "footer" -> mc.field_1705.method_1750().method_1924(class_2561.method_43470(colours(rest)));
            case "wait" -> pause(Double.parseDouble(rest));
            case "hud" -> hud();
            case "screen" -> screen();
            case "click" -> click(rest);
            case "type" -> { if (mc.field_1755 != null) for (char ch : rest.toCharArray()) mc.field_1755.method_25400(ch, 0); }
            case "close" -> { if (mc.field_1755 != null) mc.field_1755.method_25419(); }
            case "mouse" -> mouse(at(rest));
            case "hover" -> at(rest);
            case "drag" -> drag(rest);
            case "scroll" -> { int[] a = at(rest); if (mc.field_1755 != null) mc.field_1755.method_25401(a[0], a[1], 0, a[2]); }
            case "press" -> press(keyOf(rest));
            case "hold", "release" -> hold(keyOf(rest), verb.equals("hold"));
            case "bind" -> bind(rest);
            case "focus" -> focus(rest.equals("on"));
            case "modmenu" -> modmenu();
            default -> out.println("[host] unknown command: " + verb
                    + " (join, leave, tick, chat, actionbar, say, key, item, container,"
                    + " bossbar, dimension, block, use, mob, motion, useentity, pos, health, air, time, weather, footer, wait, hud, screen, click, type, close,"
                    + " mouse, hover, drag, scroll, press, hold, release, bind, focus, modmenu, quit)");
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
        // The UUID comes from the name's bytes, so the same name gets the same id on every join.
        player.setProfile(new GameProfile(UUID.nameUUIDFromBytes(mc.method_1548().method_1676().getBytes()), mc.method_1548().method_1676()));
        mc.field_1724 = player;
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("dimension")),
                class_2960.method_60654("minecraft:overworld")));
        player.world = mc.field_1687;
        mc.field_1687.entities.add(player);
        mc.field_1761 = new class_636();
        mc.serverEntry = new class_642(address, address);
        // "singleplayer" is the one address that gives an integrated server and no server entry.
        // Any other text becomes a server entry whose name and address are that text.
        mc.integratedServer = address.equals("singleplayer");
        if (mc.integratedServer) { mc.serverEntry = null; mc.server = new class_1132(); }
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
        mc.integratedServer = false;
        mc.server = null;
        mc.method_1507(new class_442());
        out.println("[host] left the server");
    }

    private static String colours(String text) {
        // An & followed by a colour or format code becomes §, so "&cRed" turns red. "&z" and a
        // trailing & stay as typed.
        return text.replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }

    private void receive(String text, boolean overlay) {
        class_2561 message = class_2561.method_43470(colours(text));
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    private void say(String text) {
        if (offline()) return;
        if (!text.startsWith("/")) {
            mc.field_1724.field_3944.method_45729(text);
            return;
        }
        String cmd = text.substring(1);
        String root = cmd.split(" ", 2)[0];
        // A /command whose first word no client command registered goes to the server. Otherwise
        // the client dispatcher runs it, and a syntax error prints to chat.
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
        class_304 k = binding(name);
        if (k == null) return;
        k.method_23481(true);
        mc.tick();
        k.method_23481(false);
    }

    /** A key binding by its id, or a bgplus one's by its short name. */
    private class_304 binding(String name) {
        // The first match in list order wins, whether it matches the full id or key.bgplus. plus
        // the name.
        for (class_304 b : class_304.ALL) if (b.method_1431().equals(name) || b.method_1431().equals("key.bgplus." + name)) return b;
        out.println("[host] no key binding " + name);
        return null;
    }

    /** An item from {"id", "count", "name", "lore": [...], "custom": {...}}; a "bgi" object goes in as the bytes the server sends (its UTF-8 JSON). */
    static class_1799 stack(JsonObject o) {
        class_2960 id = class_2960.method_60654(o.get("id").getAsString());
        class_1792 item = class_7923.field_41178.method_17966(id)
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + o.get("id")));
        class_9326 changes = new class_9326();
        if (o.has("name")) changes.with(class_9334.field_49631, class_2561.method_43470(colours(o.get("name").getAsString())));
        if (o.has("lore")) {
            List<class_2561> lines = new ArrayList<>();
            for (JsonElement l : o.getAsJsonArray("lore")) lines.add(class_2561.method_43470(colours(l.getAsString())));
            changes.with(class_9334.field_49632, new class_9290(lines));
        }
        if (o.has("custom")) changes.with(class_9334.field_49628, class_9279.method_57456(compound(o.getAsJsonObject("custom"))));
        // Built as the game decodes a stack from the server: item entry, count, components.
        return new class_1799(new class_6880.class_6883<>(id, item),
                o.has("count") ? o.get("count").getAsInt() : 1, changes);
    }

    private static class_2487 compound(JsonObject o) {
        class_2487 nbt = new class_2487();
        // Only a key named bgi that holds an object becomes a byte array of its JSON text. Every
        // other entry goes through value.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) nbt.put(e.getKey(), e.getKey().equals("bgi") && e.getValue().isJsonObject()
                ? new class_2479(e.getValue().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)) : value(e.getValue()));
        return nbt;
    }

    private static Object value(JsonElement v) {
        if (v.isJsonObject()) return compound(v.getAsJsonObject());
        if (v.isJsonArray()) {
            List<String> list = new ArrayList<>();
            // List entries all become strings, with a number kept as its text.
            for (JsonElement e : v.getAsJsonArray()) list.add(e.getAsString());
            return list;
        }
        var p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            // A whole number written without a dot becomes an int, and any other number a double:
            // 3 gives 3, while 3.0 and 2.5 stay doubles.
            return d == Math.rint(d) && !p.getAsString().contains(".") ? (Object) p.getAsInt() : (Object) d;
        }
        return p.getAsString();
    }

    private void item(String rest) {
        if (offline()) return;
        int sp = rest.indexOf(' ');
        int slot = Integer.parseInt(rest.substring(0, sp));
        class_1799 s = stack(JsonParser.parseString(rest.substring(sp + 1)).getAsJsonObject());
        mc.field_1724.method_31548().method_5447(slot, s);
        out.println("[host] slot " + slot + ": " + s.method_7947() + " " + s.method_7964().getString());
    }

    /** The server opens a chest menu titled {@code title} holding the listed items. */
    private void container(String rest) {
        if (offline()) return;
        int open = rest.indexOf('[');
        String title = colours(rest.substring(0, open).strip());
        JsonArray items = JsonParser.parseString(rest.substring(open)).getAsJsonArray();
        // More than 27 listed items picks the larger menu type. The list is padded with empty
        // stacks to rows times 9.
        class_3917 type = items.size() > 27 ? class_3917.field_17327 : class_3917.field_17326;
        int id = nextSyncId++;
        mc.field_1724.field_3944.method_17587(new class_3944(id, type, class_2561.method_43470(title)));
        List<class_1799> contents = new ArrayList<>();
        for (JsonElement e : items) contents.add(e.isJsonNull() ? class_1799.field_8037 : stack(e.getAsJsonObject()));
        while (contents.size() < type.rows() * 9) contents.add(class_1799.field_8037);
        class_1277 inv = mc.field_1724.method_31548();
        // The player's slots follow the chest's, as the game's chest menu lists them: main
        // inventory 9-35, then hotbar 0-8. With 27 chest items that makes 63 entries.
        for (int i = 9; i < 36; i++) contents.add(inv.method_5438(i));
        for (int i = 0; i < 9; i++) contents.add(inv.method_5438(i));
        mc.field_1724.field_3944.method_11153(new class_2649(id, contents));
    }

    private boolean offline() {
        if (mc.field_1724 != null) return false;
        out.println("[host] not connected");
        return true;
    }

    /** Boss bars the console showed, by name. */
    private static final Map<String, UUID> bossBars = new java.util.HashMap<>();

    /** The server shows (or updates) a boss bar, progress 0-1, or removes them all. */
    private void bossbar(String rest) {
        if (rest.equals("clear")) {
            bossBars.values().forEach(mc.field_1705.method_1740()::remove);
            bossBars.clear();
            return;
        }
        // A trailing number is the progress, so "Dragon 0.5" shows Dragon at 0.5; without one the
        // bar is full. A repeated name reuses its UUID, which updates that bar.
        String[] a = rest.split(" (?=[0-9.]+$)");
        String name = colours(a[0]);
        UUID id = bossBars.computeIfAbsent(name, n -> UUID.randomUUID());
        mc.field_1705.method_1740().show(new class_345(id, class_2561.method_43470(name), a.length > 1 ? Float.parseFloat(a[1]) : 1f));
    }

    /** The player moves to a new world of that dimension. */
    private void enter(String dimension) {
        // Each call builds a new world, and only the player is added to it.
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("dimension")),
                class_2960.method_60654(dimension)));
        mc.field_1724.world = mc.field_1687;
        mc.field_1687.entities.add(mc.field_1724);
        out.println("[host] now in " + dimension);
    }

    private static void place(class_1297 e, String[] a, int i) {
        e.x = Double.parseDouble(a[i]);
        e.y = Double.parseDouble(a[i + 1]);
        e.z = Double.parseDouble(a[i + 2]);
    }

    private static class_2338 blockPos(String[] a) {
        return new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
    }

    /** Puts a block in the client world; a chest gets its (empty) inventory. */
    private void block(String[] a) {
        if (offline()) return;
        class_2248 b = class_7923.field_41175.method_17966(class_2960.method_60654(a[3]))
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + a[3]));
        mc.field_1687.method_8501(blockPos(a), b.method_9564(), 3);
        mc.field_1687.setBlockEntity(blockPos(a), b instanceof class_2281 ? new class_2595() : null);
    }

    /** The player looks at the block and uses it. */
    private void use(String[] a) {
        if (offline()) return;
        class_3965 hit = new class_3965(blockPos(a));
        mc.field_1765 = hit;
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
    }

    private class_1297 entity(String name) {
        for (class_1297 e : mc.field_1687.entities) if (e != mc.field_1724 && e.method_5476().getString().equals(name)) return e;
        out.println("[host] no entity " + name);
        return null;
    }

    /** An entity appears ({@code "NAME" TYPE X Y Z}; {@code minecraft:player} is player-shaped, with the skin at an optional texture URL; {@code minecraft:fishing_bobber} is the player's cast bobber), or goes. */
    private void mob(String rest) {
        if (offline()) return;
        if (rest.startsWith("remove ")) {
            class_1297 e = entity(rest.substring(7).strip());
            if (e != null) { e.removed = true; mc.field_1687.entities.remove(e); }
            // Removing the player's cast bobber also clears the player's reference to it.
            if (e != null && e == mc.field_1724.field_7513) mc.field_1724.field_7513 = null;
            return;
        }
        boolean quoted = rest.startsWith("\"");
        int end = quoted ? rest.indexOf('"', 1) : rest.indexOf(' ');
        String name = rest.substring(quoted ? 1 : 0, end);
        String[] a = rest.substring(end + 1).strip().split(" +");
        class_2960 type = class_2960.method_60654(a[0]);
        // Only the type's path is compared, so any namespace works. A bobber also becomes the
        // player's cast one.
        class_1297 e = type.method_12832().equals("armor_stand") ? new class_1531() : new class_1308();
        if (type.method_12832().equals("fishing_bobber")) e = mc.field_1724.field_7513 = new class_1536();
        if (type.method_12832().equals("player")) {
            class_742 p = new class_742();
            p.setProfile(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
            // The skin the server sends for that player, its texture registered under a name made from the URL.
            if (a.length > 4) p.skin = new class_8685(class_2960.method_60656("skins/" + Integer.toHexString(a[4].hashCode())), a[4], class_8685.class_7920.field_41123);
            e = p;
        }
        e.name = name;
        e.type = new class_1299<>(type);
        place(e, a, 1);
        e.world = mc.field_1687;
        mc.field_1687.entities.add(e);
    }

    /** The server sets an entity's motion (blocks a tick), as a bite pulls the bobber down. */
    private void motion(String[] a) {
        class_1297 e = offline() ? null : entity(a[0]);
        String[] d = a[1].split(" +");
        if (e != null) e.velocity = new class_243(Double.parseDouble(d[0]), Double.parseDouble(d[1]), Double.parseDouble(d[2]));
    }

    /** The player looks at the entity and uses it. */
    private void useEntity(String name) {
        class_1297 e = offline() ? null : entity(name);
        if (e == null) return;
        mc.field_1765 = new class_3966(e);
        mc.field_1761.method_2905(mc.field_1724, e, class_1268.field_5808);
    }

    /** Real time passes; the client ticks 20 times a second meanwhile. */
    private void pause(double seconds) {
        long start = System.nanoTime();
        // Each tick waits for its own 50 ms mark from the start, so slow ticks do not add up: wait
        // 1.5 gives 30 ticks. A deadline already past makes parkNanos return at once.
        for (int i = 1; i <= Math.round(seconds * 20); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(start + i * 50_000_000L - System.nanoTime());
            mc.tick();
        }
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
        for (class_339 w : s.buttons()) out.println("[button] " + w.method_25369().getString()
                + " @ " + w.method_46426() + "," + w.method_46427() + " " + w.field_22758 + "\u00d7" + w.field_22759);
        class_332 g = new class_332(s.field_22789, s.field_22790);
        s.method_47413(g, mouseX, mouseY, 0f);
        for (int i = 0; i < g.drawnText.size(); i++) out.println("[text] " + g.drawnText.get(i) + " @ " + g.drawnAt.get(i));
        if (s instanceof class_465<?> h) for (class_1735 slot : h.method_17577().field_7761)
            if (slot.method_7681()) {
                class_1799 st = slot.method_7677();
                class_10192 eq = st.method_57824(class_9334.field_54196);
                out.println("[slot] " + slot.field_7874 + " @ " + h.slotAt(slot) + " " + st.method_7947() + " " + st.method_7964().getString()
                        + (st.method_57826(class_9334.field_54199) ? " item_model " + st.method_57824(class_9334.field_54199) : "")
                        + (eq != null && eq.comp_3176().isPresent() ? " asset " + eq.comp_3176().get().method_29177() : ""));
            }
    }

    private void click(String label) {
        class_437 s = mc.field_1755;
        if (s == null) { out.println("[host] no screen"); return; }
        for (class_339 w : s.buttons()) {
            // Formatting codes are stripped and case is ignored. The first button whose label
            // equals or contains the text is clicked at its centre: a button at 10,20 sized 100×20
            // is clicked at 60.0, 30.0.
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

    /** The open screen drawn once, unseen, as each frame draws it (screens lay out click areas while drawing). */
    private void frame() {
        class_437 s = mc.field_1755;
        try {
            if (s != null) s.method_47413(new class_332(s.field_22789, s.field_22790), mouseX, mouseY, 0f);
        } catch (RuntimeException e) {
            out.println("[host] error while drawing: " + e);
        }
    }

    /** "X Y [N]": the mouse moves to (X, Y); N (a button or wheel amount) defaults to 0. */
    private int[] at(String rest) {
        String[] a = rest.split(" +");
        mouseX = Integer.parseInt(a[0]);
        mouseY = Integer.parseInt(a[1]);
        return new int[] {mouseX, mouseY, a.length > 2 ? Integer.parseInt(a[2]) : 0};
    }

    private void mouse(int[] a) {
        class_437 s = mc.field_1755;
        if (s == null) return;
        s.method_25402(a[0], a[1], a[2]);
        s.method_25406(a[0], a[1], a[2]);
    }

    private void drag(String rest) {
        String[] a = rest.split(" +");
        int x1 = Integer.parseInt(a[0]), y1 = Integer.parseInt(a[1]);
        // The mouse ends at the drop point, and the drag delta is end minus start.
        int[] to = at(a[2] + " " + a[3]);
        class_437 s = mc.field_1755;
        if (s == null) return;
        s.method_25402(x1, y1, 0);
        s.method_25403(to[0], to[1], 0, to[0] - x1, to[1] - y1);
        s.method_25406(to[0], to[1], 0);
    }

    /** A key by name (see {@link #KEYS}), letter, digit, F-key, mouse button or GLFW code. */
    private static class_3675.class_306 keyOf(String name) {
        String n = name.toLowerCase().replaceAll("[ _]", "");
        // mouse1 is button 0. A letter uses its uppercase code, so a gives 65, and FN gives 289 +
        // N, so F1 gives 290, as GLFW numbers them. Spaces and underscores are dropped first; any
        // other unmatched name must be a number, or parseInt throws.
        if (n.matches("mouse[1-8]")) return new class_3675.class_306(class_3675.class_307.field_1672, n.charAt(5) - '1');
        Integer named = KEYS.get(n);
        int code = named != null ? named : n.length() == 1 ? Character.toUpperCase(n.charAt(0))
                : n.matches("f[0-9]+") ? 289 + Integer.parseInt(n.substring(1)) : Integer.parseInt(n);
        return new class_3675.class_306(class_3675.class_307.field_1668, code);
    }

    /** The modifier bits of the held Shift, Control and Alt keys. */
    private static int modifiers() {
        // The bits 1, 2 and 4 are GLFW's Shift, Control and Alt modifier bits.
        return (class_437.method_25442() ? 1 : 0) | (class_437.method_25441() ? 2 : 0) | (class_437.method_25443() ? 4 : 0);
    }

    /** One key press and release: into the open screen's keyboard events, or with none open to the bindings on that key for a tick. */
    private void press(class_3675.class_306 key) {
        // A key that was already held stays held afterwards. With no screen open, the bindings see
        // it down for one tick.
        boolean held = class_3675.pressedKeys.contains(key.method_1444());
        hold(key, true);
        if (mc.field_1755 == null) mc.tick();
        if (!held) hold(key, false);
    }

    /** A key goes down or up: raw key reads see it, and the open screen gets the key event, or with none open the bindings on it follow. */
    private void hold(class_3675.class_306 key, boolean down) {
        int code = key.method_1444();
        boolean keyboard = key.method_1442() == class_3675.class_307.field_1668;
        if (keyboard && down) class_3675.pressedKeys.add(code);
        if (keyboard && !down) class_3675.pressedKeys.remove(code);
        class_437 s = mc.field_1755;
        if (s != null && keyboard) {
            if (down) s.keyPress(code, 0, modifiers());
            else s.method_16803(code, 0, modifiers());
        }
        // With a screen open, only the release reaches the bindings. A key pressed in a screen
        // never sets them down, but clears them when it is released.
        if (s == null || !down) for (class_304 b : class_304.ALL) if (b.boundKey().equals(key)) b.method_23481(down);
    }

    /** Binds a key binding (its id, or a bgplus one's short name) to a key, as the Controls screen does. */
    private void bind(String rest) {
        int sp = rest.indexOf(' ');
        class_304 b = binding(rest.substring(0, sp));
        if (b == null) return;
        // Without a space after the binding name, indexOf gives -1 and substring throws.
        b.method_1422(keyOf(rest.substring(sp + 1)));
        out.println("[host] " + b.method_1431() + " bound to " + rest.substring(sp + 1).strip());
    }
}
