package progress.message.util;

import javax.jms.Destination;
import javax.jms.JMSException;

import progress.message.jclient.DestinationFactory;

/**
 * Reads a message property value as the type asked for, by the conversion table of the JMS 1.1
 * specification (3.5.4):
 * <pre>
 *            boolean byte short int long float double String
 *   boolean     X                                       X
 *   byte             X    X    X    X                   X
 *   short                 X    X    X                   X
 *   int                        X    X                   X
 *   long                            X                   X
 *   float                                 X     X       X
 *   double                                      X       X
 *   String      X    X    X    X    X     X     X       X
 * </pre>
 * (rows: the type stored, columns: the type read). A String is read as a number or boolean by
 * the valueOf(String) of the type read, and a NumberFormatException from it reaches the caller;
 * a missing (null) value is read as valueOf(null) gives it. Any other pair fails with
 * EPropertyCheckFailed.
 */
public final class PropertyChecker
{
    private PropertyChecker() {}

    private static EPropertyCheckFailed refuse(Object value, String type)
    {
        return new EPropertyCheckFailed(value.getClass().getName() + " cannot be read as " + type);
    }

    public static boolean checkBooleanProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        if (value == null || value instanceof String)
            return Boolean.valueOf((String) value).booleanValue();
        throw refuse(value, "boolean");
    }

    public static byte checkByteProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Byte)
            return ((Byte) value).byteValue();
        if (value == null || value instanceof String)
            return Byte.valueOf((String) value).byteValue();
        throw refuse(value, "byte");
    }

    public static short checkShortProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Byte || value instanceof Short)
            return ((Number) value).shortValue();
        if (value == null || value instanceof String)
            return Short.valueOf((String) value).shortValue();
        throw refuse(value, "short");
    }

    public static int checkIntProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer)
            return ((Number) value).intValue();
        if (value == null || value instanceof String)
            return Integer.valueOf((String) value).intValue();
        throw refuse(value, "int");
    }

    public static long checkLongProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
            return ((Number) value).longValue();
        if (value == null || value instanceof String)
            return Long.valueOf((String) value).longValue();
        throw refuse(value, "long");
    }

    public static float checkFloatProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Float)
            return ((Float) value).floatValue();
        if (value == null || value instanceof String)
            return Float.valueOf((String) value).floatValue();
        throw refuse(value, "float");
    }

    public static double checkDoubleProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Float || value instanceof Double)
            return ((Number) value).doubleValue();
        if (value == null || value instanceof String)
            return Double.valueOf((String) value).doubleValue();
        throw refuse(value, "double");
    }

    /**
     * Every property type reads as a String; a missing one as null.
     */
    public static String checkStringProperty(Object value) throws EPropertyCheckFailed
    {
        return value == null ? null : value.toString();
    }

    /**
     * A destination property is stored as the destination's full name, with "$Q." before a
     * queue's (jimpl.Message.setDestinationProperty); it reads back as that queue or topic.
     */
    public static Destination checkDestinationProperty(Object value) throws EPropertyCheckFailed, JMSException
    {
        if (value == null || value instanceof Destination)
            return (Destination) value;
        if (!(value instanceof String))
            throw refuse(value, "Destination");
        String name = (String) value;
        if (name.startsWith("$Q."))
            return DestinationFactory.createQueue(name.substring(3));
        return DestinationFactory.createTopic(name);
    }
}
