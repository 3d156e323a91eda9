// Stand-in for bglib's AbilityStreamObject: an item's abilities and their modifiers.
package dev.bnjc.bglib.stream.object;

import java.util.List;

public final class AbilityStreamObject {
    /** One modifier of an ability, e.g. cooldown = 8. */
    public record Modifier(String name, double value) {}

    /** One ability with how it is cast and its modifiers. */
    public record Ability(String id, String castMode, List<Modifier> modifiers) {}

    private final List<Ability> abilities;

    public AbilityStreamObject(List<Ability> abilities) {
        this.abilities = abilities == null ? List.of() : List.copyOf(abilities);
    }

    public boolean hasAbilities() { return !abilities.isEmpty(); }

    public List<Ability> getAbilities() { return abilities; }
}
