package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * Members of an mgram that the converters use beyond the client view.
 */
public interface IBrokerHandle
{
    public void encryptMessageKey(byte[] encryptKey, IMessageProtection zc) throws ESecurityGeneralException;
    public long getSenderID();
    public boolean isGuarFormatIncorrect();
    public void serialize(OutputStream os, boolean updateTTE) throws IOException;
}
