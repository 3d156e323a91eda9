package cody.bgplus.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only settings saved by AutoConfig's Gson serializer as bgplus.json in the config
 * directory. Each public instance field is stored under its own name. Renaming a field orphans the
 * stored value, and the field comes back at its initializer. Keys missing from the file, such as
 * fields added later, also keep their initializer. Static fields are never written. Category picks
 * the settings-screen tab. Gui.Excluded only hides a field from the generated screen; the field is
 * still saved. BoundedDiscrete only limits the slider. Nothing in this class clamps or checks a
 * value read back from the file, so readers must cope with hand-edited numbers outside the stated
 * ranges.
 */
@Config(name = "bgplus")
@Environment(EnvType.CLIENT)
public class ModConfig implements ConfigData {

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public String serverFilter = "";

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean customMenusEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean backgroundReadsEnabled = true;

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean serverPackPreloadEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean ranksScreenEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean profileScreenEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean questScreenEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean auctionScreenEnabled = true;
    /** Render BGi custom items with their server-pack models. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean bgiItemModelsEnabled = true;
    /** Last-used Auction House browse mode. Remembered across opens. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public int auctionViewMode = 0;
    /** Hide BGPlus overlays on menu screens. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean hideWidgetsOnScreens = false;
    /** Custom NPC dialogue. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean npcDialogueEnabled = true;

    /** Dialogue type-on speed. */
    @ConfigEntry.Category("general")
    @ConfigEntry.BoundedDiscrete(min = 10, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int dialogueTypeSpeed = 40;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean npcSkinReplaceEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean shopScreenEnabled = true;
    /** Live shop-reading: scan server inventories for shop items + prices. Off by default. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean shopScanEnabled = false;
    /** Item id used as the "coin" currency in shop listings. */
    public String shopCoinItemId = "minecraft:gold_nugget";
    /** Developer tools (Claude AI chat screen + Item Editor). Default off. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean devToolsEnabled = false;
    /** Claude API key for the AI chat (excluded from the auto GUI). */
    @ConfigEntry.Gui.Excluded public String devClaudeApiKey = "";
    /** Claude model name. */
    @ConfigEntry.Gui.Excluded public String devClaudeModel = "claude-opus-4-8";
    /** Messages endpoint the Claude chat posts to, with the API key; empty sends nothing. */
    @ConfigEntry.Gui.Excluded public String devClaudeApiUrl = "";
    /** Post Claude chat replies into in-game chat. */
    @ConfigEntry.Gui.Excluded public boolean devClaudeChatEnabled = false;
    /** Trigger sigil for Claude chat ('>' default). */
    @ConfigEntry.Gui.Excluded public String devClaudeSigil = ">";
    /** Goblin Markets idle reminder. On by default. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean goblinIdleEnabled = true;
    /** One-time marker: the idle-reminder default has been applied for an existing config.
     *  Excluded so it is never surfaced in the settings GUI. */
    @ConfigEntry.Gui.Excluded public boolean goblinDefaultOnMigrated = false;
    /** Compact in-game widget showing the live GM rate + Frenzy status. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean goblinWidgetEnabled = false;
    /** Also show the rate on the widget. */
    public boolean goblinWidgetShowRate = true;
    /** Also show alerts on the widget. */
    public boolean goblinWidgetShowAlerts = true;
    /** Compact widget layout. */
    public boolean goblinWidgetCompact = false;
    /** Show the widget only while there are alerts. */
    public boolean goblinWidgetOnlyAlerts = false;
    /** Goblin widget position + scale. */
    public float goblinWidgetX = 0.01f;
    /**
     * The goblin widget values carry no annotations at all, unlike other widgets' Excluded
     * positions. Nothing hides them from the generated screen.
     */
    public float goblinWidgetY = 0.4f;
    public float goblinWidgetScale = 1.0f;
    /** Play a sound when Frenzy is ready. */
    public boolean goblinFrenzyReadySound = true;
    /** Show goblin market messages in chat. */
    public boolean goblinShowChat = true;
    /** Idle reminder nag. On by default. */
    public boolean goblinIdleReminderEnabled = true;
    /** Armory: reforge-tier grouping, favourites and auto-salvage. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean armoryEnabled = true;
    /** Client-side auto-salvage of low-roll gear. */
    public boolean armorySalvageEnabled = true;
    /**
     * No Category or bound annotation, so the threshold is an unbounded int.
     */
    public int armorySalvageThreshold = 40;
    /** Favourited armory entries. */
    @ConfigEntry.Gui.Excluded
    public java.util.List<String> armoryFavourites = new java.util.ArrayList<>();

    /** In-game voice chat. Off by default. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceChatEnabled = false;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 200)
    public int voiceVolume = 100; // master output volume, 0-200%
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 200)
    public int voiceMicGain = 100; // microphone gain, 0-200%
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public String voiceGroup = ""; // voice group name
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 8, max = 128)
    public int voiceProximityRange = 48; // proximity range in blocks
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceNoiseSuppression = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int voiceNoiseGate = 8; // noise gate sensitivity %
    /** Voice activation: transmit only when you're speaking. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceActivation = false;
    /**
     * The sentinel is a plain string. A device whose name is exactly "Default" cannot be told
     * apart from the system default.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public String voiceMicDevice = "Default"; // mic device; "Default" = the system default
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceSelfMuted = false;     // do not transmit
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceDeafened = false;      // also silence all incoming speakers
    /** Players muted from voice. */
    @ConfigEntry.Gui.Excluded public java.util.List<String> voiceMutedPlayers = new java.util.ArrayList<>();
    /** Per-player voice volume (name -> 0-200%), persisted so levels survive a relaunch. */
    @ConfigEntry.Gui.Excluded public java.util.Map<String, Integer> voicePlayerVolumes = new java.util.HashMap<>();
    /** Persisted active voice group so it survives a relaunch. Excluded from the in-game config UI. */
    @ConfigEntry.Gui.Excluded public String voiceActiveChannel = "";
    /**
     * Stored apart from voiceActiveChannel. Both are saved and reloaded separately, so setting one
     * without the other leaves them out of step.
     */
    @ConfigEntry.Gui.Excluded public String voiceActiveChannelName = "";
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceRejoinOnConnect = true; // rejoin the saved group on server connect
    /**
     * Uses the same "Default" string sentinel as voiceMicDevice.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public String voiceOutputDevice = "Default"; // playback device; "Default" = system output
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean voiceWidgetEnabled = true; // show the voice-channel widget
    /** Voice-channel widget position/scale (excluded — edited via the drag/scroll handle). */
    @ConfigEntry.Gui.Excluded public float voiceWidgetX = 0.012f;
    @ConfigEntry.Gui.Excluded public float voiceWidgetY = 0.34f;
    @ConfigEntry.Gui.Excluded public float voiceWidgetScale = 1.0f;

    // ---- Emotes ----
    /** Master toggle for emote animations. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emotesEnabled = true;
    /** Also render your own player while emoting. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emoteRenderSelf = true;
    /** Use the server resource pack's eyes for emote faces. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emoteResourcePackEyes = false;
    /** Relay your emotes to other players running BGPlus. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emoteBroadcast = true;
    /** Volume (0-200%) of emote sounds. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 200)
    public int emoteSoundVolume = 100;
    /** Emote wheel slots — emote ids in wheel order. */
    @ConfigEntry.Gui.Excluded public java.util.List<String> emoteWheel = new java.util.ArrayList<>();
    /** Set once the default wheel has been written to {@link #emoteWheel}. */
    @ConfigEntry.Gui.Excluded public boolean emoteWheelInitialized = false;
    /** Per-emote keybinds: emote id -> key code. */
    @ConfigEntry.Gui.Excluded public java.util.Map<String, Integer> emoteKeybinds = new java.util.HashMap<>();

    /** Time widget — in-game clock + weather. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean timeWidgetEnabled = false;
    /** Time widget position + scale. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float timeWidgetX = 0.01f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float timeWidgetY = 0.45f;
    /**
     * Unlike timeWidgetX and timeWidgetY, the scale is shown in the settings screen. It has no
     * bound, so zero or a negative value typed there is stored as is.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public float timeWidgetScale = 1.0f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean timeWidget24Hour = true; // 24-hour clock (off = 12-hour)
    /** Show the current weather next to the clock. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean timeWidgetShowWeather = true;
    /** Teleport panel presets (name + command). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public java.util.List<TeleportEntry> teleportSpots = new java.util.ArrayList<>();

    // ---- Death ----
    /** Auto-respawn instead of showing the Respawn button. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean deathAutoRespawn = true;
    /** Drop a waypoint at the death point. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean deathWaypointEnabled = true;

    /** Force a specific GUI scale (0 = Auto/off, leave the vanilla setting alone). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 4)
    public int forceGuiScale = 0;

    /** Extra on-screen scale for the stats screen only (percent; 100 = off). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 50, max = 200)
    public int statsScreenScalePercent = 100;

    /** Offline-mode flag. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean offlineMode = false;

    /** Capture minimap color/elevation samples locally. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mapCaptureEnabled = true;

    /** Upload terrain tiles to the world-map server. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mapUploadEnabled = true;
    /**
     * Static constants are not serialized. mapServerUrl copies this value only when the object is
     * constructed. A changed default therefore reaches only configs that never saved the field; an
     * existing file keeps the URL it stored.
     */
    public static final String DEFAULT_MAP_SERVER_URL = "https://api.modhost.example";
    /**
     * Static and never saved, so unlike the map server URL this address cannot be overridden from
     * the config file.
     */
    public static final String DEFAULT_FEEDBACK_URL = "https://modhost.example/feedback";
    /**
     * Stored as plain text. An empty or malformed URL is not rejected here.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public String mapServerUrl = DEFAULT_MAP_SERVER_URL;

    /** Use real block textures for map cell colors when possible. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mapTextureColors = true;
    /** Show the maps "3D Web Tiles" page. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mapWebTilesEnabled = true;
    /** One-time marker for the texture-colors migration. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean mapTextureColorsForced = false;
    /** How often the local chunk/map capture loop runs, in milliseconds. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 100, max = 2000)
    public int mapCaptureIntervalMs = 500;
    /** Map categories whose markers are hidden (disabled in the maps screen). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public java.util.List<String> mapHiddenCategories = new java.util.ArrayList<>();
    /** Per-category custom marker color (0xRRGGBB). Absent id = keep the category's default. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public java.util.Map<String, Integer> mapMarkerColors = new java.util.HashMap<>();
    /** Global marker size multiplier. */
    @ConfigEntry.Category("general")
    public float mapMarkerScale = 1.0f;
    /** Player-position arrow color (ARGB). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public int mapPlayerArrowColor = 0xFFFF3030;
    /** Player-position arrow size multiplier. */
    @ConfigEntry.Category("general")
    public float mapPlayerArrowScale = 1.0f;
    /** Chunk grid overlay on the maps. Default off. */
    @ConfigEntry.Category("general")
    public boolean mapChunkGrid = false;
    /** Show waypoint icon textures on the maps + minimap. Default on. */
    @ConfigEntry.Category("general")
    public boolean mapMarkerIcons = true;
    /** Render water translucent on the world maps. Default true. */
    @ConfigEntry.Category("general")
    public boolean mapSeeThroughWater = true;
    /** Hide the buff/effect icons. */
    @ConfigEntry.Category("general")
    public boolean hideEffectIcons = false;
    /** Suppress the unsecure-chat toast. Default on. */
    @ConfigEntry.Category("general")
    public boolean hideUnsecureChatToast = true;
    /** Memorial text in the tab-list footer. */
    @ConfigEntry.Category("general")
    public boolean tabFooterMemorial = true;
    /** Numeric item-durability readout. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberEnabled = false;
    /** Place that readout above instead of below. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberAbove = false;
    /** Show durability as a percentage instead of raw points. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberPercent = false;
    /** Show inline emote images in chat. */
    @ConfigEntry.Category("general")
    public boolean chatEmotesEnabled = true;
    /** Lifetime coins collected. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public long lifetimeCoinsCollected = 0L;
    /** HUD widget: item name + amount on pickup. */
    @ConfigEntry.Category("general")
    public boolean pickupWidgetEnabled = false;
    /** How long a pickup notice shows (ms). */
    @ConfigEntry.Category("general")
    public int pickupWidgetDurationMs = 4000;
    /** New pickups push old ones down. */
    @ConfigEntry.Category("general")
    public boolean pickupWidgetReverse = false;
    // Pickup widget position + scale.
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float pickupWidgetX = 0.5f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float pickupWidgetY = 0.62f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float pickupWidgetScale = 1.0f;
    /** Item-count tracker widget: live counts of watched items. */
    @ConfigEntry.Category("general")
    public boolean itemTrackerEnabled = false;
    /** Watched item ids. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public java.util.List<String> itemTrackerIds = new java.util.ArrayList<>();
    /** Keep items with a zero count on screen. */
    @ConfigEntry.Category("general")
    public boolean itemTrackerShowZero = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float itemTrackerX = 0.45f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float itemTrackerY = 0.7f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float itemTrackerScale = 1.0f;
    /** Show waypoints on the maps (default on). */
    @ConfigEntry.Category("general")
    public boolean mapShowWaypoints = true;

    /** Hide markers the player has already visited (default off). */
    @ConfigEntry.Category("general")
    public boolean mapHideVisited = false;

    /** Show the route line on the maps (default off). */
    @ConfigEntry.Category("general")
    public boolean mapShowRoute = false;
    /** Keep a stable route order. */
    @ConfigEntry.Category("general")
    public boolean routeStableOrder = true;
    /** Route focus category. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public String routeFocusCategory = "";

    /** Community talent-profile sharing (default on). */
    @ConfigEntry.Category("general")
    public boolean talentProfilesEnabled = true;
    /** On-screen talents widget showing your current spec. On by default. */
    @ConfigEntry.Category("general")
    public boolean talentWidgetEnabled = true;
    /** Item tooltip enhancements for BGi gear. Default on. */
    @ConfigEntry.Category("general")
    public boolean itemTooltipsEnabled = true;
    /** Show the hint line on the enhanced tooltips. */
    @ConfigEntry.Category("general")
    public boolean itemTooltipsHint = true;
    /** Weight the roll by tier value instead of uniformly. Default on. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean tooltipWeightedRoll = true;
    /** Integer weights (0-10) for PRIMARY / SECONDARY / INCIDENTAL / USELESS tiers.
     *  0 = never pick that tier. Only used when {@link #tooltipWeightedRoll} is on. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightPrimary = 3;
    /**
     * Independent of the other tier weights. No total is enforced across the four.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightSecondary = 2;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightIncidental = 1;
    /**
     * With the shipped weights of 3, 2, 1 and 0, this tier starts excluded. Each weight is its own
     * slider, and nothing here stops all four from being 0 at once.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightUseless = 0;
    /** Toggle the panel instead of holding the key. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean itemTooltipsToggleCtrl = false;
    /** Which key shows the tooltip panel. Default CONTROL; NONE disables it. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public TooltipKey tooltipPanelKey = TooltipKey.CONTROL;

    /** Which key shows the range line. Default SHIFT; NONE disables it. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public TooltipKey tooltipRangeKey = TooltipKey.SHIFT;

    /** Show community values on the tooltip panels. On by default. */
    @ConfigEntry.Category("general")
    public boolean tooltipCommunitySync = true;

    /** Comparison on the tooltip panel; default on. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean tooltipCompareEnabled = true;

    /** One-shot: auto-open the guided tutorial on the next world join. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean tutorialRecordOnJoin = false;
    /** Guided tutorial master switch. Default ON. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean tutorialEnabled = true;
    /** Set once the tutorial has been completed. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean tutorialCompleted = false;
    /** Talents-widget position (x,y fraction of screen) + scale. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float talentWidgetX = 0.02f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float talentWidgetY = 0.16f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float talentWidgetScale = 1.0f;
    /** Quest-route destination. Persisted. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean routeDestSet = false;
    /**
     * Both coordinates share this one declaration and its annotations. (0, 0) is the default and
     * also a real block position, so routeDestSet, not these values, says whether a destination
     * exists.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public int routeDestX = 0, routeDestZ = 0;

    /** Live overhead minimap HUD. ON by default. */
    @ConfigEntry.Category("general")
    public boolean minimapEnabled = true;
    /** One-shot marker: the minimap default-on migration has been applied, so an explicit
     *  toggle-off is respected. Excluded so it never shows in the config GUI. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean minimapDefaultedOn = false;
    /** Minimap size + zoom + position. */
    @ConfigEntry.Category("general") public int minimapSize = 120;
    @ConfigEntry.Category("general") public float minimapScale = 2.0f;
    /**
     * Stored as an int, unlike the fractional float positions the other widgets use.
     */
    @ConfigEntry.Category("general") public int minimapPosX = 98;
    @ConfigEntry.Category("general") public int minimapPosY = 2;
    /** Show the coordinates readout on the minimap. */
    @ConfigEntry.Category("general") public boolean minimapShowCoords = true;
    /** Show the biome readout on the minimap. */
    @ConfigEntry.Category("general") public boolean minimapShowBiome = true;
    /** Show chunk coordinates. Default off. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean showChunkCoords = false;

    /** Show the help-server button on the main menu. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean helpServerEnabled = true;
    /** Server-pushed notification banners. Default on. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean notificationsEnabled = true;
    /** Last notification version the player has seen. Persisted across launches/updates. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public String lastSeenNotificationVersion = "";
    /** Set once the setup prompt has been shown. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean setupPromptShown = false;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public boolean hungerAlertEnabled = true;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 20)
    public int thirstThreshold = 10;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 120)
    public int checkIntervalSeconds = 30;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public AlertMode alertMode = AlertMode.REPEAT;

    /**
     * Chooses which of vanillaSoundId and customSoundFile applies. The other field stays in the
     * file even while unused.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource soundSource = SoundSource.VANILLA;

    /** Vanilla sound ID played when source=VANILLA (e.g. "minecraft:block.note_block.bell"). */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String vanillaSoundId = "minecraft:block.note_block.bell";

    /** Custom .ogg file name, relative to .minecraft/bgplus/sounds/. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String customSoundFile = "alert.ogg";

    /**
     * Group 1 captures the number before the slash. For "🧪 7/20" it yields "7"; the denominator is
     * matched but not captured. The Java escaping leaves the stored pattern as \d+. Nothing here
     * checks that an edited pattern compiles.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String hydrationRegex = "🧪 (\\d+)/\\d+";

    /** 0..100 alert volume. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int volume = 75;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean coinCounterEnabled = true;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Excluded
    public float balanceWidgetX = 0.02f;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Excluded
    public float balanceWidgetY = 0.04f;

    /** Widget scale multiplier. Scroll-wheel adjusts this. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public float widgetScale = 1.0f;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean alwaysVisible = true;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 10, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int fadeOutSeconds = 15;

    /** Which side of the hotbar the coin indicator appears on. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CoinCounterSide coinCounterSide = CoinCounterSide.TOP;

    /** Seconds to collect coin gains before the delta appears. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 3, max = 15)
    @ConfigEntry.Gui.Tooltip
    public int coinDebounceSeconds = 5;

    /** Balance refresh cadence, in seconds. Default 60s. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 30, max = 300)
    @ConfigEntry.Gui.Tooltip
    public int balanceRefreshSeconds = 60;

    /** Show the coin rate next to the balance. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean showCoinRate = true;

    /** Units for the coin rate readout: per minute or per hour. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CoinRateUnit coinRateUnit = CoinRateUnit.PER_MINUTE;

    /** Stack the coin rate ABOVE the balance. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean coinRateAbove = false;

    /** Rolling-average backlog size for the coin rate. Default 5. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    @ConfigEntry.Gui.Tooltip
    public int coinRateBacklog = 5;

    /** How often (minutes) the coin-rate readout refreshes. Default 1. */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int coinRateUpdateMinutes = 1;

    /**
     * Enum fields are saved by constant name. Reordering constants is harmless. Renaming one
     * leaves saved configs with a name Gson cannot match, and the field then reads back as null,
     * not its default.
     */
    @Environment(EnvType.CLIENT)
    public enum CoinRateUnit { PER_MINUTE, PER_HOUR }
    @Environment(EnvType.CLIENT)
    public enum CoinCounterSide { TOP, BOTTOM, LEFT, RIGHT }

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public boolean lootPingEnabled = true;

    /**
     * Chooses between lootPingVanillaSoundId and lootPingCustomSoundFile, the same VANILLA/CUSTOM
     * split as the hunger alert.
     */
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource lootPingSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootPingVanillaSoundId = "minecraft:entity.experience_orb.pickup";

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootPingCustomSoundFile = "ping.ogg";

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int lootPingVolume = 75;

    /**
     * Set separately from lootContainerTitles, whose default also lists "Booty". Changing one does
     * not update the other.
     */
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootChestName = "Booty";

    /** Items to alert on. */
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Excluded
    public List<String> watchedItems = new ArrayList<>();

    /** Booty-chest found/looted tracker: map + in-game widget. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyTrackerEnabled = true;

    /** Show looted stashes on the map. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyShowLootedOpen = true;

    /** Show the found/looted widget on the game screen. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyWidgetEnabled = true;

    /** Booty widget rows. Off = hide the chest count row. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean showChestCounter = true;
    /** Booty widget rows. Off = hide the structure count row. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean showStructureCounter = true;

    /** Booty widget position + scale. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Excluded public float bootyWidgetX = 0.02f;
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Excluded public float bootyWidgetY = 0.10f;
    /**
     * The scale is listed in the screen while the position stays excluded. No range is set on it.
     */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip public float bootyWidgetScale = 1.0f;

    /** Radius for clustering nearby Booty chests into one structure. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.BoundedDiscrete(min = 4, max = 64)
    @ConfigEntry.Gui.Tooltip
    public int clusterRadius = 16;

    /** Manual override for the Xaero's Minimap waypoints folder. Empty = auto-detect. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public String bootyXaeroFolder = "";

    /** One-shot: legacy waypoint sets have been cleaned up. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Excluded
    public boolean xaeroLegacyCleaned = false;

    /** Sync the community chest+structure database. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyCommunitySync = true;

    /** Custom cooldown widget. Default on. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean cooldownWidgetEnabled = true;

    /** Hide the cooldown chat lines. Default on. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean cooldownSuppressChat = true;

    /** Stack widget rows vertically. Off = one row. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean cooldownStackUp = false;

    /** Cooldown widget position + scale. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Excluded public float cooldownWidgetX = 0.38f;
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Excluded public float cooldownWidgetY = 0.3f;
    /**
     * Shown in the screen with no bound, unlike the excluded position fields above.
     */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip public float cooldownWidgetScale = 1.0f;

    // ---- Spell cycler ----
    /** Master switch for the spell cycler. Default off. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean spellCyclerEnabled = false;
    /** INDIVIDUAL = one press per switch; HOLD = keep cycling while held. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SpellCycleTrigger spellCycleTrigger = SpellCycleTrigger.INDIVIDUAL;
    /** Cycle direction. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SpellCycleDirection spellCycleDirection = SpellCycleDirection.RIGHT;
    /** Respect talent cooldowns while cycling. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean spellCycleRespectCooldown = true;
    /** Delay between cycles while held, in ms. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public int spellCycleHoldDelayMs = 250;

    @Environment(EnvType.CLIENT)
    public enum SpellCycleTrigger { INDIVIDUAL, HOLD }
    @Environment(EnvType.CLIENT)
    public enum SpellCycleDirection { RIGHT, LEFT, BACK_AND_FORTH }

    /** Party HUD. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyHudEnabled = true;
    /** Party screen widgets. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyScreenEnabled = true;

    /** Party voice chat. Default on. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyVoiceEnabled = true;

    /** Party HUD elements. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public boolean partyShowFace = true;
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public boolean partyShowHealth = true;
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public boolean partyShowSelf = false;

    /** Party widget header. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public boolean partyShowHeader = true;
    /** The party count. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public boolean partyShowCount = true;
    /** Buff icons. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public boolean partyShowBuffs = true;

    /** Party HUD widget position + scale. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Excluded public float partyWidgetX = 0.02f;
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Excluded public float partyWidgetY = 0.30f;
    /**
     * Editable in the screen and unbounded. Only X and Y are hidden.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip public float partyWidgetScale = 1.0f;

    /** Boss respawn timer. Default on. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public boolean bossTimerEnabled = true;

    /** Boss names to track. Comma-separated. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public String bossTimerNames = "Cinder, Krognar, Ancient Presence";

    /** Respawn interval in seconds. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public int bossTimerSeconds = 300;

    /** Alert sound when a tracked boss is due. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public boolean bossTimerAlert = true;
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public String bossTimerAlertSound = "minecraft:block.note_block.bell";
    /**
     * No bound annotation, unlike lootPingVolume and fishingBiteVolume.
     */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public int bossTimerAlertVolume = 80;

    /** Boss timer position + scale (excluded — edited via the drag/scroll handle). */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Excluded public float bossTimerX = 0.5f;
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Excluded public float bossTimerY = 0.12f;
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Excluded public float bossTimerScale = 1.0f;

    /** Dungeon room recorder. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public boolean dungeonRecorderEnabled = true;

    /** On-screen dungeon room checklist. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public boolean dungeonHudEnabled = true;

    /** Run style the recorder files into. */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Tooltip
    public String dungeonRunStyle = "Full Clear";

    /** Checklist position + scale (excluded - edited via the drag/scroll handle). */
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Excluded public float dungeonHudX = 0.5f;
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Excluded public float dungeonHudY = 0.25f;
    @ConfigEntry.Category("boss")
    @ConfigEntry.Gui.Excluded public float dungeonHudScale = 1.0f;

    /** Party-member glow. Default on. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyGlowEnabled = true;
    /** Glow colour as 6-digit hex (RRGGBB). */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyGlowColor = "55AAFF";
    /** Per-player glow colours. */
    @ConfigEntry.Gui.Excluded
    public Map<String, String> partyGlowColors = new HashMap<>();

    /** Sound alert when a party member dies. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyDeathNotify = true;
    /**
     * Chooses between partyDeathVanillaSound and partyDeathSoundFile. Unlike the hunger-alert
     * source, this field does not ask for the BUTTON enum display.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public SoundSource partyDeathSoundSource = SoundSource.VANILLA;
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyDeathVanillaSound = "minecraft:entity.wither.spawn";
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyDeathSoundFile = "death.ogg";
    /**
     * Unlike the bounded 0-100 volume sliders elsewhere, this volume has no BoundedDiscrete, so
     * any int is accepted.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public int partyDeathVolume = 70;

    /** Sound alert when a party member's health drops below the threshold (%). */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyLowHealthNotify = true;
    /**
     * The slider spans 5-95, so through the screen the threshold can never reach 0 or 100 percent.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 95)
    public int partyLowHealthThreshold = 40;
    /**
     * Chooses between partyLowHealthVanillaSound and partyLowHealthSoundFile. Like the death
     * alert, it has no EnumHandler annotation.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public SoundSource partyLowHealthSoundSource = SoundSource.VANILLA;
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyLowHealthVanillaSound = "minecraft:block.note_block.pling";
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyLowHealthSoundFile = "lowhealth.ogg";
    /**
     * Unbounded int like the death volume; a hand-edited value above 100 or below 0 is kept as is.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public int partyLowHealthVolume = 80;

    /** Sound alert when your own health drops below the threshold (%). */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean selfLowHealthNotify = false;
    /**
     * The self alert lives in the action_bar tab, while the matching party alert uses the party
     * tab. Both use the same 5-95 slider range.
     */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 95)
    public int selfLowHealthThreshold = 30;
    /**
     * Chooses between selfLowHealthVanillaSound and selfLowHealthSoundFile. It uses the same
     * SoundSource enum as the party alerts but is saved on its own.
     */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public SoundSource selfLowHealthSoundSource = SoundSource.VANILLA;
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String selfLowHealthVanillaSound = "minecraft:block.note_block.pling";
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String selfLowHealthSoundFile = "lowhealth.ogg";
    /**
     * Also unbounded. It defaults to 90, higher than the matching party alert's 80.
     */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public int selfLowHealthVolume = 90;

