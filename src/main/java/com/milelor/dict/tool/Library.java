/*
 * Keeps the ordered list of dictionary book entries and saves it to a private file as the version
 * code, a count, and then an ifo path and a using flag for each book. Construction reads the
 * package version code, prepares a cache folder and reads that file. If the read fails, the
 * bundled dictionaries are loaded and the file is written again. updateBooks reconciles the list
 * with a new set of paths and flags, rewrites the file, deletes word-length cache files that no
 * opened dictionary owns, and rebuilds the Searcher. BookEntry pairs an ifo with its opened
 * Dictionary and reports a status code.
 */
package com.milelor.dict.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.milelor.dict.adapter.DictIdx;
import com.milelor.dict.adapter.DictIfo;
import com.milelor.dict.adapter.DictSyn;
import com.milelor.dict.adapter.DictWordLength;
import com.milelor.dict.adapter.Dictionary;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Library {
	
	static final String TAG = "TwinkleStarDict.Library";

	/**
	 * Relative to the app's files directory; it holds the word-length cache files that
	 * removeDeadCacheFiles prunes.
	 */
	private static final String CACHE_FOLDER = "dic/cache";
	private static final String BOOK_CONF_FILENAME = "books.conf";

	private Context ctx;
	/**
	 * Written at the head of the conf file and compared against the stored value in readConf.
	 */
	private int versionCode;
	/**
	 * Stays null rather than empty when there are no entries; loadBook creates it on first add.
	 */
	private List<BookEntry> books;
	private Searcher searcher;
	private File mCacheFolder = null;
	
	/**
	 * A failed package lookup falls back to version 1, and init then does all the disk work.
	 */
	public Library(Context ctx) {
		searcher = null;
		this.ctx = ctx;

		try {
			versionCode = ctx.getPackageManager().getPackageInfo(
					ctx.getApplicationInfo().packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Unable to get version code!");
			versionCode = 1;
		}
		init();
	}

	/**
	 * Every entry's dictionary is closed before the list is dropped, so a later getSearcher passes
	 * a null list to Searcher.
	 */
	public void shutdown()
	{
		if(books != null)
		{
			for(BookEntry entry : books){
				entry.close();
			}
			books = null;
		}
		searcher = null;
	}
	
	public Searcher getSearcher() {
		// Built once from the current list and reused until updateBooks or shutdown replaces or
		// clears it.
		if(searcher == null) {
			searcher = new Searcher(books);
		}
		return searcher;
	}

	public boolean hasBook(DictIfo ifo)
	{
		boolean r = false;
		if(books != null)
		{
			for(BookEntry entry : books)
			{
				if(entry.match(ifo))
				{
					r = true;
					break;
				}
			}
		}
		return r;
	}
	
	public List<BookEntry> getBooks()
	{
		return books;
	}
	
	/**
	 * ifoPaths and flags are parallel arrays. If either is null or empty, everything is shut down,
	 * a zero count is written, all cache files are removed and the result is true; a length
	 * mismatch returns false and changes nothing.
	 */
	public boolean updateBooks(String[] ifoPaths, boolean[] flags)
	{
		if(ifoPaths == null || flags == null || ifoPaths.length == 0 || flags.length == 0)
		{
			shutdown();
			writeConf();
			removeDeadCacheFiles();
			return true;
		}
		else
		{
			boolean r = false;
			if(ifoPaths.length == flags.length)
			{
				r = true;
				//1.clear dead book entries
				if(books != null)
				{
					// Entries without an open dictionary, whether unused or failed, are dropped so
					// that loadBook validates them again. For example, an unused book B passed
					// again with flag true is reloaded and opened rather than reused.
					Iterator<BookEntry> iter = books.iterator();
					while(iter.hasNext())
					{
						BookEntry entry = iter.next();
						if(entry.dict == null)
						{
							iter.remove();
						}
					}
					if(books.size() == 0)
					{
						books = null;
					}
				}		
				//2.reuse existing entries or load new ones
				List<BookEntry> old_books = books;
				books = new LinkedList<BookEntry>();
				// The new list follows the order of ifoPaths.
				for(int i = 0; i < ifoPaths.length; ++i)
				{
					BookEntry entry = removeBook(old_books, ifoPaths[i]);
					if(entry == null)
					{
						// loadBook appends to the fresh books list, so unmatched paths land in the
						// same order.
						loadBook(ifoPaths[i], flags[i]);
					}
					else
					{
						// For reused entries only the open state changes, and that happens only
						// when the flag differs.
						if(entry.using != flags[i])
						{
							if(flags[i])
							{
								entry.open();
							}
							else
							{
								entry.close();
							}
							entry.using = flags[i];
						}
						books.add(entry);
					}
				}
				//3.clear all rest book entries
				if(old_books != null)
				{
					for(BookEntry entry : old_books)
					{
						// These leftovers are not in the new list, so their dictionaries are
						// closed here.
						entry.close();
					}
				}
				// Both run after the list is final so the conf and the protected cache names
				// reflect the new books.
				writeConf();
				removeDeadCacheFiles();
				if(books != null)
				{
					searcher = new Searcher(books);
				}
				else
				{
					searcher = null;
				}
			}
			return r;
		}
	}
	
	private BookEntry removeBook(List<BookEntry> books, String ifoPath)
	{
		BookEntry r = null;
		if(books != null && books.size() != 0 && ifoPath != null && ifoPath.length() != 0)
		{
			Iterator<BookEntry> iter = books.iterator();
			while(iter.hasNext())
			{
				BookEntry entry = iter.next();
				// Step 1 kept only entries with an open dictionary, and open() creates one only
				// when ifo is set, so entry.ifo is non-null here.
				if(entry.ifo.getFile().equals(ifoPath))
				{
					r = entry;
					iter.remove();
					break;
				}
			}
		}
		return r;
	}
	
	/**
	 * Format: int version, int count, then one UTF path and one boolean per book. An IOException
	 * is only logged, and the stream is still flushed and closed.
	 */
	public void writeConf() {
		ObjectOutputStream oos = null;
		try {
			try {
				oos = new ObjectOutputStream(ctx.openFileOutput(BOOK_CONF_FILENAME, Context.MODE_PRIVATE));
				oos.writeInt(versionCode);
				if(books != null && !books.isEmpty()) {
					oos.writeInt(books.size());
					for(BookEntry entry : books) {
						oos.writeUTF(entry.ifoFilename);
						oos.writeBoolean(entry.using);
					}
					Log.i(TAG, "Write " + books.size() + " books info OK.");
				} else {
					oos.writeInt(0);
					Log.i(TAG, "No books to write back!");
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		} finally {
			if(oos != null) {
				try {
					oos.flush();
					oos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void removeDeadCacheFiles()
	{
		if(mCacheFolder != null)
		{
			// A null set means no opened dictionary, and then every matching cache file is
			// deleted.
			Set<String> protected_cache_filenames = null;
			if(books != null && !books.isEmpty())
			{
				protected_cache_filenames = new HashSet<String>();
				for(BookEntry entry : books)
				{
					if(entry.dict != null && entry.dict.hasOpened())
					{
						File file = new File(entry.ifoFilename);
						String filename = file.getName();
						// Strips the ifo suffix by length. A file named book plus the ifo suffix
						// yields book plus the idx suffix plus the word-length suffix, and the
						// same with the syn suffix.
						String no_suffix_filename = filename.substring(0, filename.length() - DictIfo.FILENAME_SUFFIX.length());
						String idx_wl_filename = no_suffix_filename + DictIdx.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX;
						String syn_wl_filename = no_suffix_filename + DictSyn.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX;
						protected_cache_filenames.add(idx_wl_filename);
						protected_cache_filenames.add(syn_wl_filename);
					}
				}
				if(protected_cache_filenames.isEmpty())
				{
					protected_cache_filenames = null;
				}
			}
			// Only writable plain files ending in the word-length suffix are candidates for
			// deletion.
			File[] files = mCacheFolder.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					boolean r = false;
					if(file.isFile() && file.canWrite())
					{
						r = file.getName().endsWith(DictWordLength.FILENAME_SUFFIX);
					}
					return r;
				}
			});
			if(files != null && files.length != 0)
			{
				for(File file : files)
				{
					if(protected_cache_filenames != null && protected_cache_filenames.contains(file.getName()))
					{
						continue;
					}
					try
					{
						// The boolean result is not checked, and a SecurityException skips just
						// that file.
						file.delete();
					}
					catch(SecurityException e)
					{
					}
				}
			}
		}
	}

	private void init() {

		if((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
		}
		
        // If the folder is missing and cannot be created, it is set to null; that turns off cache
        // pruning and gives entries a null cache folder.
        mCacheFolder = new File(ctx.getFilesDir(), CACHE_FOLDER);
        if(!mCacheFolder.exists())
        {
            mCacheFolder.mkdirs();
        }
        if(!mCacheFolder.isDirectory())
        {
        	mCacheFolder = null;
        }
        
		// On a failed read, the bundled dictionaries are loaded with using set to true, and the
		// conf is written so the next start reads it.
		if (readConf() == false) {
			List<String> file_names = ResourceHelper.prepareBundledDict(ctx);
			if (file_names != null) {
				for (String name : file_names) {
					if (loadBook(name, true)) {
						Log.i(TAG, "Load built-in dict from res/raw: " + name);
					} else {
						Log.i(TAG,
								"Unable to load built-in dict from res/raw: "
										+ name);
					}
				}
			}
			writeConf();
		}
		removeDeadCacheFiles();
	}
		
	/**
	 * Writes one log line per entry; a null tag falls back to TAG. The status code indexes
	 * ENTRY_STATUS_NAMES.
	 */
	public void logStatus(String tag)
	{
		if(books != null && books.size() > 0)
		{
			StringBuilder sb = new StringBuilder(256);
			for(BookEntry entry : books)
			{
				sb.setLength(0);
				sb.append('[')
				  .append("using=").append(entry.using).append(", ")
				  .append("dict=").append(entry.dict == null ? "null" : "opened").append(", ")
				  .append("status=").append(BookEntry.ENTRY_STATUS_NAMES[entry.getEntryStatus()])
				  .append("] ")
				  .append(entry.ifoFilename);
				Log.i(tag == null ? TAG : tag, sb.toString());
			}
		}
		else
		{
			Log.i(TAG, "books is null!");
		}
	}
	
	/**
	 * When _ValidateBook returns null, a non-empty name still becomes a placeholder entry
	 * (UNABLE_TO_LOAD) so it stays in the conf, and the result is false. A valid book is added and
	 * returns true even if open() fails.
	 */
	public boolean loadBook(String filename, boolean using) {
		boolean rv = false;
		DictIfo ifo = DictIfo._ValidateBook(filename);
		BookEntry entry;
		
		if (ifo == null) {
			Log.w(TAG, "Invalid dictionary entry: " + filename);
			if(filename != null && filename.length() > 0)
			{
				entry = new BookEntry(mCacheFolder, filename, using);
				if (books == null) {
					books = new LinkedList<BookEntry>();
				}
				books.add(entry);
			}
		} else {
			entry = new BookEntry(mCacheFolder, ifo, using);
			if(using)
			{
				entry.open();
			}
			else
			{
				Log.i(TAG, "Loaded dictionary: " + filename);
			}
			if(books == null) {
				books = new LinkedList<BookEntry>();
			}
			books.add(entry);
			rv = true;
		}
		return rv;
	}

	private boolean readConf() {
		boolean rv = false;
		ObjectInputStream ois = null;
		try {
			try {
				ois = new ObjectInputStream(
						ctx.openFileInput(BOOK_CONF_FILENAME));
				// A stored version newer than the running one rejects the file; an equal or older
				// version is accepted.
				if(versionCode < ois.readInt())
				{
					return false;
				}
				int i = ois.readInt();
				int loaded = 0;
				while (i > 0) {
					// Each loadBook call appends to books. An IOException, including a missing
					// file on first run, returns false, and any entries read before it stay in the
					// list.
					if(loadBook(ois.readUTF(), ois.readBoolean())) {
						++loaded;
					}
					--i;
				}
				if(books != null && books.size() > 0) {
					Log.i(TAG, "Load [" + loaded + "/" + books.size() + "] books.");				
				}
				rv = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if(ois != null)
			{
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		return rv;
	}
	
	public static class BookEntry {

		/**
		 * These codes index ENTRY_STATUS_NAMES, so the two must stay in the same order.
		 */
		public static final int INVALID_ENTRY = 0;
		public static final int UNABLE_TO_LOAD = 1;
		public static final int UNABLE_TO_OPEN = 2;
		public static final int LOADED = 3;
		public static final int OPENED = 4;
		public static final String[] ENTRY_STATUS_NAMES = {
			"INVALID_ENTRY",
			"UNABLE_TO_LOAD",
			"UNABLE_TO_OPEN",
			"LOADED",
			"OPENED",
		};
		
		private File mCacheFolder = null;
		
		public DictIfo ifo;
		public String ifoFilename;
		/**
		 * Non-null only while the dictionary is open.
		 */
		public Dictionary dict;
		/**
		 * The user's choice, saved in the conf; it can stay true while dict is null.
		 */
		public boolean using;

		/**
		 * Placeholder for a book that failed validation; an empty path leaves ifoFilename null and
		 * gives INVALID_ENTRY.
		 */
		public BookEntry(File cacheFolder, String ifoPath, boolean using) {
			this.mCacheFolder = cacheFolder;
			ifo = null;
			dict = null;
			this.using = using;
			if (ifoPath != null && ifoPath.length() > 0) {
				ifoFilename = ifoPath;
			}
		}

		public BookEntry(File cacheFolder, DictIfo ifo, boolean using) {
			this.mCacheFolder = cacheFolder;
			dict = null;
			if (ifo == null) {
				this.ifo = null;
				this.using = false;
			} else {
				this.using = using;
				this.ifo = ifo;
				ifoFilename = ifo.getFile();
			}
		}

		/**
		 * Example: a valid ifo with using true whose open failed yields UNABLE_TO_OPEN, index 2.
		 */
		public int getEntryStatus() {
			if (ifo == null) {
				if (ifoFilename == null || ifoFilename.length() == 0) {
					return INVALID_ENTRY;
				} else {
					return UNABLE_TO_LOAD;
				}
			} else {
				if (using) {
					if (dict == null) {
						return UNABLE_TO_OPEN;
					} else {
						return OPENED;
					}
				} else {
					return LOADED;
				}
			}
		}

		/**
		 * Without an ifo, using is cleared and the result is false. Otherwise any previous
		 * dictionary is closed first; on failure dict is null while using stays true.
		 */
		public boolean open() {
			boolean ret = false;
			if (ifo == null || ifo.getFile() == null) {
				using = false;
			} else {
				if (dict != null) {
					dict.close();
				}
				dict = new Dictionary(mCacheFolder);
				if (dict.open(ifo)) {
					Log.i(TAG, "Opened dictionary: "
							+ ifo.getFilenameWithoutSuffix());
					ret = true;
				} else {
					dict = null;
					Log.w(TAG, "Unable to open dictionary: "
							+ ifo.getFilenameWithoutSuffix());
				}
			}
			return ret;
		}

		/**
		 * Can be called more than once; using is left as is.
		 */
		public void close() {
			if (dict != null) {
				dict.close();
				dict = null;
			}
		}

		/**
		 * A placeholder compares by path string, and a loaded entry compares with DictIfo.equals.
		 */
		public boolean match(DictIfo ifo) {
			boolean ret = false;
			if (this.ifo == null) {
				if (ifoFilename != null && ifoFilename.length() != 0
						&& ifo != null) {
					String name = ifo.getFile();
					if (name != null && name.length() != 0) {
						ret = name.equals(ifoFilename);
					}
				}
			} else {
				ret = this.ifo.equals(ifo);
			}
			return ret;
		}
	}
}
