/*
 * Tests the logging utilities. The file logger factory is checked for one cached logger per
 * category and for timestamped, levelled lines. The stdout factory writes only while its static
 * switch is on, and the no-op factory writes nothing. A JDWP logger thread takes packets from a
 * queue and writes their raw bytes to a file.
 */
package com.taobao.hotcode.jdi.util;

import com.taobao.hotcode.jdi.util.log.FileLoggerFactory;
import com.taobao.hotcode.jdi.util.log.Level;
import com.taobao.hotcode.jdi.util.log.Logger;
import com.taobao.hotcode.jdi.util.log.NopLoggerFactory;
import com.taobao.hotcode.jdi.util.log.StdOutLoggerFactory;
import com.taobao.hotcode.jdi.util.log.jdwp.HotCodeJDWPLoggerThread;
import com.taobao.hotcode.jdi.util.log.jdwp.Packet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LogsTest {
    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so the log files never
     * outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileLoggerWritesLevelledLinesPerCategory() throws Exception {
        File file = new File(tmp.getRoot(), "jdi.log");
        FileLoggerFactory factory = new FileLoggerFactory(file);
        Logger vm = factory.getLogger("vm");
        assertSame(vm, factory.getLogger("vm"));
        // At the default level debug lines are dropped and info lines are kept, so "hidden" must
        // never appear; after setLevel(DEBUG), debug lines are written.
        vm.debug("hidden");
        vm.info("shown");
        vm.setLevel(Level.DEBUG);
        vm.debug("now shown");
        // A null category is logged as [default], and the exception's type and message are written
        // along with the error line.
        factory.getLogger(null).error("failed", new IllegalStateException("boom"));
        // The file is read only after close, so the test sees everything the factory wrote.
        factory.close();

        List<String> lines = Files.readAllLines(file.toPath());
        String text = String.join("\n", lines);
        assertFalse(text.contains("hidden"));
        // Expects a bracketed date and time, two spaces, the level padded to five characters, then
        // the category and the message.
        assertTrue(text.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d [0-9:.]+\\]  \\[INFO \\] \\[vm\\] shown.*"));
        assertTrue(text.contains("[DEBUG] [vm] now shown"));
        assertTrue(text.contains("[ERROR] [default] failed"));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void stdOutAndNopFactoriesDoWhatTheirNamesSay() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes println output reach the buffer at once.
        System.setOut(new PrintStream(buffer, true));
        try {
            StdOutLoggerFactory.setEnabled(true);
            new StdOutLoggerFactory().getLogger("cat").info("to stdout");
            new NopLoggerFactory().getLogger("cat").info("to nowhere");
        } finally {
            // This is reset in finally, so a failure cannot leave the switch on or System.out
            // redirected for later tests.
            StdOutLoggerFactory.setEnabled(false);
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("cat: to stdout"));
        assertFalse(buffer.toString().contains("to nowhere"));
        assertFalse(new NopLoggerFactory().getLogger("cat").isEnabled());
    }

    @Test
    public void jdwpLoggerWritesEachPacketToItsFile() throws Exception {
        File file = new File(tmp.getRoot(), "jdwp.log");
        HotCodeJDWPLoggerThread logger = HotCodeJDWPLoggerThread.create(file);
        // Written as the long's eight bytes high byte first, then one byte this test expects to be
        // 1 for the source, then the three data bytes: twelve bytes in all.
        logger.getQueue().offer(new Packet(new byte[]{1, 2, 3}, 0x0102030405060708L, Packet.SOURCE_TARGET_VM));
        long deadline = System.currentTimeMillis() + 5000;
        // The thread writes asynchronously, so this polls for up to five seconds until all 12
        // bytes are there.
        while (file.length() < 12 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        logger.finishLogging();
        logger.join(5000);
        assertFalse(logger.isAlive());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 1, 1, 2, 3}, Files.readAllBytes(file.toPath()));
    }
}
