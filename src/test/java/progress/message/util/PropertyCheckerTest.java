package progress.message.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

/**
 * The JMS 1.1 property conversion table (3.5.4) as PropertyChecker applies it.
 */
class PropertyCheckerTest
{
    interface Reader
    {
        Object read(Object value) throws EPropertyCheckFailed;
    }

    private static final String[] TYPES = { "boolean", "byte", "short", "int", "long", "float", "double", "String" };
    private static final Reader[] READERS = {
        PropertyChecker::checkBooleanProperty, PropertyChecker::checkByteProperty, PropertyChecker::checkShortProperty,
        PropertyChecker::checkIntProperty, PropertyChecker::checkLongProperty, PropertyChecker::checkFloatProperty,
        PropertyChecker::checkDoubleProperty, PropertyChecker::checkStringProperty };
    /** One stored value of each type, and the columns (readers) the table allows for it. */
    private static final Object[] VALUES = { Boolean.TRUE, Byte.valueOf((byte) 7), Short.valueOf((short) 7),
        Integer.valueOf(7), Long.valueOf(7), Float.valueOf(7.5f), Double.valueOf(7.5) };
    private static final String[] ALLOWED = { "X______X", "_XXXX__X", "__XXX__X", "___XX__X", "____X__X",
        "_____XXX", "______XX" };

    @Test
    void primitivesConvertOnlyAsTheTableAllows() throws Exception
    {
        for (int v = 0; v < VALUES.length; v++) {
            for (int r = 0; r < READERS.length; r++) {
                String pair = VALUES[v].getClass().getSimpleName() + " as " + TYPES[r];
                if (ALLOWED[v].charAt(r) == 'X') {
                    Object got = READERS[r].read(VALUES[v]);
                    Object want = r == 7 ? VALUES[v].toString() : VALUES[v] instanceof Boolean ? Boolean.TRUE
                        : Double.valueOf(((Number) VALUES[v]).doubleValue());
                    assertEquals(want, got instanceof Number ? Double.valueOf(((Number) got).doubleValue()) : got, pair);
                } else {
                    final int rr = r, vv = v;
                    assertThrows(EPropertyCheckFailed.class, () -> READERS[rr].read(VALUES[vv]), pair);
                }
            }
        }
    }

    @Test
    void stringsParseByValueOf() throws Exception
    {
        assertEquals(true, PropertyChecker.checkBooleanProperty("TRUE"));
        assertFalse(PropertyChecker.checkBooleanProperty("yes"));
        assertEquals((byte) -3, PropertyChecker.checkByteProperty("-3"));
        assertEquals((short) 300, PropertyChecker.checkShortProperty("300"));
        assertEquals(70000, PropertyChecker.checkIntProperty("70000"));
        assertEquals(5000000000L, PropertyChecker.checkLongProperty("5000000000"));
        assertEquals(1.5f, PropertyChecker.checkFloatProperty("1.5"));
        assertEquals(2.25, PropertyChecker.checkDoubleProperty("2.25"));
        for (int r = 1; r < 7; r++) {
            final int rr = r;
            assertThrows(NumberFormatException.class, () -> READERS[rr].read("seven"), TYPES[r]);
        }
        assertThrows(NumberFormatException.class, () -> PropertyChecker.checkByteProperty("300"));
    }

    @Test
    void aMissingPropertyReadsAsValueOfNull() throws Exception
    {
        assertFalse(PropertyChecker.checkBooleanProperty(null));
        assertNull(PropertyChecker.checkStringProperty(null));
        for (int r = 1; r < 5; r++) {
            final int rr = r;
            assertThrows(NumberFormatException.class, () -> READERS[rr].read(null), TYPES[r]);
        }
        assertThrows(NullPointerException.class, () -> PropertyChecker.checkFloatProperty(null));
        assertThrows(NullPointerException.class, () -> PropertyChecker.checkDoubleProperty(null));
    }
}
