package progress.message.zclient;

/** A filter attached to a subject of an mgram (Mgram.addSubjectFilter). */
public interface ISubjectFilter
{
}
