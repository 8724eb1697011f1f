package progress.message.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Rough memory sizes of objects, for accounting of queued messages.
 */
public final class MemoryUtil
{
    /** Object header, and the size of a reference, as a 64-bit JVM with compressed pointers has them. */
    private static final int HEADER_SIZE = 12;
    private static final int REFERENCE_SIZE = 4;

    private MemoryUtil() {}

    /**
     * A shallow estimate of an instance of c: the header and every instance field of c and its
     * superclasses, not what the fields refer to, rounded up to 8 bytes.
     */
    public static int estimateBaseSize(Class c)
    {
        int size = HEADER_SIZE;
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Field[] fields = k.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers()))
                    continue;
                Class t = fields[i].getType();
                if (t == long.class || t == double.class)
                    size += 8;
                else if (t == int.class || t == float.class)
                    size += 4;
                else if (t == short.class || t == char.class)
                    size += 2;
                else if (t == byte.class || t == boolean.class)
                    size += 1;
                else
                    size += REFERENCE_SIZE;
            }
        }
        return (size + 7) & ~7;
    }
}