    /** Party pings. Default on. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyPingEnabled = true;
    /** How long a ping marker lingers, in seconds. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public int partyPingDurationSeconds = 30;
    /** Play a sound on ping. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyPingSound = true;
    /** Vanilla sound or a custom .ogg in .minecraft/bgplus/sounds. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public SoundSource partyPingSoundSource = SoundSource.VANILLA;
    /** .ogg filename in .minecraft/bgplus/sounds played on ping when the source is CUSTOM. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyPingSoundFile = "ping.ogg";

    // --- Structure discovery ---
    /** Play the structure-found sound. */
    @ConfigEntry.Category("structures") public boolean structureCueSound = true;
    /** Which sound plays on a structure find: vanilla sound or a custom .ogg. */
    @ConfigEntry.Category("structures") public SoundSource structureCueSoundSource = SoundSource.VANILLA;
    /** Vanilla SoundEvent id played when structureCueSoundSource = VANILLA. */
    @ConfigEntry.Category("structures") public String structureCueVanillaSound = "minecraft:block.note_block.bell";
    /** .ogg filename in .minecraft/bgplus/sounds played when structureCueSoundSource = CUSTOM. */
    @ConfigEntry.Category("structures") public String structureCueSoundFile = "found.ogg";
    /** Found sound volume (0-100). */
    @ConfigEntry.Category("structures") public int structureCueVolume = 80;
    /** Beacon over the structure. */
    @ConfigEntry.Category("structures") public boolean structureCueBeacon = true;
    /** How long the beacon persists, in seconds. */
    @ConfigEntry.Category("structures") public int structureCueBeaconSeconds = 30;
    /** Toast on a structure find. */
    @ConfigEntry.Category("structures") public boolean structureCueToast = true;
    /** Client-side structure scan. */
    @ConfigEntry.Category("structures") public boolean structureScanEnabled = true;
    /** Portal detection. */
    @ConfigEntry.Category("structures") public boolean structurePortalDetect = true;
    /** Structure scan threshold. */
    @ConfigEntry.Category("structures")
    public int structureScanThreshold = 75;
    /** Structure map-layer near/far hiding. */
    @ConfigEntry.Category("structures") public int structureMapHideNear = 0;
    @ConfigEntry.Category("structures") public int structureMapHideFar = 0;

