/*
 * Runs Main as a separate JVM on a shell command to check that it passes stdin through to the
 * command and forwards the command's output. It checks that the output is framed by "Will start
 * ... sh" and "Done !", and that a prompt without a line end is shown before any input is given.
 */
package welvavia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainTest {

	@Test
	public void passesInputThroughAndEndsWithTheProcess() throws Exception {
		Process p = runner("echo ask; read x; echo got $x");
		OutputStream in = p.getOutputStream();
		in.write("hello\n".getBytes("UTF-8"));
		in.flush();
		// Bounded wait: if Main did not end when its child exited, the process is killed and the
		// test fails instead of hanging.
		boolean ended = p.waitFor(20, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue("runner did not exit", ended);
		String out = FileUtils.getAsString(p.getInputStream());
		assertEquals("Will start ... sh\nask\ngot hello\nDone !\n", out);
	}

	@Test
	public void showsAPromptWithoutLineEndBeforeTheAnswer() throws Exception {
		Process p = runner("printf 'name? '; read x; echo got $x");
		try {
			InputStream out = p.getInputStream();
			StringBuilder seen = new StringBuilder();
			// Reads only bytes already available, so nothing blocks. It stops once the prompt
			// "name? " has arrived or 10 s have passed, which shows the output is forwarded
			// without waiting for a line end.
			for (long end = System.currentTimeMillis() + 10000; !seen.toString().endsWith("name? ")
					&& System.currentTimeMillis() < end; Thread.sleep(20)) {
				while (out.available() > 0)
					seen.append((char) out.read());
			}
			assertEquals("Will start ... sh\nname? ", seen.toString());
		} finally {
			p.destroyForcibly();
		}
	}

	/** Starts the command runner on a shell script, its errors merged into its output. */
	static Process runner(String script) throws Exception {
		// Uses the running JRE's java and this test's class path, so Main is the class compiled
		// with these tests.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
				"sh", "-c", script).redirectErrorStream(true).start();
	}
}
