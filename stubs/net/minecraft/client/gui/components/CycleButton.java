// Stand-in for Minecraft's CycleButton: cycles through its values on press/scroll and reports each new value.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange,
                OptionInstance.TooltipSupplier<T> tooltipSupplier, boolean displayOnlyValue) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.tooltipSupplier = tooltipSupplier;
        this.displayOnlyValue = displayOnlyValue;
        showValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        return new Builder<Boolean>(b -> b ? on : off).withValues(Boolean.TRUE, Boolean.FALSE);
    }

    public static Builder<Boolean> onOffBuilder() {
        return booleanBuilder(CommonComponents.OPTION_ON, CommonComponents.OPTION_OFF);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return onOffBuilder().withInitialValue(initialValue);
    }

    @Override
    public void onPress() {
        cycleValue(Screen.hasShiftDown() ? -1 : 1);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0) {
            cycleValue(-1);
        } else if (scrollY < 0) {
            cycleValue(1);
        }
        return true;
    }

    /**
     * Only one list of values is kept here, while vanilla CycleButton can also take a second list
     * that is cycled instead while Alt is held.
     */
    private void cycleValue(int delta) {
        if (values.isEmpty()) {
            return;
        }
        index = Math.floorMod(index + delta, values.size());
        T next = values.get(index);
        showValue(next);
        value = next;
        onValueChange.onValueChange(this, next);
    }

    public void setValue(T value) {
        int i = values.indexOf(value);
        if (i != -1) {
            index = i;
        }
        this.value = value;
        showValue(value);
    }

    public T getValue() {
        return value;
    }

    private void showValue(T value) {
        Component shown = valueStringifier.apply(value);
        setMessage(displayOnlyValue ? shown : name.copy().append(": ").append(shown));
        setTooltip(tooltipSupplier.apply(value));
    }

    /**
     * Narration here gives only the default button text, while vanilla CycleButton also adds a
     * usage hint naming the value the next press will select.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = new ArrayList<>();
        private T initialValue;
        private int initialIndex;
        private OptionInstance.TooltipSupplier<T> tooltipSupplier = v -> null;
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T value) {
            initialValue = value;
            int i = values.indexOf(value);
            if (i != -1) {
                initialIndex = i;
            }
            return this;
        }

        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {
            });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                                     OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T value = initialValue != null ? initialValue : values.get(initialIndex);
            int index = values.indexOf(value);
            return new CycleButton<>(x, y, width, height, name, values, index, value, valueStringifier,
                    onValueChange, tooltipSupplier, displayOnlyValue);
        }
    }
}
