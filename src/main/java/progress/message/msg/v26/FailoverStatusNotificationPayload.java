/*
 * Converts a failover state and two URL lists to and from the payload bytes. writeFields writes
 * the state and then each list through writeURLs, and readFields reads them back in the same order
 * through readURLs. The setters call changed(), so the Payload base drops its cached encoding.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IFailoverStatusNotificationHandle;

/**
 * The payload of a failover status notification (type 21): int state, then the local and the
 * standby URLs, each an int count and that many strings (writeUTF).
 */
public class FailoverStatusNotificationPayload extends Payload implements IFailoverStatusNotificationHandle
{
    private int m_state;
    /**
     * Both lists start empty, the setters turn null into an empty array, and readURLs returns a
     * new array, so writeURLs and summaryString always have an array to work on.
     */
    private String[] m_localURLs = new String[0];
    private String[] m_standbyURLs = new String[0];

    public FailoverStatusNotificationPayload(Mgram mgram) {
        super(mgram);
    }

    private static void writeURLs(DataOutputStream out, String[] urls) throws IOException {
        out.writeInt(urls.length);
        for (int i = 0; i < urls.length; i++)
            out.writeUTF(urls[i]);
    }

    private static String[] readURLs(DataInputStream in) throws IOException {
        // The array is sized from the count read off the stream, so a negative count makes the
        // array creation throw NegativeArraySizeException.
        String[] urls = new String[in.readInt()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = in.readUTF();
        return urls;
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(m_state);
        writeURLs(out, m_localURLs);
        writeURLs(out, m_standbyURLs);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_state = in.readInt();
        m_localURLs = readURLs(in);
        m_standbyURLs = readURLs(in);
    }

    public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() { return this; }

    public int getState() { return m_state; }
    public void setState(int state) { m_state = state; changed(); }
    public String[] getLocalURLs() { return m_localURLs; }
    public void setLocalURLs(String[] urls) { m_localURLs = urls == null ? new String[0] : urls; changed(); }
    public String[] getStandbyURLs() { return m_standbyURLs; }
    public void setStandbyURLs(String[] urls) { m_standbyURLs = urls == null ? new String[0] : urls; changed(); }

    public String summaryString() {
        // Each list is joined with semicolons, so state 2 with local URLs a and b and no standby
        // URLs reads state=2,local=a;b,standby=.
        return "state=" + m_state + ",local=" + String.join(";", m_localURLs) + ",standby=" + String.join(";", m_standbyURLs);
    }
}
