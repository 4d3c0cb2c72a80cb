/*
 * Keeps an in-memory audio cache map, a static registry of maps keyed by cache filename, and the
 * download, save and load work around them, reporting each step as a local broadcast. A download
 * request marks the item QUEUED, stages a temp path, starts FileDownloader and puts the service in
 * the foreground. FileDownloaderReceiver then updates item status, the progress notification and
 * the pending set as the downloader reports back. Every status change stamps lastChangeTime, and
 * when the last active download ends any unsaved change is written through AudioCacheSaver. Loads
 * go through AudioCacheLoader and are switched in or merged by AudioCacheLoaderReceiver, while
 * finished downloads tagged with another cache file go to AudioCacheUpdater, whose results return
 * to AudioCacheUpdaterReceiver.
 */
package com.garvevik.annoying;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the AudioCacheApi calls by delegating to the current map held in cache; each API method
 * falls back to an empty or false result when cache is null, as it is after onDestroy.
 */
public class AudioCacheService
extends Service
implements AudioCacheApi
{
	/**
	 * Each receiver is created and registered with localBroadcastManager in onCreate only while
	 * its field is null, and is unregistered and nulled in onDestroy, so a non-null field means
	 * that receiver is registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started through startDownloadForeground; each terminal result for a pending
     * URI decrements it, and at zero or below it is clamped to 0, unsaved changes are saved and
     * the foreground notification is removed. Example: two downloads give 2, the first DOWNLOADED
     * gives 1 and nothing else happens, the second gives 0 and triggers the save.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * When non-null, statusListener calls it with the same file and status after sending the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener externalListener;

    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy; it is
     * created on the first registerCache call, and until then getCache returns null for every
     * name.
     */
    private static Map<String, AudioCacheMap> caches;

	/**
	 * isChanged compares these two times. Change time moves on every item status change and after
	 * loads. Save time moves only when the saver confirms the file in savingFilename, and then to
	 * the time that save started, so a change made while it ran still counts as unsaved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Stamped by startSaving just before the save service starts, and copied into lastSaveTime
	 * only when a SAVED result for savingFilename arrives.
	 */
	private long savingStartTime;
	/**
	 * Non-empty while a save of that file is outstanding; startSaving drops a second request for
	 * the same name, and the saver receiver accepts results only for this name and then clears it
	 * to "".
	 */
	private String savingFilename;
	/**
	 * Set by startLoading just before the loader starts; the loader receiver compares incoming
	 * filenames with it to reject results from an earlier load.
	 */
	private String loadingFilename;
	/**
	 * URIs with a download in flight; created lazily and set back to null whenever it empties,
	 * which is why isPending checks for null first.
	 */
	private Set<String> pendingUrls;
    /**
     * Name of a cache file to load once the current save ends; each save result (saved, cancelled
     * or error) loads it and clears it, and startLoading clears it when that file is loaded
     * directly.
     */
    private String queuedFilename = "";

    /**
     * Obtained in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Name the current map is saved, loaded and registered under, set by switchCache; while it is
     * empty, SAVE_CACHE and LOAD_CACHE commands without a filename do nothing, because startSaving
     * and startLoading ignore empty names.
     */
    String currentFilename = "";

    /**
     * Capacity passed to every AudioCacheMap created here.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * p_deleted is true when the file was deleted. Otherwise an error naming the path is broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = (p_uri, p_path, p_deleted) ->
    {
        if (p_deleted)
            broadcastDeleted(p_uri, p_path);
        else
            broadcastErrorMessage(p_uri, getString(R.string.unable_to_delete_file, p_path));
    };
    /**
     * Field initializers run in textual order, so deleteListener is already assigned when this map
     * is built; statusListener is attached later, in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * Runs for each status change the current map reports; stamping lastChangeTime is what makes
     * isChanged true, so saveIfChanged writes the map out after downloads finish.
     */
    private StatusListener statusListener = (p_file, p_status)->
    {
        lastChangeTime = System.currentTimeMillis();

        //  Broadcast the update
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.STATUS_CHANGE");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name string, not as the enum value.
        updateIntent.putExtra("com.garvevik.annoying.extra.STATUS", p_status.name());
        updateIntent.putExtra("com.garvevik.annoying.extra.FILE", p_file);
        localBroadcastManager.sendBroadcast(updateIntent);

        if (externalListener != null)
            externalListener.onStatusChanged(p_file, p_status);
    };

    //  Register a cache map by its filename, or remove the registration
    //  when no map is given
    public static void registerCache(String p_filename, AudioCacheMap p_cache)
    {
        // A null or empty name is ignored, so the registry never holds an empty key.
        if ((p_filename == null) || (p_filename.length() <= 0))
            return;

        // ConcurrentHashMap rejects null keys and values, which the name check above and the
        // null-cache branch below keep away from it.
        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();

        if (caches != null)
        {
            // A null map removes the registration instead of storing a null value.
            if (p_cache != null)
                caches.put(p_filename, p_cache);
            else
                caches.remove(p_filename);
        }
    }

    //  Check the preferences store for the 'file not found' status of a given
    //  cache filename
    static boolean isNotFound(Context p_context, String p_filename)
    {
        // An empty name never counts as not found; a null name is not accepted here.
        if (p_filename.length() <= 0)
            return false;
        else
        {
            // Uses the same preferences file and "notfound_" key prefix that markNotFound writes;
            // names never marked read as false.
            SharedPreferences prefs = p_context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            return ((prefs != null) && prefs.getBoolean("notfound_" + p_filename, false));
        }
    }

    //  Trigger the auto-saving service
	//
	private void startSaving(String p_filename, AudioCacheMap p_cache)
	{
		if ((p_filename != null) && (p_filename.length() > 0) &&
            (p_cache != null))
		{
            // A request for the file already being saved is dropped even if changes happened
            // since; those changes still count as unsaved afterwards, because lastSaveTime only
            // advances to savingStartTime.
            if (!p_filename.equals(savingFilename))
            {
			    // The intent carries only the filename, so the map is registered under that name
			    // before the saver is started.
			    registerCache(p_filename, p_cache);

    			Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                saveIntent.putExtra("com.garvevik.annoying.extra.FILENAME", p_filename);

    			// Both fields are set before the start call, so a SAVED result for this name is
    			// accepted and carries this start time into lastSaveTime.
    			savingFilename = p_filename;
    			savingStartTime = System.currentTimeMillis();

                android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
            }
		}
	}

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCache(String p_file)
    {
        if ((p_file == null) || (p_file.length() <= 0) || (caches == null))
            return null;
        else
            return caches.get(p_file);
    }

    /**
     * Sets the "notfound_" flag that isNotFound reads; apply() stores it in memory at once and
     * writes it to disk in the background.
     */
    private static void markNotFound(Context p_context, String p_filename)
    {
        if ((p_filename != null) && (p_filename.length() > 0))
        {
            SharedPreferences prefs = p_context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + p_filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename only when a change is newer than the last confirmed save; with
     * an empty currentFilename startSaving ignores the request.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            startSaving(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String p_uri, String p_path)
    {
        // Sent by download when the item is already cached and its file exists, so no download is
        // started.
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.garvevik.annoying.extra.FROM_URI", p_uri);
        alreadyInCacheIntent.putExtra("com.garvevik.annoying.extra.TO_PATH", p_path);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

	/**
	 * Both times start at 0, so a fresh service reports no change. Example: a save starts at 100,
	 * a status change stamps 150, SAVED sets lastSaveTime to 100; 150 > 100 still reports a
	 * change, so the next saveIfChanged saves again.
	 */
	private boolean isChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused; download starts and PROGRESS updates set new content text and
        // progress on this same builder before building. The "audio_cache" channel id matches the
        // channel created in onCreate.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }

        return notificationBuilder;
    }

    private void trackPending(String p_uri)
    {
        // ArraySet keeps one entry per URI, so tracking a URI twice (here and again on
        // DOWNLOADING) leaves one entry.
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<String>();

        pendingUrls.add(p_uri);
    }

    private void startDownloadForeground(Notification p_notification)
    {
        // The counter rises once per started download, and startForeground reuses one notification
        // id, the same id PROGRESS updates pass to notify, so progress replaces this notification.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, p_notification);
    }

    //----------------------------------------------------------------------------
    //  AudioCacheApi
    //

    @Override
    public final String getCachePath()
    {
        // This and the other API methods below return "", CacheItem.empty() or false, or do
        // nothing, when cache is null.
        return (cache != null) ? cache.getCacheDir() : "";
    }

    @Override
    public final CacheItem getItem(String p_uri)
    {
        return (cache != null) ? cache.getItem(p_uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String p_uri)
    {
        return (cache != null) ? cache.hasItem(p_uri) : false;
    }

    @Override
    public final boolean isCached(String p_uri)
    {
        return (cache != null) ? cache.isCached(p_uri) : false;
    }

    public final boolean enqueueDownload(String p_uri)
    {
        // No override, no autoplay and no completion intent: a cached item whose file still exists
        // is not fetched again.
        return download(p_uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; returns false for a null or empty URI, a missing cache, or when
     * DownloadPolicy forbids downloading.
     */
    public final boolean download(String p_uri, boolean p_override, boolean p_autoplay, PendingIntent p_onComplete)
    {
        // Checked first, so a repeat request returns true without starting a second download or
        // raising activeDownloads again; isPending itself handles a null URI.
        if (isPending(p_uri))
            return true;

        if ((cache == null) ||
            (p_uri == null) || (p_uri.length() <= 0))
        {
            return false;
        }

        // With p_override the cached check is skipped and the item is fetched again; a cached item
        // whose file no longer exists also falls through to a new download.
        if (!p_override && cache.isCached(p_uri))
        {
            //  Resource already cached. No need to re-download.

            String cachedPath = cache.getItemPath(p_uri);
            File cached = new File(cachedPath);

            if (cached.exists())
            {
                // Setting READY goes through statusListener, so it also stamps lastChangeTime and
                // sends STATUS_CHANGE.
                cache.setStatus(p_uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(p_uri, cachedPath);
                return true;
            }
        }

        //  Resource hasn't been cached yet, or may be out-of-date. Generate a temp path
        //  for the staged resource and queue up a download via FileDownloader

        if (DownloadPolicy.canDownload())
        {
            // The foreground notification starts with empty text; PROGRESS broadcasts later fill
            // in the file name and progress bar.
            startDownloadForeground(getNotificationBuilder().setContentText("").build());

            // Stays QUEUED until the downloader's DOWNLOADING broadcast moves it to DOWNLOADING.
            cache.setStatus(p_uri, CacheItem.CacheState.QUEUED);

            //  Ensure cached directory exists
            new File(cache.getCacheDir()).mkdirs();

            //  Get a new temporary filename
            String tempPath = cache.generateTempPath(p_uri);

            // The item's path now points at the staged temp file, and TO_PATH below is read back
            // from the map after this change.
            cache.setPath(p_uri, tempPath);

            //  Start a file download
            Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra("com.garvevik.annoying.extra.FROM_URI", p_uri);
            downloadIntent.putExtra("com.garvevik.annoying.extra.TO_PATH",  cache.getItemPath(p_uri));
            downloadIntent.putExtra("com.garvevik.annoying.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.garvevik.annoying.extra.AUTOPLAY", p_autoplay);
            // FileDownloaderReceiver compares this name with currentFilename to decide whether the
            // result belongs to the current map or must be handed to AudioCacheUpdater.
            downloadIntent.putExtra("com.garvevik.annoying.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.garvevik.annoying.extra.TIMESTAMP", System.currentTimeMillis());

            if (p_onComplete != null)
                downloadIntent.putExtra("com.garvevik.annoying.extra.AUTOPLAY_INTENT", p_onComplete);

            // OVERWRITE is sent as false whatever p_override is; p_override only decides whether
            // the cached check above is skipped.
            downloadIntent.putExtra("com.garvevik.annoying.extra.OVERWRITE", false);

            ArrayList<String> unacceptable = new ArrayList<String>();
            // A text/html response counts as unacceptable, so server error pages are not stored as
            // audio.
            unacceptable.add("text/html");    //  Unacceptable: server error, etc

            downloadIntent.putStringArrayListExtra("com.garvevik.annoying.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(downloadIntent);

            // Tracked right after the start request, so an immediate repeat call for the same URI
            // returns true at the isPending check.
            trackPending(p_uri);

            return true;
        }

        return false;
    }

    @Override
    public final boolean deleteItem(String p_uri)
    {
        // Acts only on items the map reports cached and only while DownloadPolicy allows
        // downloading; returns true as soon as the work is started, before the file is actually
        // gone.
        if ((cache != null) &&
            (p_uri != null) && (p_uri.length() > 0) &&
            DownloadPolicy.canDownload() && cache.isCached(p_uri))
        {
            String cachedPath = cache.getItemPath(p_uri);

            if ((cachedPath != null) && (cachedPath.length() > 0))
            {
                File cachedFile = new File(cachedPath);

                // An existing file is deleted on a FileDeleteTask and the outcome is reported
                // later as DELETED or ERROR; a file already missing only has its flag and status
                // reset, with no broadcast.
                if (cachedFile.exists())
                {
                    //  Delete the file, then reset the flag and status for
                    //  the given URL and broadcast the result

                    new FileDeleteTask(did_delete ->
                    {
                        if (did_delete)
                        {
                            // Clears the same item flag that a DOWNLOADED result sets to true.
                            cache.setFlag(p_uri, false);
                            cache.setStatus(p_uri, CacheItem.CacheState.READY);

                            broadcastDeleted(p_uri, cachedPath);
                        }
                        else
                            broadcastErrorMessage(p_uri, getString(R.string.unable_to_delete_file, cachedPath));

                    }).execute(cachedPath);
                }
                else
                {
                    cache.setFlag(p_uri, false);
                    cache.setStatus(p_uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final String getItemPath(String p_uri)
    {
        return (cache != null) ? cache.getItemPath(p_uri) : "";
    }

    @Override
    public final String getItemTempPath(String p_uri)
    {
        return (cache != null) ? cache.getItemTempPath(p_uri) : "";
    }

    @Override
    public final void setItemStatus(String p_uri, CacheItem.CacheState p_status)
    {
        if (cache != null)
            cache.setStatus(p_uri, p_status);
    }

    @Override
    public final void setItemProgress(String p_uri, int p_progress)
    {
        if (cache != null)
            cache.setProgress(p_uri, p_progress);
    }

    @Override
    public final void setItemProgressStatus(String p_uri, int p_progress, CacheItem.CacheState p_status)
    {
        if (cache != null)
            cache.setProgressStatus(p_uri, p_progress, p_status);
    }

    @Override
    public final void setItemFlag(String p_uri, boolean p_flag)
    {
        if (cache != null)
            cache.setFlag(p_uri, p_flag);
    }

	//----------------------------------------------------------------------------
	//  Inherited Service methods
	//

	@Override
	public IBinder onBind(Intent intent)
	{
        // Hands bound clients a ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

        // Must be obtained before any receiver registration or broadcast below.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel downloadChannel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance and hidden from the lock screen, with no badge, lights
            // or vibration.
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);

            notificationManager.createNotificationChannel(downloadChannel);
        }

        // The field initializer already built a map; it is replaced only when missing or equal to
        // the EMPTY sentinel.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

        // Attaching the listener makes status changes stamp lastChangeTime and send STATUS_CHANGE.
        cache.statusListener = statusListener;

		// The downloader receiver takes all five FileDownloader result actions, which
		// FileDownloaderReceiver tells apart by action.
		if (downloaderReceiver == null)
		{
			//	Listen for downloads
			IntentFilter downloaderFilter = new IntentFilter("com.garvevik.annoying.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.garvevik.annoying.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.garvevik.annoying.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.garvevik.annoying.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.garvevik.annoying.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			//	Catch completed file saves
			IntentFilter saverFilter = new IntentFilter("com.garvevik.annoying.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.garvevik.annoying.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.garvevik.annoying.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				// savingFilename is reset to "", which no real save can match, since startSaving
				// ignores empty names.
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

				//	Reset tracking flags
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			//	Catch completed AudioCache loads
			IntentFilter loaderFilter = new IntentFilter("com.garvevik.annoying.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.garvevik.annoying.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.garvevik.annoying.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.garvevik.annoying.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				// loadingFilename is reset to "", which no real load can match, since startLoading
				// ignores empty names.
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

				//	Reset tracking flags
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			//	Catch completed saved items
			IntentFilter updaterFilter = new IntentFilter("com.garvevik.annoying.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.garvevik.annoying.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.garvevik.annoying.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no result handler runs after this point, including
		// the result of the final save started below.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loadingFilename = "";
		}

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

		//	Save any unsaved changes
		saveIfChanged();

        // The save started just above has already registered the map under currentFilename, so
        // dropping the listeners and the cache field here leaves the registered map in the static
        // registry.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent p_intent)
	{
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//	Process inbound commands
		String action = intent.getAction();

		// START and SET_ITEM carry no work here; starting the service is their only effect.
		if (action.equals("com.garvevik.annoying.AudioCache.action.START"))
		{
		}
        else if (action.equals("com.garvevik.annoying.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

            // A missing filename falls back to currentFilename; if both are empty, saveFile
            // receives an empty name and startSaving ignores it.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED true the save runs only when isChanged reports a change;
            // without it the save always starts, subject to the duplicate check in startSaving.
            if (!intent.getBooleanExtra("com.garvevik.annoying.extra.ONLY_IF_CHANGED", false) ||
                isChanged())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("com.garvevik.annoying.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // The same filename fallback as SAVE_CACHE; startLoading ignores an empty name and a
            // file already loading.
            startLoading(filename);
        }
        else if (action.equals("com.garvevik.annoying.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.garvevik.annoying.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI");
            final boolean override = intent.getBooleanExtra("com.garvevik.annoying.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.garvevik.annoying.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.annoying.extra.AUTOPLAY_INTENT");

            // Same path as a bound download call, so the pending and cached checks apply.
            download(fromUri, override, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garvevik.annoying.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI"));
        }

		// START_NOT_STICKY: the system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	//----------------------------------------------------------------------------
	//  Public methods
	//

	final void saveFile(String p_filename)
	{
		// Saves the current map under the given name, with the same duplicate and empty-name
		// checks as startSaving.
		startSaving(p_filename, cache);
	}

	final void broadcastDownloaded(String p_uri, String p_path)
	{
		//	Broadcast the downloaded event
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.DOWNLOADED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.garvevik.annoying.extra.FROM_URI", p_uri);
		savedIntent.putExtra("com.garvevik.annoying.extra.TO_PATH", p_path);

		localBroadcastManager.sendBroadcast(savedIntent);
	}

	final void switchCache(String p_filename, boolean p_merge)
	{
        // Looks the name up in the static registry before deciding whether a load from file is
        // needed.
        AudioCacheMap savedCache = getCache(p_filename);

		if (savedCache == null)
		{
            //  Start a fresh cache and load the saved one from file
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;

            registerCache(p_filename, cache);

			startLoading(p_filename);
		}
		else
		{
            //  Assign the new listeners
            savedCache.deleteListener = deleteListener;
            savedCache.statusListener = statusListener;

			//	Merge the previously-cached items into the selected cache
			if (p_merge && (cache != null) && (savedCache != cache))
				savedCache.absorb(cache);

			cache = savedCache;
		}

        // Set in both branches, so later saves and filename-less commands use the new name.
        currentFilename = p_filename;
	}

	final boolean isPending(String p_uri)
	{
        // A null URI or an empty or null pending set gives false.
        return ((pendingUrls != null) && (p_uri != null) && pendingUrls.contains(p_uri));
	}

    final void startLoading(final String p_filename)
    {
        // A repeat request for the file already loading is dropped. loadingFilename is cleared
        // when that load is cancelled, fails or finishes.
        if ((p_filename != null) && (p_filename.length() > 0) &&
            !p_filename.equals(loadingFilename))
        {
            // The loader is started as a plain service, unlike the saver and updater, which are
            // started as foreground services.
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.garvevik.annoying.extra.FILENAME", p_filename);

            // Set before the start call so a repeat request is dropped and results for this name
            // are accepted.
            loadingFilename = p_filename;

            startService(loadIntent);

            //	If the file to be loaded is the queued one,
            //	clear that flag
            if (p_filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

	final void broadcastLoaded(String p_filename)
	{
		//	Broadcast the loaded event
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.garvevik.annoying.extra.FILENAME", p_filename);

		localBroadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String p_filename)
	{
		//	Broadcast the cancelled event
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.garvevik.annoying.extra.FILENAME", p_filename);

		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, as used for save and load
	 * failures.
	 */
	final void broadcastError()
	{
		//	Broadcast the error event
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.garvevik.annoying.extra.FILE", "");

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String p_uri, String p_errMsg)
	{
		//	Broadcast the error event
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.garvevik.annoying.extra.ERROR_MESSAGE", p_errMsg);
		// FILE carries the URI the error belongs to, alongside the message in ERROR_MESSAGE.
		errorIntent.putExtra("com.garvevik.annoying.extra.FILE", p_uri);

        localBroadcastManager.sendBroadcast(errorIntent);
	}

    final void broadcastDeleted(String p_uri, String p_path)
    {
        //  Broadcast the deleted event
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.garvevik.annoying.extra.FROM_URI", p_uri);
        deletedIntent.putExtra("com.garvevik.annoying.extra.TO_PATH", p_path);

        localBroadcastManager.sendBroadcast(deletedIntent);
    }

	//----------------------------------------------------------------------------
	//  Listener classes
	//  - AudioCacheUpdaterReceiver
	//  - AudioCacheSaverReceiver
	//  - AudioCacheLoaderReceiver
	//  - FileDownloaderReceiver
	//

	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheUpdater results for downloads that were tagged with another cache
		 * file; KEY holds the URI and PATH the stored file.
		 */
		@Override
		public void onReceive(Context p_context, Intent p_intent)
		{
			//	Process the results of AudioCacheUpdater
			String action = p_intent.getAction();

			if ("com.garvevik.annoying.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				//	Track the downloaded URL
				String fromUri = p_intent.getStringExtra("com.garvevik.annoying.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					String savedPath = p_intent.getStringExtra("com.garvevik.annoying.extra.PATH");

					//  Attempt to get autoplay event to send
					boolean autoplay = p_intent.getBooleanExtra("com.garvevik.annoying.extra.AUTOPLAY", false);

					// The caller's PendingIntent is fired only when the AUTOPLAY extra is true; an
					// intent already cancelled is ignored.
					if (autoplay)
					{
						//	Invoke the autoplay pending intent
						PendingIntent autoplayIntent = p_intent.getParcelableExtra("com.garvevik.annoying.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException p_ex)
                            {
                            }
                        }
					}

					// Only a URI still pending releases its entry and lowers activeDownloads;
					// either way DOWNLOADED is broadcast with the saved path.
					if (isPending(fromUri))
					{
						//  Release the pending URL
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUri);

							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						//	Broadcast the downloaded event
						broadcastDownloaded(fromUri, savedPath);

						// Clamped to 0 so a result without a matching start cannot drive the
						// counter negative.
						if (--activeDownloads <= 0)
						{
                            activeDownloads = 0;
                            
							//	Immediately save any changes
							saveIfChanged();

							//  Turn off the service indicator
							stopForeground(true);
						}
					}
					else
					{
                        //  The download was not pending
                        broadcastDownloaded(fromUri, savedPath);
					}
				}
			}
			else if ("com.garvevik.annoying.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				//	Track the downloaded URL
				String fromUri = p_intent.getStringExtra("com.garvevik.annoying.extra.KEY");

				// A cancelled update only releases a pending URI and lowers the counter; no
				// broadcast is sent.
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (isPending(fromUri))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUri);

							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						if (--activeDownloads <= 0)
						{
                            activeDownloads = 0;
                            
							//	Immediately save any changes
							saveIfChanged();

							//  Turn off the service indicator
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.garvevik.annoying.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				//	Track the downloaded URL
				String fromUri = p_intent.getStringExtra("com.garvevik.annoying.extra.KEY");

				// An update error is handled like a cancellation: no broadcast, only the pending
				// release and counter drop.
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (isPending(fromUri))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUri);

							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						if (--activeDownloads <= 0)
						{
                            activeDownloads = 0;
                            
							//	Immediately save any changes
							saveIfChanged();

							//  Turn off the service indicator
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context p_context, Intent p_intent)
		{
			//	Process the completion of a save operation by AudioCacheSaver
			String action = p_intent.getAction();

			if ("com.garvevik.annoying.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				//	Make sure we reject a save status from a prior stale file
				String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

				// Results for a name other than savingFilename come from an earlier save and are
				// ignored entirely.
				if ((filename != null) && filename.equals(savingFilename))
				{
					// The save start time, not the current time, becomes the save time, so changes
					// made while the save ran stay unsaved.
					lastSaveTime = savingStartTime;

					//	Broadcast the save event
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.garvevik.annoying.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);

					// Cleared before the queued load starts, so a later save of the same file is
					// not dropped as a duplicate.
					savingFilename = "";

                    //  Load any queued cache file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
				}
			}
			else if ("com.garvevik.annoying.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				//	Make sure we reject a cancel status from a prior stale file
				String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

				// A cancelled save leaves lastSaveTime unchanged, so its changes still count as
				// unsaved.
				if ((filename != null) && filename.equals(savingFilename))
				{
					//	Broadcast the cancellation
					broadcastCancelled(filename);

					savingFilename = "";

                    //  Load any queued cache file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
				}
			}
			else if ("com.garvevik.annoying.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				//	Make sure we reject an error status from a prior stale file
				String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

				// A failed save also leaves lastSaveTime unchanged and sends ERROR without a file
				// or message.
				if ((filename != null) && filename.equals(savingFilename))
				{
					//	Broadcast the error
					broadcastError();

					savingFilename = "";

                    //  Load any queued cache file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context p_context, Intent p_intent)
		{
			//	Process the completion of a load operation by AudioCacheLoader
			String action = p_intent.getAction();

			if ("com.garvevik.annoying.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    // MERGE_AND_DELETE: the loaded file is a separate cache that is folded into
                    // the current one, after which its file, registration and name are retired.
                    if (p_intent.getBooleanExtra("com.garvevik.annoying.extra.MERGE_AND_DELETE", false))
                    {
                        boolean did_merge = false;

                        // Only a file other than the current one is merged; a MERGE_AND_DELETE
                        // result for currentFilename does nothing here.
                        if ((filename.length() > 0) && !filename.equals(currentFilename))
                        {
                            //  Retrieve the matching cache
                            AudioCacheMap savedCache = getCache(filename);

                            // Without a registered map for the loaded name nothing is merged and
                            // no LOADED broadcast is sent.
                            if (savedCache != null)
                            {
                                //  Set the new cache's listeners
                                savedCache.deleteListener = deleteListener;
                                savedCache.statusListener = statusListener;

                                //  Merge the current cache into the newly loaded one
                                if ((savedCache != cache) && (cache != null))
                                    savedCache.absorb(cache);

                                cache = savedCache;

                                //  Register the merged cache under the current filename
                                registerCache(currentFilename, cache);

                                //  We then delete the cache file, clear its registry, and note the
                                //  file as not found hereafter
                                File saved = getFileStreamPath(filename);
                                String savedPath = saved.getAbsolutePath();

                                if (saved.exists())
                                {
                                    // Deletion runs on a FileDeleteTask and its result is ignored.
                                    new FileDeleteTask(didDelete ->
                                    {
                                        //  Nothing to do on completion
                                    }).execute(savedPath);
                                }

                                // Flagged so isNotFound reports the merged file as gone from now
                                // on.
                                markNotFound(AudioCacheService.this, filename);

                                //  Remove this cache by name
                                if ((filename.length() > 0) && (caches != null))
                                    caches.remove(filename);

                                did_merge = true;
                            }
                        }

                        if (did_merge)
                        {
                            //  Mark the cache as changed so that a later save writes it out
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        //  Map this cache and register listeners
                        switchCache(filename, true);

                        //  If the queued item matches the loaded item, clear the queued flag
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        //  Mark the cache as changed so that a later save writes it out
                        lastChangeTime = System.currentTimeMillis();

                        // LOADED is broadcast only after the loaded map is current and marked
                        // changed.
                        broadcastLoaded(filename);

                        // Also cleared when LOADED arrives for a file that is neither current nor
                        // merged; the merge branch above leaves loadingFilename as it is.
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if ("com.garvevik.annoying.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                //  Make sure we reject a cancel status from a prior stale file
                String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");

                // A cancel for a name other than loadingFilename comes from an earlier load and is
                // ignored.
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    //  Broadcast the cancellation
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.garvevik.annoying.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                //  Make sure we reject a error status from a prior stale file
                String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");
                // For a merge source a missing file is only flagged not found, with no broadcast
                // and loadingFilename left as it is; otherwise a missing file for the loading name
                // is reported as ERROR.
                boolean merge_and_delete = p_intent.getBooleanExtra("com.garvevik.annoying.extra.MERGE_AND_DELETE", false);

                if (merge_and_delete)
                    markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && filename.equals(loadingFilename))
                {
                    //  Broadcast the error
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.garvevik.annoying.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                //  Make sure we reject a error status from a prior stale file
                String filename = p_intent.getStringExtra("com.garvevik.annoying.extra.FILENAME");
                // Load errors for a merge source are ignored; others are reported only when they
                // match loadingFilename.
                boolean merge_and_delete = p_intent.getBooleanExtra("com.garvevik.annoying.extra.MERGE_AND_DELETE", false);

                if (!merge_and_delete && (filename != null) && filename.equals(loadingFilename))
                {
                    //  Broadcast the error
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
            // True when the result is tagged with currentFilename; results tagged otherwise are
            // still acted on when the current map holds the URI.
            boolean match_cache = false;

            String action = p_intent.getAction();
            String srcCache = p_intent.getStringExtra("com.garvevik.annoying.extra.AUDIO_CACHE_FILENAME");

            if ((srcCache != null) && srcCache.equals(currentFilename))
                match_cache = true;

            if ("com.garvevik.annoying.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                //	Track the URL that started in case of cancellation
                String fromUrl = p_intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (match_cache || cache.hasItem(fromUrl))
                    {
                        //  Downloading from remote URL now
                        String toPath = p_intent.getStringExtra("com.garvevik.annoying.extra.TO_PATH");

                        // Marks the item DOWNLOADING and tracks the URI as pending, which also
                        // covers downloads this service did not start itself.
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);

                        //  Track the URL as pending
                        trackPending(fromUrl);

                        //  Broadcast the DOWNLOADING event
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garvevik.annoying.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.garvevik.annoying.extra.TO_PATH",  toPath);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // The DOWNLOADING branch above uses a separate if, but a broadcast carries one action,
            // so at most one branch runs.
            if ("com.garvevik.annoying.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                //	Track the URL that completed download
                String fromUrl = p_intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (match_cache || cache.hasItem(fromUrl))
                    {
                        String stagedPath = p_intent.getStringExtra("com.garvevik.annoying.extra.TO_PATH");

                        //  The download was successful.
                        //  Update the status of this URI accordingly.
                        cache.setFlag(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        //  Attempt to get autoplay event to send
                        boolean autoplay = p_intent.getBooleanExtra("com.garvevik.annoying.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            //	Invoke the autoplay pending intent
                            PendingIntent autoplayIntent = p_intent.getParcelableExtra("com.garvevik.annoying.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException p_ex)
                                {
                                }
                            }
                        }

                        // Computed before the URI is removed below; a result tagged with the
                        // current cache counts as pending even if it was not tracked.
                        boolean wasPending = (match_cache || isPending(fromUrl));

                        //  Release the pending URL
                        if (pendingUrls != null)
                        {
                            // The URI is released whether or not it was pending.
                            pendingUrls.remove(fromUrl);

                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        //  Announce download completion
                        broadcastDownloaded(fromUrl, stagedPath);

                        if (wasPending)
                        {
                            // Example: with one active download for the current file, this result
                            // takes the counter to 0, starts a save of any changes and removes the
                            // foreground notification.
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                //	Immediately save any changes
                                saveIfChanged();

                                //  Turn off the service indicator
                                stopForeground(true);
                            }
                        }
                    }

                    // Any result not tagged with the current cache goes to AudioCacheUpdater, even
                    // when the current map also held the URI and was updated above.
                    if (!match_cache)
                    {
                        //  The download belongs to another cache file; hand it to AudioCacheUpdater
                        String savedPath = p_intent.getStringExtra("com.garvevik.annoying.extra.TO_PATH");

                        if ((srcCache != null) && (srcCache.length() > 0) &&
                            (fromUrl != null) && (fromUrl.length() > 0) &&
                            (savedPath != null) && (savedPath.length() > 0))
                        {
                            Intent convertIntent = new Intent("com.garvevik.annoying.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (p_intent != null)
                                convertIntent.putExtras(p_intent.getExtras());

                            convertIntent.putExtra("com.garvevik.annoying.extra.AUDIO_CACHE_FILENAME", srcCache);
                            convertIntent.putExtra("com.garvevik.annoying.extra.KEY", fromUrl);
                            convertIntent.putExtra("com.garvevik.annoying.extra.PATH", savedPath);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, convertIntent);
                        }
                    }
                }
            }
            else if ("com.garvevik.annoying.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                //	Track the URL that is making progress
                String fromUrl = p_intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (match_cache || cache.hasItem(fromUrl))
                    {
                        //	Obtain progress
                        long progress = p_intent.getLongExtra("com.garvevik.annoying.extra.PROGRESS_BYTES", 0),
                             total    = p_intent.getLongExtra("com.garvevik.annoying.extra.TOTAL_BYTES", 0);

                        String filename = "", inPath = p_intent.getStringExtra("com.garvevik.annoying.extra.TO_PATH");

                        if (inPath != null)
                        {
                            // The name shown is the part after the last '/', or after the last
                            // '\\' when there is no slash. Example: ".../cache/abc.tmp" shows
                            // "abc.tmp"; a path with neither separator is shown whole.
                            int sep = inPath.lastIndexOf('/');

                            if (sep < 0)
                                sep =inPath.lastIndexOf('\\');

                            filename = (sep >= 0) ? inPath.substring(sep + 1) : inPath;
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                        // Uses the foreground notification id, so this update replaces the
                        // notification shown when the download started.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garvevik.annoying.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                //	Track the URL that was cancelled
                String fromUrl = p_intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (match_cache || cache.hasItem(fromUrl))
                    {
                        //  The download was not successful.
                        //  Update the status of this URI accordingly.
                        cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);

                        //  If the reference was listed as pending, release it

                        boolean wasPending = (match_cache || isPending(fromUrl));

                        if (wasPending)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUrl);

                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                //	Immediately save any changes
                                saveIfChanged();

                                //  Turn off the service indicator
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvevik.annoying.FileDownloader.broadcast.ERROR".equals(action))
            {
                //	Track the URL that caused an error
                String fromUrl = p_intent.getStringExtra("com.garvevik.annoying.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (match_cache || cache.hasItem(fromUrl))
                    {
                        //  The download was not successful.
                        //  Update the status of this URI accordingly.
                        cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);

                        String errMsg = p_intent.getStringExtra("com.garvevik.annoying.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is sent in the FILE extra with no
                        // ERROR_MESSAGE; without one, broadcastError sends an empty FILE.
                        if ((errMsg != null) && (errMsg.length() > 0))
                        {
                            //  Broadcast an error message
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garvevik.annoying.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garvevik.annoying.extra.FILE", errMsg);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        //  If the reference was listed as pending, release it

                        boolean wasPending = (match_cache || isPending(fromUrl));

                        // As with cancellation, the URI is released and the counter lowered only
                        // when it was pending or tagged with the current cache.
                        if (wasPending)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUrl);

                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                //	Immediately save any changes
                                saveIfChanged();

                                //  Turn off the service indicator
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
