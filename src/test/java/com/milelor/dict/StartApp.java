package com.milelor.dict;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.milelor.dict.tool.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does: mvn test -Dtest=StartApp [-Dbook=path.ifo] [-Dword=word].
 * Prints the word list and the entry shown, and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		LibraryService.LibraryBinder library = (LibraryService.LibraryBinder) Host.startLibrary().get()
				.onBind(new Intent());
		String book = System.getProperty("book");
		if (book != null) {
			library.updateBooks(new String[] { book }, new boolean[] { true });
			for (Library.BookEntry entry : library.getBooks())
				if (entry.dict != null) entry.dict.isReady(true);
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.milelor.dict");
		TwinkleDictActivity activity = Robolectric.buildActivity(TwinkleDictActivity.class, launcher).setup().get();
		String word = System.getProperty("word");
		if (word != null) {
			((EditText) activity.findViewById(R.id.input)).setText(word);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = activity.findViewById(R.id.wordList);
			System.out.println("Word list:");
			for (int i = 0; i < list.getCount(); i++)
				System.out.println("  " + list.getItemAtPosition(i));
			activity.findViewById(R.id.btn_lookup).performClick();
		}
		WebView details = activity.findViewById(R.id.details);
		System.out.println(details.getVisibility() == View.VISIBLE ? "Entry shown:" : "Entry hidden");
		if (shadowOf(details).getLastLoadDataWithBaseURL() != null)
			System.out.println(shadowOf(details).getLastLoadDataWithBaseURL().data);
		else
			System.out.println(shadowOf(details).getLastLoadedUrl());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
