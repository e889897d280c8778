/*
 * Tests HVirtualMachineManager against real child JVMs started by Debuggee. They check when the
 * manager wraps the machine it creates, that a VMConnectionController supplied by Configuration
 * sees the connection being wrapped, the machine being created and packets in both directions, and
 * that the wrapper's queue hides agent threads and notices the agent once classes load. They also
 * check that descriptor values read from the target parse, and that method entry and exit requests
 * on a reloadable class follow its calls into the class's assist classes. A test may install its
 * own Configuration; the @After hook clears it afterwards.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.ConnectionWrapper;
import com.taobao.hotcode.jdi.util.HotCodeFieldDescriptor;
import com.taobao.hotcode.jdi.util.HotCodeMethodDescriptor;
import com.taobao.hotcode.jdi.util.VMConnectionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HVirtualMachineManagerTest {

    @After
    public void resetConfiguration() {
        // Configuration is process-wide, so a test's override is cleared here before it can leak
        // into the next test.
        Configuration.setInstance(null);
    }

    @Test
    public void suspendedVmComesBackWrappedWithItsManagers() throws Exception {
        // Launched suspended and without the agent, the machine still comes back wrapped.
        try (Debuggee d = Debuggee.launch("sample.Idle", false, true)) {
            assertTrue(d.vm instanceof HVirtualMachine);
            HVirtualMachine hvm = (HVirtualMachine) d.vm;
            assertNotNull(hvm.eventManager());
            assertNotNull(hvm.breakpointManager());
            // Thread lists go through the wrapper, so each one must be an HThreadReference.
            assertFalse(hvm.allThreads().isEmpty());
            for (ThreadReference t : hvm.allThreads()) {
                assertTrue(t instanceof HThreadReference);
            }
        }
    }

    @Test
    public void runningVmWithoutAgentComesBackRawAndTheControllerSeesIt() throws Exception {
        // The counters are atomic so increments from whichever threads the packet hooks run on are
        // visible to the assertions below.
        final AtomicInteger read = new AtomicInteger();
        final AtomicInteger written = new AtomicInteger();
        // Collects callback arguments in call order: the original connection and its wrapper, then
        // the connection and machine from onVirtualMachineCreated.
        final List<Object> created = new ArrayList<Object>();
        Configuration.setInstance(new Configuration() {
            @Override
            public VMConnectionController getVMConnectionController() {
                return new VMConnectionController() {
                    public void onConnectionWrapped(Object origin, Object modified) {
                        created.add(origin);
                        created.add(modified);
                    }

                    public void onVirtualMachineCreated(Object connection, Object vm) {
                        created.add(connection);
                        created.add(vm);
                    }

                    // Both packet hooks pass the bytes through unchanged and only count them.
                    public byte[] connectionReadPacket(Object connection, byte[] packet) {
                        read.incrementAndGet();
                        return packet;
                    }

                    public byte[] connectionWritePacket(Object connection, byte[] packet) {
                        written.incrementAndGet();
                        return packet;
                    }

                    public boolean connectionClosing(Object connection) {
                        return true;
                    }
                };
            }
        });
        // Launched running and without the agent, the manager hands back the raw machine.
        try (Debuggee d = Debuggee.launch("sample.Idle", false, false)) {
            assertFalse(d.vm instanceof HVirtualMachine);
            // Four entries in all. The first is the original connection, not a ConnectionWrapper.
            // The second is its wrapper, the same object that onVirtualMachineCreated then
            // receives as the third. The fourth is the returned machine.
            assertEquals(4, created.size());
            assertFalse(created.get(0) instanceof ConnectionWrapper);
            assertTrue(created.get(1) instanceof ConnectionWrapper);
            assertSame(created.get(1), created.get(2));
            assertSame(d.vm, created.get(3));
            // Packets flowed through the controller in both directions while attaching.
            assertTrue(read.get() > 0 && written.get() > 0);
            // A fresh manager over the same bootstrap manager lists connected machines wrapped,
            // even though createVirtualMachine returned this one raw.
            List<VirtualMachine> connected = new HVirtualMachineManager(Bootstrap.virtualMachineManager()).connectedVirtualMachines();
            assertFalse(connected.isEmpty());
            for (VirtualMachine vm : connected) {
                assertTrue(vm instanceof HVirtualMachine);
            }
        }
    }

    /**
     * The agent loads after the start; the queue passes sets straight through.
     */
    @Test
    public void passThroughQueueDetectsTheAgentAndHidesItsThreads() throws Exception {
        // With the agent and a suspended start, the agent has not run yet, so isHotCodePresent
        // starts false.
        try (Debuggee d = Debuggee.launch("sample.Idle", true, true)) {
            HVirtualMachine vm = (HVirtualMachine) d.vm;
            assertFalse(vm.isHotCodePresent());
            vm.eventRequestManager().createThreadStartRequest().enable();
            ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
            prepare.addClassFilter("sample.Idle");
            prepare.enable();
            // The wrapper's request manager lists only the class prepare request created here.
            assertEquals(1, vm.eventRequestManager().classPrepareRequests().size());
            vm.resume();
            ClassPrepareEvent idle = null;
            // Every set without Idle's prepare event is resumed; thread start events along the way
            // must never name a thread starting with "hotcode-".
            while (idle == null) {
                EventSet set = vm.eventQueue().remove(20000);
                assertNotNull(set);
                for (Event e : set) {
                    if (e instanceof ThreadStartEvent) {
                        assertFalse(((ThreadStartEvent) e).thread().name().startsWith("hotcode-"));
                    } else if (e instanceof ClassPrepareEvent) {
                        idle = (ClassPrepareEvent) e;
                    }
                }
                // The set carrying Idle's prepare event stays suspended, so the prepared type can
                // be used for the descriptor checks below.
                if (idle == null) {
                    set.resume();
                }
            }
            // The event reports the very request object the test created through the wrapper.
            assertEquals(prepare, idle.request());
            assertTrue(vm.isHotCodePresent());

            ReferenceType type = idle.referenceType();
            // A field descriptor is read from five values: name, descriptor, modifiers as a
            // string, the proxy flag as a string, and the declaring class object.
            List<Value> field = Arrays.<Value>asList(vm.mirrorOf("f"), vm.mirrorOf("I"), vm.mirrorOf("9"),
                    vm.mirrorOf("true"), type.classObject());
            HotCodeFieldDescriptor fd = HotCodeFieldDescriptor.read(field);
            assertEquals("f", fd.getName());
            assertEquals("I", fd.getDesc());
            // The modifiers string "9" comes back as the int 9, and "true" as a set proxy flag.
            assertEquals(9, fd.getModifiers());
            assertTrue(fd.isUseProxyField());
            assertEquals("sample.Idle", fd.getDeclaringType().name());
            // A method descriptor is read from seven values. "no" reads as no proxy method, the
            // null entry gives a null versioned name, and the last string is the versioned
            // descriptor.
            List<Value> method = Arrays.<Value>asList(vm.mirrorOf("m"), vm.mirrorOf("()V"), vm.mirrorOf("1"),
                    vm.mirrorOf("no"), type.classObject(), null, vm.mirrorOf("(I)V"));
            HotCodeMethodDescriptor md = HotCodeMethodDescriptor.read(method);
            assertEquals("m", md.getName());
            assertFalse(md.isUseProxyMethod());
            assertNull(md.getVerName());
            assertEquals("(I)V", md.getVerDesc());

            // Deleting through the wrapper also removes the request underneath; the check still
            // allows at most one class prepare request to remain there.
            vm.eventRequestManager().deleteEventRequest(prepare);
            assertTrue(vm.underlying().eventRequestManager().classPrepareRequests().size() <= 1);
        }
    }

    /**
     * With the plugin's settings (pump mode, no fake entry events), entry and exit requests on a
     * reloadable type, by type or by name, report each of its calls once, then those of its newest
     * assist class.
     */
    @Test
    public void methodRequestsOnAReloadableTypeFollowItIntoItsAssistClasses() throws Exception {
        // Only pump mode is switched on, so fake method entry events keep their default.
        Configuration.setInstance(new Configuration() {
            @Override
            public boolean pumpEvents() {
                return true;
            }
        });
        try (Debuggee d = Debuggee.launch("sample.Main", true, true)) {
            EventRequestManager erm = d.vm.eventRequestManager();
            ClassPrepareRequest prepare = erm.createClassPrepareRequest();
            prepare.addClassFilter("sample.Foo");
            // SUSPEND_ALL holds the target while the requests below are created, so they are in
            // place before Foo's code runs.
            prepare.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            prepare.enable();
            Map<EventRequest, List<String>> calls = new HashMap<EventRequest, List<String>>();
            boolean stopped = false;
            d.vm.resume();
            while (!stopped) {
                EventSet set = d.vm.eventQueue().remove(20000);
                assertNotNull(set);
                for (Event e : set) {
                    // The calls.isEmpty guard makes the requests get created on the first prepare
                    // event only.
                    if (e instanceof ClassPrepareEvent && calls.isEmpty()) {
                        ReferenceType foo = ((ClassPrepareEvent) e).referenceType();
                        // Two entry requests, one filtered by the ReferenceType and one by name,
                        // plus an exit request filtered by type, so each filter form is checked
                        // against the same calls.
                        MethodEntryRequest byType = erm.createMethodEntryRequest();
                        byType.addClassFilter(foo);
                        MethodEntryRequest byName = erm.createMethodEntryRequest();
                        byName.addClassFilter("sample.Foo");
                        MethodExitRequest exit = erm.createMethodExitRequest();
                        exit.addClassFilter(foo);
                        for (EventRequest r : Arrays.<EventRequest>asList(byType, byName, exit)) {
                            r.enable();
                            calls.put(r, new ArrayList<String>());
                        }
                        // The breakpoint at the COMPUTE marker of Foo.java ends the loop once it
                        // is hit.
                        erm.createBreakpointRequest(foo.locationsOfLine(Debuggee.lineOf("sample/Foo.java", "COMPUTE")).get(0)).enable();
                    } else if (e instanceof MethodEntryEvent || e instanceof MethodExitEvent) {
                        // Each event is filed under the request that produced it, so a call
                        // reported twice to one request would show up as a duplicate in that
                        // request's list.
                        calls.get(e.request()).add(Debuggee.where(((LocatableEvent) e).location().method()));
                    }
                    // The flag is set only after every event in the set is handled, so entry
                    // events delivered alongside the breakpoint are still recorded.
                    stopped |= e instanceof BreakpointEvent;
                }
                // The breakpoint's set is resumed too, since nothing is inspected after the loop
                // ends.
                set.resume();
            }
            // The exits are Foo's own <clinit> and <init>, then assist class $$A$1's <clinit> and
            // work, then $$A$10's <clinit>. compute appears only among the entries because the
            // breakpoint fires inside it before it returns.
            List<String> exits = Arrays.asList("sample.Foo.<clinit>", "sample.Foo.<init>", "sample.Foo$$A$1.<clinit>",
                    "sample.Foo$$A$1.work", "sample.Foo$$A$10.<clinit>");
            List<String> entries = new ArrayList<String>(exits);
            entries.add("sample.Foo$$A$10.compute");
            // Each of the three requests must get exactly its expected list, which shows every
            // call was reported once per request.
            for (EventRequest r : calls.keySet()) {
                assertEquals(r instanceof MethodExitRequest ? exits : entries, calls.get(r));
            }
        }
    }
}
