// Stand-in for Brigadier's Suggestions: completions offered for a partial input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
}
