/*
 * Converts mgrams of one version between objects and a byte stream. initializeConverter takes a
 * table keyed by the MgramConstants strings, which gives the converter one connection's state;
 * createMgram reads one mgram, and the deliver methods write one.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * Reads mgrams from and writes them to a stream for one mgram version.
 */
public interface IMgramConverter
{
    public void initializeConverter(Hashtable v);

    public IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError;

    public void deliver(IMgram m, OutputStream os) throws IOException;

    /**
     * The delivery context is shared by this mgram and any mgrams embedded in it during one
     * delivery.
     */
    public void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext deliveryContext) throws IOException;

    /**
     * Writes under the given client security context instead of the plain path.
     */
    public void secureDeliver(IMgram m, int channel, ClientSecurityContext cSC, OutputStream os,
                              MgramDeliveryContext deliveryContext) throws IOException;
}
