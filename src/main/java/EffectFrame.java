/**
 * One frame of an effect: parts drawn at offsets.
 */
public final class EffectFrame {

	/**
	 * The three arrays run in parallel: index i gives one part and its offset.
	 */
	public short[] offsetX;

	public short[] offsetY;

	public byte[] partIds;
}
