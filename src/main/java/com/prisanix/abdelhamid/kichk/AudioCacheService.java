/*
 * Keeps an in-memory map of audio cache entries keyed by URI and exposes it through the CacheStore
 * methods, each of which forwards to that map and falls back to an empty result once the map is
 * gone. Downloads, cache-file saves and cache-file loads are handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services through intents. onCreate registers three
 * receivers for those services' broadcasts, and onDestroy unregisters them, saves the loaded cache
 * file and drops the map. Results go back to the app as implicit broadcasts with CATEGORY_DEFAULT.
 * Switching cache files is two steps: requestLoad saves the current file and records the new name
 * in pendingFileName, and loadCache clears that name once it starts the load.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set only through setListener; the map itself gets a separate ServiceCacheListener in
     * onCreate.
     */
    CacheListener listener;

    /**
     * Created in the constructor, replaced in onCreate if it is null or the AudioCacheMap.EMPTY
     * sentinel, and set to null at the end of onDestroy, which is why every forwarding method
     * checks for null.
     */
    CacheStore cache;

    /**
     * Starts empty; requestLoad treats null or empty as "nothing loaded yet" and loads directly
     * instead of saving first.
     */
    String loadedFileName;

    private final Handler handler = new Handler();

    /**
     * Names of the load and save currently started; loadCache and saveCache ignore a request whose
     * name matches, so repeated requests for the same file start only one helper service.
     */
    String loadingFileName;
    String savingFileName;
    /**
     * File to load after the current one has been saved; "" means no load is waiting.
     */
    String pendingFileName;

    /**
     * Set true when a load or save is started and reset to false when the matching receiver is
     * registered in onCreate or unregistered in onDestroy.
     */
    boolean loading;
    boolean saving;

    /**
     * A null receiver means it is not registered, so onCreate does not register twice and
     * onDestroy does not unregister twice.
     */
    private AudioCacheService_FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService_AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService_AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The map exists from construction, so the CacheStore methods work even before onCreate runs.
     */
    public AudioCacheService(){
        loadedFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The map is passed whole in the intent; the cast needs it to be an AudioCacheMap, which is
     * the type the constructor and onCreate assign.
     */
    private void saveCache(String filename){
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", filename);
        saving = true;
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Each CacheStore method from here on forwards to the map, and after onDestroy it returns
     * CacheItem.empty(), "", false or CacheState.NONE, or does nothing.
     */
    @Override
    public final CacheItem getItem(String uri){
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath(){
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final boolean hasEntry(String uri){
        return cache != null && cache.hasEntry(uri);
    }

    @Override
    public final String getTargetPath(String uri){
        return (cache != null) ? cache.getTargetPath(uri) : "";
    }

    @Override
    public final boolean isCached(String uri){
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final void setListener(CacheListener listener){
        this.listener = listener;
    }
    @Override
    public final CacheState getStatus(String uri){
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final void setProgress(String uri, int progress){
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setStatus(String uri, CacheState status){
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(String uri, String filePath){
        if (cache != null)
            cache.setFilePath(uri, filePath);
    }

    @Override
    public final void setComplete(String uri, boolean complete){
        if (cache != null)
            cache.setComplete(uri, complete);
    }

    @Override
    public final String getFileName(String fullPath){
        return (cache != null) ? cache.getFileName(fullPath) : "";
    }

    @Override
    public final void updateItem(String uri, int progress, CacheState status){
        if (cache != null)
            cache.updateItem(uri, progress, status);
    }

    @Override
    public final String createTargetPath(String uri){
        return (cache != null) ? cache.createTargetPath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the file. If this is the name requestLoad left waiting, that
     * request is now used up and pendingFileName is cleared.
     */
    final void loadCache(String filename){
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingFileName)){
            pendingFileName = "";
        }
    }

    /**
     * Example: nothing loaded and "b.dat" is requested, so it loads at once. With "a.dat" loaded,
     * pendingFileName becomes "b.dat" and "a.dat" is saved, but no load starts here. Requesting
     * "a.dat" again only clears any waiting name.
     */
    public final void requestLoad(String filename){
        if (filename == null || filename.length() == 0)
            return;
        if (loadedFileName == null || loadedFileName.length() == 0){
            loadCache(filename);
        } else{
            if (!filename.equals(loadedFileName)){
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else{
                pendingFileName = "";
            }
        }
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns false for a missing map or URI, or when storage is unavailable. It returns true if
     * the file is already cached on disk, or once a download has been started. overwrite skips the
     * cache check, and an entry marked cached whose file has vanished is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        if (!overwrite && cache.isCached(fromUri)) {
            String targetPath = cache.getTargetPath(fromUri);
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                // The entry is marked READY and ALREADY_IN_CACHE is broadcast with the existing
                // path, so listeners can play it without a download.
                cache.setStatus(fromUri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH", targetPath);
                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        // The entry is marked QUEUED before any path exists. mkdirs makes the cache directory if
        // needed, and its result is not checked.
        cache.setStatus(fromUri, CacheState.QUEUED);
        File dirFile = new File(cache.getCachePath());
        dirFile.mkdirs();
        // The new target path is stored on the entry before the intent is built; TO_PATH then
        // reads the path back from the map.
        String toPath = cache.createTargetPath(fromUri);
        cache.setFilePath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH", cache.getTargetPath(fromUri));
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.prisanix.abdelhamid.kichk.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(intent);
        return true;
    }

    /**
     * Only an entry in DOWNLOADING state gets a CANCEL intent to FileDownloader; QUEUED and every
     * other state send nothing.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return;
        CacheState state = cache.getStatus(fromUri);
        if (state == CacheState.QUEUED) {
        } else if (state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.prisanix.abdelhamid.kichk.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns false for bad input, unavailable storage or an uncached entry, and true otherwise.
     * An empty stored path changes nothing. An existing file is deleted by DeleteFileTask with a
     * DeleteFileAction for this URI. A missing file is just marked incomplete and READY here.
     */
    public final boolean deleteFile(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        if (!cache.isCached(fromUri))
            return false;
        String path = cache.getTargetPath(fromUri);
        if (path == null || path.length() == 0) {
            return true;
        } else {
            File file = new File(path);
            if (file.exists()) {
                DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileAction(this, fromUri, path));
                deleteTask.execute(path);
            } else {
                cache.setComplete(fromUri, false);
                cache.setStatus(fromUri, CacheState.READY);
            }
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // Also replaces the shared EMPTY sentinel, so later writes go to a map owned by this
        // service.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));

        //register broadcast receivers
        if (downloaderReceiver == null) {
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; every
            // broadcast sent in this class adds it.
            IntentFilter filter = new IntentFilter("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService_FileDownloaderReceiver(this);
            if (downloaderReceiver != null){
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService_AudioCacheSaverReceiver(this);
            if (saverReceiver != null){
                registerAppReceiver(saverReceiver, filter);
                // No save can be in flight for a freshly registered receiver, so the guard state
                // is reset and the first saveCache is not skipped.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService_AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null){
                registerAppReceiver(loaderReceiver, filter);
                // Same reset for loading, so the first loadCache of any name goes through.
                loading = false;
                loadingFileName = "";
            }
        }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;

        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener stops the map from calling back into a destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing FILENAME extras fall back to one fixed default cache file name for both save and
        // load.
        final String action = intent.getAction();
        if (action.equals("com.prisanix.abdelhamid.kichk.AudioCache.action.START")) {
            // noop
        } else if (action.equals("com.prisanix.abdelhamid.kichk.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            if (filename == null || filename.length() == 0){
                filename = "com.prisanix.abdelhamid.kichk_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.prisanix.abdelhamid.kichk.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            if (filename == null || filename.length() == 0){
                filename = "com.prisanix.abdelhamid.kichk_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.prisanix.abdelhamid.kichk.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prisanix.abdelhamid.kichk.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.prisanix.abdelhamid.kichk.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
        // start intents are still waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * All broadcast helpers below send implicit intents under the AudioCache.broadcast prefix with
     * CATEGORY_DEFAULT. Download events use the FROM_URI and TO_PATH keys.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH", toPath);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum's name() string under STATUS, with the URI under FILE
        // rather than FROM_URI.
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.STATUS", status.name());
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Three helpers share the ERROR action. This one adds ERROR_MESSAGE, broadcastError sends FILE
     * as "", and broadcastFileError sends only the given file.
     */
    final void broadcastErrorMessage(String fromUri, String err) {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE", err);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Saved, loaded and cancelled events carry the cache file name under FILENAME, not a URI.
     */
    final void broadcastSaved(String file){
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file){
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file){
        Intent intent = new Intent();
        intent.setAction("com.prisanix.abdelhamid.kichk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", file);
        sendBroadcast(intent);
    }
}
