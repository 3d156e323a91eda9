/*
 * Shows the current player's rune-shop buy orders, fetched from the community server. init adds
 * Refresh and Back buttons and starts a fetch only when no orders are held and none is pending, so
 * re-running init, for example on resize, does not refetch. The fetch callback moves onto the
 * client thread before storing the result. render then shows one of four states: no orders held
 * yet, no shop, no orders, or the order list with a count of reserved ones. Closing returns to the
 * screen that opened this one.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The rune-shop owner's buy orders on the community server: who ordered what and how many, and
 * each order's status ("reserved" orders wait for the owner). Opened by {@code /bgplus shop orders}.
 */
@Environment(EnvType.CLIENT)
public class ShopOrdersScreen extends class_437 {
    /**
     * TOP is the first row below the title and the buttons.
     */
    private static final int MARGIN = 12, ROW_H = 14, TOP = 36;

    private final class_437 parent;
    /**
     * Null until the first answer arrives.
     */
    private CommunityClient.ShopOrders orders;
    /**
     * True from the start of a fetch until its answer is applied.
     */
    private boolean loading;

    public ShopOrdersScreen(class_437 parent) {
        super(class_2561.method_43470("Rune Shop Orders"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Refresh ends at width−78, leaving a 6-pixel gap before Back.
        method_37063(new FlatButton(this.field_22789 - MARGIN - 130, 8, 64, 16, class_2561.method_43470("Refresh"), b -> load()));
        method_37063(new FlatButton(this.field_22789 - MARGIN - 60, 8, 60, 16, class_2561.method_43470("Back"), b -> method_25419()));
        if (orders == null && !loading) load();
    }

    private void load() {
        ModConfig c = ModConfig.get();
        // Set before the request so that an init while waiting does not start a second one.
        loading = true;
        class_310 mc = class_310.method_1551();
        // Only answers on success: a failed read leaves the list as it was.
        CommunityClient.fetchShopOrders(c.communityEndpointUrl, c.communityToken, so -> mc.execute(() -> {
            // execute runs this on the client thread, where render reads these fields.
            loading = false;
            orders = so;
        }));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        g.method_51433(this.field_22793, "Rune Shop - buy orders", MARGIN, 12, 0xFFFFD24D, true);
        int y = TOP;
        if (orders == null) {
            g.method_51433(this.field_22793, loading ? "Loading…" : "Couldn't load your orders.", MARGIN, y, 0xFF808080, false);
        } else if (!orders.hasShop()) {
            g.method_51433(this.field_22793, "You have no rune shop on the community server yet.", MARGIN, y, 0xFF808080, false);
        } else if (orders.orders().isEmpty()) {
            g.method_51433(this.field_22793, "No buy orders.", MARGIN, y, 0xFF808080, false);
        } else {
            // Counts reserved orders; for example, three orders with one reserved shows "1
            // waiting".
            long waiting = orders.orders().stream().filter(o -> "reserved".equals(o.status())).count();
            g.method_51433(this.field_22793, waiting + " waiting", MARGIN, y, 0xFFFFE08A, false);
            y += ROW_H + 4;
            for (CommunityClient.ShopOrder o : orders.orders()) {
                // There is no scrolling: orders past the bottom margin are not drawn.
                if (y > this.field_22790 - MARGIN) break;
                boolean open = "reserved".equals(o.status());
                // The § codes switch colour within the line. Reserved rows are white and all
                // others grey.
                g.method_51433(this.field_22793, o.amount() + "× " + o.item() + "  §7for §f" + o.buyer() + "  §7[" + o.status() + "]",
                        MARGIN, y, open ? 0xFFFFFFFF : 0xFF909090, false);
                y += ROW_H;
            }
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Goes back to the screen that opened this one.
        this.field_22787.method_1507(parent);
    }
}
