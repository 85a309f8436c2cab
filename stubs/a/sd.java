// Stand-in for R8's renamed androidx FileProvider path strategy: the authority and its named roots.
package a;

import java.util.HashMap;

public final class sd {
    public final String a;
    public final HashMap b = new HashMap();

    public sd(String authority) {
        this.a = authority;
    }
}
