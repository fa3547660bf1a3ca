/*
 * Runs a SimpleEntryConduit named "tester" against the live space and transaction manager from
 * LiveServices, with one worker object per test, and checks what ends up in the space, in the log
 * and in the watch counters. Each worker declares its inputs as parameters annotated with @Take or
 * @Read and returns the entries to write. The start helper always passes region=north as a
 * parameter, and the @After hook stops the conduit. The nested entry types are also imported by
 * the queue, Rio and adaptor tests.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.LiveServices;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.Read;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.component.conduit.InvalidWorkerException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.constraints.NotNull;

import net.jini.core.entry.Entry;

import org.junit.After;
import org.junit.Test;

public class SimpleEntryConduitTest extends LiveServices {

    /**
     * Basic input entry. The public no-arg constructor and public field let it act as a template,
     * where a null v matches any Ask.
     */
    public static class Ask implements Entry {
        public String v;

        public Ask() {
        }

        public Ask(String v) {
            this.v = v;
        }
    }

    /**
     * Three string fields let the binding test build decoys that differ from the wanted Note in
     * exactly one field.
     */
    public static class Note implements Entry {
        public String v;
        public String region;
        public String kind;

        public Note() {
        }

        public Note(String v, String region, String kind) {
            this.v = v;
            this.region = region;
            this.kind = kind;
        }
    }

    public static class Reply implements Entry {
        public String v;
        @LeaseFor
        public Long expireAfter;
        @NotNull
        public String checked;

        public Reply() {
        }

        public Reply(String v) {
            this.v = v;
            this.checked = "yes";
        }
    }

    /**
     * Writing this works, but readObject always throws, so an entry holding it cannot be turned
     * back into an object when taken.
     */
    public static class Poison implements Serializable {
        private void readObject(ObjectInputStream in) throws IOException {
            throw new IOException("cannot be read back");
        }
    }

    public static class Poisoned implements Entry {
        public String v;
        public Poison poison;
    }

    /**
     * Returns each shape of output the conduit must write: a single entry with a lease, an array,
     * a list, an entry that breaks validation, and null for nothing.
     */
    public static class Answering {
        public Object answer(@Take Ask ask) {
            switch (ask.v) {
                case "one":
                    Reply reply = new Reply("one");
                    reply.expireAfter = 2000L;
                    return reply;
                case "array":
                    // The test expects both a1 and a2 to appear despite the null element between
                    // them.
                    return new Entry[]{new Reply("a1"), null, new Reply("a2")};
                case "list":
                    return Arrays.asList(new Reply("l1"));
                case "invalid":
                    Reply invalid = new Reply("invalid");
                    invalid.checked = null;
                    return invalid;
                default:
                    return null;
            }
        }
    }

    /**
     * Ask triggers the call, while Note and Reply are only waited for up to 0.2 s each. With no
     * Reply in the space, missing is null and the concatenation gives "q/n/null".
     */
    public static class Joining {
        public Reply join(@Take Ask ask, @Read(waitUpTo = "PT0.2S") Note note,
                @Take(waitUpTo = "PT0.2S") Reply missing) {
            return new Reply(ask.v + "/" + note.v + "/" + missing);
        }
    }

    /**
     * The test expects pick's template "mine" to resolve to what getMine returns, so only
     * Ask("mine") is taken and Ask("other") stays.
     */
    public static class Choosy {
        public Ask getMine() {
            return new Ask("mine");
        }

        public Reply pick(@Take(template = "mine") Ask ask) {
            return new Reply("picked " + ask.v);
        }
    }

    /**
     * No method supplies a template named "absent", and the test expects pick never to be invoked.
     */
    public static class NoProducer {
        public Reply pick(@Take(template = "absent") Ask ask) {
            return new Reply("picked " + ask.v);
        }
    }

    /**
     * The Note template is filled from the input with id "ask" (v), the start parameters (region)
     * and a literal (kind). For Ask("1") it becomes v=1, region=north, kind=K.
     */
    public static class Binding {
        public Reply bind(@Take(id = "ask") Ask ask,
                @Take(bind = "v = ask.v, region = $parameters.region, kind = 'K'", waitUpTo = "PT0.2S") Note note) {
            return new Reply(note.v + "@" + note.region + "/" + note.kind);
        }
    }

    /**
     * The first call throws and later calls succeed. The counter is atomic because the test thread
     * reads it after the conduit has called the worker.
     */
    public static class Flaky {
        public final AtomicInteger calls = new AtomicInteger();

        public Reply work(@Take Ask ask) {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("fails the first time");
            }
            return new Reply("done " + ask.v);
        }
    }

    /**
     * The counter must stay at zero, because a Poisoned entry can never be deserialised into an
     * argument.
     */
    public static class Eating {
        public final AtomicInteger calls = new AtomicInteger();

        public void eat(@Take Poisoned poisoned) {
            calls.incrementAndGet();
        }
    }

    /**
     * Two processing methods with three watches each (invocations, failures, executionTime)
     * account for the six watches expected later.
     */
    public static class TwoMethods {
        public Reply first(@Take Ask ask) {
            return null;
        }

        public Reply second(@Read Note note) {
            return null;
        }
    }

    /**
     * The name "tester" becomes the prefix of every watch name, for example
     * "tester-pick-invocations".
     */
    private SimpleEntryConduit conduit = new SimpleEntryConduit("tester");

    @After
    public void stopConduit() {
        conduit.stop();
    }

    /**
     * The region entry is the one Binding reads through $parameters.region.
     */
    private void start(Object worker) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("region", "north");
        conduit.start(worker, space, transactionManager, parameters);
    }

    /**
     * Joining the watches into one string lets tests search for "name=value" text and reuse the
     * same text as the assertion message.
     */
    private String watches() {
        return Arrays.toString(conduit.getWatches());
    }

    @Test
    public void takesEachInputAndWritesEveryFormOfAnswerWithItsLease() throws Exception {
        start(new Answering());
        // The "none" Ask makes answer return null, so it adds no reply, yet it must still be
        // taken.
        for (String v : new String[]{"one", "array", "list", "none"}) {
            space.write(new Ask(v), null, 60000);
        }
        for (String v : new String[]{"one", "a1", "a2", "l1"}) {
            await("reply " + v, 15000, () -> present(space, new Reply(v)));
        }
        await("asks taken", 15000, () -> !present(space, new Ask()));
        // Reply "one" carries expireAfter=2000, so it leaves within the wait. Reply "a1" sets no
        // lease and is still present afterwards.
        await("lease of reply 'one' to expire", 10000, () -> !present(space, new Reply("one")));
        assertTrue(present(space, new Reply("a1")));
    }

    @Test
    public void laterInputsAreReadOrTakenIfTheyExistAndMissingOnesAreNull() throws Exception {
        start(new Joining());
        // The Note is written before the Ask so that the 0.2 s read finds it. Afterwards the Note
        // must still be in the space, because it was read rather than taken.
        space.write(new Note("n", null, null), null, 60000);
        space.write(new Ask("q"), null, 60000);
        await("joined reply", 15000, () -> present(space, new Reply("q/n/null")));
        assertTrue(present(space, new Note()));
    }

    @Test
    public void templateProducerChoosesTheEntriesToTake() throws Exception {
        start(new Choosy());
        space.write(new Ask("other"), null, 60000);
        space.write(new Ask("mine"), null, 60000);
        await("picked reply", 15000, () -> present(space, new Reply("picked mine")));
        // The Ask that the template did not match is left untouched.
        assertTrue(present(space, new Ask("other")));
    }

    @Test
    public void badTemplateProducerClosesTheValve() throws Exception {
        start(new NoProducer());
        space.write(new Ask("x"), null, 60000);
        // The sleep gives the conduit time to act. The Ask must still be present and pick must
        // show zero invocations.
        Thread.sleep(1000);
        assertTrue(present(space, new Ask("x")));
        assertTrue(watches(), watches().contains("tester-pick-invocations=0"));
    }

    @Test
    public void bindingsFillTheTemplateFromInputsParametersAndLiterals() throws Exception {
        // Three decoys each differ from the wanted Note(1, north, K) in one field: region, kind or
        // v. All are written before the conduit starts.
        space.write(new Note("1", "south", "K"), null, 60000);
        space.write(new Note("1", "north", "X"), null, 60000);
        space.write(new Note("2", "north", "K"), null, 60000);
        space.write(new Note("1", "north", "K"), null, 60000);
        start(new Binding());
        space.write(new Ask("1"), null, 60000);
        await("bound reply", 15000, () -> present(space, new Reply("1@north/K")));
        // Each template matches only one decoy, which proves that none of the decoys was taken.
        assertTrue(present(space, new Note("1", "south", null)));
        assertTrue(present(space, new Note(null, null, "X")));
        assertTrue(present(space, new Note("2", null, null)));
    }

    @Test
    public void invalidOutputIsLoggedAndStillWritten() throws Exception {
        start(new Answering());
        space.write(new Ask("invalid"), null, 60000);
        // checked is left null so that the template matches the written Reply whatever its checked
        // value. The log must name the failing field.
        Reply invalid = new Reply();
        invalid.v = "invalid";
        await("invalid reply", 15000, () -> present(space, invalid));
        assertTrue(logged().contains("#answer produced invalid output: [Reply.checked: "));
    }

    @Test
    public void failedWorkerAbortsAndTheEntryIsRetried() throws Exception {
        Flaky flaky = new Flaky();
        start(flaky);
        // The first call throws, the transaction aborts and the Ask returns to the space, where it
        // is taken again. That gives two calls, one failure and two invocations.
        space.write(new Ask("late"), null, 60000);
        await("reply after retry", 20000, () -> present(space, new Reply("done late")));
        assertEquals(2, flaky.calls.get());
        assertTrue(watches(), watches().contains("tester-work-failures=1"));
        assertTrue(watches(), watches().contains("tester-work-invocations=2"));
    }

    @Test
    public void unusableEntryGoesToTheAsylumAndIsCommitted() throws Exception {
        // Starting the window one second early lets the filter accept dumps whose modification
        // time has coarse resolution. Older dumps in the temp directory are still excluded.
        long startedAt = System.currentTimeMillis() - 1000;
        Eating eating = new Eating();
        start(eating);
        Poisoned poisoned = new Poisoned();
        poisoned.v = "p";
        poisoned.poison = new Poison();
        space.write(poisoned, null, 60000);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter dumps = (dir, name) -> name.startsWith("partial-entry")
                && new File(dir, name).lastModified() >= startedAt;
        // A poisoned entry yields exactly two dumps, one binary (.ser) and one JSON.
        await("binary and JSON dumps", 15000, () -> tmp.list(dumps).length == 2);
        for (File dump : tmp.listFiles(dumps)) {
            assertTrue(dump.getName().endsWith(".ser") || dump.getName().endsWith(".json"));
            dump.delete();
        }
        // The entry disappears from the space without the worker ever being called.
        await("poisoned entry committed away", 5000, () -> !present(space, new Poisoned()));
        assertEquals(0, eating.calls.get());
    }

    @Test
    public void watchesCountAndTimeEachProcessingMethod() throws Exception {
        start(new TwoMethods());
        // Six watches exist right after start, before any entry is written.
        assertEquals(6, conduit.getWatches().length);
        space.write(new Ask("w"), null, 60000);
        await("one invocation", 15000, () -> watches().contains("tester-first-invocations=1"));
        // The timing watch may update after the invocation count, hence the separate wait.
        await("one timing", 5000, () -> watches().contains("tester-first-executionTime=1 timings"));
        assertTrue(watches(), watches().contains("tester-first-failures=0"));
        assertTrue(watches(), watches().contains("tester-second-invocations=0"));
    }

    @Test
    public void eachTransactionIsSummarisedOnTheStatsLogger() throws Exception {
        start(new Answering());
        space.write(new Ask("list"), null, 60000);
        // The stats summary starts with the conduit name and the method, then lists consumed entry
        // types and produced entry types on lines starting with " ~".
        await("summary", 15000, () -> logged().contains("tester #answer\n ~consumed Ask"));
        assertTrue(logged().contains(" ~produced Reply"));
    }

    @Test
    public void badWorkersAreRefused() {
        Map<String, Object> none = Collections.emptyMap();
        // A plain Object has no processing method and is refused. Each null argument among worker,
        // space and transaction manager raises a NullPointerException.
        assertThrows(InvalidWorkerException.class, () -> conduit.start(new Object(), space, transactionManager, none));
        assertThrows(NullPointerException.class,
                     () -> new SimpleEntryConduit("bad").start(null, space, transactionManager, none));
        assertThrows(NullPointerException.class,
                     () -> new SimpleEntryConduit("bad").start(new Answering(), null, transactionManager, none));
        assertThrows(NullPointerException.class,
                     () -> new SimpleEntryConduit("bad").start(new Answering(), space, null, none));
    }
}
