// Stand-in for Cobblemon's Moves: a small fixed set of moves by name.
package com.cobblemon.mod.common.api.moves;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Moves {
    private static final Map<String, MoveTemplate> ALL = new LinkedHashMap<>();

    static {
        // Only these 25 moves exist here, so any other name gives null; Cobblemon loads every move
        // from its data.
        String[][] table = {{"tackle", "Tackle"}, {"growl", "Growl"}, {"vinewhip", "Vine Whip"},
                {"razorleaf", "Razor Leaf"}, {"sleeppowder", "Sleep Powder"}, {"scratch", "Scratch"}, {"ember", "Ember"},
                {"flamethrower", "Flamethrower"}, {"dragonbreath", "Dragon Breath"}, {"tailwhip", "Tail Whip"},
                {"watergun", "Water Gun"}, {"bite", "Bite"}, {"hydropump", "Hydro Pump"},
                {"thundershock", "Thunder Shock"}, {"quickattack", "Quick Attack"}, {"thunderbolt", "Thunderbolt"},
                {"irontail", "Iron Tail"}, {"confuseray", "Confuse Ray"}, {"powdersnow", "Powder Snow"},
                {"icebeam", "Ice Beam"}, {"swift", "Swift"}, {"shadowball", "Shadow Ball"}, {"lick", "Lick"},
                {"hypnosis", "Hypnosis"}, {"sludgebomb", "Sludge Bomb"}};
        for (String[] m : table) ALL.put(m[0], new MoveTemplate(m[0], m[1]));
    }

    private Moves() {
    }

    public static MoveTemplate getByName(String name) {
        return name == null ? null : ALL.get(name.toLowerCase(Locale.ROOT));
    }
}
