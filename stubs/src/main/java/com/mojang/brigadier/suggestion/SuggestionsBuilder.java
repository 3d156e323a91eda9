// Stand-in for Brigadier's SuggestionsBuilder: gathers completions for the typed remainder.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() { return remaining; }

    public String getRemainingLowerCase() { return remaining.toLowerCase(java.util.Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        // Adds every text, even one equal to the remaining input, which Brigadier skips.
        result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
