/*
 * Checks FileUtils copying, reading and MD5 hashing, and that Document flags itself as modified
 * only when a stored value actually changes.
 */
package welvavia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesReadsAndHashesAFile() throws Exception {
		File from = tmp.newFile("a.txt");
		FileOutputStream out = new FileOutputStream(from);
		out.write("hello\nworld".getBytes("UTF-8"));
		out.close();
		File to = new File(tmp.getRoot(), "b.txt");
		FileUtils.copyFile(from, to);
		assertEquals("hello\nworld", FileUtils.readFileContent(to));
		// The MD5 of several strings equals the MD5 of a file holding their concatenation,
		// "hello\n" + "world".
		assertEquals(FileUtils.md5("hello\n", "world"), FileUtils.md5(to));
		assertFalse(FileUtils.md5("hello").equals(FileUtils.md5(to)));
	}

	@Test
	public void documentCountsOnlyRealChanges() {
		Document doc = new Document(new HashMap<String, String>(), null);
		doc.put("a", "1");
		assertTrue(doc.isModified());
		doc.setUnmodified();
		// Putting an equal value or removing a missing key leaves the flag cleared by
		// setUnmodified unset.
		doc.put("a", "1");
		doc.remove("missing");
		assertFalse(doc.isModified());
		doc.put("a", "2");
		assertTrue(doc.isModified());
		assertEquals("2", doc.getMap().get("a"));
	}
}
