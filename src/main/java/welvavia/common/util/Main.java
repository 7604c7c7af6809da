/*
 * Runs the command given in args as a child process, with its error output merged into its
 * standard output, and relays bytes both ways on one polling thread. The thread sends child output
 * to the console and console input to the child. main waits for that thread to end, then for the
 * process.
 */
package welvavia.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the process given by the arguments, passes its output to the console and console input to the process.
 */
public class Main {

	public static void main(String[] args) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(args);
		// With an empty args array, args[0] throws before any process starts.
		System.out.printf("Will start ... %s\n", args[0]);
		pb.redirectErrorStream(true);

		Process p = pb.start();

		OutputStream pOut = p.getOutputStream();
		InputStream pIn = p.getInputStream();

		Pipe t = new Pipe(pIn, System.out, System.in, pOut);
		// Must be set before start(), because copy() calls process.isAlive().
		t.process = p;
		t.start().join();
		p.waitFor();
		System.out.printf("Done !\n");
	}

	static class Pipe implements Runnable {
		InputStream processOutput;
		OutputStream consoleOut;
		InputStream consoleIn;
		OutputStream processIn;
		Process process;

		Pipe(InputStream aProcessOutput, OutputStream aConsoleOut, InputStream aConsoleIn, OutputStream aProcessIn) {
			processOutput = aProcessOutput;
			consoleOut = aConsoleOut;
			consoleIn = aConsoleIn;
			processIn = aProcessIn;
		}

		Thread start() {
			Thread result = new Thread(this);
			result.start();

			return result;
		}

		@Override
		public void run() {
			try {
				copy();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}

		void copy() throws IOException, InterruptedException {
			while(true) {
				if (processOutput.available() > 0) {
					consoleOut.write(processOutput.read());
					consoleOut.flush();
				} else if (!process.isAlive() && processOutput.available() == 0) {
					return;
				} else {
					while(consoleIn.available() > 0) {
						processIn.write(consoleIn.read());
						processIn.flush();
					}
					// Polls every 250 ms while the child produces no output.
					Thread.sleep(250);
				}
			}
		}
	}
}