    /** Default party relay endpoint. */
    public static final String DEFAULT_PARTY_RELAY_URL = "wss://relay.modhost.example/party";

    /** Also send party messages over the relay. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyRelayEnabled = true;

    /**
     * Starts from DEFAULT_PARTY_RELAY_URL, a wss address. As with mapServerUrl, a value saved in
     * the file wins over any later change to the constant.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyRelayUrl = DEFAULT_PARTY_RELAY_URL;

    /** Buff summary. Default off. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileBuffEnabled = false;

    /** Title of the buff summary (default "Character Stats"). */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public String profileScreenTitle = "Character Stats";

    /** In-game widget showing live effect multipliers. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileWidgetEnabled = true;

    /** Widget position (fraction of screen) + scale — draggable/scrollable in edit mode. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Excluded public float profileWidgetX = 0.02f;
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Excluded public float profileWidgetY = 0.18f;
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip public float profileWidgetScale = 1.0f;

    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip public boolean profileShowEffectDetails = true; // numeric effect amounts
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip public boolean profileAbbreviateEffects = false; // abbreviated vs full names
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ProfileTextAlign profileTextAlign = ProfileTextAlign.LEFT;
    /** Seconds between refreshes of the effects block. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.BoundedDiscrete(min = 60, max = 3600)
    @ConfigEntry.Gui.Tooltip
    public int profileRefreshSeconds = 300;

    // ---- Fishing utilities ----

    /** Fishing utilities master switch. Default OFF. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingUtilsEnabled = false;

    /** Play a sound when a fishing bite fires. Default ON. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingBiteSoundEnabled = true;
    /** Vanilla sound vs your own .ogg. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource fishingBiteSoundSource = SoundSource.VANILLA;
    /** Vanilla SoundEvent id played when fishingBiteSoundSource = VANILLA. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public String fishingBiteVanillaSoundId = "minecraft:entity.experience_orb.pickup";
    /** Custom .ogg filename in .minecraft/bgplus/sounds played when the source is CUSTOM. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public String fishingBiteCustomSoundFile = "bite.ogg";
    /** Volume (0-100) of the bite cue. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int fishingBiteVolume = 100;

    // ---- Chat suppression ----
    /** Master + per-reason toggles for hiding fishing chat lines. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressEnabled = false;
    /**
     * A per-reason toggle under fishingChatSuppressEnabled. All default to off.
     */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressBigPb = false;
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressSmallPb = false;
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressDiscovery = false;

