// Working replacement for Minecraft's ClickEvent: what clicking a chat component does.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent other && other.action == action && Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    /**
     * Holds only RUN_COMMAND, while Minecraft's enum also has others such as OPEN_URL and
     * SUGGEST_COMMAND.
     */
    public enum Action {
        RUN_COMMAND
    }
}
