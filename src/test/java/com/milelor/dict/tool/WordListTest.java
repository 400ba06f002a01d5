/*
 * Robolectric tests of WordList behaviour through its Notepad and History subclasses. They cover
 * how repeated words are handled in each sort mode, the listener asked when the list is full,
 * search by text and by date, check marks on recycled adapter rows, and saving and reloading,
 * including a stored file that is not loaded.
 */
package com.milelor.dict.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.milelor.dict.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String words(WordList list) {
		return list.getWords().toString();
	}

	@Test
	public void repeatedWordsAreKeptOnceInEachSortMode() {
		// Sorted by word, "apple" counts as the same word as "Apple", and the first spelling
		// stays.
		Notepad byWord = new Notepad(ctx, WordList.ASCENDING_SORT_BY_STRING);
		for (String w : new String[] { "pear", "Apple", "apple", "fig" })
			byWord.add(w);
		assertEquals("[Apple, fig, pear]", words(byWord));

		// Sorted by date, a repeated "a" moves to the top instead of being added again, while "A"
		// is kept as a separate word: a, b, a, A gives A, a, b.
		History byDate = new History(ctx, WordList.DESCENDING_SORT_BY_DATE);
		for (String w : new String[] { "a", "b", "a", "A" })
			byDate.add(w);
		assertEquals("[A, a, b]", words(byDate));
		// An empty word is refused.
		assertFalse(byDate.add(""));
	}

	@Test
	public void aFullListAsksItsListener() {
		// A one-element array lets the anonymous listener return a value the test changes between
		// adds.
		final int[] answer = { -1 };
		final StringBuilder events = new StringBuilder();
		History history = new History(ctx, WordList.DESCENDING_SORT_BY_DATE);
		history.setListEventListener(new WordList.OnListEventListener() {
			public int onWordListFull(WordList list) { events.append("full "); return answer[0]; }
			public void onWordListEmpty(WordList list) { events.append("empty "); }
			public void on1stWordEntryAdded(WordList list) { events.append("first "); }
		});
		for (int i = 0; i < History.MAX_ENTRY; i++)
			history.add("w" + i);
		// When the list is full, the listener's -1 refuses the new word.
		assertFalse(history.add("refused"));
		answer[0] = 1;
		// A reply of 1 accepts the word: it goes on top, the oldest word w0 is dropped, and w1
		// becomes last.
		assertTrue(history.add("new"));
		assertEquals(History.MAX_ENTRY, history.countWords());
		assertEquals("new", history.getWords().get(0).word);
		assertEquals("w1", history.getWords().get(History.MAX_ENTRY - 1).word);
		// The listener is asked twice when full, and clear fires the empty event once.
		history.clear();
		assertEquals("first full full empty ", events.toString());
	}

	@Test
	public void findsByWordAndByDate() {
		History history = new History(ctx, WordList.ASCENDING_SORT_BY_STRING);
		for (String w : new String[] { "banana", "cherry", "Grape", "apple" })
			history.add(w);
		// The list is sorted by word, so index 0 is apple and index 1 is banana. cherry and Grape
		// keep their later add times.
		history.getWords().get(0).timeMs = 1000; // apple
		history.getWords().get(1).timeMs = 2000; // banana
		// With the first flag true only banana contains "an". With it false, the other three words
		// are returned.
		assertEquals("[banana]", history.find("an", true, false, false, false).toString());
		assertEquals("[apple, cherry, Grape]", history.find("an", false, false, false, false).toString());
		assertEquals("[cherry, Grape]", history.find("c", false, true, true, false).toString());
		// "E" picks the two words ending in e, whatever their case. A search matching nothing
		// returns null.
		assertEquals("[apple, Grape]", history.find("E", false, false, false, true).toString());
		assertNull(history.find("zz", true, true, false, true));
		// Both date searches include banana at exactly 2000. Apple at 1000 is on one side and the
		// later-added words on the other.
		assertEquals("[apple, banana]", history.find(2000, true).toString());
		assertEquals("[banana, cherry, Grape]", history.find(2000, false).toString());
	}

	@Test
	public void aRecycledRowWithoutDateShowsTheCheckMarkOnceSelectable() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		History history = new History(ctx, WordList.DESCENDING_SORT_BY_DATE);
		history.add("a");
		WordList.WordListAdapter adapter = new WordList.WordListAdapter(act, history.getWords(),
				WordList.WordListAdapter.DONT_SHOW_DATETIME, false);
		FrameLayout parent = new FrameLayout(act);
		// The row is first built while the list is not selectable, so it does not start out
		// showing a check mark.
		View row = adapter.getView(0, null, parent);
		adapter.resetSelectable(true);
		adapter.setSelectedState(0, true);
		// The same row is passed back after selecting row 0. It must now show the datetime
		// CheckedTextView as checked, even though dates are hidden.
		row = adapter.getView(0, row, parent);
		assertTrue(((CheckedTextView) row.findViewById(R.id.datetime)).isChecked());
	}

	@Test
	public void savedListIsReloadedAndANewerFileIsIgnored() throws Exception {
		Notepad notepad = new Notepad(ctx, WordList.DESCENDING_SORT_BY_DATE);
		notepad.add("kept");
		// save writes the list, and a new Notepad reads the word back.
		notepad.save();
		assertEquals("[kept]", words(new Notepad(ctx, WordList.DESCENDING_SORT_BY_DATE)));

		// A file beginning with the int 99, followed by one entry's fields, loads as an empty
		// list.
		try (ObjectOutputStream os = new ObjectOutputStream(ctx.openFileOutput(Notepad.FILENAME, 0))) {
			os.writeInt(99);
			os.writeInt(1);
			os.writeUTF("future");
			os.writeLong(0);
		}
		assertEquals("[]", words(new Notepad(ctx, WordList.DESCENDING_SORT_BY_DATE)));
	}
}
