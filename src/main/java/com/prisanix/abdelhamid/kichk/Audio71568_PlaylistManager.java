package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL requests one at a time on the IntentService worker thread.
 * Status lives both in a field and in shared preferences, so other components can query it through
 * the static helpers and follow the broadcasts sent here.
 */
public class Audio71568_PlaylistManager extends IntentService
{
  // region Private data members
  private volatile PlaylistStore store;
  private volatile PlaylistBuilder expander;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile. It
   * is never reset here, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist survives this service instance. LOAD and EXPAND replace it, and SAVE
   * writes out whatever it holds.
   */
  private static Playlist currentPlaylist;
  // endregion


  public Audio71568_PlaylistManager()
  {
    super("Audio71568_PlaylistManager" );
  }  // ctor


  // region Playlist and status access
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }  // getCurrentPlaylist


  /*
   * private Playlist loadPlaylist( final String fileName, final long maxAgeInMilliseconds )
   *
   * Loads a previously saved playlist.
   * The caller can specify the maximum age that the playlist is allowed to have.  A negative or zero value
   * means there is no age limit.  Otherwise, if the playlist is older than the specified value, it will be considered
   * out-of-date and will not be loaded.
   *
   * Returns:
   *    playlist (Playlist):  The Playlist object constructed from the file contents, or null if there was an
   *                          error or the file is too old to be used.
   */
  private Playlist loadPlaylist( final String fileName, final long maxAgeInMilliseconds )
  {
    Playlist playlist = null;
    // Held in the field so onStartCommand and onDestroy can cancel it.
    store = new PlaylistStore();
    if ( store != null )
    {
      try
      {
        // Captured before the load so reading time does not add to the playlist's age.
        final long nowInMilliseconds = System.currentTimeMillis();
        store.load( this, fileName );  // throws FileNotFoundException, IOException
        // On cancellation, no status is written here, so the
        // LOADING set by the caller remains.
        if ( !store.isCancelled() && !store.hasFailed() )
        {
          long ageInMilliseconds = nowInMilliseconds - store.timestampMillis;
          // Zero or less means no age limit. With the default 86,400,000 ms (24 hours), a file
          // stamped 25 hours ago is 90,000,000 ms old and counts as STALE. A timestamp in the
          // future gives a negative age and is STALE too.
          if ( maxAgeInMilliseconds <= 0  ||  ( ageInMilliseconds >= 0  &&  ageInMilliseconds <= maxAgeInMilliseconds ) )
          {
            playlist = store.toPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
          }
          else
            setStatus( PlaylistStatus.STALE );
        }
      }
      catch ( FileNotFoundException ex )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException ex )
      {
        ex.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }  // loadPlaylist


  static PlaylistStatus readStatus( ContextWrapper contextWrapper )
  {
    PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    // Must match the preferences name and key used by setStatus. An absent key yields UNKNOWN.
    SharedPreferences sp = contextWrapper.getSharedPreferences( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager", Context.MODE_PRIVATE );
    if ( sp != null )
    {
      if ( sp.contains( "STATUS" ) )
        status = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
      else
        status = PlaylistStatus.UNKNOWN;
    }
    return status;
  }


  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }
  // endregion Playlist and status access


  // region Saving, status and broadcasts
  /*
   * private void savePlaylist( final Playlist playlist, final String fileName )
   *
   * Saves the built playlist to a file.
   * Raises:
   * - A HANDLED error if either the playlist or the filename is null or empty, or if an I/O error occurs.
   */
  private void savePlaylist( final Playlist playlist, final String fileName )
  {
    if ( playlist == null  ||  fileName == null  ||  "".equals( fileName ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( fileName, null );
      return;
    }
    // Set before the store is created. onDestroy does not cancel the store while the status is
    // SAVING, so this save is left to complete.
    setStatus( PlaylistStatus.SAVING );
    // Replaces any store left over from a load, so later cancel checks act on this save.
    store = new PlaylistStore( playlist );
    if ( store == null )
      return;
    try
    {
      store.save( this, fileName );
      setStatus( PlaylistStatus.SAVED );
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", fileName );
      sendBroadcast( broadcastIntent );
      return;
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
      // Fall through to the following broadcasts...
    }
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( fileName, null );
  }  // savePlaylist


  private void setStatus( PlaylistStatus status )
  {
    // broadcastError and the not-loaded broadcast report this field, so it must be updated before
    // either is sent.
    this.status = status;
    // Same preferences name and key that readStatus reads.
    SharedPreferences sp = getSharedPreferences( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager", Context.MODE_PRIVATE );
    if ( sp != null )
    {
      SharedPreferences.Editor editor = sp.edit();
      if ( editor != null )
      {
        editor.putString( "STATUS", status.name() );
        // commit() writes synchronously, so readStatus sees the new value once this returns.
        editor.commit();
      }
    }
  }  // setStatus


  private void broadcastError( final String fileName, final String playlistId )
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.broadcast.ERROR" );
    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // Sends the status from the most recent setStatus call, which each caller makes right before.
    broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS", status.name() );
    if ( fileName != null )
      broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", fileName );
    if ( playlistId != null )
      broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    sendBroadcast( broadcastIntent );
  }  // broadcastError


  static boolean isExpanding( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = readStatus( contextWrapper );
    return ( status == PlaylistStatus.EXPANDING );
  }


  static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = readStatus( contextWrapper );
    return ( status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING );
  }


  static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = readStatus( contextWrapper );
    return ( status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING );
  }
  // endregion Saving, status and broadcasts


  // region IntentService implementation
  @Override
  public void onCreate()
  {
    super.onCreate();
  }  // onCreate


  /**
   * Cancels an unfinished load or expansion when the service is destroyed, but leaves a running
   * save alone.
   */
  @Override
  public void onDestroy()
  {
    // Cancel a pending or running store job, unless a save is in progress
    if ( status != PlaylistStatus.SAVING  &&  store != null  &&  ( store.isPending() || store.isRunning() ) )
      store.state = JobState.CANCELLED;
    if ( expander != null  &&  ( expander.isPending() || expander.isRunning() ) )
      expander.cancel();
    super.onDestroy();
  }  // onDestroy


  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( intent != null )
    {
      String action = intent.getAction();
      // region LOAD action handler
      if ( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.action.LOAD".equals( action ) )
      {
        // Written first so isLoadingOrExpanding reports the load while it is running.
        setStatus( PlaylistStatus.LOADING );
        String fileName = intent.getStringExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME" );
        // Default age limit of 86,400,000 ms, that is 24 hours. Zero or less accepts any age.
        long maxAgeInMilliseconds = intent.getLongExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
        if ( fileName != null  &&  !"".equals( fileName ) )
        {
          Playlist playlist = loadPlaylist( fileName, maxAgeInMilliseconds );
          // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even if a
          // playlist was produced.
          if ( cancelled  ||  ( store != null  &&  store.isCancelled() )  ||  ( expander != null  &&  expander.isCancelled() ) )  // If the user cancelled...
          {                                                                                                                      // ... or the load was cancelled by the PlaylistStore class...
                                                                                                                                 // ... or the expand was cancelled by the PlaylistBuilder class...
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( fileName, null );
          }
          else if ( playlist != null )
          {
            // Broadcast that the playlist was loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Set before broadcasting so receivers calling getCurrentPlaylist get the new
            // playlist.
            setCurrentPlaylist( playlist );
            broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", fileName );
            sendBroadcast( broadcastIntent );
          }
          else
          {
            // Broadcast failure
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Tells receivers why nothing was loaded, such as NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS", status.name() );
            broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", fileName );
            sendBroadcast( broadcastIntent );
          }
        }
        else
        {
          // A missing or empty file name is reported as a load error and no file is read.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( fileName, null );
        }
      }
      // endregion LOAD action handler
      // region EXPAND action handler
      else if ( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.action.EXPAND".equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        // Read once, so a concurrent setCurrentPlaylist cannot swap the playlist partway through
        // this expansion.
        Playlist playlist = currentPlaylist;  // Local copy of the current playlist
        int filesResID;
        int titlesResID;
        int descriptionsResID;
        int trackTypeNamesResID;
        if ( playlist != null )
        {
          Playlist expandedPlaylist = null;  // Assume error or cancellation
          String playlistID = playlist.getId();
          filesResID = intent.getIntExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID", 0 );
          titlesResID = intent.getIntExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID", 0 );
          descriptionsResID = intent.getIntExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          trackTypeNamesResID = intent.getIntExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          String fileName = intent.getStringExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME" );  // Target file when saving after expansion
          // Saving requires the flag and a non-empty file name. A missing name still goes to
          // savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

          if ( cancelled )  // If the user cancelled...
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlist.getId() );
            return;  // Nothing was built, so the checks below have nothing more to report
          }
          else if ( playlist != null )
          {
            // Build the expanded playlist
            Resources resources = getResources();
            if ( resources != null )
            {
              // Stored in the field so a CANCEL arriving through onStartCommand can stop the
              // build.
              expander = new PlaylistBuilder( playlist.getId(), playlist.getName() );
              if ( expander != null )
              {
                String[] fileNames = resources.getStringArray( filesResID );
                String[] titles = resources.getStringArray( titlesResID );
                String[] descriptions = resources.getStringArray( descriptionsResID );
                String[] trackTypeNames = resources.getStringArray( trackTypeNamesResID );
                // Copies the ID, name, base URL, description, track type and creation time from
                // the current playlist. The tracks come from the four string-array resources.
                expandedPlaylist = expander.setBaseUrl( playlist.getBaseUrl() ).
                                            setDescription( playlist.getDescription() ).
                                            setTrackType( playlist.getTrackType() ).
                                            setCreationTime( playlist.getCreationTime() ).
                                            addTracks( fileNames, titles, descriptions, trackTypeNames ).
                                            build();  // Expand!
              }
            }
          }
          // Builder cancellation takes priority over the result, so a cancelled build never
          // becomes the current playlist.
          if ( expander != null  &&  expander.isCancelled() )  // If the expansion was cancelled by the PlaylistBuilder class...
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistID );
          }
          else if ( expandedPlaylist != null )
          {
            // EXPANDED and its broadcast precede the optional save, so listeners get
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
            setStatus( PlaylistStatus.EXPANDED );
            if ( expandedPlaylist != null )
            {
              // Broadcast the expanded playlist's ID
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              setCurrentPlaylist( expandedPlaylist );
              broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId() );
              sendBroadcast( broadcastIntent );
            }
            if ( saveAfterExpanding )
              savePlaylist( expandedPlaylist, fileName );
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistID );
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
      }
      // endregion EXPAND action handler
      // region SAVE action handler
      else if ( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.action.SAVE".equals( action ) )
      {
        // A null current playlist or a missing file name results in ERROR_SAVING and an error
        // broadcast.
        setStatus( PlaylistStatus.SAVING );
        savePlaylist( getCurrentPlaylist(), intent.getStringExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME" ) );
      }
      // endregion SAVE action handler
      // region CANCEL action handler
      else if ( "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.action.CANCEL".equals( action ) )
      {
        // Handled in onStartCommand()
      }
      // endregion CANCEL action handler
    }
  }  // onHandleIntent( Intent intent )


  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
   * that onHandleIntent is still working on.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null  &&  "com.prisanix.abdelhamid.kichk.Audio71568.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
    {
      cancelled = true;
      if ( store != null )
        store.state = JobState.CANCELLED;
      if ( expander != null )
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId );
  }  // onStartCommand( Intent intent, int flags, int startId )
  // endregion IntentService implementation


}  // class Audio71568_PlaylistManager
