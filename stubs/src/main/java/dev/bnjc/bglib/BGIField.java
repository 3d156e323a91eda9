// Stand-in for bglib's BGIField: the BGI attributes the mod names, each with its value kind.
package dev.bnjc.bglib;

public enum BGIField {
    ITEM_ID(BGIType.STRING),
    REVISION_ID(BGIType.INTEGER),
    CORRUPTION(BGIType.INTEGER),
    ADDS_CORRUPTION(BGIType.INTEGER),
    TIER(BGIType.STRING),
    RARITY(BGIType.STRING),
    GEM_COLOR(BGIType.STRING),
    SET(BGIType.STRING),
    NAME_PRE(BGIType.STRING_ARRAY),
    NAME_SUF(BGIType.STRING_ARRAY),
    ABILITY(BGIType.STREAM),
    GEM_SOCKETS(BGIType.STREAM);

    public final BGIType type;

    BGIField(BGIType type) {
        this.type = type;
    }
}
