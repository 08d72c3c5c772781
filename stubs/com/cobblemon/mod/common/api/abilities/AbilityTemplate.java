// Stand-in for Cobblemon's AbilityTemplate: an ability's name and display name (plain English, not a lang key).
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
    private final String name;
    private final String displayName;

    public AbilityTemplate(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
