// Stand-in for the Android Support Library's ArraySet: a plain set.
package android.support.v4.util;

import java.util.LinkedHashSet;

public class ArraySet<E> extends LinkedHashSet<E> {
}
