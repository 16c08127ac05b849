// The start (not part of the app): runs EyeBuddy in Robolectric with the host stand-in, and takes
// typed commands on standard input, one a line, so a person or a script can use every screen.
package com.bratelix.android.eyebuddy.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeBuddyStart {
	private EyeBuddyHost host;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(EyeBuddyStart.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		String frames = System.getProperty("frames", "");
		host = new EyeBuddyHost(!frames.equals("none"));
		host.screenshots = true;
		if (!frames.isEmpty() && !frames.equals("none")) host.setPicture(frames);
		host.launch();
		host.run(500);
		System.out.println("EyeBuddy is running: " + host.top().getClass().getSimpleName() + ". Type commands, one a line ('quit' ends).");
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) lines.add(line);
				} catch (java.io.IOException e) {
					// standard input closed
				}
				lines.add("quit");
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line == null) {
				host.pump();
				continue;
			}
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			if (line.equals("quit")) break;
			try {
				System.out.print(host.command(line));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		host.shutdown();
	}

}