    /** Right-click while tabbed out, via {@link #tabbedOutClickKey}. Default off. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingTabbedOutRightClick = false;
    /** Key name watched for the tabbed-out click. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip @ConfigEntry.Gui.Excluded
    public String tabbedOutClickKey = "RIGHT_ALT";

    @ConfigEntry.Category("supply_drop")
    @ConfigEntry.Gui.Tooltip
    public boolean supplyDropTrackerEnabled = true;

    /** Show supply-drop markers as a clock timestamp instead of a countdown. */
    @ConfigEntry.Category("supply_drop")
    @ConfigEntry.Gui.Tooltip
    public boolean supplyDropAbsoluteTimestamp = false;

    /** Distance within which a chest is matched to a predicted supply drop. */
    @ConfigEntry.Category("supply_drop")
    @ConfigEntry.BoundedDiscrete(min = 4, max = 64)
    public int supplyDropMatchRadius = 16;

    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarEnabled = false;

    /**
     * Declared just above its field. Like the other enums, its value is persisted by constant
     * name.
     */
    @Environment(EnvType.CLIENT)
    public enum ActionBarMode { WHOLE, SPLIT }
    /** WHOLE = one custom bar; SPLIT = per-stat widgets. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ActionBarMode actionBarMode = ActionBarMode.WHOLE;
    /** Hide the vanilla action-bar text. ON by default. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarHideVanilla = true;
    /** Hide the hotbar overlays. Off by default. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarHideHotbarOverlays = false;
    /** Air widget. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean airWidgetEnabled = true;
    /**
     * Both coordinates are declared together and share the Excluded annotation. The scale below is
     * a separate field that does appear in the screen.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public float airWidgetX = 0.52f, airWidgetY = 0.84f;
    /**
     * A separate declaration from the air widget coordinates, so the Tooltip annotation applies
     * only to the scale.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public float airWidgetScale = 1.0f;
    /** WHOLE-mode scale. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public float actionBarScale = 1.0f;
    /** WHOLE-mode column-split regex. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarSplitRegex = "\\s*\\|\\s*";
    /** Hide any column matching this regex. Empty = hide nothing. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarExcludeRegex = "✉";
    /** Draw a translucent backdrop behind the WHOLE bar. Default OFF. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarBackground = false;
    /** Stack every column one per row. Off = single row. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarVertical = false;
    /** Flash the health line when you take a hit (hurt colour) or heal (heal colour). Default ON. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarFlashEnabled = true;
    /** Substring that identifies the line to flash (default ❤). */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarFlashMatch = "❤";
    /** Flash colours (hex RRGGBB) for taking damage / healing. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarHurtColor = "8B0000";
    /**
     * Six hex digits with no leading '#', the same form as actionBarHurtColor and partyGlowColor.
     * Stored as text, so an invalid string is not rejected here.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarHealColor = "55FF55";
    /** Flash duration in seconds. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 5)
    public int actionBarFlashSeconds = 1;
    /** Per-stat colours. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public List<String> actionBarStatColors = new ArrayList<>();

    /** Action bar widget position, plus per-stat positions + scales. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded public float actionBarWidgetX = 0.42f, actionBarWidgetY = 0.85f;
    /**
     * This one declaration creates three lists that share the Category and Excluded annotations.
     * All three start empty. Nothing here keeps their lengths equal, so a reader that indexes them
     * together must check each size.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded public List<Float> actionBarStatX = new ArrayList<>(), actionBarStatY = new ArrayList<>(),
            actionBarStatScale = new ArrayList<>();

    // ---- Chat channel indicator (custom widget; default OFF) ----
    /** Master toggle — renders the active-channel widget. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelEnabled = false;

    /** Pattern that marks a channel chat line. Default glyph ✉. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public String chatChannelMatch = "✉";

    /** Widget scale multiplier. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public float chatChannelScale = 1.0f;

    /** Widget position (fraction of screen) — draggable/scrollable in edit mode. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Excluded public float chatChannelX = 0.5f;
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Excluded public float chatChannelY = 0.80f;

    /** Colour the chat input by the active channel. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelColorInput = true;

    /** channelName=color hex pairs. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public List<String> chatChannelColors = new ArrayList<>(List.of(
            "town=55AAFF", "nation=FFFF55", "party=FF55FF", "local=AAAAAA"));

    /** Show the widget only while chat is open. Default OFF. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelOnlyWhenChatOpen = false;

    /** Clicking the widget sends the next command in {@link #chatChannelCycleCommands}. Default OFF. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelClickSwap = false;

    /** Ordered commands the click-to-swap sends, one per click. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public List<String> chatChannelCycleCommands = new ArrayList<>(List.of(
            "/townychat:g", "/townychat:lc", "/townychat:tc", "/townychat:nc", "/townychat:pc"));

    // ---- Community backend ----
    /** Default community backend URL. */
    public static final String DEFAULT_COMMUNITY_ENDPOINT = "https://api.modhost.example/community";
    /** Community backend base URL. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public String communityEndpointUrl = DEFAULT_COMMUNITY_ENDPOINT;
    /** Per-user bearer token. Set automatically. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public String communityToken = "";
    /** True while the account awaits approval. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public boolean communityPendingApproval = false;
    /** The signed-in community username. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public String communityUsername = "";
    /** Reconnect to the community backend automatically. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean communityAutoReconnect = true;
    /** Your community role (e.g. "moderator", "admin"). Empty = user. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public String communityRole = "";

    /** Presence: show and send who is running BGPlus. Default OFF. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean presenceEnabled = false;

    /** Rune Vault widget + picker. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean runeVaultEnabled = true;
    /** Rune Shop code. Excluded from the auto-generated config GUI. */
    @ConfigEntry.Gui.Excluded
    public String runeShopCode = "";

