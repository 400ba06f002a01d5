/*
 * Keeps a capped list of timestamped words in memory and stores it in an app-private file;
 * subclasses supply the cap and the file name. The constructor loads the file, sorts it by the
 * requested mode (or the default if that mode is unknown) and saves it. Later edits set the dirty
 * flag, so save() writes only after a change. add() places a word according to the current sort
 * mode and calls an optional listener when the list is full or gets its first entry. A nested
 * adapter shows the entries in a list view with an optional date and a check state per row.
 */
package com.milelor.dict.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelor.dict.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class WordList {
	/**
	 * Equality looks only at the word, case-sensitively, and an Entry also equals a plain String
	 * holding the same text.
	 */
	public static class Entry {
		public String word;
		public long timeMs;
		
		public Entry(String word) {
			this.word = word;
			timeMs = System.currentTimeMillis();
		}
		
		public Entry(String word, long timeMs) {
			this.word = word;
			this.timeMs = timeMs;
		}
		
		/**
		 * Builds a new formatter on each call, using the default locale and time zone; with time,
		 * the clock comes before a two-digit year, and without it the year has four digits.
		 */
		public String getDate(boolean includeTime) {
			final SimpleDateFormat dateFormatter;
			if (includeTime) dateFormatter = new SimpleDateFormat("HH:mm:ss yy/MM/dd");
			else             dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
			return dateFormatter.format(new Date(timeMs));
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Entry)  return word.equals(((Entry)obj).word);
			if (obj instanceof String) return word.equals(obj.toString());
			return false;
		}
		
		public void resetTime() { timeMs = System.currentTimeMillis(); }
		@Override public String toString() { return word; }
	}
	
	/**
	 * onWordListFull is called only when a word not already present would push the list past its
	 * cap; the empty and first-entry callbacks come from clear() and add().
	 */
	public static interface OnListEventListener {
		// return < 0 if to give up add new word entry.
		// return > 0 if older word entry should be reomved.
		public int onWordListFull(WordList list);
		public void onWordListEmpty(WordList list);
		public void on1stWordEntryAdded(WordList list);
	}
	
	public static final int ASCENDING_SORT_BY_DATE   = 0;// oldest first
	public static final int DESCENDING_SORT_BY_DATE  = 1;// latest first
	public static final int ASCENDING_SORT_BY_STRING = 2;
	public static final int DESCENDING_SORT_BY_STRING= 3;
	public final static int DEFAULT_SORT_MODE = DESCENDING_SORT_BY_DATE;
	
	/**
	 * Created by load(); after any add or sort its order matches sortMode, and add() relies on
	 * that order.
	 */
	protected LinkedList<Entry> words;
	protected Context ctx;

	public abstract int getMaxEntry();
	public abstract String getFilename();
	
	protected int sortMode = DEFAULT_SORT_MODE;
	/**
	 * Written as the file header; a file whose stored version is higher than this one is discarded
	 * on load.
	 */
	protected int versionCode;
	/**
	 * Set by every change and by every sort; save() writes only while it is true and then clears
	 * it.
	 */
	protected boolean dirty;
	
	/**
	 * The parameter hides the field, so the field is first reset to the default; an unknown
	 * requested mode makes sort() return false and the default is applied instead. Since each
	 * successful sort marks the list dirty, the save() that follows always writes the file.
	 */
	public WordList(Context ctx, int sortMode) { 
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getApplicationInfo().packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Library.TAG, "Unable to get version code!");
			// With no package info, 1 is used as the version for both reading and writing.
			versionCode = 1;
		}
		dirty = false;
		this.ctx = ctx;
		this.sortMode = DEFAULT_SORT_MODE;
		load();
		if (!sort(sortMode)) sort(this.sortMode);
		save();
	}
	
	protected OnListEventListener listListener = null;
	public void setListEventListener(OnListEventListener lstn) { listListener = lstn; }
	public boolean hasListEventListener() { return listListener != null; }

	public int getSortMode() { return sortMode; }
	
	/**
	 * Reads the current sortMode field, which is why sortByDate sets the mode before sorting.
	 * Example: times 100 and 250 give -150, so -1 (older first); in descending mode this flips to
	 * 1.
	 */
	protected Comparator<Entry> dateComparator = new Comparator<Entry>() 
	{
		@Override public int compare(Entry object1, Entry object2) 
		{
			long difference = object1.timeMs - object2.timeMs;
			if (sortMode == DESCENDING_SORT_BY_DATE)  difference = -difference;
			return (difference > 0? 1: (difference < 0? -1: 0));
		}
		
	};
	
	/**
	 * Ignores case; every mode other than ascending-by-string swaps the arguments and sorts in
	 * descending order.
	 */
	protected Comparator<Entry> stringSortComparator = new Comparator<Entry>()
	{
		@Override public int compare(Entry object1, Entry object2)
		{
			final int result;
			if (sortMode == ASCENDING_SORT_BY_STRING)
				result = (object1.word.compareToIgnoreCase(object2.word));
			else
				result = (object2.word.compareToIgnoreCase(object1.word));
			return result;
		}
	};
	
	/**
	 * Case-sensitive variant with the same direction rule as stringSortComparator.
	 */
	protected Comparator<Entry> stringMatchComparator = new Comparator<Entry>()
	{
		@Override // this is case sensitive
		public int compare(Entry object1, Entry object2)
		{
			final int result;
			if (sortMode == ASCENDING_SORT_BY_STRING)
				result = (object1.word.compareTo(object2.word));
			else
				result = (object2.word.compareTo(object1.word));
			return result;
		}
	};
	
	public void sortByDate(boolean ascending) {
		dirty = true;
		sortMode = (ascending? ASCENDING_SORT_BY_DATE: DESCENDING_SORT_BY_DATE);
		// Collections.sort is stable, so entries with equal timestamps keep their current relative
		// order.
		Collections.sort(words, dateComparator);
	}
	
	public void sortByString(boolean ascending) {
		dirty = true;
		sortMode = (ascending? ASCENDING_SORT_BY_STRING: DESCENDING_SORT_BY_STRING);
		Collections.sort(words, stringSortComparator);
	}
	
	/**
	 * Returns false for an unknown mode and leaves both the list and sortMode as they were.
	 */
	public boolean sort(int sortMode) {
		switch(sortMode) {
		case ASCENDING_SORT_BY_DATE:	 sortByDate(true);    break;
		case DESCENDING_SORT_BY_DATE:    sortByDate(false);   break;
		case ASCENDING_SORT_BY_STRING:   sortByString(true);  break;
		case DESCENDING_SORT_BY_STRING:  sortByString(false); break;
		default: return false;
		}
		return true;
	}
	
	// return: true if word is inserted
	public boolean add(String word) {
		boolean result = false;
		// A null or empty word returns false and changes nothing; refreshing a word that is
		// already present still returns true.
		if ( word != null && word.length() != 0) {
			final boolean firstEntry = (words.size() == 0);
			Entry entry = new Entry(word);
			// String modes find the position by binary search with the case-insensitive
			// comparator, so "Apple" and "apple" count as the same entry; a found entry only gets
			// a new timestamp and stays where it is.
			if (sortMode == ASCENDING_SORT_BY_STRING || sortMode == DESCENDING_SORT_BY_STRING) {
				int idx = Collections.binarySearch(words, entry, stringSortComparator);
				if (idx < 0) {
					// 1 means add and then evict if over the cap, 0 means add past the cap, and a
					// negative value rejects the word; with no listener, 1 is used.
					int replaceOldResult = 1;
					if (listListener != null && words.size() >= getMaxEntry())
						replaceOldResult = listListener.onWordListFull(this);
					if (replaceOldResult  < 0) return result;
					// A negative search result encodes the insertion point; for example, idx -3
					// inserts at position 2, which keeps the order.
					words.add(-idx-1, entry);
					// In string order, position says nothing about age, so the entry with the
					// earliest timestamp is removed instead.
					if (replaceOldResult > 0 && words.size() > getMaxEntry())
						removeOldestEntry();
				}
				else {
					entry = words.get(idx);
					entry.resetTime();
				}
			}
			else {
				// Date modes look for an exact, case-sensitive match and remove it so it can be
				// added again at the newest end with a fresh timestamp. Because removal shrinks
				// the list, a repeat never triggers the full callback.
				boolean oldEntryFound = false;
				Iterator<Entry> it = words.iterator();
				while(it.hasNext()) {
					Entry e2 = it.next();
					if (e2.word.equals(word)) {
						oldEntryFound = true;
						it.remove();
						break;
					}
				}
				int replaceOldResult = 1;
				if (!oldEntryFound && words.size() >= getMaxEntry()) {
					if (listListener != null)
						replaceOldResult = listListener.onWordListFull(this);
				}
				if (replaceOldResult < 0)
					return result;
				// Ascending keeps the newest entry at the tail, so eviction takes the head;
				// descending is the mirror image.
				if (sortMode ==     ASCENDING_SORT_BY_DATE) {
					words.addLast(entry);
					if (replaceOldResult > 0 && words.size() > getMaxEntry())  
						words.removeFirst();
				}
				else {
					words.addFirst(entry);
					if (replaceOldResult > 0 && words.size() > getMaxEntry())  
						words.removeLast();
				}
			}
			// Set even when only a timestamp was refreshed, so that the new time is saved.
			dirty = true;
			// firstEntry was taken before the insert, so the callback fires only when the list
			// goes from empty to one entry.
			if (firstEntry && listListener != null) 
				listListener.on1stWordEntryAdded(this);
			result = true;
		}
		return result;
	}
	
	/**
	 * Linear scan; because the comparison is strict, the first of several entries with equal
	 * timestamps is removed. An empty list returns null.
	 */
	protected Entry removeOldestEntry() {
		long oldestTimeMs = Long.MAX_VALUE;
		int id = -1, idx = 0;
		Iterator<Entry> it = words.iterator();
		while(it.hasNext()) {
			Entry entry = it.next();
			if (entry.timeMs < oldestTimeMs) {
				id = idx;
				oldestTimeMs = entry.timeMs;
			}
			idx++;
		}
		return (id < 0? null: words.remove(id));
	}

	// return truely if anything is removed
	protected boolean ensureMaxEntryLimit() {
		// Date modes trim from the oldest end of the list; string modes rescan for the oldest
		// timestamp on each removal.
		boolean result = true;
		final int size = words.size();
		final int max = getMaxEntry();
		switch(sortMode) {
		case ASCENDING_SORT_BY_DATE:    for (int i=size; i> max; i--) words.removeFirst(); break;
		case DESCENDING_SORT_BY_DATE:   for (int i=size; i> max; i--) words.removeLast();  break;
		case ASCENDING_SORT_BY_STRING:  
		case DESCENDING_SORT_BY_STRING: 
		default: for (int i=size; i> max; i--) removeOldestEntry();
		}
		// Returns false, and leaves dirty alone, when the list was already within the cap.
		if (size > max) dirty = true;
		else result = false;
		return result;
	}
	
	public boolean hasWords() { return words.size() > 0; }
	public int countWords() { return words.size(); }
	public void setDirty() { dirty = true; }
	
	// NOTE: caller never alter returned list except through this list
	public List<Entry> getWords() { return words; }
	
	/** @return null if no mached word is found; otherwise return sorted searching result!
	 */
	public List<Entry> find(String needle, boolean contains, boolean startsWith, boolean listAfter, boolean endsWith) {
		if (words == null || words.size() == 0 || needle == null || needle.length() == 0) return null;
		// Lowercasing both sides makes every match case-insensitive; the results keep the list's
		// order.
		final String key = needle.toLowerCase();
		LinkedList<Entry> matched = new LinkedList<Entry>();
		for (Entry entry : words) {
			boolean match = false;
			String lowerCaseWord = entry.word.toLowerCase();
			// Substring match; when startsWith and listAfter are both also set, any word that
			// sorts at or after the key matches too.
			if (contains) {
				if (lowerCaseWord.contains(key)) match = true;
				if (!match && startsWith) { 
					if (listAfter && lowerCaseWord.compareTo(key) >= 0) {
						match = true;
					}
				}
			} else if (!startsWith && !endsWith) {
				if (!lowerCaseWord.contains(key)) match = true;
			} else {
				// Prefix, or suffix, match; listAfter adds words that sort after the key. Example:
				// with key "ca", "dog" matches and "bat" does not.
				if (startsWith) {
					match = lowerCaseWord.startsWith(key);
					if (!match && listAfter && lowerCaseWord.compareTo(key) >= 0) 
						match = true;
				}
				if (!match && endsWith) {
					if (lowerCaseWord.endsWith(key)) match = true;
				}
			}
			if (match) matched.add(entry);
		}
		if (matched.size() == 0) matched = null;
		return matched;
	}
	
	/**
	 * isOlder selects entries at or before the given time, otherwise entries at or after it; an
	 * exactly equal time matches both. Returns null when nothing matches.
	 */
	public List<Entry> find(long timeMsToFind, boolean isOlder) {
		LinkedList<Entry> result = new LinkedList<Entry>();
		boolean match = false;
		for (Entry entry : words) {
			match = true;
			if (isOlder) { if (entry.timeMs > timeMsToFind) match = false; }
			else         { if (entry.timeMs < timeMsToFind) match = false; }
			if (match) result.add(entry);
		}
		if (result.size() == 0) result = null;
		return result;
	}
	
	public void clear() {
		// The listener hears about emptiness only when entries were actually removed.
		if (words.size() > 0) {
			words.clear();
			dirty = true;
			if (listListener != null)
				listListener.onWordListEmpty(this);
		}
	}
	
	/**
	 * File layout: an int version, an int count, then a UTF word and a long timestamp for each
	 * entry. The dirty flag is cleared even after an IOException.
	 */
	public void save() {
		if (dirty) {
			ObjectOutputStream os = null;
			try {
				os = new ObjectOutputStream(
						ctx.openFileOutput(getFilename(), Context.MODE_PRIVATE));
				os.writeInt(versionCode);
				os.writeInt(words.size());
				for (Entry entry : words) {
					os.writeUTF(entry.word);
					os.writeLong(entry.timeMs);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						// The nested finally makes close run even if flush throws; any error from
						// either is ignored.
						try { os.flush(); }
						finally { os.close(); }
					} catch (IOException e) {}
				}
			}
			dirty = false;
		}
	}
	
	private int load() {
		if (words == null) words = new LinkedList<Entry>();
		else words.clear();
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(ctx.openFileInput(getFilename()));
			// A file from a newer version leaves the list empty and marks it dirty, so the
			// constructor's save() overwrites it.
			if (versionCode < is.readInt()) { dirty = true; return 0; }
			int wordcount = is.readInt();
			while(wordcount-- > 0) {
				// Java evaluates arguments from left to right, so the word is read before its
				// timestamp, matching the order used by save().
				Entry entry = new Entry(is.readUTF(), is.readLong());
				words.add(entry);
			}
		} catch (IOException e) {
			dirty = true;
			e.printStackTrace();
			return words.size();
		} finally {
			if (is != null) {
				try   { is.close(); } 
				catch (IOException e) {}
			}
		}
		return words.size();
	}
	
	/**
	 * Holds the list it was given, not a copy; the check-state array runs parallel to it by
	 * position.
	 */
	public static class WordListAdapter extends ArrayAdapter<Entry>
	{
		public static class ViewHolder {
			TextView tvWord;
			CheckedTextView tvDatetime;
		}
		
		public static final int DONT_SHOW_DATETIME = 0;
		public static final int SHOW_DATE          = 1;
		public static final int SHOW_DATETIME      = 2;
		
		private List<Entry> words;
		private int datetime;
		/**
		 * Null means the rows are not editable; its length is fixed when resetSelectable runs.
		 */
		private boolean[] checked;
		/**
		 * Kept equal to the number of true flags by every setter below.
		 */
		private int selectedCount;

		public WordListAdapter(Activity act, List<Entry> words, int showDateTime, boolean editable) {
			// The base class gets a stock two-line layout, but getView always inflates the app's
			// own row layout.
			super(act, android.R.layout.simple_list_item_2, words);
			this.words = words;
			this.datetime = showDateTime;
			if (editable) resetSelectable(true);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.word_entry_layout, parent, false);
				holder = new ViewHolder();
				holder.tvWord     = (TextView)convertView.findViewById(R.id.word);
				holder.tvDatetime = (CheckedTextView)convertView.findViewById(R.id.datetime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Entry entry = words.get(position);
			holder.tvWord.setText(entry.word);
			String datetimeText = null;
			if (datetime == SHOW_DATETIME)
				datetimeText = entry.getDate(true);
			else if (datetime == SHOW_DATE)
				datetimeText = entry.getDate(false);
			// Once neither a check mark nor a date is needed, the date view is removed from the
			// recycled layout and holder.tvDatetime becomes null. Such a row is built anew when
			// the view is needed again.
			if (checked != null || datetimeText != null) {
				// A recycled row whose date view was removed cannot show a check mark or a date,
				// so a new row is built.
				if (holder.tvDatetime == null) return getView(position, null, parent);
				if (checked != null) {
					holder.tvDatetime.setCheckMarkDrawable(R.drawable.lv_delete_item);
					holder.tvDatetime.setChecked(checked[position]);
				} else {
					holder.tvDatetime.setCheckMarkDrawable(null);
				}
				if (datetimeText == null)
					holder.tvDatetime.setText("");
				else
					holder.tvDatetime.setText(datetimeText);
			} else if (holder.tvDatetime != null) {
				RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.word_entry_layout);
				layout.removeView(holder.tvDatetime);
				holder.tvDatetime = null;
			}
			return convertView;
		}
		
		/**
		 * A position past the array, or no array at all, reads as not selected.
		 */
		public boolean getSelectedState(int pos) { return (checked != null && pos < checked.length) ? checked[pos] : false; }
		public void setSelectedState(int pos, boolean state) {
			if (checked != null && pos < checked.length && checked[pos] != state) {
				checked[pos] = state;
				if (state) ++selectedCount;
				else       --selectedCount;
			}
		}
		
		// @return true for selected; false for not selected
		public boolean flipSelectedState(int pos) {
			boolean result = false;
			if (checked != null && pos < checked.length) {
				checked[pos] = !checked[pos];
				if (checked[pos]) ++selectedCount;
				else              --selectedCount;
				result = checked[pos];
			}
			return result;
		}
		
		public Entry getEntry(int pos) { return (pos>=0 && pos<words.size()) ? words.get(pos) : null; }
		
		public void selectAll(boolean selected) {
			if (checked == null) return;
			for (int i=0; i<checked.length; i++) checked[i] = selected;
			// Keeps the count consistent with the flags without counting them.
			if (selected) selectedCount = checked.length;
			else          selectedCount = 0;
		}
		
		/**
		 * Reallocates only when the list size changed, so it should be called again after entries
		 * are added or removed; all flags are cleared in either case.
		 */
		public void resetSelectable(boolean useable) {
			selectedCount = 0;
			if (useable) {
				if (checked == null || checked.length != words.size()) 
					checked = new boolean[words.size()];
				for (int i=0; i<checked.length; i++)
					checked[i] = false;
			} else {
				checked = null;
			}
		}
		
		public List<Entry> getWords() { return words; }
		public boolean[] getSelectedStatus() { return checked; }
		public void      setSelectedStatus(boolean[] status) { 
			// Ignored unless the length matches the current array; the count is then rebuilt from
			// the copied flags.
			if (status == null || checked == null || status.length != checked.length) return;
			selectedCount = 0;
			for (int i=0; i<status.length; i++) {
				checked[i] = status[i];
				if (checked[i]) ++selectedCount;
			}
		}
		
		public int  countSelected() { return selectedCount; }
	}
}
