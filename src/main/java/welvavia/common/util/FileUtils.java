package welvavia.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class FileUtils {

	/**
	 * Buffer size in bytes for every buffered stream created in this class.
	 */
	static int BUFFER_SIZE = 65536;

	static final boolean onDos = false;

	/**
	 * Reads content of reader and returns it as string. The reader will be closed after use.
	 * @param aReader Input to read
	 * @return	content as string
	 * @throws IOException On read errors
	 */
	public static String readContent(Reader aReader) throws IOException {
		StringBuilder sb = new StringBuilder();
		int am = 0;
		char c[] = new char[2048];
		try {
			// read may fill only part of the buffer, so only the first am chars are appended. -1
			// ends the loop.
			while ((am = aReader.read(c, 0, c.length)) != -1)
				sb.append(c, 0, am);
		} finally {
			aReader.close();
		}

		return sb.toString();
	}

	/**
	 * Reads the content of the supplied file
	 *
	 * @param	aFile File to read
	 * @return	File content as string
	 * @throws	IOException May be thrown when aFile does not exist
	 */
	public static String readFileContent(File aFile) throws IOException {
		// FileReader decodes with the platform default charset.
		return readContent(new FileReader(aFile));
	}

	/**
	 * Return file basename, thats the name of the file without extension. e.g. "resource.properties" -> "resource"
	 *
	 * @param aFile	File to test
	 * @return	basename as string
	 */
	public static String basename(File aFile) {
		if (aFile == null)
			return null;

		String result = aFile.getName();
		// lastIndexOf strips only the last extension: "a.tar.gz" gives "a.tar", and ".profile"
		// gives "".
		int i = result.lastIndexOf('.');
		if (i < 0)
			return result;

		return result.substring(0, i);
	}

	/**
	 * Return the extension of the supplied file, thats the part after the '.' in the file name.
	 *
	 * @param	aFile	File to test for extension
	 * @return	extension-string
	 */
	public static String extension(File aFile) {
		if (aFile == null)
			return null;

		String result = aFile.getName();
		// "a.tar.gz" gives "gz". A name ending in '.' gives "".
		int i = result.lastIndexOf('.');
		if (i < 0)
			return "";

		return result.substring(i + 1);
	}

	/**
	 * Reads from aIn as long as data is available and return the result as string. aIn is closed after reading to end of stream.
	 *
	 * @param aIn stream to read
	 * @return content of data as string
	 * @throws IOException On read errors
	 */
	public static String getAsString(InputStream aIn) throws IOException {
		try {
			// Decodes with the platform default charset.
			return new String(getBytes(aIn));
		} finally {
			aIn.close();
		}
	}

	/**
	 * Reads from aReader as long as data is available and return the result as string. aReader is closed after reading to end of stream.
	 *
	 * @param aReader stream to read
	 * @return content of data as string
	 * @throws IOException On read errors
	 */
	public static String getAsString(Reader aReader) throws IOException {
		try {
			StringBuilder result = new StringBuilder();
			int i = 0;

			while ((i = aReader.read()) != -1)
				result.append((char) i);

			return result.toString();
		} finally {
			aReader.close();
		}
	}

	/** Reads from aIn as long as data is available and return the result as byte. aIn is closed after reading to end of stream. */
	public static byte[] getBytes(InputStream aIn) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// copyStreams closes both streams. Closing a ByteArrayOutputStream has no effect, so
		// toByteArray still works afterwards.
		copyStreams(aIn, bout);
		return bout.toByteArray();
	}

	/**
	 * Copy content from File <code>aFrom</code> to File <code>aTo</code>. All streams are closed after usage.
	 *
	 * @param aFrom	file to copy
	 * @param aTo	copy result
	 * @throws IOException On read/write errors
	 */
	public static void copyFile(File aFrom, File aTo) throws IOException {
		// aTo is created or truncated before aFrom is opened. If aFrom cannot be opened, aTo is
		// still left empty.
		OutputStream out = getOutputStream(aTo);
		try {
			InputStream in = getInputStream(aFrom);
			try {
				// The NoClose variant is used so each stream is closed once, by its own finally
				// block.
				copyStreamsNoClose(in, out);
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Copies data between supplied streams as long as data is available on the InputStream. Closes streams when no more data are available
	 * (for Reader/Writer use wrappers)
	 *
	 * @param aIn input stream
	 * @param aOut out stream
	 * @return amount of bytes copied
	 * @throws IOException On read errors.
	 */
	public static long copyStreams(InputStream aIn, OutputStream aOut) throws IOException {
		try {
			// Both streams are closed whether the copy completes or throws.
			return copyStreamsNoClose(aIn, aOut);
		} finally {
			aIn.close();
			aOut.close();
		}
	}

	/**
	 * Copies data between supplied streams as long as data is available on the InputStream (for Reader/Writer use wrappers)
	 *
	 * @param aIn input stream
	 * @param aOut out stream
	 * @return amount of bytes copied
	 * @throws IOException On read errors.
	 */
	public static long copyStreamsNoClose(InputStream aIn, OutputStream aOut) throws IOException {
		long result = 0;
		int i = 0;
		// Copies one byte per call. The count returned is the number of bytes written.
		while ((i = aIn.read()) != -1) {
			aOut.write(i);
			result++;
		}

		return result;
	}

	/**
	 * Copies data between supplied streams (for Reader/Writer use wrappers). At most aMaxBytes are copied.
	 *
	 * @param aIn input stream
	 * @param aOut out stream
	 * @param aMaxBytes max amount of bytes to copy
	 * @return amount of bytes copied
	 * @throws IOException On read errors.
	 */
	public static long copyStreamsNoClose(InputStream aIn, OutputStream aOut, long aMaxBytes) throws IOException {
		long result = 0;
		int i = 0;
		// The limit is checked before reading, so no byte past aMaxBytes is taken from aIn. A
		// limit of 0 or less copies nothing.
		while (aMaxBytes > 0 && (i = aIn.read()) != -1) {
			aMaxBytes--;
			aOut.write(i);
			result++;
		}

		return result;
	}

	/**
	 * Create buffered input stream on File.
	 *
	 * @param aFile	file to read
	 * @return	InputStream to resource
	 * @throws	IOException Any IO errors with aFile occured
	 */
	public static InputStream getInputStream(File aFile) throws IOException {
		return new BufferedInputStream(new FileInputStream(aFile), BUFFER_SIZE);
	}

	/**
	 * Create buffered OuputStream to supply resource file.
	 *
	 * @param	aFile file to write
	 * @return  OutputStream to resource
	 * @throws	IOException Any IO errors with aFile occured
	 */
	public static OutputStream getOutputStream(File aFile) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(aFile), BUFFER_SIZE);
	}

	/**
	 * Returns whether aPath represents an absolute path. This routine does not any derefencing, pure paths are tested.
	 *
	 * @param aPath	Path to test
	 * @return	true when aPath is absolute
	 */
	public static boolean isAbsolutePath(String aPath) {
		// Follows the platform's File.isAbsolute rules: "/tmp" is absolute on Unix, but on Windows
		// a drive or UNC prefix is needed.
		return new File(aPath).isAbsolute();
	}

	/**
	 * Prints formatted text to standard output.
	 * @param aFormat	Format to use
	 * @param aArgs	arguments to format
	 */
	static void p(String aFormat, Object... aArgs) {
		System.out.println(String.format(aFormat, aArgs));
	}

	/**
	 * Recursivly remove file if the supplied File is a file or the directory tree underneath it when File represents a folder. Use with
	 * care, this routine does not move any files to some trash folder or so.
	 *
	 * @param aFile	File representing a file or a folder
	 * @return	true when remove was succesfull
	 */
	public static boolean removeFile(File aFile) {
		// Children are removed first because File.delete fails on a non-empty directory. listFiles
		// returns null on I/O errors. Failures of children are not reported, but they make the
		// final delete of the directory return false.
		if (aFile.isDirectory()) {
			File[] sub = aFile.listFiles();
			if (sub != null)
				for (File f : sub)
					removeFile(f);
		}
		return aFile.delete();
	}

	/**
	 * Return a MD5 hash string (32 characters in ['a'..'p']) on the file content <code>aFile</code>. On <code>aFile.isDirectory()</code> the string
	 * "-" is returned. Reads data by using a buffered input stream.
	 * @param aFile file to hash
	 * @return the MD5 hash code as printable string
	 * @throws IOException Any read errors
	 * @throws NoSuchAlgorithmException When MD5 is missing
	 */
	public static String md5(File aFile) throws IOException, NoSuchAlgorithmException {
		// "-" cannot match a real hash, because hashes contain only the letters 'a' to 'p'.
		if (aFile.isDirectory())
			// as no default-value is available this is the default
			return "-";

		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.reset();
		BufferedInputStream i = new BufferedInputStream(new FileInputStream(aFile), BUFFER_SIZE);
		int c;
		try {
			while ((c = i.read()) != -1) {
				digest.update((byte) c);
			}
		} finally {
			// clean-up
			i.close();
		}
		return bytes2string(digest.digest());
	}

	public static long crc32(File aFile, boolean aUnifyLF) throws IOException {
		if (aFile.isDirectory())
			return 0;

		CRC32 crc32 = new CRC32();
		BufferedInputStream i = new BufferedInputStream(new FileInputStream(aFile), BUFFER_SIZE);
		int c;
		try {
			while ((c = i.read()) != -1) {
				// With aUnifyLF every '\r' byte is skipped, so "a\r\nb" and "a\nb" give the same
				// CRC. A lone '\r' is dropped as well.
				if (aUnifyLF && c == '\r')
					continue;
				crc32.update(c);
			}
		} finally {
			// clean-up
			i.close();
		}
		return crc32.getValue();
	}

	/**
	 * Return an MD5 hash string (32 characters) on the concatenated strings <code>aParts</code>. Whenever an element of
	 * <code>aParts[i] == null</code> it will not be used. The parts get concatenated with no seperator. The string has always lower
	 * case alphabetic characters ['a'..'p'].
	 * @param aParts parts to concatenate and return hash code on
	 * @return String containing MD5 hash representation
	 */
	public static String md5(String...aParts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// Null parts are skipped and no separator is added, so ("ab", "c") and ("a", "bc")
			// hash the same.
			for (String s : aParts)
				if (s != null)
					digest.update(s.getBytes("UTF-8"));

			return bytes2string(digest.digest());
		} catch(Exception e) {
			// tough luck: MD5/UTF-8 not supported
			// just return null as we can no create a md5-string
			return null;
		}
	}

	/**
	 * Map a digest byte encoded as [a-p] string.
	 * @param aDigest	digest to map
	 * @return	string representation
	 */
	static String bytes2string(byte[] aDigest) {
		StringBuilder buffer = new StringBuilder(2 * aDigest.length);
		for (byte b : aDigest) {
			// Each byte becomes two nibbles in 0..15. The mask removes sign extension from
			// negative bytes. 0x3F gives 'd' then 'p', and the 16 MD5 bytes give 32 chars.
			byte high = (byte) ((b >> 4) & 0xF);
			byte low = (byte) (b & 0xF);
			buffer.append((char)('a' + high));
			buffer.append((char)('a' + low));
		}

		return buffer.toString();
	}

	/**
	 * Create a java-id character like string code from the MD5 hash code for on <code>aString</code>. The result is seems to be random
	 * but is deterministic and is a base-36 value with a prefixed 'p' (for positive values) or 'n' (for negative values). It is a java-id md5
	 * value as it starts with a alpha character and has only alphnumerical character following.
	 * @see FileUtils#md5(String...)
	 * @param aString string to use to calculate id code
	 * @return id code or null when calculation could not be made
	 */
	public static String md5id(String aString) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// A null aString throws NullPointerException, which the catch turns into a null
			// result.
			digest.update(aString.getBytes("UTF-8"));

			// BigInteger reads the digest as signed big-endian, so the top bit gives the sign. The
			// 'n'/'p' prefix replaces the minus sign dropped by abs(). Base 36 has no leading
			// zeros, so the length varies.
			BigInteger bi = new BigInteger(digest.digest());
			if (bi.signum() < 0)
				return "n" + bi.abs().toString(36);

			return "p" + bi.toString(36);
		} catch(Exception e) {
			// nothing we can do to create a md5-id
			return null;
		}
	}

	/**
	 * Return a file whose name is made by formatting <code>aPattern</code> with the MD5 name of <code>aParts</code>.
	 *
	 * @param aPattern pattern to create temp file name
	 * @param aParts key segments to make up md5 name
	 * @return the file
	 */
	public static File getTempFile(String aPattern, String...aParts) {
		String md5 = md5(aParts);
		// aPattern needs one %s-style placeholder for the hash, e.g. "cache-%s.tmp". A null hash
		// is formatted as "null".
		return new File(String.format(aPattern, md5));
	}
}
