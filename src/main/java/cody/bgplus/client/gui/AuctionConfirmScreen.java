package cody.bgplus.client.gui;

import cody.bgplus.client.features.AuctionFeature;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Asks before buying an Auction House listing: the item, its price, seller and time left.
 * Confirm clicks the listing's slot in the server's window; Cancel (or Escape) goes back to the
 * browser, which still holds the window open.
 */
@Environment(EnvType.CLIENT)
public class AuctionConfirmScreen extends class_437 {
    private final AuctionFeature.Listing listing;
    private final AuctionScreen parent;

    public AuctionConfirmScreen(AuctionFeature.Listing listing, AuctionScreen parent) {
        super(class_2561.method_43470("Confirm Purchase"));
        this.listing = listing;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2, y = this.field_22790 / 2 + 24;
        method_37063(new FlatButton(cx - 84, y, 80, 18, class_2561.method_43470("Confirm"), b -> {
            AuctionFeature.click(listing.slot());
            back();
        }));
        method_37063(new FlatButton(cx + 4, y, 80, 18, class_2561.method_43470("Cancel"), b -> back()));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        int cx = this.field_22789 / 2, y = this.field_22790 / 2 - 40;
        g.method_51433(this.field_22793, "Buy this listing?", cx - 84, y, 0xFFFFD24D, true);
        g.method_51427(listing.stack(), cx - 84, y + 14);
        String name = listing.name() + (listing.count() > 1 ? " ×" + listing.count() : "");
        g.method_51433(this.field_22793, name, cx - 64, y + 14, 0xFFEEF0F4, false);
        g.method_51433(this.field_22793, String.format(Locale.ROOT, "%,d Coins", listing.price()), cx - 64, y + 24, 0xFFCBB36A, false);
        if (!listing.seller().isEmpty()) g.method_51433(this.field_22793, "Seller: " + listing.seller(), cx - 84, y + 40, 0xFF9AA0AC, false);
        if (!listing.timeLeft().isEmpty()) g.method_51433(this.field_22793, "Expires: " + listing.timeLeft(), cx - 84, y + 50, 0xFF9AA0AC, false);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Escape cancels: back to the browser, not out of the Auction House. */
    @Override
    public void method_25419() {
        back();
    }

    private void back() {
        this.field_22787.method_1507(parent);
    }
}