    /**
     * Loot-container helper buttons. Master show-the-row toggle, plus per-button visibility
     * and the window titles the row appears on.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean lootButtonsEnabled = true;
    /**
     * Per-button visibility. The whole row is governed by lootButtonsEnabled.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean lootAllEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean lootSomeEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean depositAllEnabled = true;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean depositMatchingEnabled = true;
    /** Leave the hotbar out of deposits. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean lootDepositIgnoreHotbar = false;
    /** Container titles the helper row appears on. */
    @ConfigEntry.Gui.Excluded
    public java.util.List<String> lootContainerTitles = new java.util.ArrayList<>(java.util.Arrays.asList("Booty", "Large Chest", "Chest", "Barrel"));

    /** Slot Lock — a per-slot lock for inventory items. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean slotLockEnabled = true; // feature master
    /**
     * A sub-toggle of slotLockEnabled, saved on its own, so it can stay on while the master switch
     * is off.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean slotLockEnforced = true; // block actions on locked slots
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean slotLockButtonEnabled = true; // show the lock button
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean slotLockAutoTidy = true; // auto-tidy

    /** Loot helper button positions + scales, per button, for regular and large containers. */
    @ConfigEntry.Gui.Excluded
    public float[] lootBtnX = {180.0f, 180.0f, 180.0f, 180.0f, 180.0f};
    /**
     * lootBtnX, this array and lootBtnScale run in parallel: index i in each describes the same
     * helper button. The Y defaults step by 14 per button: 4, 18, 32, 46, 60. Gson restores each
     * array with the length stored in the file, so code that indexes them should not assume five
     * entries after a hand edit.
     */
    @ConfigEntry.Gui.Excluded
    public float[] lootBtnY = {4.0f, 18.0f, 32.0f, 46.0f, 60.0f};
    /**
     * Every button starts at scale 1.0. The array is restored at whatever length the file holds,
     * independent of the X and Y arrays.
     */
    @ConfigEntry.Gui.Excluded
    public float[] lootBtnScale = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * The Large arrays repeat the regular defaults but are stored separately. A value saved for
     * one container size leaves the other size unchanged.
     */
    @ConfigEntry.Gui.Excluded
    public float[] lootBtnXLarge = {180.0f, 180.0f, 180.0f, 180.0f, 180.0f};
    @ConfigEntry.Gui.Excluded
    public float[] lootBtnYLarge = {4.0f, 18.0f, 32.0f, 46.0f, 60.0f};
    @ConfigEntry.Gui.Excluded
    public float[] lootBtnScaleLarge = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mainMenuButtonEnabled = true;

