// STAND-IN for the real broker, which can't be had: see StandinBroker.
package standin.broker;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidSelectorException;

import progress.message.jimpl.MessageSelector;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;

/**
 * The message selectors of one subscription at the stand-in broker, applied to what it routes: a
 * queue's always (a message no receiver selects stays in the queue), a topic's when the client
 * sends its selector to the broker (selectorAtBroker). A channel that subscribes a subject again
 * (another consumer of its session) adds its selector: a message goes to the channel when one of
 * them selects it, and the client picks the consumer.
 */
final class Selection
{
    private final List m_selectors = new ArrayList(); // MessageSelector; null selects everything

    /**
     * Adds the selector of one subscribe; "" or a selector the broker does not apply selects all.
     * False for a selector that does not parse (the client refuses those before it sends them).
     */
    synchronized boolean add(String selector, boolean apply)
    {
        try {
            m_selectors.add(apply ? MessageSelector.create(selector) : null);
            return true;
        } catch (InvalidSelectorException e) {
            return false;
        }
    }

    /** True when a selector of the subscription selects m; copy gives a copy of m to read. */
    synchronized boolean selects(IMgram m, StandinBroker copier)
    {
        if (m_selectors.isEmpty() || m_selectors.contains(null))
            return true;
        Envelope env;
        try {
            env = new Envelope(copier.copy(m), false, null, null);
        } catch (Exception e) {
            return false;
        }
        for (int i = 0; i < m_selectors.size(); i++)
            if (((MessageSelector) m_selectors.get(i)).selects(env))
                return true;
        return false;
    }
}
