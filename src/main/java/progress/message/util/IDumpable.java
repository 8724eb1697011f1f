package progress.message.util;

/**
 * An object that can append a readable account of its state.
 */
public interface IDumpable
{
    void dump(StringBuffer sb);
}
