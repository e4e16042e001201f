// Stand-in for the host platform's ArrayUtils.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    /** Both arrays joined, in an array of the first one's component type. */
    public static Object[] addAll(Object[] a, Object[] b) {
        Object[] all = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
