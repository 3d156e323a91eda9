package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.PartyScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The server's party window (opened by the {@code /party} command), read into a roster. Opened by
 * the player ({@code /bgplus party} or the Party key) it is taken over and {@link PartyScreen} is
 * shown instead; a refresh the party relay asks for ({@link PartyTracker#refreshDueMs}) reads it in
 * the background and closes it unseen. Every read hands the roster to
 * {@link PartyFeature#setRoster}. Party actions go out as {@code /party} sub-commands, or as clicks
 * on the window's own toggle items.
 */
@Environment(EnvType.CLIENT)
public final class PartyMenuFeature {
    private PartyMenuFeature() {}

    /** The party window's title: "Party", or "Party: name" once the party is named. */
    private static final Pattern TITLE = Pattern.compile("^Party(?:\\s*[:\\-|]\\s*(.+))?$");
    /** A member head's lore: "Key: value" lines (Rank, Level, Town, Nation, Online). */
    private static final Pattern FIELD = Pattern.compile("^([A-Za-z ]+):\\s*(.*)$");
    /** How long after a request the window that opens counts as the answer. */
    private static final long EXPECT_MS = 5000L;

    /** One party member as the window shows them. {@code head} is the member's head item. */
    @Environment(EnvType.CLIENT)
    public record PartyMember(String name, boolean self, boolean leader, String rank, int level,
                              String town, String nation, String onlineSince, class_1799 head) {}

    private static final List<PartyMember> members = new ArrayList<>();
    private static int emptySlots = 0;
    private static String partyName = null;
    /** Window slots of the privacy toggle and the rename item; -1 when the window has none. */
    private static int privacySlot = -1, renameSlot = -1;
    private static boolean privacyPrivate = false;

    /** The taken-over (shown) window; -1 when none. */
    private static int containerId = -1;
    /** A background read's window, closed unseen once read; -1 when none. */
    private static int silentId = -1;
    /** A window the player opened with custom menus off: read, left to vanilla. */
    private static int watchId = -1;
    private static long wantScreenMs = 0L, wantSilentMs = 0L;

    public static List<PartyMember> members() { return members; }
    public static int emptySlots() { return emptySlots; }
    /** The party's name; null when not in a party. */
    public static String partyName() { return partyName; }
    public static boolean hasPrivacyToggle() { return privacySlot >= 0; }
    public static boolean privacyPrivate() { return privacyPrivate; }
    public static boolean hasRename() { return renameSlot >= 0; }

    /** The player leads the party, so kick, promote, invite, privacy and rename are theirs. */
    public static boolean selfIsCommander() {
        for (PartyMember m : members) if (m.self()) return m.leader();
        return false;
    }

    /** Asks the server for the party window; it opens as the party screen. */
    public static void openFromCommand() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        wantScreenMs = System.currentTimeMillis();
        mc.field_1724.field_3944.method_45730("party");
    }

    public static void invite(String name) { command("party invite " + name); }
    public static void kick(String name) { command("party kick " + name); }
    public static void promote(String name) { command("party promote " + name); }

    /** Leaves the party: the roster empties and the screen closes. */
    public static void leave() {
        command("party leave");
        members.clear();
        emptySlots = 0;
        partyName = null;
        PartyFeature.setRoster(null, List.of());
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof PartyScreen ps) ps.method_25419();
    }

    /** Clicks the window's privacy item; the server sends the window's new contents. */
    public static void togglePrivacy() { click(privacySlot); }

    /** Clicks the window's rename item; the server asks for the new name. */
    public static void rename() { click(renameSlot); }

    /** Sends a party command, then re-reads the window shortly so the screen shows the change. */
    private static void command(String cmd) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        mc.field_1724.field_3944.method_45730(cmd);
        PartyTracker.refreshDueMs = System.currentTimeMillis() + 500;
    }

    private static void click(int slot) {
        class_310 mc = class_310.method_1551();
        if (slot < 0 || containerId < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        mc.field_1761.method_2906(containerId, slot, 0, class_1713.field_7790, mc.field_1724);
    }

    /** Forgets the party and any window in flight (a new connection starts with none). */
    public static void reset() {
        members.clear();
        emptySlots = 0;
        partyName = null;
        containerId = silentId = watchId = -1;
        wantScreenMs = wantSilentMs = 0L;
    }

    /** Closes the server's window and puts the player's own menu back. */
    public static void onScreenClosed() {
        if (containerId >= 0) {
            SilentReadCloser.requestClose(containerId);
            containerId = -1;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    /**
     * A due roster refresh (the relay saw someone join, or a party command was just sent): with
     * the party screen up the window is asked for again and redrawn there; otherwise it is read
     * in the background when the container guard allows a background command.
     */
    public static void tick(class_310 mc) {
        long due = PartyTracker.refreshDueMs;
        if (due == 0 || System.currentTimeMillis() < due || mc.field_1724 == null) return;
        if (mc.field_1755 instanceof PartyScreen) {
            PartyTracker.refreshDueMs = 0;
            openFromCommand();
        } else if (mc.field_1755 == null && ContainerGuard.canSendBackgroundCommand()) {
            PartyTracker.refreshDueMs = 0;
            wantSilentMs = System.currentTimeMillis();
            ContainerGuard.sendBackground(mc, "party");
        }
    }

    /** The party window opening: read silently, taken over for the party screen, or watched. */
    public static boolean onOpenScreen(class_3944 pkt) {
        Matcher t = TITLE.matcher(clean(pkt.method_17594().getString()));
        if (!t.matches() || !ServerGuard.isAllowed()) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        long now = System.currentTimeMillis();
        String named = t.group(1) == null ? null : t.group(1).trim();
        if (now - wantSilentMs < EXPECT_MS && now - wantScreenMs >= EXPECT_MS) {
            wantSilentMs = 0;
            silentId = pkt.method_17592();
            titleName = named;
            return true;
        }
        ModConfig cfg = ModConfig.get();
        if (!cfg.customMenusEnabled || !cfg.partyScreenEnabled) {
            watchId = pkt.method_17592();
            titleName = named;
            return false;
        }
        wantScreenMs = 0;
        containerId = pkt.method_17592();
        titleName = named;
        mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
        if (mc.field_1755 instanceof PartyScreen ps) ps.onDataChanged();
        else mc.method_1507(new PartyScreen());
        return true;
    }

    /** The name the window's title carried, for the read that follows. */
    private static String titleName = null;

    /** The party window's contents become the roster. */
    public static boolean onContent(class_2649 pkt) {
        int id = pkt.method_11440();
        if (id != containerId && id != silentId && id != watchId) return false;
        parse(pkt.method_11441(), titleName, selfName());
        class_310 mc = class_310.method_1551();
        if (id == silentId) {
            SilentReadCloser.requestClose(id);
            silentId = -1;
            return true;
        }
        if (id == watchId) {
            watchId = -1;
            return false;
        }
        if (mc.field_1755 instanceof PartyScreen ps) ps.onDataChanged();
        return true;
    }

    private static String selfName() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? "" : mc.field_1724.method_7334().getName();
    }

    /**
     * Reads the window: each player head is a member (its name the item's name, its lore "Rank:",
     * "Level:", "Town:", "Nation:", "Online:" lines and a "Leader" line), each "Empty Slot" item a
     * free place, and the "Privacy: Public|Private" and "Rename Party" items the leader's toggles.
     * An unnamed party is called after its leader.
     */
    static void parse(List<class_1799> items, String titleName, String self) {
        members.clear();
        emptySlots = 0;
        privacySlot = -1;
        renameSlot = -1;
        privacyPrivate = false;
        String leader = null;
        int n = Math.min(items.size(), 54);
        for (int slot = 0; slot < n; slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = clean(st.method_7964().getString());
            String low = name.toLowerCase(Locale.ROOT);
            if (low.equals("empty slot")) { emptySlots++; continue; }
            if (low.startsWith("privacy:")) {
                privacySlot = slot;
                privacyPrivate = low.substring(8).trim().startsWith("private");
                continue;
            }
            if (low.equals("rename party")) { renameSlot = slot; continue; }
            if (!class_7923.field_41178.method_10221(st.method_7909()).method_12832().equals("player_head")) continue;
            PartyMember m = member(name, lore(st), self, st.method_7972());
            if (m.leader()) leader = m.name();
            members.add(m);
        }
        if (members.isEmpty()) {
            partyName = null;
            PartyFeature.setRoster(null, List.of());
            return;
        }
        if (leader == null) leader = members.get(0).name();
        partyName = titleName != null && !titleName.isBlank() ? titleName : leader + "'s Party";
        List<String> names = new ArrayList<>();
        for (PartyMember m : members) names.add(m.name());
        PartyFeature.setRoster(leader, names);
    }

    static PartyMember member(String name, List<String> lore, String self, class_1799 head) {
        boolean leader = false;
        String rank = "", town = "", nation = "", online = "";
        int level = 0;
        for (String line : lore) {
            String low = line.toLowerCase(Locale.ROOT);
            if (low.equals("leader") || low.equals("party leader")) { leader = true; continue; }
            Matcher f = FIELD.matcher(line);
            if (!f.matches()) continue;
            String val = f.group(2).trim();
            switch (f.group(1).trim().toLowerCase(Locale.ROOT)) {
                case "rank" -> rank = val;
                case "level" -> { try { level = Integer.parseInt(val.replace(",", "")); } catch (NumberFormatException ignored) { } }
                case "town" -> town = val;
                case "nation" -> nation = val;
                case "online" -> online = val;
                case "role" -> leader |= val.equalsIgnoreCase("leader");
                default -> { }
            }
        }
        return new PartyMember(name, name.equalsIgnoreCase(self), leader, rank, level, town, nation, online, head);
    }

    private static List<String> lore(class_1799 st) {
        List<String> out = new ArrayList<>();
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore != null) for (class_2561 t : lore.comp_2400()) out.add(clean(t.getString()));
        return out;
    }

    private static String clean(String s) {
        return s.replaceAll("§.", "").trim();
    }
}
