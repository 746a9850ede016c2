package shape;

/** Base of the bottom bar's transform state; also holds the null-safe equality that Result uses. */
public class ShapeTreatment {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
