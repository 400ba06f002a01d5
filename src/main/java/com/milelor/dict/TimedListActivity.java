package com.milelor.dict;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milelor.dict.tool.WordList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * One screen for the history (instance type 0) and the notepad (1): the words with their dates,
 * sorting, searching, and ticking words to delete them.
 */
public abstract class TimedListActivity extends Activity {
	public static final String PICKED_WORD_TAG = "pickedWord";

	private TextView mTitle;
	private ListView mListView;
	private View mBtnDelete;
	private View mBtnQuit;
	private WordList mList = null;
	private WordList.WordListAdapter mAdapter = null;
	private boolean mDeleteMode = false;

	protected abstract int getInstanceType();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notepad_layout);
		mTitle = (TextView) findViewById(R.id.notepadTitle);
		mListView = (ListView) findViewById(R.id.notepadWordList);
		mBtnDelete = findViewById(R.id.btn_delete);
		mBtnQuit = findViewById(R.id.btn_quit);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDeleteMode) {
					mAdapter.flipSelectedState(position);
					mAdapter.notifyDataSetChanged();
				} else {
					setResult(RESULT_OK, new Intent().putExtra(PICKED_WORD_TAG, mAdapter.getEntry(position).word));
					finish();
				}
			}
		});
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		});
		mBtnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDeleteMode(false);
			}
		});
		setDeleteMode(false);

		LibraryService.bindService(this, mLibraryConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mLibraryConnection);
		mList = null;
	}

	private void showWords(List<WordList.Entry> words) {
		mAdapter = new WordList.WordListAdapter(this, words, WordList.WordListAdapter.SHOW_DATETIME, mDeleteMode);
		mListView.setAdapter(mAdapter);
		mTitle.setText(getString(getInstanceType() == 0 ? R.string.history : R.string.note) + " (" + words.size() + ")");
	}

	private void setDeleteMode(boolean on) {
		mDeleteMode = on;
		mBtnDelete.setVisibility(on ? View.VISIBLE : View.GONE);
		mBtnQuit.setVisibility(on ? View.VISIBLE : View.GONE);
		if (mAdapter != null) {
			mAdapter.resetSelectable(on);
			mAdapter.notifyDataSetChanged();
		}
		invalidateOptionsMenu();
	}

	private void deleteSelected() {
		List<WordList.Entry> words = new ArrayList<WordList.Entry>(mAdapter.getWords());
		boolean[] selected = mAdapter.getSelectedStatus();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				mList.getWords().remove(words.get(i));
			}
		}
		mList.setDirty();
		mList.save();
		showWords(mList.getWords());
	}

	private void showMatches(List<WordList.Entry> matched) {
		if (matched == null) {
			Toast.makeText(this, R.string.search_nothing_matched, Toast.LENGTH_SHORT).show();
			matched = new LinkedList<WordList.Entry>();
		}
		showWords(matched);
	}

	private void searchByWord() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.search_by_word);
		dialog.setContentView(R.layout.search_word_dialog_layout);
		dialog.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String word = ((EditText) dialog.findViewById(R.id.search_word)).getText().toString();
				showMatches(mList.find(word,
						((CheckBox) dialog.findViewById(R.id.search_contains)).isChecked(),
						((CheckBox) dialog.findViewById(R.id.search_starts_with)).isChecked(),
						((CheckBox) dialog.findViewById(R.id.search_list_after)).isChecked(),
						((CheckBox) dialog.findViewById(R.id.search_ends_with)).isChecked()));
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void searchByDate() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.search_by_date);
		dialog.setContentView(R.layout.search_date_dialog_layout);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (v.getId() == R.id.btn_cancel) {
					return;
				}
				DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker);
				Calendar day = Calendar.getInstance();
				day.clear();
				day.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				boolean before = (v.getId() == R.id.btn_search_before_date);
				if (before) {
					// the whole picked day counts as before it ends
					day.add(Calendar.DAY_OF_MONTH, 1);
				}
				showMatches(mList.find(before ? day.getTimeInMillis() - 1 : day.getTimeInMillis(), before));
			}
		};
		dialog.findViewById(R.id.btn_search_before_date).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_search_after_date).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.note_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean hasWords = (mList != null && mList.hasWords());
		menu.findItem(R.id.sort).setEnabled(hasWords);
		menu.findItem(R.id.search).setEnabled(hasWords);
		menu.findItem(R.id.delete).setVisible(!mDeleteMode).setEnabled(hasWords);
		menu.findItem(R.id.selectAll).setVisible(mDeleteMode);
		menu.findItem(R.id.selectNone).setVisible(mDeleteMode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		int sortMode = -1;
		if (itemId == R.id.ascending_sort_by_word) {
			sortMode = WordList.ASCENDING_SORT_BY_STRING;
		} else if (itemId == R.id.descending_sort_by_word) {
			sortMode = WordList.DESCENDING_SORT_BY_STRING;
		} else if (itemId == R.id.ascending_sort_by_date) {
			sortMode = WordList.ASCENDING_SORT_BY_DATE;
		} else if (itemId == R.id.descending_sort_by_date) {
			sortMode = WordList.DESCENDING_SORT_BY_DATE;
		} else if (itemId == R.id.search_by_word) {
			searchByWord();
		} else if (itemId == R.id.search_by_date) {
			searchByDate();
		} else if (itemId == R.id.delete) {
			setDeleteMode(true);
		} else if (itemId == R.id.selectAll || itemId == R.id.selectNone) {
			mAdapter.selectAll(itemId == R.id.selectAll);
			mAdapter.notifyDataSetChanged();
		} else {
			return super.onOptionsItemSelected(item);
		}
		if (sortMode >= 0 && mList != null) {
			mList.sort(sortMode);
			mList.save();
			SharedPreferences.Editor ed = getSharedPreferences(LibraryService.USER_PREF_FILENAME, Context.MODE_PRIVATE).edit();
			if (getInstanceType() == 0) {
				LibraryService.saveHistorySortMode(ed, sortMode);
			} else {
				LibraryService.saveNotepadSortMode(ed, sortMode);
			}
			ed.commit();
			showWords(mList.getWords());
		}
		return true;
	}

	// --- For Service ---
	private ServiceConnection mLibraryConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LibraryService.LibraryBinder binder = (LibraryService.LibraryBinder) service;
			mList = (getInstanceType() == 0) ? binder.getHistory() : binder.getNotepad();
			showWords(mList.getWords());
			invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mList = null;
		}
	};
}
