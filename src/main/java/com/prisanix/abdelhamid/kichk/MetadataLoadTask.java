package com.prisanix.abdelhamid.kichk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tag metadata off the UI thread and reports it to the listener unless the task was
 * cancelled.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements CancellableTask
{
  private InfoListener listener;

  public MetadataLoadTask(InfoListener paramInfoListener)
  {
    this.listener = paramInfoListener;
  }

  /**
   * Only the first descriptor is used. Index 0 is read outside the try, so an empty array throws,
   * while a null element yields TrackInfo.empty().
   */
  private static TrackInfo loadTrackInfo(AssetFileDescriptor[] paramArrayOfAssetFileDescriptor)
  {
    if (paramArrayOfAssetFileDescriptor[0] != null) {
      MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
      try
      {
        localMediaMetadataRetriever.setDataSource(paramArrayOfAssetFileDescriptor[0].getFileDescriptor(), paramArrayOfAssetFileDescriptor[0].getStartOffset(), paramArrayOfAssetFileDescriptor[0].getLength());

        // Artist falls back to METADATA_KEY_ALBUMARTIST (13) when METADATA_KEY_ARTIST (2) is null;
        // other fields may stay null.
        TrackInfo trackInfo2 = new TrackInfoBuilder().title(localMediaMetadataRetriever.extractMetadata(7)).artist(localMediaMetadataRetriever.extractMetadata(2) != null ? localMediaMetadataRetriever.extractMetadata(2) : localMediaMetadataRetriever.extractMetadata(13)).album(localMediaMetadataRetriever.extractMetadata(1)).year(localMediaMetadataRetriever.extractMetadata(8)).duration(localMediaMetadataRetriever.extractMetadata(9)).genre(localMediaMetadataRetriever.extractMetadata(6)).build();

        return trackInfo2;
      }
      catch (IllegalArgumentException localIllegalArgumentException) {
        // IllegalArgumentException must be caught before its superclass RuntimeException. Both
        // paths fall through to the empty result.
        localIllegalArgumentException.printStackTrace();
      } catch (RuntimeException localRuntimeException) {
        localRuntimeException.printStackTrace();
      } finally {
        // Runs on both the success and the failure path, so the retriever is always released.
        try { localMediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
      }
    }

    return TrackInfo.empty();
  }

  @Override
  protected final TrackInfo doInBackground(AssetFileDescriptor... paramArrayOfAssetFileDescriptor)
  {
    return loadTrackInfo(paramArrayOfAssetFileDescriptor);
  }

  /**
   * Dropping the listener means a result that arrives late has no one to report to.
   */
  @Override
  protected final void onCancelled()
  {
    this.listener = null;
  }

  @Override
  protected final void onPostExecute(TrackInfo paramTrackInfo)
  {
    // Both checks are needed: cancellation and a cleared listener each stop delivery.
    if ((!isCancelled()) && 
      (this.listener != null))
      this.listener.onTrackInfo(paramTrackInfo);
  }
}
