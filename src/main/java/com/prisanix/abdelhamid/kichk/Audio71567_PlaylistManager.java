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
 * Runs LOAD, EXPAND, SAVE and CANCEL requests one at a time on the IntentService worker thread.
 * Progress is kept both in the status field and in shared preferences, so other components can
 * poll it through the static helpers and react to the broadcasts sent here.
 */
public class Audio71567_PlaylistManager extends IntentService
{
  // region Private data members
  private volatile PlaylistStore store;
  private volatile PlaylistBuilder expander;
  /**
   * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
   * Nothing here resets it, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and SAVE
   * writes whatever it holds.
   */
  private static Playlist currentPlaylist;
  // endregion


  public Audio71567_PlaylistManager()
  {
    super("Audio71567_PlaylistManager" );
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
    // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it.
    store = new PlaylistStore();
    if ( store != null )
    {
      try
      {
        // Taken before loading so the time spent reading the file is not counted as age.
        final long nowInMilliseconds = System.currentTimeMillis();
        store.load( this, fileName );  // throws FileNotFoundException, IOException
        // If the store reports cancellation, no status is set here and
        // the caller's LOADING stays in place.
        if ( !store.isCancelled() && !store.hasFailed() )
        {
          long ageInMilliseconds = nowInMilliseconds - store.timestampMillis;
          // A limit of zero or less accepts any age. With the default limit of 86,400,000 ms (24
          // hours), a file stamped 25 hours ago has an age of 90,000,000 ms and is STALE. A stamp
          // in the future gives a negative age and is also STALE.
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
    // Must use the same preferences name and key as setStatus. A missing key yields UNKNOWN.
    SharedPreferences sp = contextWrapper.getSharedPreferences( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager", Context.MODE_PRIVATE );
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
    // Written before the store is created. onDestroy skips cancelling the store while the status
    // is SAVING, so this save keeps running.
    setStatus( PlaylistStatus.SAVING );
    // Replaces any store left from a load, so later cancel checks refer to this save.
    store = new PlaylistStore( playlist );
    if ( store == null )
      return;
    try
    {
      store.save( this, fileName );
      setStatus( PlaylistStatus.SAVED );
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.broadcast.PLAYLIST_SAVED" );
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
    // broadcastError and the not-loaded broadcast read this field, so the status must be set
    // before they are sent.
    this.status = status;
    // Same preferences name and key that readStatus reads.
    SharedPreferences sp = getSharedPreferences( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager", Context.MODE_PRIVATE );
    if ( sp != null )
    {
      SharedPreferences.Editor editor = sp.edit();
      if ( editor != null )
      {
        editor.putString( "STATUS", status.name() );
        // commit() writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }  // setStatus


  private void broadcastError( final String fileName, final String playlistId )
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.broadcast.ERROR" );
    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // Reports the status from the last setStatus call, which every caller makes just before this.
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
   * Stops an unfinished load or expansion when the service goes away. A save in progress is
   * allowed to finish.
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
      if ( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.action.LOAD".equals( action ) )
      {
        // Written first so isLoadingOrExpanding reports the load while it runs.
        setStatus( PlaylistStatus.LOADING );
        String fileName = intent.getStringExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME" );
        // Default age limit of 86,400,000 ms, that is 24 hours. A caller may pass zero or less to
        // accept any age.
        long maxAgeInMilliseconds = intent.getLongExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
        if ( fileName != null  &&  !"".equals( fileName ) )
        {
          Playlist playlist = loadPlaylist( fileName, maxAgeInMilliseconds );
          // Checked before the result, so a cancelled load reports CANCELLED_LOADING even when a
          // playlist came back.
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
            broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Stored before the broadcast so receivers calling getCurrentPlaylist find the new
            // playlist.
            setCurrentPlaylist( playlist );
            broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", fileName );
            sendBroadcast( broadcastIntent );
          }
          else
          {
            // Broadcast failure
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Carries why nothing was loaded, such as NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS", status.name() );
            broadcastIntent.putExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", fileName );
            sendBroadcast( broadcastIntent );
          }
        }
        else
        {
          // A missing or empty file name is reported as a load error without touching any file.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( fileName, null );
        }
      }
      // endregion LOAD action handler
      // region EXPAND action handler
      else if ( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.action.EXPAND".equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        // Read once, so a concurrent setCurrentPlaylist cannot change the playlist during this
        // expansion.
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
          // Saving needs the flag and a file name that is not empty. A missing name still reaches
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
              // Kept in the field so a CANCEL arriving through onStartCommand can stop the build.
              expander = new PlaylistBuilder( playlist.getId(), playlist.getName() );
              if ( expander != null )
              {
                String[] fileNames = resources.getStringArray( filesResID );
                String[] titles = resources.getStringArray( titlesResID );
                String[] descriptions = resources.getStringArray( descriptionsResID );
                String[] trackTypeNames = resources.getStringArray( trackTypeNamesResID );
                // The new playlist keeps the ID, name, base URL, description, track type and
                // creation time of the current one. Its tracks come from the four string-array
                // resources.
                expandedPlaylist = expander.setBaseUrl( playlist.getBaseUrl() ).
                                            setDescription( playlist.getDescription() ).
                                            setTrackType( playlist.getTrackType() ).
                                            setCreationTime( playlist.getCreationTime() ).
                                            addTracks( fileNames, titles, descriptions, trackTypeNames ).
                                            build();  // Expand!
              }
            }
          }
          // Builder cancellation is checked before the result, so a cancelled build never replaces
          // the current playlist.
          if ( expander != null  &&  expander.isCancelled() )  // If the expansion was cancelled by the PlaylistBuilder class...
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistID );
          }
          else if ( expandedPlaylist != null )
          {
            // EXPANDED and its broadcast come before the optional save, so listeners see
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
            setStatus( PlaylistStatus.EXPANDED );
            if ( expandedPlaylist != null )
            {
              // Broadcast the expanded playlist's ID
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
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
      else if ( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.action.SAVE".equals( action ) )
      {
        // A null current playlist or a missing file name ends in ERROR_SAVING and an error
        // broadcast.
        setStatus( PlaylistStatus.SAVING );
        savePlaylist( getCurrentPlaylist(), intent.getStringExtra( "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME" ) );
      }
      // endregion SAVE action handler
      // region CANCEL action handler
      else if ( "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.action.CANCEL".equals( action ) )
      {
        // Handled in onStartCommand()
      }
      // endregion CANCEL action handler
    }
  }  // onHandleIntent( Intent intent )


  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
   * onHandleIntent is still busy with an earlier request.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null  &&  "com.prisanix.abdelhamid.kichk.Audio71567.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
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


}  // class Audio71567_PlaylistManager
