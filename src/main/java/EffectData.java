/**
 * The frames of one effect: image parts, frames made of parts, and the order frames play in
 * (ports: null until the game server has sent them).
 */
public final class EffectData {

	public ImagePart[] entries;

	public EffectFrame[] tags;

	public short[] ports;

	/** When the frames were last asked for, and last used. */
	public long lastUpdate;

	public long lastUsed = System.currentTimeMillis();
}
