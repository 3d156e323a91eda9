package cody.bgplus.client.gui;

import cody.bgplus.client.community.EmoteImportClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialogueAnimation;
import cody.bgplus.client.dialogue.DialogueAnimations;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.dialogue.DialoguePoses;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.dialogue.Easing;
import cody.bgplus.client.dialogue.Emotion;
import cody.bgplus.client.dialogue.Keyframe;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteFeature;
import cody.bgplus.client.emote.EmoteLibrary;
import cody.bgplus.client.emote.EmoteOptions;
import cody.bgplus.client.features.CustomSoundPlayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.lwjgl.glfw.GLFW;

/**
 * Animation editor for every clip - the built-in emotions and any custom saved clip. The puppet
 * renders straight from the WORKING animation (so scrubbing / editing is live); the bottom strip
 * holds the timeline and transport; the sidebar is TABBED (Clip, Pose, Time, Emote). A draft
 * survives closing: reopening restores the in-progress edit (undo aside).
 */
@Environment(EnvType.CLIENT)
public class DialogueDebugScreen extends class_437 {
	private final DialoguePuppet3D puppet;
	private final String speaker;

	// ---- editor state ---------------------------------------------------------
	private List<String> clips = new ArrayList<>();
	private int clipIdx;
	private int jointIdx;
	private int kfIdx;

	/**
	 * This is the only animation edits apply to; stored clips change only through the save and
	 * delete paths.
	 */
	private DialogueAnimation working;
	private final EmoteOptions emoteOpts = new EmoteOptions();   // loop / cancel rules for Emote Test
	private float playhead;
	private boolean playing;
	private boolean previewAtPlayhead; // viewport shows the time-sampled pose
	private long lastMs = System.currentTimeMillis();
	private String status = "";
	private int sidebarTab = 0;        // 0 Clip · 1 Pose · 2 Timing · 3 Emote
	private class_342 nameBox;
	private String pendingName = "";
	private DialoguePose clipboard;
	private int draggingKf = -1;
	private boolean kfDragUndo;
	private int dragJoint = -1;
	private boolean jointDragUndo;
	/**
	 * Both stacks hold full copies of the animation.
	 */
	private final Deque<DialogueAnimation> undo = new ArrayDeque<>();
	private final Deque<DialogueAnimation> redo = new ArrayDeque<>();
	private float viewYaw;
	private float viewPitch;
	private float viewZoom = 1.0f;

	// ---- look -----------------------------------------------------------------
	private static final String[] JOINTS = DialoguePuppet3D.JOINTS;
	private static final int C_GOLD = 0xFFFFCF5C;
	private static final int C_BLUE = 0xFF7FB8E8;
	private static final int C_TEAL = 0xFF9FE1CB;
	private static final int C_PINK = 0xFFED93B1;
	private static final int C_PANEL = 0xFF0D0D15;
	private static final int C_LINE = 0xFF23232E;
	private static final int C_DIM = 0xFF8A8A98;
	private static final int C_HINT = 0xFF55555F;

	/** Draft that survives closing the editor so reopening restores the in-progress edit. */
	private static DialogueAnimation draftWorking;
	/**
	 * The draft lives in static fields, so every editor instance shares it.
	 */
	private static String draftClip = "";
	private static int draftJointIdx;
	private static int draftKfIdx;
	private static String draftPendingName = "";
	private static float draftYaw, draftPitch;
	private static float draftZoom = 1.0f;
	private static final int PAD = 6;
	private static final int TOP_H = 22;
	private static final int SIDEBAR_W = 168;
	private static final int BOTTOM_H = 50;
	private static final int ROW_H = 17;

	/**
	 * Pick the largest GUI scale that keeps the framebuffer at least 500x300 per scale step
	 * (never above the allowed maximum, never below 1), so the editor layout fits.
	 */
	private void applyFixedScale() {
		// Never rescale once the screen is being removed.
		if (closing) return;
		try {
			class_1041 w = class_310.method_1551().method_22683();
			// Only the first call records the scale, because rebuild() re-runs init. Later calls
			// must not overwrite the value to restore with the scale this screen set itself.
			if (prevGuiScale < 0) prevGuiScale = w.method_4495();
			boolean unicode = class_310.method_1551().field_1690.method_42437().method_41753();
			int maxScale = w.method_4476(0, unicode);
			// Integer division gives the largest scale that keeps at least 500x300 per step. For
			// example 1920x1080 gives min(3, 3) = 3 and 1280x720 gives 2, and the result is capped
			// at maxScale.
			int target = Math.min(maxScale, Math.min(w.method_4489() / 500, w.method_4506() / 300));
			// Guard against a 0/negative result, which would feed the window an invalid scale.
			target = Math.max(1, target);
			// Width and height are re-read after rescaling so every layout helper below works in
			// the new scaled units.
			if ((int) w.method_4495() != target) {
				w.method_15997(target);
				this.field_22789 = w.method_4486();
				this.field_22790 = w.method_4502();
			}
		} catch (Throwable ignored) {}
	}

	private void restoreScale() {
		if (prevGuiScale > 0) {
			try {
				class_310.method_1551().method_22683().method_15997(prevGuiScale);
				class_310.method_1551().method_15993();
			} catch (Throwable ignored) {}
			// Reset to -1 so a second removal can't restore again.
			prevGuiScale = -1;
		}
	}

	/**
	 * A null speaker becomes "", so the title check can call isBlank.
	 */
	public DialogueDebugScreen(DialoguePuppet3D puppet, String speaker) {
		super(class_2561.method_43470("Dialogue Animation Editor"));
		this.puppet = puppet;
		this.speaker = speaker == null ? "" : speaker;
	}

	// ---- data -----------------------------------------------------------------

	private void refreshClips() {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		for (Emotion e : Emotion.values()) set.add(e.name());
		set.addAll(DialogueAnimations.names());
		clips = new ArrayList<>(set);
		// Emotion names come first, then saved names. LinkedHashSet keeps that order and drops a
		// saved name that matches an emotion, so a tweaked emotion appears once, in its emotion
		// slot.
		clipIdx = Math.max(0, Math.min(clips.size() - 1, clipIdx));
	}

	/**
	 * This relies on refreshClips having clamped clipIdx into a non-empty list.
	 */
	private String clip() { return clips.get(clipIdx); }

	private Emotion asEmotion(String name) {
		// Any name that isn't an Emotion constant gives null, including a null name, because
		// valueOf throws for both.
		try { return Emotion.valueOf(name); } catch (Exception e) { return null; }
	}

	private Keyframe selKf() {
		// selKf() never fails on an empty clip. It adds a neutral key at time 0, outside undo,
		// then clamps kfIdx into range. Every later use of the selection relies on this.
		if (working.keyframes.isEmpty()) working.keyframes.add(new Keyframe(0f, new DialoguePose()));
		kfIdx = Math.max(0, Math.min(working.keyframes.size() - 1, kfIdx));
		return working.keyframes.get(kfIdx);
	}

	private DialoguePose curPose() { return selKf().pose; }

	/** Pose the live preview shows: the selected key, or the sampled pose while scrubbing/playing. */
	private DialoguePose shownPose() {
		// Edits always write to curPose(), not to the sampled pose. That's why every editing
		// action clears previewAtPlayhead: it makes the viewport show the key being changed.
		return (playing || previewAtPlayhead) ? working.sample(playhead) : curPose();
	}

	// ---- build ----------------------------------------------------------------

	private void loadWorking() {
		String c = clip();
		// A saved clip (including a tweaked emotion) wins; only clips never saved fall back
		// to the static pose, the puppet's default animation, or the breathing template.
		DialogueAnimation a = DialogueAnimations.get(c);
		if (a != null && !a.keyframes.isEmpty()) {
			// This works on a copy, so the stored clip only changes when one of the save paths
			// runs.
			working = a.copy();
		} else {
			Emotion e = asEmotion(c);
			if (e != null) {
				DialoguePose p = DialoguePoses.get(e);
				// A static pose for the emotion wins over the puppet's default animation, and
				// non-emotion names with no saved keys start from breathing.
				working = p != null ? DialogueAnimation.ofPose(p) : puppet.defaultAnimation(e);
			} else working = DialogueAnimation.breathing();
		}
		kfIdx = 0;
		playhead = 0;
		playing = false;
		previewAtPlayhead = false;
		// Undo history belongs to one clip; switching clips drops it.
		undo.clear(); redo.clear();
	}

