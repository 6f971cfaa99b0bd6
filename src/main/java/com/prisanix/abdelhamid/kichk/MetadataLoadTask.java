/*
 * Reads tag metadata from an asset file descriptor on a background thread and delivers a TrackInfo
 * to an InfoListener on the UI thread. Only the first descriptor is used; a MediaMetadataRetriever
 * reads title, artist, album, year, duration and genre from it. A null descriptor or a failed
 * extraction yields TrackInfo.empty() rather than null. Cancelling drops the listener, and
 * onPostExecute also checks isCancelled, so a cancelled task delivers nothing.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements CancellableTask
{
  private InfoListener listener;

  public MetadataLoadTask(InfoListener listener)
  {
    this.listener = listener;
  }

  private static TrackInfo loadTrackInfo(AssetFileDescriptor[] descriptors)
  {
    // Only descriptors[0] is read and later entries are ignored; an empty array fails here with an
    // index exception rather than returning the empty info.
    if (descriptors[0] != null) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
        // Offset and length limit reading to this asset's slice, which matters when the descriptor
        // points into a larger packed file.
        retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());

        // Artist falls back to METADATA_KEY_ALBUMARTIST when METADATA_KEY_ARTIST is null;
        // other fields may stay null.
        return new TrackInfoBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                        ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        // The finally block releases the retriever on every path, after the builder result has
        // been computed or after an exception was caught.
        try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
      }
    }

    // Reached when the descriptor is null or extraction threw, so listeners always get a
    // TrackInfo.
    return TrackInfo.empty();
  }

  @Override
  protected final TrackInfo doInBackground(AssetFileDescriptor... descriptors)
  {
    return loadTrackInfo(descriptors);
  }

  @Override
  protected final void onCancelled()
  {
    // Clearing the listener means a result that arrives after cancelling cannot reach it.
    this.listener = null;
  }

  @Override
  protected final void onPostExecute(TrackInfo info)
  {
    // Runs on the UI thread; both guards must hold, so a task cancelled after finishing its work
    // still delivers nothing.
    if ((!isCancelled()) && 
      (this.listener != null))
      this.listener.onTrackInfo(info);
  }
}
