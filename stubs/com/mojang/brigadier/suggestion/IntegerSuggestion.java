// Working replacement for Brigadier's IntegerSuggestion: a number suggestion, sorted numerically among numbers.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class IntegerSuggestion extends Suggestion {
    private final int value;

    public IntegerSuggestion(StringRange range, int value, Message tooltip) {
        super(range, Integer.toString(value), tooltip);
        this.value = value;
    }

    @Override
    public int compareToIgnoreCase(Suggestion other) {
        // Against text suggestions Brigadier compares case-sensitively; this stub ignores case.
        return other instanceof IntegerSuggestion i ? Integer.compare(value, i.value) : super.compareToIgnoreCase(other);
    }
}
