// Stand-in for Cobblemon's Gender.
package com.cobblemon.mod.common.pokemon;

public enum Gender {
    MALE,
    FEMALE
}