	private void pushUndo() {
		undo.push(working.copy());
		// push() adds at the head, so removeLast drops the oldest snapshot. History is capped at
		// 40 steps.
		if (undo.size() > 40) undo.removeLast();
		// Any new edit makes the redo chain invalid.
		redo.clear();
	}

	/** Reload the in-progress edit saved when the editor was last closed. */
	private void restoreDraft() {
		working = draftWorking.copy();
		int idx = clips.indexOf(draftClip); // tolerate a renamed/deleted clip
		// If the drafted clip is gone, the previous index is kept, clamped.
		clipIdx = idx >= 0 ? idx : Math.max(0, Math.min(clips.size() - 1, clipIdx));
		jointIdx = Math.max(0, Math.min(JOINTS.length - 1, draftJointIdx));
		kfIdx = Math.max(0, Math.min(working.keyframes.size() - 1, draftKfIdx));
		pendingName = draftPendingName;
		// Keep the 3D viewport exactly where you left it.
		viewYaw = draftYaw;
		viewPitch = draftPitch;
		viewZoom = draftZoom;
		playhead = 0;
		playing = false;
		previewAtPlayhead = false;
		undo.clear(); redo.clear();
		status = "§7Restored your in-progress edit.";
	}

	// Set once the screen is removed so nothing re-scales the GUI afterwards.
	private boolean closing = false;

	@Override
	public void method_25432() {
		// This is set first, so nothing below rescales the GUI during removal.
		closing = true;
		// Remember the in-progress edit so the next open picks up where you left off.
		if (working != null) {
			draftWorking = working.copy();
			// Guards clip() against an empty list.
			draftClip = clips.isEmpty() ? "" : clip();
			draftJointIdx = jointIdx;
			draftKfIdx = kfIdx;
			draftPendingName = pendingName;
			draftYaw = viewYaw;
			draftPitch = viewPitch;
			draftZoom = viewZoom;
		}
		restoreScale();
		super.method_25432();
	}

	private int sidebarX() { return field_22789 - PAD - SIDEBAR_W; }
	private int vpX0() { return PAD; }
	private int vpX1() { return sidebarX() - PAD - 2; }
	private int vpY0() { return TOP_H + 6; }
	private int vpY1() { return field_22790 - BOTTOM_H - 4; }
	private int puppetCx() { return (vpX0() + vpX1()) / 2; }
	// Anchor the figure in the upper part of the viewport.
	private int puppetCy() { return vpY0() + Math.round((vpY1() - vpY0()) * 0.40f); }
	private float puppetScale() {
		// Example: a 200 px viewport gives 52, and the base always stays within 36..70 before
		// zoom.
		float base = Math.max(36f, Math.min(70f, (vpY1() - vpY0()) * 0.26f));
		return base * viewZoom; // mouse wheel zooms the live preview
	}

	// ---- timeline strip (bottom) ----------------------------------------------

	private int trackX0() { return PAD + 72; }
	private int trackX1() { return field_22789 - PAD - 112; }
	private int trackY0() { return field_22790 - BOTTOM_H + 8; }
	private int trackY1() { return trackY0() + 16; }
	private int timeToX(float t) {
		// Duration is floored at 0.01 s, so a zero-length clip can't divide by zero. Example: a
		// 400 px track with duration 4 s places t = 1 s at trackX0 + 100.
		return trackX0() + Math.round(t / Math.max(0.01f, working.duration) * (trackX1() - trackX0()));
	}
	private float xToTime(double x) {
		// This is the inverse of timeToX, and the result isn't clamped: a click left of the track
		// gives negative time. Every caller passes it through clampTime.
		return (float) ((x - trackX0()) / (trackX1() - trackX0())) * working.duration;
	}

	@Override
	protected void method_25426() {
		// The scale must be fixed before any layout, because every coordinate helper reads the
		// current width and height.
		applyFixedScale();
		refreshClips();
		// Init runs again on every rebuild, so the working clip is only loaded on the first call.
		// The draft takes priority over the stored clip.
		if (working == null) {
			// Reopening after a close: pick up the edit you had in progress.
			if (draftWorking != null) restoreDraft();
			else loadWorking();
		}

		// ---- top bar
		method_37063(class_4185.method_46430(class_2561.method_43470("§7↶"), b -> doUndo())
				.method_46434(field_22789 - 96, 4, 16, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§7↷"), b -> doRedo())
				.method_46434(field_22789 - 78, 4, 16, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§aSave"), b -> save())
				.method_46434(field_22789 - 60, 4, 38, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§7?"), b -> showShortcuts = !showShortcuts)
				.method_46434(field_22789 - 20, 4, 14, 15).method_46431());

		nameBox = null; // every sidebar widget is rebuilt below; only Clip tab owns the name box

		// ---- sidebar: tab bar + the active tab's controls
		int sx = sidebarX() + 8;
		int sw = SIDEBAR_W - 16;
		// With SIDEBAR_W 168 the inner width is 152, so half = 73 and third = 47, each leaving 5
		// px gaps.
		int half = (sw - 5) / 2;
		int third = (sw - 10) / 3;

		// Four tabs split the sidebar so each concern has its own less-crowded page.
		int tabW = (sw - 9) / 4;
		// (152 - 9) / 4 = 35 px per tab with 3 px gaps, which fills 149 of the 152 px.
		int tabY = vpY0() + 3;
		String[] tabLabels = {"Clip", "Pose", "Time", "Emote"};
		String[] tabCodes = {"§6", "§b", "§3", "§d"};
		for (int i = 0; i < 4; i++) {
			final int ti = i;
			String lbl = (sidebarTab == i ? tabCodes[i] : "§8") + tabLabels[i];
			method_37063(class_4185.method_46430(class_2561.method_43470(lbl), b -> {
				sidebarTab = ti;
				rebuild();
			}).method_46434(sx + i * (tabW + 3), tabY, tabW, 14).method_46431());
		}
		// The 28 px gap leaves room for the accent bar (tabTop+14..16) and the caption (tabTop+19)
		// drawn in render.
		int y = tabY + 28;

		switch (sidebarTab) {
			case 1 -> buildPosePanel(sx, sw, half, third, y);
			case 2 -> buildTimingPanel(sx, sw, half, y);
			case 3 -> buildEmotePanel(sx, sw, half, y);
			default -> buildClipPanel(sx, sw, half, third, y);
		}

		// viewport quick controls (top-right of the 3D view)
		method_37063(class_4185.method_46430(class_2561.method_43470(showTrail ? "§bTrail" : "§7Trail"), b -> {
			showTrail = !showTrail;
			rebuild();
		}).method_46434(vpX1() - 50 - 46 - 46, vpY0() + 2, 44, 14).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470(showGround ? "§aGround" : "§7Ground"), b -> {
			showGround = !showGround;
			rebuild();
		}).method_46434(vpX1() - 50 - 46, vpY0() + 2, 44, 14).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§7↻ view"), b -> { viewYaw = 0f; viewPitch = 0f; viewZoom = 1f; })
				.method_46434(vpX1() - 50, vpY0() + 2, 50, 14).method_46431());

		// ---- bottom: transport + timeline
		int ty = trackY0();
		method_37063(class_4185.method_46430(class_2561.method_43470("|<"), b -> {
			playing = false; previewAtPlayhead = false; playhead = 0; selectAtTime();
		}).method_46434(PAD, ty, 18, 16).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470(playing ? "§e||" : "§a▶"), b -> togglePlay())
				.method_46434(PAD + 20, ty, 22, 16).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470(">|"), b -> {
			playing = false; previewAtPlayhead = false; playhead = working.duration; selectAtTime();
		}).method_46434(PAD + 46, ty, 18, 16).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§a+ Key"), b -> addKeyframe())
				.method_46434(field_22789 - PAD - 88, ty, 38, 16).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§cDel"), b -> deleteKeyframe())
				.method_46434(field_22789 - PAD - 48, ty, 28, 16).method_46431());
	}

