/*
 * Robolectric tests of the main lookup screen, TwinkleDictActivity. setUp starts the library
 * service, copies two sample books into a temporary folder with an empty res/tag.png, enables both
 * books, calls isReady(true) on each, and then builds the activity. Tests type into the input
 * field, press buttons or menu items, or call the WebView's JavaScript object. They then check the
 * HTML last loaded into the details WebView, the word list, and the history and notepad held by
 * the library binder.
 */
package com.milelor.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.milelor.dict.adapter.DictDataParser;
import com.milelor.dict.tool.Library;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TwinkleDictActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so tests can check the history, notepad and books the screen changes.
	 */
	private LibraryService.LibraryBinder library;
	private ActivityController<TwinkleDictActivity> controller;
	private TwinkleDictActivity activity;

	@Before
	public void setUp() throws Exception {
		library = (LibraryService.LibraryBinder) Host.startLibrary().get().onBind(new Intent());
		// The "tag" entry is rendered with an img src under this res folder, which the asserts
		// below match.
		new File(tmp.newFolder("res"), "tag.png").createNewFile();
		library.updateBooks(new String[] { Host.copyBook(tmp.getRoot(), "sample"), Host.copyBook(tmp.getRoot(), "sample64") },
				new boolean[] { true, true });
		// isReady(true) is called on every opened book before the activity is built, the same way
		// DictionaryTest does after open.
		for (Library.BookEntry entry : library.getBooks())
			entry.dict.isReady(true);
		start();
	}

	/**
	 * Builds a fresh activity and drains the looper. The controller is kept so a test can fetch
	 * the recreated activity after a menu item rebuilds it.
	 */
	private void start() {
		controller = Robolectric.buildActivity(TwinkleDictActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the data of the last loadDataWithBaseURL call, which is the rendered lookup HTML.
	 * The home page is loaded by URL, which this does not see.
	 */
	private String page() {
		return shadowOf((WebView) activity.findViewById(R.id.details)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The word list updates from the text change through the main looper, so idle follows setText.
	 */
	private void type(String text) {
		((EditText) activity.findViewById(R.id.input)).setText(text);
		idle();
	}

	@Test
	public void startsWithHomePageAndListsTypedWords() {
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.details)).getLastLoadedUrl().endsWith("/home.html"));
		type("zeb");
		ListView list = activity.findViewById(R.id.wordList);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The list runs on from the typed text's position, so zest follows zebra even though it
		// does not start with "zeb".
		assertEquals("zebra", list.getItemAtPosition(0));
		assertEquals("zest", list.getItemAtPosition(1));
		// a tapped word is looked up
		list.performItemClick(null, 1, 1);
		// Tapping row 1 looks up zest, and the list is then hidden.
		assertTrue(page().contains("Great enthusiasm and energy."));
		assertEquals(View.GONE, list.getVisibility());
		// clearing empties the input and the list
		activity.findViewById(R.id.btn_clear).performClick();
		idle();
		assertEquals("", ((EditText) activity.findViewById(R.id.input)).getText().toString());
		assertEquals(0, list.getCount());
	}

	@Test
	public void lookupShowsEntriesAndSynonymLinksAndFillsHistory() throws Exception {
		type("fruit");
		activity.findViewById(R.id.btn_lookup).performClick();
		// In the sample book "fruit" has synonyms but no entry of its own. The page therefore
		// shows the book heading, a [Synonym] label and links that call TwinkleDict.lookup.
		assertTrue(page().contains("<h3>Sample book</h3>[Synonym]"));
		assertTrue(page().contains("<a href=\"javascript:TwinkleDict.lookup('banana');\">banana</a>"));
		assertEquals("fruit", library.getHistory().getWords().get(0).word);

		// The WebView registers an object named TwinkleDict. Reflection calls its lookup(String)
		// just as a clicked link would, and idle lets any work it posts to the main looper finish.
		Object js = shadowOf((WebView) activity.findViewById(R.id.details)).getJavascriptInterface("TwinkleDict");
		js.getClass().getMethod("lookup", String.class).invoke(js, "banana");
		idle();
		assertTrue(page().contains("A long curved fruit with a yellow skin."));
		assertEquals("banana", ((EditText) activity.findViewById(R.id.input)).getText().toString());
		assertEquals("banana", library.getHistory().getWords().get(0).word);

		// addNote puts the word currently shown, banana, at the top of the notepad.
		shadowOf(activity).clickMenuItem(R.id.addNote);
		assertEquals("banana", library.getNotepad().getWords().get(0).word);

		type("qqq");
		activity.findViewById(R.id.btn_lookup).performClick();
		assertTrue(page().contains("<b>qqq</b>: Nothing matched."));
		// The history holds fruit and banana only, so the unmatched qqq was not recorded.
		assertEquals(2, library.getHistory().countWords());
	}

	@Test
	public void rendersEachEntryType() {
		type("nacht");
		activity.findViewById(R.id.btn_lookup).performClick();
		// The nacht entry from sample64 has the types t, m, h. The t text appears in red inside
		// brackets, m as plain text, and h with its markup kept, each separated by a break.
		assertTrue(page().contains("<h3>Sample64 book</h3>[<font color=\"red\">naxt</font>]<br/>night<br/><b>dark</b> hours"));
		type("tag");
		activity.findViewById(R.id.btn_lookup).performClick();
		assertTrue(page().contains("day<br/>[def] daytime<br />&nbsp;&nbsp;[ex] guten Tag<br /><br/><p><img alt=\"tag.png\" src=\"file://"
				+ tmp.getRoot() + "/res/tag.png\" /></p><br/>"));
	}

	@Test
	public void renderedTextAndSynonymsKeepTheirCharactersAndShortResourceLinesAreSkipped() {
		// The word is escaped twice over: in the link text the quote becomes &#39;, and inside the
		// JavaScript string it becomes \&#39;, while angle brackets become entities in both
		// places.
		assertEquals("[Synonym]&nbsp;<a href=\"javascript:TwinkleDict.lookup('it\\&#39;s &lt;b&gt;');\">it&#39;s &lt;b&gt;</a><br/>",
				HtmlRenderer.renderSynonym(new StringBuilder(), Arrays.asList("it's <b>"), "Synonym").toString());
		DictDataParser.Content content = new DictDataParser.Content();
		// For an 'm' part, the characters <, & are escaped and the newline becomes <br />.
		content.add('m', "a<b & c\nd");
		content.add('r', "ab\nimg:tag.png");
		// resFolder is the directory that goes into the img src. In the 'r' part the "ab" line
		// produces no output, while "img:tag.png" becomes the image.
		content.resFolder = new File(tmp.getRoot(), "res");
		assertEquals("a&lt;b &amp; c<br />d<br/><p><img alt=\"tag.png\" src=\"file://" + tmp.getRoot() + "/res/tag.png\" /></p>",
				HtmlRenderer.renderContent(new StringBuilder(), content).toString());
	}

	@Test
	public void wordPickedFromHistoryIsLookedUp() {
		// The history item starts HistoryActivity for a result. The test hands back a result
		// carrying moon, and the screen looks it up.
		shadowOf(activity).clickMenuItem(R.id.history);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK,
				new Intent().putExtra(TimedListActivity.PICKED_WORD_TAG, "moon"));
		assertTrue(page().contains("The natural satellite of the earth."));
	}

	@Test
	public void fontSizeAndLayoutAreRemembered() {
		// After largeFont the phone layout is still in place. The tablet_ui item then recreates
		// the activity, so it must be fetched again from the controller.
		shadowOf(activity).clickMenuItem(R.id.largeFont);
		assertNotNull(activity.findViewById(R.id.phone_layout));
		shadowOf(activity).clickMenuItem(R.id.tablet_ui);
		idle();
		activity = controller.get();
		assertNull(activity.findViewById(R.id.phone_layout));
		// A text zoom of 150 on the recreated activity shows the large font setting survived the
		// rebuild.
		assertEquals(150, ((WebView) activity.findViewById(R.id.details)).getSettings().getTextZoom());
		type("zeb");
		// In the tablet layout the word list and the details pane are visible at the same time.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wordList).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.details).getVisibility());
	}

	@Test
	public void speaksInThePickedLanguageOrOffersToInstallIt() {
		// Only Locale.US is reported as available, and onInit is fired by hand so the first click
		// can speak.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		type("zebra");
		activity.findViewById(R.id.btn_tts).performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("zebra", tts.getLastSpokenText());

		shadowOf(activity).clickMenuItem(R.id.ttsLang);
		// The language at row 2 is not reported as available, so the next click speaks nothing and
		// asks to install data instead.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		tts.clearLastSpokenText();
		activity.findViewById(R.id.btn_tts).performClick();
		assertNull(tts.getLastSpokenText());
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.installTtsMsg), shadowOf(install).getMessage());
		// Accepting the prompt starts the TTS data install action and leaves the engine running.
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(tts.isShutdown());
	}
}
