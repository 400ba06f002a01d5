/*
 * Lets the user review the dictionary books held by LibraryService: reorder them, switch each one
 * on or off, inspect or remove one, import more, and then save the result back to the service. The
 * book list lives in three index-aligned LinkedLists: mBooks, mUsingStatus and mValidStatus. Every
 * edit removes and re-inserts at the same index in all three, so they stay aligned. The lists are
 * restored from the saved Bundle in onCreate or, on a fresh start, loaded from the service in
 * onServiceConnected through getInitParam, and a BookListAdapter is then built over mBooks.
 * mLastSelected is the shared cursor used by the reorder buttons, the info dialog and removal.
 * Saving hands the file names and usage flags to updateBooks and returns RESULT_OK with whether
 * the user settings changed.
 */
package com.milelor.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.milelor.dict.adapter.DictIfo;
import com.milelor.dict.tool.Library;
import com.taltario.draglistview.DragAndDropListener;
import com.taltario.draglistview.DragListView;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * On API levels from Honeycomb up, rows are moved by DragListView drag and drop; below that, a
 * TouchListView with drag, drop and remove callbacks is used together with the Top/Up/Down/Bottom
 * button panel.
 */
public class ViewBookActivity extends Activity
{
    /**
     * Extra keys under which passParam copies the current list, the usage flags and optionally the
     * validity flags into the intent sent to ImportActivity.
     */
    public static final String MODIFIED_BOOKS_LIST = "modifiedBooksList";
    public static final String MODIFIED_BOOKS_USAGE = "modifiedBooksUsage";
    public static final String MODIFIED_BOOKS_VALIDITY = "modifiedBooksValidity";

    /**
     * Result extra set by doSaveAndQuit to the boolean returned by updateBooks; it is absent when
     * the service was not connected at save time.
     */
    public static final String USER_SETTING_CHANGED_TAG = "userSettingChanged";

    /**
     * Bundle keys written in onSaveInstanceState and read back in getInitParam.
     */
    private static final String LAST_SELECTED_TAG = "mLastSelected";
    private static final String BOOKS_LIST_TAG = "booksList";
    private static final String USING_STATUS_TAG = "usingStats";
    private static final String VALID_STATUS_TAG = "mValidStatus";
    private static final String AUTO_IMPORT_TAG = "autoImport";
    private static final String BACK_PRESSED_TAG = "backPressed";

    /**
     * Request code for ImportActivity; onActivityResult only merges returned books when the result
     * carries this code and RESULT_OK.
     */
    private static final int IMPORT_NEW_BOOKS_CHECK_CODE = 101;

    /**
     * Ids for the managed dialogs built in onCreateDialog; DIALOG_INFO also gets its text
     * refreshed in onPrepareDialog on every show.
     */
    private static final int DIALOG_INFO = 11;
    private static final int DIALOG_SAVE_NOW = 12;
    private static final int DIALOG_LAUNCH_IMPORT = 13;

    /**
     * Action codes accepted by reorder(); any other value makes it return without changes.
     */
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int TOP = 2;
    private static final int BOTTOM = 3;

    private ListView mBookListView = null;
    private Button mTopBtn;
    private Button mUpBtn;
    private Button mDownBtn;
    private Button mBottomBtn;
    private Button mInfoBtn;
    /**
     * When true, the library status is logged before and after saving and when loading from the
     * service.
     */
    private boolean mDebuggable = false;
    /**
     * Set when Back opens the save prompt, so the empty-library import prompt is not offered while
     * the user is leaving; it is kept across recreation.
     */
    private boolean mIsBackPressed = false;
    /**
     * Cleared as soon as the user answers or dismisses the import prompt, so that prompt appears
     * at most once; it is kept across recreation.
     */
    private boolean mAutoImportOnEmptyPrompt = true;

    /**
     * Remains null until onCreateOptionsMenu runs, which is why checkEmptyList checks it before
     * use.
     */
    private MenuItem mRemoveMenuItem = null;

    /**
     * Each entry is a DictIfo when _ValidateBook accepted the file, otherwise the raw file-name
     * String. The list is null when no books are loaded, and it is the same list object the
     * adapter reads.
     */
    private LinkedList<Object> mBooks = null;
    private LinkedList<Boolean> mUsingStatus = null;
    private LinkedList<Boolean> mValidStatus = null;

