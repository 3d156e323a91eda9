/*
 * Client startup wiring for the mod: onInitializeClient rewrites stale config values once, loads
 * saved tracker and idle-game data, registers the feature objects, the join, disconnect, tick and
 * use listeners, the /bgplus and /bgdev command trees and the key bindings. Commands that need a
 * screen only set a private pending flag, and the end-of-tick listener built in registerKeybinds
 * opens that screen later, when canOpenScreen allows it. Replies from the community, map-server
 * and gif clients are wrapped in execute before they touch chat, config or features. Many
 * listeners return early unless ServerGuard.isAllowed() is true.
 */
package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.armory.ArmoryFeature;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.config.ModMenuIntegration;
import cody.bgplus.client.dev.ContainerSnapshot;
import cody.bgplus.client.dev.DevInspect;
import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.dungeon.DungeonRunFeature;
import cody.bgplus.client.dungeon.DungeonRunTracker;
import cody.bgplus.client.emote.EmoteFeature;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.AirWidgetFeature;
import cody.bgplus.client.features.AltarFeature;
import cody.bgplus.client.features.AuctionFeature;
import cody.bgplus.client.features.BootyHudFeature;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.BootyTrackerFeature;
import cody.bgplus.client.features.BossTimerFeature;
import cody.bgplus.client.features.BulletinFeature;
import cody.bgplus.client.features.ChatBridgeFeature;
import cody.bgplus.client.features.ChatChannelManager;
import cody.bgplus.client.features.ChatEmotesFeature;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.CooldownFeature;
import cody.bgplus.client.features.CosmeticFeature;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.FishingUtilsFeature;
import cody.bgplus.client.features.GoblinIdleReminder;
import cody.bgplus.client.features.GoblinWidgetFeature;
import cody.bgplus.client.features.HungerAlertFeature;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.LeaderboardFeature;
import cody.bgplus.client.features.LootPingFeature;
import cody.bgplus.client.features.LootRecorderFeature;
import cody.bgplus.client.features.MapExportFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PartyPingFeature;
import cody.bgplus.client.features.PendingApprovalFeature;
import cody.bgplus.client.features.PickupWidgetFeature;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
import cody.bgplus.client.features.ShopFeature;
import cody.bgplus.client.features.SocialNotifier;
import cody.bgplus.client.features.SpellCyclerFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.features.TabbedOutClickFeature;
import cody.bgplus.client.features.TimeWeatherWidgetFeature;
import cody.bgplus.client.features.VoiceHudFeature;
import cody.bgplus.client.gui.BgplusTerminalScreen;
import cody.bgplus.client.gui.FlatButton;
import cody.bgplus.client.gui.GoblinFactoryScreen;
import cody.bgplus.client.help.FirstRunPrompt;
import cody.bgplus.client.help.HelpSync;
import cody.bgplus.client.idle.IdleManager;
import cody.bgplus.client.loot.LootButtons;
import cody.bgplus.client.loot.SlotLockFeature;
import cody.bgplus.client.map.CustomWaypoints;
import cody.bgplus.client.map.MinimapFeature;
import cody.bgplus.client.map.RouteBeacon;
import cody.bgplus.client.media.ImageEmotes;
import cody.bgplus.client.notify.NotificationFeed;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.talents.TalentWidgetFeature;
import cody.bgplus.client.talents.TalentsFeature;
import cody.bgplus.client.tooltips.ItemTooltips;
import cody.bgplus.client.tutorial.TutorialOverlay;
import cody.bgplus.client.tutorial.TutorialRecorder;
import cody.bgplus.client.voice.VoiceChatFeature;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_345;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_442;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The class holds no instance state: every field is static, so the key bindings, the pending
 * screen flags and the per-tick memory fields are shared between the command lambdas, the join
 * listeners and the tick listeners registered below. The public bindings can also be read by code
 * outside this class.
 */
@Environment(EnvType.CLIENT)
public class BlockgamePlusClient implements ClientModInitializer {
	/**
	 * Each binding field stays null until registerKeybinds assigns it during onInitializeClient.
	 * The end-of-tick listener registered at the end of that same method dereferences most of
	 * these fields without a null check, so assignment has to happen before that listener is
	 * registered; only the three voice toggle keys and the push-to-talk key are null-checked where
	 * they are read.
	 */
	public static class_304 openSettingsKey;
	public static class_304 openLayoutEditorKey;
	public static class_304 addLootPingItemKey;
	public static class_304 trackHeldItemKey;
	public static class_304 toggleBootyTrackerKey;
	public static class_304 profileRefreshKey;
	public static class_304 copyBossBarDebugKey;
	public static class_304 copyContainerDebugKey;
	public static class_304 openStatsKey;
	/** Loot-all button; unbound by default (set a key in Controls to enable). */
	public static class_304 lootAllKey;
	/**
	 * lootSomeKey, depositAllKey and depositMatchingKey, like lootAllKey, are registered with the
	 * same default key code that the comments in registerKeybinds call unbound. No tick listener
	 * in this class polls any of the four; this class only creates and exposes them.
	 */
	public static class_304 lootSomeKey;
	public static class_304 depositAllKey;
	public static class_304 depositMatchingKey;
	/** Toggle loot-ignore; unbound by default. */
	public static class_304 lootIgnoreToggleKey;
	/** Add a container to the loot ignore list; unbound by default. */
	public static class_304 lootAddContainerKey;
	/** Open the Loot Ignore List screen; unbound by default. */
	public static class_304 openLootIgnoreKey;
	/**
	 * slotLockToggleKey is registered but not polled here. photoModeKey toggles photo mode with no
	 * screen check, partyPingKey calls PartyPingFeature.tryPing, exportMapKey only calls
	 * MapExportFeature.status, togglePartyRelayKey flips and saves partyRelayEnabled,
	 * toggleSpellCyclerKey flips spellCyclerEnabled, and the teleport and map keys open their
	 * screens only when field_1755 is null.
	 */
	public static class_304 slotLockToggleKey;
	public static class_304 photoModeKey;
	public static class_304 partyPingKey;
	public static class_304 exportMapKey;
	public static class_304 togglePartyRelayKey;
	public static class_304 toggleSpellCyclerKey;
	public static class_304 openTeleportMenuKey;
	public static class_304 openMapKey;
	/** Hold to talk to voice chat (push-to-talk); unbound by default. */
	public static class_304 voicePushToTalkKey;
	/** Toggle microphone mute. */
	public static class_304 voiceMuteKey;
	/** Toggle deafen. */
	public static class_304 voiceDeafenKey;
	/** Open the voice roster screen (who else is in voice chat). */
	public static class_304 voiceRosterKey;
	/**
	 * openDialogueKey starts the conversation keyed "mayor" through DialogueManager when no screen
	 * is open. The waypoint-manager, help and news keys each open their screen directly from the
	 * tick listener, also only when field_1755 is null, unlike the command-driven pending flags
	 * which also accept an open chat screen.
	 */
	public static class_304 openDialogueKey;
	public static class_304 openWaypointManagerKey;
	public static class_304 openHelpKey;
	public static class_304 openNewsKey;
	/** Zoom the minimap in / out (defaults: = and -). */
	public static class_304 minimapZoomInKey;
	/**
	 * Each press multiplies or divides minimapScale by 1.25, bounded to 0.5 and 8.0; presses are
	 * ignored while a screen is open or the minimap is disabled, and the config is saved at most
	 * once per tick.
	 */
	public static class_304 minimapZoomOutKey;
	/** Open the Talents screen in-world; default V. */
	public static class_304 openTalentsKey;
	/** Open the Party menu; default O. */
	public static class_304 openPartyKey;
	/** Pin / clear the tooltip-compare item while hovering a slot in a
	    container screen; default B. */
	public static class_304 pinCompareKey;
	/** Open the radial emote wheel (unbound by default; set one in Controls).
	    No-op if emotes are disabled in config. */
	public static class_304 emoteWheelKey;
	/** Emote shortcut slots 1-8 (rebindable in Controls). Each plays the emote
	    mapped to that slot. No-op when emotes are disabled. */
	public static final class_304[] emoteSlotKeys = new class_304[8];

	/**
	 * Pending flags: a command lambda sets one, and the end-of-tick listener clears it only once
	 * canOpenScreen passes. A request therefore waits across ticks while another screen is open,
	 * and running the same command several times before that still opens the screen only once.
	 */
	private static boolean openGuidePending = false;
	/** Set true (with openGuidePending) to open the first-setup guide tour
	    instead of the help page. */
	private static boolean openGuideSetup = false;
	/**
	 * When this flag is served, a blank communityToken sends the clickable web link through
	 * sendFeedbackLink instead of opening FeedbackScreen.
	 */
	private static boolean openFeedbackPending = false;
	/** Opens the friends / social screen (/bgplus friends, /bgplus social). */
	private static boolean openSocialPending = false;
	/** Opens the rune-shop manager (buy orders) screen. */
	private static boolean openShopOrdersPending = false;
	/** Opens the Goblin Factory - the idle game's main screen. */
	private static boolean openGoblinsPending = false;
	/** Opens the voice-chat roster screen. */
	private static boolean openVoiceRosterPending = false;
	/** Opens the voice channel browser screen. */
	private static boolean openVoiceChannelsPending = false;
	/** Opens the community image-emote screen. */
	private static boolean openEmotePending = false;
	/** Opens the admin players screen (/bgplus pending). */
	private static boolean openPendingPending = false;
	/** Opens the full Dungeon Runs analyzer screen (stats GUI, Runs tab). */
	private static boolean openRunsScreenPending = false;
	/** Opens the radial emote wheel (via /bgplus emote wheel). */
	private static boolean openEmoteWheelPending = false;
	/** Opens the full emote browser. */
	private static boolean openEmoteBrowserPending = false;
	/** Opens the emote moderation screen. */
	private static boolean openEmoteModeratePending = false;
	/** Opens the news screen (via /bgplus news). */
	private static boolean openNewsPending = false;

	/** Open a screen from a command only if nothing's open or chat is.
	    Called at END_CLIENT_TICK so screens never open mid-render. */
	private static boolean canOpenScreen(class_310 client) {
		// True when field_1755 is null or holds a class_408 (chat); any other open screen leaves
		// the caller's pending flag set so the request is retried on a later tick.
		return client.field_1755 == null || client.field_1755 instanceof class_408;
	}

	/** System chat line for the gif / emote / discord commands. */
	private static void gifMsg(class_310 mc, String text) {
		// Silently drops the text when field_1724 is null, so async replies that land after the
		// player has left a world print nothing and throw nothing.
		if (mc.field_1724 != null)
			mc.field_1724.method_7353(class_2561.method_43470(text), false);
	}

