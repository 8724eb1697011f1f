package progress.message.zclient;

/** Tells whether a held message has expired. */
public interface IExpireCheck
{
    boolean isMsgExpired(INackable msg);
}
