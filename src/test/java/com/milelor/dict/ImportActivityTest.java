package com.milelor.dict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.milelor.dict.adapter.DictIfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void click(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void aFolderGoneWhileBrowsingListsNoFiles() throws Exception {
		File folder = tmp.newFolder("gone");
		RuntimeEnvironment.getApplication().getSharedPreferences("user-pref.ini", 0).edit()
				.putString("currentFolder", folder.getAbsolutePath()).commit();
		Activity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
		folder.delete();
		activity.findViewById(R.id.browse).performClick();
		// only the top and parent entries are left
		assertEquals(2, ((ListView) activity.findViewById(R.id.fileList)).getCount());
	}

	@Test
	public void scanListsValidBooksAndLoadHandsBackTheTickedNewOnes() throws Exception {
		File folder = tmp.newFolder("books");
		String sample = Host.copyBook(folder, "sample");
		String sample64 = Host.copyBook(new File(folder, "sub"), "sample64");
		// a book whose index is missing is skipped
		Files.copy(new File(sample).toPath(), new File(folder, "broken.ifo").toPath());
		RuntimeEnvironment.getApplication().getSharedPreferences("user-pref.ini", 0).edit()
				.putString("currentFolder", folder.getAbsolutePath()).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class)
				.putExtra("modifiedBooksList", new String[] { sample })
				.putExtra("modifiedBooksUsage", new boolean[] { true })
				.putExtra("modifiedBooksValidity", new boolean[] { true });
		Activity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// browsing shows the top and parent entries, then the subfolder, then the book files
		ListView list = activity.findViewById(R.id.fileList);
		assertEquals(5, list.getCount());
		assertEquals("sub", ((File) list.getItemAtPosition(2)).getName());
		click(list, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sample64.ifo", ((File) list.getItemAtPosition(2)).getName());
		click(list, 1); // the parent folder
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, list.getCount());

		shadowOf(activity).clickMenuItem(R.id.menu_scan);
		assertEquals(2, list.getCount());
		assertEquals(sample, ((DictIfo) list.getItemAtPosition(0)).getFile());
		assertEquals(sample64, ((DictIfo) list.getItemAtPosition(1)).getFile());
		click(list, 0); // an already loaded book can't be ticked
		click(list, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals("Sample64 book", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		activity.onBackPressed();
		AlertDialog load = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dlg_msg_notLoadedYet), shadowOf(load).getMessage());
		load.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new String[] { sample64 },
				shadowOf(activity).getResultIntent().getStringArrayExtra(ImportActivity.NEW_BOOKS2LOAD));
	}
}
