/*
 * Starts DiagnosticsManager.main once on its own thread with an instructions file in the working
 * directory, waits for the polling thread to turn that file into a status file, and keeps that
 * status text. Each test then drives the same manager with instruction strings through
 * executeDiagnosticsInstructions. The class setup takes the diagnostics subsystem name from the
 * parser and builds the instructions and status file names from its prefix, so DIAG and the file
 * fields must be set before anything else uses them. The manager, the poll thread and the captured
 * status text are static state shared by all tests. Teardown stops both threads and deletes the
 * files the run wrote, as removeOutputFiles also does before the run.
 */
package com.bradetec.sdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.ITracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the diagnostics manager from its start, DiagnosticsManager.main, with an instructions file
 * in the working directory, then drives it with the same instructions as a string.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DiagnosticsManagerTest
{
    /**
     * Used both to write the instructions file and to match the manager's output, so the
     * assertions expect output lines split by the platform separator.
     */
    private static final String NL = System.lineSeparator();

    /** The diagnostics subsystem's name, as the parser maps a "help" line to it. */
    private static String DIAG;
    /** Instructions file and status file names, which the manager builds from the same prefix. */
    private static File INSTRUCTIONS_FILE;
    /**
     * Must not exist after setup, since the setup instruction sends status output to STATUS_FILE
     * instead.
     */
    private static File DEFAULT_STATUS_FILE;
    /**
     * A relative name given to setup's statusFilePath, so it resolves against the working
     * directory like the other output files.
     */
    private static final File STATUS_FILE = new File("file-run.status");

    /**
     * Set once in startManagerWithInstructionsFile and read by every test and by stopManager.
     */
    private static Thread mainThread;
    private static Thread pollThread;
    private static IDiagnosticsManager manager;
    /**
     * Status file content captured right after the instructions file's pass, before later tests
     * can add to it.
     */
    private static String fileStatus;

    @BeforeAll
    static void startManagerWithInstructionsFile() throws Exception
    {
        // The diagnostics subsystem name comes from the parser's mapping of a bare "help" line.
        DIAG = ((InstructionsFileParser.Instruction) InstructionsFileParser.parse("help").get(0)).getSubsystemName();
        // Worked example: a name "abc.diag" gives the prefix "abc", then "AbcDiagnostics", so the
        // files are AbcDiagnostics.txt and AbcDiagnostics.status.
        String prefix = DIAG.substring(0, DIAG.indexOf('.'));
        String fileBase = Character.toUpperCase(prefix.charAt(0)) + prefix.substring(1) + "Diagnostics";
        INSTRUCTIONS_FILE = new File(fileBase + ".txt");
        DEFAULT_STATUS_FILE = new File(fileBase + ".status");
        // Clears files left by an earlier run, so existence and content checks see only this run's
        // output; it needs the three file fields set above.
        removeOutputFiles();

        // The setup line comes second but runs first; the last line marks the end of the pass.
        Files.writeString(INSTRUCTIONS_FILE.toPath(), String.join(NL,
            "# instructions for the test",
            "jvm.threads dumpState",
            DIAG + " setup statusFilePath=" + STATUS_FILE.getName() + " processInstructionsFileCount=1",
            "help",
            DIAG + " listAll",
            "late.component updateTraceLevel stringTraceLevel=b",
            "late.provider updateTraceLevel stringTraceLevel=basic_trace subsystemID=i9",
            "bogus", ""));

        // main runs on a separate thread and reads the instructions file written just above from
        // the working directory.
        mainThread = new Thread(() -> DiagnosticsManager.main(new String[0]), "test: DiagnosticsManager.main");
        mainThread.start();

        // The manager is only visible through DiagnosticsManagerAccess once main has created it,
        // so waiting here keeps manager from being null.
        await(() -> DiagnosticsManagerAccess.getManager() != null);
        manager = DiagnosticsManagerAccess.getManager();
        // The assignment inside the lambda stores whatever findPollThread finds, so pollThread is
        // set when the wait ends.
        await(() -> (pollThread = findPollThread()) != null);
        // The pass is over when the error for the last line ("bogus") is in the status file and
        // the poll thread is back in a timed wait.
        await(() -> read(STATUS_FILE).contains("*** Invalid syntax: bogus")
                    && pollThread.getState() == Thread.State.TIMED_WAITING);
        // Read once here, so later tests that write more status cannot change what the first test
        // checks.
        fileStatus = read(STATUS_FILE);
        // The instructions file goes once its pass is captured.
        Files.delete(INSTRUCTIONS_FILE.toPath());
        // main registers its sample providers last of all
        await(() -> manager.getRegistrationList().containsKey(prefix + ".mq.debug"));
    }

    @AfterAll
    static void stopManager() throws Exception
    {
        // The polling loop and main's sleep have no exit; nothing else ends these threads.
        stop(pollThread);
        // The main thread is stopped after the poll thread; stop fails the teardown if a thread
        // outlives its join.
        stop(mainThread);
        // Removes every trace, state, heap dump and status file that the manager and the tests
        // wrote.
        removeOutputFiles();
    }

    @Test
    void instructionsFileIsProcessedIntoTheStatusFile() throws Exception
    {
        // The setup instruction sent status output to STATUS_FILE, so no file with the default
        // name may exist.
        assertFalse(DEFAULT_STATUS_FILE.exists(), "setup moved the status file");
        // A missing message makes indexOf return -1. A missing setup message would still pass this
        // check (-1 < x), but a missing dumpState message fails it (x < -1 is false).
        assertTrue(fileStatus.indexOf("processInstructionsFileCount is set to 1")
                   < fileStatus.indexOf("Executing dumpState in jvm.threads"), fileStatus);
        // Part of the help text printed for the bare "help" line.
        assertTrue(fileStatus.contains("Specify multiple lines using the following format:"), fileStatus);
        String list = section(fileStatus, "Executing listAll in " + DIAG);
        // listAll prints one name per line, so each name is matched with line separators on both
        // sides to rule out partial matches.
        assertTrue(list.contains(NL + DIAG + NL) && list.contains(NL + "jvm.heap" + NL), list);

        // jvm.threads dumpState writes to a file named after the subsystem in the working
        // directory and reports its absolute path.
        File threadsState = new File("jvm.threads.state");
        assertTrue(fileStatus.contains("The thread dump is written to file " + threadsState.getAbsolutePath()), fileStatus);
        String threadDump = read(threadsState);
        assertTrue(threadDump.contains("** Full thread dump:"), threadDump);
        // The dump must list the poll thread as a daemon under its quoted name.
        assertTrue(threadDump.contains("\"" + pollThread.getName() + "\", daemon"), threadDump);

        // a trace request for a name that is not registered waits for it
        assertTrue(fileStatus.contains("The trace level will be updated when 'late.component' registers"), fileStatus);
        // Registering the component now applies the queued request: level "b" is matched against
        // the component's table "1=a,2=b" and shown as "2=b".
        new DiagnosticsManager.TestMFComponent("late.component", "1=a,2=b").register();
        assertTrue(manager.executeDiagnosticsInstructions("late.component showTraceLevel")
                   .contains("The trace level is: '2=b'"));
        // The queued request carried subsystemID=i9, so it applies when instance i9 registers, and
        // basic_trace opens a trace file named name.id.trace.
        new DiagnosticsManager.TestMultiInstSubsystem("late.provider", "i9").register();
        assertTrue(new File("late.provider.i9.trace").exists(), "the queued request opened the provider's trace file");
    }

    @Test
    void stringInstructionsDescribeAndListTheRegisteredSubsystems()
    {
        // "mf.ds.*" matches names that start with "mf.ds.", and "*" matches all names.
        String out = manager.executeDiagnosticsInstructions(String.join(NL,
            "mf.ds.* describe", "* describe", DIAG + " describeAll", DIAG + " listAll"));

        String wildcard = section(out, "Executing describe in mf.ds.*");
        assertTrue(wildcard.contains(NL + "mf.ds.subsys1: Tests single instance diagnostics providers"), wildcard);
        assertTrue(wildcard.contains(NL + "mf.ds.subsys2: "), wildcard);
        // subsys3 lacks the "mf.ds." prefix, so the wildcard describe leaves it out.
        assertFalse(wildcard.contains("subsys3: "), wildcard);
        assertTrue(wildcard.contains("    'stringTraceLevel' Values: no_trace | basic_trace | verbose_trace"), wildcard);
        assertTrue(section(out, "Executing describe in *").contains(NL + "subsys3: "));
        assertTrue(section(out, "Executing describeAll").contains(NL + "jvm.heap: Generates diagnostics JVM heap dumps."));
        String list = section(out, "Executing listAll");
        // A multi-instance provider is listed once per instance, with its ID on the same line.
        assertTrue(list.contains(NL + "mf.util subsystemID=i3" + NL), list);
        assertTrue(list.contains(NL + "multiSubsys2 subsystemID=i5" + NL), list);

        // Each registered name maps to an array of its instance IDs; the test does not rely on
        // their order, hence the sort.
        HashMap registrations = manager.getRegistrationList();
        String[] ids = (String[]) registrations.get("multiSubsys2");
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"i4", "i5"}, ids);
        // A single-instance subsystem is registered with an empty ID array.
        assertEquals(0, ((String[]) registrations.get("subsys3")).length);
    }

    @Test
    void remoteSetupLeavesTheStatusFileAndCountAlone()
    {
        File remote = new File("remote.status");
        // Instructions sent as a string count as remote diagnostics: setup accepts neither the
        // status path nor the new count.
        String out = manager.executeDiagnosticsInstructions(
            DIAG + " setup statusFilePath=" + remote.getName() + " processInstructionsFileCount=3");

        assertTrue(out.contains("*** 'statusFilePath' is ignored in remote diagnostics"), out);
        // The path never appears in the output, so the status file was not moved.
        assertFalse(out.contains(remote.getAbsolutePath()), out);
        assertFalse(out.contains("processInstructionsFileCount is set to 3"), out);
    }

    @Test
    void dumpStateWritesTheStateFileOfEachProvider() throws Exception
    {
        // mf.util is multi-instance, so the dumpState line without subsystemID finds no instance,
        // while the line with i3 writes a file.
        String out = manager.executeDiagnosticsInstructions(String.join(NL,
            "mf.ds.subsys1 dumpState", "mf.util dumpState subsystemID=i3", "mf.util dumpState", DIAG + " dumpState"));

        // Each provider's state file is named name.state or name.id.state and holds its state text
        // plus a line separator.
        for (String name : new String[] {"mf.ds.subsys1.state", "mf.util.i3.state"})
        {
            File state = new File(name);
            assertTrue(out.contains("State written to file " + state.getAbsolutePath()), out);
            assertEquals("initialState" + NL, read(state));
        }
        assertTrue(out.contains("*** Cannot find subsystem mf.util instance ID is null"), out);
        // The diagnostics subsystem's own dumpState prints its registrations and descriptions in
        // the output.
        String diag = section(out, "Executing dumpState in " + DIAG);
        assertTrue(diag.contains(" * Registered subsystems:") && diag.contains(" * Diagnostics subsystem descriptions"), diag);
    }

    @Test
    void heapDumpWritesAnHprofFile() throws Exception
    {
        String out = manager.executeDiagnosticsInstructions("jvm.heap dumpState");

        // The file name has a number between "jvm.heap_" and ".hprof", so it is taken from the
        // output rather than built by the test.
        Matcher m = Pattern.compile("Binary heap dump was written to file '(jvm\\.heap_\\d+\\.hprof)'").matcher(out);
        assertTrue(m.find(), out);
        File dump = new File(m.group(1));
        try
        {
            // An HPROF file starts with the ASCII text "JAVA PROFILE". copyOf pads a shorter file
            // with zero bytes, so a short dump fails the comparison instead of throwing.
            byte[] head = Arrays.copyOf(Files.readAllBytes(dump.toPath()), 12);
            assertEquals("JAVA PROFILE", new String(head, "US-ASCII"));
        }
        finally
        {
            // Deleted in finally, so the dump is removed even when the check fails.
            dump.delete();
        }
    }

    @Test
    void providerTracingStartsAgainAfterNoTrace() throws Exception
    {
        // The second line gives no stringTraceLevel, and the last turns tracing off again; tracing
        // must start again after the first no_trace.
        String out = manager.executeDiagnosticsInstructions(String.join(NL,
            "mf.util updateTraceLevel stringTraceLevel=basic_trace subsystemID=i3",
            "mf.util updateTraceLevel subsystemID=i3",
            "mf.util showTraceLevel subsystemID=i3",
            "mf.util updateTraceLevel stringTraceLevel=no_trace subsystemID=i3",
            "mf.util updateTraceLevel stringTraceLevel=verbose_trace subsystemID=i3",
            "mf.util updateTraceLevel stringTraceLevel=no_trace subsystemID=i3"));

        File trace = new File("mf.util.i3.trace");
        assertTrue(out.contains("Tracer file for 'mf.util' is '" + trace.getAbsolutePath() + "'"), out);
        // showTraceLevel, run after the line without a level, reports basic_trace.
        assertTrue(out.contains("Trace level is: basic_trace"), out);
        String traced = read(trace);
        // Both starts are in the trace file, so turning tracing off and on again adds to the same
        // file.
        assertTrue(traced.contains("Start tracing with tracing level 'basic_trace'"), traced);
        assertTrue(traced.contains("Start tracing with tracing level 'verbose_trace'"), traced);
    }

    @Test
    void componentTraceLevelTakesNamesAndIntegerMasks()
    {
        // Built from DIAG's prefix, the same way the file names are.
        String component = DIAG.substring(0, DIAG.indexOf('.')) + ".ds.component";
        String byName = manager.executeDiagnosticsInstructions(
            component + " updateTraceLevel stringTraceLevel=startup,pass,nosuch");
        // An unknown name is reported and skipped, while the valid names are still applied.
        assertTrue(byName.contains("'nosuch' is invalid - ignored"), byName);
        // Each accepted name is shown with its bit value: startup is 16 and pass is 64.
        assertTrue(byName.contains("16=startup") && byName.contains("64=pass"), byName);

        String byMask = manager.executeDiagnosticsInstructions(String.join(NL,
            component + " updateTraceLevel integerTraceLevel=2048", component + " showTraceLevel"));
        // integerTraceLevel takes the bit mask itself, and 2048 is shown with its name
        // fault_detection.
        assertTrue(byMask.contains("The new trace level is: '2048=fault_detection'"), byMask);
        assertTrue(byMask.contains("The trace level is: '2048=fault_detection'"), byMask);
    }

    @Test
    void boundedTracerRollsOverIntoItsOverflowFile() throws Exception
    {
        // getTracer(2000) caps the trace output at 2000 bytes, split between the base file and its
        // overflow file.
        ITracer tracer = DiagnosticsManagerAccess.createContext(new DiagnosticsManager.TestSubsystem("roll.test"))
            .getTracer(2000);
        // With a one-byte separator these lines come to 10×7 + 90×8 + 200×9 = 2590 bytes, above
        // the cap, so the tracer must roll over.
        for (int i = 0; i < 300; i++)
        {
            tracer.trace("line " + i, false);
        }
        tracer.close();

        File base = new File("roll.test.trace");
        File overflow = new File("roll.test_ovrflw.trace");
        // getFilePath still reports the base file after the rollover.
        assertEquals(base.getAbsolutePath(), tracer.getFilePath());
        assertTrue(base.length() + overflow.length() <= 2000, base.length() + " + " + overflow.length());
        // The first line has been rolled out of the base file.
        assertFalse(read(base).contains("line 0" + NL));
        // The newest line ends the overflow file.
        assertTrue(read(overflow).endsWith("line 299" + NL));
    }

    @Test
    void historyTrackerListsTheNewestItemsOldestFirst()
    {
        // Three reusable buffers make up the tracker's slots; getHistoryItem hands out the next
        // one, and the caller overwrites it.
        StringBuffer[] slots = new StringBuffer[3];
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = new StringBuffer();
        }
        IDiagnosticsHistoryTracker tracker = DiagnosticsManagerAccess
            .createContext(new DiagnosticsManager.TestSubsystem("history.test"))
            .createHistoryTrackerObject("events", slots);
        // Five items in three slots: event0 and event1 are overwritten, leaving event2, event3 and
        // event4.
        for (int i = 0; i < 5; i++)
        {
            StringBuffer item = (StringBuffer) tracker.getHistoryItem();
            item.setLength(0);
            item.append("event").append(i);
        }

        StringBuffer history = new StringBuffer();
        tracker.appendHistory(history, false);
        // lines[0] comes before the title in lines[1], and lines[2] to lines[4] hold the three
        // items, making five lines in all.
        String[] lines = history.toString().split(NL);
        assertEquals("events", lines[1]);
        assertEquals(5, lines.length, history.toString());
        for (int i = 0; i < 3; i++)
        {
            // Each item is prefixed by a timestamp made of digits followed by "UTC".
            assertTrue(lines[2 + i].matches("\\d+UTC event" + (2 + i)), lines[2 + i]);
        }
    }

    @Test
    void smallMainsPrintTheirResults() throws Exception
    {
        File inst = new File("inst.txt");
        // The input for InstructionsFileParser.main, whose output must show this line parsed.
        Files.writeString(inst.toPath(), "mf.util dumpState subsystemID=i3" + NL);
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped so the printed output of the three mains can be checked; autoflush
        // sends each println to the buffer.
        System.setOut(new PrintStream(captured, true));
        try
        {
            com.bradetec.sdf.Version.main(new String[0]);
            DiagnosticsHistoryTracker.main(new String[0]);
            InstructionsFileParser.main(new String[0]);
        }
        finally
        {
            // Restored in finally, so a failing main does not leave System.out redirected for
            // other tests.
            System.setOut(stdout);
            inst.delete();
        }
        String out = captured.toString();
        assertTrue(out.contains("MAJOR_VERSION=7" + NL + "MINOR_VERSION=6.0" + NL + "BUILD_NUMBER=271" + NL), out);
        assertTrue(out.contains(" 39" + NL) && out.contains(" 58" + NL) && !out.contains(" 38" + NL), out);
        // The parser prints the instruction, then its arguments as a map.
        assertTrue(out.contains("mf.util dumpState" + NL + "{subsystemID=i3}"), out);
    }

    /** The text from the "Executing" line that contains the marker to the next one. */
    private static String section(String out, String marker)
    {
        // The section runs from the marker to the next " - Executing " header, or to the end of
        // the output for the last section.
        int start = out.indexOf(marker);
        // Fails with the whole output shown when the marker is missing.
        assertTrue(start >= 0, out);
        int end = out.indexOf(" - Executing ", start + marker.length());
        return end < 0 ? out.substring(start) : out.substring(start, end);
    }

    private static Thread findPollThread()
    {
        // Searches all live threads for one whose name starts with the poll thread's name.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getName().startsWith("DiagnosticsManager: Executes diagnostics requests"))
            {
                return t;
            }
        }
        return null;
    }

    /** Waits longer than the manager's default poll period (20 s): a manager that another test class
     *  made first polls at its own pace. */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Checks every 20 ms until the condition holds; after 40 s, assertTrue fails the test.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static void stop(Thread thread) throws InterruptedException
    {
        // Null when setup failed before the thread was found.
        if (thread != null)
        {
            // join waits up to 5 s for the thread to finish after stop.
            thread.stop();
            thread.join(5000);
            assertFalse(thread.isAlive(), thread.getName());
        }
    }

    private static String read(File file)
    {
        try
        {
            // A missing or unreadable file reads as an empty string, so a caller's contains check
            // fails instead of throwing.
            return file.exists() ? Files.readString(file.toPath()) : "";
        }
        catch (IOException e)
        {
            return "";
        }
    }

    private static void removeOutputFiles()
    {
        // Scans the working directory for the named input and status files and for every .trace,
        // .state and jvm.heap_N.hprof file.
        File[] files = new File(".").getAbsoluteFile().listFiles();
        for (File f : files)
        {
            String n = f.getName();
            // The two derived files are compared by absolute path, the others by name alone.
            if (f.equals(INSTRUCTIONS_FILE.getAbsoluteFile()) || f.equals(DEFAULT_STATUS_FILE.getAbsoluteFile())
                || n.equals(STATUS_FILE.getName()) || n.equals("inst.txt")
                || n.endsWith(".trace") || n.endsWith(".state") || n.matches("jvm\\.heap_\\d+\\.hprof"))
            {
                f.delete();
            }
        }
    }
}
