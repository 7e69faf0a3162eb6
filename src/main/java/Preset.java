/**
 * What ServerConnector5 is made from: one of the kinds in ServerConnector5.presets.
 */
public final class Preset {

	/**
	 * Selects which entry of ServerConnector5.presets is used.
	 */
	public int id;
}
