/*
 * Holds the string keys of the converter setup table and the seven transaction request subtypes.
 * The class is final and its constructor is private, so it only serves constants.
 */
package progress.message.msg;

/**
 * Keys of the table that IMgramConverter.initializeConverter takes, and the subtypes of a
 * transaction request (type 8).
 */
public final class MgramConstants
{
    /**
     * Each key string equals its field name, so a table filled with literal keys must use exactly
     * this spelling.
     */
    public static final String CLIENT_SECURITY_CONTEXT = "CLIENT_SECURITY_CONTEXT";
    public static final String SECURE_INPUT_STREAM = "SECURE_INPUT_STREAM";
    public static final String SECURE_OUTPUT_STREAM = "SECURE_OUTPUT_STREAM";
    public static final String MESSAGE_PROTECTION = "MESSAGE_PROTECTION";
    public static final String MGRAM_STATUS_LISTENER = "MGRAM_STATUS_LISTENER";
    public static final String TTE_TTL_CONVERT = "TTE_TTL_CONVERT";
    public static final String IGNORE_SECURITY = "IGNORE_SECURITY";

    /**
     * Subtypes 1 to 3 are plain commit, abort and begin. Subtypes 4 to 7 are the no-duplicate
     * commit and the channel commit, delete and update variants.
     */
    public static final short TX_REQUEST_COMMIT_SUBTYPE = 1;
    public static final short TX_REQUEST_ABORT_SUBTYPE = 2;
    public static final short TX_REQUEST_BEGIN_SUBTYPE = 3;
    public static final short TX_REQUEST_COMMIT_NO_DUP_SUBTYPE = 4;
    public static final short TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE = 5;
    public static final short TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE = 6;
    public static final short TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE = 7;

    /**
     * Blocks instantiation.
     */
    private MgramConstants() {}
}
