/*
 * Robolectric tests of the history screen, HistoryActivity, shown through TimedListActivity. setUp
 * starts the library service, puts four words into the service's History and backdates one of
 * them, then builds the activity and drains the main looper so its list is filled. Each test
 * drives the screen through menu items, dialogs and row clicks. It then reads the result back from
 * the visible rows via shown(), from the result intent, or from a History freshly loaded from
 * storage.
 */
package com.milelor.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milelor.dict.tool.History;
import com.milelor.dict.tool.WordList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimedListActivityTest {
	/**
	 * Kept so a test can destroy this service instance and start a new one to see what survives a
	 * restart.
	 */
	private ServiceController<LibraryService> service;
	private History history;
	private Activity activity;
	private ListView list;

	@Before
	public void setUp() {
		service = Host.startLibrary();
		// The binder returned by onBind gives the History that the activity's list reflects.
		history = ((LibraryService.LibraryBinder) service.get().onBind(new Intent())).getHistory();
		// Words go in as moon, apple, zebra, river, so newest-first order is river, zebra, apple,
		// moon, and moon sits at index 3 of getWords().
		for (String word : new String[] { "moon", "apple", "zebra", "river" })
			history.add(word);
		// "moon" was looked up on 2020-05-01, the others now
		Calendar old = Calendar.getInstance();
		old.set(2020, Calendar.MAY, 1, 12, 0);
		// Only moon gets the old timestamp, which lets the date searches below single it out.
		history.getWords().get(3).timeMs = old.getTimeInMillis();
		activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Runs the tasks queued on the main looper so the list is filled before any test reads it.
		idle();
		list = activity.findViewById(R.id.notepadWordList);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the adapter's WordList.Entry items in display order, so every assert compares words
	 * exactly as the user sees them.
	 */
	private List<String> shown() {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			words.add(((WordList.Entry) list.getItemAtPosition(i)).word);
		return words;
	}

	@Test
	public void listsWordsAndHandsAPickedWordBack() {
		// The title carries the entry count in parentheses.
		assertEquals("History (4)", ((TextView) activity.findViewById(R.id.notepadTitle)).getText().toString());
		assertEquals(List.of("river", "zebra", "apple", "moon"), shown());
		// getDate(false) formats the backdated time as year/month/day with slashes.
		assertEquals("2020/05/01", history.getWords().get(3).getDate(false));
		// Position 1 is zebra in the order asserted above. Picking a row finishes the screen and
		// returns the word under PICKED_WORD_TAG.
		list.performItemClick(null, 1, 1);
		assertTrue(activity.isFinishing());
		assertEquals("zebra", shadowOf(activity).getResultIntent().getStringExtra(TimedListActivity.PICKED_WORD_TAG));
	}

	@Test
	public void sortModeOrdersTheListAndIsRemembered() {
		// Each sort item re-sorts at once. Ascending by date puts the backdated moon first.
		shadowOf(activity).clickMenuItem(R.id.ascending_sort_by_word);
		assertEquals(List.of("apple", "moon", "river", "zebra"), shown());
		shadowOf(activity).clickMenuItem(R.id.ascending_sort_by_date);
		assertEquals("moon", shown().get(0));
		// The last mode chosen is descending by word. After the service is destroyed and started
		// again, the new History comes up in that mode, so zebra leads.
		shadowOf(activity).clickMenuItem(R.id.descending_sort_by_word);
		// a restart of the service hands the remembered mode to the history it loads
		service.destroy();
		history = ((LibraryService.LibraryBinder) Host.startLibrary().get().onBind(new Intent())).getHistory();
		assertEquals(WordList.DESCENDING_SORT_BY_STRING, history.getSortMode());
		assertEquals("zebra", history.getWords().get(0).word);
	}

	@Test
	public void searchesByWordAndByDate() {
		// The search matches "R" against river and zebra, so case is ignored. The matches keep the
		// list's current order.
		shadowOf(activity).clickMenuItem(R.id.search_by_word);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.search_word)).setText("R");
		((CheckBox) dialog.findViewById(R.id.search_starts_with)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.search_contains)).setChecked(true);
		dialog.findViewById(R.id.btn_search).performClick();
		assertEquals(List.of("river", "zebra"), shown());

		shadowOf(activity).clickMenuItem(R.id.search_by_date);
		dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2020, Calendar.MAY, 1);
		// Moon was looked up at noon on the picked day and is returned, so that day counts as
		// "before". Picking the day earlier in the later search matches nothing.
		dialog.findViewById(R.id.btn_search_before_date).performClick();
		assertEquals(List.of("moon"), shown());

		shadowOf(activity).clickMenuItem(R.id.search_by_date);
		dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2020, Calendar.APRIL, 30);
		dialog.findViewById(R.id.btn_search_before_date).performClick();
		// An empty result clears the list and also shows a toast.
		assertEquals(0, list.getCount());
		assertEquals(activity.getString(R.string.search_nothing_matched), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesTickedWordsFromTheSavedList() {
		// In delete mode a row click ticks the row. Positions 0 and 2 are river and apple, which
		// leaves zebra and moon.
		shadowOf(activity).clickMenuItem(R.id.delete);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		activity.findViewById(R.id.btn_delete).performClick();
		assertEquals(List.of("zebra", "moon"), shown());
		assertEquals("History (2)", ((TextView) activity.findViewById(R.id.notepadTitle)).getText().toString());
		// A new History built from the application context reads storage, which proves the
		// deletion was saved and not only shown.
		History saved = new History(RuntimeEnvironment.getApplication(), WordList.DESCENDING_SORT_BY_DATE);
		assertEquals(2, saved.countWords());
		assertEquals("zebra", saved.getWords().get(0).word);
	}
}