    /**
     * Must run once before get() is used, because get() looks the holder up by class. Gson reads
     * and writes the public fields, so field names, enum constant names and collection shapes in
     * this class make up the file format.
     */
    public static void register() {
        AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
    }

    /**
     * Returns the holder's shared instance, so every caller sees the same object and a field write
     * takes effect in memory at once. Changes reach disk only when the holder is saved.
     */
    public static ModConfig get() {
        return AutoConfig.getConfigHolder(ModConfig.class).getConfig();
    }

    // ---- Community ----
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean socialEnabled = true;
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean socialNotificationsEnabled = true;
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean adminChatEnabled = true;
    /** Pending-accounts widget. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean pendingWidgetEnabled = true;
    /** Widget position (x,y fraction of screen) + scale. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded public float pendingWidgetX = 0.5f;
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded public float pendingWidgetY = 0.06f;
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded public float pendingWidgetScale = 1.0f;
    /** In-game bulletin board. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean bulletinBoardEnabled = true;
    /** Newest bulletin post id seen. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded public int lastSeenBulletinId = 0;
    /** Community chat bridge. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean chatBridgeEnabled = true;
    /** Also bridge local chat. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean chatBridgeLocal = true;
    /** GIFs in chat. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean chatGifEnabled = true;
    /** Show GIFs inline. Default OFF. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean chatGifInline = false;
    /** Show GIFs from bridged chat. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean chatGifFromBridge = true;
    /** GIF sharing. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean chatGifShareEnabled = true;
    /** Inline emote images in chat. Default ON. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip public boolean imageEmotesEnabled = true;
    /** Set once chat history has been uploaded so it's never re-uploaded. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded public boolean communityHistoryUploaded = false;

    // ---- XP tracker (custom widget; default OFF) ----

    /** XP tracking on/off. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerEnabled = false;
    /** Show the XP widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerWidgetEnabled = true;
    /** Which professions the widget shows: DYNAMIC adds a line whenever you gain XP in a
     *  profession; MANUAL shows the professions in {@link #xpTrackerManualList}. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpDisplayMode xpTrackerDisplayMode = XpDisplayMode.DYNAMIC;
    /** Professions to show in MANUAL mode. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded
    public List<String> xpTrackerManualList = new ArrayList<>(List.of(
            "Mining", "Forestry", "Archaeology", "Fishing", "Farming",
            "Dungeoneering", "Cooking", "Runecarving", "Alchemy"));
    /** Show Healing in the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHealing = true;
    /** Show Melee in the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMelee = true;
    /** Show Magic in the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMagic = true;
    /** Show Ranged in the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowRanged = true;
    /** Show reputations in the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowReputations = true;
    /** Reputations hidden from the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded
    public List<String> xpTrackerHiddenReputations = new ArrayList<>();
    /** Show the current class + level in the widget. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowClassLevel = true;
    /** Show the Mining profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMining = true;
    /** Show the Forestry profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowForestry = true;
    /** Show the Archaeology profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowArchaeology = true;
    /** Show the Fishing profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowFishing = true;
    /** Show the Farming profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowFarming = true;
    /** Show the Dungeoneering profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowDungeoneering = true;
    /** Show the Cooking profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowCooking = true;
    /** Show the Runecarving profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowRunecarving = true;
    /** Show the Alchemy profession line. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowAlchemy = true;
    /** Hide a widget line with no recent XP after this many seconds. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 300)
    public int xpTrackerActiveSeconds = 30;
    /** How often (seconds) to refresh the per-profession XP. Default 120s. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 120, max = 3600)
    public int xpTrackerRefreshSeconds = 120;
    /** Hide the XP boss bars. Off by default. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerSuppressBossBars = false;
    /** Screen side the transient XP flash line appears on. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpFlashSide xpFlashSide = XpFlashSide.RIGHT;
    /** How long the transient XP flash line stays fully visible before it fades. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    public int xpFlashDisplaySeconds = 3;
    /** How long the transient XP flash line takes to fade out. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int xpFlashFadeSeconds = 2;
    /** What the transient XP flash line shows: XP only, percent only, or both. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpFlashContent xpFlashContent = XpFlashContent.XP_ONLY;
    /** Show the XP rate. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowXpRate = true;
    /** Units for the XP rate readout: per minute or per hour. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpRateUnit xpRateUnit = XpRateUnit.PER_HOUR;
    /** Rolling-average backlog size for the XP rate. Default 5. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    public int xpRateBacklog = 5;
    /** How often (minutes) the XP-rate readout refreshes. Default 1. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    public int xpRateUpdateMinutes = 1;
    /** Widget position + scale. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded public float xpTrackerWidgetX = 0.42f;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded public float xpTrackerWidgetY = 0.04f;
    /**
     * Shown with a tooltip and no range. The position fields above it are excluded.
     */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip public float xpTrackerWidgetScale = 1.0f;

