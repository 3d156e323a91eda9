/*
 * Builds a full-screen menu of six clickable tiles, laid out in a centered three-column grid each
 * time method_25426 runs, with a Back button below. Four tiles hand a new screen built from this
 * one to method_1507, and two open web pages under the configured map server URL. Drawing is
 * split: method_25420 paints the backdrop and tile chrome, and method_25394 adds the heading,
 * icons, labels and a status line. method_25402 runs the action of a clicked tile. The tile
 * rectangles and gridBottom set during layout are the state all of these read.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.config.ModMenuIntegration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The Blockgame+ Terminal: a standalone screen showing a grid of tiles that
 * open Social, Goblins, Bulletins, the web leaderboard and live map, and the
 * settings screen.
 */
@Environment(EnvType.CLIENT)
public class BgplusTerminalScreen extends class_437 {

	/**
	 * Screen handed to method_1507 by method_25419.
	 */
	private final class_437 parent;
	/**
	 * Rebuilt on each layout pass; list order sets each tile's grid position.
	 */
	private final List<Tile> tiles = new ArrayList<>();

	/**
	 * One grid cell: x, y, w and h stay zero until method_25426 places it, while the icon, labels
	 * and action are fixed at creation.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Tile {
		int x, y, w, h;
		final class_1799 icon;
		final String title, sub;
		final Runnable action;

		Tile(class_1799 icon, String title, String sub, Runnable action) {
			this.icon = icon;
			this.title = title;
			this.sub = sub;
			this.action = action;
		}
	}

	public BgplusTerminalScreen(class_437 parent) {
		super(class_2561.method_43470("Blockgame+ Terminal"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// Cleared first so a repeated layout pass does not append a second set of six tiles.
		this.tiles.clear();
		class_310 mc = this.field_22787;
		// Read once here, so a changed URL only reaches the web tiles on the next layout pass.
		String base = ModConfig.get().mapServerUrl;
		tiles.add(new Tile(new class_1799(class_1802.field_8575), "Social", "Friends, DMs, Forums",
				() -> mc.method_1507(new SocialScreen(this, SocialScreen.Tab.FRIENDS))));
		tiles.add(new Tile(new class_1799(class_1802.field_8687), "Goblins", "Idle hoard",
				() -> mc.method_1507(new GoblinFactoryScreen(this))));
		tiles.add(new Tile(new class_1799(class_1802.field_8407), "Bulletins", "Server board",
				() -> mc.method_1507(new SocialScreen(this, SocialScreen.Tab.BULLETINS))));
		tiles.add(new Tile(new class_1799(class_1802.field_8695), "Leaderboards", "Coins, Goblins",
				() -> openWeb(base + "/leaderboard")));
		tiles.add(new Tile(new class_1799(class_1802.field_8204), "Live Map", "World tiles",
				() -> openWeb(base + "/map")));
		tiles.add(new Tile(new class_1799(class_1802.field_8857), "Settings", "All of Blockgame+",
				() -> mc.method_1507(ModMenuIntegration.buildScreen(this))));

		// 3-column centered grid.
		int cols = 3, tw = 172, th = 72, gx = 16, gy = 16;
		// Fixed at two rows, which fits six tiles in three columns; a seventh tile would sit below
		// gridBottom.
		int rows = 2;
		int gridW = cols * tw + (cols - 1) * gx;
		// With width 854 the grid is 3*172+2*16 = 548 wide, so startX = (854-548)/2 = 153.
		int startX = (this.field_22789 - gridW) / 2;
		// With height 480 this gives 240 - (2*72+16)/2 = 160; the floor of 78 keeps the grid below
		// the heading and divider on short windows.
		int startY = Math.max(78, this.field_22790 / 2 - (rows * th + gy) / 2);
		for (int i = 0; i < tiles.size(); i++) {
			Tile t = tiles.get(i);
			// Tile 4 is column 1, row 1, so with startX 153 and startY 160 it lands at x 341, y
			// 248.
			t.x = startX + (i % cols) * (tw + gx);
			t.y = startY + (i / cols) * (th + gy);
			t.w = tw;
			t.h = th;
		}
		// Bottom of the second row, 160+160 = 320 in the example; the status line and Back button
		// are placed from it.
		this.gridBottom = startY + rows * th + gy;
		// Back sits 30 below the grid, at 350 in the example, but never lower than 28 above the
		// window bottom.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> this.method_25419())
				.method_46433(this.field_22789 / 2 - 60, Math.min(this.field_22790 - 28, gridBottom + 30))
				.method_46437(120, 20).method_46431());
	}

	private int gridBottom = 0;

	/**
	 * Any failure, including a malformed configured URL, is caught and ignored, so the click does
	 * nothing.
	 */
	private void openWeb(String url) {
		try {
			class_156.method_668().method_673(new URI(url));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
		// Full-screen dark gradient with a divider under the heading.
		g.method_25296(0, 0, this.field_22789, this.field_22790, 0xFF0E1418, 0xFF0A0D10);
		// 560 wide on wide windows, shrinking to leave 40 on each side, e.g. 320 at width 400.
		int dividerW = Math.min(560, this.field_22789 - 80);
		g.method_25294(this.field_22789 / 2 - dividerW / 2, 58, this.field_22789 / 2 + dividerW / 2, 59, 0xFF233039);

		for (Tile t : tiles) {
			// Edges are inclusive; the same test appears in method_25394 and method_25402, so all
			// three must change together.
			boolean hov = mouseX >= t.x && mouseX <= t.x + t.w && mouseY >= t.y && mouseY <= t.y + t.h;
			// tile chrome, brighter on hover
			int bg = hov ? 0xFF263440 : 0xFF1B232B;
			int border = hov ? 0xFF45C77E : 0xFF3C4955;
			// Translucent shadow offset 3 right and 4 down, drawn before the fill so the tile
			// covers most of it.
			g.method_25294(t.x + 3, t.y + 4, t.x + t.w + 3, t.y + t.h + 4, 0x55000000);
			g.method_25294(t.x, t.y, t.x + t.w, t.y + t.h, bg);
			// top edge highlight
			g.method_25294(t.x + 1, t.y + 1, t.x + t.w - 1, t.y + 2, hov ? 0xFF3A4A56 : 0xFF2A343D);
			// 1px border, heavy on the left like a category stripe
			g.method_25294(t.x, t.y, t.x + t.w, t.y + 1, border);
			g.method_25294(t.x, t.y + t.h - 1, t.x + t.w, t.y + t.h, border);
			g.method_25294(t.x, t.y, t.x + 1, t.y + t.h, border);
			g.method_25294(t.x + t.w - 1, t.y, t.x + t.w, t.y + t.h, border);
			// Drawn last so this 3-wide stripe covers the 1-wide left border.
			g.method_25294(t.x, t.y, t.x + 3, t.y + t.h, hov ? 0xFF45C77E : 0xFF2F3A44);
		}
	}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
		// Called first so the background the base class draws stays below the heading and tiles.
		super.method_25394(g, mouseX, mouseY, delta);
		// Heading.
		g.method_25300(this.field_22793, "§a§lBlockgame+ §r§f§lTerminal", this.field_22789 / 2, 26,
				0xFFFFFFFF);
		g.method_25300(this.field_22793, "§7Stay connected while the game server's down",
				this.field_22789 / 2, 41, 0xFFAAAAAA);

		for (Tile t : tiles) {
			boolean hov = mouseX >= t.x && mouseX <= t.x + t.w && mouseY >= t.y && mouseY <= t.y + t.h;
			// The icon's top sits 8 above the tile's middle, the title 9 above it and the subtitle
			// 3 below it.
			g.method_51427(t.icon, t.x + 16, t.y + t.h / 2 - 8);
			g.method_25303(this.field_22793, (hov ? "§a§l" : "§f§l") + t.title, t.x + 42, t.y + t.h / 2 - 9,
					0xFFFFFFFF);
			g.method_25303(this.field_22793, "§7" + t.sub, t.x + 42, t.y + t.h / 2 + 3, 0xFFA8B0B8);
		}

		// Connection hint, bottom-centered.
		String token = ModConfig.get().communityToken;
		// A null or blank token selects the setup prompt.
		String status = (token == null || token.isBlank())
				? "§7\u25CF Set up Community in Settings to connect"
				: "§a\u25CF §7Connected to terminal-hub.example";
		// Placed 12 below gridBottom, between the grid and Back.
		g.method_25300(this.field_22793, status, this.field_22789 / 2, gridBottom + 12, 0xFFFFFFFF);
	}

	@Override
	public boolean method_25402(double mx, double my, int button) {
		// Widgets such as Back get the click first.
		if (super.method_25402(mx, my, button)) {
			return true;
		}
		// Only button 0 triggers tiles; the first rectangle holding the point runs, and the
		// 16-pixel gaps keep rectangles from overlapping.
		if (button == 0) {
			for (Tile t : tiles) {
				if (mx >= t.x && mx <= t.x + t.w && my >= t.y && my <= t.y + t.h) {
					t.action.run();
					return true;
				}
			}
		}
		// Misses and other buttons report the click as unhandled.
		return false;
	}

	@Override
	public void method_25419() {
		// Without field_22787 nothing happens and this screen stays.
		if (this.field_22787 != null) {
			this.field_22787.method_1507(parent);
		}
	}
}
