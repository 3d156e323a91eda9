/*
 * Shows one of three tabs of community data. Each tab's data is held in its own field, which stays
 * null until fetched; loaded() checks the field for the shown tab, and init starts a load only
 * when nothing is held or pending. Every network answer goes through onClient, which applies it on
 * the client thread and re-runs init if this screen is still shown. That re-init is how
 * data-dependent widgets, such as the Accept and Message buttons beside friends, appear after a
 * load. Actions report through status and, on success, reload the tab by clearing its data first.
 * Widgets are recreated on each init, so typed message text survives only through draft.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * The social hub, on the community server: friends (requests sent, received and accepted), direct
 * messages, and the bulletin board (admins can post to it here). Each tab loads its data when
 * shown; answers arrive off the client thread and are handed back to it.
 */
@Environment(EnvType.CLIENT)
public class SocialScreen extends class_437 {
    /**
     * The label is the text on the tab's button.
     */
    public enum Tab {
        FRIENDS("Friends"), MESSAGES("Messages"), BULLETINS("Bulletins");
        final String label;
        Tab(String label) { this.label = label; }
    }

    /**
     * TOP is the first list line; the status line sits 12 pixels above it.
     */
    private static final int MARGIN = 12, ROW_H = 12, TOP = 56;

    private final class_437 parent;
    /**
     * Never null: the constructor falls back to FRIENDS.
     */
    private Tab tab;
    /** The player the Messages tab talks to ("" = every conversation). */
    private String peer = "";

    /**
     * Each stays null until its tab loads, and reload sets it back to null.
     */
    private CommunityClient.Friends friends;
    private List<CommunityClient.Dm> dms;
    private List<CommunityClient.Bulletin> bulletins;
    /**
     * True while a load started by load() has not been answered.
     */
    private boolean loading;
    /**
     * One line shown above the list; a tab switch clears it.
     */
    private String status = "";

    /**
     * Recreated on each init; a field from an earlier tab may still be referenced until a new one
     * replaces it.
     */
    private class_342 nameField, textField;
    /** The message kept in the Messages tab's text field when the widgets are rebuilt. */
    private String draft = "";

    public SocialScreen() {
        this(null, Tab.FRIENDS);
    }

    public SocialScreen(class_437 parent, Tab tab) {
        super(class_2561.method_43470("Social"));
        this.parent = parent;
        // A null tab opens the Friends tab.
        this.tab = tab == null ? Tab.FRIENDS : tab;
    }

    private static ModConfig cfg() { return ModConfig.get(); }

    @Override
    protected void method_25426() {
        int x = MARGIN;
        for (Tab t : Tab.values()) {
            // Each button captures its own tab. Pressing the shown tab does nothing; any other
            // switches, clears status and rebuilds.
            method_37063(new FlatButton(x, 8, 80, 16, class_2561.method_43470((t == tab ? "▸ " : "") + t.label), b -> {
                if (tab != t) { tab = t; status = ""; method_41843(); }
            }));
            x += 84;
        }
        method_37063(new FlatButton(this.field_22789 - MARGIN - 60, 8, 60, 16, class_2561.method_43470("Back"), b -> method_25419()));
        // The input row sits under the tab buttons.
        int y = 30;
        switch (tab) {
            case FRIENDS -> {
                nameField = field(MARGIN, y, 120, "Player name");
                method_37063(new FlatButton(MARGIN + 126, y, 80, 16, class_2561.method_43470("Add friend"), b -> addFriend()));
                if (friends != null) {
                    // Rows line up with lines(): a header, the requests, a header, the friends.
                    int ry = TOP + ROW_H + 2;
                    for (String from : friends.incoming()) {
                        method_37063(new FlatButton(MARGIN + 160, ry - 2, 60, ROW_H, class_2561.method_43470("Accept"), b -> accept(from)));
                        ry += ROW_H + 2;
                    }
                    // Skips the "Friends:" header line.
                    ry += ROW_H + 2;
                    for (String f : friends.friends()) {
                        method_37063(new FlatButton(MARGIN + 160, ry - 2, 60, ROW_H, class_2561.method_43470("Message"), b -> openChat(f)));
                        ry += ROW_H + 2;
                    }
                }
            }
            case MESSAGES -> {
                nameField = field(MARGIN, y, 90, "To");
                // Prefills the recipient, for example after openChat.
                nameField.method_1852(peer);
                textField = field(MARGIN + 96, y, Math.max(80, this.field_22789 - 2 * MARGIN - 160), "Message");
                // Limits the message to 256 characters.
                textField.method_1880(256);
                // Restores the text typed before the rebuild; the responder keeps draft current as
                // the player types.
                textField.method_1852(draft);
                textField.method_1863(s -> draft = s);
                method_37063(new FlatButton(this.field_22789 - MARGIN - 60, y, 60, 16, class_2561.method_43470("Send"), b -> sendDm()));
            }
            case BULLETINS -> {
                // Only a configured admin role gets the posting field.
                if (isAdmin()) {
                    textField = field(MARGIN, y, Math.max(80, this.field_22789 - 2 * MARGIN - 66), "New bulletin");
                    textField.method_1880(256);
                    method_37063(new FlatButton(this.field_22789 - MARGIN - 60, y, 60, 16, class_2561.method_43470("Post"), b -> post()));
                }
            }
        }
        // A tab that already has data, or a load pending, is not fetched again on re-init.
        if (!loading && !loaded()) load();
    }

