// Stand-in for Cobblemon's BattleFormat: the generation 9 singles and doubles formats.
package com.cobblemon.mod.common.battles;

/**
 * Only a name is held here; Cobblemon's format also carries battle type, rules and generation.
 */
public final class BattleFormat {
    public static final Companion Companion = new Companion();
    private static final BattleFormat GEN_9_SINGLES = new BattleFormat("gen9singles");
    private static final BattleFormat GEN_9_DOUBLES = new BattleFormat("gen9doubles");

    private final String name;

    private BattleFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Companion {
        private Companion() {
        }

        public BattleFormat getGEN_9_SINGLES() {
            return GEN_9_SINGLES;
        }

        public BattleFormat getGEN_9_DOUBLES() {
            return GEN_9_DOUBLES;
        }
    }
}
