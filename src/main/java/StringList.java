import java.util.Vector;

/**
 * A list of strings, kept as a Vector.
 */
public final class StringList extends Vector {
}
