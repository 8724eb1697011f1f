package progress.message.zclient;

/** An operation written to the broker's database (MgramCreator.buildDatabaseMgram). */
public interface ISaverOp
{
}
