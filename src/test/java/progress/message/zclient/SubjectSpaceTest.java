/*
 * Checks SubjectUtil.matches on pairs of a pattern and a subject, and SubjectSpace put, lookup and
 * removeSubjectObject with plain and wildcard bindings. Also covers lookup of a Subject built with
 * an explicit member list, and Subject.hasIntersect between two patterns.
 */
package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The subject rules that decide which handlers get a message: '*' is one level, '#' any number
 * of levels (none included), other levels must be equal.
 */
class SubjectSpaceTest
{
    private static Vector lookup(SubjectSpace space, String subject)
    {
        return space.lookup(new Subject(subject));
    }

    @Test
    void wildcardsMatchLevels()
    {
        assertTrue(SubjectUtil.matches("a.b.c", "a.b.c"));
        assertFalse(SubjectUtil.matches("a.b.c", "a.b"));
        assertFalse(SubjectUtil.matches("a.b", "a.b.c"));
        assertTrue(SubjectUtil.matches("a.*.c", "a.x.c"));
        // '*' has to fill exactly one level, and "a.c" leaves nothing for it.
        assertFalse(SubjectUtil.matches("a.*.c", "a.c"));
        // "a.x.y" is one level too many for the single '*'.
        assertFalse(SubjectUtil.matches("a.*", "a.x.y"));
        // '#' can match zero levels, so "a.#" matches "a" itself.
        assertTrue(SubjectUtil.matches("a.#", "a"));
        assertTrue(SubjectUtil.matches("a.#", "a.x.y"));
        assertTrue(SubjectUtil.matches("#", "x"));
        assertTrue(SubjectUtil.matches("a.#.z", "a.z"));
        assertTrue(SubjectUtil.matches("a.#.z", "a.x.y.z"));
        assertFalse(SubjectUtil.matches("a.#.z", "a.x.y"));
        // Levels are compared whole, so "ab" does not match "a" as a prefix.
        assertFalse(SubjectUtil.matches("ab", "a"));

        // the directed subject the client binds for its replies
        String pattern = SessionConfig.getDirectedSubject("user", "app", "*", "#", "*");
        assertTrue(SubjectUtil.matches(pattern, SessionConfig.getDirectedSubject("user", "app", "0", "broker", "r")));
        // A directed subject that differs only in its user, "other", is not matched by the
        // pattern.
        assertFalse(SubjectUtil.matches(pattern, SessionConfig.getDirectedSubject("other", "app", "0", "broker", "r")));
    }

    @Test
    void lookupGivesEachBoundObjectOnceInBindingOrder()
    {
        SubjectSpace space = new SubjectSpace();
        Object h1 = "h1", h2 = "h2", h3 = "h3";
        space.put(new Subject("t.*"), h1);
        space.put(new Subject("t.x"), h2);
        // h1 is now bound twice, through "t.*" and "t.#", and both match "t.x".
        space.put(new Subject("t.#"), h1);
        space.put(new Subject("u.x"), h3);

        Vector v = lookup(space, "t.x");
        // Two results: h1 appears once despite its two matching bindings, and comes first because
        // it was bound first.
        assertEquals(2, v.size());
        assertEquals(h1, v.elementAt(0));
        assertEquals(h2, v.elementAt(1));
        // Only "t.#" matches three levels, so h1 alone.
        assertEquals(1, lookup(space, "t.x.y").size());
        assertTrue(lookup(space, "v").isEmpty());

        space.removeSubjectObject(new Subject("t.*"), h1);
        space.removeSubjectObject(new Subject("t.x"), h2);
        v = lookup(space, "t.x");
        // Only h1's "t.#" binding is left, and it still matches "t.x".
        assertEquals(1, v.size());
        assertEquals(h1, v.elementAt(0));
        space.removeSubjectObject(new Subject("t.#"), h1);
        assertTrue(lookup(space, "t.x").isEmpty());
    }

    @Test
    void aMultiSubjectIsLookedUpByItsSubjects()
    {
        // a multi-topic of topics named with their routing node: its name is no list of subjects
        SubjectSpace space = new SubjectSpace();
        space.put(new Subject("a.b"), "h1");
        space.put(new Subject("c"), "h2");
        // The name is given separately from the member list, and lookup goes by the list, giving
        // h1 and then h2.
        ISubject multi = new Subject("node::a.b,node::c", Arrays.asList(new Subject("a.b"), new Subject("c")));
        assertEquals(Arrays.asList("h1", "h2"), space.lookup(multi));
    }

    @Test
    void intersectionOfPatterns()
    {
        assertTrue(new Subject("a.*").hasIntersect(new Subject("a.b")));
        // Both patterns take in "a.b.c".
        assertTrue(new Subject("a.#").hasIntersect(new Subject("*.b.c")));
        // Both patterns take in "a.c", for example.
        assertTrue(new Subject("#.c").hasIntersect(new Subject("a.#")));
        assertFalse(new Subject("a.*").hasIntersect(new Subject("b.*")));
        // "a.*" always has two levels and "a.b.c" has three, so no subject fits both.
        assertFalse(new Subject("a.*").hasIntersect(new Subject("a.b.c")));
        // Neither has a wildcard and their last levels differ.
        assertFalse(new Subject("$Q.q1").hasIntersect(new Subject("$Q.q2")));
    }
}
