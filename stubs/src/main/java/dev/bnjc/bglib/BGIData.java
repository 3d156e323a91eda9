// Stand-in for bglib's BGIData: the BGI attributes of one item, read by name with the value kind asked for.
package dev.bnjc.bglib;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class BGIData {
    private final Map<String, Object> attributes;

    BGIData(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Optional<Object> getAttribute(String key) {
        return Optional.ofNullable(attributes.get(key));
    }

    public Optional<String> getString(String key) {
        return getAttribute(key).filter(String.class::isInstance).map(String.class::cast);
    }

    public Optional<String> getString(BGIField field) {
        return getString(field.name());
    }

    public Optional<Integer> getInt(String key) {
        return getAttribute(key).filter(v -> v instanceof Integer || v instanceof Long).map(v -> ((Number) v).intValue());
    }

    public Optional<Double> getDouble(String key) {
        return getAttribute(key).filter(Number.class::isInstance).map(v -> ((Number) v).doubleValue());
    }

    public Optional<Boolean> getBoolean(String key) {
        return getAttribute(key).filter(Boolean.class::isInstance).map(Boolean.class::cast);
    }

    public Optional<String[]> getStringArray(BGIField field) {
        return getStringArray(field.name());
    }

    public Optional<String[]> getStringArray(String key) {
        return getAttribute(key).filter(List.class::isInstance)
                .map(v -> ((List<?>) v).stream().map(String::valueOf).toArray(String[]::new));
    }

    public Optional<Integer> getInt(BGIField field) {
        return getInt(field.name());
    }

    public Optional<Double> getDouble(BGIField field) {
        return getDouble(field.name());
    }

    /** A stream field's decoded object (history, gem sockets, abilities), when present. */
    public Optional<Object> getStream(BGIField field) {
        return getAttribute(field.name()).filter(v -> v instanceof dev.bnjc.bglib.stream.object.HistoryStreamObject
                || v instanceof dev.bnjc.bglib.stream.object.GemSocketStreamObject
                || v instanceof dev.bnjc.bglib.stream.object.AbilityStreamObject);
    }
}