	// ---- sidebar tab pages ----------------------------------------------------

	private void buildClipPanel(int sx, int sw, int half, int third, int y) {
		method_37063(class_4185.method_46430(class_2561.method_43470("‹ Prev"), b -> cycleClip(-1))
				.method_46434(sx, y, half, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Next ›"), b -> cycleClip(1))
				.method_46434(sx + half + 5, y, half, 15).method_46431());
		y += ROW_H + 3;
		nameBox = new class_342(field_22793, sx, y, sw, 15,
				class_2561.method_43470("new clip"));
		nameBox.method_1880(24);
		nameBox.method_47404(class_2561.method_43470("name…"));
		nameBox.method_1852(pendingName);
		nameBox.method_1863(s -> pendingName = s);
		method_37063(nameBox);
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("§aSave As Clip"), b -> addCurrentAsClip())
				.method_46434(sx, y, sw, 15).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("§a+ Blank"), b -> addClip())
				.method_46434(sx, y, third, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§7Breathe"), b -> loadBreathing())
				.method_46434(sx + third + 5, y, third, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§cDel"), b -> deleteClip())
				.method_46434(sx + (third + 5) * 2, y, sw - (third + 5) * 2, 15).method_46431());
	}

	private void buildPosePanel(int sx, int sw, int half, int third, int y) {
		method_37063(class_4185.method_46430(class_2561.method_43470("‹ joint"), b -> cycleJoint(-1))
				.method_46434(sx, y, half, 14).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("joint ›"), b -> cycleJoint(1))
				.method_46434(sx + half + 5, y, half, 14).method_46431());
		y += 18;
		// Joint angles are stored in radians and shown in degrees. The slider maps -180..180° to
		// 0..1, so 90° starts the slider at 0.75.
		float[] r = curPose().joint(JOINTS[jointIdx]);
		method_37063(new RotSlider(sx, y, sw, "X", 0, deg2v(Math.toDegrees(r[0]))));
		y += 18;
		method_37063(new RotSlider(sx, y, sw, "Y", 1, deg2v(Math.toDegrees(r[1]))));
		y += 18;
		method_37063(new RotSlider(sx, y, sw, "Z", 2, deg2v(Math.toDegrees(r[2]))));
		y += 18;
		// Body yaw is already in degrees, so it goes straight to the slider without conversion.
		method_37063(new RotSlider(sx, y, sw, "Yaw", -1, deg2v(curPose().bodyYaw)));
		y += 18 + 4;
		method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), b -> copyPose())
				.method_46434(sx, y, third, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Paste"), b -> pastePose())
				.method_46434(sx + third + 5, y, third, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§dReset"), b -> resetPose())
				.method_46434(sx + (third + 5) * 2, y, sw - (third + 5) * 2, 15).method_46431());
	}

	private void buildTimingPanel(int sx, int sw, int half, int y) {
		method_37063(class_4185.method_46430(class_2561.method_43470("Ease: §f" + selKf().easing().name()), b -> {
			pushUndo();
			Easing[] v = Easing.values();
			// Easing cycles through every value and wraps back to the first.
			selKf().easing = v[(selKf().easing().ordinal() + 1) % v.length].name();
			rebuild();
		}).method_46434(sx, y, sw, 15).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(
				class_2561.method_43470(working.loop ? "Loop: §aon" : "Loop: §7off"), b -> {
					working.loop = !working.loop;
					rebuild();
				}).method_46434(sx, y, sw, 15).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("§7- dur"), b -> {
			pushUndo();
			// Duration changes in 0.5 s steps and stays within 0.5..20 s.
			working.duration = Math.max(0.5f, working.duration - 0.5f);
			rebuild();
		}).method_46434(sx, y, half, 15).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§7dur +"), b -> {
			pushUndo();
			working.duration = Math.min(20f, working.duration + 0.5f);
			rebuild();
		}).method_46434(sx + half + 5, y, half, 15).method_46431());
	}

	private void buildEmotePanel(int sx, int sw, int half, int y) {
		// Scan the emote-sounds folder. "" = no sound, first.
		soundChoices = new ArrayList<>();
		soundChoices.add("");
		Path emoteSnd = CustomSoundPlayer.soundDir("emote-sounds");
		// The folder is created so the user has a place to drop files. Failures are ignored and
		// the listing still runs. The list is rebuilt on every rebuild, so new files show up
		// without reopening.
		try { Files.createDirectories(emoteSnd); } catch (Exception ignored) {}
		soundChoices.addAll(CustomSoundPlayer.listSounds(emoteSnd));

		int eh = 15;
		// Save + Test sit side by side.
		method_37063(class_4185.method_46430(class_2561.method_43470("§d★ Save Emote"), b -> saveAsEmote())
				.method_46434(sx, y, half, eh).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§b▶ Test"), b -> testInWorld())
				.method_46434(sx + half + 5, y, half, eh).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("§bImport"), b -> importClipFile())
				.method_46434(sx, y, half, eh).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§aExport"), b -> exportClipFile())
				.method_46434(sx + half + 5, y, half, eh).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("Loop: §f" + emoteOpts.loopMode().name()), b -> {
			EmoteOptions.LoopMode[] v = EmoteOptions.LoopMode.values();
			emoteOpts.loop = v[(emoteOpts.loopMode().ordinal() + 1) % v.length];
			rebuild();
		}).method_46434(sx, y, sw, eh).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("On move: " + (emoteOpts.cancelOnMove ? "§cstop" : "§aplay")), b -> {
			emoteOpts.cancelOnMove = !emoteOpts.cancelOnMove;
			rebuild();
		}).method_46434(sx, y, sw, eh).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("On hit: " + (emoteOpts.cancelOnDamage ? "§cstop" : "§aplay")), b -> {
			emoteOpts.cancelOnDamage = !emoteOpts.cancelOnDamage;
			rebuild();
		}).method_46434(sx, y, sw, eh).method_46431());
		// Sound: "" here = no sound. Cycling lists files from emote-sounds. ▶ previews it at
		// your emote-sound volume.
		y += ROW_H + 6;
		String sLbl = (emoteOpts.sound == null || emoteOpts.sound.isBlank()) ? "§8no sound" : "§f" + emoteOpts.sound;
		method_37063(class_4185.method_46430(class_2561.method_43470(sLbl), b -> cycleSound())
				.method_46434(sx, y, sw - 26, eh).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("§b▶"), b -> previewSound())
				.method_46434(sx + sw - 23, y, 23, eh).method_46431());
		y += ROW_H + 3;
		method_37063(class_4185.method_46430(
				class_2561.method_43470(emoteOpts.soundLoop ? "§dSound: loop (music)" : "§7Sound: one-shot"), b -> {
					emoteOpts.soundLoop = !emoteOpts.soundLoop;
					rebuild();
				}).method_46434(sx, y, sw, eh).method_46431());
	}

	private void rebuild() { method_37067(); method_25426(); }

	/**
	 * Adding clips.size() keeps the index non-negative when stepping back from 0. loadWorking then
	 * replaces the working clip, so unsaved edits are dropped.
	 */
	private void cycleClip(int d) { clipIdx = (clipIdx + d + clips.size()) % clips.size(); loadWorking(); rebuild(); }
	private void cycleJoint(int d) { jointIdx = (jointIdx + d + JOINTS.length) % JOINTS.length; rebuild(); }
	private void togglePlay() {
		playing = !playing;
		previewAtPlayhead = false;
		lastMs = System.currentTimeMillis();
		rebuild();
	}
	private void save() { DialogueAnimations.save(clip(), working); status = "§aSaved '" + clip() + "' -> animations.json"; }

	// Sound files offered by the Emote tab; "" = no sound.
	private List<String> soundChoices = new ArrayList<>();

	private void cycleSound() {
		// A size of 1 means only the "" no-sound entry exists.
		if (soundChoices.size() <= 1) {
			status = "§7Drop .ogg/.wav into bgplus/sounds/emote-sounds/ first.";
			return;
		}
		String cur = emoteOpts.sound == null ? "" : emoteOpts.sound;
		// A sound that's no longer on disk gives -1 here, so the next pick is index 0, which is no
		// sound.
		int i = soundChoices.indexOf(cur);
		emoteOpts.sound = soundChoices.get((i + 1) % soundChoices.size());
		rebuild();
	}

	private void cycleGroundAnchor() {
		String[] opts = {"", "feet", "hips", "auto"};
		// An unknown value counts as index 0, so the next pick is "feet".
		String cur = emoteOpts.groundAnchor == null ? "" : emoteOpts.groundAnchor;
		int i = 0;
		for (int k = 0; k < opts.length; k++) if (opts[k].equals(cur)) { i = k; break; }
		emoteOpts.groundAnchor = opts[(i + 1) % opts.length]; // "" = none
		rebuild();
	}

	/** ▶ preview - plays the selected emote sound at the configured emote volume. */
	private void previewSound() {
		if (emoteOpts.sound == null || emoteOpts.sound.isBlank()) {
			status = "§7No sound selected.";
			return;
		}
		float vol = ModConfig.get().emoteSoundVolume / 100f;
		// The config volume is a percent, so 50 gives 0.5. Zero or less falls back to full volume
		// so the preview is still audible.
		if (vol <= 0f) vol = 1.0f;
		CustomSoundPlayer
				.play(CustomSoundPlayer.soundDir("emote-sounds"), emoteOpts.sound, vol);
		status = "§7Preview: §f" + emoteOpts.sound;
	}

	private void loadBreathing() {
		pushUndo(); working = DialogueAnimation.breathing(); kfIdx = 0; rebuild();
		status = "§7Loaded breathing template.";
	}

	private void addClip() {
		String name = newName();
		if (name == null) return;
		// The working clip is replaced without an undo step, and the new clip is written before
		// it's selected.
		working = DialogueAnimation.breathing();
		DialogueAnimations.save(name, working);   // created in animations.json immediately
		finishNewClip(name);
		status = "§aCreated blank clip '" + name + "'.";
	}

	private void addCurrentAsClip() {
		String name = newName();
		if (name == null) return;
		// A copy is stored so later edits don't reach the saved clip until the next save.
		DialogueAnimations.save(name, working.copy());
		finishNewClip(name);
		status = "§aSaved current as '" + name + "'.";
	}

	// ---- Emote Builder --------------------------------------------------------

	/** Save the working animation as a fresh emote (id = typed name or the clip name). */
	private void saveAsEmote() {
		String raw = pendingName.isBlank() ? clip() : pendingName;
		String id = EmoteLibrary.sanitizeId(raw);
		// The display name is the trimmed input, or the id when the input is blank.
		String name = raw.trim().isEmpty() ? id : raw.trim();
		Emote e =
				new Emote(id, name, working.copy(), emoteOpts.copy());
		var mc = class_310.method_1551();
		// An author is set only while a player exists.
		if (mc.field_1724 != null) e.author = mc.field_1724.method_7334().getName();
		EmoteLibrary.save(e);
		status = "§dSaved emote '" + id + "' - try /bgplus emote " + id;
	}

	/** Play the working animation on your own player immediately (before saving). */
	private void testInWorld() {
		Emote e = new Emote(
				"editor_test", "Editor Test", working.copy(), emoteOpts.copy());
		class_310.method_1551().method_1507(null);   // close the editor to watch it move
		EmoteFeature.playSelf(e);
	}

	private Path importDir() {
		return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("emote-imports");
	}

	/** Dump the working animation to bgplus/emote-imports/<name>.json. */
	private void exportClipFile() {
		String raw = pendingName.isBlank() ? clip() : pendingName;
		String id = EmoteLibrary.sanitizeId(raw);
		Emote e = new Emote(
				id, raw.trim().isEmpty() ? id : raw.trim(), working.copy(), emoteOpts.copy());
		var mc = class_310.method_1551();
		if (mc.field_1724 != null) e.author = mc.field_1724.method_7334().getName();
		try {
			Path dir = importDir();
			Files.createDirectories(dir);
			// The file is named after the sanitized id, and an existing file with that name is
			// overwritten.
			Files.writeString(dir.resolve(id + ".json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(e));
			status = "§aExported -> bgplus/emote-imports/" + id + ".json";
		} catch (Exception ex) {
			// Only the exception's class name is shown to the user.
			status = "§cExport failed: " + ex.getClass().getSimpleName();
		}
	}

	/** Load an emote file from bgplus/emote-imports/<name>.json into the editor for tweaking.
	 *  A ready emote JSON loads directly; anything else is sent to the server for
	 *  conversion and loaded asynchronously when the result comes back. */
	private void importClipFile() {
		String raw = pendingName.isBlank() ? clip() : pendingName; // Clip tab's name box doubles as the filename
		String fn = raw.trim();
		if (fn.isEmpty()) { status = "§eType a file name in the Clip tab first."; return; }
		// The suffix check ignores case: "wave" becomes "wave.json", and "Wave.JSON" is kept as
		// is.
		if (!fn.toLowerCase().endsWith(".json")) fn += ".json";
		byte[] data;
		try {
			data = Files.readAllBytes(importDir().resolve(fn));
		} catch (Exception ex) {
			// Any read failure, not only a missing file, is reported this way.
			status = "§cNo file bgplus/emote-imports/" + fn;
			return;
		}
		try {
			Gson g = new Gson();
			Emote direct = g.fromJson(new String(data, StandardCharsets.UTF_8),
					Emote.class);
			// A file counts as a ready emote only if it holds a clip with at least one keyframe.
			// Parse errors and anything else go on to the server.
			if (direct != null && direct.clip != null && direct.clip.keyframes != null && !direct.clip.keyframes.isEmpty()) {
				loadImported(direct);
				return;
			}
		} catch (Exception ignored) {
			// not a ready emote - fall through to server conversion
		}
		status = "§7Converting " + fn + "...";
		// Strips the five-character ".json" suffix added above.
		String stem = fn.substring(0, fn.length() - 5);
		ModConfig cfg = ModConfig.get();
		var mc = class_310.method_1551();
		// The result handler runs through mc.execute, so screen state is only touched on the
		// client thread.
		EmoteImportClient.importAsync(cfg.mapServerUrl, cfg.communityToken, data, stem, stem,
				res -> mc.execute(() -> {
					if (res.ok()) {
						loadImported(res.emote());
					} else status = "§cImport failed: " + res.error();
				}));
	}

	private void loadImported(Emote e) {
		if (e == null || e.clip == null) { status = "§cImport had no animation."; return; }
		pushUndo();
		working = e.clip.copy();
		if (e.opts != null) {
			// emoteOpts is final, so imported options are copied field by field into the existing
			// instance.
			emoteOpts.loop = e.opts.loopMode();
			emoteOpts.cancelOnMove = e.opts.cancelOnMove;
			emoteOpts.cancelOnDamage = e.opts.cancelOnDamage;
			emoteOpts.blendOutMs = e.opts.blendOutMs;
			emoteOpts.speed = e.opts.speed;
			emoteOpts.sound = e.opts.sound == null ? "" : e.opts.sound;
			emoteOpts.soundLoop = e.opts.soundLoop;
			emoteOpts.lockFacing = e.opts.lockFacing;
			emoteOpts.groundAnchor = e.opts.groundAnchor;
		}
		// The imported name replaces the name box text so Save Emote reuses it.
		if (e.name != null && !e.name.isBlank()) pendingName = e.name;
		kfIdx = 0;
		playhead = 0; playing = false; previewAtPlayhead = false;
		// The result can arrive after the editor has closed. State is still updated, but widgets
		// are rebuilt only while this screen is current.
		if (class_310.method_1551().field_1755 == this) rebuild();
		else if (closing) { draftWorking = working.copy(); draftKfIdx = kfIdx; draftPendingName = pendingName; }
		status = "§aImported '" + e.id + "' (" + working.keyframes.size() + " keys) - tweak + Save Emote.";
	}

	private String newName() {
		// Each run of other characters becomes one underscore: "my clip!" becomes "my_clip_".
		String name = pendingName.trim().replaceAll("[^a-zA-Z0-9_]+", "_");
		if (name.isEmpty()) { status = "§eType a clip name first."; return null; }
		// Duplicates are checked against the current clip list, emotion names included.
		if (clips.contains(name)) { status = "§e'" + name + "' already exists."; return null; }
		return name;
	}

	private void finishNewClip(String name) {
		pendingName = ""; // clear the name box for the next clip
		refreshClips();
		clipIdx = clips.indexOf(name);
		kfIdx = 0;
		rebuild();
	}

	private void doUndo() {
		// No copy is needed when swapping. Every stack entry is already a private copy made by
		// pushUndo, so handing objects between the stacks shares nothing with saved clips.
		if (!undo.isEmpty()) { redo.push(working); working = undo.pop(); kfIdx = 0; previewAtPlayhead = false; rebuild(); }
	}

	private void doRedo() {
		if (!redo.isEmpty()) { undo.push(working); working = redo.pop(); kfIdx = 0; previewAtPlayhead = false; rebuild(); }
	}

	private void addKeyframe() {
		pushUndo();
		// Uses the shown pose, so adding while scrubbing captures the in-between pose at the
		// playhead. New keys are appended in list order, not time order.
		Keyframe k = new Keyframe(clampTime(playhead), shownPose().copy());
		working.keyframes.add(k);
		kfIdx = working.keyframes.indexOf(k);
		previewAtPlayhead = false;
		rebuild();
	}

	private void copyPose() {
		clipboard = curPose().copy();
		status = "§7Copied pose - select a keyframe and Paste.";
	}

	private void pastePose() {
		if (clipboard == null) { status = "§eNothing copied yet."; return; }
		pushUndo();
		selKf().pose = clipboard.copy();
		previewAtPlayhead = false;
		rebuild();
		status = "§aPasted pose onto key " + (kfIdx + 1) + ".";
	}

	private void deleteClip() {
		String c = clip();
		DialogueAnimations.remove(c);   // clears the saved clip
		// Emotion clips are never really deleted - removing the saved copy reverts them to
		// their default, so say so instead of claiming a deletion.
		status = asEmotion(c) != null ? "§7Reset '" + c + "' to default." : "§cDeleted clip '" + c + "'.";
		refreshClips();
		// The list may have shrunk, so the index is clamped again before reloading.
		clipIdx = Math.max(0, Math.min(clips.size() - 1, clipIdx));
		// For an emotion this reloads its default, since the saved copy is gone.
		loadWorking();
		rebuild();
	}

	private void deleteKeyframe() {
		// A clip always keeps at least one keyframe.
		if (working.keyframes.size() <= 1) { status = "§7Need at least one keyframe."; return; }
		pushUndo();
		working.keyframes.remove(kfIdx);
		// Selection falls back to the previous key, or stays at 0.
		kfIdx = Math.max(0, kfIdx - 1);
		previewAtPlayhead = false;
		rebuild();
	}

	private void resetPose() {
		pushUndo();
		selKf().pose = new DialoguePose();
		previewAtPlayhead = false;
		rebuild();
		status = "§dReset key " + (kfIdx + 1) + " to a neutral pose.";
	}

	// ---- transport ------------------------------------------------------------

	private void stepFrame(int dir) {   // one frame = 1/20 s
		playing = false;
		previewAtPlayhead = true;
		// One frame is 0.05 s, matching the 20 frames per second in the timeline readout. Shift
		// moves 5 frames, or 0.25 s.
		playhead = clampTime(playhead + dir * 0.05f);
	}

	private void gotoKeyframe(int dir) {
		if (working.keyframes.isEmpty()) return;
		playing = false;
		previewAtPlayhead = false;
		float cur = playhead;
		int best = -1;
		float bestGap = Float.MAX_VALUE;
		for (int i = 0; i < working.keyframes.size(); i++) {
			float gap = dir > 0 ? working.keyframes.get(i).time - cur
					: cur - working.keyframes.get(i).time;
			// The 1e-4 margin skips a key sitting exactly at the playhead, so repeated presses
			// keep moving.
			if (gap > 1e-4f && gap < bestGap) { bestGap = gap; best = i; }
		}
		// Wrapping forward picks the earliest key and wrapping backward picks the latest.
		if (best < 0) { // wrap around at either end
			for (int i = 0; i < working.keyframes.size(); i++) {
				if (best < 0 || (dir > 0 && working.keyframes.get(i).time
						< working.keyframes.get(best).time)
						|| (dir < 0 && working.keyframes.get(i).time
						> working.keyframes.get(best).time)) best = i;
			}
		}
		// This is always a valid index, because the list was checked non-empty above.
		kfIdx = best;
		playhead = working.keyframes.get(best).time;
		rebuild();
	}

	private void resetJoint() {
		pushUndo();
		float[] r = curPose().joint(JOINTS[jointIdx]);
		r[0] = 0; r[1] = 0; r[2] = 0;
		previewAtPlayhead = false;
		rebuild();
		status = "§dReset joint " + JOINTS[jointIdx] + ".";
	}

	private float clampTime(float t) { return Math.max(0f, Math.min(working.duration, t)); }

	private void selectAtTime() {
		// Picks the key nearest the playhead. On ties the lower index wins because the comparison
		// is strict.
		int best = 0;
		float bd = Float.MAX_VALUE;
		for (int i = 0; i < working.keyframes.size(); i++) {
			float d = Math.abs(working.keyframes.get(i).time - playhead);
			if (d < bd) { bd = d; best = i; }
		}
		kfIdx = best;
		previewAtPlayhead = false;
		rebuild();
	}

	// ---- helpers --------------------------------------------------------------

	private static double deg2v(double deg) { return (deg + 180.0) / 360.0; }

	/** Joint index under a screen point, or -1. */
	private int jointAt(double mx, double my) {
		DialoguePose pose = shownPose();
		int jcx = puppetCx(), joy = puppetCy();
		float jsc = puppetScale();
		int best = -1;
		// The pick radius is 13 px, the same as the hover test in render, so the highlighted joint
		// is the one a click selects.
		double bd = 13.0;
		for (int i = 0; i < JOINTS.length; i++) {
			float[] s = puppet.jointScreenPos(JOINTS[i], pose, jcx, joy, jsc, viewYaw, viewPitch);
			double d = Math.hypot(s[0] - mx, s[1] - my);
			if (d < bd) { bd = d; best = i; }
		}
		return best;
	}

	/** 1px outline box around (x0,y0)-(x1,y1). */
	private void drawBox(class_332 g, int x0, int y0, int x1, int y1, int col) {
		// Each edge is a 1 px fill, with x1/y1 treated as exclusive.
		g.method_25294(x0, y0, x1, y0 + 1, col);
		g.method_25294(x0, y1 - 1, x1, y1, col);
		g.method_25294(x0, y0, x0 + 1, y1, col);
		g.method_25294(x1 - 1, y0, x1, y1, col);
	}

	// ---- render ---------------------------------------------------------------

	/** The backdrop is drawn first by render below, so the base render draws none over the content. */
	@Override
	public void method_25420(class_332 g, int mx, int my, float delta) {}

	@Override
	public void method_25394(class_332 g, int mx, int my, float delta) {
		super.method_25420(g, mx, my, delta);
		// Opaque full-screen backdrop behind the editor.
		g.method_25294(0, 0, field_22789, field_22790, 0xFF0A0A10);

		// ---- advance playback -------------------------------------------------
		long now = System.currentTimeMillis();
		if (playing) {
			// Playback advances by wall-clock time rather than a fixed step, so speed doesn't
			// depend on frame rate. A 50 ms gap between frames adds 0.05 s. lastMs is updated
			// below even while paused, so resuming never jumps by the time spent stopped.
			playhead += (now - lastMs) / 1000f;
			// A looping clip wraps with modulo: duration 2.0 and playhead 2.03 gives 0.03. A
			// non-looping clip parks on its last frame while `playing` stays true.
			if (playhead > working.duration) playhead = working.loop ? playhead % working.duration : working.duration;
		}
		// Updated every frame, so the next delta covers only one frame.
		lastMs = now;

		// ---- top bar ----------------------------------------------------------
		g.method_25294(0, 0, field_22789, TOP_H, 0xFF101019);
		g.method_25294(0, TOP_H, field_22789, TOP_H + 1, C_LINE);
		g.method_51433(field_22793, "§6Anim Editor" + (speaker.isBlank() ? "" : " §8- §7" + speaker),
				PAD, 7, 0xFFFFFFFF, false);
		// status near the top
		if (!status.isBlank()) {
			g.method_25300(field_22793, status, field_22789 / 2, 7, 0xFFFFFFFF);
		}

		// ---- viewport ---------------------------------------------------------
		g.method_25294(vpX0(), vpY0(), vpX1(), vpY1(), 0xFF070710);
		DialoguePose shown = shownPose();
		int jcx = puppetCx(), joy = puppetCy();
		float jsc = puppetScale();
		puppet.renderWithPose(g, jcx, joy, jsc, shown, viewYaw, viewPitch, showGround);
		// The trail needs a non-trivial duration to spread its samples across.
		if (showTrail && working.duration > 0.01f) {
			renderMotionTrail(g, jcx, joy, jsc);
		}
		// Screen positions of every joint; the nearest within 13px is hovered.
		int hov = -1;
		double hbd = 13.0;
		float[][] sp = new float[JOINTS.length][];
		for (int i = 0; i < JOINTS.length; i++) {
			sp[i] = puppet.jointScreenPos(JOINTS[i], shown, jcx, joy, jsc, viewYaw, viewPitch);
			double d = Math.hypot(sp[i][0] - mx, sp[i][1] - my);
			if (d < hbd) { hbd = d; hov = i; }
		}
		// Joint handles draw after the model, lifted in z so they stay on top of it.
		g.method_51448().method_22903();
		// Handles sit at z 500, above the trail at 400, which sits above the model.
		g.method_51448().method_46416(0f, 0f, 500f);
		for (int i = 0; i < JOINTS.length; i++) {
			int x = Math.round(sp[i][0]), y = Math.round(sp[i][1]);
			if (i == jointIdx) {
				g.method_25294(x - 2, y - 2, x + 3, y + 3, C_GOLD);
				drawBox(g, x - 5, y - 5, x + 6, y + 6, C_GOLD);
			} else {
				g.method_25294(x - 2, y - 2, x + 2, y + 2, 0xCCFFFFFF);
			}
		}
		if (hov >= 0) {
			int x = Math.round(sp[hov][0]), y = Math.round(sp[hov][1]);
			drawBox(g, x - 7, y - 7, x + 8, y + 8, 0xFFFFFFFF);
		}
		g.method_51448().method_22909();
		g.method_51433(field_22793, "§7Clip §f" + clip(), vpX0() + 4, vpY0() + 4, 0xFFFFFFFF, false);
		g.method_51433(field_22793,
				"§7Joint §b" + JOINTS[jointIdx] + " §8· key " + (kfIdx + 1) + "/" + working.keyframes.size(),
				vpX0() + 4, vpY0() + 15, 0xFFFFFFFF, false);
		g.method_25300(field_22793, "§8L-drag turn · R-drag joint · scroll zoom",
				(vpX0() + vpX1()) / 2, vpY1() - 11, C_HINT);

		// ---- sidebar ----------------------------------------------------------
		g.method_25294(sidebarX(), vpY0(), field_22789 - PAD, field_22790 - BOTTOM_H - 4, C_PANEL);
		// tab strip: active tab gets a colored accent bar + caption
		int sbx = sidebarX() + 8, sbw = SIDEBAR_W - 16;
		int tabW2 = (sbw - 9) / 4, tabTop = vpY0() + 3;
		int[] tabCol = {C_GOLD, C_BLUE, C_TEAL, C_PINK};
		int ux = sbx + sidebarTab * (tabW2 + 3);
		// The bar uses the same tab width and 3 px gap as the buttons built in init, so it lines
		// up under the active tab.
		g.method_25294(ux, tabTop + 14, ux + tabW2, tabTop + 16, tabCol[sidebarTab]);
		String ctx = switch (sidebarTab) {
			case 1 -> "§7Joint · §b" + JOINTS[jointIdx];
			case 2 -> "§7Timing · §f" + String.format("%.1fs", working.duration)
					+ (working.loop ? " §8loop" : "");
			case 3 -> "§7Emote · §f" + (pendingName.isBlank() ? clip() : pendingName);
			default -> "§7Clip · §f" + clip();
		};
		g.method_51433(field_22793, ctx, sbx, tabTop + 19, C_DIM, false);

		// ---- timeline strip ---------------------------------------------------
		g.method_25294(trackX0(), trackY0(), trackX1(), trackY1(), 0xFF161B24);
		g.method_25294(trackX0(), trackY0(), trackX1(), trackY0() + 1, 0xFF2A313C);
		// seconds ticks
		for (int s = 0; s <= (int) working.duration; s++) {
			// One tick per whole second up to the floor of the duration: 2.5 s draws 0, 1 and 2.
			int tx = timeToX(s);
			g.method_25294(tx, trackY0(), tx + 1, trackY1(), 0x33FFFFFF);
			String lbl = "§8" + s + "s";
			g.method_51433(field_22793, lbl, tx - field_22793.method_1727(lbl) / 2, trackY1() + 2, 0xFF6A7280, false);
		}
		// keyframe diamonds on the track
		int ky = (trackY0() + trackY1()) / 2;
		for (int i = 0; i < working.keyframes.size(); i++) {
			int kx = timeToX(working.keyframes.get(i).time);
			boolean sel = i == kfIdx;
			drawDiamond(g, kx, ky, sel ? 4 : 3, sel ? 0xFFFFFFFF : C_GOLD, sel ? C_GOLD : 0xFF7A5A1C);
		}
		// playhead line
		int phx = timeToX(clampTime(playhead));
		// The playhead is clamped only for drawing, and the readout shows the raw value.
		g.method_25294(phx, trackY0() - 3, phx + 1, trackY1() + 3, 0xFFFF5C5C);
		// Frames are counted at 20 per second, so 1.23 s reads as f25.
		int frame = Math.round(playhead * 20f);
		String read = "§f" + String.format("%.2f", playhead) + "s §8· §7f" + frame
				+ " §8/ " + String.format("%.1f", working.duration) + "s";
		g.method_51433(field_22793, read, field_22789 - PAD - field_22793.method_1727(read), trackY0() - 10, 0xFFFFFFFF, false);

		// keyframe hover tooltip (names the key + its time under the cursor)
		if (my >= trackY0() - 7 && my <= trackY1() + 7) {
			// The tooltip reacts within 7 px of the track vertically and 7 px of a key
			// horizontally.
			int hk = -1;
			double hb = 7.0;
			for (int i = 0; i < working.keyframes.size(); i++) {
				double d = Math.abs(timeToX(working.keyframes.get(i).time) - mx);
				if (d < hb) { hb = d; hk = i; }
			}
			if (hk >= 0) {
				Keyframe k = working.keyframes.get(hk);
				String tip = "§fkey " + (hk + 1) + " §7" + String.format("%.2fs", k.time);
				int tw = field_22793.method_1727(tip) + 6;
				// The tooltip is kept on screen between PAD and the right margin.
				int tx = Math.min(field_22789 - PAD - tw, Math.max(PAD, mx - tw / 2));
				int ty2 = trackY0() - 23;
				g.method_25294(tx, ty2, tx + tw, ty2 + 12, 0xF0101019);
				drawBox(g, tx, ty2, tx + tw, ty2 + 12, C_GOLD);
				g.method_51433(field_22793, tip, tx + 3, ty2 + 2, 0xFFFFFFFF, false);
			}
		}

		String legend = "§7space§8 play  §7,.§8 keyframe  §7K§8 add  §7X§8 del  §7R§8 reset  §7[ ]§8 joint  §7?§8 all shortcuts";
		g.method_25300(field_22793, legend, field_22789 / 2, field_22790 - 11, 0xFFFFFFFF);

		// shortcut card over everything
		if (showShortcuts) renderShortcutCard(g);

		super.method_25394(g, mx, my, delta); // widgets last, on top
	}

	// ---- editing extras: viewport rotate, keyframe drag, trail ----

	private boolean showGround = true;
	private boolean showTrail = false;
	// GUI scale to restore when the editor is removed; -1 = not changed.
	private double prevGuiScale = -1;

	/** Faint 2D line of the selected joint traced across the whole clip, plus 1s ticks and
	 *  diamonds at each keyframe - shows the path the joint takes in the viewport. */
	private void renderMotionTrail(class_332 g, int jcx, int joy, float jsc) {
		// The trail draws samples+1 points at 24 per second, clamped to 24..240. For example 3 s
		// gives 72 samples, 0.5 s still gets 24, and 20 s caps at 240.
		String joint = JOINTS[jointIdx];
		// scale sample count to duration so a longer animation doesn't drop between samples
		int samples = Math.max(24, Math.min(240, Math.round(working.duration * 24f)));
		float px = 0, py = 0;
		boolean have = false;
		class_4587 pose = g.method_51448();
		pose.method_22903();
		// Lift the trail above the model.
		pose.method_46416(0f, 0f, 400f);
		for (int i = 0; i <= samples; i++) {
			float t = working.duration * i / samples;
			float[] p = puppet.jointScreenPos(joint, working.sample(t), jcx, joy, jsc, viewYaw, viewPitch);
			if (have) {
				drawLine2D(g, px, py, p[0], p[1], 1.6f, 0xE066D9FF);
			}
			px = p[0]; py = p[1]; have = true;
		}
		// 1s ticks along the trail
		for (int s = 1; s < Math.ceil(working.duration); s++) {
			// Only interior seconds get ticks: a 3 s clip marks 1 and 2, not 0 or 3.
			float[] p = puppet.jointScreenPos(joint, working.sample(s), jcx, joy, jsc, viewYaw, viewPitch);
			int x = Math.round(p[0]), y = Math.round(p[1]);
			g.method_25294(x - 1, y - 1, x + 2, y + 2, 0xFFBFC8D6);
		}
		for (Keyframe k : working.keyframes) {
			float[] p = puppet.jointScreenPos(joint, k.pose, jcx, joy, jsc, viewYaw, viewPitch);
			int x = Math.round(p[0]), y = Math.round(p[1]);
			drawDiamond(g, x, y, 3, C_GOLD, 0xFF0A0A10);
		}
		pose.method_22909();
	}

	/** A 2D line between two screen points, drawn as a rotated fill. */
	private void drawLine2D(class_332 g, float x1, float y1, float x2, float y2, float w, int color) {
		float dx = x2 - x1, dy = y2 - y1;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		// Very short segments are skipped, since their angle is meaningless.
		if (len < 0.01f) return;
		class_4587 pose = g.method_51448();
		pose.method_22903();
		pose.method_46416(x1, y1, 0f);
		pose.method_22907(class_7833.field_40718
				.rotationDegrees((float) Math.toDegrees(Math.atan2(dy, dx))));
		// Thickness is centered on the line. A width of 1.6 spans rows -1..1, so it is 2 px thick.
		g.method_25294(0, Math.round(-w / 2f), Math.round(len), Math.round(w / 2f + 0.5f), color);
		pose.method_22909();
	}

	/** A solid diamond (square turned 45deg) with a border - the keyframe marker. */
	private void drawDiamond(class_332 g, int x, int y, int r, int fill, int border) {
		class_4587 pose = g.method_51448();
		pose.method_22903();
		pose.method_46416(x, y, 0f);
		pose.method_22907(class_7833.field_40718.rotationDegrees(45f));
		// The border square is 1 px larger and drawn first, so the fill leaves only a rim showing.
		g.method_25294(-r - 1, -r - 1, r + 1, r + 1, border);
		g.method_25294(-r, -r, r, r, fill);
		pose.method_22909();
	}

	private boolean showShortcuts;

	/** Centered "?" card listing every shortcut - so the bottom legend can stay short. */
	private void renderShortcutCard(class_332 g) {
		String[] lines = {
				"§6Keyboard shortcuts", "",
				"§fSpace §7- play / pause",
				"§f← / → §7- step a frame  §8(Shift = 5)",
				"§fHome / End §7- jump to start / end",
				"§f, / . §7- previous / next keyframe",
				"§fK §7- add keyframe   §fX §7- delete",
				"§f[ / ] §7- previous / next joint",
				"§fR §7- reset selected joint",
				"§fC / V §7- copy / paste pose",
				"§f1-4 §7- switch tab (Clip/Pose/Time/Emote)",
				"§fCtrl+Z §7- undo   §fCtrl+Y §7- redo",
				"§fCtrl+S §7- save clip",
				"§fEsc §7- close (keeps your edit)", "",
				"§8click anywhere to dismiss"
		};
		// 11 px per line plus 12 px padding: 16 lines make a 188 px card.
		int w = 206, h = lines.length * 11 + 12;
		int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
		g.method_25294(x, y, x + w, y + h, 0xF2101019);
		drawBox(g, x, y, x + w, y + h, C_GOLD);
		for (int i = 0; i < lines.length; i++) {
			g.method_51433(field_22793, lines[i], x + 10, y + 8 + i * 11, 0xFFFFFFFF, false);
		}
	}

	/** Rotation slider for one axis of the selected joint (or the body yaw); the slider's
	 *  0..1 range maps to -180..180 degrees. */
	@Environment(EnvType.CLIENT)
	private class RotSlider extends class_357 {
		private final int axis; // 0=X 1=Y 2=Z, -1=body yaw
		private final String name;
		private boolean snapped; // undo snapshot taken for the current drag

		RotSlider(int x, int y, int w, String name, int axis, double v) {
			// Out-of-range starting values are clamped to 0..1.
			super(x, y, w, 15, class_2561.method_43473(), Math.max(0, Math.min(1, v)));
			this.name = name;
			this.axis = axis;
			// The label is set once at construction, because the base class isn't relied on to do
			// it.
			method_25346();
		}

		@Override
		public void method_25348(double mx, double my) {
			// The snapshot is taken before super applies the new value, so undo returns to the
			// pre-drag pose.
			ensureUndo();
			super.method_25348(mx, my);
		}

		@Override
		public void method_25349(double mx, double my, double dx, double dy) {
			ensureUndo();
			super.method_25349(mx, my, dx, dy);
		}

		@Override
		public void method_25357(double mx, double my) {
			snapped = false; // next drag gets its own undo step
			super.method_25357(mx, my);
		}

		private void ensureUndo() {
			if (!snapped) { pushUndo(); snapped = true; }
			// Turns off time preview so the edited key is what the viewport shows.
			previewAtPlayhead = false;
		}

		@Override
		protected void method_25346() {
			// Example: slider value 0.75 gives 90°.
			int deg = (int) Math.round(field_22753 * 360.0 - 180.0);
			method_25355(class_2561.method_43470("§7" + name + ": §f" + deg + "°"));
		}

		@Override
		protected void method_25344() {
			float deg = (float) (field_22753 * 360.0 - 180.0);
			// Body yaw is stored in degrees, joint axes in radians.
			if (axis < 0) curPose().bodyYaw = deg;
			else curPose().joint(JOINTS[jointIdx])[axis] = (float) Math.toRadians(deg);
		}
	}

	// Mouse: L-click on a joint selects it, L-drag on the viewport turns the view, R-drag
	// poses the joint under the cursor, the wheel zooms; on the timeline, L-click grabs a
	// keyframe for dragging or moves the playhead.

	@Override
	public boolean method_25402(double mx, double my, int button) {
		// shortcut card is modal: any click dismisses it instead of reaching widgets
		if (showShortcuts) { showShortcuts = false; return true; }
		boolean inViewport = mx >= vpX0() && mx <= vpX1() && my >= vpY0() && my <= vpY1();
		if (button == 1) { // R-click: select + start posing the joint under the cursor
			int j = jointAt(mx, my);
			if (j >= 0) {
				jointIdx = j;
				dragJoint = j;
				jointDragUndo = false;
				previewAtPlayhead = false;
				rebuild();
				return true;
			}
			// A right click that misses every joint does nothing.
			return false;
		}
		// L-click on a joint selects it instead of rotating the view
		if (button == 0 && inViewport) {
			int j = jointAt(mx, my);
			if (j >= 0) {
				jointIdx = j;
				previewAtPlayhead = false;
				rebuild();
				return true;
			}
		}
		// The hit band extends 6 px above and below the track.
		if (button == 0 && my >= trackY0() - 6 && my <= trackY1() + 6
				&& mx >= trackX0() && mx <= trackX1()) {
			// grab a keyframe diamond for dragging, else snap playhead to the click
			int hit = -1;
			// A key within 8 px of the click is grabbed; otherwise the click moves the playhead.
			double best = 8.0;
			for (int i = 0; i < working.keyframes.size(); i++) {
				double d = Math.abs(timeToX(working.keyframes.get(i).time) - mx);
				if (d < best) { best = d; hit = i; }
			}
			if (hit >= 0) {
				kfIdx = hit;
				playhead = working.keyframes.get(hit).time;
				playing = false;
				previewAtPlayhead = false;
				draggingKf = hit;
				kfDragUndo = false;
				rebuild();
			} else {
				// An empty part of the track scrubs: the playhead moves and the sampled pose is
				// previewed.
				playhead = clampTime(xToTime(mx));
				playing = false;
				previewAtPlayhead = true;
			}
			return true;
		}
		return super.method_25402(mx, my, button);
	}

	@Override
	public boolean method_25403(double mx, double my, int button, double dx, double dy) {
		if (button == 1 && dragJoint >= 0) {   // R-drag poses the selected joint
			// A whole drag makes one undo step.
			if (!jointDragUndo) { pushUndo(); jointDragUndo = true; }
			float yaw = (float) Math.toRadians(viewYaw);
			double cos = Math.cos(yaw), sin = Math.sin(yaw);
			float[] r = curPose().joint(JOINTS[dragJoint]);
			// Radians per pixel of drag: 50 px moves a joint 1 rad, about 57°.
			float sens = 0.02f;
			// screen drag -> rotation; the view yaw splits it between local X and local Z
			double hx = -dx;
			r[0] += (float) ((dy * cos + hx * sin) * sens); // local X
			r[2] += (float) ((hx * cos - dy * sin) * sens); // local Z
			return true;
		}
		// The bounds check covers the case where the key list changed during the drag.
		if (button == 0 && draggingKf >= 0 && draggingKf < working.keyframes.size()) {
			if (!kfDragUndo) { pushUndo(); kfDragUndo = true; }
			float nt = clampTime(xToTime(mx));
			// Only the time changes; the list isn't re-sorted.
			working.keyframes.get(draggingKf).time = nt; // keep kfIdx: same object moves
			playhead = nt;
			return true;
		}
		if (button == 0 && mx >= vpX0() && mx <= vpX1() && my >= vpY0() && my <= vpY1()) {
			// Yaw is unbounded, while pitch is clamped to ±85°.
			viewYaw -= (float) dx;
			viewPitch = Math.max(-85f, Math.min(85f, viewPitch + (float) dy));
			return true;
		}
		return super.method_25403(mx, my, button, dx, dy);
	}

	@Override
	public boolean method_25406(double mx, double my, int button) {
		if (draggingKf >= 0) {
			draggingKf = -1;
		}
		if (dragJoint >= 0) {
			dragJoint = -1;
			rebuild(); // refresh rotation slider readouts
		}
		return super.method_25406(mx, my, button);
	}

	@Override
	public boolean method_25401(double mx, double my, double sx, double sy) {
		if (mx >= vpX0() && mx <= vpX1() && my >= vpY0() && my <= vpY1()) {
			// Each wheel notch scales zoom by 10% (1.0 becomes 1.1), kept within 0.4..3.
			viewZoom = (float) Math.max(0.4, Math.min(3.0, viewZoom * (1.0 + sy * 0.1)));
			return true;
		}
		return super.method_25401(mx, my, sx, sy);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (showShortcuts) { showShortcuts = false; return true; }
		// Never steal keys while the name box has focus (space/K/Ctrl+S must reach it)
		if (nameBox != null && nameBox.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
			return super.method_25404(keyCode, scanCode, modifiers);
		}
		// Ctrl with C or V isn't handled here and falls through to super.
		boolean ctrl = method_25441();
		boolean shift = method_25442();
		switch (keyCode) {
			case GLFW.GLFW_KEY_SPACE -> { togglePlay(); return true; }                    // space
			case GLFW.GLFW_KEY_LEFT -> { stepFrame(shift ? -5 : -1); return true; }     // left arrow
			case GLFW.GLFW_KEY_RIGHT -> { stepFrame(shift ? 5 : 1); return true; }       // right arrow
			case GLFW.GLFW_KEY_HOME -> { playing = false; previewAtPlayhead = false; playhead = 0; selectAtTime(); return true; }
			case GLFW.GLFW_KEY_END -> { playing = false; previewAtPlayhead = false; playhead = working.duration; selectAtTime(); return true; }
			case GLFW.GLFW_KEY_COMMA -> { gotoKeyframe(-1); return true; }   // ,
			case GLFW.GLFW_KEY_PERIOD -> { gotoKeyframe(1); return true; }    // .
			case GLFW.GLFW_KEY_K -> { addKeyframe(); return true; }
			case GLFW.GLFW_KEY_X -> { deleteKeyframe(); return true; }
			case GLFW.GLFW_KEY_R -> { resetJoint(); return true; }
			case GLFW.GLFW_KEY_LEFT_BRACKET -> { cycleJoint(-1); return true; } // [
			case GLFW.GLFW_KEY_RIGHT_BRACKET -> { cycleJoint(1); return true; }  // ]
			case GLFW.GLFW_KEY_S -> { if (ctrl) { save(); return true; } }   // ctrl+S
			case GLFW.GLFW_KEY_Z -> { if (ctrl) { if (shift) doRedo(); else doUndo(); return true; } } // ctrl+z/ctrl+shift+z
			case GLFW.GLFW_KEY_Y -> { if (ctrl) { doRedo(); return true; } } // ctrl+y
			case GLFW.GLFW_KEY_C -> { if (!ctrl) { copyPose(); return true; } } // c
			case GLFW.GLFW_KEY_V -> { if (!ctrl) { pastePose(); return true; } } // v
			case GLFW.GLFW_KEY_1 -> { sidebarTab = 0; rebuild(); return true; } // 1 Clip
			case GLFW.GLFW_KEY_2 -> { sidebarTab = 1; rebuild(); return true; } // 2 Pose
			case GLFW.GLFW_KEY_3 -> { sidebarTab = 2; rebuild(); return true; } // 3 Timing
			case GLFW.GLFW_KEY_4 -> { sidebarTab = 3; rebuild(); return true; } // 4 Emote
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	// Esc closes the editor; the in-progress edit is kept as a draft.
	@Override
	public boolean method_25421() {
		// Returning true lets Escape close the screen, and the draft is kept when it closes.
		return true;
	}

}
