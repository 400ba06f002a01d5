/*
 * Plain JUnit tests of the Dictionary engine on copied sample books. They cover word lists,
 * lookups, synonyms, dictzip and plain data files, the word-length cache, a 64-bit index, typed
 * entries, books that must fail to open, and merging of sorted lists. open() gives every book its
 * own new cache folder and waits until the book is ready. checkSampleBook holds the asserts shared
 * by the dictzip and plain-file tests.
 */
package com.milelor.dict.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milelor.dict.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The book engine, opened as Library.BookEntry.open opens a book. */
public class DictionaryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Fails any test that runs longer than 60 seconds, so a load that hangs cannot stall the
	 * suite.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * The constructor's folder is where the word-length cache is written. A new folder per call
	 * keeps the tests apart.
	 */
	private Dictionary open(String ifo) throws Exception {
		Dictionary dict = new Dictionary(tmp.newFolder());
		assertTrue(dict.open(new DictIfo(ifo)));
		assertTrue(dict.isReady(true));
		return dict;
	}

	private void checkSampleBook(Dictionary dict) {
		assertEquals("Sample book", dict.getBookname());
		// list returns words in order from the first match onward, so "ze" yields zebra, zest,
		// zulu0.
		assertEquals(Arrays.asList("zebra", "zest", "zulu0"), dict.list("ze", 3));
		// the word list holds the synonyms too
		assertEquals(Arrays.asList("foxtrot5", "fruit", "golf0"), dict.list("foxtrot5", 2));
		assertEquals("[A round fruit of a tree of the rose family.]", dict.lookup("apple").text.toString());
		// the last entries lie past the first 58315-byte dictzip chunk
		assertEquals("[An African wild horse with black and white stripes.]", dict.lookup("zebra").text.toString());
		assertTrue(dict.lookup("zulu5").text.get(0).startsWith("Filler entry zulu5: "));
		// The typeSeq of an entry lists one character per part. Hello has a single m part.
		assertEquals("m", dict.lookup("Hello").typeSeq.toString());
		assertEquals(Arrays.asList("apple", "banana"), dict.getSynonym("fruit"));
		assertEquals(Arrays.asList("Hello"), dict.getSynonym("hi"));
		// A synonym-only word has no entry of its own, an absent word gives null, and a headword
		// with no synonym record gives null from getSynonym.
		assertNull(dict.lookup("fruit"));
		assertNull(dict.lookup("zz"));
		assertNull(dict.getSynonym("apple"));
	}

	@Test
	public void dictzipBookWithSynonyms() throws Exception {
		checkSampleBook(open(Host.copyBook(tmp.newFolder(), "sample")));
	}

	@Test
	public void plainDictBookAndWordLengthCache() throws Exception {
		File dir = tmp.newFolder();
		String ifo = Host.copyBook(dir, "sample");
		File dz = new File(dir, "sample.dict.dz");
		// The dz data is unpacked to a plain .dict and the dz is deleted, so open has to read the
		// uncompressed file.
		try (InputStream in = new GZIPInputStream(new FileInputStream(dz))) {
			Files.copy(in, new File(dir, "sample.dict").toPath());
		}
		dz.delete();
		File cache = tmp.newFolder();
		Dictionary dict = new Dictionary(cache);
		assertTrue(dict.open(ifo));
		assertTrue(dict.isReady(true));
		checkSampleBook(dict);
		dict.close();
		// After close, the cache folder holds sample.idx.wl, which _Validate accepts for the given
		// numbers.
		assertTrue(DictWordLength._Validate(new File(cache, "sample.idx.wl"), 164, 2497));
		// a second open reads the word lengths from the cache
		assertTrue(dict.open(ifo));
		assertTrue(dict.isReady(true));
		checkSampleBook(dict);
		// The time report shows a word-length build time of 0 on the second open.
		assertTrue(dict.getOftTimeInfo(true).contains("word-length build time: 0"));
	}

	@Test
	public void bookWith64BitIndexAndTypedEntries() throws Exception {
		Dictionary dict = open(Host.copyBook(tmp.newFolder(), "sample64"));
		DictDataParser.Content nacht = dict.lookup("nacht");
		assertEquals("tmh", nacht.typeSeq.toString());
		assertEquals(Arrays.asList("naxt", "night", "<b>dark</b> hours"), nacht.text);
		assertEquals("mkr", dict.lookup("tag").typeSeq.toString());
		// Only two words are returned for a request of 5.
		assertEquals(Arrays.asList("nacht", "tag"), dict.list("n", 5));
		// a word that shares no first letter with its neighbours lists nothing
		assertNull(dict.list("o", 5));
	}

	@Test
	public void emptyEntriesAndSurplusWordsAreSteppedOver() throws Exception {
		// The data starts with a NUL, so the t part is empty. It is dropped and only the m text
		// remains.
		DictDataParser.Content night = new DictDataParser("tm").getContent("\0night".getBytes("UTF-8"));
		assertEquals(Arrays.asList("night"), night.text);
		// the stream holds two words where the ifo counts one
		byte[] idx = "ab\0ABCDEFGHc\0ABCDEFGH".getBytes("UTF-8");
		// Each word is followed by a NUL and eight bytes, matching the 8 passed in. With a count
		// of 1, only the first word's length, 2, is produced and "c" is ignored.
		byte[] lengths = new DictWordLength(null, new ByteArrayInputStream(idx), 8)
				.buildWordLength(new File(tmp.getRoot(), "x.idx").getPath(), 1, 0);
		assertArrayEquals(new byte[] { 2 }, lengths);
	}

	@Test
	public void brokenBooksDoNotOpen() throws Exception {
		File dir = tmp.newFolder();
		String ifo = Host.copyBook(dir, "sample");
		Dictionary dict = new Dictionary(tmp.newFolder());
		// plain gzip without the dictzip RA field
		byte[] data = new byte[70337];
		// Zero bytes written through a plain GZIPOutputStream replace the dictzip file, so open
		// and isReady both fail.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "sample.dict.dz")))) {
			out.write(data);
		}
		assertFalse(dict.open(ifo));
		assertFalse(dict.isReady(true));
		// an index whose size differs from the ifo's idxfilesize
		Host.copyBook(dir, "sample");
		// The fresh copy restores the data file. A 10-byte index then makes both open and
		// _ValidateBook fail.
		Files.write(new File(dir, "sample.idx").toPath(), new byte[10]);
		assertFalse(dict.open(ifo));
		assertNull(DictIfo._ValidateBook(ifo));
	}

	@Test
	public void mergeKeepsCaseInsensitiveOrderWithoutDuplicates() {
		// "B" sorts between "a" and "c" regardless of case, and "c" from both lists appears once.
		// A null first list yields the second list.
		assertEquals(Arrays.asList("a", "B", "c", "d"), Dictionary.mergeSortedList(
				new LinkedList<String>(Arrays.asList("a", "c")), new LinkedList<String>(Arrays.asList("B", "c", "d"))));
		assertEquals(Arrays.asList("x"), Dictionary.mergeSortedList(null, Arrays.asList("x")));
	}
}
