// Stand-in for media3's shared defaults: an empty configuration and an immutable list maker.
package collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Defaults {
    public static final Config CONFIG = new Config();

    public static List listOf(Object... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }
}
