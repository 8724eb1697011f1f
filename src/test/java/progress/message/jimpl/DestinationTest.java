/*
 * Tests the destination classes and DestUtil: how a name of the form node::name splits into
 * routing node and destination name, which subject a queue or topic maps to and back, which names
 * are refused, and how a foreign destination and a multi-topic become this library's objects.
 */
package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import org.junit.jupiter.api.Test;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.DestinationFactory;
import progress.message.zclient.Subject;

class DestinationTest
{
    @Test
    void routingNodeIsEverythingBeforeTheLastSeparator() throws JMSException
    {
        // The split is at the last ::, so the routing part can itself hold a separator, as A::B
        // does; a name without one has a null routing.
        assertEquals("A::B", DestUtil.getRoutingName("A::B::orders"));
        assertNull(DestUtil.getRoutingName("orders"));
        assertTrue(DestUtil.hasRoutingNode("A::orders"));
        Queue q = new Queue("A::B::orders");
        assertEquals("A::B", q.getRouting());
        assertEquals("orders", q.getQueueName());
        assertEquals("A::B::orders", q.getFullName());
        assertEquals("orders", DestUtil.getDestinationName(q));
        assertEquals("A::B", DestUtil.getRoutingName(q));
    }

    @Test
    void subjectsOfQueuesAndTopics() throws JMSException
    {
        // A queue's subject is its name after the node, prefixed with $Q.; a topic's is the bare
        // topic name.
        assertEquals("$Q.orders", new Queue("node::orders").getSubject().getSubjectString());
        assertEquals("prices.ibm", new Topic("node::prices.ibm").getSubject().getSubjectString());
    }

    @Test
    void destinationOfAMessageSubjectGetsItsRoutingNode()
    {
        // The reverse: a $Q. subject gives a queue whose full name joins the given node R and the
        // name; another subject with a null node gives a topic with no node.
        javax.jms.Destination d = DestUtil.createDestination("R", new Subject("$Q.orders"));
        assertTrue(d instanceof Queue);
        assertEquals("R::orders", ((Queue) d).getFullName());
        d = DestUtil.createDestination(null, new Subject("a.b"));
        assertTrue(d instanceof Topic);
        assertEquals("a.b", ((Topic) d).getFullName());
    }

    @Test
    void invalidNames()
    {
        // Refused: an empty name, an empty segment between dots, an asterisk next to other
        // characters in a topic segment, and an asterisk in a queue name.
        assertThrows(InvalidDestinationException.class, () -> new Topic(""));
        assertThrows(InvalidDestinationException.class, () -> new Topic("a..b"));
        assertThrows(InvalidDestinationException.class, () -> new Topic("a.b*"));
        assertThrows(InvalidDestinationException.class, () -> new Queue("q*"));
    }

    @Test
    void wildcardTopicsCanBeReadButNotSentTo() throws JMSException
    {
        Topic t = new Topic("prices.*");
        // "prices.*" is a valid name to construct, but validateForSend refuses it; a plain name
        // passes.
        assertThrows(InvalidDestinationException.class, () -> t.validateForSend(null));
        new Topic("prices.ibm").validateForSend(null);
    }

    @Test
    void foreignDestinationsBecomeOurs() throws JMSException
    {
        // A foreign queue that only supplies a name; createSonicDestination rebuilds it from that
        // name, splitting off the node "n".
        javax.jms.Queue foreign = new javax.jms.Queue() {
            public String getQueueName()
            {
                return "n::q1";
            }
        };
        Destination d = (Destination) DestinationFactory.createSonicDestination(foreign);
        assertTrue(d.isQueue());
        assertEquals("n", d.getRouting());
        assertEquals("q1", d.getDestinationName());
    }

    @Test
    void multiTopicContainsItsTopicsAndSurvivesJNDI() throws Exception
    {
        MultiTopic mt = (MultiTopic) DestinationFactory.createMultiTopic();
        mt.addTopic(new Topic("a.b"));
        mt.addTopic(new Topic("c"));
        assertTrue(mt.contains(new Topic("c")));
        assertFalse(mt.contains(new Topic("d")));
        assertTrue(mt.getSubject().isMultiSubject());
        // The round trip through the JNDI Reference and AdministeredObjectFactory keeps both
        // topics.
        Object back = new AdministeredObjectFactory().getObjectInstance(mt.getReference(), null, null, null);
        assertTrue(((MultiTopic) back).contains(new Topic("a.b")));
        assertTrue(((MultiTopic) back).contains(new Topic("c")));
    }
}
