// Stand-in for Cobblemon's Learnset: the moves a form may know.
package com.cobblemon.mod.common.api.pokemon.moves;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.cobblemon.mod.common.api.moves.MoveTemplate;

public class Learnset {
    private final Set<MoveTemplate> moves;

    public Learnset(List<MoveTemplate> moves) {
        this.moves = new LinkedHashSet<>(moves);
    }

    public Set<MoveTemplate> getAllLegalMoves() {
        return moves;
    }
}
