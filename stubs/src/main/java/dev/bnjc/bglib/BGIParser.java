// Stand-in for bglib's BGIParser: reads the BGI attributes kept under "bgi" in a stack's custom data.
package dev.bnjc.bglib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2479;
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
        if (bgi instanceof class_2479 bytes) return decode(bytes.method_10521());
        if (!(bgi instanceof class_2487 attributes)) return new BGIParseResult.BGIParseFailure<>("bgi tag is not a compound");
        return new BGIParseResult.BGIParseSuccess<>(new BGIData(attributes.asMap()));
    }

    /**
     * The raw-bytes form of "bgi", as the server sends it. The stand-in's encoding is a UTF-8 JSON
     * object of the attributes (strings, numbers, booleans, string lists); stream fields are only
     * carried by the compound form.
     */
    private static BGIParseResult<BGIData> decode(byte[] raw) {
        try {
            JsonObject o = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonArray()) {
                    List<String> list = new ArrayList<>();
                    for (JsonElement x : v.getAsJsonArray()) list.add(x.getAsString());
                    attributes.put(e.getKey(), list);
                } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    double d = v.getAsDouble();
                    attributes.put(e.getKey(), d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : (Object) d);
                } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                    attributes.put(e.getKey(), v.getAsBoolean());
                } else if (v.isJsonPrimitive()) {
                    attributes.put(e.getKey(), v.getAsString());
                }
            }
            return new BGIParseResult.BGIParseSuccess<>(new BGIData(attributes));
        } catch (RuntimeException e) {
            return new BGIParseResult.BGIParseFailure<>("bgi bytes are not readable: " + e.getMessage());
        }
    }
}