    /**
     * Index into the three lists of the highlighted row, or -1 when there is none; reorder, remove
     * and the info dialog act on it.
     */
    private int mLastSelected = -1;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The debuggable flag of the installed app decides whether the library status gets logged.
        mDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );

        // With a saved Bundle, this restores the lists right away. On a fresh start the service is
        // not bound yet, so it returns with the lists still null and the real load happens in
        // onServiceConnected.
        getInitParam( savedInstanceState );

        // The binding is released in onDestroy; mLibraryConnection receives the binder and builds
        // the list.
        LibraryService.bindService( this, mLibraryConnection );

        // Chooses between the drag-and-drop layout and the TouchListView layout; the same flag is
        // checked again below to cast the list view to the matching class.
        final boolean bCapableOfDnD = ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB );

        if( bCapableOfDnD )
        {
            setContentView( R.layout.view_books_layout_new_dnd );
        }
        else
        {
            setContentView( R.layout.view_books_layout );
        }

        mTopBtn = (Button)findViewById( R.id.top );
        mTopBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                reorder( TOP );
            }
        } );

        mUpBtn = (Button)findViewById( R.id.up );
        mUpBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                reorder( UP );
            }
        } );

        mDownBtn = (Button)findViewById( R.id.down );
        mDownBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                reorder( DOWN );
            }
        } );

        mBottomBtn = (Button)findViewById( R.id.bottom );
        mBottomBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                reorder( BOTTOM );
            }
        } );

        mInfoBtn = (Button)findViewById( R.id.btn_info );
        mInfoBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showDialog( DIALOG_INFO );
            }
        } );

        if( bCapableOfDnD )
        {
            mBookListView = (DragListView) findViewById( R.id.bookList );
            // In drag-and-drop mode the reorder button panel is hidden, because rows are moved by
            // dragging instead.
            findViewById( R.id.btnPanel ).setVisibility( View.GONE );
        }
        else
        {
            mBookListView = (TouchListView)findViewById( R.id.bookList );
        }
        if( bCapableOfDnD )
        {
            ( (DragListView)mBookListView ).setDraggingShadow( (ColorDrawable)getResources().getDrawable( R.drawable.list_selected ) );
            ( (DragListView)mBookListView ).setDragAndDropListener( new DragAndDropListener()
            {
                @Override
                public void moveDbAfterDrag( final int startPos, int overPos )
                {
                    // Dropping a row where it started just selects it, with no data change.
                    if( startPos == overPos )
                    {
                        mLastSelected = overPos;
                    }
                    else
                    {
                        // Remove-then-insert keeps all three lists aligned. For example, moving 0
                        // to 2 in [A,B,C] removes A, which leaves [B,C], then inserts at 2, which
                        // gives [B,C,A].
                        mBooks.add( overPos, mBooks.remove( startPos ) );
                        mUsingStatus.add( overPos, mUsingStatus.remove( startPos ) );
                        mValidStatus.add( overPos, mValidStatus.remove( startPos ) );

                        mLastSelected = overPos;
                        notifyDataSetChanged();
                    }
                }

                @Override
                public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long rowId )
                {
                    // A long press only moves the highlight here; returning false leaves the event
                    // unconsumed for the drag list.
                    mLastSelected = position;
                    ( (BookListAdapter)mBookListView.getAdapter() ).notifyDataSetChanged();
                    return false;
                }
            } );
        }
        else
        {
            mBookListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick( AdapterView<?> parent, View view, int pos, long rowId )
                {
                    // In the TouchListView mode a long press selects the row and opens its info
                    // dialog; returning true consumes the press.
                    mLastSelected = pos;
                    showDialog( DIALOG_INFO );
                    ( (BookListAdapter)mBookListView.getAdapter() ).notifyDataSetChanged();

                    return true;
                }
            } );

            ( (TouchListView)mBookListView ).setDragListener( new TouchListView.DragListener()
            {
                @Override
                public void drag( int from, int to )
                {
                    // Only logs intermediate drag positions; the lists change only on drop.
                    Log.i( "TwinkleDict", "drag " + from + " to " + to );
                }
            } );

            ( (TouchListView)mBookListView ).setDropListener( new TouchListView.DropListener()
            {
                @Override
                public void drop( int from, int to )
                {
                    // Same move logic as the drag-and-drop listener: the row is taken out at from
                    // and inserted at to in all three lists.
                    if( from == to )
                    {
                        mLastSelected = to;
                    }
                    else
                    {
                        mBooks.add( to, mBooks.remove( from ) );
                        mUsingStatus.add( to, mUsingStatus.remove( from ) );
                        mValidStatus.add( to, mValidStatus.remove( from ) );

                        mLastSelected = to;
                        notifyDataSetChanged();
                    }
                }
            } );

            ( (TouchListView)mBookListView ).setRemoveListener( new TouchListView.RemoveListener()
            {
                @Override
                public void remove( int which )
                {
                    // The selection is pointed at the swiped row first, because the activity's
                    // remove() deletes whatever mLastSelected indexes.
                    mLastSelected = which;
                    ViewBookActivity.this.remove();
                }
            } );
        }
        mBookListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int pos, long rowId )
            {
                // A tap both selects the row and flips its usage flag. The flag is replaced by
                // remove-and-add at the same index, so list order is unchanged.
                mLastSelected = pos;

                final Boolean using = mUsingStatus.remove( pos );

                if( using )
                {
                    mUsingStatus.add( pos, Boolean.FALSE );
                }
                else
                {
                    mUsingStatus.add( pos, Boolean.TRUE );
                }

                CheckBox bookname = (CheckBox)view.findViewById( R.id.bookName );
                // The checkbox is updated directly, and the adapter refresh that follows redraws
                // the highlight on the newly selected row.
                bookname.setChecked( !using );

                ( (BookListAdapter)mBookListView.getAdapter() ).notifyDataSetChanged();
            }
        } );

        // Several rows can be checked at once, one per book in use.
        mBookListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );

        // The adapter is built here only when a restored Bundle already filled the lists; on a
        // fresh start onServiceConnected builds it.
        if( null != mBooks && 0 != mBooks.size() )
        {
            if( -1 == mLastSelected )
            {
                // Defaults the highlight to the first row so the buttons and the info dialog have
                // a target.
                mLastSelected = 0;
            }
            mBookListView.setAdapter( new BookListAdapter( this ) );
        }
        else
        {
            // Hides and disables the buttons until books arrive from the service or from an
            // import.
            checkEmptyList();
        }

        // When an action bar exists, its Up arrow is enabled; the press arrives as
        // android.R.id.home in onOptionsItemSelected.
        if( TwinkleDictActivity.hasActionBar() )
        {
            getActionBar().setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unbinds whether or not the service has connected, which releases the binding made in
        // onCreate.
        unbindService( mLibraryConnection );
        // Later null checks on the binder then skip service calls after teardown.
        mLibraryService = null;
    }

    // -- { onSaveInstanceState
    @Override
    public void onSaveInstanceState( final Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The two prompt flags are saved so that recreation does not show the import prompt again
        // or show it during a save prompt.
        outState.putBoolean( BACK_PRESSED_TAG, mIsBackPressed );
        outState.putBoolean( AUTO_IMPORT_TAG, mAutoImportOnEmptyPrompt );

        outState.putInt( LAST_SELECTED_TAG, mLastSelected );

        // Only file names are stored. DictIfo entries store their file and String entries store
        // themselves, and getInitParam validates every name again on restore.
        if( null != mBooks && 0 < mBooks.size() )
        {
            String[] tmpArr = new String[ mBooks.size() ];
            int i = 0;

            for( Object obj : mBooks )
            {
                if( obj instanceof String )
                {
                    tmpArr[ i++ ] = (String)obj;
                }
                else
                {
                    tmpArr[ i++ ] = ( (DictIfo)obj ).getFile();
                }
            }
            outState.putStringArray( BOOKS_LIST_TAG, tmpArr );

            boolean[] booleanArr = new boolean[ mUsingStatus.size() ];
            i = 0;

            for( Boolean state : mUsingStatus )
            {
                // Unboxes each Boolean into the primitive array that Bundle stores.
                booleanArr[ i++ ] = state;
            }
            outState.putBooleanArray( USING_STATUS_TAG, booleanArr );

            booleanArr = new boolean[ mValidStatus.size() ];
            i = 0;

            for( Boolean state : mValidStatus )
            {
                booleanArr[ i++ ] = state;
            }
            outState.putBooleanArray( VALID_STATUS_TAG, booleanArr );
        }
        else
        {
            // With no books the keys are dropped, so getInitParam sees no saved list and starts
            // from empty lists.
            outState.remove( BOOKS_LIST_TAG );
            outState.remove( USING_STATUS_TAG );
            outState.remove( VALID_STATUS_TAG );
        }

    }
    // -- } onSaveInstanceState

    // -- { onBackPressed
    @Override
    public void onBackPressed()
    {
        // Back does not leave at once: it opens the save prompt, which decides whether to save,
        // and it marks the exit so the import prompt stays hidden.
        mIsBackPressed = true;
        showDialog( DIALOG_SAVE_NOW );
    }
    // -- } onBackPressed

    // -- { onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        getMenuInflater().inflate( R.menu.settings_menu, menu );

        // The item is kept so that checkEmptyList and onPrepareOptionsMenu can enable it only
        // while there is a book to remove.
        mRemoveMenuItem = menu.findItem( R.id.menu_remove );

        final boolean hasDictionary = ( null != mBooks && 0 < mBooks.size() );
        mRemoveMenuItem.setEnabled( hasDictionary );

        return true;
    }
    // -- } onCreateOptionsMenu

    // -- { onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu( final Menu menu )
    {
        super.onPrepareOptionsMenu( menu );

        final boolean hasDictionary = ( null != mBooks && 0 < mBooks.size() );
        // Re-evaluated each time the menu is shown, because books may have been removed or
        // imported since the menu was created.
        mRemoveMenuItem.setEnabled( hasDictionary );

        return true;
    }
    // -- } onPrepareOptionsMenu

    // -- { onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        boolean handled = true;

        switch( item.getItemId() )
        {
            case android.R.id.home:
            {   // go back to home page (TwinkleDictActivity)
                // CLEAR_TOP returns to the existing main activity. This branch sets no result and
                // does not call updateBooks.
                final Intent intent = new Intent( this, TwinkleDictActivity.class );
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
            } break;


            case R.id.menu_import:
                launchImportActivity();
                handled = true;
                break;

            case R.id.menu_save:
                doSaveAndQuit();
                handled = true;
                break;

            case R.id.menu_remove:
                remove();
                handled = true;
                break;

            case R.id.menu_cancel:
            {
                // Cancel returns RESULT_CANCELED with an empty intent and never calls updateBooks,
                // so list edits are dropped.
                final Intent intent = new Intent();
                setResult( Activity.RESULT_CANCELED, intent );
                finish();
            }
            handled = true;
            break;

            default:
                // Ids not handled here fall through to the framework, whose return value is passed
                // on.
                handled = super.onOptionsItemSelected( item );
                break;
        }

        return handled;
    }
    // -- } onOptionsItemSelected

    private void passParam( final Intent intent, final boolean passState )
    {
        // Copies the lists into the intent as parallel arrays; when there are no books, no extras
        // are added at all.
        if( null != mBooks && 0 < mBooks.size() )
        {
            String[] tmpArr = new String[ mBooks.size() ];
            int i = 0;

            for( Object obj : mBooks )
            {
                if( obj instanceof DictIfo )
                {
                    // Invalid entries are already Strings, so toString() returns the file name
                    // unchanged.
                    tmpArr[i] = ( (DictIfo)obj ).getFile();
                }
                else
                {
                    tmpArr[i] = obj.toString();
                }
                i++;
            }

            intent.putExtra( MODIFIED_BOOKS_LIST, tmpArr );

            boolean[] boolArry = new boolean[ mUsingStatus.size() ];
            i = 0;

            for( Boolean state : mUsingStatus )
            {
                boolArry[ i++ ] = state;
            }
            intent.putExtra( MODIFIED_BOOKS_USAGE, boolArry );

            // Validity flags are sent only on request; launchImportActivity asks for them.
            if( passState )
            {
                boolArry = new boolean[ mValidStatus.size() ];
                i = 0;

                for( Boolean state : mValidStatus )
                {
                    boolArry[ i++ ] = state;
                }
                intent.putExtra( MODIFIED_BOOKS_VALIDITY, boolArry );
            }
        }
    }

    private void launchImportActivity()
    {
        // The result comes back in onActivityResult under IMPORT_NEW_BOOKS_CHECK_CODE, where any
        // new books are appended.
        final Intent intent = new Intent( this, ImportActivity.class );
        passParam( intent, true );
        startActivityForResult( intent, IMPORT_NEW_BOOKS_CHECK_CODE );
    }

    private void doSaveAndQuit()
    {
        // Logging both before and after updateBooks shows how the save changed the library.
        if( mDebuggable )
        {
            if( null != mLibraryService )
            {
                mLibraryService.logLibraryStatus( "ViewBook-LibLog" );
            }
        }

        final Intent intent = new Intent();

        // RESULT_OK is set even when the service is gone; in that case the settings-changed extra
        // is simply missing.
        setResult( Activity.RESULT_OK, intent );

        if( null != mLibraryService )
        {
            // These arrays stay null when the list is empty, and updateBooks receives the nulls.
            String[] booksLoadedList = null;
            boolean[] booksUsing = null;

            if( null != mBooks && 0 < mBooks.size() )
            {
                final int numOfBooks = mBooks.size();

                booksLoadedList = new String[ numOfBooks ];
                int i = 0;

                for( Object object : mBooks )
                {
                    if( object instanceof DictIfo )
                    {
                        // Same name extraction as passParam: the DictIfo file, or the String name
                        // itself.
                        booksLoadedList[ i ] = ( (DictIfo)object ).getFile();
                    }
                    else
                    {
                        booksLoadedList[ i ] = object.toString();
                    }
                    ++i;
                }

                booksUsing = new boolean[ mUsingStatus.size() ];
                i = 0;

                for( Boolean bool : mUsingStatus )
                {
                    booksUsing[ i++ ] = bool;
                }
            }
            // The service receives the final order and usage flags, and its answer tells the
            // caller whether settings changed.
            final boolean userSettingChanged = mLibraryService.updateBooks( booksLoadedList, booksUsing );

            intent.putExtra( USER_SETTING_CHANGED_TAG, userSettingChanged );
        }

        if( mDebuggable )
        {
            if( null != mLibraryService )
            {
                mLibraryService.logLibraryStatus( "ViewBook-LibLog" );
            }
        }
        // Finishes whether or not the service was available to save to.
        finish();
    }

    private void checkEmptyList()
    {
        // INVISIBLE rather than GONE keeps the button panel's space in the layout while it is
        // empty.
        final boolean hasDictionary = ( null != mBooks && 0 < mBooks.size() );
        final int vis = hasDictionary ? View.VISIBLE : View.INVISIBLE;

        // The info button is included, since without a book there is nothing to describe.
        final Button[] btns = { mTopBtn, mUpBtn, mDownBtn, mBottomBtn, mInfoBtn };

        for( Button btn : btns )
        {
            btn.setEnabled( hasDictionary );
            btn.setVisibility( vis );
        }

        if( null != mRemoveMenuItem )
        {
            mRemoveMenuItem.setEnabled( hasDictionary );
        }
    }

    // -- { Dialogs
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch( id )
        {
            case DIALOG_INFO:

                // Covers the case where the dialog is opened with no row highlighted.
                if( -1 == mLastSelected )
                {
                    dialog.setTitle( R.string.info );
                    ( (AlertDialog)dialog ).setMessage( getString( R.string.noBookSelected ) );
                }
                else
                {
                    // A DictIfo shows its book name as the title and its toString() as the body. A
                    // String entry shows the unable-to-load text followed by the file name.
                    final Object obj = mBooks.get( mLastSelected );

                    if( obj instanceof DictIfo )
                    {
                        final DictIfo dictIfo = (DictIfo)obj;

                        dialog.setTitle( dictIfo.getBookname() );
                        ( (AlertDialog)dialog ).setMessage( dictIfo.toString() );
                    }
                    else
                    {
                        dialog.setTitle( R.string.info );
                        ( (AlertDialog)dialog ).setMessage( getString( R.string.unable2load ) + ":\n\t" + obj.toString() );
                    }
                }

                break;

            default:
                break;
        }
    }
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // The framework result is ignored; each dialog is built here and an unknown id yields
        // null.
        super.onCreateDialog( id );

        AlertDialog alert = null;
        switch( id )
        {
            case DIALOG_INFO:
            {
                // title and message are filled in by onPrepareDialog
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );
                // The title and message set here are placeholders that onPrepareDialog replaces
                // before each show.
                builder.setTitle( R.string.info ).setIcon( R.drawable.ic_btn_info_up ).setMessage( R.string.info ).setPositiveButton( getString( R.string.ok ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    } );
                alert = builder.create();

            } break;

            case DIALOG_SAVE_NOW:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );

                builder.setMessage( getString( R.string.dlg_msg_notSavedYet ) ).setTitle( getString( R.string.dlg_save_title ) ).setIcon( R.drawable.ic_btn_save )
                    .setOnKeyListener( new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                        {
                            // Back inside the save prompt means leave without saving: the flag is
                            // reset and the activity finishes.
                            if( keyCode == KeyEvent.KEYCODE_BACK )
                            {
                                mIsBackPressed = false;
                                dialog.cancel();
                                finish();
                                return true;
                            }
                            return false;
                        }
                    } )
                    .setPositiveButton( getString( R.string.dlg_btn_save ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int id )
                        {
                            // Saving calls doSaveAndQuit, which writes to the service and
                            // finishes.
                            mIsBackPressed = false;
                            dialog.cancel();
                            doSaveAndQuit();
                        }
                    } ).setNegativeButton( getString( R.string.quit ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int id )
                    {
                        // Quit finishes without calling updateBooks, so all changes made on this
                        // screen are dropped.
                        dialog.cancel();
                        finish();
                    }
                } );
                alert = builder.create();
            } break;

            case DIALOG_LAUNCH_IMPORT:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );

                builder.setMessage( getString( R.string.dlg_msg_noDictionary ) ).setTitle( getString( R.string.dlg_import_Title ) ).setIcon( R.drawable.ic_btn_import2 )
                    .setOnKeyListener( new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                        {
                            // Dismissing the import prompt with Back turns the automatic prompt
                            // off for the rest of this screen's life.
                            if( keyCode == KeyEvent.KEYCODE_BACK )
                            {
                                mAutoImportOnEmptyPrompt = false;
                                dialog.cancel();
                                return true;
                            }
                            return false;
                        }
                    } )
                    .setPositiveButton( getString( R.string.dlg_btn_import ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int id )
                        {
                            // Accepting turns off the prompt before opening ImportActivity, so it
                            // does not appear again when this activity returns.
                            mAutoImportOnEmptyPrompt = false;
                            dialog.cancel();
                            launchImportActivity();
                        }
                    } ).setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int id )
                    {
                        mAutoImportOnEmptyPrompt = false;
                        dialog.cancel();
                    }
                } );
                alert = builder.create();
            } break;

        }

        return alert;
    }
    // -- } Dialogs

    // -- { Callbacks
    private void reorder( final int action )
    {
        // Does nothing without a selection. Every case removes at the same index from all three
        // lists and re-inserts, so the lists stay aligned, and mLastSelected follows the moved
        // row.
        if( -1 != mLastSelected )
        {
            Object book;
            Boolean using;
            Boolean valid;

            switch( action )
            {
                case UP:
                    // Already at the top, so nothing moves and no refresh happens.
                    if( 0 == mLastSelected )
                    {
                        return;
                    }
                    else
                    {
                        // Example: selection 2 in [A,B,C] removes C, the index becomes 1, and
                        // inserting there gives [A,C,B] with selection 1.
                        book = mBooks.remove( mLastSelected );
                        using = mUsingStatus.remove( mLastSelected );
                        valid = mValidStatus.remove( mLastSelected );
                        --mLastSelected;
                        mBooks.add( mLastSelected, book );
                        mUsingStatus.add( mLastSelected, using );
                        mValidStatus.add( mLastSelected, valid );
                    }
                    break;

                case DOWN:
                    // Already the last row; moving down would be out of range.
                    if( mLastSelected + 1 == mBooks.size() )
                    {
                        return;
                    }
                    else
                    {
                        book = mBooks.remove( mLastSelected );
                        using = mUsingStatus.remove( mLastSelected );
                        valid = mValidStatus.remove( mLastSelected );
                        // Example: selection 0 in [A,B,C] removes A, the index becomes 1, and
                        // inserting gives [B,A,C].
                        ++mLastSelected;
                        mBooks.add( mLastSelected, book );
                        mUsingStatus.add( mLastSelected, using );
                        mValidStatus.add( mLastSelected, valid );
                    }
                    break;

                case TOP:
                    if( 0 == mLastSelected )
                    {
                        return;
                    }
                    else
                    {
                        // The row is taken out and put at the front, so the rows above it shift
                        // down by one.
                        mBooks.addFirst( mBooks.remove( mLastSelected ) );
                        mUsingStatus.addFirst( mUsingStatus.remove( mLastSelected ) );
                        mValidStatus.addFirst( mValidStatus.remove( mLastSelected ) );
                        mLastSelected = 0;
                    }
                    break;

                case BOTTOM:
                    if( mLastSelected + 1 == mBooks.size() )
                    {
                        return;
                    }
                    else
                    {
                        mBooks.addLast( mBooks.remove( mLastSelected ) );
                        mUsingStatus.addLast( mUsingStatus.remove( mLastSelected ) );
                        mValidStatus.addLast( mValidStatus.remove( mLastSelected ) );
                        // After addLast the moved row is at size minus one, for example index 2 in
                        // a list of three.
                        mLastSelected = mBooks.size() - 1;
                    }
                    break;

                default:
                    return;
            }
            // Scrolls to the new selection and redraws the rows.
            notifyDataSetChanged();
        }
    }

    private void remove()
    {
        // Deletes the highlighted row from all three lists; nothing happens when no row is
        // highlighted.
        if( -1 != mLastSelected )
        {
            mBooks.remove( mLastSelected );
            mUsingStatus.remove( mLastSelected );
            mValidStatus.remove( mLastSelected );

            // After the last book is removed, the lists become null and the adapter is detached.
            // getView reads mBooks directly, so the adapter must not outlive it.
            if( mBooks.isEmpty() )
            {
                mLastSelected = -1;
                mBooks = null;
                mUsingStatus = null;
                mValidStatus = null;

                mBookListView.setAdapter( null );

                checkEmptyList();
            }
            else
            {
                // Removing the final row moves the selection back one. Example: size 3 with
                // selection 2 leaves size 2, so the selection becomes 1.
                if( mLastSelected == mBooks.size() )
                {
                    mLastSelected = mBooks.size() - 1;
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches a row's child views in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        ImageView ivIcon;
        CheckBox bookname;
        TextView wordCount;
    }

    private void notifyDataSetChanged()
    {
        // Does nothing when the list has no adapter, as happens after every book was removed.
        final ListAdapter adapter = mBookListView.getAdapter();
        if( null != adapter && adapter instanceof BookListAdapter )
        {
            final BookListAdapter bookListAdapter = (BookListAdapter)adapter;
            // Scrolls the selected row into view before the rows are redrawn.
            mBookListView.setSelection( mLastSelected );
            bookListAdapter.notifyDataSetChanged();
        }
    }

    // -- { BookListAdapter
    private class BookListAdapter extends ArrayAdapter<Object>
    {
        public  BookListAdapter(Context ctx)
        {
            // ArrayAdapter is handed mBooks itself, so in-place edits show up after
            // notifyDataSetChanged. Whenever mBooks is replaced by a new list, a new adapter must
            // be set. The stock layout passed here is not used, because getView inflates its own
            // row.
            super( ctx, android.R.layout.simple_list_item_multiple_choice, mBooks );
        }

        @Override
        public View getView( final int position, final View convertView, final ViewGroup parent )
        {
            final View v;

            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; recycled rows reuse their
            // cached holder.
            if( convertView == null )
            {
                final LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = vi.inflate( R.layout.dict_list_layout, parent, false );

                holder = new ViewHolder();
                holder.ivIcon = (ImageView)v.findViewById( R.id.bookIcon );
                holder.bookname = (CheckBox)v.findViewById( R.id.bookName );
                holder.wordCount = (TextView)v.findViewById( R.id.wordCount );

                v.setTag( holder );
            }
            else
            {
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }

            final Object obj = mBooks.get( position );

            // Grouped integer output; in an English locale a word count of 12345 shows as
            // "12,345".
            final NumberFormat fmtNumber = NumberFormat.getNumberInstance();

            fmtNumber.setGroupingUsed( true );
            fmtNumber.setParseIntegerOnly( true );

            // The selected row is gray and every other row is black, and both branches set all
            // three views because recycled rows keep their old colours.
            if( mLastSelected == position )
            {
                v.setBackgroundColor(Color.GRAY);
                holder.bookname.setBackgroundColor(Color.GRAY);
                holder.wordCount.setBackgroundColor(Color.GRAY);
            }
            else
            {
                v.setBackgroundColor(Color.BLACK);
                holder.bookname.setBackgroundColor(Color.BLACK);
                holder.wordCount.setBackgroundColor(Color.BLACK);
            }

            // Icon choice: an invalid book always gets the error icon; a valid one gets the
            // open-book icon when in use and the dictionary icon otherwise.
            final boolean isValid = mValidStatus.get( position );

            final boolean isUsing = mUsingStatus.get( position );
            if( isUsing )
            {
                holder.bookname.setChecked( true );
                // The icon view may be absent from the row layout, so it is checked before use.
                if( null != holder.ivIcon )
                {
                    holder.ivIcon.setImageResource( isValid ? R.drawable.ic_lv_opened_book : R.drawable.ic_lv_book_error );
                }
            }
            else
            {
                holder.bookname.setChecked( false );
                if( null != holder.ivIcon )
                {
                    holder.ivIcon.setImageResource( isValid ? R.drawable.ic_lv_dictionary : R.drawable.ic_lv_book_error );
                }
            }

            // Invalid books are drawn in red to match their error icon.
            if( isValid )
            {
                holder.bookname.setTextColor( Color.WHITE );
                holder.wordCount.setTextColor( Color.WHITE );
            }
            else
            {
                holder.bookname.setTextColor( Color.RED );
                holder.wordCount.setTextColor( Color.RED );
            }

            // A String entry means _ValidateBook rejected the file, so the name is shown with an
            // error marker in place of a word count.
            if( obj instanceof String )
            {   // bad book
                holder.bookname.setText( obj.toString() );
                holder.wordCount.setText( "Error!" );
            }
            else
            {   // book OK
                final DictIfo ifo = (DictIfo)obj;
                holder.bookname.setText( ifo.getBookname() );

                holder.wordCount.setText( fmtNumber.format( ifo.getWordCount() ) );
            }

            return v;
        }
    }
    // -- } BookListAdapter


    // -- { init
    private boolean getInitParam( final Bundle savedInstanceState )
    {
        // Loads only while mBooks is still null and returns false otherwise, so onServiceConnected
        // does not rebuild lists that were already restored. It returns true even when nothing was
        // loaded.
        if( null == mBooks )
        {
            mLastSelected = -1;

            mBooks = null;
            mUsingStatus = null;
            mValidStatus = null;

            String[] booksLoadedList = null;
            boolean[] booksUsing = null;
            boolean[] booksValidity = null;
            if( null == savedInstanceState )
            {
                if( null == mLibraryService )
                {
                    // This is the onCreate call made before binding; the lists stay null until the
                    // service connects.
                    return true;
                }

                if( mDebuggable )
                {
                    if( null != mLibraryService )
                    {
                        mLibraryService.logLibraryStatus( "ViewBook-LibLog" );
                    }
                }

                final List<Library.BookEntry> books = mLibraryService.getBooks();

                // An empty library leaves the lists null, which makes the caller show the import
                // prompt.
                if( null == books || 0 == books.size() )
                {
                    return true;
                }

                booksLoadedList = new String[ books.size() ];
                booksUsing = new boolean[ books.size() ];
                booksValidity = new boolean[ books.size() ];

                int i = 0;
                int tmpState;
                for( Library.BookEntry book : books )
                {
                    booksLoadedList[ i ] = book.ifoFilename;
                    booksUsing[ i ] = book.using;
                    tmpState = book.getEntryStatus();
                    // Entries that could not be loaded or opened, or that are invalid, are flagged
                    // invalid; every other status counts as valid.
                    if( tmpState == Library.BookEntry.UNABLE_TO_LOAD ||
                        tmpState == Library.BookEntry.UNABLE_TO_OPEN ||
                        tmpState == Library.BookEntry.INVALID_ENTRY )
                    {
                        booksValidity[ i ] = false;
                    }
                    else
                    {
                        booksValidity[ i ] = true;
                    }
                    i++;
                }
            }
            else
            {
                // The restore path: the selection and both prompt flags come from the Bundle.
                mLastSelected = savedInstanceState.getInt( LAST_SELECTED_TAG, -1 );

                booksLoadedList = savedInstanceState.getStringArray( BOOKS_LIST_TAG );
                // When no list was saved, empty lists are created so mBooks is non-null and the
                // later service load is skipped.
                if( null == booksLoadedList )
                {
                    mBooks = new LinkedList<Object>();
                    mUsingStatus = new LinkedList<Boolean>();
                    mValidStatus = new LinkedList<Boolean>();
                }

                booksUsing = savedInstanceState.getBooleanArray( USING_STATUS_TAG );
                booksValidity = savedInstanceState.getBooleanArray( VALID_STATUS_TAG );
                mIsBackPressed = savedInstanceState.getBoolean( BACK_PRESSED_TAG, false );
                mAutoImportOnEmptyPrompt = savedInstanceState.getBoolean( AUTO_IMPORT_TAG, true );
            }

            // Lists are built only when all three arrays are present, non-empty and of equal
            // length; otherwise the earlier state stands.
            if( null != booksLoadedList && 0 < booksLoadedList.length &&
                null != booksUsing && null != booksValidity &&
                booksUsing.length == booksValidity.length &&
                booksLoadedList.length == booksUsing.length )
            {
                DictIfo ifo;
                mBooks = new LinkedList<Object>();
                mUsingStatus = new LinkedList<Boolean>();
                mValidStatus = new LinkedList<Boolean>();

                for( int i = 0; i < booksLoadedList.length; i++ )
                {
                    // _ValidateBook returns a DictIfo for a usable file or null; on null the file
                    // name itself is stored as the entry.
                    if( null == ( ifo = DictIfo._ValidateBook( booksLoadedList[i] ) ) )
                    {
                        mBooks.add( booksLoadedList[ i ] );
                    }
                    else
                    {
                        mBooks.add( ifo );
                    }
                    mUsingStatus.add( booksUsing[ i ] ? Boolean.TRUE : Boolean.FALSE );
                    mValidStatus.add( booksValidity[ i ] ? Boolean.TRUE : Boolean.FALSE );
                }
            }

            return true;
        }

        return false;
    }
    // -- } init

    // --- For Service ---
    private LibraryService.LibraryBinder mLibraryService = null;

    /**
     * Receives the LibraryService binder after bindService in onCreate and performs the first load
     * on a fresh start.
     */
    private ServiceConnection mLibraryConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( final ComponentName className, final IBinder service )
        {
            mLibraryService = (LibraryService.LibraryBinder)service;

            // Passing null forces the service path, which reads the library only when the lists
            // were not restored from a Bundle.
            if( getInitParam( null ) )
            {
                // With no books the controls are hidden and an import is offered, unless the user
                // is leaving or has already answered the prompt.
                if( null == mBooks || 0 == mBooks.size() )
                {
                    checkEmptyList();

                    // no books - offer to import some
                    if( !mIsBackPressed && mAutoImportOnEmptyPrompt )
                    {
                        showDialog( DIALOG_LAUNCH_IMPORT );
                    }
                }
                else
                {
                    // Defaults the highlight to the first row once books exist.
                    if( -1 == mLastSelected )
                    {
                        mLastSelected = 0;
                    }

                    // A fresh adapter is needed because getInitParam created a new mBooks list.
                    final BookListAdapter adapter = new BookListAdapter( ViewBookActivity.this );
                    mBookListView.setAdapter( adapter );

                    checkEmptyList();
                }
            }
        }

        @Override
        public void onServiceDisconnected( final ComponentName className )
        {
            // called when the connection with the service has been lost unexpectedly
            mLibraryService = null;
        }
    };
    // ------

    // -- { onActivityResult
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only a successful return from ImportActivity, identified by its request code, changes
        // the list.
        super.onActivityResult( requestCode, resultCode, data );

        if( IMPORT_NEW_BOOKS_CHECK_CODE == requestCode &&
            RESULT_OK == resultCode )
        {
            // Names returned by ImportActivity under NEW_BOOKS2LOAD are validated one by one and
            // appended after the existing books.
            final String[] bookList = data.getStringArrayExtra( ImportActivity.NEW_BOOKS2LOAD );

            if( null != bookList )
            {
                if( 0 != bookList.length )
                {
                    DictIfo ifo;
                    // The lists may be null after every book was removed or on an empty library,
                    // so they are created before appending.
                    if( null == mBooks )
                    {
                        mBooks = new LinkedList<Object>();
                        mUsingStatus = new LinkedList<Boolean>();
                        mValidStatus = new LinkedList<Boolean>();
                    }

                    for( int i = 0; i < bookList.length; i++ )
                    {
                        if( null == ( ifo = DictIfo._ValidateBook( bookList[i] ) ) )
                        {
                            // A rejected file is kept as its name, marked invalid and not used; an
                            // accepted one is stored as a DictIfo, marked valid and in use.
                            mBooks.add( bookList[ i ] );
                            mValidStatus.add( Boolean.FALSE );
                            mUsingStatus.add( Boolean.FALSE );
                        }
                        else
                        {
                            mBooks.add( ifo );
                            mValidStatus.add( Boolean.TRUE );
                            mUsingStatus.add( Boolean.TRUE );
                        }
                    }

                    // The adapter is replaced because mBooks may be a newly created list;
                    // checkEmptyList then shows the buttons again.
                    final BookListAdapter adapter = new BookListAdapter( ViewBookActivity.this );
                    mBookListView.setAdapter( adapter );

                    checkEmptyList();
                }
            }
        }
    }
    // -- } onActivityResult

}
