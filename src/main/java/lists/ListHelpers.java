/*
 * Wraps a single item in an immutable, fixed-size list of length one.
 */
package lists;

import java.util.Collections;
import java.util.List;

public final class ListHelpers {
    private ListHelpers() {}

    public static List listOf(Object item) {
        return Collections.singletonList(item);
    }
}
