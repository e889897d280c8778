package com.taobao.hotcode.jdi.util.log.jdwp;

import com.taobao.hotcode.jdi.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Daemon thread that drains queued packets into a binary file. It does not keep the JVM alive.
 */
public class HotCodeJDWPLoggerThread extends Thread {
	private static final Logger log = Logger.getLogger("JDWP-logger");

	private final HotCodeJdwpLogQueue queue;
	private File file;
	private DataOutputStream dataOutputStream;
	/** is this thread running? */
	private volatile boolean isRunning;

	public HotCodeJDWPLoggerThread(File file) throws Exception {
		this.file = file;
		// set before the thread starts, so a finishLogging call right after create is not undone
		isRunning = true;
		setDaemon(true);
		setName("hotcode-jdwp-logger: " + file.getName());
		queue = new HotCodeJdwpLogQueue();
		// Not in append mode, so an existing file is truncated.
		dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/**
	 * factory method to create and start the processor thread
	 * 
	 * @param file
	 *            the file
	 * @return the thread ready to process events.
	 * @throws Exception
	 *             all exceptions are errors
	 */
	public static HotCodeJDWPLoggerThread create(File file) throws Exception {

		if (file == null) {
			throw new IllegalArgumentException("Log file must not be null!");
		}

		HotCodeJDWPLoggerThread hotcodeJDWPLoggerThread = new HotCodeJDWPLoggerThread(file);
		log.info("Starting logging thread for " + file);
		hotcodeJDWPLoggerThread.start();
		return hotcodeJDWPLoggerThread;
	}

	@Override
	public void run() {
		/* keep draining queued packets after shutdown is requested */
		while (isRunning || !queue.isEmpty()) {
			Packet packet = null;
			try {
				// Blocks while the queue is empty; finishLogging interrupts the wait, and the stop
				// request is then seen at the loop check.
				packet = queue.take();
			} catch (InterruptedException e) {
				continue;
			}

			try {
				processEvent(packet);
			} catch (Throwable t) {
				t.printStackTrace();
				// A failed write closes the stream and clears isRunning.
				closeDownGracefully();
			}
		}
		closeDownGracefully();
	}

	/**
	 * Clears isRunning first, so the loop ends once the queue is drained.
	 */
	private void closeDownGracefully() {
		try {
			log.info("Shutting down logging for " + file);
			isRunning = false;
			dataOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	private void processEvent(Packet packet) {
		try {
			// An IOException closes the file; other exceptions reach run.
			Packet.writePacket(packet, dataOutputStream);
			dataOutputStream.flush();
		} catch (IOException e) {
			closeDownGracefully();
		}

	}

	/** requests the thread to stop once the queue is drained */
	public void finishLogging() {
		log.info("Logging shutdown scheduled for " + file);
		isRunning = false;
		interrupt();
	}

	public HotCodeJdwpLogQueue getQueue() {
		return queue;
	}

}
