// Stand-in for bglib's BGIParser: reads the BGI attributes kept under "bgi" in a stack's custom data.
package dev.bnjc.bglib;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class BGIParser {
    private BGIParser() {}

    public static BGIParseResult<BGIData> parse(class_1799 stack) {
        if (stack == null || stack.method_7960()) return new BGIParseResult.BGIParseFailure<>("empty stack");
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        if (custom == null) return new BGIParseResult.BGIParseFailure<>("no custom data");
        Object bgi = custom.method_57461().get("bgi");
        if (bgi == null) return new BGIParseResult.BGIParseFailure<>("no bgi tag");
        if (!(bgi instanceof class_2487 attributes)) return new BGIParseResult.BGIParseFailure<>("bgi tag is not a compound");
        return new BGIParseResult.BGIParseSuccess<>(new BGIData(attributes.asMap()));
    }
}
