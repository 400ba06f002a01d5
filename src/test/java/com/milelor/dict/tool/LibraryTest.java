/*
 * Robolectric tests of Library. One checks how getSearcher merges the word lists and lookups of
 * enabled books only. The other checks how updateBooks stores book order and enabled flags so that
 * a new Library reads them back.
 */
package com.milelor.dict.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.milelor.dict.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Disabled books have no dict, so the null check skips them while the opened ones are
	 * prepared.
	 */
	private static Library ready(Library library) {
		for (Library.BookEntry entry : library.getBooks())
			if (entry.dict != null) entry.dict.isReady(true);
		return library;
	}

	@Test
	public void searcherMergesTheEnabledBooksOnly() throws Exception {
		String[] books = { Host.copyBook(tmp.getRoot(), "sample"), Host.copyBook(tmp.getRoot(), "sample64") };
		Library library = new Library(ctx);
		library.updateBooks(books, new boolean[] { true, true });
		Searcher searcher = ready(library).getSearcher();
		// the merged lists are sorted together and cut to the asked count
		assertEquals(Arrays.asList("nacht", "november0", "november1"), searcher.list("n", 3));
		assertEquals("Sample64 book", searcher.lookup("tag").get(0).book);
		assertEquals(1, searcher.lookup("tag").size());

		// With sample64 disabled, its words vanish from the list and a lookup found in no book
		// returns null, not an empty list.
		library.updateBooks(books, new boolean[] { true, false });
		searcher = ready(library).getSearcher();
		assertEquals(Arrays.asList("november0", "november1"), searcher.list("n", 2));
		assertNull(searcher.lookup("tag"));
	}

	@Test
	public void booksConfKeepsOrderAndStateAcrossRestarts() throws Exception {
		String sample = Host.copyBook(tmp.getRoot(), "sample");
		String missing = new File(tmp.getRoot(), "missing.ifo").getPath();
		// The missing book is stored first and enabled, and sample second and disabled. A new
		// Library marks them UNABLE_TO_LOAD and LOADED in that order.
		new Library(ctx).updateBooks(new String[] { missing, sample }, new boolean[] { true, false });
		List<Library.BookEntry> books = new Library(ctx).getBooks();
		assertEquals(2, books.size());
		assertEquals(Library.BookEntry.UNABLE_TO_LOAD, books.get(0).getEntryStatus());
		assertEquals(Library.BookEntry.LOADED, books.get(1).getEntryStatus());

		// Passing nulls clears the stored list, and getBooks then returns null, not an empty list.
		new Library(ctx).updateBooks(null, null);
		assertNull(new Library(ctx).getBooks());
	}
}
