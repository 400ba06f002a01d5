/*
 * Robolectric tests of the book management screen, ViewBookActivity. They cover the import offer
 * shown when there are no books, reordering, enabling and disabling, the info dialog, removal,
 * saving, the unsaved-changes prompt on back, and restoring state when the service never connects.
 * Each test checks the screen's list and then what the library binder holds. One test also checks
 * what a fresh Library reads back from storage.
 */
package com.milelor.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.milelor.dict.adapter.DictIfo;
import com.milelor.dict.tool.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewBookActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the row view from the adapter so the click handler receives a real row. The position
	 * doubles as the id.
	 */
	private static void click(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void importedBooksAreOrderedToggledAndSaved() throws Exception {
		String sample = Host.copyBook(tmp.getRoot(), "sample");
		String sample64 = Host.copyBook(tmp.getRoot(), "sample64");
		LibraryService.LibraryBinder library = (LibraryService.LibraryBinder) Host.startLibrary().get()
				.onBind(new Intent());
		Activity activity = Robolectric.buildActivity(ViewBookActivity.class).setup().get();
		idle();

		// with no books the screen offers the import screen
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// With no books the screen asks to import. Accepting starts ImportActivity for a result,
		// and the test answers with the two copied .ifo paths.
		assertEquals(activity.getString(R.string.dlg_msg_noDictionary), shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent importIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImportActivity.class.getName(), importIntent.getComponent().getClassName());
		shadowOf(activity).receiveResult(importIntent, Activity.RESULT_OK,
				new Intent().putExtra(ImportActivity.NEW_BOOKS2LOAD, new String[] { sample, sample64 }));

		ListView list = activity.findViewById(R.id.bookList);
		assertEquals(2, list.getCount());
		click(list, 0); // selects and disables "sample"
		// bottom moves the selected sample to the end, so sample64 is now at row 0.
		activity.findViewById(R.id.bottom).performClick();
		click(list, 0); // selects and disables "sample64"
		click(list, 0); // enables it again
		// The info dialog is titled with the selected book's name.
		activity.findViewById(R.id.btn_info).performClick();
		assertEquals("Sample64 book", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Save finishes the screen and reports a changed setting. The library now lists sample64
		// enabled and opened, then sample disabled, which has no dict.
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(ViewBookActivity.USER_SETTING_CHANGED_TAG, false));
		List<Library.BookEntry> books = library.getBooks();
		assertEquals(sample64, books.get(0).ifoFilename);
		assertTrue(books.get(0).using);
		assertNotNull(books.get(0).dict);
		assertEquals(sample, books.get(1).ifoFilename);
		assertFalse(books.get(1).using);
		assertNull(books.get(1).dict);

		// books.conf brings back the same books after a restart
		books = new Library(RuntimeEnvironment.getApplication()).getBooks();
		// A new Library reads the saved list: the enabled book comes back OPENED and the disabled
		// one LOADED, in the same order.
		assertEquals(sample64, books.get(0).ifoFilename);
		assertEquals(Library.BookEntry.OPENED, books.get(0).getEntryStatus());
		assertEquals(Library.BookEntry.LOADED, books.get(1).getEntryStatus());
	}

	@Test
	public void restoredWithNoBooksTakesImportedOnesAndUnbindsUnconnected() throws Exception {
		String sample = Host.copyBook(tmp.getRoot(), "sample");
		// Only state saving and the unbind on destroy are exercised here, since the service never
		// connects.
		Bundle state = new Bundle();
		// no binder is registered, so the service never connects
		ActivityController<ViewBookActivity> first = Robolectric.buildActivity(ViewBookActivity.class).setup();
		// Destroying the activity unbinds its connection even though it never connected.
		first.saveInstanceState(state).pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);

		Activity activity = Robolectric.buildActivity(ViewBookActivity.class).setup(state).get();
		idle();
		// An import result delivered under request code 101 fills the empty restored screen with
		// the one book.
		shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK,
				new Intent().putExtra(ImportActivity.NEW_BOOKS2LOAD, new String[] { sample }));
		assertEquals(1, ((ListView) activity.findViewById(R.id.bookList)).getCount());
	}

	@Test
	public void backAsksToSaveAndRemovedBooksAreDropped() throws Exception {
		String sample = Host.copyBook(tmp.getRoot(), "sample");
		LibraryService.LibraryBinder library = (LibraryService.LibraryBinder) Host.startLibrary().get()
				.onBind(new Intent());
		// One real book and one path that does not exist. Both are listed, so the screen shows 2
		// rows.
		library.updateBooks(new String[] { sample, tmp.getRoot() + "/gone.ifo" }, new boolean[] { true, true });
		Activity activity = Robolectric.buildActivity(ViewBookActivity.class).setup().get();
		idle();
		ListView list = activity.findViewById(R.id.bookList);
		assertEquals(2, list.getCount());
		// After down, sample sits at row 1, which puts gone.ifo at row 0 for the click below.
		activity.findViewById(R.id.down).performClick();
		assertEquals(sample, ((DictIfo) list.getItemAtPosition(1)).getFile());
		// Info on the missing book shows the unable2load text followed by its path.
		click(list, 0);
		activity.findViewById(R.id.btn_info).performClick();
		assertEquals(activity.getString(R.string.unable2load) + ":\n\t" + tmp.getRoot() + "/gone.ifo",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Removing the selected missing book leaves one row.
		shadowOf(activity).clickMenuItem(R.id.menu_remove);
		assertEquals(1, list.getCount());

		// Back with unsaved changes asks first. Accepting saves the list and finishes, so the
		// library keeps only sample.
		activity.onBackPressed();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dlg_msg_notSavedYet), shadowOf(save).getMessage());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, library.getBooks().size());
		assertEquals(sample, library.getBooks().get(0).ifoFilename);
	}
}