    // ---- Cosmetic environment ----

    /** Game time (enum incl. OFF). */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CosmeticTime cosmeticTime = CosmeticTime.OFF;
    /** Freeze the time. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticFreezeTime = false;
    /** Weather (enum incl. OFF). */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CosmeticWeather cosmeticWeather = CosmeticWeather.OFF;

    // ---- Sky ----
    /** Master switch for the sky layer. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticSkyEnabled = false;
    /** Force the vanilla sky. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticSkyVanilla = true;
    /** Remap sky shaders per {@link #cosmeticSkyMap}. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticSkyShaderRemap = true;
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public String cosmeticSkyShaderSource = "";
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public String cosmeticForceBiome = "";

    /** Sky shader mapping rules. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public java.util.List<String> cosmeticSkyMap = new java.util.ArrayList<>();

    /** Photo mode. Default off. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticPhotoMode = false;
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip public boolean cosmeticHidePlayers = false;
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip public boolean cosmeticHideMobs = false;
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip public boolean cosmeticHideNametags = false;
    /** Fog look preset (Normal — None — Dense). */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public CosmeticFog cosmeticFog = CosmeticFog.NORMAL;

    // ---- End flash ----
    /** End flash effect. Default off. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean endFlashEnabled = false;
    /** Flash intensity. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip public double endFlashIntensity = 1.0;
    /**
     * Scale and height are doubles hidden from the screen, so they change only through code or the
     * file. Putting Excluded before Category has no effect.
     */
    @ConfigEntry.Gui.Excluded @ConfigEntry.Category("cosmetic") public double endFlashScale = 60.0;
    @ConfigEntry.Gui.Excluded @ConfigEntry.Category("cosmetic") public double endFlashHeight = 100.0;
    /** Ticks between flashes. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public int endFlashIntervalTicks = 600;
    /** Flash sound volume. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public double endFlashVolume = 1.0;
    /** Hide the flash while a shader is active. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean endFlashHideUnderShaders = true;

    /** Key used to show the tooltip panels. */
    @Environment(EnvType.CLIENT)
    public enum TooltipKey {
        /**
         * NONE is a real stored value that means no key. Code reading tooltipPanelKey or
         * tooltipRangeKey must handle it apart from the three modifier keys.
         */
        CONTROL, SHIFT, ALT, NONE
    }