    private class_342 field(int x, int y, int w, String hint) {
        class_342 f = new class_342(this.field_22793, x, y, w, 16, class_2561.method_43470(hint));
        f.method_47404(class_2561.method_43470(hint));
        // Registers the field as a child of the screen and returns it.
        return method_37063(f);
    }

    private boolean loaded() {
        return switch (tab) {
            case FRIENDS -> friends != null;
            case MESSAGES -> dms != null;
            case BULLETINS -> bulletins != null;
        };
    }

    /**
     * Compares the role from config, ignoring case.
     */
    private static boolean isAdmin() { return "admin".equalsIgnoreCase(cfg().communityRole); }

    /** Runs on the client thread, then rebuilds the widgets if this screen is still open. */
    private void onClient(Runnable r) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            r.run();
            // An answer arriving after the player left still updates the fields, but only rebuilds
            // while this screen is shown.
            if (mc.field_1755 == this) method_41843();
        });
    }

    /** Loads the shown tab's data. */
    private void load() {
        ModConfig c = cfg();
        // Without a token nothing is sent and loading stays false, so the next init tries again.
        if (c.communityToken.isBlank()) { status = "Connect to the community first (Settings ▸ Community)."; return; }
        // Set before sending so that a rebuild while waiting does not send a duplicate.
        loading = true;
        switch (tab) {
            case FRIENDS -> CommunityClient.fetchFriends(c.communityEndpointUrl, c.communityToken,
                    f -> onClient(() -> { loading = false; friends = f; }));
            case MESSAGES -> CommunityClient.fetchDms(c.communityEndpointUrl, c.communityToken,
                    l -> onClient(() -> { loading = false; dms = l; }));
            case BULLETINS -> CommunityClient.fetchBulletins(c.communityEndpointUrl, c.communityToken,
                    l -> onClient(() -> {
                        loading = false;
                        bulletins = l;
                        // A failed read becomes an empty list, so loaded() turns true and the tab
                        // shows "No bulletins yet" instead of refetching on every init.
                        if (l == null) { status = "Couldn't load the bulletin board."; bulletins = List.of(); return; }
                        // The highest id in the answer, or 0 when it is empty.
                        int newest = l.stream().mapToInt(CommunityClient.Bulletin::id).max().orElse(0);
                        // The config file is written only when a newer bulletin than the last seen
                        // one arrived.
                        if (newest > c.lastSeenBulletinId) {
                            c.lastSeenBulletinId = newest;
                            AutoConfig.getConfigHolder(ModConfig.class).save();
                        }
                    }));
        }
    }

    private void reload() {
        switch (tab) {
            // Clearing first makes loaded() false, so render shows loading until the new answer.
            case FRIENDS -> friends = null;
            case MESSAGES -> dms = null;
            case BULLETINS -> bulletins = null;
        }
        load();
    }

    private void addFriend() {
        String name = nameField.method_1882().trim();
        // An empty name is ignored without a message.
        if (name.isEmpty()) return;
        ModConfig c = cfg();
        CommunityClient.requestFriend(c.communityEndpointUrl, c.communityToken, name, r -> onClient(() -> {
            // The server's own message is preferred over the fallback text.
            status = r.ok() ? "Friend request sent to " + name + "." : fail(r, "Could not send the request.");
            if (r.ok()) reload();
        }));
    }

    private void accept(String from) {
        ModConfig c = cfg();
        CommunityClient.acceptFriend(c.communityEndpointUrl, c.communityToken, from, r -> onClient(() -> {
            status = r.ok() ? "You and " + from + " are now friends." : fail(r, "Could not accept.");
            if (r.ok()) reload();
        }));
    }

    private void openChat(String name) {
        // Switches to Messages with this player as the recipient and as the filter for the list.
        peer = name;
        tab = Tab.MESSAGES;
        status = "";
        method_41843();
    }

    private void sendDm() {
        String to = nameField.method_1882().trim(), msg = textField.method_1882().trim();
        if (to.isEmpty() || msg.isEmpty()) { status = "Enter a player and a message."; return; }
        // Set before sending, so after the reload the list shows this conversation.
        peer = to;
        ModConfig c = cfg();
        CommunityClient.sendDm(c.communityEndpointUrl, c.communityToken, c.communityUsername, to, msg, null, r -> onClient(() -> {
            status = r.ok() ? "Message sent to " + to + "." : fail(r, "Could not send message.");
            // The text box is cleared only on success, so a failed message can be sent again.
            if (r.ok()) { textField.method_1852(""); reload(); }
        }));
    }

    private void post() {
        String msg = textField.method_1882();
        // Blank text is ignored; other text is sent untrimmed.
        if (msg.isBlank()) return;
        ModConfig c = cfg();
        CommunityClient.submitBulletin(c.communityEndpointUrl, c.communityToken, c.communityUsername, msg, ok -> onClient(() -> {
            // Only a boolean comes back, so no server message is shown.
            status = ok ? "Bulletin posted to the board." : "Failed to post (are you still an admin?).";
            if (ok) { textField.method_1852(""); reload(); }
        }));
    }

    private static String fail(CommunityClient.Result r, String fallback) {
        // Uses the fallback when the server sent no message.
        return r.message().isEmpty() ? fallback : r.message();
    }

    /** The lines the shown tab lists. */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        switch (tab) {
            case FRIENDS -> {
                // The order here must match the buttons created in init: header, requests, header,
                // friends.
                out.add("§eRequests for you:");
                for (String s : friends.incoming()) out.add("  §f" + s);
                out.add("§eFriends:");
                for (String s : friends.friends()) out.add("  §a" + s);
                // Outgoing requests come after the friends, so they do not shift the button rows.
                if (!friends.outgoing().isEmpty()) {
                    out.add("§7Waiting for an answer:");
                    for (String s : friends.outgoing()) out.add("  §7" + s);
                }
            }
            case MESSAGES -> {
                String me = cfg().communityUsername;
                for (CommunityClient.Dm d : dms) {
                    // The other party is the recipient of the player's own messages and the sender
                    // of everything else, compared ignoring case.
                    String other = d.from().equalsIgnoreCase(me) ? d.to() : d.from();
                    // An empty peer shows every conversation.
                    if (!peer.isEmpty() && !other.equalsIgnoreCase(peer)) continue;
                    boolean mine = d.from().equalsIgnoreCase(me);
                    out.add((mine ? "§b→ " + d.to() : "§d← " + d.from()) + "§7: §f" + d.message());
                }
                // With a peer set and nothing matching, this reads "No messages with <peer> yet."
                if (out.isEmpty()) out.add("§7No messages" + (peer.isEmpty() ? "" : " with " + peer) + " yet.");
            }
            case BULLETINS -> {
                for (CommunityClient.Bulletin b : bulletins)
                    out.add((isAdmin() ? "§8#" + b.id() + " " : "") + "§f" + b.message() + " §7- " + b.author());
                if (out.isEmpty()) out.add("§7No bulletins yet.");
            }
        }
        return out;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        if (!status.isEmpty()) g.method_51433(this.field_22793, status, MARGIN, TOP - 12, 0xFFFFE08A, false);
        // Lines are built only once the tab's data is loaded, because lines() reads the data
        // without null checks.
        if (loaded()) {
            int y = TOP;
            for (String line : lines()) {
                // There is no scrolling: lines past the bottom margin are not drawn.
                if (y > this.field_22790 - MARGIN) break;
                g.method_51433(this.field_22793, line, MARGIN, y, 0xFFFFFFFF, false);
                // The same 14-pixel step as the button rows in init, which keeps them aligned.
                y += ROW_H + 2;
            }
        } else if (loading) {
            g.method_51433(this.field_22793, "Loading…", MARGIN, TOP, 0xFF808080, false);
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Goes back to the screen this was opened from.
        this.field_22787.method_1507(parent);
    }
}
