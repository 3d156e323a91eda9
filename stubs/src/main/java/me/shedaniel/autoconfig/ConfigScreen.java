// Stand-in for the settings screen Cloth Config's AutoConfig generates: one page a category, a row a field, the rows in view above the bottom bar (the mouse wheel scrolls); clicking a row toggles a switch or cycles a choice, a text or number field takes typed input; Save writes the file.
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
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class ConfigScreen<T extends ConfigData> extends class_437 {
    private static final int ROW_H = 20;

    private final ConfigHolder<T> holder;
    private final class_437 parent;
    private final Map<String, List<Field>> categories = new LinkedHashMap<>();
    private String category;
    private final List<class_4185> tabs = new ArrayList<>();
    /** The page's rows: a label, or a label and its text field; the rows in view are on the screen. */
    private final List<List<class_339>> rows = new ArrayList<>();
    private int scroll;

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
        tabs.clear();
        int x = 4;
        for (String c : categories.keySet()) {
            int w = field_22793.method_1727(c) + 8;
            tabs.add(method_37063(new Row(x, 4, w, 16, class_2561.method_43470(c), b -> page(c))));
            x += w + 2;
        }
        method_37063(new Row(4, field_22790 - 42, 60, 16, class_2561.method_43470("Save"), b -> {
            holder.save();
            field_22787.method_1507(parent);
        }));
        method_37063(new Row(68, field_22790 - 42, 60, 16, class_2561.method_43470("Cancel"), b -> method_25419()));
        page(category);
    }

    /** Shows a category's rows from the top; the screen keeps its other widgets, the tabs are relabelled. */
    private void page(String c) {
        category = c;
        int i = 0;
        for (String name : categories.keySet()) tabs.get(i++).method_25355(class_2561.method_43470((name.equals(c) ? "> " : "") + name));
        for (List<class_339> row : rows) buttons().removeAll(row);
        rows.clear();
        for (Field f : categories.getOrDefault(category, List.of())) {
            if (f.getType() == String.class || (f.getType().isPrimitive() && f.getType() != boolean.class)) {
                class_342 field = new class_342(field_22793, 200, 0, 200, 16, class_2561.method_43470(f.getName()));
                field.method_1880(1024);
                field.method_1852(String.valueOf(get(f)));
                field.method_1863(text -> set(f, text));
                rows.add(List.of(new Row(4, 0, 192, 16, class_2561.method_43470(f.getName() + ":"), b -> method_25395(field)), field));
            } else {
                rows.add(List.of(new Row(4, 0, 396, 16, class_2561.method_43470(f.getName() + ": " + get(f)), b -> {
                    toggle(f);
                    b.method_25355(class_2561.method_43470(f.getName() + ": " + get(f)));
                })));
            }
        }
        scroll = 0;
        layout();
    }

    /** How many rows fit between the tabs and Save and Cancel, which sit above the bottom bar that other buttons are added to. */
    private int fit() {
        return (field_22790 - 26 - 46) / ROW_H;
    }

    /** Puts the rows in view on the screen, from row {@code scroll} on. */
    private void layout() {
        for (int i = 0; i < rows.size(); i++) {
            buttons().removeAll(rows.get(i));
            if (i < scroll || i >= scroll + fit()) continue;
            for (class_339 w : rows.get(i)) {
                w.method_48229(w.method_46426(), 26 + (i - scroll) * ROW_H);
                method_37063(w);
            }
        }
    }

    /** The mouse wheel scrolls the page a row a notch. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        scroll = Math.max(0, Math.min(rows.size() - fit(), scroll - (int) vertical));
        layout();
        return true;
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
                    : t == int.class ? (Object) Integer.valueOf(text.trim())
                    : t == long.class ? (Object) Long.valueOf(text.trim())
                    : t == float.class ? (Object) Float.valueOf(text.trim())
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
        Row(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 action) {
            super(x, y, w, h, label, action, class_4185.field_40754);
        }
    }
}
