/*
 * Holds one static helper that turns a parameter type into a zero-based index.
 */
package network;

public class NetworkTags {

    /* Maps the custom parameter types 1..4 to 0..3. Any other type, such as 0, gives -1. */
    public static int ordinal(int type) {
        if (type >= 1 && type <= 4)
            return type - 1;
        return -1;
    }
}
