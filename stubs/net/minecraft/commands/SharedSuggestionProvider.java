// Stand-in for Minecraft's SharedSuggestionProvider: what command suggestions can list.
package net.minecraft.commands;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    Set<ResourceKey<Level>> levels();

    boolean hasPermission(int level);

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    /** True when input starts the candidate or one of its words (after '_', ':', '/' or '.'). */
    static boolean matchesSubStr(String input, String candidate) {
        // Also breaks words at ':', '/' and '.', where Minecraft breaks only at '_': typing "ston"
        // matches "minecraft:stone" here but not in Minecraft.
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            int next = -1;
            for (char sep : new char[] {'_', ':', '/', '.'}) {
                int at = candidate.indexOf(sep, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }
}
