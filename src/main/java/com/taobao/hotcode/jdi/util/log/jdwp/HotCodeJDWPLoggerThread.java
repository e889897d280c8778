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
	private boolean isRunning;

	public HotCodeJDWPLoggerThread(File file) throws Exception {
		this.file = file;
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
		isRunning = true;
		/* keep draining queued packets after shutdown is requested */
		while (isRunning || !queue.isEmpty()) {
			Packet packet = null;
			try {
				// Blocks while the queue is empty. A stop request is seen only at the next loop
				// check.
				packet = queue.take();
			} catch (InterruptedException e) {
				// ignore
			}

			try {
				processEvent(packet);
			} catch (Throwable t) {
				t.printStackTrace();
				// A failed write closes the stream and clears isRunning.
				closeDownGracefully();
			}
		}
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
	}

	public HotCodeJdwpLogQueue getQueue() {
		return queue;
	}

}
