/*
 * Slider that edits a scale from 0.5x to 2x. It maps the slider's 0 to 1 position onto that range
 * and snaps the result to steps of 0.05. The label shows the result as a whole percentage, and
 * applyValue() passes it to the callback.
 */
package ralvavik.nexnpc.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Slider for a scale between 0.5x and 2x, shown as a percentage.
 */
public class PartSlider extends AbstractSliderButton {
	private static final float MIN = 0.5F;
	private static final float MAX = 2.0F;

	private final Component label;
	private final Consumer<Float> onChange;

	public PartSlider(int x, int y, Component label, float value, Consumer<Float> onChange) {
		// Default width of 150.
		this(x, y, 150, label, value, onChange);
	}

	public PartSlider(int x, int y, int width, Component label, float value, Consumer<Float> onChange) {
		// The start value is clamped and normalized: 1.0 gives (1.0 - 0.5) / 1.5 ≈ 0.333.
		super(x, y, width, 20, Component.empty(), (Mth.clamp(value, MIN, MAX) - MIN) / (MAX - MIN));
		this.label = label;
		this.onChange = onChange;
		updateMessage();
	}

	private float current() {
		// Snapped to steps of 0.05.
		return Math.round((MIN + (float) value * (MAX - MIN)) * 20F) / 20F;
	}

	@Override
	protected void updateMessage() {
		setMessage(label.copy().append(": " + Math.round(current() * 100F) + "%"));
	}

	@Override
	protected void applyValue() {
		onChange.accept(current());
	}
}
