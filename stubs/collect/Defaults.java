// Stand-in for media3's shared defaults: an immutable list maker.
package collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Defaults {
    public static List listOf(Object... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }
}
