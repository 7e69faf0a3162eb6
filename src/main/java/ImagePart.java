/**
 * A region of an effect's image.
 */
public final class ImagePart {

	/**
	 * Top-left corner of the region; width and height extend from it.
	 */
	public int x;

	public int y;

	public int width;

	public int height;
}
