/*
 * Robolectric tests of ResourceHelper. They check that prepareHomepage writes a home page whose
 * placeholders are filled and whose images exist beside it. They also check that a regional locale
 * with no page of its own falls back to its language's page.
 */
package com.milelor.dict.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void homePageFillsItsPlaceholdersAndHasItsImages() throws Exception {
		ResourceHelper helper = new ResourceHelper();
		assertTrue(helper.prepareHomepage(ctx));
		File home = new File(helper.getHomepageUrl(ctx).substring("file://".length()));
		assertEquals("home.html", home.getName());
		String html = new String(Files.readAllBytes(home.toPath()), "UTF-8");
		assertTrue(html.contains("Milelor Dict 1.0"));
		assertTrue(html.contains("keeps 600 words and the notepad 10,000"));
		// Any leftover '%' counts as a placeholder that was not filled.
		assertFalse(html.contains("%"));
		// Every src in the page must name a non-empty file relative to the page's folder.
		Matcher img = Pattern.compile("src=\"([^\"]+)\"").matcher(html);
		while (img.find())
			assertTrue(img.group(1), new File(home.getParent(), img.group(1)).length() > 0);
	}

	@Test
	@Config(qualifiers = "zh-rHK")
	public void homePageFallsBackToTheLanguage() {
		ResourceHelper helper = new ResourceHelper();
		assertTrue(helper.prepareHomepage(ctx));
		// Under the zh-rHK qualifier the page picked is the one for the zh language alone.
		assertTrue(helper.getHomepageUrl(ctx).endsWith("/home_zh.html"));
	}
}