	/** Shared handler for approve / reject on the image-emote queue.
	    Each outcome reports back with #id + action; an approval reloads
	    the image emotes. */
	private static int bgplus$moderateEmote(com.mojang.brigadier.context.CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx, String op) {
		// The "id" argument is registered with IntegerArgumentType.integer() and no bounds, so any
		// int reaches the moderation request unchanged; the server reply decides whether it names
		// a queued emote.
		int id = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "id");
		ModConfig cfg = ModConfig.get();
		class_310 mc = class_310.method_1551();
		// The request is asynchronous: this method returns 1 straight away and the outcome is
		// printed later, when the callback's work runs via mc.execute.
		CommunityClient.moderateImageEmote(cfg.communityEndpointUrl, cfg.communityToken, id, op,
				r -> mc.execute(() -> {
					// A failed result with an empty message prints the generic "Moderation failed"
					// instead of an empty error line.
					gifMsg(mc, r.ok()
							? "§b[Blockgame+] §7Emote #" + id + ": " + op + " done."
							: "§c[Blockgame+] " + (r.message().isEmpty() ? "Moderation failed" : r.message()));
					// A reject, or any failed request, leaves the loaded image emotes untouched. A
					// successful approve fetches the whole list again and replaces the local set
					// through ImageEmotes.setAll, again hopping back through execute.
					if (r.ok() && op.equals("approve"))
						CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl, cfg.communityToken,
								list -> mc.execute(() -> cody.bgplus.client.media.ImageEmotes.setAll(list)));
				}));
		return 1;
	}

	/** Sets (or clears, when choice is null) the sky override for the current
	    dimension and confirms in chat. */
	private static int bgplus$setSky(com.mojang.brigadier.context.CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx, CosmeticFeature.SkyChoice choice) {
		class_310 mc = class_310.method_1551();
		// Without a world there is no dimension key to attach the override to, so the command
		// fails with result 0 and nothing is saved.
		if (mc.field_1687 == null) {
			ctx.getSource().sendError(class_2561.method_43470("Join a world first."));
			return 0;
		}
		// The override key is the full toString form of the dimension id, so any code that reads
		// cosmeticSkyMap must compare against that same form.
		String dim = mc.field_1687.method_27983().method_29177().toString();
		// Passing a null choice clears the override for this dimension; the same call handles both
		// set and clear.
		CosmeticFeature.setSky(dim, choice);
		if (choice == null) {
			ctx.getSource().sendFeedback(class_2561.method_43470(
					"§a[Blockgame+] Cleared the sky override for §f" + dim + "§a."));
		} else {
			// A switch expression over the enum with no default branch: adding a SkyChoice
			// constant makes this fail to compile until a label is added here.
			String label = switch (choice) {
				case END -> "End";
				case NETHER -> "Nether";
				case OVERWORLD -> "Overworld";
			};
			ctx.getSource().sendFeedback(class_2561.method_43470(
					"§a[Blockgame+] §f" + label + "§a sky set for §f" + dim +
							"§a. (Sky Swap enabled.)\n§7Shaderless players see it instantly; with Iris, run §f/bgplus cosmetic sky apply§7."));
		}
		return 1;
	}

	/** Client-side world cosmetic: render the world as the given biome
	    (null resets). The id must exist in the biome registry. */
	private static int bgplus$setBiome(com.mojang.brigadier.context.CommandContext<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> ctx, String id) {
		class_310 mc = class_310.method_1551();
		ModConfig cfg = ModConfig.get();
		// The reset path runs before the world check, so clearing works even when field_1687 is
		// null and never replies "Join a world first".
		if (id == null) {
			// An empty cosmeticForceBiome is what this reset path writes; it is saved immediately
			// and the cached biome is invalidated so the look reverts without a restart.
			cfg.cosmeticForceBiome = "";
			me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
			CosmeticFeature.invalidateBiome();
			ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Biome appearance reset."));
			return 1;
		}
		if (mc.field_1687 == null) {
			ctx.getSource().sendError(class_2561.method_43470("Join a world first."));
			return 0;
		}
		// method_12829 parses the trimmed text; when parsing fails rl is null, exists stays false
		// and the player sees "Unknown biome" with the raw input.
		net.minecraft.class_2960 rl = net.minecraft.class_2960.method_12829(id.trim());
		// The biome registry is looked up through the world's registry access; if method_46759
		// yields an empty Optional the orElse(false) treats the id as unknown rather than
		// throwing.
		boolean exists = rl != null && mc.field_1687.method_30349()
				.method_46759(net.minecraft.class_7924.field_41236)
				.map(r -> r.method_10250(rl)).orElse(false);
		if (!exists) {
			ctx.getSource().sendError(class_2561.method_43470("Unknown biome: " + id));
			return 0;
		}
		// The parsed id's string form is stored, not the typed text, so the saved value and the
		// confirmation message show the same normalised id.
		cfg.cosmeticForceBiome = rl.toString();
		me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
		CosmeticFeature.invalidateBiome();
		ctx.getSource().sendFeedback(class_2561.method_43470(
				"§a[Blockgame+] Now rendering the world as §f" + rl +
						"§a. (/bgplus cosmetic sky biome off to reset.)"));
		return 1;
	}

	/** Chat message with a clickable link to the feedback web page, for
	    players not connected to the community. */
	private static void sendFeedbackLink(class_310 client) {
		// Nothing is sent when field_1724 is null.
		if (client.field_1724 == null) return;
		// The link comes from the DEFAULT_FEEDBACK_URL constant, not a config field, so changing
		// the community endpoint does not change it.
		String url = ModConfig.DEFAULT_FEEDBACK_URL;
		// The message is three appended parts: a plain prefix, a styled link part carrying a click
		// event that opens the URL and a hover event showing the URL text, and a grey hint line
		// about connecting in Settings.
		class_2561 msg = class_2561.method_43470("§b[Blockgame+] §fSend a suggestion or bug report here: ")
			.method_10852(class_2561.method_43470("§a§n[Open feedback page]").method_10862(
				net.minecraft.class_2583.field_24360
					.method_10958(new class_2558(class_2558.class_2559.field_11749, url))
					.method_10949(new class_2568(class_2568.class_5247.field_24342,
						class_2561.method_43470(url)))))
			.method_10852(class_2561.method_43470(
				"\n§8(Connect to the community in Settings to send feedback in-game.)"));
		client.field_1724.method_7353(msg, false);
	}

	/** Whether the player was in the resource dimension on the previous tick. */
	private static boolean wasInResource = false;
	/** Timestamp of last cutoff re-fetch attempt, to avoid hammering the API. */
	private static long lastCutoffFetchMs = 0;
	/** Ready state of the goblin Frenzy / Expedition on the previous tick. */
	private static boolean frenzyWasReady = true;
	/**
	 * Both ready flags start true, so a Frenzy or Expedition that is already ready on the first
	 * tick plays no chime; only a false-to-true change between two ticks does.
	 */
	private static boolean expeditionWasReady = true;

	/**
	 * ModConfig.register() runs first, ahead of every ModConfig.get() in this method. Each
	 * migration block below re-reads the config, changes only values that match an old state, and
	 * saves only when it changed something, so a launch with an up-to-date config writes nothing.
	 */
	@Override
	public void onInitializeClient() {
		ModConfig.register();
		ServerPackPreloader.preload();
		cody.bgplus.client.endflash.EndFlash.register();
		cody.bgplus.client.itemmodel.BgiItemModels.init();
		// One-time move of legacy custom-sound folders.
		cody.bgplus.client.features.CustomSoundPlayer.migrateLegacyFolders();
		// Clear the old default server filter.
		{
			// Only an exact match after trimming is cleared; any other filter the player typed is
			// left as it is.
			ModConfig cfg = ModConfig.get();
			if ("mc.blockgame.info".equals(cfg.serverFilter.trim())) {
				cfg.serverFilter = "";
				AutoConfig.getConfigHolder(ModConfig.class).save();
			}
		}
		// Once, default the goblin game on for existing configs.
		{
			ModConfig cfg = ModConfig.get();
			// goblinDefaultOnMigrated makes this a one-shot: it runs on the first launch that sees
			// the flag false, after which a player who turns the goblin game off keeps it off.
			if (!cfg.goblinDefaultOnMigrated) {
				cfg.goblinIdleEnabled = true;
				cfg.goblinDefaultOnMigrated = true;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
			}
		}
		// Photo mode is a per-session toggle - never persist it on across restarts.
		{
			ModConfig cfg = ModConfig.get();
			// Saved only when photo mode was actually on, so a normal launch does not rewrite the
			// config file.
			if (cfg.cosmeticPhotoMode) {
				cfg.cosmeticPhotoMode = false;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
			}
		}
		// Keep the blur exclusions present at launch and on every join.
		BlurCompat.ensureExcluded();
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((h, s, c) -> BlurCompat.ensureExcluded());
		// Reset the session clock + coin baseline on each (re)join.
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((h, s, c) -> SessionTracker.reset());
		// Auto-rejoin the voice channel on (re)connect, on the client thread.
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((h, s, c) ->
				c.execute(cody.bgplus.client.voice.VoiceChatFeature::autoRejoinOnConnect));
		// Load persisted tracker data and the idle-game save.
		FishingTracker.get().load();
		SupplyDropTracker.get().load();
		cody.bgplus.client.idle.IdleManager.get().load();
		// Fill in the default community / relay / map server URLs when blank.
		{
			// Fills blank community, party-relay and map-server URLs with the ModConfig defaults;
			// one save covers all three, and dirty stays false when every URL is already set.
			ModConfig cfg = ModConfig.get();
			boolean dirty = false;
			if (cfg.communityEndpointUrl.isBlank()) { cfg.communityEndpointUrl = ModConfig.DEFAULT_COMMUNITY_ENDPOINT; dirty = true; }
			if (cfg.partyRelayUrl == null || cfg.partyRelayUrl.isBlank()) { cfg.partyRelayUrl = ModConfig.DEFAULT_PARTY_RELAY_URL; dirty = true; }
			if (cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) { cfg.mapServerUrl = ModConfig.DEFAULT_MAP_SERVER_URL; dirty = true; }
			if (dirty) me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
		}
		// Migrate configs still pointing at the old map server, party relay
		// and community endpoints onto the current ones.
		{
			// Runs after the default-filling block, so a blank URL has already become the current
			// default. Each value is compared exactly after trimming, and only the three listed
			// old values are replaced; any other custom URL is kept.
			ModConfig cfg = ModConfig.get();
			boolean dirty = false;
			String mapUrl = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
			String relayUrl = cfg.partyRelayUrl == null ? "" : cfg.partyRelayUrl.trim();
			if ("http://oldhost.example:1076".equals(mapUrl)) { cfg.mapServerUrl = ModConfig.DEFAULT_MAP_SERVER_URL; dirty = true; }
			if ("ws://oldhost.example:1076/party".equals(relayUrl)) { cfg.partyRelayUrl = ModConfig.DEFAULT_PARTY_RELAY_URL; dirty = true; }
			String communityUrl = cfg.communityEndpointUrl == null ? "" : cfg.communityEndpointUrl.trim();
			if ("https://script.google.com/macros/s/APPS_SCRIPT_ID/exec".equals(communityUrl)) {
				cfg.communityEndpointUrl = ModConfig.DEFAULT_COMMUNITY_ENDPOINT; dirty = true;
			}
			if (dirty) me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
		}
		// On join, clear a community login that belongs to a different account
		// than the one playing (e.g. one shipped inside a modpack's config).
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// Returns before any config change when the server is not allowed, so joining another
			// server never clears the login.
			if (!cody.bgplus.client.ServerGuard.isAllowed()) return;
			ModConfig cfg = ModConfig.get();
			if (cfg.communityToken == null || cfg.communityToken.isBlank()) return; // not connected
			// The account name comes from method_1548().method_1676(), trimmed before the
			// case-insensitive comparison.
			String account = client.method_1548().method_1676().trim();
			String owner = cfg.communityUsername == null ? "" : cfg.communityUsername.trim();
			if (!owner.isEmpty() && owner.equalsIgnoreCase(account)) return;
			String who = owner.isEmpty() ? "another player" : "§f" + owner + "§e";
			// Token, username, role and pending-approval flag are cleared together and saved
			// before the relay is disconnected, so a later reconnect finds no stale credentials.
			cfg.communityToken = "";
			cfg.communityUsername = "";
			cfg.communityRole = "";
			cfg.communityPendingApproval = false;
			me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
			cody.bgplus.client.community.PartyRelayClient.disconnect();
			if (client.field_1724 != null) {
				client.field_1724.method_7353(class_2561.method_43470(
						"§e[Blockgame+] This modpack's community login belonged to " + who +
						" - cleared it so you don't upload data as them."), false);
				client.field_1724.method_7353(class_2561.method_43470(
						"§7Connect as yourself via §fSettings → Community → Connect§7."), false);
			}
			cody.bgplus.BlockgamePlus.LOGGER.info(
					"[Blockgame+] Cleared inherited community login (config owner '{}' != account '{}')", owner, account);
		});
		// One-shot join recording (armed via /bgplus record auto).
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			if (!ServerGuard.isAllowed()) return;
			ModConfig cfg = ModConfig.get();
			if (cfg.tutorialRecordOnJoin) {
				cfg.tutorialRecordOnJoin = false;
				AutoConfig.getConfigHolder(ModConfig.class).save();
				TutorialRecorder.start("join");
				if (client.field_1724 != null)
					client.field_1724.method_7353(class_2561.method_43470(
							"§a[Blockgame+] ● Recording this session → " + TutorialRecorder.fileName()), false);
			}
		});
		// Load the community image emotes on join.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			if (!ServerGuard.isAllowed()) return;
			ModConfig cfg = ModConfig.get();
			// Image emotes load only when the feature is on and a token exists; the fetched list
			// replaces the local set through ImageEmotes.setAll on the client thread.
			if (cfg.imageEmotesEnabled && cfg.communityToken != null && !cfg.communityToken.isBlank()) {
				CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl, cfg.communityToken,
						list -> class_310.method_1551().execute(() -> ImageEmotes.setAll(list)));
			}
		});
		// Disconnecting stops any recording, including one started with /bgplus record start; the
		// tick below feeds the recorder only while it is active and the server is allowed.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> TutorialRecorder.stop());
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (TutorialRecorder.active() && ServerGuard.isAllowed()) TutorialRecorder.tick(client);
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> EmoteFeature.tick(client));
		// Goblin idle game: tick it, and chime when Frenzy / Expedition become
		// ready (only while the factory screen or the widget is showing).
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (!ServerGuard.isAllowed()) return;
			if (!ModConfig.get().goblinIdleEnabled) return;
			IdleManager idle = IdleManager.get();
			idle.tick();
			if (ModConfig.get().goblinFrenzyReadySound) {
				boolean inMenu = client.field_1755 instanceof GoblinFactoryScreen;
				// A chime plays only while GoblinFactoryScreen is the open screen or the goblin
				// widget is enabled; with neither, the state is still tracked so no late chime
				// fires.
				boolean audible = inMenu || ModConfig.get().goblinWidgetEnabled;
				boolean frReady = idle.isFrenzyReady();
				if (frReady && !frenzyWasReady && audible)
					client.method_1483().method_4873(class_1109.method_4757(class_3417.field_14970, 1.6F, 0.6F));
				boolean expReady = idle.isExpeditionReady();
				if (expReady && !expeditionWasReady && audible)
					client.method_1483().method_4873(class_1109.method_4757(class_3417.field_26980, 1.5F, 0.6F));
				frenzyWasReady = frReady;
				expeditionWasReady = expReady;
			} else {
				frenzyWasReady = idle.isFrenzyReady();
				expeditionWasReady = idle.isExpeditionReady();
			}
		});
		ClientTickEvents.END_CLIENT_TICK.register(GoblinIdleReminder::tick);
		// Writes the idle-game save on every disconnect, pairing with the load done at startup.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> IdleManager.get().flush());
		// On entering the resource world, fetch the server's cycle start and
		// prune booty/structure waypoints older than it (at most every 15s).
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Needs both field_1724 and field_1687, since the dimension id is read from field_1687
			// and the pruning message goes to field_1724.
			if (client.field_1724 == null || client.field_1687 == null) return;
			if (!ServerGuard.isAllowed()) return;
			// Only method_12832 of the dimension id is compared with "resource", unlike the sky
			// override which keys on the full id string.
			String dim = client.field_1687.method_27983().method_29177().method_12832();
			boolean inResource = "resource".equals(dim);
			long now = System.currentTimeMillis();
			// Fires on the tick the player enters the resource dimension, at most once per 15000
			// ms. Example: entering at 100000 ms fetches and sets lastCutoffFetchMs; leaving and
			// re-entering at 110000 ms is 10000 ms later, so no fetch.
			if (inResource && !wasInResource && now - lastCutoffFetchMs > 15000L) {
				// The timestamp is set before the credential check, so a missing token still uses
				// up the 15-second window.
				lastCutoffFetchMs = now;
				ModConfig cfg = ModConfig.get();
				if (!cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()) {
					CommunityClient.fetchCycleStart(cfg.communityEndpointUrl, cfg.communityToken, ms -> client.execute(() -> {
						LootStatsTracker.setServerCycleStartMs(ms);
						// Sums the waypoints removed from BootyStateManager and
						// StructurePrintFeature; the join-time hook also prunes SupplyDropTracker,
						// this one does not.
						int pruned = BootyStateManager.get().pruneOldCycle() + StructurePrintFeature.pruneOldCycle();
						if (pruned > 0 && client.field_1724 != null)
							client.field_1724.method_7353(class_2561.method_43470(
									"§e[Blockgame+] Myrk reset - cleared §f" + pruned + "§e old waypoint(s)."), false);
					}));
				}
			}
			// Updated every tick, including ticks where no fetch was made, so only a real change
			// from outside to inside resource counts as entering.
			wasInResource = inResource;
		});
		// One-time defaults: minimap on, map texture colors on.
		{
			// Each default is guarded by its own flag, so minimap and map texture colours are
			// forced on once per config and later changes by the player stick.
			ModConfig cfg = ModConfig.get();
			boolean dirty = false;
			if (!cfg.minimapDefaultedOn) {
				cfg.minimapEnabled = true;
				cfg.minimapDefaultedOn = true;
				dirty = true;
			}
			if (!cfg.mapTextureColorsForced) {
				cfg.mapTextureColors = true;
				cfg.mapTextureColorsForced = true;
				dirty = true;
			}
			if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
		}
		// Clear the old hard-coded Xaero folder so it auto-detects.
		{
			ModConfig cfg = ModConfig.get();
			// Only that exact stored value is blanked; a blank folder is reported by the Xaero
			// diagnostic as auto-detect, and any other custom folder is kept.
			if ("Multiplayer_mc.blockgame.info".equals(cfg.bootyXaeroFolder == null ? "" : cfg.bootyXaeroFolder.trim())) {
				cfg.bootyXaeroFolder = "";
				AutoConfig.getConfigHolder(ModConfig.class).save();
			}
		}
		// Move widgets still at their old default X positions.
		{
			ModConfig cfg = ModConfig.get();
			boolean dirty = false;
			// Compares with a 0.0005 tolerance instead of ==: a stored 0.5 (or 0.5002) becomes
			// 0.42, while 0.51 is treated as a position the player chose and kept. The XP tracker
			// check does the same for 0.75.
			if (Math.abs(cfg.actionBarWidgetX - 0.5F) < 0.0005F) {
				cfg.actionBarWidgetX = 0.42F;
				dirty = true;
			}
			if (Math.abs(cfg.xpTrackerWidgetX - 0.75F) < 0.0005F) {
				cfg.xpTrackerWidgetX = 0.42F;
				dirty = true;
			}
			if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
		}
		// Feature hooks are registered in this order at startup; some use static register methods
		// and some a fresh instance whose register call installs its own listeners.
		// ChatChannelManager.init is called among them rather than through register.
		SilentReadCloser.register();
		PlayerMenuIntent.register();
		new HungerAlertFeature().register();
		new CoinHudFeature().register();
		new LootPingFeature().register();
		new BootyTrackerFeature().register();
		new DeathWaypointFeature().register();
		new ItemTrackerFeature().register();
		new PickupWidgetFeature().register();
		new ChatEmotesFeature().register();
		ChatChannelManager.init();
		new BootyHudFeature().register();
		new ProfileFeature().register();
		new CooldownFeature().register();
		new SpellCyclerFeature().register();
		new ProfessionFeature().register();
		new LootRecorderFeature().register();
		new FishingUtilsFeature().register();
		new ActionBarFeature().register();
		new PartyFeature().register();
		new PartyPingFeature().register();
		new BossTimerFeature().register();
		new DungeonRunFeature().register();
		new MapExportFeature().register();
		new AirWidgetFeature().register();
		new VoiceHudFeature().register();
		new GoblinWidgetFeature().register();
		new TimeWeatherWidgetFeature().register();
		ShopFeature.register();
		new LeaderboardFeature().register();
		new PendingApprovalFeature().register();
		AuctionFeature.register();
		new BulletinFeature().register();
		new ChatBridgeFeature().register();
		VoiceChatFeature.register();
		SocialNotifier.register();
		new StructurePrintFeature().register();
		new MinimapFeature().register();
		new RouteBeacon().register();
		new TutorialOverlay().register();
		TalentsFeature.register();
		new TalentWidgetFeature().register();
		ItemTooltips.register();
		HelpSync.register();
		FirstRunPrompt.register();
		NotificationFeed.register();
		// fishingTabbedOutRightClick is checked only here at startup; changing it afterwards does
		// not install the feature from this code.
		if (ModConfig.get().fishingTabbedOutRightClick) {
			TabbedOutClickFeature.get().install();
		}
		// These helpers add further join, disconnect, command, chat and tick listeners;
		// registerKeybinds is called further down, after the use-block and join hooks.
		registerCommunityHooks();
		registerGuiScaleForcer();
		registerCommands();
		registerDevCommands();
		registerDevChatHook();
		// Dev snapshots, vault altar and armory room tracking.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (ModConfig.get().devToolsEnabled) ContainerSnapshot.note(client);
			boolean vault = DevKit.vaultEnabled();
			boolean armory = ModConfig.get().armoryEnabled && ServerGuard.isAllowed();
			if (vault || armory) RoomCache.note(client);
			if (vault) AltarFeature.clientTick(client);
			if (armory) ArmoryFeature.clientTick(client);
			DevInspect.drainPendingScreen(client);
		});
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			// Acts only when field_9236 is true and the hand is field_5808, so one block use is
			// not handled twice for both hands.
			if (level.field_9236 && hand == class_1268.field_5808) {
				class_2338 pos = hit.method_17777();
				// The altar check comes first and has no config or ServerGuard gate of its own;
				// the armory branch needs armoryEnabled, an allowed server and method_5715()
				// false; otherwise the position goes to RoomCache when the vault or armory is on.
				if (AltarFeature.isAltar(pos)) {
					AltarFeature.onAltarUsed();
				} else if (ModConfig.get().armoryEnabled && ServerGuard.isAllowed() && !player.method_5715()
						&& ArmoryFeature.isArmoryRoom(level, pos)) {
					ArmoryFeature.onArmoryUsed(pos);
				} else if (DevKit.vaultEnabled() || ModConfig.get().armoryEnabled) {
					RoomCache.noteUse(pos);
				}
			}
			// Every branch returns field_5811, the same value the entity callback below returns
			// when no dialogue opens, so this listener only observes the block use.
			return class_1269.field_5811;
		});
		// Using an NPC opens its conversation.
		net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
				level.field_9236 && hand == class_1268.field_5808 && cody.bgplus.client.dialogue.DialogueManager.openForEntity(entity)
						? class_1269.field_5812 : class_1269.field_5811);
		// Rune-shop owners: report reserved buy orders on join.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			ModConfig cfg = ModConfig.get();
			if (DevKit.vaultEnabled() && !cfg.runeShopCode.isBlank() && !cfg.communityToken.isBlank()) {
				CommunityClient.fetchShopOrders(cfg.communityEndpointUrl, cfg.communityToken, so -> client.execute(() -> {
					if (so.hasShop() && client.field_1724 != null) {
						// Counts orders whose status is exactly "reserved"; other statuses are
						// ignored and a count of zero prints nothing.
						long held = so.orders().stream().filter(o -> "reserved".equals(o.status())).count();
						if (held > 0L)
							client.field_1724.method_7353(class_2561.method_43470(
									"§e[shop] You have §f" + held + "§e buy order(s) waiting - §7/bgplus shop orders"), false);
					}
				}));
			}
		});
		// registerKeybinds assigns the binding fields and then registers the listeners that poll
		// them; registerScreenKeybinds only reads copyContainerDebugKey inside a key-press
		// callback, which cannot run before this point.
		registerKeybinds();
		registerScreenKeybinds();
		LootButtons.register();
		SlotLockFeature.register();
		// Blockgame+ button on the title screen.
		ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
			// Adds the button only to class_442 screens and only when mainMenuButtonEnabled; since
			// AFTER_INIT fires on each init, the button is rebuilt whenever that screen is
			// re-initialised.
			if (!(screen instanceof class_442)) return;
			if (!ModConfig.get().mainMenuButtonEnabled) return;
			String label = "Blockgame+";
			// Button width is the label's pixel width plus 16, so a label measuring 58 pixels
			// gives a 74-pixel button at (6, 6), 20 high; clicking opens BgplusTerminalScreen with
			// the title screen as parent.
			int bw = mc.field_1772.method_1727(label) + 16;
			Screens.getButtons(screen).add(new FlatButton(6, 6, bw, 20, class_2561.method_43470(label),
					b -> mc.method_1507(new BgplusTerminalScreen(screen))));
		});
	}

	/** Community sync on join (5s after connecting): token refresh, supply
	    drops since last logout, cycle-start pruning, shared waypoints and
	    pending friend requests. Logout time is recorded on disconnect. */
	private void registerCommunityHooks() {
		// The logout time is recorded only on allowed servers, and the join hook below reads it
		// back as the start point for fetching community supply drops.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			if (ServerGuard.isAllowed()) SupplyDropTracker.get().recordLogout();
		});
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			if (!ServerGuard.isAllowed()) return;
			// A daemon thread only supplies the 5-second delay; an InterruptedException just ends
			// the wait early, and all the real work is handed back to the client with execute.
			Thread t = new Thread(() -> {
				try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
				client.execute(() -> {
					ModConfig config = ModConfig.get();
					// A blank endpoint skips everything in this hook, including drops, pruning,
					// waypoints and friends.
					if (config.communityEndpointUrl.isBlank()) return;
					// The token is re-registered only with auto-reconnect on, a non-blank username
					// and NetGuard.online() true; the result is saved only when it brings a
					// non-blank token that differs from the stored one, so an unchanged token
					// causes no config write.
					if (config.communityAutoReconnect && !config.communityUsername.isBlank() && NetGuard.online()) {
						CommunityClient.register(config.communityEndpointUrl, config.communityUsername, res -> client.execute(() -> {
							if (res.isSuccess() && res.token() != null && !res.token().isBlank()
									&& !res.token().equals(config.communityToken)) {
								config.communityToken = res.token();
								config.communityRole = res.role();
								AutoConfig.getConfigHolder(ModConfig.class).save();
								BlockgamePlus.LOGGER.info("[Blockgame+] Community token auto-refreshed on join.");
							}
						}));
					}
					// Drops are fetched from the last recorded logout; the config object is passed
					// so SupplyDropTracker uses the same endpoint and credentials.
					long sinceMs = SupplyDropTracker.get().getLastLogoutMs();
					SupplyDropTracker.get().fetchCommunityDrops(sinceMs, config);
					if (!config.communityToken.isBlank()) {
						CommunityClient.fetchCycleStart(config.communityEndpointUrl, config.communityToken, ms -> client.execute(() -> {
							LootStatsTracker.setServerCycleStartMs(ms);
							// On join the prune also covers SupplyDropTracker, so the count
							// reported here can be larger than the one from the resource-entry
							// tick listener.
							int pruned = BootyStateManager.get().pruneOldCycle() + StructurePrintFeature.pruneOldCycle()
									+ SupplyDropTracker.get().pruneOldCycle();
							if (pruned > 0 && client.field_1724 != null) {
								client.field_1724.method_7353(class_2561.method_43470(
									"§e[Blockgame+] Myrk reset - cleared §f" + pruned + "§e waypoint(s) from the old world."
								), false);
							}
						}));
					}
					// Custom waypoints shared by other users.
					if (!config.communityToken.isBlank()) {
						// Each server record is copied field by field into a new SharedWP, and the
						// whole list replaces the shared set, so waypoints the server no longer
						// returns disappear.
						CommunityClient.fetchCustomWaypoints(config.communityEndpointUrl, config.communityToken, wps -> client.execute(() -> {
							java.util.List<CustomWaypoints.SharedWP> out = new java.util.ArrayList<>();
							for (var s : wps) {
								CustomWaypoints.SharedWP tgt = new CustomWaypoints.SharedWP();
								tgt.name = s.name(); tgt.dim = s.dim(); tgt.by = s.by();
								tgt.x = s.x(); tgt.y = s.y(); tgt.z = s.z();
								out.add(tgt);
							}
							CustomWaypoints.setShared(out);
						}));
					}
					// Social: surface pending incoming friend requests on join.
					if (config.socialEnabled && !config.communityToken.isBlank()) {
						CommunityClient.fetchFriends(config.communityEndpointUrl, config.communityToken, f -> client.execute(() -> {
							// Only incoming requests are counted; with n = 1 the text reads "1
							// friend request", with 3 it reads "3 friend requests", and with 0
							// nothing is printed.
							int n = f.incoming().size();
							if (n > 0 && client.field_1724 != null)
								client.field_1724.method_7353(class_2561.method_43470(
									"§b[Blockgame+] §fYou have " + n + " friend request" + (n == 1 ? "" : "s") +
									". §7Type /bgplus friends to view."), false);
						}));
					}
				});
			}, "bgplus-community-join");
			// A daemon thread does not keep the JVM alive, so quitting during the 5-second wait is
			// not blocked.
			t.setDaemon(true);
			t.start();
		});
	}

	/** Re-applies the configured GUI scale 2s after every server join;
	    0 = disabled. */
	private void registerGuiScaleForcer() {
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// The scale is read once at join time and captured by the delayed task; a value of 0
			// or less skips the thread entirely.
			int scale = ModConfig.get().forceGuiScale;
			if (scale <= 0) return;
			Thread t = new Thread(() -> {
				try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
				client.execute(() -> {
					// method_41748 stores the new value on field_1868 of field_1690 before the
					// window is rebuilt.
					client.field_1690.field_1868.method_41748(scale);
					client.method_15993(); // rebuilds the window + screen at the new scale
				});
			}, "bgplus-gui-scale");
			t.setDaemon(true);
			t.start();
		});
	}

	/** Container debug key: copies the open container's title, slots, item
	    ids, model data and lore to the clipboard. */
	private void registerScreenKeybinds() {
		net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
			// Only class_465 screens get the listener; the pattern variable cs keeps the typed
			// screen for the menu and title lookups.
			if (!(screen instanceof class_465<?> cs)) return;
			net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents.afterKeyPress(screen).register((s, key, scancode, modifiers) -> {
				// method_1417 matches the pressed key code and scancode against the binding, so a
				// rebound key works.
				if (!copyContainerDebugKey.method_1417(key, scancode)) return;
				class_1703 menu = cs.method_17577();
				StringBuilder sb = new StringBuilder();
				sb.append("Title: ").append(cs.method_25440().getString()).append("\n");
				// The slot count includes empty slots, while the listing below skips stacks for
				// which method_7960 is true.
				sb.append("Total slots: ").append(menu.field_7761.size()).append("\n");
				for (int i = 0; i < menu.field_7761.size(); i++) {
					class_1799 stack = menu.field_7761.get(i).method_7677();
					if (stack.method_7960()) continue;
					// A slot line reads like "[3] Name x5  {id=..., glint, cmd=...}"; glint
					// appears only when method_7958 is true and cmd only when the component is
					// present.
					sb.append("[").append(i).append("] ").append(stack.method_7964().getString())
						.append(" x").append(stack.method_7947());
					sb.append("  {id=").append(class_7923.field_41178.method_10221(stack.method_7909()));
					if (stack.method_7958()) sb.append(", glint");
					class_9280 cmd = stack.method_57824(class_9334.field_49637);
					if (cmd != null) sb.append(", cmd=").append(cmd);
					sb.append("}\n");
					// Each lore line follows on its own line prefixed with "  >> ", under the slot
					// it belongs to.
					class_9290 lore = stack.method_57824(class_9334.field_49632);
					if (lore != null) {
						for (class_2561 line : lore.comp_2400()) {
							sb.append("  >> ").append(line.getString()).append("\n");
						}
					}
				}
				// Trimming removes the final newline before the text goes to the clipboard through
				// field_1774.
				mc.field_1774.method_1455(sb.toString().trim());
				if (mc.field_1724 != null)
					mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Container info copied to clipboard."), true);
			});
		});
	}

	/** Convert a Blockbench/Emotecraft .json in bgplus/emote-imports/ to a
	    Blockgame+ emote via the map server, save it, and announce the name. */
	private static void importEmoteFile(String fileArg) {
		class_310 mc = class_310.method_1551();
		// The folder is under the game directory and is created if missing; a failure there is
		// ignored, and the read or list below then fails instead.
		java.nio.file.Path dir = net.fabricmc.loader.api.FabricLoader
				.getInstance().getGameDir().resolve("bgplus").resolve("emote-imports");
		try { java.nio.file.Files.createDirectories(dir); } catch (Exception ignored) {}
		// No arg -> list what's waiting in the folder; with a file name -> convert it.
		if (fileArg == null || fileArg.isBlank()) {
			java.util.List<String> names = new java.util.ArrayList<>();
			try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
				s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json"))
				 .forEach(p -> names.add(p.getFileName().toString()));
			} catch (Exception ignored) {}
			if (mc.field_1724 != null)
				mc.field_1724.method_7353(class_2561.method_43470(
						"§e[Blockgame+] Drop Emotecraft/Blockbench §f.json§e files in §fbgplus/emote-imports/§e, then §f/bgplus emote import < file>§e.\n§7Found: §f"
						+ (names.isEmpty() ? "§7(none yet)" : String.join("§7, §f", names))), false);
			return;
		}
		String fn = fileArg.trim();
		// The extension check ignores case: "dance" becomes "dance.json", while "Dance.JSON" is
		// kept as it is.
		if (!fn.toLowerCase().endsWith(".json")) fn = fn + ".json";
		byte[] data;
		try {
			// The whole file is read into memory before sending; any read failure prints the hint
			// about the folder and stops.
			data = java.nio.file.Files.readAllBytes(dir.resolve(fn));
		} catch (Exception e) {
			if (mc.field_1724 != null)
				mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] Couldn't read §f" + fn + "§c - put it in §fbgplus/emote-imports/§c first."), false);
			return;
		}
		// Strips the last five characters, ".json" in any case, so "Dance.JSON" yields the stem
		// "Dance", which is passed twice to importAsync.
		String stem = fn.substring(0, fn.length() - 5);
		if (mc.field_1724 != null)
			mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] Converting §f" + fn + "§7..."), false);
		ModConfig cfg = ModConfig.get();
		cody.bgplus.client.community.EmoteImportClient.importAsync(cfg.mapServerUrl, cfg.communityToken, data, stem, stem, res -> mc.execute(() -> {
			if (mc.field_1724 == null) return;
			if (res.ok()) {
				// The emote is saved to the library only on success; the message reports its id
				// and keyframe count and tells the player how to play it.
				cody.bgplus.client.emote.EmoteLibrary.save(res.emote());
				mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Imported §f" + res.emote().id
						+ "§a (" + res.emote().clip.keyframes.size() + " keyframes). Play it: §f/bgplus emote " + res.emote().id), false);
			} else {
				mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] Import failed: §f" + res.error()), false);
			}
		}));
	}

	/** Chat prefix for the test-world Claude chat hook (default ">"). */
	private static String claudeSigil(cody.bgplus.client.config.ModConfig cfg) {
		// A null or blank sigil falls back to ">"; otherwise it is trimmed, so " !! " becomes
		// "!!".
		return (cfg.devClaudeSigil != null && !cfg.devClaudeSigil.isBlank()) ? cfg.devClaudeSigil.trim() : ">";
	}

	/** Echo a prompt dimmed, ask Claude, print the reply in purple. */
	private static void askClaudeAndPrint(String prompt) {
		class_310 mc = class_310.method_1551();
		// The prompt echo is queued with execute and the request is sent straight after, so the
		// echo is shown before the reply.
		mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§8> §7" + prompt), false); });
		cody.bgplus.client.dev.ClaudeClient.ask(prompt, reply -> mc.execute(() -> {
			if (mc.field_1724 == null) return;
			boolean first = true;
			// Splitting with limit -1 keeps empty trailing lines; only the first line carries the
			// purple prefix.
			for (String line : reply.split("\n", -1)) {
				mc.field_1724.method_7353(class_2561.method_43470((first ? "§d[Claude] §r" : "§r") + line), false);
				first = false;
			}
		}));
	}

	/** /bgplus goblins grant helpers - gated on DevKit.goblinDevAllowed(). */
	private static void goblinGrantPlunder(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource src, double amount) {
		// Each grant helper checks DevKit.goblinDevAllowed() itself and answers with feedback
		// instead of failing, so the commands stay visible but inert for other players.
		if (!cody.bgplus.client.dev.DevKit.goblinDevAllowed()) {
			src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Goblin grants are an owner-only dev tool."));
			return;
		}
		// The amount is wrapped with BigDouble.of; the long from the plunder argument widens to
		// double on the call.
		cody.bgplus.client.idle.BigDouble amt = cody.bgplus.client.idle.BigDouble.of(amount);
		cody.bgplus.client.idle.IdleManager.get().devGrant(amt);
		src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Granted " + amt.format() + " Plunder."));
	}

	private static void goblinGrantGems(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource src, long n) {
		if (!cody.bgplus.client.dev.DevKit.goblinDevAllowed()) {
			src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Goblin grants are an owner-only dev tool."));
			return;
		}
		cody.bgplus.client.idle.IdleManager.get().devGrantGems(n);
		src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Granted " + n + " Gems."));
	}

	private static void goblinGrantLayer(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource src, long layer) {
		if (!cody.bgplus.client.dev.DevKit.goblinDevAllowed()) {
			src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Goblin grants are an owner-only dev tool."));
			return;
		}
		// devSetLayer receives the layer as given; the argument's lower bound of 0 is the only
		// check made here.
		cody.bgplus.client.idle.IdleManager.get().devSetLayer(layer);
		src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Jumped to Layer " + layer + " (deep goblins unlocked)."));
	}

	private void registerDevCommands() {
		net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			// The requirement reads devToolsEnabled each time it is tested, not a value captured
			// at registration, and it covers the whole /bgdev tree.
			dispatcher.register(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("bgdev")
				.requires(s -> cody.bgplus.client.config.ModConfig.get().devToolsEnabled)
				// § inspect - read-only snapshots
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("inspect")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("held")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.held()))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("container")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.container()))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("actionbar")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.actionbar())))
				// § rune - rune library ops
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("rune")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("lib")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeLibrary()))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("save")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeSave(null))
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name",
								com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeSave(
								com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name")))))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("give")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeGive(null))
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name",
								com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeGive(
								com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name")))))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("scan")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeScan()))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("find")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("query",
								com.mojang.brigadier.arguments.StringArgumentType.greedyString())
							.executes(ctx -> cody.bgplus.client.dev.DevInspect.runeFind(
								com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "query"))))))
				// § gear - save / give
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("gear")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("save")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.gearSave(null))
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name",
								com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> cody.bgplus.client.dev.DevInspect.gearSave(
								com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name")))))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("give")
						.executes(ctx -> cody.bgplus.client.dev.DevInspect.gearGive(null))
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name",
								com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> cody.bgplus.client.dev.DevInspect.gearGive(
								com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name"))))))
				// § altar - set from look, clear, info, room diagnostic
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("altar")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("set")
						.executes(ctx -> {
							// Each altar subcommand calls a method that returns a ready-made
							// message string, which is sent back as feedback.
							ctx.getSource().sendFeedback(class_2561.method_43470(
									cody.bgplus.client.features.AltarFeature.setFromLook()));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("clear")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(
									cody.bgplus.client.features.AltarFeature.clear()));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("info")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(
									cody.bgplus.client.features.AltarFeature.info()));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("room")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(
									cody.bgplus.client.features.AltarFeature.roomDiagnostic()));
							return 1;
						})))
				// § Claude dev chat (single-player testing only)
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("claude")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("key")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("key",
								com.mojang.brigadier.arguments.StringArgumentType.greedyString())
							.executes(ctx -> {
								var cfg = cody.bgplus.client.config.ModConfig.get();
								// The key is trimmed and saved in the config; it is not echoed in
								// the feedback.
								cfg.devClaudeApiKey = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "key").trim();
								me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§a[bgdev] Claude API key saved locally (hidden). In a single-player test world, " +
									"prefix a chat line with §f" + claudeSigil(cfg) + "§a after §f/bgdev claude on§a, or use §f/bgdev claude ask <msg>§a."));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("on")
						.executes(ctx -> {
							var cfg = cody.bgplus.client.config.ModConfig.get();
							// Only sets and saves the flag; the chat hook also requires
							// DevKit.enabled() before it intercepts anything.
							cfg.devClaudeChatEnabled = true;
							me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[bgdev] Test-world Claude chat ON - prefix a chat line with §f" + claudeSigil(cfg) + "§a to talk (single-player worlds only)."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("off")
						.executes(ctx -> {
							var cfg = cody.bgplus.client.config.ModConfig.get();
							cfg.devClaudeChatEnabled = false;
							me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
							ctx.getSource().sendFeedback(class_2561.method_43470("§7[bgdev] Test-world Claude chat OFF."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reset")
						.executes(ctx -> {
							cody.bgplus.client.dev.ClaudeClient.reset();
							ctx.getSource().sendFeedback(class_2561.method_43470("§7[bgdev] Claude conversation cleared."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("system")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("text",
								com.mojang.brigadier.arguments.StringArgumentType.greedyString())
							.executes(ctx -> {
								// setSystem is followed by reset, so the next message starts a
								// fresh conversation under the new system text.
								cody.bgplus.client.dev.ClaudeClient.setSystem(
									com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "text"));
								cody.bgplus.client.dev.ClaudeClient.reset();
								ctx.getSource().sendFeedback(class_2561.method_43470("§7[bgdev] System prompt updated; conversation reset."));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("ask")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("msg",
								com.mojang.brigadier.arguments.StringArgumentType.greedyString())
							.executes(ctx -> {
								askClaudeAndPrint(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "msg"));
								return 1;
							})))
				)
			);
		});
	}

	/** Test-world Claude chat: a chat line starting with the sigil is sent to
	    Claude instead of the server (only with dev tools unlocked). */
	private void registerDevChatHook() {
		// Returning false from ALLOW_CHAT keeps the line from being sent; every other case returns
		// true and chat goes out unchanged.
		net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
			var cfg = cody.bgplus.client.config.ModConfig.get();
			if (!cfg.devClaudeChatEnabled || !cody.bgplus.client.dev.DevKit.enabled()) return true;
			String sigil = claudeSigil(cfg);
			if (message == null || !message.startsWith(sigil)) return true;
			// Example with sigil ">": "> hello" yields the prompt "hello"; a line that is only ">"
			// gives an empty prompt, asks nothing, and is still swallowed.
			String prompt = message.substring(sigil.length()).trim();
			if (!prompt.isEmpty()) askClaudeAndPrint(prompt);
			return false; // swallow - never send to the server
		});
	}

	private void registerCommands() {
		net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			// Everything under /bgplus is registered in one call; a few branches add their own
			// requires gate on devToolsEnabled, which hides that branch only.
			dispatcher.register(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("bgplus")
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("bgi")
					.executes(ctx -> {
						String dump = cody.bgplus.client.tooltips.ItemTooltips.debugDump();
						// debugDump returns null when no usable item is held; otherwise the whole
						// dump goes to the clipboard and the reply counts its lines.
						if (dump == null) {
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§e[Blockgame+] Hold a Blockgame item in your main hand first."));
						} else {
							class_310.method_1551().field_1774.method_1455(dump);
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] BGI breakdown copied to clipboard ("
									+ dump.lines().count() + " lines)."));
						}
						return 1;
					}))
				// Opens the party-members menu (same as the Party key).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("party")
					.executes(ctx -> { cody.bgplus.client.features.PartyMenuFeature.openFromCommand(); return 1; })
					// Toggles the party HP debug readout.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("hpdebug")
						.executes(ctx -> {
							// hpDebug is a static field on PartyFeature, so the toggle lasts until
							// the game closes and is not saved in the config.
							cody.bgplus.client.features.PartyFeature.hpDebug =
								!cody.bgplus.client.features.PartyFeature.hpDebug;
							ctx.getSource().sendFeedback(class_2561.method_43470(
								cody.bgplus.client.features.PartyFeature.hpDebug
									? "§d[Blockgame+] Party HP debug §aON§d - stand by a teammate; watch if §bE §d(entity) tracks their real HP proportionally as they take damage."
									: "§7[Blockgame+] Party HP debug OFF."));
							return 1;
						})))
				// Boss Timer aid: lists every boss bar currently on screen with
				// the exact name to paste into Settings -> Boss Timer.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("boss")
					.executes(ctx -> {
						// Each name is listed on its own line so the player can copy it exactly
						// into the Boss Timer settings.
						var names = cody.bgplus.client.features.BossTimerFeature.activeBossBarNames();
						if (names.isEmpty()) {
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§e[Blockgame+] No boss bars on screen. Stand where the boss's health bar shows, then run this again."));
						} else {
							StringBuilder sb = new StringBuilder("§e[Blockgame+] Boss bars on screen:§r");
							for (String n : names) sb.append("\n§7• §f").append(n);
							sb.append("\n§7Paste the exact name into Settings → Boss Timer → boss name(s).");
							ctx.getSource().sendFeedback(class_2561.method_43470(sb.toString()));
						}
						return 1;
					}))
				// Diagnostic: dump of the tab-list footer.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("tabfooter")
					.executes(ctx -> {
						ctx.getSource().sendFeedback(class_2561.method_43470(
							TabFooterDebug.dump()));
						return 1;
					}))
				// Opens the stats screen on the Dungeon Runs tab.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("runs")
					.executes(ctx -> { openRunsScreenPending = true; return 1; })
					// Posts the run summary to chat.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("recap")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(DungeonRunTracker.chatSummary()));
							return 1;
						}))
					// Show / set the style new runs are tagged with.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("style")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§e[Blockgame+] Current run style: §f"
								+ cody.bgplus.client.config.ModConfig.get().dungeonRunStyle
								+ " §7- change with §f/bgplus runs style <name>"));
							return 1;
						})
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("name", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
								.executes(ctx -> {
									// The style is stored trimmed with no other check; the
									// confirmation says new runs are tagged with it, and runs
									// already saved are not changed here.
									String s = com.mojang.brigadier.arguments.StringArgumentType
											.getString(ctx, "name").trim();
									cody.bgplus.client.config.ModConfig.get().dungeonRunStyle = s;
									me.shedaniel.autoconfig.AutoConfig.getConfigHolder(
											cody.bgplus.client.config.ModConfig.class).save();
									ctx.getSource().sendFeedback(class_2561.method_43470(
											"§a[Blockgame+] Run style set to §f" + s + "§a - new runs are tagged this."));
									return 1;
								}))))
				// Armory: open, clear, info.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("armory")
					.executes(ctx -> { cody.bgplus.client.armory.ArmoryFeature.requestOpen(); return 1; })
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("clear")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(
								cody.bgplus.client.armory.ArmoryFeature.clear()));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("info")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(class_2561.method_43470(
								cody.bgplus.client.armory.ArmoryFeature.info()));
							return 1;
						})))
				// Tutorial engine: start / stop / reload the script / preview a step.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("tutorial")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("start")
						.executes(ctx -> { cody.bgplus.client.tutorial.TutorialEngine.start(); return 1; }))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("stop")
						.executes(ctx -> { cody.bgplus.client.tutorial.TutorialEngine.stop(true); return 1; }))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reload")
						.executes(ctx -> {
							cody.bgplus.client.tutorial.TutorialEngine.reload();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Tutorial script reloaded."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("step")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("index", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
								.executes(ctx -> {
									// The index is bounded at 0 by the argument type; no upper
									// bound is checked before previewStep.
									cody.bgplus.client.tutorial.TutorialEngine.previewStep(
										com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "index"));
									return 1;
								}))))
				// Session recorder (dev tools): start / stop / mark, saved under
				// bgplus/recordings/.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("record")
					.requires(s -> cody.bgplus.client.config.ModConfig.get().devToolsEnabled)
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("start")
						.executes(ctx -> {
							// A null name lets the recorder choose the file name, which is read
							// back with fileName() for the confirmation.
							cody.bgplus.client.tutorial.TutorialRecorder.start(null);
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Recording → " + cody.bgplus.client.tutorial.TutorialRecorder.fileName()));
							return 1;
						})
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
								.executes(ctx -> {
									cody.bgplus.client.tutorial.TutorialRecorder.start(
										com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name"));
									ctx.getSource().sendFeedback(class_2561.method_43470(
										"§a[Blockgame+] Recording → " + cody.bgplus.client.tutorial.TutorialRecorder.fileName()));
									return 1;
								})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("stop")
						.executes(ctx -> {
							// The file name is read before stop() is called, and the message
							// prints it under bgplus/recordings/.
							String f = cody.bgplus.client.tutorial.TutorialRecorder.fileName();
							cody.bgplus.client.tutorial.TutorialRecorder.stop();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Recording saved: bgplus/recordings/" + f));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("mark")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("note", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
								.executes(ctx -> {
									cody.bgplus.client.tutorial.TutorialRecorder.mark(
										com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "note"));
									ctx.getSource().sendFeedback(class_2561.method_43470(
										"§7[Blockgame+] mark: " + com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "note")));
									return 1;
								})))
					// One-shot join-recording: arms a single recording that starts
					// the next time any account joins on this instance.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("auto")
						.executes(ctx -> {
							var cfg = cody.bgplus.client.config.ModConfig.get();
							// The same command arms and disarms: running it twice in a row leaves
							// tutorialRecordOnJoin false.
							cfg.tutorialRecordOnJoin = !cfg.tutorialRecordOnJoin;
							me.shedaniel.autoconfig.AutoConfig.getConfigHolder(
								cody.bgplus.client.config.ModConfig.class).save();
							ctx.getSource().sendFeedback(class_2561.method_43470(cfg.tutorialRecordOnJoin
								? "§a[Blockgame+] Armed - recording starts at the NEXT join (any account, this instance). One-shot."
								: "§7[Blockgame+] Join-recording disarmed."));
							return 1;
						})))
				// NPC inspector + skin / conversation tools (dev tools).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("npc")
					.requires(s -> cody.bgplus.client.config.ModConfig.get().devToolsEnabled)
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("dump")
						.executes(ctx -> {
							cody.bgplus.client.dialogue.NpcInspector.dump(class_310.method_1551());
							return 1;
						}))
					// Reload the NPC skin mappings.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reloadskins")
						.executes(ctx -> {
							int n = cody.bgplus.client.dialogue.NpcSkinRegistry.reload();
							ctx.getSource().sendFeedback(
								class_2561.method_43470("§a[Blockgame+] Reloaded " + n + " NPC skin mapping(s)."));
							return 1;
						}))
					// Reload the NPC conversations.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reloadtalk")
						.executes(ctx -> {
							int n = cody.bgplus.client.dialogue.ConversationRegistry.reload();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Reloaded NPC conversations (" + n + " trigger(s))."));
							return 1;
						}))
					// Open the dialogue editor for the looked-at NPC
					// (captures name + skin first).
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("edit")
						.executes(ctx -> {
							// captureLookedAt may return null, and openEditor is called with
							// whatever it returned; the feedback then shows "(unnamed)" and "none
							// found".
							var cap = cody.bgplus.client.dialogue.NpcInspector.captureLookedAt(class_310.method_1551());
							cody.bgplus.client.dialogue.DialogueManager.openEditor(cap);
							String nm = cap != null && cap.name() != null ? cap.name() : "(unnamed)";
							boolean gotSkin = cap != null && cap.skinHash() != null && !cap.skinHash().isBlank();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] §rName: §f" + nm + "§r §7| skin: "
									+ (gotSkin ? "§a" + cap.skinHash().substring(0, 12) + "…" : "§cnone found")
									+ " §7- opening editor…"));
							return 1;
						})))
				// `/bgplus anim` opens the dialogue debug screen.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("anim")
					.requires(s -> cody.bgplus.client.config.ModConfig.get().devToolsEnabled)
					.executes(ctx -> {
						cody.bgplus.client.dialogue.DialogueManager.openDebug();
						return 1;
					}))
				// Emotes: play on yourself, stop, list, wheel, browser,
				// moderation and import.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("emote")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("stop")
						.executes(ctx -> { cody.bgplus.client.emote.EmoteFeature.stopSelf(); return 1; }))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("list")
						.executes(ctx -> {
							StringBuilder sb = new StringBuilder("§e[Blockgame+] Emotes: §f");
							java.util.List<cody.bgplus.client.emote.Emote> all = cody.bgplus.client.emote.EmoteLibrary.all();
							// Ids are joined with grey commas; an empty library prints "(none)".
							if (all.isEmpty()) sb.append("§7(none)");
							else for (int i = 0; i < all.size(); i++) { if (i > 0) sb.append("§7, §f"); sb.append(all.get(i).id); }
							ctx.getSource().sendFeedback(class_2561.method_43470(sb.toString()));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("editor")
						.executes(ctx -> { cody.bgplus.client.dialogue.DialogueManager.openDebug(); return 1; }))
					// Radial wheel of your saved emotes (also bound to a key).
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("wheel")
						.executes(ctx -> { openEmoteWheelPending = true; return 1; }))
					// Full emote browser.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("browser")
						.executes(ctx -> { openEmoteBrowserPending = true; return 1; }))
					// Emote moderation.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("moderate")
						.executes(ctx -> { openEmoteModeratePending = true; return 1; }))
					// Blockbench / Emotecraft import: converts a .json from
					// bgplus/emote-imports/ via the map server and stores it as
					// an emote. No arg lists the folder + instructions.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("import")
						.executes(ctx -> { importEmoteFile(null); return 1; })
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("file",
								com.mojang.brigadier.arguments.StringArgumentType.greedyString())
								.executes(ctx -> { importEmoteFile(
									com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "file")); return 1; })))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
							.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> {
								// Brigadier tries literal children before this argument node, so
								// "/bgplus emote list" runs the list command and never tries to
								// play an emote named "list".
								String id = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "id");
								// Play on yourself; if that fails, tell the player.
								if (!cody.bgplus.client.emote.EmoteFeature.playSelf(id))
									cody.bgplus.client.emote.EmoteFeature.notEmote(id);
								return 1;
							}))
				)
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("copy")
					.executes(ctx -> {
						String text = ActionBarTracker.lastText;
						class_310.method_1551().field_1774.method_1455(text);
						ctx.getSource().sendFeedback(class_2561.method_43470("[Blockgame+] Copied to clipboard: " + text));
						return 1;
					})
				)
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("booty")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("export")
						.executes(ctx -> {
							class_310 mc = class_310.method_1551();
							String filename = BootyTrackerFeature.handleExportCommand(mc);
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] State exported: §fbgplus/exports/" + filename + "\n" +
								"§7Share this file or use §f/bgplus booty import " + filename + " §7to load it on another instance."
							));
							return 1;
						})
					)
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("import")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("filename", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
						.executes(ctx -> {
							class_310 mc = class_310.method_1551();
							String filename = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "filename");
							// A negative count signals a failed import, which is reported as a
							// missing file in bgplus/exports/.
							int count = BootyTrackerFeature.handleImportCommand(mc, filename);
							if (count >= 0) {
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§a[Blockgame+] Imported §f" + count + "§a new chests from §f" + filename + "§a."
								));
							} else {
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§c[Blockgame+] Import failed - make sure §f" + filename + "§c is in the §fbgplus/exports/§c folder."
								));
							}
							return 1;
						}))
					)
				)
				// Xaero minimap integration: export / clear Blockgame+ waypoints
				// (rejoin for Xaero to reload them), plus a diagnostic.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("xaero")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("export")
						.executes(ctx -> {
							int count = cody.bgplus.client.map.XaeroExport.export(
								cody.bgplus.client.config.ModConfig.get());
							// A count of zero or more reports success; a negative count means the
							// waypoint file could not be written.
							ctx.getSource().sendFeedback(class_2561.method_43470(
								count >= 0
									? "§a[Blockgame+] Exported §f" + count + "§a waypoint(s) to Xaero. §7Rejoin the server to see them (Xaero reloads on world load)."
									: "§c[Blockgame+] Export failed - couldn't write Xaero's waypoint file. Run §f/bgplus xaero info§c to check the folder."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("clear")
						.executes(ctx -> {
							boolean ok = cody.bgplus.client.map.XaeroExport.clear(
								cody.bgplus.client.config.ModConfig.get());
							ctx.getSource().sendFeedback(class_2561.method_43470(
								ok
									? "§a[Blockgame+] Removed Blockgame+ waypoints from Xaero. §7Rejoin the server for Xaero to pick it up."
									: "§7[Blockgame+] Nothing to remove - no Xaero waypoint file found."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("info")
						.executes(ctx -> {
							printXaeroDiagnostic(ctx.getSource());
							return 1;
						}))
				)
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("profile")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("refresh")
						.executes(ctx -> {
							class_310 mc = class_310.method_1551();
							// ProfileTracker.expectAutoRead() is called before the /profile
							// request goes out, the same order the profileRefreshKey handler uses.
							ProfileTracker.expectAutoRead();
							ContainerGuard.sendBackground(mc, "profile");
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§7[Blockgame+] Sent §f/profile§7 - will auto-close after reading buff slots."));
							return 1;
						})
					)
				)
				// Totals for this session (resets on join): time played, coins,
				// fish, chests opened and XP gained.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("session")
					.executes(ctx -> {
						printSessionSummary(ctx.getSource());
						return 1;
					})
				)
				// Map: wipe this dimension's local tiles, reload marker icons,
				// or clear the loot/structure waypoints.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("map")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reset")
						.executes(ctx -> {
							// A negative return means the reset failed; otherwise n tiles were
							// removed for the current dimension only.
							int n = cody.bgplus.client.features.MapExportFeature.resetLocalTiles();
							if (n >= 0)
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§a[Blockgame+] Cleared §f" + n + "§a local map tile(s) for this dimension. Re-explore to regenerate.\n" +
									"§7(For a full team wipe, also delete the server's §fmaptiles/§7 folder.)"));
							else
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§c[Blockgame+] Map reset failed - are you in a world with the map feature on?"));
							return 1;
						}))
					// Re-scan bgplus/marker-icons/ + rebuild the dot overlay
					// (after dropping in / editing category PNGs).
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reloadicons")
						.executes(ctx -> {
							// The icons are reloaded first and MapWaypoints.refresh runs after, so
							// the rebuilt dots use the new images.
							int n = cody.bgplus.client.map.MarkerIcons.reload();
							cody.bgplus.client.map.MapWaypoints.refresh();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Loaded §f" + n + "§a custom marker icon(s) from §fbgplus/marker-icons/§a.\n" +
								"§7Name a PNG after a category (e.g. §fTower.png§7, §fSupply Drops.png§7) and it replaces that dot."));
							return 1;
						}))
					// Clears booty chests, structures, supply drops and the Myrk
					// custom waypoints; home/town waypoints are kept.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("clearwaypoints")
						.executes(ctx -> {
							// Booty chests and structure scans are cleared without a count; only
							// supply drops and custom waypoints in the "resource" dimension are
							// counted for the message.
							BootyStateManager.get().clearChests();
							StructurePrintFeature.clearScans();
							int supply = cody.bgplus.client.stats.SupplyDropTracker.get().clearAll();
							int customs = cody.bgplus.client.map.CustomWaypoints.removeByDim("resource");
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Cleared booty, structures, §f" + supply
								+ "§a supply drop(s) and §f" + customs
								+ "§a Myrk waypoint(s). Your home/town waypoints are kept.\n"
								+ "§7(Separate from §fmap reset§7, which clears terrain tiles.)"));
							return 1;
						}))
				)
				// Client-side world cosmetics: per-dimension sky override
				// (/bgplus cosmetic sky end|nether|overworld|off|apply|list) and
				// biome look (/bgplus cosmetic sky biome <id>|off).
				.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("cosmetic")
					.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("sky")
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("end")
							.executes(ctx -> bgplus$setSky(ctx, cody.bgplus.client.features.CosmeticFeature.SkyChoice.END)))
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("nether")
							.executes(ctx -> bgplus$setSky(ctx, cody.bgplus.client.features.CosmeticFeature.SkyChoice.NETHER)))
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("overworld")
							.executes(ctx -> bgplus$setSky(ctx, cody.bgplus.client.features.CosmeticFeature.SkyChoice.OVERWORLD)))
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("off")
							.executes(ctx -> bgplus$setSky(ctx, null)))
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("apply")
							.executes(ctx -> cody.bgplus.client.features.ShaderSkySwap.apply(ctx.getSource())))
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("biome")
							.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("off")
								.executes(ctx -> bgplus$setBiome(ctx, null)))
							.then(com.mojang.brigadier.builder.RequiredArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource, String>argument("id", StringArgumentType.greedyString())
								.suggests((c, b) -> {
									// Suggestions list every id in the biome registry when a world
									// is loaded; method_9265 filters them against what has already
									// been typed.
									class_310 mc = class_310.method_1551();
									java.util.List<String> ids = new java.util.ArrayList<>();
									if (mc.field_1687 != null) mc.field_1687.method_30349()
										.method_46759(net.minecraft.class_7924.field_41236)
										.ifPresent(r -> r.method_10235().forEach(rl -> ids.add(rl.toString())));
									return net.minecraft.class_2172.method_9265(ids, b);
								})
								.executes(ctx -> bgplus$setBiome(ctx, StringArgumentType.getString(ctx, "id")))))
						.then(com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("list")
							.executes(ctx -> {
								// The list prints the stored cosmeticSkyMap entries joined with
								// grey commas; an empty list prints the hint instead.
								java.util.List<String> map = cody.bgplus.client.config.ModConfig.get().cosmeticSkyMap;
								if (map.isEmpty())
									ctx.getSource().sendFeedback(class_2561.method_43470(
										"§7[Blockgame+] No sky overrides. Stand in a dimension and run §f/bgplus cosmetic sky end§7."));
								else
									ctx.getSource().sendFeedback(class_2561.method_43470("§e[Blockgame+] Sky overrides: §f" + String.join("§7, §f", map)));
								return 1;
							}))))
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("death")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("clear")
						.executes(ctx -> {
							cody.bgplus.client.features.DeathWaypointFeature.DeathPoint dp =
									cody.bgplus.client.features.DeathWaypointFeature.current();
							// Clearing checks current() first, so running the command with no
							// waypoint reports that instead of clearing.
							if (dp == null) {
								ctx.getSource().sendFeedback(class_2561.method_43470("§7[Blockgame+] No death waypoint set."));
							} else {
								cody.bgplus.client.features.DeathWaypointFeature.clear();
								ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Death waypoint cleared."));
							}
							return 1;
						})
					)
					.executes(ctx -> {
						cody.bgplus.client.features.DeathWaypointFeature.DeathPoint dp =
								cody.bgplus.client.features.DeathWaypointFeature.current();
						if (dp == null) {
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§7[Blockgame+] No death waypoint set. One drops automatically when you die."));
						} else {
							// Shows the stored x, y, z and dimension of the last death point.
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§c☠ §f[Blockgame+] Last death: §c" + dp.x + ", " + dp.y + ", " + dp.z +
								"§f in §c" + dp.dim + "§f. §7(/bgplus death clear to remove)"));
						}
						return 1;
					})
				)
				// Item tracker: toggle the held item, list or clear tracked items.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("track")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("clear")
						.executes(ctx -> {
							// clear() returns how many tracked items were removed; that number
							// goes into the reply.
							int n = cody.bgplus.client.features.ItemTrackerFeature.clear();
							ctx.getSource().sendFeedback(class_2561.method_43470(
								"§a[Blockgame+] Cleared §f" + n + "§a tracked item(s)."));
							return 1;
						}))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("list")
						.executes(ctx -> {
							java.util.List<String> names =
								cody.bgplus.client.features.ItemTrackerFeature.trackedNames();
							if (names.isEmpty()) {
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§7[Blockgame+] Not tracking any items. Hold one and run §f/bgplus track§7."));
							} else {
								ctx.getSource().sendFeedback(class_2561.method_43470(
									"§e[Blockgame+] Tracking: §f" + String.join("§7, §f", names)));
							}
							return 1;
						}))
					// No subcommand: toggle the tracker on the held item.
					.executes(ctx -> {
						cody.bgplus.client.features.ItemTrackerFeature.toggleHeld(
							class_310.method_1551());
						return 1;
					})
				)
				// Opens the community Feedback screen (or the web link when not connected).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("feedback")
					.executes(ctx -> {
						openFeedbackPending = true;
						return 1;
					})
				)
				// Friends / social screen (two aliases).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("friends")
					.executes(ctx -> {
						// friends and social both set openSocialPending, so either alias reaches
						// the same screen and the same socialEnabled check at tick end.
						openSocialPending = true;
						return 1;
					})
				)
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("social")
					.executes(ctx -> {
						openSocialPending = true;
						return 1;
					})
				)
				// Opens the Goblin Factory idle game.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("goblins")
					.executes(ctx -> {
						openGoblinsPending = true;
						return 1;
					})
					// Dev grants for the idle game.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
							.literal("grant")
						.executes(ctx -> { goblinGrantPlunder(ctx.getSource(), 1e9); return 1; })
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.literal("plunder")
							.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
									.argument("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1))
								.executes(ctx -> {
									goblinGrantPlunder(ctx.getSource(),
											com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"));
									return 1;
								})))
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.literal("gems")
							.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
									.argument("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1))
								.executes(ctx -> {
									goblinGrantGems(ctx.getSource(),
											com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"));
									return 1;
								})))
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.literal("layer")
							.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
									.argument("layer", com.mojang.brigadier.arguments.LongArgumentType.longArg(0))
								.executes(ctx -> {
									goblinGrantLayer(ctx.getSource(),
											com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "layer"));
									return 1;
								})))
					)
					// Prints the community-token hash used to lock the dev tools
					// to their owner (dev tools only).
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("ownerhash")
						.requires(s -> cody.bgplus.client.config.ModConfig.get().devToolsEnabled)
						.executes(ctx -> {
							// An empty hash means no community token is set, and that case is
							// reported instead of printing an empty hash.
							String h = cody.bgplus.client.dev.DevKit.tokenHash();
							ctx.getSource().sendFeedback(class_2561.method_43470(h.isEmpty()
								? "§c[Blockgame+] No community token set."
								: "§e[Blockgame+] Owner hash: §f" + h + "\n§7Give this to Claude to lock the dev tools to you."));
							return 1;
						})
					)
				)
				// Opens your rune-shop buy-order screen.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("shop")
					.executes(ctx -> {
						// /bgplus shop and /bgplus shop orders set the same flag; the tick
						// listener still requires a token before opening the screen.
						openShopOrdersPending = true;
						return 1;
					})
					.then(com.mojang.brigadier.builder.LiteralArgumentBuilder
							.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("orders")
						.executes(ctx -> {
							openShopOrdersPending = true;
							return 1;
						}))
				)
				// Opens the voice-chat roster screen (gated on dev tools).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("voice")
					.requires(s -> cody.bgplus.client.config.ModConfig.get().devToolsEnabled)
					.executes(ctx -> {
						openVoiceRosterPending = true;
						return 1;
					})
					// Opens the voice channel browser.
					.then(com.mojang.brigadier.builder.LiteralArgumentBuilder
							.<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource>literal("channels")
						.executes(ctx -> {
							openVoiceChannelsPending = true;
							return 1;
						}))
				)
				// `/bgplus msg <player> <text>` sends a direct message via the
				// community server.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("msg")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
							.argument("player", com.mojang.brigadier.arguments.StringArgumentType.word())
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
							.executes(ctx -> {
								String player = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "player");
								String message = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message");
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								// With no token the command stops locally; nothing is sent and the
								// player is told to connect first.
								if (cfg.communityToken.isBlank()) {
									if (mc.field_1724 != null)
										mc.field_1724.method_7353(class_2561.method_43470(
												"§c[Blockgame+] Connect to the community first."), false);
									return 1;
								}
								// The DM goes through the community endpoint with the sender's
								// username; the fifth argument is null, and the result prints on
								// the client thread.
								cody.bgplus.client.community.CommunityClient.sendDm(cfg.communityEndpointUrl,
										cfg.communityToken, cfg.communityUsername, player, message, null, r ->
										mc.execute(() -> {
											if (mc.field_1724 != null)
												mc.field_1724.method_7353(class_2561.method_43470(r.ok()
														? "§b[Blockgame+] §7Message sent to §f" + player
														: "§c[Blockgame+] " + (r.message().isEmpty()
														? "Could not send message" : r.message())), false);
										}));
								return 1;
							}))))
				// Gifs in chat: /bgplus gif <url|name> sends a gif over the relay
				// and shows it to you; saveurl / list / savetoken / play / forget
				// manage the saved library.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("gif")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("saveurl")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("args", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
							.executes(ctx -> {
								// The last space splits the text: for "a b c", the link is "a b"
								// and the name is "c". Input with no space leaves both empty and
								// prints the usage line.
								String raw = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "args").trim();
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								// Last word is the saved name; the rest is the link.
								int sp = raw.lastIndexOf(' ');
								String url = sp < 0 ? "" : raw.substring(0, sp).trim();
								String name = sp < 0 ? "" : raw.substring(sp + 1).trim();
								if (url.isEmpty() || name.isEmpty()) {
									gifMsg(mc, "§c[Blockgame+] Usage: §f/bgplus gif saveurl <link> <name>");
									return 1;
								}
								if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
									gifMsg(mc, "§c[Blockgame+] Connect to the community first.");
									return 1;
								}
								// Order of checks: usage, token, then isGifUrl; only links that
								// pass all three reach the map server.
								if (!cody.bgplus.client.media.ChatGifs.isGifUrl(url)) {
									gifMsg(mc, "§c[Blockgame+] That doesn't look like a gif link - try a tenor/giphy link or a direct .gif URL.");
									return 1;
								}
								String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
								gifMsg(mc, "§7[Blockgame+] Saving gif...");
								cody.bgplus.client.community.GifResolveClient.resolveAsync(base,
									cfg.communityToken.trim(), url, res -> mc.execute(() -> {
										if (mc.field_1724 == null) return;
										// A null result means the gif could not be resolved, and
										// nothing is added to the library.
										if (res == null) {
											gifMsg(mc, "§c[Blockgame+] Couldn't load that gif.");
											return;
										}
										// The saved entry keeps the original link together with
										// the resolved path and width and height, so play can send
										// it without another resolve.
										cody.bgplus.client.media.GifLibrary.put(name, url, res.path(), res.w(), res.h());
										gifMsg(mc, "§b[Blockgame+] §7Saved as §f" + name
												+ "§7 - play it any time with §f/bgplus gif " + name);
									}));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("list")
						.executes(ctx -> {
							class_310 mc = class_310.method_1551();
							java.util.List<String> names = cody.bgplus.client.media.GifLibrary.names();
							gifMsg(mc, names.isEmpty()
									? "§7[Blockgame+] No saved gifs yet. Save one with §f/bgplus gif saveurl <url> <name>"
									: "§e[Blockgame+] Saved gifs: §f" + String.join("§7, §f", names));
							return 1;
						}))
					// Save a loaded gif by its id.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("savetoken")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
								.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
							.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
									.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
								.executes(ctx -> {
									String id = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "id").trim();
									String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name").trim();
									class_310 mc = class_310.method_1551();
									// The entry is looked up by id; if it is gone or has no result
									// the player is told to hover the gif again.
									cody.bgplus.client.community.GifResolveClient.Entry e =
											cody.bgplus.client.community.GifResolveClient.entry(id);
									if (e == null || e.result == null) {
										gifMsg(mc, "§c[Blockgame+] That gif isn't loaded anymore - hover it again, then click.");
										return 1;
									}
									cody.bgplus.client.media.GifLibrary.put(name, e.src,
											e.result.path(), e.result.w(), e.result.h());
									gifMsg(mc, "§b[Blockgame+] §7Saved §f" + name + "§7 gif to your saved list. Play it with §f/bgplus gif " + name);
									return 1;
								}))))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("play")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
							.suggests((c, b) -> {
								// The typed prefix is lowercased and each name is lowercased only
								// for the comparison, so suggestions keep their saved spelling.
								String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
								for (String n : cody.bgplus.client.media.GifLibrary.names())
									if (n.toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(n);
								return b.buildFuture();
							})
							.executes(ctx -> {
								String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name").trim();
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								// Both chatGifEnabled and chatGifShareEnabled have to be on;
								// either one off blocks playing.
								if (!cfg.chatGifEnabled || !cfg.chatGifShareEnabled) {
									gifMsg(mc, "§c[Blockgame+] Gif sharing is turned off in settings.");
									return 1;
								}
								if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
									gifMsg(mc, "§c[Blockgame+] Connect to the community first.");
									return 1;
								}
								cody.bgplus.client.media.GifLibrary.Saved saved = cody.bgplus.client.media.GifLibrary.get(name);
								if (saved == null) {
									gifMsg(mc, "§c[Blockgame+] No saved gif named §f" + name + "§c - see §f/bgplus gif list");
									return 1;
								}
								// sendGif reports whether the relay took the gif; the local show
								// happens either way, and false only adds a note that others may
								// not see it.
								boolean sent = cody.bgplus.client.community.GifRelayClient.sendGif(saved.path(), saved.w(), saved.h(), name);
								cody.bgplus.client.community.GifRelayClient.show(cfg.communityUsername, saved.path(), saved.w(), saved.h(), name);
								if (!sent) gifMsg(mc, "§e[Blockgame+] Shown to you - relay still connecting, others may not see it yet.");
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("forget")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
							.suggests((c, b) -> {
								String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
								for (String n : cody.bgplus.client.media.GifLibrary.names())
									if (n.toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(n);
								return b.buildFuture();
							})
							.executes(ctx -> {
								class_310 mc = class_310.method_1551();
								String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name").trim();
								boolean removed = cody.bgplus.client.media.GifLibrary.remove(name);
								gifMsg(mc, removed ? "§7[Blockgame+] Forgot gif §f" + name : "§c[Blockgame+] No saved gif named §f" + name);
								return 1;
							})))
					// Fallback: a name that's a saved gif plays it; otherwise
					// treat it as a link.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
							.argument("urlOrName", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
						.executes(ctx -> {
							// Fallback order: a saved name plays at once; otherwise the text must
							// pass isGifUrl, is resolved on the map server, and is sent under the
							// name deriveName gives it.
							String arg = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "urlOrName").trim();
							cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
							class_310 mc = class_310.method_1551();
							if (!cfg.chatGifEnabled || !cfg.chatGifShareEnabled) {
								gifMsg(mc, "§c[Blockgame+] Gif sharing is turned off in settings.");
								return 1;
							}
							if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
								gifMsg(mc, "§c[Blockgame+] Connect to the community first.");
								return 1;
							}
							cody.bgplus.client.media.GifLibrary.Saved saved = cody.bgplus.client.media.GifLibrary.get(arg);
							if (saved != null) {
								boolean sent = cody.bgplus.client.community.GifRelayClient.sendGif(saved.path(), saved.w(), saved.h(), arg);
								cody.bgplus.client.community.GifRelayClient.show(cfg.communityUsername, saved.path(), saved.w(), saved.h(), arg);
								if (!sent) gifMsg(mc, "§e[Blockgame+] Shown to you - relay still connecting, others may not see it yet.");
								return 1;
							}
							// Not a saved name - resolve it as a link on the map server.
							if (!cody.bgplus.client.media.ChatGifs.isGifUrl(arg)) {
								gifMsg(mc, "§c[Blockgame+] No saved gif named §f" + arg + "§c, and that's not a gif link. Save one with §f/bgplus gif saveurl <url> <name>");
								return 1;
							}
							String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
							gifMsg(mc, "§7[Blockgame+] Loading gif...");
							cody.bgplus.client.community.GifResolveClient.resolveAsync(base, cfg.communityToken.trim(), arg, res -> mc.execute(() -> {
								if (mc.field_1724 == null) return;
								if (res == null) { gifMsg(mc, "§c[Blockgame+] Couldn't load that gif."); return; }
								String nm = cody.bgplus.client.media.ChatGifs.deriveName(arg);
								boolean sent = cody.bgplus.client.community.GifRelayClient.sendGif(res.path(), res.w(), res.h(), nm);
								cody.bgplus.client.community.GifRelayClient.show(cfg.communityUsername, res.path(), res.w(), res.h(), nm);
								if (!sent) gifMsg(mc, "§e[Blockgame+] Shown to you - relay still connecting, others may not see it yet.");
							}));
							return 1;
						}))
				)
				// Discord account link (run /link in Discord, paste the code
				// here) plus bridge admin: block / unblock / list.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("discord")
					// Informational only.
					.executes(ctx -> {
						class_310 mc = class_310.method_1551();
						gifMsg(mc, "§e[Blockgame+] Discord link: §fIn Discord run §b/link§f, then §b/bgplus discord link <code>§f here.");
						return 1;
					})
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("link")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("code", com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> {
								// Linking needs a local token; the code from the argument is
								// trimmed and sent, and success names the community username the
								// messages will show under.
								String code = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "code").trim();
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
									gifMsg(mc, "§c[Blockgame+] Connect to the community first.");
									return 1;
								}
								cody.bgplus.client.community.CommunityClient.linkDiscord(cfg.communityEndpointUrl, cfg.communityToken, code, r ->
									mc.execute(() -> gifMsg(mc, r.ok()
										? "§a[Blockgame+] §7Linked your Discord account! Your messages there now show in game as §f" + cfg.communityUsername
										: "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not link - run /link in Discord again" : r.message()))));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("unlink")
						.executes(ctx -> {
							cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
							class_310 mc = class_310.method_1551();
							if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
								gifMsg(mc, "§c[Blockgame+] Connect to the community first.");
								return 1;
							}
							cody.bgplus.client.community.CommunityClient.unlinkDiscord(cfg.communityEndpointUrl, cfg.communityToken, r ->
								mc.execute(() -> gifMsg(mc, r.ok()
									? "§7[Blockgame+] Your Discord account is unlinked."
									: "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not unlink" : r.message()))));
							return 1;
						}))
					// Block / unblock a Discord user from the bridge.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("block")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("target", com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> {
								// Block, unblock and list send the configured token with no local
								// blank check; the server's reply decides the outcome.
								String target = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "target").trim();
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								cody.bgplus.client.community.CommunityClient.blockDiscord(cfg.communityEndpointUrl, cfg.communityToken, target, r ->
									mc.execute(() -> gifMsg(mc, r.ok()
										? "§a[Blockgame+] §7Blocked §f" + target + "§7 from the Discord bridge."
										: "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not block" : r.message()))));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("unblock")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("target", com.mojang.brigadier.arguments.StringArgumentType.word())
							.executes(ctx -> {
								String target = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "target").trim();
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								cody.bgplus.client.community.CommunityClient.unblockDiscord(cfg.communityEndpointUrl, cfg.communityToken, target, r ->
									mc.execute(() -> gifMsg(mc, r.ok()
										? "§a[Blockgame+] §7Unblocked §f" + target + "§7."
										: "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not unblock" : r.message()))));
								return 1;
							})))
					// Admin list of Discord links.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("list")
						.executes(ctx -> {
							cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
							class_310 mc = class_310.method_1551();
							cody.bgplus.client.community.CommunityClient.fetchDiscordAdmin(cfg.communityEndpointUrl, cfg.communityToken, lines ->
								mc.execute(() -> {
									// The header prints first, then each returned line indented on
									// its own chat line.
									gifMsg(mc, "§e[Blockgame+] Discord links:");
									for (String l : lines) gifMsg(mc, "§7  " + l);
								}));
							return 1;
						})))
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("emotes")
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("add")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
							.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("url", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
								.executes(ctx -> {
									// The name is trimmed and lowercased before validation, so
									// "Party_Hat" becomes "party_hat".
									String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name").trim().toLowerCase(java.util.Locale.ROOT);
									String url = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "url").trim();
									cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
									class_310 mc = class_310.method_1551();
									if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
										gifMsg(mc, "§c[Blockgame+] Connect to the community first.");
										return 1;
									}
									// 2 to 24 characters from a-z, 0-9 and underscore: "ab"
									// passes, "a" is too short, and "my-emote" fails on the
									// hyphen.
									if (name.length() < 2 || name.length() > 24 || !name.chars().allMatch(c -> c == '_' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
										gifMsg(mc, "§c[Blockgame+] Emote name must be 2-24 chars: a-z, 0-9, underscore.");
										return 1;
									}
									if (!cody.bgplus.client.media.ChatGifs.isGifUrl(url)) {
										gifMsg(mc, "§c[Blockgame+] That isn't a valid image/gif link (tenor/giphy/klipy/direct).");
										return 1;
									}
									// Resolve the link on the map server, then submit it
									// for admin approval.
									String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
									gifMsg(mc, "§7[Blockgame+] Uploading emote :" + name + ":...");
									// Two chained async steps: the link is resolved on the map
									// server first, and only a non-null result is submitted to the
									// community endpoint for approval.
									cody.bgplus.client.community.GifResolveClient.resolveAsync(base, cfg.communityToken.trim(), url, res ->
										mc.execute(() -> {
											if (mc.field_1724 == null) return;
											if (res == null) { gifMsg(mc, "§c[Blockgame+] Couldn't load that image."); return; }
											cody.bgplus.client.community.CommunityClient.submitImageEmote(cfg.communityEndpointUrl,
												cfg.communityToken, cfg.communityUsername, name, res.path(), r ->
												mc.execute(() -> gifMsg(mc, r.ok()
													? "§b[Blockgame+] §7Emote §f:" + name + ":§7 submitted for admin approval."
													: "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not submit emote" : r.message()))));
										}));
									return 1;
								}))))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("remove")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
							.suggests((c, b) -> {
								String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
								// The typed text is lowercased but the names are compared as they
								// are, so only names stored in lowercase can match.
								for (String n : cody.bgplus.client.media.ImageEmotes.names()) if (n.startsWith(rem)) b.suggest(n);
								return b.buildFuture();
							})
							.executes(ctx -> {
								String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name").trim().toLowerCase(java.util.Locale.ROOT);
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								class_310 mc = class_310.method_1551();
								// After a successful delete the full image-emote list is fetched
								// again and replaces the local set.
								cody.bgplus.client.community.CommunityClient.deleteImageEmote(cfg.communityEndpointUrl,
									cfg.communityToken, cfg.communityUsername, name, r -> mc.execute(() -> {
										gifMsg(mc, r.ok() ? "§7[Blockgame+] Removed emote §f:" + name + ":"
												: "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not remove" : r.message()));
										if (r.ok())
											cody.bgplus.client.community.CommunityClient.fetchImageEmotes(
												cfg.communityEndpointUrl, cfg.communityToken,
												list -> mc.execute(() -> cody.bgplus.client.media.ImageEmotes.setAll(list)));
									}));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reload")
						.executes(ctx -> {
							cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
							class_310 mc = class_310.method_1551();
							cody.bgplus.client.community.CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl,
								cfg.communityToken, list -> mc.execute(() -> {
									// The fetched list replaces the local set before the count is
									// printed.
									cody.bgplus.client.media.ImageEmotes.setAll(list);
									gifMsg(mc, "§7[Blockgame+] Loaded §f" + list.size() + "§7 image emotes.");
								}));
							return 1;
						}))
					// Image emotes awaiting approval.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("pending")
						.executes(ctx -> {
							cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
							class_310 mc = class_310.method_1551();
							cody.bgplus.client.community.CommunityClient.fetchPendingImageEmotes(cfg.communityEndpointUrl, cfg.communityToken, list ->
								mc.execute(() -> {
									if (mc.field_1724 == null) return;
									if (list.isEmpty()) {
										gifMsg(mc, "§7[Blockgame+] No emotes awaiting approval.");
										return;
									}
									gifMsg(mc, "§e[Blockgame+] Pending emotes (use §f/bgplus emotes approve <id>§e):");
									// Each pending entry prints as "#id :name: by author", the id
									// used by approve and reject.
									for (var p : list)
										gifMsg(mc, "§7  #" + p.id() + " §f:" + p.name() + ": §7by " + p.author());
								}));
							return 1;
						}))
					// Approve a pending image emote.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("approve")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("id", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
							.executes(ctx -> bgplus$moderateEmote(ctx, "approve"))))
					// Reject a pending image emote.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("reject")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("id", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
							.executes(ctx -> bgplus$moderateEmote(ctx, "reject"))))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("text")
						.executes(ctx -> {
							StringBuilder sb = new StringBuilder("§e[Blockgame+] Text emotes: §f");
							boolean first = true;
							// Names are wrapped in colons and separated by grey commas, matching
							// how they are typed in chat.
							for (String n : cody.bgplus.client.features.ChatEmotesFeature.names()) {
								if (!first) sb.append("§7, §f");
								sb.append(":").append(n).append(":");
								first = false;
							}
							sb.append("\n§7Type one in chat and it expands when you send.");
							ctx.getSource().sendFeedback(class_2561.method_43470(sb.toString()));
							return 1;
						}))
					.executes(ctx -> {
						// A bare /bgplus emotes sets the flag; the tick listener checks
						// imageEmotesEnabled before opening EmoteScreen.
						openEmotePending = true;
						return 1;
					})
				)
				// Version check: prints current/latest in chat.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("version")
					.executes(ctx -> {
						String cur = cody.bgplus.client.notify.NotificationFeed.currentVersion();
						// The reply shows the current version and either the latest version or "up
						// to date", depending on updateAvailable().
						boolean updateAvailable = cody.bgplus.client.notify.NotificationFeed.updateAvailable();
						String latest = cody.bgplus.client.notify.NotificationFeed.latestVersion();
						ctx.getSource().sendFeedback(class_2561.method_43470(
								"§b[Blockgame+] §fv" + cur + (updateAvailable
										? " §e- update available: v" + latest + " §7(/bgplus news)" : " §7- up to date")));
						return 1;
					}))
				// Who's on Blockgame+ right now (presence).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("online")
					.executes(ctx -> {
						var src = ctx.getSource();
						// Checks run in order: presence off, then not connected, then the names
						// list; each stops with its own message.
						if (!cody.bgplus.client.config.ModConfig.get().presenceEnabled) {
							src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Presence is off. Enable §fShow who's online§e in Settings -> Community."));
							return 1;
						}
						if (!cody.bgplus.client.community.PresenceClient.isConnected()) {
							src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Presence is connecting... try again in a moment."));
							return 1;
						}
						java.util.List<String> names = cody.bgplus.client.community.PresenceClient.onlineNamesVersioned();
						if (names.isEmpty())
							src.sendFeedback(class_2561.method_43470("§7[Blockgame+] No Blockgame+ players online right now."));
						else
							src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Online (§f" + names.size() + "§e): " + String.join("§7, ", names)));
						return 1;
					}))
				// Read the bulletin board (admins post via /bgplus broadcast).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("board")
					.executes(ctx -> {
						// The board is shown through execute instead of inside the command call.
						class_310.method_1551().execute(() ->
							cody.bgplus.client.features.BulletinFeature.showBoard(class_310.method_1551()));
						return 1;
					}))
				// Admin: post to (or delete from) the community bulletin board.
				// Gated locally to admins.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("broadcast")
					// Admin: remove a bulletin by id.
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("delete")
						.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("id",
								com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
							.executes(ctx -> {
								var src = ctx.getSource();
								cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
								// The role test is local and ignores case; the community server
								// still decides whether the delete is accepted.
								if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
									src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Admins only."));
									return 1;
								}
								// Bulletin ids start at 1; the argument type rejects 0 and
								// negatives before this runs.
								int id = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "id");
								cody.bgplus.client.community.CommunityClient.deleteBulletin(cfg.communityEndpointUrl,
										cfg.communityToken, id, ok -> class_310.method_1551().execute(() -> {
											var p = class_310.method_1551().field_1724;
											if (p != null) p.method_7353(class_2561.method_43470(ok
													? "§a[Blockgame+] Removed bulletin §f#" + id + "§a."
													: "§c[Blockgame+] Couldn't remove that bulletin."), false);
										}));
								return 1;
							})))
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
						.executes(ctx -> {
							var src = ctx.getSource();
							cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
							if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
								src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Only admins can post bulletins."));
								return 1;
							}
							String message = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message");
							cody.bgplus.client.community.CommunityClient.submitBulletin(cfg.communityEndpointUrl, cfg.communityToken,
									cfg.communityUsername, message, ok -> class_310.method_1551().execute(() -> {
										var p = class_310.method_1551().field_1724;
										if (p != null) p.method_7353(class_2561.method_43470(ok
												? "§a[Blockgame+] Bulletin posted to the board."
												: "§c[Blockgame+] Failed to post (are you still an admin?)."), false);
									}));
							return 1;
						})))
				// Admin: open the admin players screen.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("pending")
					.executes(ctx -> {
						// The role is checked when the command runs; the tick listener opens
						// AdminPlayersScreen without checking it again.
						if (!"admin".equalsIgnoreCase(cody.bgplus.client.config.ModConfig.get().communityRole)) {
							ctx.getSource().sendFeedback(class_2561.method_43470("§c[Blockgame+] That's an admin-only command."));
							return 1;
						}
						openPendingPending = true;
						return 1;
					}))
				// Chat channels: show the active one, or switch with
				// `/bgplus channel <name>` (`off` returns to normal chat).
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("channel")
					.executes(ctx -> {
						cody.bgplus.client.features.ChatChannelManager.Channel ch = cody.bgplus.client.features.ChatChannelManager.active();
						// A null active channel means normal chat, and the reply then lists the
						// ids that can be passed as the name.
						if (ch != null)
							ctx.getSource().sendFeedback(class_2561.method_43470("§7[Blockgame+] You're in " + ch.label + "§7. §f/bgplus channel off§7 to leave."));
						else
							ctx.getSource().sendFeedback(class_2561.method_43470("§7[Blockgame+] Normal chat. Switch with §f/bgplus channel <name>§7. Channels: §f" + String.join("§7, §f", cody.bgplus.client.features.ChatChannelManager.ids())));
						return 1;
					})
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
						.executes(ctx -> {
							String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name");
							// setActive returns the feedback text itself, including for "off" and
							// unknown names.
							ctx.getSource().sendFeedback(class_2561.method_43470(cody.bgplus.client.features.ChatChannelManager.setActive(name)));
							return 1;
						})))
				// Admin mod chat, sent through the admin chat client.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("modchat")
					.executes(ctx -> {
						ctx.getSource().sendFeedback(class_2561.method_43470("§c[Mod Chat] §7Usage: §f/bgplus modchat <message>"));
						return 1;
					})
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
						.executes(ctx -> {
							var src = ctx.getSource();
							if (!"admin".equalsIgnoreCase(cody.bgplus.client.config.ModConfig.get().communityRole)) {
								src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Mod chat is for admins only."));
								return 1;
							}
							if (!cody.bgplus.client.config.ModConfig.get().adminChatEnabled) {
								src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Mod chat is disabled - enable it in Settings -> Community."));
								return 1;
							}
							String message = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message");
							// sendChat returning false means the admin chat link is not up yet;
							// the message is not kept for a retry.
							if (!cody.bgplus.client.community.AdminChatClient.sendChat(message))
								src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Mod chat is connecting... try again in a moment."));
							return 1;
						})))
				// OpenAL source-pool probe, run on the client thread.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("audio")
					.executes(ctx -> {
						var src = ctx.getSource();
						// The probe runs through execute on the client thread, where the game's
						// OpenAL context is current for the ALC calls.
						class_310.method_1551().execute(() -> probeAudioPool(src));
						return 1;
					})
				)
				// `/bgplus guide` opens the help page; `/bgplus guide setup`
				// opens the first-setup tour.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("guide")
					.executes(ctx -> {
						// The plain command also clears openGuideSetup, so an earlier "guide
						// setup" still waiting cannot turn this into the tour.
						openGuidePending = true;
						openGuideSetup = false;
						return 1;
					})
					.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("setup")
						.executes(ctx -> {
							openGuidePending = true;
							openGuideSetup = true;
							return 1;
						}))
				)
				// What's-new notification feed.
				.then(net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal("news")
					.executes(ctx -> {
						openNewsPending = true;
						return 1;
					})
				)
			);
		});
	}

	/** Formatted session totals for /bgplus session: thousands separators
	    and a compact h/m/s duration; at most 8 XP lines. */
	private static void printSessionSummary(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource src) {
		// Every total is counted from the session start timestamp, which is reset on each join.
		long start = SessionTracker.startMs();
		long durMs = System.currentTimeMillis() - start;
		long coins = SessionTracker.coins();
		long fish = FishingTracker.get().catchesSince(start);
		int chests = LootStatsTracker.get().chestsSince(start);
		java.util.Map<String, Long> xp = SessionTracker.xpDescending();

		src.sendFeedback(class_2561.method_43470("§6§l=== Blockgame+ Session ==="));
		src.sendFeedback(class_2561.method_43470("§7Time played: §f" + fmtDuration(durMs)));
		// String.format with "%,d" adds grouping separators from the default locale, so 12345
		// coins print as +12,345 in an English locale.
		src.sendFeedback(class_2561.method_43470("§7Coins earned: §e+" + String.format("%,d", coins)));
		src.sendFeedback(class_2561.method_43470("§7Fish caught: §b" + fish));
		src.sendFeedback(class_2561.method_43470("§7Chests opened: §a" + chests));
		if (!xp.isEmpty()) {
			src.sendFeedback(class_2561.method_43470("§7XP gained:"));
			int shown = 0;
			for (java.util.Map.Entry<String, Long> en : xp.entrySet()) {
				// shown is tested and then incremented, so entries 0 to 7 are printed and the
				// ninth one stops the loop: at most 8 lines.
				if (shown++ >= 8) break;   // keep the chat block tidy on long runs
				src.sendFeedback(class_2561.method_43470("  §7• §f" + en.getKey() + " §a+" + String.format("%,d", en.getValue())));
			}
		} else {
			src.sendFeedback(class_2561.method_43470("§7XP gained: §8none yet"));
		}
	}

	/** /bgplus xaero info: shows which Xaero folder the export uses, whether
	    the waypoint file exists, and which server folders are on disk. */
	private static void printXaeroDiagnostic(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource src) {
		cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
		// Paths are built under xaero/minimap in the game directory, and the waypoint file is
		// looked up in the resolved folder's resource-dimension subfolder.
		java.nio.file.Path root = net.fabricmc.loader.api.FabricLoader.getInstance()
				.getGameDir().resolve("xaero/minimap");
		String resolved = cody.bgplus.client.map.XaeroExport.resolveXaeroFolder(cfg);
		java.nio.file.Path wpFile = root.resolve(resolved).resolve("dim%minecraft$resource").resolve("cm$new_1.txt");
		// method_1558 may return null, for example in single-player, and the line then reads
		// "(none)".
		net.minecraft.class_642 server = class_310.method_1551().method_1558();
		src.sendFeedback(class_2561.method_43470("§6=== Blockgame+ Xaero diagnostic ==="));
		src.sendFeedback(class_2561.method_43470("§7Config folder: §f" + (cfg.bootyXaeroFolder == null || cfg.bootyXaeroFolder.isBlank() ? "(blank → auto-detect)" : cfg.bootyXaeroFolder)));
		src.sendFeedback(class_2561.method_43470("§7Connected IP: §f" + (server != null && server.field_3761 != null ? server.field_3761 : "(none)")));
		src.sendFeedback(class_2561.method_43470("§7→ Using folder: §e" + resolved));
		boolean exists = java.nio.file.Files.exists(wpFile);
		long lines = 0;
		if (exists) {
			// A read failure leaves the line count at 0 while the file still shows as existing.
			try (java.util.stream.Stream<String> s = java.nio.file.Files.lines(wpFile)) { lines = s.count(); } catch (Exception ignored) {}
		}
		src.sendFeedback(class_2561.method_43470("§7Waypoint file: " + (exists ? "§aexists §7(" + lines + " lines)" : "§cMISSING")));
		// List what is actually in the Xaero root so the wrong folder is obvious.
		src.sendFeedback(class_2561.method_43470("§7Xaero server folders on disk:"));
		try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(root)) {
			// A one-element array lets the forEach lambda record that at least one folder matched,
			// since a local boolean could not be changed inside it.
			boolean[] any = {false};
			s.filter(java.nio.file.Files::isDirectory)
			 .filter(p -> p.getFileName().toString().startsWith("Multiplayer_"))
			 .forEach(p -> {
				 any[0] = true;
				 // Each Multiplayer_ folder is marked by whether it already has the
				 // resource-dimension subfolder.
				 boolean hasDim = java.nio.file.Files.isDirectory(p.resolve("dim%minecraft$resource"));
				 src.sendFeedback(class_2561.method_43470("  §8• §f" + p.getFileName() + (hasDim ? " §a[resource dim ✓]" : " §8[no resource dim]")));
			 });
			if (!any[0]) src.sendFeedback(class_2561.method_43470("  §c(none - is Xaero installed, and have you opened the minimap here?)"));
		} catch (Exception e) {
			// Any listing failure, such as a missing xaero/minimap folder, prints the exception
			// message in place of the list.
			src.sendFeedback(class_2561.method_43470("  §c" + e.getMessage()));
		}
		src.sendFeedback(class_2561.method_43470("§7If the §efolder in use§7 has §a[resource dim ✓]§7 and shows your waypoint count, make sure that set is the active one in Xaero's waypoint menu."));
	}

	/** Compact elapsed-time string: 4m 12s / 1h 20m / 37s. */
	private static String fmtDuration(long ms) {
		// Examples: 252000 ms gives 252 s, so "4m 12s"; 4800000 ms gives 1 h 20 m and drops the
		// seconds; 65000 ms pads to "1m 05s"; a negative value clamps to "0s".
		long s = Math.max(0, ms / 1000);
		long h = s / 3600;
		long m = (s % 3600) / 60;
		long sec = s % 60;
		if (h > 0) return h + "h " + m + "m";
		if (m > 0) return m + "m " + String.format("%02d", sec) + "s";
		return sec + "s";
	}

	/** Diagnose OpenAL source-pool health: counts the free sources (up to
	    1024) and reports them in chat and the log. */
	private static void probeAudioPool(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource src) {
		org.lwjgl.openal.AL10.alGetError(); // clear any prior error
		java.util.List<Integer> probed = new java.util.ArrayList<>();
		int MAX = 1024;
		// Sources are generated one at a time until alGetError reports an error or 1024 succeed,
		// so free is the number the context could still hand out.
		for (int i = 0; i < MAX; i++) {
			int s = org.lwjgl.openal.AL10.alGenSources();
			if (org.lwjgl.openal.AL10.alGetError() != 0) break;
			probed.add(s);
		}
		int free = probed.size();
		// Every probed source is deleted straight away, leaving the pool as it was before the
		// probe.
		for (int s : probed) org.lwjgl.openal.AL10.alDeleteSources(s);

		long ctx  = org.lwjgl.openal.ALC10.alcGetCurrentContext();
		long dev  = org.lwjgl.openal.ALC10.alcGetContextsDevice(ctx);
		// ALC_MONO_SOURCES is read as the total; when it is 0 or less the total and occupied
		// counts show "?".
		int allocated = org.lwjgl.openal.ALC11.alcGetInteger(dev, org.lwjgl.openal.ALC11.ALC_MONO_SOURCES);
		// This alGetError reading is taken after the ALC query and the deletes, so it reports an
		// error from those calls, not the one that ended the loop.
		int alErr = org.lwjgl.openal.AL10.alGetError();

		String errStr = switch (alErr) {
			case org.lwjgl.openal.AL10.AL_NO_ERROR                -> "§aNONE";
			case org.lwjgl.openal.AL10.AL_INVALID_NAME            -> "§cINVALID_NAME";
			case org.lwjgl.openal.AL10.AL_INVALID_ENUM             -> "§cINVALID_ENUM";
			case org.lwjgl.openal.AL10.AL_INVALID_VALUE            -> "§cINVALID_VALUE";
			case org.lwjgl.openal.AL10.AL_INVALID_OPERATION        -> "§cINVALID_OPERATION";
			case org.lwjgl.openal.AL10.AL_OUT_OF_MEMORY            -> "§cOUT_OF_MEMORY";
			default                                                 -> "§c0x" + Integer.toHexString(alErr);
		};

		// Example: allocated 255 and free 20 gives occupied 235; since 20 is below 25.5, ten
		// percent of 255, the status is "Nearly full". Free 0 always reports exhausted.
		int occupied = allocated > 0 ? allocated - free : -1;
		String occupiedStr = occupied >= 0 ? String.valueOf(occupied) : "?";
		String totalStr    = allocated > 0 ? String.valueOf(allocated) : "?";

		String status;
		if (free == 0)                                         status = "§c⚠ POOL EXHAUSTED";
		else if (allocated > 0 && free < allocated * 0.1)      status = "§e⚠ Nearly full";
		else                                                   status = "§aHealthy";

		src.sendFeedback(class_2561.method_43470(
			"§a[Blockgame+] §7Audio pool: " + status
			+ "§7  ·  §afree§7: §f" + free
			+ "§7  ·  §coccupied§7: §f" + occupiedStr
			+ "§7  ·  §7total§7: §f" + totalStr
			+ "§7  ·  §7AL error§7: " + errStr
		));

		BlockgamePlus.LOGGER.info("[Blockgame+] Audio probe - free: {}, occupied: {}, allocated: {}, AL error: 0x{}",
				free, occupiedStr, totalStr, Integer.toHexString(alErr));
	}

	/** Whether the push-to-talk key is physically held. Not while the window
	    is unfocused, chat is open or a text field has focus. Reads the raw
	    GLFW state, so a mouse-button bind works too. */
	private static boolean voicePttHeld(class_310 client) {
		// When the binding is missing or method_1415() is true, push-to-talk is treated as
		// released.
		if (voicePushToTalkKey == null || voicePushToTalkKey.method_1415()) return false;
		long win = client.method_22683().method_4490();
		// The raw GLFW focus flag is checked first, so holding the key while another window has
		// focus does not transmit.
		if (org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(win, org.lwjgl.glfw.GLFW.GLFW_FOCUSED) != org.lwjgl.glfw.GLFW.GLFW_TRUE) return false;
		if (client.field_1755 != null) {
			if (client.field_1755 instanceof net.minecraft.class_408) return false; // chat
			if (client.field_1755.method_25399() instanceof net.minecraft.class_342) return false; // text field
		}
		var key = net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.getBoundKeyOf(voicePushToTalkKey);
		int code = key.method_1444();
		// Mouse-type bindings are read with glfwGetMouseButton and all others through
		// method_15987, so both kinds report the live pressed state each tick.
		if (key.method_1442() == net.minecraft.class_3675.class_307.field_1672)
			return org.lwjgl.glfw.GLFW.glfwGetMouseButton(win, code) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
		return net.minecraft.class_3675.method_15987(win, code);
	}

	private void registerKeybinds() {
		// Every binding uses the "key.categories.bgplus" category. The ones without an explicit
		// GLFW default get class_3675.field_16237.method_1444(), the same default code the inline
		// comments below call unbound.
		openSettingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_settings",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		voicePushToTalkKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.voice_ptt",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		voiceMuteKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.voice_mute",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		voiceDeafenKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.voice_deafen",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		voiceRosterKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.voice_roster",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		openLayoutEditorKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_layout_editor",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		addLootPingItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.add_loot_ping_item",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		trackHeldItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.track_held_item",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		toggleBootyTrackerKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.toggle_booty_tracker",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		profileRefreshKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.profile_refresh",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default; assign a key in Controls
			"key.categories.bgplus"
		));
		copyBossBarDebugKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.copy_bossbar_debug",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		copyContainerDebugKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.copy_container_debug",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		openStatsKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_stats",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			"key.categories.bgplus"
		));
		partyPingKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.party_ping",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		exportMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.export_map",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		togglePartyRelayKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.toggle_party_relay",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		toggleSpellCyclerKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.toggle_spell_cycler",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		openTeleportMenuKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_teleport_menu",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		openMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_map",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default
			"key.categories.bgplus"
		));
		openDialogueKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_dialogue",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default; assign a key in Controls
			"key.categories.bgplus"
		));
		openWaypointManagerKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_waypoint_manager",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),  // unbound by default
			"key.categories.bgplus"
		));
		openHelpKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_help",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),  // unbound by default
			"key.categories.bgplus"
		));
		openNewsKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_news",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),  // unbound by default
			"key.categories.bgplus"
		));
		// Only the zoom, talents, party and pin-compare bindings have explicit GLFW defaults; all
		// can be rebound in Controls.
		minimapZoomInKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.minimap_zoom_in",
			class_3675.class_307.field_1668,
			org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL, // default "="
			"key.categories.bgplus"
		));
		minimapZoomOutKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.minimap_zoom_out",
			class_3675.class_307.field_1668,
			org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS, // default "-"
			"key.categories.bgplus"
		));
		openTalentsKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_talents",
			class_3675.class_307.field_1668,
			org.lwjgl.glfw.GLFW.GLFW_KEY_V,    // default V; remappable in Controls
			"key.categories.bgplus"
		));
		openPartyKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_party",
			class_3675.class_307.field_1668,
			org.lwjgl.glfw.GLFW.GLFW_KEY_O,    // default O
			"key.categories.bgplus"
		));
		pinCompareKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.pin_compare",
			class_3675.class_307.field_1668,
			org.lwjgl.glfw.GLFW.GLFW_KEY_B,    // default B; remappable in Controls
			"key.categories.bgplus"
		));
		emoteWheelKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.emote_wheel",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default; assign a key in Controls
			"key.categories.bgplus"
		));
		// Slot bindings are named emote_slot_1 to emote_slot_8 from the array length, so array
		// index i is slot i + 1.
		for (int i = 0; i < emoteSlotKeys.length; i++) {
			emoteSlotKeys[i] = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.bgplus.emote_slot_" + (i + 1),
				class_3675.class_307.field_1668,
				class_3675.field_16237.method_1444(), // unbound by default; assign keys in Controls
				"key.categories.bgplus"
			));
		}
		lootAllKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.loot_all",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		lootSomeKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.loot_some",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		depositAllKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.deposit_all",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		depositMatchingKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.deposit_matching",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		lootIgnoreToggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.loot_ignore_toggle",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		lootAddContainerKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.loot_add_container",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		openLootIgnoreKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.open_loot_ignore",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		slotLockToggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.slot_lock_toggle",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));
		photoModeKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.bgplus.photo_mode",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),   // unbound by default - set in Controls
			"key.categories.bgplus"
		));

		// Tooltip compare: while hovering a slot in a container screen, the
		// pin key toggles a pinned reference item.
		ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
			// Registered on AFTER_INIT, so each container screen gets its own key-press listener
			// whenever it is initialised.
			if (!(screen instanceof net.minecraft.class_465)) return;
			net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents.afterKeyPress(screen)
				.register((scr, key, scancode, modifiers) -> {
					// The binding's null state and method_1415() are checked before matching, so
					// pressing an unassigned binding does nothing.
					if (pinCompareKey == null || pinCompareKey.method_1415()) return;
					if (!pinCompareKey.method_1417(key, scancode)) return;
					// Server-gated feature.
					if (!cody.bgplus.client.ServerGuard.isAllowed()) return;
					// The hovered slot comes from the mixin accessor; a null slot or one where
					// method_7681 is false leaves the pin unchanged.
					class_1735 slot = ((cody.bgplus.client.mixin.AbstractContainerScreenAccessor) scr).bgplus$hoveredSlot();
					if (slot != null && slot.method_7681())
						cody.bgplus.client.tooltips.TooltipCompare.togglePin(slot.method_7677());
				});
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Each while loop calls method_1436 until it returns false; the screen checks sit
			// inside the loop so a press made while a screen is open is used up without effect.
			while (openSettingsKey.method_1436()) {
				if (client.field_1755 == null)
					client.method_1507(ModMenuIntegration.buildScreen(null));
			}
			while (openLayoutEditorKey.method_1436()) {
				if (client.field_1755 == null)
					client.method_1507(new cody.bgplus.client.gui.HudLayoutScreen(null));
			}
			while (openLootIgnoreKey.method_1436()) {
				if (client.field_1755 == null && cody.bgplus.client.ServerGuard.isAllowed())
					client.method_1507(new cody.bgplus.client.gui.LootIgnoreListScreen(null));
			}
			// Photo mode toggles even while a screen is open; startup forces it off again, so it
			// never survives a restart.
			while (photoModeKey.method_1436()) {
				cody.bgplus.client.features.CosmeticFeature.togglePhotoMode();
			}
			// Radial emote wheel: opens only when no screen is open and only
			// while emotes are enabled + allowed.
			while (emoteWheelKey.method_1436()) {
				// The wheel opens only with no screen, emotes enabled and an allowed server; the
				// same gates apply to the slot keys below except the screen check.
				if (client.field_1755 == null
						&& cody.bgplus.client.config.ModConfig.get().emotesEnabled
						&& cody.bgplus.client.ServerGuard.isAllowed())
					client.method_1507(new cody.bgplus.client.gui.EmoteWheelScreen());
			}
			// Emote slots: play the emote mapped to slot 1-8.
			for (int i = 0; i < emoteSlotKeys.length; i++) {
				while (emoteSlotKeys[i].method_1436()) {
					if (cody.bgplus.client.config.ModConfig.get().emotesEnabled
							&& cody.bgplus.client.ServerGuard.isAllowed())
						cody.bgplus.client.emote.EmoteFeature.playSlot(i);
				}
			}
			while (addLootPingItemKey.method_1436()) {
				cody.bgplus.client.features.LootPingFeature.addItemInHand(client);
			}
			while (trackHeldItemKey.method_1436()) {
				cody.bgplus.client.features.ItemTrackerFeature.toggleHeld(client);
			}
			// Each press flips and saves bootyTrackerEnabled, so two presses in one tick cancel
			// out.
			while (toggleBootyTrackerKey.method_1436()) {
				cody.bgplus.client.config.ModConfig config =
						cody.bgplus.client.config.ModConfig.get();
				config.bootyTrackerEnabled = !config.bootyTrackerEnabled;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(
						cody.bgplus.client.config.ModConfig.class).save();
				if (client.field_1724 != null) {
					client.field_1724.method_7353(
							class_2561.method_43470("§e[Blockgame+] Booty Tracker " +
									(config.bootyTrackerEnabled ? "§aenabled" : "§cdisabled")),
							true
					);
				}
			}
			// Each press sends another background /profile request, in the same order as /bgplus
			// profile refresh.
			while (profileRefreshKey.method_1436()) {
				ProfileTracker.expectAutoRead();
				ContainerGuard.sendBackground(client, "profile");
			}
			while (openStatsKey.method_1436()) {
				if (client.field_1755 == null) client.method_1507(new cody.bgplus.client.gui.StatsScreen());
			}
			while (partyPingKey.method_1436()) {
				cody.bgplus.client.features.PartyPingFeature.tryPing(client);
			}
			while (exportMapKey.method_1436()) {
				cody.bgplus.client.features.MapExportFeature.status(client);
			}
			// Turning the party link off also disconnects the relay at once; turning it on only
			// saves the flag here.
			while (togglePartyRelayKey.method_1436()) {
				cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
				cfg.partyRelayEnabled = !cfg.partyRelayEnabled;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
				// Toggling off also disconnects from the relay.
				if (!cfg.partyRelayEnabled) cody.bgplus.client.community.PartyRelayClient.disconnect();
				if (client.field_1724 != null)
					client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Party link " + (cfg.partyRelayEnabled ? "§aON" : "§cOFF §7(disconnected - no health/pings to or from others)")), true);
			}
			while (openTeleportMenuKey.method_1436()) {
				if (client.field_1755 == null)
					client.method_1507(new cody.bgplus.client.gui.TeleportMenuScreen(null));
			}
			while (openMapKey.method_1436()) {
				if (client.field_1755 == null) client.method_1507(new cody.bgplus.client.map.MapScreen());
			}
			while (openDialogueKey.method_1436()) {
				if (client.field_1755 == null)
					cody.bgplus.client.dialogue.DialogueManager.start("mayor");
			}
			// pollOpen runs every tick, whether or not the dialogue key was pressed.
			cody.bgplus.client.dialogue.DialogueManager.pollOpen();
			// Voice chat: push-to-talk state each tick, then the voice tick.
			// Mute + deafen are toggles.
			cody.bgplus.client.voice.VoiceChatFeature.setTransmitting(voicePttHeld(client));
			// tick() runs after setTransmitting, so it sees this tick's push-to-talk state;
			// presence updates follow with the current token and username every tick.
			cody.bgplus.client.voice.VoiceChatFeature.tick();
			// Presence: keeps the who's-online link up while the setting is on (and closes it when off).
			cody.bgplus.client.community.PresenceClient.update(cody.bgplus.client.config.ModConfig.get().communityToken, cody.bgplus.client.config.ModConfig.get().communityUsername);
			// Mute and deafen are saved in the config, so unlike photo mode they survive restarts.
			while (voiceMuteKey != null && voiceMuteKey.method_1436()) {
				cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
				cfg.voiceSelfMuted = !cfg.voiceSelfMuted;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
				if (client.field_1724 != null)
					client.field_1724.method_7353(class_2561.method_43470(cfg.voiceSelfMuted
						? "§e[Voice] Mic muted" : "§a[Voice] Mic unmuted"), true);
			}
			while (voiceDeafenKey != null && voiceDeafenKey.method_1436()) {
				cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
				cfg.voiceDeafened = !cfg.voiceDeafened;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
				if (client.field_1724 != null)
					client.field_1724.method_7353(class_2561.method_43470(cfg.voiceDeafened
						? "§c[Voice] Deafened" : "§a[Voice] Undeafened"), true);
			}
			// The roster key only sets the pending flag, so it shares the canOpenScreen guard and
			// voiceChatEnabled check with /bgplus voice.
			while (voiceRosterKey != null && voiceRosterKey.method_1436()) {
				openVoiceRosterPending = true; // opened below once a screen can open
			}
			// Minimap zoom (= in / - out), clamped to 0.5-8x; saved once if changed.
			boolean minimapZoomed = false;
			// Example: scale 1.0 zoomed in twice gives 1.25 then 1.5625; zooming out from 0.6
			// gives 0.48, clamped to 0.5.
			while (minimapZoomInKey.method_1436()) {
				if (client.field_1755 == null && cody.bgplus.client.config.ModConfig.get().minimapEnabled) {
					cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
					cfg.minimapScale = (float) Math.min(8.0, cfg.minimapScale * 1.25);
					minimapZoomed = true;
				}
			}
			while (minimapZoomOutKey.method_1436()) {
				if (client.field_1755 == null && cody.bgplus.client.config.ModConfig.get().minimapEnabled) {
					cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
					cfg.minimapScale = (float) Math.max(0.5, cfg.minimapScale / 1.25);
					minimapZoomed = true;
				}
			}
			// One save covers all zoom presses in the tick instead of one per press.
			if (minimapZoomed) {
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
			}
			// Talents: sends /talents to the server.
			while (openTalentsKey.method_1436()) {
				// Sends the "talents" command to the server through field_3944; nothing opens
				// locally.
				if (client.field_1755 == null && client.field_1724 != null
						&& cody.bgplus.client.ServerGuard.isAllowed()) {
					client.field_1724.field_3944.method_45730("talents");
				}
			}
			// Party menu (same as /bgplus party).
			while (openPartyKey.method_1436()) {
				// Same entry point as /bgplus party, but only when no screen is open.
				if (client.field_1755 == null)
					cody.bgplus.client.features.PartyMenuFeature.openFromCommand();
			}
			while (openWaypointManagerKey.method_1436()) {
				if (client.field_1755 == null)
					client.method_1507(new cody.bgplus.client.map.WaypointManagerScreen(null));
			}
			while (openHelpKey.method_1436()) {
				if (client.field_1755 == null)
					client.method_1507(new cody.bgplus.client.help.HelpScreen());
			}
			// Screens queued by commands open here, at tick end, only when no
			// screen (or just chat) is open.
			boolean guideSetup = openGuideSetup;
			// The setup choice is copied before the check; if the "first-setup" tour is missing,
			// both flags are cleared and nothing opens.
			if (openGuidePending && canOpenScreen(client)) {
				openGuidePending = false;
				if (guideSetup) {
					openGuideSetup = false;
					cody.bgplus.client.help.HelpTour t = cody.bgplus.client.help.HelpTours.get("first-setup");
					if (t != null) client.method_1507(new cody.bgplus.client.help.TourOverlay(null, t));
				} else client.method_1507(new cody.bgplus.client.help.HelpScreen());
			}
			if (openNewsPending && canOpenScreen(client)) {
				openNewsPending = false;
				client.method_1507(new cody.bgplus.client.notify.NewsScreen());
			}
			if (openFeedbackPending && canOpenScreen(client)) {
				openFeedbackPending = false;
				// A blank token at open time means the chat link is sent instead of the screen.
				if (cody.bgplus.client.config.ModConfig.get().communityToken.isBlank())
					sendFeedbackLink(client); // not connected yet - point to the web page
				else
					client.method_1507(new cody.bgplus.client.gui.FeedbackScreen(null));
			}
			// Social screen (friends).
			if (openSocialPending && canOpenScreen(client)) {
				// Each flag is cleared before its feature setting is checked, so a disabled
				// feature replies once and the request is dropped, not retried.
				openSocialPending = false;
				if (!cody.bgplus.client.config.ModConfig.get().socialEnabled) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Social features are off - enable them in Settings ▸ Community."), false);
				} else {
					client.method_1507(new cody.bgplus.client.gui.SocialScreen());
				}
			}
			// Goblin Factory (idle game).
			if (openGoblinsPending && canOpenScreen(client)) {
				openGoblinsPending = false;
				if (!cody.bgplus.client.config.ModConfig.get().goblinIdleEnabled) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] The goblin game is off - enable it in Settings ▸ General."), false);
				} else {
					client.method_1507(new cody.bgplus.client.gui.GoblinFactoryScreen(null));
				}
			}
			// Rune-shop buy-order screen.
			if (openShopOrdersPending && canOpenScreen(client)) {
				openShopOrdersPending = false;
				if (cody.bgplus.client.config.ModConfig.get().communityToken.isBlank()) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Connect to the community to run a rune shop."), false);
				} else {
					client.method_1507(new cody.bgplus.client.gui.ShopOrdersScreen(null));
				}
			}
			// Voice-chat roster screen. Same guard shape as the others - opens
			// next free tick, never over another screen.
			if (openVoiceRosterPending && canOpenScreen(client)) {
				openVoiceRosterPending = false;
				if (!cody.bgplus.client.config.ModConfig.get().voiceChatEnabled) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Voice chat is off - enable it in Settings ▸ Voice Chat."), false);
				} else {
					client.method_1507(new cody.bgplus.client.gui.VoiceRosterScreen());
				}
			}
			// Voice channel browser.
			if (openVoiceChannelsPending && canOpenScreen(client)) {
				// The channel browser needs voice chat enabled and a community token, checked in
				// that order with separate messages.
				openVoiceChannelsPending = false;
				if (!cody.bgplus.client.config.ModConfig.get().voiceChatEnabled) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Voice chat is off - enable it in Settings ▸ Voice Chat."), false);
				} else if (cody.bgplus.client.config.ModConfig.get().communityToken.isBlank()) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Connect to the community first (Settings ▸ Community)."), false);
				} else {
					client.method_1507(new cody.bgplus.client.gui.VoiceChannelBrowserScreen(null));
				}
			}
			// Community image-emote screen.
			if (openEmotePending && canOpenScreen(client)) {
				openEmotePending = false;
				if (!cody.bgplus.client.config.ModConfig.get().imageEmotesEnabled) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470(
							"§e[Blockgame+] Image emotes are off - enable them in Settings ▸ Community."), false);
				} else {
					client.method_1507(new cody.bgplus.client.gui.EmoteScreen());
				}
			}
			// Admin players screen (/bgplus pending).
			if (openPendingPending && canOpenScreen(client)) {
				// No role check happens at this point; the admin check is made when /bgplus
				// pending runs.
				openPendingPending = false;
				client.method_1507(new cody.bgplus.client.gui.AdminPlayersScreen(null));
			}
			// Stats GUI opened straight to the Dungeon Runs tab.
			if (openRunsScreenPending && canOpenScreen(client)) {
				openRunsScreenPending = false;
				// The static openToDungeonRuns flag is set before the screen is built so the new
				// StatsScreen can pick the Runs tab.
				cody.bgplus.client.gui.StatsScreen.openToDungeonRuns = true;
				client.method_1507(new cody.bgplus.client.gui.StatsScreen());
			}
			// Radial emote wheel (via /bgplus emote wheel).
			if (openEmoteWheelPending && canOpenScreen(client)) {
				openEmoteWheelPending = false;
				client.method_1507(new cody.bgplus.client.gui.EmoteWheelScreen());
			}
			// Full emote browser.
			if (openEmoteBrowserPending && canOpenScreen(client)) {
				openEmoteBrowserPending = false;
				client.method_1507(new cody.bgplus.client.gui.EmoteBrowserScreen());
			}
			// Emote moderation.
			if (openEmoteModeratePending && canOpenScreen(client)) {
				openEmoteModeratePending = false;
				client.method_1507(new cody.bgplus.client.gui.EmoteModerationScreen());
			}
			// News screen: only when no screen is open.
			while (openNewsKey.method_1436()) {
				// The news key checks only field_1755, unlike /bgplus news, which also opens over
				// chat.
				if (client.field_1755 == null) client.method_1507(new cody.bgplus.client.notify.NewsScreen());
			}
			while (toggleSpellCyclerKey.method_1436()) {
				cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
				cfg.spellCyclerEnabled = !cfg.spellCyclerEnabled;
				me.shedaniel.autoconfig.AutoConfig.getConfigHolder(cody.bgplus.client.config.ModConfig.class).save();
				if (client.field_1724 != null) {
					// The mode label reflects spellCycleRespectCooldown and is only shown when the
					// cycler has just been turned on.
					String mode = cfg.spellCycleRespectCooldown ? "§7(respect cooldown)" : "§7(machine gun)";
					client.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] Spell Cycler "
							+ (cfg.spellCyclerEnabled ? "§aON " + mode : "§cOFF")), true);
				}
			}
			while (copyBossBarDebugKey.method_1436()) {
				// The active boss bars come from the overlay via the mixin accessor; an empty map
				// replies and continue moves to the next queued press.
				Map<java.util.UUID, class_345> events =
						((cody.bgplus.client.mixin.BossHealthOverlayAccessor)
						 client.field_1705.method_1740()).bgplus_getEvents();
				if (events.isEmpty()) {
					if (client.field_1724 != null)
						client.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] No active boss bars."), true);
					continue;
				}
				StringBuilder sb = new StringBuilder();
				int i = 1;
				for (class_345 bar : events.values()) {
					if (sb.length() > 0) sb.append(" | ");
					// Produces lines like 1. "Name" 0.5000 | 2. "Other" 1.0000, each value from
					// method_5412 printed to four decimals.
					sb.append(i++).append(". \"").append(bar.method_5414().getString()).append("\" ")
					  .append(String.format("%.4f", bar.method_5412()));
				}
				client.field_1774.method_1455(sb.toString());
				// i started at 1 and was incremented once per bar, so i - 1 is the number of bars
				// copied.
				if (client.field_1724 != null)
					client.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Copied " + (i - 1) + " boss bar(s) to clipboard."), true);
			}
		});
	}
}
