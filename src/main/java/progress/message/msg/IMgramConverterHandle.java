package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * The parts of an mgram that a converter writes itself (sliced secure delivery).
 */
public interface IMgramConverterHandle
{
    public byte[] getInternalStaticHeader();

    public IDynamicHeader getInternalDynamicHeader();

    public byte[] calculateMac(byte[] key, IMessageProtection zc) throws ESecurityGeneralException;

    public void recalculatePad(IMessageProtection zc);

    /** The dynamic header of an mgram. */
    public interface IDynamicHeader
    {
        /** Writes the header with the given encrypted message key and digest where they are not null. */
        public void writeToStream(OutputStream os, IMessageProtection zc, byte[] encryptedMessageKey, byte[] digest,
                                  MgramDeliveryContext context) throws IOException;
    }

    /** The payload of an mgram. */
    public interface IPayload
    {
    }
}
