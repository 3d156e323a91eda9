// Stand-in for the settings screen Cloth Config's AutoConfig generates: one page a category, a row a field; clicking a row toggles a switch or cycles a choice, a text or number field takes typed input; Save writes the file.
package me.shedaniel.autoconfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class ConfigScreen<T extends ConfigData> extends class_437 {
    private static final int ROW_H = 20;

    private final ConfigHolder<T> holder;
    private final class_437 parent;
    private final Map<String, List<Field>> categories = new LinkedHashMap<>();
    private String category;

    ConfigScreen(ConfigHolder<T> holder, Class<T> configClass, class_437 parent) {
        super(class_2561.method_43470(configClass.getAnnotation(Config.class).name() + " settings"));
        this.holder = holder;
        this.parent = parent;
        for (Field f : configClass.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(ConfigEntry.Gui.Excluded.class)) continue;
            if (!editable(f.getType())) continue;
            ConfigEntry.Category c = f.getAnnotation(ConfigEntry.Category.class);
            categories.computeIfAbsent(c == null ? "default" : c.value(), k -> new ArrayList<>()).add(f);
        }
        category = categories.keySet().stream().findFirst().orElse("default");
    }

    /** The category whose fields are on show. */
    public String category() {
        return category;
    }

    private static boolean editable(Class<?> t) {
        return t == boolean.class || t == int.class || t == long.class || t == float.class || t == double.class
                || t == String.class || t.isEnum();
    }

    @Override
    protected void method_25426() {
        int x = 4;
        for (String c : categories.keySet()) {
            int w = field_22793.method_1727(c) + 8;
            method_37063(new Row(x, 4, w, 16, class_2561.method_43470((c.equals(category) ? "> " : "") + c), () -> {
                category = c;
                method_41843();
            }));
            x += w + 2;
        }
        int y = 26;
        for (Field f : categories.getOrDefault(category, List.of())) {
            if (f.getType() == String.class || (f.getType().isPrimitive() && f.getType() != boolean.class)) {
                class_342 field = new class_342(field_22793, 200, y, 200, 16, class_2561.method_43470(f.getName()));
                field.method_1880(1024);
                field.method_1852(String.valueOf(get(f)));
                field.method_1863(text -> set(f, text));
                method_37063(new Row(4, y, 192, 16, class_2561.method_43470(f.getName() + ":"), () -> field.method_25365(true)));
                method_37063(field);
            } else {
                method_37063(new Row(4, y, 396, 16, class_2561.method_43470(f.getName() + ": " + get(f)), () -> {
                    toggle(f);
                    method_41843();
                }));
            }
            y += ROW_H;
        }
        method_37063(new Row(4, field_22790 - 20, 60, 16, class_2561.method_43470("Save"), () -> {
            holder.save();
            field_22787.method_1507(parent);
        }));
        method_37063(new Row(68, field_22790 - 20, 60, 16, class_2561.method_43470("Cancel"), this::method_25419));
    }

    @Override
    public void method_25419() {
        holder.load();
        field_22787.method_1507(parent);
    }

    private Object get(Field f) {
        try {
            return f.get(holder.getConfig());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void toggle(Field f) {
        try {
            Object v = f.get(holder.getConfig());
            if (v instanceof Boolean b) f.set(holder.getConfig(), !b);
            else if (v instanceof Enum<?> e) {
                Object[] all = f.getType().getEnumConstants();
                f.set(holder.getConfig(), all[(e.ordinal() + 1) % all.length]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a typed value; text that does not parse as the field's number type leaves it unchanged. */
    private void set(Field f, String text) {
        try {
            Class<?> t = f.getType();
            Object v = t == String.class ? text
                    : t == int.class ? Integer.valueOf(text.trim())
                    : t == long.class ? Long.valueOf(text.trim())
                    : t == float.class ? Float.valueOf(text.trim())
                    : Double.valueOf(text.trim());
            ConfigEntry.BoundedDiscrete b = f.getAnnotation(ConfigEntry.BoundedDiscrete.class);
            if (b != null && v instanceof Number n && (n.longValue() < b.min() || n.longValue() > b.max())) return;
            f.set(holder.getConfig(), v);
        } catch (NumberFormatException ignored) {
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Row extends class_4185 {
        Row(int x, int y, int w, int h, class_2561 label, Runnable action) {
            super(x, y, w, h, label, b -> action.run(), class_4185.field_40754);
        }
    }
}
