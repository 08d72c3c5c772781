// Stand-in for Cobblemon's Priority: the order of event handlers (only NORMAL is used).
package com.cobblemon.mod.common.api;

public enum Priority {
    NORMAL
}