    @Environment(EnvType.CLIENT)
    public enum CosmeticTime {
        /**
         * OFF is first and is the field default, standing for no time override.
         */
        OFF, DAWN, GOLDEN_HOUR, NOON, DUSK, BLUE_HOUR, MIDNIGHT
    }

    @Environment(EnvType.CLIENT)
    public enum CosmeticWeather {
        /**
         * As with CosmeticTime, OFF is the default and means no weather override.
         */
        OFF, CLEAR, RAIN, THUNDER
    }

    /** Fog look preset. */
    @Environment(EnvType.CLIENT)
    public enum CosmeticFog {
        /**
         * NORMAL, not a separate OFF, is the default here.
         */
        NORMAL, NONE, DENSE
    }

    /** Text alignment in the buff widget. */
    @Environment(EnvType.CLIENT)
    public enum ProfileTextAlign {
        LEFT, CENTER, RIGHT
    }

    /** Screen side the transient XP flash line anchors on. */
    @Environment(EnvType.CLIENT)
    public enum XpFlashSide {
        LEFT, RIGHT
    }

    /** What the transient XP flash line displays. */
    @Environment(EnvType.CLIENT)
    public enum XpFlashContent {
        XP_ONLY, PERCENT_ONLY, XP_AND_PERCENT
    }

    /** Which professions the XP widget shows (see {@link ModConfig#xpTrackerDisplayMode}). */
    @Environment(EnvType.CLIENT)
    public enum XpDisplayMode {
        /**
         * Saved by name. MANUAL is the only mode that uses xpTrackerManualList.
         */
        DYNAMIC, MANUAL
    }

    /** Units for the XP rate readout. */
    @Environment(EnvType.CLIENT)
    public enum XpRateUnit { PER_MINUTE, PER_HOUR }
    /**
     * Saved by name like the other enums. alertMode defaults to REPEAT.
     */
    @Environment(EnvType.CLIENT)
    public enum AlertMode { ONCE, REPEAT }
    /**
     * Shared by every sound-source field in this class. Under the name-based persistence, renaming
     * a constant affects the hunger, loot, party, self-health, structure and fishing sounds all at
     * once.
     */
    @Environment(EnvType.CLIENT)
    public enum SoundSource { VANILLA, CUSTOM }

    /** A teleport panel preset: display name + command. */
    @Environment(EnvType.CLIENT)
    public static class TeleportEntry {
        /**
         * With these empty-string initializers, an entry loaded from JSON without a name or
         * command key holds "" instead of null. An explicit null in the file is still stored as
         * null.
         */
        public String name = "";
        public String command = "";

        /**
         * Gson builds entries from the file through this no-arg constructor, which keeps the field
         * initializers above in effect.
         */
        public TeleportEntry() {}

        /**
         * Stores the arguments exactly as given, with no null or blank check.
         */
        public TeleportEntry(String name, String command) {
            this.name = name;
            this.command = command;
        }
    }
}
