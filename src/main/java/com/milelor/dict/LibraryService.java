/*
 * A bound service that owns one Library and, created on first bind, one History and one Notepad,
 * and exposes all three through LibraryBinder. Callers use the static bindService, which reads the
 * saved sort modes from the private preferences file and passes them as intent extras. onBind uses
 * those extras only when it creates History and Notepad. onCreate builds the Library. onDestroy
 * shuts it down and saves History and Notepad if they exist.
 */
package com.milelor.dict;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.milelor.dict.tool.History;
import com.milelor.dict.tool.Library;
import com.milelor.dict.tool.Notepad;
import com.milelor.dict.tool.Searcher;
import com.milelor.dict.tool.WordList;

import java.util.List;

public class LibraryService extends Service {
	private IBinder mBinder=null;

	private Library library=null;
	private History history=null;
	private Notepad notepad=null;

	/**
	 * Each method delegates straight to the service's fields, so it reflects their current state.
	 */
	public class LibraryBinder extends Binder{
	
		//--- Library manager ---
		public List<Library.BookEntry> getBooks(){
			return library.getBooks();
		}
		public void logLibraryStatus(String tag){
			library.logStatus(tag);
		}
		public boolean updateBooks(String[] ifoFilenames, boolean[] booksStatus){
			return library.updateBooks(ifoFilenames, booksStatus);
		}

		//--- Searcher ---
		public List<String> list(String prefix, int maxCount){
			return library.getSearcher().list(prefix, maxCount);
		}
		public List<Searcher.Reference> lookup(String word){
			return library.getSearcher().lookup(word);
		}

		//--- History ---
		public History getHistory(){ return history; }
		public Notepad getNotepad(){ return notepad; }
				
	}
	// Constants and tools to access History, Notepad
	public static final String USER_PREF_FILENAME="user-pref.ini";
	public static final String HISTORY_SORT_MODE_TAG="historySortMode";
	/**
	 * Returns the stored mode, or WordList.DEFAULT_SORT_MODE when nothing is stored.
	 */
	public static int getHistorySortMode(SharedPreferences pref){
		return pref.getInt(HISTORY_SORT_MODE_TAG, WordList.DEFAULT_SORT_MODE);
	}
	/**
	 * Only writes into the editor, so the caller must still commit or apply it.
	 */
	public static void saveHistorySortMode(SharedPreferences.Editor ed, int sortMode){
		ed.putInt(HISTORY_SORT_MODE_TAG, sortMode);
	}
	public static final String NOTEPAD_SORT_MODE_TAG="notepadSortMode";
	public static int getNotepadSortMode(SharedPreferences pref){
		return pref.getInt(NOTEPAD_SORT_MODE_TAG, WordList.DEFAULT_SORT_MODE);
	}
	public static void saveNotepadSortMode(SharedPreferences.Editor ed, int sortMode){
		ed.putInt(NOTEPAD_SORT_MODE_TAG, sortMode);
	}

	// Start service in main Activity
	public static void bindService(Activity mainAct, ServiceConnection conn){
		SharedPreferences pref=mainAct.getSharedPreferences(USER_PREF_FILENAME, MODE_PRIVATE);
		Intent intent=new Intent(mainAct, LibraryService.class);
		intent.putExtra(HISTORY_SORT_MODE_TAG, getHistorySortMode(pref));
		intent.putExtra(NOTEPAD_SORT_MODE_TAG, getNotepadSortMode(pref));
		mainAct.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onCreate(){
		library=new Library(getApplicationContext());
		mBinder=new LibraryBinder();
	}
	@Override
	public void onDestroy(){
		if(library!=null){ library.shutdown(); library=null; }
		if(history!=null){ history.save(); }
		if(notepad!=null){ notepad.save(); }
		mBinder=null;
	}

	@Override
	public void onRebind(Intent intent){}
	@Override
	public boolean onUnbind(Intent intent){
		// Returning false tells the system not to call onRebind when clients bind again later.
		return false;
	}
	@Override
	public IBinder onBind(Intent intent){
		// With no library this returns null, so the client gets no binder. History and Notepad are
		// created only once, so the sort-mode extras of later binds are ignored.
		if(library!=null){
			if(history==null){
				int sortMode=intent.getIntExtra(HISTORY_SORT_MODE_TAG, WordList.DEFAULT_SORT_MODE);
				history=new History(getApplicationContext(), sortMode);
			}

			if(notepad==null){
				int sortMode=intent.getIntExtra(NOTEPAD_SORT_MODE_TAG, WordList.DEFAULT_SORT_MODE);
				notepad=new Notepad(getApplicationContext(), sortMode);
			}
			return mBinder;
		}else{
			return null;
		}
	}
}
