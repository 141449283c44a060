/*
 * Coordinates playback start, the playback service notification and WebView site data for the main
 * activity. startPlayback shows a notification and may ask once for a battery-optimization
 * exemption. It then either starts the lazily created player or first requests USB permission for
 * exclusive output. Title, artist and silent state live in fields that showNotification copies
 * into each service intent. rescheduleIdleStop schedules stopRunnable on the main-thread handler.
 * The static cookie helpers share hostVariants so cookies are written or expired under every
 * Domain form of a site, and clearSiteData removes web storage files.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.calvato.hifi_forum.MainActivity;
import com.calvato.hifi_forum.audio.HiFiPlaybackService;
import app.support.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;
import kotlin.collections.CollectionsKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.FilesKt;

public final class PlaybackController {

    public static AudioPlayer sharedPlayer;

    public final ExecutorService executor;

    public final Handler handler;

    /**
     * rescheduleIdleStop posts it 20 s ahead unless silent, and showNotification cancels it.
     */
    public final PlaybackTask stopRunnable;

    public final PlaybackTask pauseRunnable;

    public final PlaybackTask timeoutRunnable;

    public final MainActivity activity;

    /**
     * Built by ServiceSupplier on the first getPlayer call, not at construction.
     */
    public final Lazy playerHolder;

    public int sessionId;

    public int flags;

    public int retries;

    public long lastTrackId;

    public long idleSince;

    public long lastStopTime;

    public MethodChannel playerChannel;

    /**
     * Last non-blank title passed to showNotification. It begins as a fixed default.
     */
    public String notificationTitle;

    public String artist;

    public String album;

    public boolean paused;

    /**
     * Limits the battery-optimization prompt to one attempt per controller.
     */
    public boolean batteryPromptShown;

    public MethodChannel.Result mediaSource;

    /**
     * Suppresses the idle stop and makes showNotification request wifi even when not playing.
     */
    public boolean silent;

    public WifiManager.MulticastLock multicastLock;

    public PlaybackController(MainActivity activity) {
        this.activity = activity;
        ServiceSupplier supplier = new ServiceSupplier(this, 0);
        playerHolder = LazyKt.lazy(supplier);

        handler = new Handler(Looper.getMainLooper());
        stopRunnable = new PlaybackTask(this, 0);
        executor = Executors.newSingleThreadExecutor();
        notificationTitle = "PFILA";
        artist = "";
        album = "";
        pauseRunnable = new PlaybackTask(this, 1);
        lastTrackId = -1L;
        timeoutRunnable = new PlaybackTask(this, 2);
    }

    // Collects the dotted domain forms (full host, host without its first label, last two labels) usable as cookie Domain values.
    public static ArrayList hostVariants(String host) {

        List parts = StringsKt.split(host, new char[]{'.'}, false, 0);
        ArrayList nonEmpty = new ArrayList();

        Iterator iter = parts.iterator();
        while(iter.hasNext()) {
            Object item = iter.next();
            if(((String) item).length() > 0) {
                nonEmpty.add(item);
            }
        }

        LinkedHashSet variants = new LinkedHashSet();
        // The full host is always the first variant. The LinkedHashSet keeps insertion order and
        // drops repeats.
        variants.add('.' + host);

        // For m.news.example.com the three forms are .m.news.example.com, .news.example.com and
        // .example.com. For example.com, the full host and the last two labels are both
        // .example.com, so it is kept once.
        if(nonEmpty.size() >= 3) {
            List tail;

            int skip = 1;
            int tailSize = nonEmpty.size() - skip;
            if(tailSize <= 0) {
                tail = CollectionsKt.emptyList();
            } else if(tailSize == 1) {
                if(nonEmpty.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                tail = app.media.MediaIo.listOf(nonEmpty.get(nonEmpty.size() - 1));
            } else {
                ArrayList result = new ArrayList(tailSize);
                for(int i = skip; i < nonEmpty.size(); ++i) {
                    result.add(nonEmpty.get(i));
                }

                tail = result;
            }

            variants.add('.' + CollectionsKt.joinToString(tail, ".", "", "", -1, "...", null));
        }

        if(nonEmpty.size() >= 2) {
            int skip = 2;
            int tailSize = nonEmpty.size() - skip;

            List lastParts;
            int nParts = 2;
            if(nParts >= nonEmpty.size()) {
                lastParts = CollectionsKt.toList(nonEmpty);
            } else {
                ArrayList lastArr = new ArrayList(nParts);
                for(int i = tailSize; i < nonEmpty.size(); ++i) {
                    lastArr.add(nonEmpty.get(i));
                }

                lastParts = lastArr;
            }

            variants.add('.' + CollectionsKt.joinToString(lastParts, ".", "", "", -1, "...", null));
        }

        // Forms with fewer than two labels are dropped. A single-label host such as localhost
        // therefore yields an empty list and gets no Domain attribute.
        ArrayList filtered = new ArrayList();
        Iterator iter2 = variants.iterator();

        while(iter2.hasNext()) {
            Object item = iter2.next();

            String clip = (String) item;
            int start = 0;
            while(start < clip.length() && clip.charAt(start) == '.') {
                ++start;
            }

            int splitCount = StringsKt.split(clip.substring(start), new char[]{'.'}, false, 0).size();
            if(splitCount >= 2) {
                filtered.add(item);
            }
        }

        return filtered;
    }

    /**
     * Expires each named cookie for every base URL whose host parses, then flushes the store once
     * at the end.
     */
    public static void clearCookies(CookieManager cm, List baseUrls, LinkedHashSet names) {
        Iterator baseIter = baseUrls.iterator();
        while(baseIter.hasNext()) {
            String baseUrl = (String) baseIter.next();
            String host = Uri.parse(baseUrl).getHost();
            if(host == null) {
                continue;
            }

            Iterator nameIter = names.iterator();
            while(nameIter.hasNext()) {
                String name = (String) nameIter.next();
                // A past Expires date plus Max-Age=0 deletes a matching cookie. Only cookies
                // stored with Path=/ match.
                String expire = name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/";
                cm.setCookie(baseUrl, expire);

                // A cookie is replaced only by one with the same name, domain and path. So the
                // host-only form and each Domain form, with and without Secure, are all written.
                Iterator varIter = hostVariants(host).iterator();
                while(varIter.hasNext()) {
                    String dom = (String) varIter.next();

                    cm.setCookie(baseUrl, expire + "; Domain=" + dom);
                    cm.setCookie(baseUrl, expire + "; Domain=" + dom + "; Secure");
                }
            }
        }

        cm.flush();
    }

    /**
     * Each map value is a Cookie-header style string for its URL. Attributes are discarded and
     * every cookie is stored with Path=/. Unlike clearCookies, this method does not flush.
     */
    public static void applyCookies(CookieManager cm, Map urlCookies) {
        Set entries = urlCookies.entrySet();
        Iterator entryIter = entries.iterator();

        while(entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIter.next();

            String baseUrl = (String) entry.getKey();
            String headers = (String) entry.getValue();

            String host = Uri.parse(baseUrl).getHost();
            if(host == null) {
                continue;
            }

            Iterator cookieIter = StringsKt.split(headers, new char[]{';'}, false, 0).iterator();

            while(cookieIter.hasNext()) {
                Object sc = cookieIter.next();

                String trimmed = StringsKt.trim((String) sc).toString();

                // Only name=value tokens with a non-empty name pass. In sid=abc; Path=/; HttpOnly,
                // sid=abc is set, Path is skipped by name, and HttpOnly has no equals sign.
                int eq = trimmed.indexOf('=');
                if(eq > 0) {
                    String name = StringsKt.trim(trimmed.substring(0, eq)).toString();
                    if(!StringsKt.equals(name, "path", true) && !StringsKt.equals(name, "domain", true) && !StringsKt.equals(name, "expires", true)
                            && !StringsKt.equals(name, "max-age", true) && !StringsKt.equals(name, "secure", true) && !StringsKt.equals(name, "httponly", true)
                            && !StringsKt.equals(name, "samesite", true)) {

                        // Written host-only and under each Domain form, so pages on related
                        // subdomains receive the same cookie.
                        cm.setCookie(baseUrl, trimmed + "; Path=/");
                        Iterator vars = hostVariants(host).iterator();
                        while(vars.hasNext()) {
                            String dom = (String) vars.next();
                            cm.setCookie(baseUrl, trimmed + "; Path=/; Domain=" + dom);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bit 4 of mask blanks the title. The artist is passed as null, so the stored artist stays.
     */
    public static void showNotificationSimple(PlaybackController controller, boolean playing, String text, String title, int mask) {
        String titleVal;

        if((mask & 4) != 0) {
            titleVal = "";
        } else {
            titleVal = title;
        }

        controller.showNotification(text, titleVal, null, playing);
    }

    /**
     * Returns the argument list as strings, skipping null and blank entries. A missing or null
     * argument gives an empty list.
     */
    public static List readStringList(MethodCall store, String key) {
        Iterable arr = (List) store.argument(key);
        if(arr == null) {
            return CollectionsKt.emptyList();
        }

        ArrayList sArr = new ArrayList();
        Iterator iter = arr.iterator();

        while(iter.hasNext()) {
            Object o = iter.next();
            String s = o != null ? o.toString() : null;
            if(s != null) {
                sArr.add(s);
            }
        }

        ArrayList valid = new ArrayList();
        iter = sArr.iterator();

        while(iter.hasNext()) {
            Object item = iter.next();

            String s = (String) item;
            if(!StringsKt.isBlank(s)) {
                valid.add(item);
            }
        }

        return valid;
    }

    public final AudioPlayer getPlayer() {
        return (AudioPlayer) playerHolder.getValue();
    }

    /**
     * Removing first makes repeated calls restart the 20 s countdown instead of stacking tasks.
     * When silent, any pending stop is only cancelled.
     */
    public final void rescheduleIdleStop() {
        handler.removeCallbacks(stopRunnable);
        if(silent) {
            return;
        }
        handler.postDelayed(stopRunnable, 20000L);
    }

    public final void showNotification(String text, String title, String artistName, boolean isPlaying) {
        // Blank titles and null artists keep the previous values, so an update can change the text
        // alone.
        if(!StringsKt.isBlank(title)) {
            notificationTitle = title;
        }

        if(artistName != null) {
            artist = artistName;
        }

        // Any notification update cancels a pending idle stop, and it is not reposted here.
        handler.removeCallbacks(stopRunnable);

        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, HiFiPlaybackService.class);
        Intent serviceIntent = intent.putExtra("title", notificationTitle).putExtra("text", text);

        serviceIntent.putExtra("artist", artist).putExtra("playing", isPlaying);

        serviceIntent.putExtra("silent", silent);

        serviceIntent.putExtra("wifi", isPlaying || silent);

        // A running service gets a plain startService; otherwise startServiceCompat is used.
        // startServiceCompat is also the fallback when the first start throws, and a second
        // failure is ignored.
        try {
            if(HiFiPlaybackService.running) {
                context.startService(serviceIntent);
            } else {
                CommonUtils.startServiceCompat(context, serviceIntent);
            }

        } catch(Exception exA) {
            try {
                CommonUtils.startServiceCompat(context, serviceIntent);
            } catch(Exception ignored2) {
            }
        }
    }

    public final void startPlayback(String path, String title, int mode, boolean exclusive, long offset) {

        // Mask 8 leaves the title as given, and a blank title keeps the previous notification
        // title.
        showNotificationSimple(this, true, "", StringsKt.isBlank(title) ? "" : title, 8);

        MainActivity context = activity;
        // Only exclusive mode asks for the exemption. The flag is set before the attempt, so a
        // failed or dismissed prompt is not shown again.
        if(exclusive && !batteryPromptShown) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean ignoringOpt = pm.isIgnoringBatteryOptimizations(context.getPackageName());

            if(!ignoringOpt) {
                batteryPromptShown = true;
                try {
                    Intent battIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    Uri pkgUri = Uri.parse("package:" + context.getPackageName());
                    context.startActivity(battIntent.setData(pkgUri));
                } catch(Exception ignored3) {
                }
            }
        }

        if(!exclusive) {
            getPlayer().start(path, title, mode, false, offset);
            return;
        }

        // Exclusive playback waits on the USB permission request, and MainPostCallback is handed
        // the track arguments.
        try {
            CommonUtils.requestUsbPermission(context, new MainPostCallback(this, path, title, mode, offset));
        } catch(Exception exB) {
            Log.w("UsbExclusive", "prepare failed " + exB.getMessage());
            // If the permission request throws, the player starts at once, still passing true for
            // the exclusive argument.
            getPlayer().start(path, title, mode, true, offset);
        }
    }

    /**
     * Clears all WebView storage and cache, then deletes per-site storage directories under the
     * app data directory. Each step swallows its own exception. A missing data directory ends the
     * work after the cache clear.
     */
    public final void clearSiteData(List baseUrls) {
        Context context = activity;

        try {
            WebStorage.getInstance().deleteAllData();
        } catch(Exception ignored) {
        }

        try {
            // A throwaway WebView exists only to clear the cache, which applies to the whole
            // application. It is destroyed right after.
            WebView tmpView = new WebView(context);
            tmpView.clearCache(true);
            tmpView.clearHistory();
            tmpView.destroy();
        } catch(Exception ignored2) {
        }

        File rootDir = new File(context.getApplicationContext().getDataDir(), "");
        if(!rootDir.exists()) {
            return;
        }

        // Base URLs are lowercased so they match the lowercased directory names.
        ArrayList baseDomains = new ArrayList(CollectionsKt.collectionSizeOrDefault(baseUrls, 10));

        Iterator bIter = baseUrls.iterator();
        while(bIter.hasNext()) {
            Object url = bIter.next();
            String lower = ((String) url).toLowerCase(Locale.ROOT);
            baseDomains.add(lower);
        }

        ArrayList targets = new ArrayList();
        Iterator treeIter = FilesKt.walk(rootDir, FileWalkDirection.TOP_DOWN).iterator();

        while(treeIter.hasNext()) {
            Object nodeObj = treeIter.next();
            File node = (File) nodeObj;

            if(!node.isDirectory()) {
                continue;
            }

            String locLower;
            File parent = node.getParentFile();
            if(parent != null) {
                String parentName = parent.getName();
                if(parentName != null) {
                    locLower = parentName.toLowerCase(Locale.ROOT);
                } else {
                    locLower = "";
                }
            } else {
                locLower = "";
            }

            boolean localStorage = Intrinsics.areEqual(node.getName(), "Local Storage");

            boolean sessionStorage = Intrinsics.areEqual(node.getName(), "Session Storage");

            // Local Storage and Session Storage directories are taken for every site, whatever the
            // base URLs.
            if(localStorage || sessionStorage) {
                targets.add(nodeObj);
                continue;
            }

            // Other directories qualify only when their parent is named IndexedDB or Service
            // Worker, case-insensitively, and their name contains a base URL.
            if(!locLower.equals("indexeddb") && !locLower.equals("service worker")) {
                continue;
            }

            String dirName = node.getName();
            String dirLower = dirName.toLowerCase(Locale.ROOT);

            if(baseDomains.isEmpty()) {
                continue;
            }

            Iterator bdIter = baseDomains.iterator();
            while(bdIter.hasNext()) {
                Object domObj = bdIter.next();

                String baseDom = (String) domObj;
                if(StringsKt.contains(dirLower, baseDom, false) || StringsKt.contains(dirLower, StringsKt.substringAfter(baseDom, "://", baseDom), false)) {
                    targets.add(nodeObj);
                    break;
                }
            }
        }

        Iterator delIter = targets.iterator();
        while(delIter.hasNext()) {
            File delFile = (File) delIter.next();

            try {
                // Bottom-up order deletes files before their directory, so each directory is empty
                // when its turn comes. Entries that fail to delete are left in place.
                FileTreeWalk delTree = FilesKt.walk(delFile, FileWalkDirection.BOTTOM_UP);
                Iterator delIter2 = delTree.iterator();

                boolean allDel = true;
                while(delIter2.hasNext()) {
                    File f = (File) delIter2.next();

                    if(!f.delete() && f.exists()) {
                        allDel = false;
                    }
                }

            } catch(Exception ignored3) {
            }
        }
    }
}
