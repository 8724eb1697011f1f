package progress.message.jimpl;

import javax.jms.InvalidSelectorException;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

import progress.message.jclient.DeliveryMode;
import progress.message.zclient.Envelope;

/**
 * A JMS message selector (SQL-92 conditional expression), parsed and evaluated by the selector
 * library against the headers and properties of a message's envelope; the body is not read. A
 * consumer applies it when the selector is not at the broker; the stand-in broker applies it to
 * what it routes.
 */
public class MessageSelector
{
    private final String m_selector;
    private final BooleanExpression m_expression;

    private MessageSelector(String selector, BooleanExpression expression)
    {
        m_selector = selector;
        m_expression = expression;
    }

    /** The parsed selector; null for a null or blank one (every message is selected). */
    public static MessageSelector create(String selector) throws InvalidSelectorException
    {
        if (selector == null || selector.trim().length() == 0)
            return null;
        try {
            return new MessageSelector(selector, SelectorParser.parse(selector));
        } catch (FilterException e) {
            InvalidSelectorException ise = new InvalidSelectorException(selector);
            ise.setLinkedException(e);
            throw ise;
        }
    }

    /** True when the message is selected; a comparison that is unknown (a missing property) is not. */
    public boolean selects(Envelope env)
    {
        try {
            return m_expression.matches(new EnvelopeFilterable(env));
        } catch (FilterException e) {
            return false;
        }
    }

    public String toString()
    {
        return m_selector;
    }

    /** The identifiers of a selector: the JMS headers a selector may name, else the properties. */
    private static final class EnvelopeFilterable implements Filterable
    {
        private final Envelope m_env;

        EnvelopeFilterable(Envelope env)
        {
            m_env = env;
        }

        public Object getProperty(SimpleString id)
        {
            String name = id.toString();
            if (name.equals("JMSPriority"))
                return Integer.valueOf(m_env.getPriority());
            if (name.equals("JMSType"))
                return m_env.getType();
            if (name.equals("JMSCorrelationID"))
                return m_env.getCorrelationID();
            if (name.equals("JMSMessageID"))
                return m_env.getMessageID("ID:");
            if (name.equals("JMSTimestamp"))
                return Long.valueOf(m_env.getTimestamp());
            if (name.equals("JMSDeliveryMode"))
                return Message.getJMSDeliveryMode(m_env.isPersistent(), m_env.isDiscardable(),
                    m_env.isNonPersistentReplicated()) == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
            return m_env.getProperty(name);
        }

        public <T> T getBodyAs(Class<T> type)
        {
            return null;
        }

        public Object getLocalConnectionId()
        {
            return null;
        }
    }
}
