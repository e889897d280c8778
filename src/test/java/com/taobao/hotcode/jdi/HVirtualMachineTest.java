/*
 * Drives one debuggee through test methods that JUnit runs in name order, a_ to g_, sharing static
 * state. runToBreakpoint resumes the target, records every event in seen and returns the first
 * breakpoint. Test a stores it in stop, and stop's still-suspended thread is used for inspection
 * in b to e. Test f runs on to a second breakpoint inside a reloaded assist class. Test g ends the
 * target and checks what surfaces afterwards. Configuration is installed before launch, so the
 * wrapper is built with pump mode, fake entry events and the exception log; renaming a test
 * changes the order, and later tests would break.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;
import com.taobao.hotcode.jdi.util.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.taobao.hotcode.jdi.Debuggee.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One debuggee carrying what the agent leaves in a JVM, debugged through the wrapper in pump mode
 * the way the IDE configures it. The steps run in order: the target is stopped in an assist
 * method, inspected there, then runs on into a reloaded class, and finally goes away.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HVirtualMachineTest {

    /**
     * nanoTime gives each run its own log file; close deletes it.
     */
    private static final File exceptionLog = new File(System.getProperty("java.io.tmpdir"),
            "hotcode-jdi-test-" + System.nanoTime() + ".log");

    private static Debuggee debuggee;
    private static HVirtualMachine vm;
    private static EventRequestManager erm;
    /**
     * Requests created once in launch, which later tests compare events against and delete.
     */
    private static ClassPrepareRequest everyPrepare;
    private static ClassPrepareRequest fooPrepare;
    private static MethodEntryRequest entryRequest;
    private static MethodExitRequest exitRequest;
    /**
     * Created by runToBreakpoint on the first preparation of sample.Foo$$A$1, and null until then.
     */
    private static BreakpointRequest stopRequest;
    /**
     * The first breakpoint hit; its set is never resumed before test f, so its thread stays
     * stopped for tests b to e.
     */
    private static BreakpointEvent stop;
    /**
     * Accumulates every event that runToBreakpoint removes; test f clears it so only its own run
     * is counted.
     */
    private static final List<Event> seen = new ArrayList<Event>();

    @BeforeClass
    public static void launch() throws Exception {
        Configuration.setInstance(new Configuration() {
            @Override
            public boolean pumpEvents() {
                return true;
            }

            @Override
            public boolean fakeMethodEntryEvents() {
                return true;
            }

            @Override
            public File getFileToLogJDIExceptions() {
                return exceptionLog;
            }
        });
        // Hiding is switched on through the installed instance after setInstance, so test d can
        // flip it and restore it.
        Configuration.getInstance().setHideHotcodeFrames(true);
        debuggee = Debuggee.launch("sample.Main", true, true);
        vm = (HVirtualMachine) debuggee.vm;
        erm = vm.eventRequestManager();
        // everyPrepare's wildcard and fooPrepare's exact name overlap on sample.Foo, so test a can
        // check that each request gets its own event exactly once.
        everyPrepare = erm.createClassPrepareRequest();
        everyPrepare.addClassFilter("sample.*");
        everyPrepare.enable();
        fooPrepare = erm.createClassPrepareRequest();
        fooPrepare.addClassFilter("sample.Foo");
        fooPrepare.enable();
        // Thread start events let test a check that agent threads are never reported.
        erm.createThreadStartRequest().enable();
        // Entry and exit requests are filtered by name before Foo is loaded, so they must cover
        // Foo and its assist classes from the start.
        entryRequest = erm.createMethodEntryRequest();
        entryRequest.addClassFilter("sample.Foo");
        entryRequest.enable();
        exitRequest = erm.createMethodExitRequest();
        exitRequest.addClassFilter("sample.Foo");
        exitRequest.enable();
    }

    @AfterClass
    public static void close() {
        // The debuggee is closed before the Configuration is cleared.
        debuggee.close();
        Configuration.setInstance(null);
        exceptionLog.delete();
    }

    /**
     * Resumes the target and hands back the first breakpoint event, resuming every other set.
     */
    private static BreakpointEvent runToBreakpoint(int stopLine) throws Exception {
        // Resumes the whole VM, including any thread left stopped at an earlier breakpoint.
        vm.resume();
        while (true) {
            EventSet set = vm.eventQueue().remove(20000);
            assertNotNull("no breakpoint reached", set);
            BreakpointEvent hit = null;
            for (Event e : set) {
                seen.add(e);
                // Only the first breakpoint in a set is returned, but every event, including later
                // breakpoints, still goes into seen.
                if (e instanceof BreakpointEvent && hit == null) {
                    hit = (BreakpointEvent) e;
                }
                // With stopLine > 0, the breakpoint is placed once, while the set preparing
                // Foo$$A$1 is still suspended, so it is in place before the class runs; with
                // stopLine 0 no breakpoint is added and the requests already made decide where the
                // run stops.
                if (e instanceof ClassPrepareEvent && stopLine > 0 && stopRequest == null
                        && ((ClassPrepareEvent) e).referenceType().name().equals("sample.Foo$$A$1")) {
                    stopRequest = erm.createBreakpointRequest(
                            ((ClassPrepareEvent) e).referenceType().locationsOfLine(stopLine).get(0));
                    stopRequest.enable();
                }
            }
            // The set holding the breakpoint is returned unresumed, so its thread stays stopped
            // for inspection.
            if (hit != null) {
                return hit;
            }
            set.resume();
        }
    }

    private static List<String> names(List<? extends ReferenceType> types) {
        List<String> result = new ArrayList<String>();
        for (ReferenceType t : types) {
            result.add(t.name());
        }
        return result;
    }

    private static List<String> fieldNames(ReferenceType type) {
        List<String> result = new ArrayList<String>();
        for (Field f : type.allFields()) {
            result.add(f.name());
        }
        return result;
    }

    private static List<String> frameNames(List<StackFrame> frames) {
        List<String> result = new ArrayList<String>();
        for (StackFrame f : frames) {
            // Every frame from the wrapper must be an HStackFrame, or this fails before the name
            // is built.
            assertTrue(f instanceof HStackFrame);
            result.add(f.location().declaringType().name() + "." + f.location().method().name());
        }
        return result;
    }

    /**
     * Each event once per debugger request: a class prepared, and an entry into the class's own
     * methods until its first reload, then into its assist class's.
     */
    @Test
    public void a_debuggerEventsArriveOnceWrappedAndAgentEventsNever() throws Exception {
        // The STOP marker's line in Foo$$A$1.java is the line the breakpoint is placed on once
        // that class is prepared.
        stop = runToBreakpoint(Debuggee.lineOf("sample/Foo$$A$1.java", "STOP"));
        assertTrue(vm.isHotCodePresent());
        assertTrue(stop instanceof com.taobao.hotcode.jdi.event.HBreakpointEvent);
        // The event carries the wrapper-side request object created in runToBreakpoint.
        assertEquals(stopRequest, stop.request());
        List<String> entered = new ArrayList<String>();
        List<String> everyPrepared = new ArrayList<String>();
        List<String> fooPrepared = new ArrayList<String>();
        for (Event e : seen) {
            if (e instanceof ThreadStartEvent) {
                assertFalse(((ThreadStartEvent) e).thread().name().startsWith("hotcode-"));
            }
            // Prepare events not from everyPrepare are counted as fooPrepare's, the only other
            // class prepare request.
            if (e instanceof ClassPrepareEvent) {
                (everyPrepare.equals(e.request()) ? everyPrepared : fooPrepared).add(((ClassPrepareEvent) e).referenceType().name());
            }
            if (e instanceof MethodEntryEvent) {
                assertEquals(entryRequest, e.request());
                entered.add(where(((MethodEntryEvent) e).method()));
            }
        }
        // No duplicate names, so the wildcard request saw each class prepared once.
        assertEquals(new HashSet<String>(everyPrepared).size(), everyPrepared.size());
        assertTrue(everyPrepared.containsAll(Arrays.asList("sample.Main", "sample.Foo", "sample.Foo$$A$1")));
        // fooPrepare names only sample.Foo, yet its assist class Foo$$A$1 is reported to it as
        // well.
        assertEquals(Arrays.asList("sample.Foo", "sample.Foo$$A$1"), fooPrepared);
        // Entries are Foo's own <clinit> and <init> until its first reload, then assist class
        // $$A$1's <clinit> and work, with no agent methods in between.
        assertEquals(Arrays.asList("sample.Foo.<clinit>", "sample.Foo.<init>", "sample.Foo$$A$1.<clinit>",
                "sample.Foo$$A$1.work"), entered);
        // Deleting through the wrapper must empty both the wrapper's list and the target-side
        // list.
        erm.deleteEventRequest(entryRequest);
        assertTrue(erm.methodEntryRequests().isEmpty());
        assertTrue(vm.underlying().eventRequestManager().methodEntryRequests().isEmpty());
    }

    @Test
    public void b_agentMachineryIsHiddenFromListings() {
        List<String> threads = new ArrayList<String>();
        for (ThreadReference t : vm.allThreads()) {
            assertTrue(t instanceof HThreadReference);
            threads.add(t.name());
        }
        assertTrue(threads.contains("main"));
        // The agent's thread is hidden from the wrapper's list but present in the underlying
        // machine's.
        assertFalse(threads.contains("hotcode-debugger-thread"));
        List<String> raw = new ArrayList<String>();
        for (ThreadReference t : vm.underlying().allThreads()) {
            raw.add(t.name());
        }
        assertTrue(raw.contains("hotcode-debugger-thread"));

        List<String> classes = names(vm.allClasses());
        // The $$S$ class is hidden from listings while the $$A$ assist class is still listed.
        assertFalse(classes.contains("sample.Foo$$S$1"));
        assertTrue(classes.contains("sample.Foo$$A$1"));
        // Looking up Bar by name returns Bar and Bar$$M$2, while Baz returns only Baz$$M$1.
        assertEquals(java.util.Arrays.asList("sample.Bar", "sample.Bar$$M$2"), names(vm.classesByName("sample.Bar")));
        assertEquals(Collections.singletonList("sample.Baz$$M$1"), names(vm.classesByName("sample.Baz")));
        assertTrue(vm.topLevelThreadGroups().get(0) instanceof HThreadGroupReference);
        // Thread groups are wrapped both in the top-level list and when reached through a thread's
        // parent chain.
        assertTrue(stop.thread().threadGroup().parent() instanceof HThreadGroupReference);
        assertTrue(vm.mirrorOf("x") instanceof HStringReference);
        assertTrue(vm.mirrorOf(1) instanceof HIntegerValue);
    }

    @Test
    public void c_typesMergeTheNewestAssistClass() throws Exception {
        ClassType foo = (ClassType) vm.classesByName("sample.Foo").get(0);
        // Foo's field list merges fields from its newest assist class and leaves out
        // __hotcode_static_fields__.
        List<String> fields = fieldNames(foo);
        assertTrue(fields.contains("value"));
        assertTrue(fields.contains("added"));
        assertFalse(fields.contains("__hotcode_static_fields__"));
        Field added = foo.fieldByName("added");
        assertEquals("sample.Foo$$A$1", added.declaringType().name());
        // A field added to Foo's assist class does not appear on an unrelated type.
        assertEquals(null, vm.classesByName("sample.Bar").get(0).fieldByName("added"));

        Value value = foo.getValue(added);
        // Reading the added static field through Foo yields the string the sample code stores
        // there.
        assertEquals("static:9-added-I", ((StringReference) value).value());
        Field mood = foo.fieldByName("mood");
        // Frame 0 runs in the assist class, yet its this object is the Foo instance, so its
        // instance field mood can be read through it.
        ObjectReference that = stop.thread().frame(0).thisObject();
        assertEquals("instance:1-mood-I", ((StringReference) that.getValues(Arrays.asList(mood)).get(mood)).value());

        // Foo's nested types are reported as sample.Foo$Inner$$M$1.
        assertEquals(Collections.singletonList("sample.Foo$Inner$$M$1"), names(foo.nestedTypes()));
        // groom is found on Foo although the assist class declares it, and a missing name and
        // signature give null.
        Method groom = foo.concreteMethodByName("groom", "(ILjava/lang/String;)Ljava/lang/String;");
        assertTrue(groom instanceof HMethod);
        assertEquals("sample.Foo$$A$1", groom.declaringType().name());
        assertEquals(null, foo.concreteMethodByName("missing", "()I"));

        ReferenceType assist = vm.classesByName("sample.Foo$$A$1").get(0);
        assertEquals("Ljava/lang/Object;Ljava/lang/Comparable<Lsample/Foo;>;", assist.genericSignature());
    }

    @Test
    public void d_framesHideTheAgentOnlyWhileHidingIsOn() throws Exception {
        ThreadReference thread = stop.thread();
        // With hiding on, only three frames are visible, and frameCount, frame(i) and
        // frames(start, length) all index that hidden view: frame(1) is viaAgent, and frames(1, 2)
        // are the last two.
        List<String> expected = java.util.Arrays.asList("sample.Foo$$A$1.work", "sample.Foo.viaAgent", "sample.Main.main");
        assertEquals(expected, frameNames(thread.frames()));
        assertEquals(3, thread.frameCount());
        assertEquals("sample.Foo.viaAgent", frameNames(Collections.singletonList(thread.frame(1))).get(0));
        assertEquals(expected.subList(1, 3), frameNames(thread.frames(1, 2)));

        StackFrame top = thread.frame(0);
        assertEquals("sample.Foo", top.thisObject().referenceType().name());
        // The assist frame shows no arguments and one visible local, named local; the variable
        // named that is hidden.
        assertTrue(top.getArgumentValues().isEmpty());
        List<String> locals = new ArrayList<String>();
        for (LocalVariable v : top.visibleVariables()) {
            locals.add(v.name());
        }
        assertEquals(Collections.singletonList("local"), locals);
        assertEquals(null, top.visibleVariableByName("that"));

        // With hiding off, Dispatch.call and the instance method router appear and frameCount
        // follows; the finally block turns hiding back on for the later tests.
        Configuration.getInstance().setHideHotcodeFrames(false);
        try {
            List<String> all = frameNames(thread.frames());
            assertTrue(all.contains("com.taobao.hotcode2.Dispatch.call"));
            assertTrue(all.contains("sample.Foo.__hotcode_instance_method_router__"));
            assertEquals(all.size(), thread.frameCount());
        } finally {
            Configuration.getInstance().setHideHotcodeFrames(true);
        }
    }

    @Test
    public void e_invocationsAndWritesGoToTheTarget() throws Exception {
        ThreadReference thread = stop.thread();
        ClassType foo = (ClassType) vm.classesByName("sample.Foo").get(0);
        // The static call twice(21) returns 42 as a wrapped HIntegerValue.
        Value twice = foo.invokeMethod(thread, foo.methodsByName("twice").get(0),
                Collections.singletonList(vm.mirrorOf(21)), ClassType.INVOKE_SINGLE_THREADED);
        assertTrue(twice instanceof HIntegerValue);
        assertEquals(42, ((IntegerValue) twice).value());
        // A throwing invocation surfaces as InvocationException whose exception mirror is wrapped
        // as well.
        try {
            foo.invokeMethod(thread, foo.methodsByName("fail").get(0), Collections.<Value>emptyList(),
                    ClassType.INVOKE_SINGLE_THREADED);
            fail();
        } catch (InvocationException e) {
            assertTrue(e.exception() instanceof HObjectReference);
            assertEquals("java.lang.IllegalStateException", e.exception().referenceType().name());
        }
        // newInstance with Foo's first <init> gives a separate instance, wrapped.
        ObjectReference created = foo.newInstance(thread, foo.methodsByName("<init>").get(0),
                Collections.<Value>emptyList(), ClassType.INVOKE_SINGLE_THREADED);
        assertTrue(created instanceof HObjectReference);
        // A static write through the wrapper reads back as 5.
        foo.setValue(foo.fieldByName("counter"), vm.mirrorOf(5));
        assertEquals(5, ((IntegerValue) foo.getValue(foo.fieldByName("counter"))).value());

        ObjectReference that = thread.frame(0).thisObject();
        // Setting value to 9 on the new instance makes compute return 18, while the stopped this
        // object keeps its own value 7, so the write reached only the new instance.
        created.setValue(foo.fieldByName("value"), vm.mirrorOf(9));
        Value computed = created.invokeMethod(thread, foo.methodsByName("compute").get(0),
                Collections.<Value>emptyList(), ObjectReference.INVOKE_SINGLE_THREADED);
        assertEquals(18, ((IntegerValue) computed).value());
        assertEquals(7, ((IntegerValue) that.getValue(foo.fieldByName("value"))).value());

        // Enabling and then disabling a step request through the wrapper leaves the target-side
        // request disabled; it is deleted before the redefinition below.
        StepRequest step = erm.createStepRequest(thread, StepRequest.STEP_LINE, StepRequest.STEP_OVER);
        step.setEnabled(true);
        step.setEnabled(false);
        assertFalse(vm.underlying().eventRequestManager().stepRequests().get(0).isEnabled());
        erm.deleteEventRequest(step);
        ReferenceType main = vm.classesByName("sample.Main").get(0);
        // Main is redefined with its own compiled bytes from target/test-classes.
        vm.redefineClasses(Collections.singletonMap(main, Files.readAllBytes(new File("target/test-classes/sample/Main.class").toPath())));
    }

    @Test
    public void f_breakpointFollowsTheReloadIntoTheAssistClass() throws Exception {
        int line = Debuggee.lineOf("sample/Foo.java", "COMPUTE");
        // The COMPUTE marker sits on the same line in Foo.java and Foo$$A$10.java, so a breakpoint
        // made on Foo's location can be moved onto the reloaded assist class.
        assertEquals(line, Debuggee.lineOf("sample/Foo$$A$10.java", "COMPUTE"));
        ReferenceType foo = vm.classesByName("sample.Foo").get(0);
        BreakpointRequest compute = erm.createBreakpointRequest(foo.locationsOfLine(line).get(0));
        compute.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        compute.enable();
        MethodEntryRequest reloaded = erm.createMethodEntryRequest();
        // reloaded stays enabled, while disabled is enabled then disabled and must receive
        // nothing.
        reloaded.addClassFilter(foo);
        reloaded.enable();
        MethodEntryRequest disabled = erm.createMethodEntryRequest();
        disabled.addClassFilter(foo);
        disabled.enable();
        disabled.disable();
        seen.clear();

        // stopLine 0 adds no breakpoint, so the run stops at compute.
        BreakpointEvent hit = runToBreakpoint(0);
        List<String> exited = new ArrayList<String>();
        List<String> entered = new ArrayList<String>();
        int hits = 0;
        for (Event e : seen) {
            if (e instanceof MethodExitEvent) {
                assertEquals(exitRequest, e.request());
                exited.add(where(((MethodExitEvent) e).method()));
            } else if (e instanceof MethodEntryEvent) {
                assertEquals(reloaded, e.request());
                entered.add(where(((MethodEntryEvent) e).method()));
            } else if (e instanceof BreakpointEvent) {
                hits++;
            }
        }
        // Exits come only from exitRequest: work returning, then $$A$10's <clinit>; entries come
        // only from reloaded: $$A$10's <clinit> and compute.
        assertEquals(Arrays.asList("sample.Foo$$A$1.work", "sample.Foo$$A$10.<clinit>"), exited);
        assertEquals(Arrays.asList("sample.Foo$$A$10.<clinit>", "sample.Foo$$A$10.compute"), entered);
        // Exactly one breakpoint event reached the queue during this run.
        assertEquals(1, hits);
        // The wrapper's list holds only the requests made through it, in creation order.
        assertEquals(Arrays.asList(stopRequest, compute), erm.breakpointRequests());
        // Foo's field list now includes extra from its newest assist class.
        assertTrue(fieldNames(foo).contains("extra"));
        // Deleting the wrapper's requests also removes every target-side entry and exit request.
        erm.deleteEventRequests(Arrays.asList(reloaded, disabled, exitRequest));
        assertTrue(vm.underlying().eventRequestManager().methodEntryRequests().isEmpty());
        assertTrue(vm.underlying().eventRequestManager().methodExitRequests().isEmpty());

        assertEquals("sample.Foo$$A$10", hit.location().declaringType().name());
        assertEquals(compute, hit.request());

        erm.deleteEventRequest(compute);
        // After compute is deleted, no target-side breakpoint remains on its line;
        // deleteAllBreakpoints then clears the rest.
        for (BreakpointRequest r : vm.underlying().eventRequestManager().breakpointRequests()) {
            assertFalse(r.location().lineNumber() == line);
        }
        erm.deleteAllBreakpoints();
        assertTrue(vm.underlying().eventRequestManager().breakpointRequests().isEmpty());
    }

    @Test
    public void g_jdiExceptionsReachTheCallerAndTheLogOnce() throws Exception {
        // Two breakpoints share stop's location; changing the suspend policy of an enabled request
        // throws InvalidRequestStateException.
        BreakpointRequest enabled = erm.createBreakpointRequest(stop.location());
        BreakpointRequest disabled = erm.createBreakpointRequest(stop.location());
        enabled.enable();
        try {
            enabled.setSuspendPolicy(EventRequest.SUSPEND_NONE);
            fail();
        } catch (InvalidRequestStateException expected) {
            // reaches the caller unchanged
        }
        // Waiting for the process ensures the target is gone before the calls below.
        vm.exit(0);
        debuggee.process.waitFor();
        try {
            erm.createClassPrepareRequest().enable();
            fail();
        } catch (VMDisconnectedException expected) {
            // reaches the caller unchanged
        }
        try {
            disabled.enable();
            fail();
        } catch (VMDisconnectedException expected) {
            // reaches the caller unchanged
        }
        // Queued sets are drained until the pumped queue throws VMDisconnectedException.
        try {
            while (true) {
                assertNotNull(vm.eventQueue().remove(5000));
            }
        } catch (VMDisconnectedException expected) {
            // the pump closed the queue when the target went away
        }
        // The log must hold the class prepare failure and a VMDisconnectedException.
        String log = new String(Files.readAllBytes(exceptionLog.toPath()), "UTF-8");
        assertTrue(log.contains("[ERROR] [jdi] class prepare request"));
        assertTrue(log.contains("com.sun.jdi.VMDisconnectedException"));
        // Splitting with limit -1 gives one more piece than there are matches, so this checks
        // exactly two breakpoint request entries: the setSuspendPolicy failure and the failed
        // enable of disabled.
        assertEquals(2, log.split("\\[ERROR\\] \\[jdi\\] breakpoint request", -1).length - 1);
    }
}
