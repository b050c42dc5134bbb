/*
 * Callback interface for ring triggers; PathController implements it to capture bodies.
 */
package unnamed;

public interface TriggerListener {
	void onTrigger(final byte event, final int bodyIndex, final int constraintIndex);

	void onTriggerExtra(final byte event, final int bodyIndex, final int targetIndex,
			final int detail);
}
