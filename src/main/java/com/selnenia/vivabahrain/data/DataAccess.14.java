package com.selnenia.vivabahrain.data;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.selnenia.vivabahrain.data.providers.ApplicationStateProvider;
import com.selnenia.vivabahrain.data.providers.CacheProvider;
import com.selnenia.vivabahrain.data.providers.FileProvider;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.LogManager;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.Size;
import com.selnenia.vivabahrain.lib.Worker;
import com.selnenia.vivabahrain.lib.WorkerFunnel;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DataAccess {

    //region Members

    private HashMap<String, Boolean> mapAdjustOneTimeEvents = new HashMap<>();
    /**
     * Zero means never unlocked, which makes shouldLockApp true.
     */
    private long lastUnlockTimeMS = 0;
    private boolean lockedWithView = false;
    private final Object lockObjectAuthenticator = new Object();
    private final Object lockObjectSms = new Object();
    private final Object lockObjectAdjustEvents = new Object();
    private final WorkerFunnel funnelCachedImages = new WorkerFunnel(3);
    private final WorkerFunnel funnelWebImages = new WorkerFunnel(3);
    private final HashMap<Object, IAuthenticator> listenersAuthenticators = new HashMap<>();
    private final HashMap<Object, ISmsMessageReceiver> listenersSms = new HashMap<>();
    private ImageCacheProvider imageCacheProvider = null;
    private final FileProvider fileProvider = new FileProvider();
    private final ApplicationStateProvider appStateProvider = new ApplicationStateProvider();
    private final CacheProvider cacheProvider = new CacheProvider();
    WorkerFunnel funnelTrace = new WorkerFunnel(1);

    //endregion

    public enum APICALLTYPE {
        FORGOTPASSWORD,
        REGISTER
    }

    public enum CACHETYPE {
        ABOUT,
        DRAWERMENU,
        NOTIFICATIONPREFERENCES,
        BANNERS,
    }

    public enum SERVICETYPE {
        NA,
        POSTPAID,
        PREPAID
    }

    public interface ILogout {
        void onLoggedOut();
    }

    public interface IEstablishTrust {
        void onCompleted(DataResult dataResult);
    }

    public interface IMaintenanceMessageListener {
        void onMaintenanceMessage(GlobalMessage message);
    }

    public interface IContactsRetriever {
        void onContactsBatchReady(ArrayList<Contact> batch);

        void onError(int errorCode);

        void onCompleted();
    }

    public interface IBitmapFetcher {
        void onBitmapReady(Bitmap bitmap);
    }

    public interface IAuthenticator {
        void onLoginNeeded(String data);
    }

    public interface ISmsMessageReceiver {
        void onSmsReceived(String message);

        void onSmsTimeout();
    }

    public void setPreference(PreferencesProvider.PreferenceType key, Object value) {
        getPreferenceProvider().setPreference(key, value);
    }

    public void enableNotificationPreference(String label) {
        // Notification preferences are stored as 1 for enabled and 0 for disabled.
        getPreferenceProvider().setNotificationPreference(label, 1);
    }

    public void disableNotificationPreference(String label) {
        getPreferenceProvider().setNotificationPreference(label, 0);
    }

    private int getNotificationPreference(String label) {
        return getPreferenceProvider().getNotificationPreference(label);
    }

    public void setOnBoardingAppDisplayed() {
        getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP, 1);
    }

    public void setOnBoardingAddonDisplayed() {
        // Showing the add-on onboarding also counts as having shown the app onboarding.
        getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ONBOARDINGADDON, 1);
        getPreferenceProvider().setPreference(PreferencesProvider.PreferenceType.ONBOARDINGAPP, 1);
    }


    // region ImageCacheProvider

    public Bitmap getImageFromResources(Resources res, int resourceID, Size size) {
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheResourceImage(res, resourceID, size);

        return null;
    }

    public Bitmap getImageFromMemory(String uri, Size size, ImageCacheProvider.IMAGETYPE imagetype) {
        String fileName = fileProvider.getFileName(uri);
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheImage(fileName, size, imagetype.ordinal());

        return null;
    }

    public Bitmap getImageFromMemory(String id, String uri, Size size, ImageCacheProvider.IMAGETYPE imagetype) {
        String fileName = id + "_" + fileProvider.getFileName(uri);
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheImage(fileName, size, imagetype.ordinal());

        return null;
    }

    public Bitmap getImageFromMemoryByFilename(String fileName, Size size, ImageCacheProvider.IMAGETYPE imagetype) {
        if (getImageProvider() != null)
            return getImageProvider().getMemCacheImage(fileName, size, imagetype.ordinal());

        return null;
    }

    public String getImagePath(byte[] bytes, String uri, ImageCacheProvider.CacheTime cacheTime) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            // Any failure while writing, including an exception from the provider call, yields
            // null.
            return imageCacheProvider.writeFileImage(Environment.getCurrentContext(), bytes, inputStream, uri, cacheTime);
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Lookup order is memory, then disk cache, then a download on the calling thread, so this may
     * block.
     */
    public Bitmap getImage(String id, String uri, Size size, boolean fallbackToDefault, ImageCacheProvider.IMAGETYPE imagetype) {
        Bitmap bitmap = getImageFromMemoryByFilename(uri, size, imagetype);
        boolean downloadImage = false;

        if (bitmap == null) {

            bitmap = fetchImageFromCache(uri, size, fallbackToDefault, imagetype);

            // not found in cache, see if we have to download
            if (bitmap == null) // still null
                downloadImage = true;
        } else // image already cached in memory
            return bitmap;

        if (downloadImage)
            return downloadImageFromWeb(uri, id, size, fallbackToDefault, imagetype);

        return bitmap;
    }

    /**
     * Unlike the URL overloads, this always calls back, with null when the cache has no image.
     */
    public void getImageFromFilePath(final String path, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imgType, final IBitmapFetcher iFetcher) {
        funnelCachedImages.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                Bitmap bitmap = fetchImageFromCache(path, size, doUpscaleIfNeeded, imgType);
                if (iFetcher != null)
                    iFetcher.onBitmapReady(bitmap);

                return null;
            }
        }));
    }

    /**
     * This is the same lookup order as the overload above, keyed by the file name taken from the
     * URI. A miss may download on the calling thread.
     */
    public Bitmap getImage(String uri, Size size, boolean doUpscaleIfNeeded, ImageCacheProvider.IMAGETYPE imgType) {
        String fileName = fileProvider.getFileName(uri);
        Bitmap bitmap = getImageFromMemoryByFilename(fileName, size, imgType);
        boolean downloadImage = false;

        if (bitmap == null) {

            bitmap = fetchImageFromCache(fileName, size, doUpscaleIfNeeded, imgType);

            // not found in cache, see if we have to download
            if (bitmap == null) // still null
                downloadImage = true;
        } else // image already cached in memory
            return bitmap;

        if (downloadImage)
            return downloadImageFromWeb(fileName, uri, size, doUpscaleIfNeeded, imgType);

        return bitmap;
    }

    /**
     * A null URL queues nothing, so no callback ever comes. A cache miss goes to the priority web
     * queue. If the download gives no bitmap, the fetcher is never called.
     */
    public void getImage(final String imageURL, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imgType, final IBitmapFetcher iFetcher) {

        if (imageURL != null) {
            funnelCachedImages.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    String fileName = fileProvider.getFileName(imageURL);
                    Bitmap bitmap = fetchImageFromCache(fileName, size, doUpscaleIfNeeded, imgType);
                    if (bitmap == null) {
                        getImageFromWeb(fileName, imageURL, size, doUpscaleIfNeeded, imgType, true, iFetcher);
                    } else {
                        if (iFetcher != null)
                            iFetcher.onBitmapReady(bitmap);
                    }

                    return null;
                }
            }));
        }
    }

    /**
     * The cache key is prefixed with the id, so the same URL under two ids is cached twice. For
     * example, id "42" and file name "a.png" give "42_a.png". Misses are downloaded without
     * priority.
     */
    public void getImage(final String id, final String imageURL, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imgType, final IBitmapFetcher iFetcher) {

        if (imageURL != null) {
            funnelCachedImages.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    String key = id + "_" + fileProvider.getFileName(imageURL);
                    Bitmap bitmap = fetchImageFromCache(key, size, doUpscaleIfNeeded, imgType);
                    if (bitmap == null) {
                        getImageFromWeb(key, imageURL, size, doUpscaleIfNeeded, imgType, false, iFetcher);
                    } else {
                        if (iFetcher != null)
                            iFetcher.onBitmapReady(bitmap);
                    }

                    return null;
                }
            }));
        }
    }

    public ImageCacheProvider.IMAGECOMPARE isSameImage(Bitmap bitmap1, Bitmap bitmap2) {

        if (getImageProvider() != null)
            return getImageProvider().isSameImage(bitmap1, bitmap2);

        return ImageCacheProvider.IMAGECOMPARE.NA;
    }

    /**
     * The provider is created lazily, once a current context exists. Until then every image lookup
     * returns null and comparisons return NA.
     */
    private ImageCacheProvider getImageProvider() {
        if (imageCacheProvider == null && Environment.getCurrentContext() != null)
            imageCacheProvider = new ImageCacheProvider(Environment.getCurrentContext());

        return imageCacheProvider;
    }

    /**
     * Disk lookups always use CacheTime.TM and the current screen density.
     */
    private Bitmap fetchImageFromCache(String fullImagePath, Size size, boolean fallbackToDefault, ImageCacheProvider.IMAGETYPE imagetype) {
        // lookup cache for a hit
        if (getImageProvider() != null)
            return getImageProvider().getCachedImage(Environment.getCurrentContext(), fullImagePath, ImageCacheProvider.CacheTime.TM, size, Environment.getScreenDensityDPI(), fallbackToDefault, imagetype.ordinal());

        return null;
    }

    private void getImageFromWeb(final String fileName, final String uri, final Size size, final boolean doUpscaleIfNeeded, final ImageCacheProvider.IMAGETYPE imagetype, final boolean priority, final IBitmapFetcher iFetcher) {
        if (priority) {

            funnelWebImages.addPriorityWorker(new Worker(() -> {
                Bitmap bitmap = downloadImageFromWeb(fileName, uri, size, doUpscaleIfNeeded, imagetype);
                if (iFetcher != null && bitmap != null) {
                    iFetcher.onBitmapReady(bitmap);
                }

                return null;
            }));
        } else
            funnelWebImages.addWorker(new Worker(() -> {
                Bitmap bitmap = downloadImageFromWeb(fileName, uri, size, doUpscaleIfNeeded, imagetype);
                if (iFetcher != null && bitmap != null) {
                    iFetcher.onBitmapReady(bitmap);
                }
                return null;
            }));
    }

    /**
     * The memory cache is checked again because another queued worker may have fetched the same
     * image since this request was queued. That avoids a second download.
     */
    private Bitmap downloadImageFromWeb(String uri, String fileName, Size size, boolean doUpscaleIfNeeded, ImageCacheProvider.IMAGETYPE imagetype) {

        Bitmap bitmap = getImageFromMemory(fileName, size, imagetype);
        if (bitmap == null) {
            if (getImageProvider() != null) {
                return getImageProvider().downloadImage(fileName, uri, size, doUpscaleIfNeeded, imagetype);
            }
        } else // it was downloaded in this cycle
            return bitmap;

        return bitmap;
    }

    // endregion

    // region Authenticator

    public void addSmsReceiver(Object ownerObj, ISmsMessageReceiver listener) {
        synchronized (lockObjectSms) {

            // Each owner holds at most one receiver; registering again replaces the earlier one.
            listenersSms.remove(ownerObj);
            listenersSms.put(ownerObj, listener);
        }
    }

    public void removeSmsReceiver(Object ownerObj) {
        synchronized (lockObjectSms) {
            listenersSms.remove(ownerObj);
        }
    }

    public void triggerSmsReceiver(String smsMessage) {
        synchronized (lockObjectSms) {
            // The lock is re-entrant, so a receiver that adds or removes receivers from inside its
            // callback changes the map during this loop. The iterator then throws outside the try.
            // A throwing receiver is otherwise skipped, so the rest still get the message.
            for (java.util.Map.Entry<Object, ISmsMessageReceiver> listener : listenersSms.entrySet()) {

                try {
                    listener.getValue().onSmsReceived(smsMessage);
                } catch (Exception ex) {
                }
            }
        }
    }

    public void triggerSmsReceiverTimeout() {
        synchronized (lockObjectSms) {
            for (java.util.Map.Entry<Object, ISmsMessageReceiver> listener : listenersSms.entrySet()) {

                try {
                    listener.getValue().onSmsTimeout();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void addAuthenticator(Object ownerObj, IAuthenticator listener) {
        synchronized (lockObjectAuthenticator) {
            // Each owner holds at most one authenticator; registering again replaces the earlier
            // one.
            listenersAuthenticators.remove(ownerObj);
            listenersAuthenticators.put(ownerObj, listener);
        }
    }

    public void removeAuthenticator(Object ownerObj) {
        synchronized (lockObjectAuthenticator) {
            listenersAuthenticators.remove(ownerObj);
        }
    }

    /**
     * CRM and update errors never ask for a login. For an API error the error body is forwarded,
     * otherwise null. The result's data is cleared before any listener runs.
     */
    public void triggerAuthenticator(DataResult dataResult) {
        if (!dataResult.isCRMError() && !dataResult.isUpdateError()) {
            String data = null;
            if (dataResult.failedWithApiError() && dataResult.getApiError() != null)
                data = dataResult.getApiError().errorBody;

            dataResult.setData(null);
            triggerAuthenticator(data);
        }
    }

    /**
     * This is one-shot. Every registered authenticator is told once, then all are dropped, so an
     * owner must call addAuthenticator again to hear the next login request. The same rule as the
     * SMS loop applies: callbacks must not register or remove authenticators.
     */
    public void triggerAuthenticator(String data) {
        synchronized (lockObjectAuthenticator) {
            for (java.util.Map.Entry<Object, IAuthenticator> listener : listenersAuthenticators.entrySet()) {

                try {
                    listener.getValue().onLoginNeeded(data);
                } catch (Exception ex) {
                }
            }
            listenersAuthenticators.clear();
        }
    }

    // endregion

    // region ApplicationStateProvider

    public ApplicationStateProvider.APPSTATE getAppState() {
        return appStateProvider.getAppState();
    }

    public void updateActivityState(android.app.Activity activity, ApplicationStateProvider.ACTIVITYSTATE state) {
        appStateProvider.updateActivity(activity, state);
    }

    public android.app.Activity getCurrentActivity() {
        return appStateProvider.getActiveActivity();
    }

    public android.app.Activity getTopActivity() {
        return appStateProvider.getTopActivity();
    }

    public android.app.Activity getActivity(String className) {
        return appStateProvider.getActivity(className);
    }

    public void setAllActivitiesToRefreshOnResume() {
        appStateProvider.setRefreshOnStackedActivities();
    }

    public void setAppUnlocked() {
        lastUnlockTimeMS = new Date().getTime();
    }

    public void setLockedWithView() {
        lockedWithView = true;
    }

    public void setUnLockedWithView() {
        lockedWithView = false;
    }

    public boolean isLockedWithView() {
        return lockedWithView;
    }

    /**
     * lastUnlockTimeMS starts at 0, so this is true until setAppUnlocked is first called. After an
     * unlock, a check 800 ms later gives false and one 1,500 ms later gives true.
     */
    public boolean shouldLockApp() {

        // only lock if last unlock was more than a second ago
        long timeToUnlock = new Date().getTime() - lastUnlockTimeMS;
        return (timeToUnlock > 1000L);
    }


    // endregion

    // region DrawerMenuProvider
    public void invalidateCachedData() {
        invalidateInboxCache();
        invalidateDrawerMenuItems();
        invalidateBanners();
        invalidateNotificationPreferences();
    }

    public void invalidateDrawerMenuItems() {
        cacheProvider.invalidateCache(CACHETYPE.DRAWERMENU.toString());
    }

    public void validateDrawerMenuItems() {
        cacheProvider.updateCache(CACHETYPE.DRAWERMENU.toString());
    }

    public void invalidateAboutText() {
        // The stored text is emptied before the cache is marked invalid. This needs a current
        // context.
        fileProvider.writeToFileInternal(Environment.getCurrentContext().getApplicationContext(), "", CACHETYPE.ABOUT.toString());
        cacheProvider.invalidateCache(CACHETYPE.ABOUT.toString());
    }

    public void invalidateNotificationPreferences() {
        cacheProvider.invalidateCache(CACHETYPE.NOTIFICATIONPREFERENCES.toString());
    }

    public void invalidateBanners() {
        // The stored banners are emptied before the cache is marked invalid. This needs a current
        // context.
        fileProvider.writeToFileInternal(Environment.getCurrentContext().getApplicationContext(), "", CACHETYPE.BANNERS.toString());
        cacheProvider.invalidateCache(CACHETYPE.BANNERS.toString());
    }

    public Cache.CACHESTATE getDrawerMenuIemsCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.DRAWERMENU.toString());
    }

    public Cache.CACHESTATE getAboutDescriptionCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.ABOUT.toString());
    }

    public Cache.CACHESTATE getNotificationPreferencesCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.NOTIFICATIONPREFERENCES.toString());
    }

    public Cache.CACHESTATE getBannersCacheState() {
        return cacheProvider.getCacheState(CACHETYPE.BANNERS.toString());
    }

    /**
     * This is a check-and-set under one lock, so only one caller per name gets false in a session.
     * Every later call gets true until the map is cleared.
     */
    public boolean isReportedAdjustEventBySession(String name) {
        synchronized (lockObjectAdjustEvents) {
            if (mapAdjustOneTimeEvents.containsKey(name) && mapAdjustOneTimeEvents.get(name) != null && mapAdjustOneTimeEvents.get(name)) {
                return true;
            }

            mapAdjustOneTimeEvents.remove(name);
            mapAdjustOneTimeEvents.put(name, true);
        }
        return false;
    }

    private void clearAdjustEventsBySession() {
        synchronized (lockObjectAdjustEvents) {
            mapAdjustOneTimeEvents.clear();
        }
    }


    // endregion

    // region device uuid

    public String getLocalDeviceUUID() {
        // This returns null until an ID has been stored; the fetch runs in the background and a
        // later call sees it. Each call made before the first fetch finishes starts another
        // thread.
        String deviceUUID = (String) getPreference(PreferencesProvider.PreferenceType.DEVICEUUID);
        if (deviceUUID == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = Environment.getFCMInstanceIDSync();
                    setPreference(PreferencesProvider.PreferenceType.DEVICEUUID, id);
                }
            }).start();
        }

        return deviceUUID;
    }

    /**
     * This blocks the calling thread until an ID is obtained, then stores it so later calls return
     * at once.
     */
    private String getDeviceUUID() {
        String deviceUUID = (String) getPreference(PreferencesProvider.PreferenceType.DEVICEUUID);
        if (deviceUUID == null) {
            deviceUUID = Environment.getFCMInstanceIDSync();
            setPreference(PreferencesProvider.PreferenceType.DEVICEUUID, deviceUUID);
        }
        return deviceUUID;
    }

    // endregion

    private void sleepFor(int seconds) {
        try {
            Thread.sleep(seconds);
        } catch (Exception ex) {
        }
    }

    /**
     * Every code other than these three, null included, maps to ERROR.
     */
    private DataResult.DATACODE translateWebCode(Result.CODE webCode) {

        DataResult.DATACODE code = DataResult.DATACODE.ERROR;
        if (webCode == Result.CODE.AUTHERROR) {
            code = DataResult.DATACODE.AUTHERROR;
        } else if (webCode == Result.CODE.NODATANETWORK) {
            code = DataResult.DATACODE.NODATANETWORK;
        } else if (webCode == Result.CODE.SESSIONEXPIRED)
            code = DataResult.DATACODE.SESSIONEXPIRED;
        return code;
    }

    // region Tracer

    public void writeTrace(final String msg) {
        funnelTrace.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                // Each entry is "time: message" followed by a blank line. It is dropped if no
                // LogManager instance exists.
                StringBuffer sb = new StringBuffer();
                sb.append(Environment.getTime(new Date().getTime())).append(": ").append(msg).append("\n\n");

                // flush to file
                if (LogManager.getInstance() != null)
                    LogManager.getInstance().writeTrace(sb.toString());

                return null;
            }
        }));
    }

    public void writeTrace(final Throwable exception) {
        funnelTrace.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                // The entry is the exception line, then one line per stack frame, then a blank
                // line.
                StringBuffer sb = new StringBuffer();
                sb.append(Environment.getTime(new Date().getTime()));
                sb.append(": ");
                sb.append(exception.toString()).append("\n");
                StackTraceElement[] stackTraceElements = exception.getStackTrace();
                for (StackTraceElement item : stackTraceElements) {
                    sb.append(item.toString()).append("\n");
                }

                sb.append("\n");

                // flush to file
                if (LogManager.getInstance() != null)
                    LogManager.getInstance().writeTrace(sb.toString());

                return null;
            }
        }));
    }

    // endregion

    // region datatypes

    private static class WorkerDE {
        String lineNumber;
        boolean serverRefresh;
    }

    public static class TrustSignature {
        public String signature = null;
        public long timestamp;
        public String deviceUUID;

        public TrustSignature() {
            // The timestamp is in whole seconds, truncated. For example, 5,250 ms gives 5.
            this.timestamp = new Date().getTime() / 1000;
            // This may block while the device ID is fetched, so construct it off the main thread.
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public TrustSignature(long timestamp) {
            this.timestamp = timestamp;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public TrustSignature computeSignature() {
            final String key = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY);
            if (deviceUUID != null && key != null) {
                // The MAC input is the device ID followed by the decimal timestamp, e.g. "abc" and
                // 5 give "abc5". It is keyed with TRUSTEDKEY. If either the ID or the key is
                // missing, signature stays null.
                signature = Environment.hashMac("HmacSHA256", deviceUUID + this.timestamp, key);
            }
            return this;
        }
    }

    public static class DeviceSignature {
        public String signature;
        public long timestamp = new Date().getTime() / 1000;
        public String deviceUUID;

        public DeviceSignature() {
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public DeviceSignature computeSignature() {
            final String key = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            if (deviceUUID != null && key != null) {
                // This is the same scheme as TrustSignature, but keyed with the TOKEN preference,
                // and the timestamp is fixed when the object is created.
                signature = Environment.hashMac("HmacSHA256", deviceUUID + this.timestamp, key);
            }
            return this;
        }
    }


    //endregion

}
