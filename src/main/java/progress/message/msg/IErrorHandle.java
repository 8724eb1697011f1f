package progress.message.msg;

/**
 * Access to an error mgram (type -1).
 */
public interface IErrorHandle
{
    public int getErrCode();
    public int getErrInfo();
    public void setErrCode(int errCode);
    public void setErrInfo(int errInfo);
}
