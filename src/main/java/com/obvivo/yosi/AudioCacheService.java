/*
 * Keeps a map of audio cache items keyed by source URI and runs the work around it in other
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Each helper reports back by broadcast to one of three receivers
 * that onCreate registers, and the receivers turn those reports into AudioCache broadcasts and
 * status changes on the map. The CacheStore methods pass through to the current map and return
 * empty defaults once onDestroy has set it to null. Only one save and one load file name are
 * tracked at a time, and a save that ends may start the load named in pendingLoadName. onDestroy
 * unregisters the receivers, starts a save of the last loaded file and then drops the map.
 */
package com.obvivo.yosi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obvivo.yosi.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Outside listener that gets every status change after it has been broadcast; the map's own
     * listener, set in onCreate and again after each load, forwards to it only when it is
     * non-null.
     */
    private CacheStoreListener listener;

    /**
     * Each receiver is non-null only while registered; onCreate registers it when null and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean isSaving;
    /**
     * Name of the save in flight, or empty when there is none. saveCache skips a second request
     * for the same name, and the saver receiver ignores results for any other name, so once a
     * newer save replaces this value the earlier save's result is dropped.
     */
    private String savingFileName;
    private boolean isLoading;
    /**
     * Same role as savingFileName, for loads: loadCache skips the name already loading and the
     * loader receiver acts only on results for this name.
     */
    private String loadingFileName;

    /**
     * Name of the last file that loaded, which onDestroy saves back to; while it is empty, nothing
     * is saved on destroy because saveCache ignores empty names.
     */
    String loadedFileName = "";
    /**
     * Name of a load to run once the current save ends; the three saver outcomes start it and then
     * clear it. loadCache and a matching LOADED result also clear it so the same load is not
     * started twice.
     */
    String pendingLoadName = "";

    /**
     * The map every accessor passes through to. A finished load replaces the whole object and
     * onDestroy sets it to null, which is why the pass-through methods check for null.
     */
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fromUri) {
        // After onDestroy has cleared the map, callers get CacheItem.empty() instead of a lookup.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheStoreListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already present on disk (only ALREADY_IN_CACHE is broadcast)
     * or when a download was handed to FileDownloader. It returns false for a null or empty URI, a
     * cleared map or no network, and no broadcast explains that false.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only while its file still exists; if the file is gone, or
            // overwrite is set, control falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cache.setStatus(fromUri, CacheItemStatus.READY);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.obvivo.yosi.extra.FROM_URI", fromUri);
                    statusIntent.putExtra("com.obvivo.yosi.extra.TO_PATH", filePath);
                    statusIntent.putExtra("com.obvivo.yosi.extra.AUTOPLAY", autoplay);
                    sendBroadcast(statusIntent);
                    return true;
                }
            }
            // QUEUED is set before the downloader starts. Its DOWNLOADING broadcast later moves
            // the item on, but only if the URI is still in the map at that point.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(fromUri, CacheItemStatus.QUEUED);
                // Creates the cache directory so the downloader can write into it; the result of
                // mkdirs is not checked.
                new File(cache.getCacheDirectory()).mkdirs();
                // The path is stored in the item first and then read back for the intent, so the
                // downloader writes to the same path the map records.
                String filePath = cache.buildFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.obvivo.yosi.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.obvivo.yosi.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.obvivo.yosi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.obvivo.yosi.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.obvivo.yosi.extra.OVERWRITE", overwrite);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.obvivo.yosi.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE, used when a saver,
     * loader or downloader failure carries no message of its own.
     */
    final void notifyError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obvivo.yosi.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheItemStatus.valueOf. The map's listener calls this for each status change.
     */
    final void broadcastStatusChange(String fromUri, CacheItemStatus status) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.STATUS_CHANGE");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.obvivo.yosi.extra.STATUS", status.name());
        cacheIntent.putExtra("com.obvivo.yosi.extra.FILE", fromUri);
        sendBroadcast(cacheIntent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItemStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String buildFilePath(String fromUri) {
        return cache != null ? cache.buildFilePath(fromUri) : "";
    }

    /**
     * A null or empty name, a cleared map or the name already being saved leave everything as it
     * is. A different name replaces savingFileName, so results from the earlier save are ignored
     * afterwards.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
                // The cast holds because every map assigned here comes from new AudioCacheMap() or
                // from the loader's AudioCacheMap extra.
                cacheSaverIntent.putExtra("com.obvivo.yosi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                cacheSaverIntent.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
                isSaving = true;
                savingFileName = fileName;
                startService(cacheSaverIntent);
            }
        }
    }

    /**
     * The map is not touched here; it is swapped only when the matching LOADED broadcast arrives.
     * A request for the name already loading is ignored.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
                isLoading = true;
                loadingFileName = fileName;
                startService(loaderIntent);
                // Clearing a matching pending name stops the saver receiver from starting this
                // same load again when the current save ends.
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Returns true as soon as the URI is cached, before the deletion on DeleteFileTask has
     * finished and even when the stored path is empty. It returns false without deleting when the
     * URI is empty, the map is cleared, the item is not cached or NetworkChecker reports no
     * network.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean success = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(fromUri)) {
                    success = true;
                    final String filePath = cache.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File toDelete = new File(filePath);
                        // Only an existing file goes to DeleteFileTask; the result arrives later
                        // in onDeleted and is reported as DELETED or ERROR.
                        if (toDelete.exists()) {
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    // The item stays in the map with status READY. Only its
                                    // downloaded flag is cleared. The service's own setters are
                                    // used, as the delete may end after onDestroy cleared cache.
                                    if (success) {
                                        AudioCacheService.this.setDownloaded(fromUri, false);
                                        AudioCacheService.this.setStatus(fromUri, CacheItemStatus.READY);
                                        Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.obvivo.yosi.extra.FROM_URI", fromUri);
                                        deletedIntent.putExtra("com.obvivo.yosi.extra.TO_PATH", filePath);
                                        AudioCacheService.this.sendBroadcast(deletedIntent);
                                    } else {
                                        // The message is the unable_to_delete_file string filled
                                        // with the path. Here FILE carries the URI, while
                                        // notifyError leaves FILE empty and a downloader error
                                        // puts its message in FILE.
                                        String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.obvivo.yosi.extra.ERROR_MESSAGE", msg);
                                        errorIntent.putExtra("com.obvivo.yosi.extra.FILE", fromUri);
                                        AudioCacheService.this.sendBroadcast(errorIntent);
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // The file is already gone, so the item is updated at once through the
                            // map. No DELETED broadcast is sent, only the status change.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItemStatus.READY);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Broadcast under the AudioCache prefix for a save or load that its helper cancelled; FILENAME
     * carries the file name.
     */
    final void notifyCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Handles the saver's three outcomes, but only for the name in savingFileName. SAVED is
     * broadcast again as SAVED, CANCELLED goes through notifyCancelled and ERROR through
     * notifyError. Each outcome clears the save state before starting any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvivo.yosi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    // Save state is cleared before loadCache runs, so the load does not start
                    // while a save is still marked in flight.
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        // Also drops the pending request when loadCache skipped it because the
                        // same name was already loading.
                        pendingLoadName = "";
                    }
                }
            } else if ("com.obvivo.yosi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.obvivo.yosi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes only for the name in loadingFileName. CANCELLED and ERROR just
     * report and clear the load state; LOADED also swaps in the new map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvivo.yosi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recorded so onDestroy writes the map back to the file it came from.
                    loadedFileName = fileName;
                    // The loaded map replaces the old one entirely, together with any item states
                    // the old one held; the old map's listener no longer runs.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.obvivo.yosi.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    // The new map gets the same listener as in onCreate. Without it, status
                    // changes from the loaded map would neither be broadcast nor reach the outside
                    // listener.
                    cache.setListener(new CacheStoreListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItemStatus status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.obvivo.yosi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.obvivo.yosi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Turns downloader progress into map updates. Reports for a URI that is not in the current map
     * are ignored, which also covers downloads started before a load replaced it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvivo.yosi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Moving the item to DOWNLOADING fires the map listener, which sends
                    // STATUS_CHANGE in addition to the DOWNLOADING broadcast below.
                    if (cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.obvivo.yosi.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.obvivo.yosi.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.obvivo.yosi.extra.TO_PATH", filePath);
                        AudioCacheService.this.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This plain if begins a second chain, but the action equals at most one of the
            // strings, so at most one branch runs per broadcast.
            if ("com.obvivo.yosi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.obvivo.yosi.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already finds the flag set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        // Autoplay comes back from the downloader's broadcast (false if absent)
                        // and is passed on, so the receiver of DOWNLOADED can start playback.
                        boolean autoplay = intent.getBooleanExtra("com.obvivo.yosi.extra.AUTOPLAY", false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.obvivo.yosi.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.obvivo.yosi.extra.TO_PATH", filePath);
                        downloadedIntent.putExtra("com.obvivo.yosi.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.obvivo.yosi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // Cancellation only changes the status; listeners learn of it through the
                        // STATUS_CHANGE sent by the map listener.
                        cache.setStatus(fromUri, CacheItemStatus.CANCELLED);
                    }
                }
            } else if ("com.obvivo.yosi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItemStatus.ERROR);
                        String msg = intent.getStringExtra("com.obvivo.yosi.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out in the FILE extra rather than
                        // ERROR_MESSAGE; with no message the generic notifyError broadcast is sent
                        // instead.
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obvivo.yosi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.obvivo.yosi.extra.FILE", msg);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        } else {
                            notifyError();
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // A map left unset or equal to the EMPTY constant is replaced, so the listener below is
        // always attached to a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheStoreListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItemStatus status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered only when its field is null, so one that is already
        // registered is not registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvivo.yosi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obvivo.yosi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obvivo.yosi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obvivo.yosi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvivo.yosi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obvivo.yosi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obvivo.yosi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // The save and load state is reset together with registration, so no result can be
                // matched against a stale name.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvivo.yosi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obvivo.yosi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obvivo.yosi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }


    /**
     * From Android 13 (TIRAMISU) RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
     * these receivers; older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is set to null below, so no receiver can run
        // against a null cache; a delete that ends later goes through the null-checking setters.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Runs after the saver receiver is gone, so the result of this save is never handled here.
        // savingFileName was reset just above, so the same-name check cannot skip it, and it must
        // come before cache is set to null because saveCache returns early on a null map.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener stops this map from reaching the destroyed service's
            // broadcasts or the outside listener.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START returns straight away; SAVE_CACHE and LOAD_CACHE fall back to a default file name;
        // DOWNLOAD and DELETE pass the URI to the matching method; SET_ITEM does nothing.
        String action = intent.getAction();
        if (action.equals("com.obvivo.yosi.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.obvivo.yosi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Save and load share this default, so a save without a name can later be read
                // back by a load without one.
                fileName = "com.obvivo.yosi_cache.dat";
            }
            AudioCacheService.this.saveCache(fileName);
        } else if (action.equals("com.obvivo.yosi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.obvivo.yosi_cache.dat";
            }
            AudioCacheService.this.loadCache(fileName);
        } else if (action.equals("com.obvivo.yosi.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled here
        } else if (action.equals("com.obvivo.yosi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obvivo.yosi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obvivo.yosi.extra.AUTOPLAY", false);
            // The boolean result is discarded, so a download refused for lack of network ends here
            // without any broadcast.
            AudioCacheService.this.downloadFile(fromUri, overwrite, autoplay);
        } else if (action.equals("com.obvivo.yosi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
            AudioCacheService.this.deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }
}
