package com.milelor.dict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The host's part, which Robolectric leaves out: it creates LibraryService and hands out its binder. */
public class Host {
	public static ServiceController<LibraryService> startLibrary() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences(LibraryService.USER_PREF_FILENAME, 0);
		Intent intent = new Intent(app, LibraryService.class)
				.putExtra(LibraryService.HISTORY_SORT_MODE_TAG, LibraryService.getHistorySortMode(pref))
				.putExtra(LibraryService.NOTEPAD_SORT_MODE_TAG, LibraryService.getNotepadSortMode(pref));
		ServiceController<LibraryService> service = Robolectric.buildService(LibraryService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LibraryService.class), service.get().onBind(intent));
		return service;
	}

	/** Copies the test book files named name.* into dir and returns the .ifo path. */
	public static String copyBook(File dir, String name) throws Exception {
		File books = new File(Host.class.getResource("/books/" + name + ".ifo").toURI()).getParentFile();
		dir.mkdirs();
		for (File f : books.listFiles()) {
			if (f.getName().startsWith(name + "."))
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new File(dir, name + ".ifo").getAbsolutePath();
	}
}
