package com.belvotor.lagublackpinklengkap;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. Every method may be called from any
 * thread. A map keeps at most capacity entries: past it, the unpinned entries changed longest ago
 * are dropped and their files deleted. A map is saved to and read from an app file as JSON.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * Shared stand-in for "no map", only compared.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;
    private static final Object FILE_LOCK = new Object();

    /**
     * Directory of the downloaded files, shared by all maps. Set by AudioCacheService.onCreate.
     */
    private static volatile File directory;

    /**
     * Told about the files deleted when entries are dropped past capacity.
     */
    public volatile DeleteListener deleteListener;

    /**
     * Told about every change of an entry's status, pin, path or value (so the owner knows the map
     * needs saving), with the entry's status after the change.
     */
    public volatile StatusCallback statusListener;

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File dir)
    {
        directory = dir;
    }

    public String getDirectory()
    {
        return directory.getAbsolutePath();
    }

    /**
     * A path in the cache directory for the download of uri: the uri's last path segment (made
     * safe for a file name) after a prefix from the uri's hash, so different uris with the same
     * file name do not collide. The same uri gets the same path again. Creates the directory.
     */
    public String createPath(String uri)
    {
        String key = uri != null ? uri : "";
        File dir = new File(getDirectory());
        dir.mkdirs();
        String name = null;
        try
        {
            name = Uri.parse(key).getLastPathSegment();
        }
        catch (RuntimeException e)
        {
            name = null;
        }
        if (name == null || name.length() == 0)
        {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
        {
            // keep the end, where the extension is
            name = name.substring(name.length() - 64);
        }
        String prefix = String.format(Locale.US, "%08x", key.hashCode());
        return new File(dir, prefix + "_" + name).getAbsolutePath();
    }

    public synchronized boolean isTracked(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * True for a tracked entry whose download finished: pinned, or DOWNLOADED and not yet pinned.
     * The file itself is not checked; callers test it at getPath.
     */
    public synchronized boolean isPresent(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null
                && (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * "" for an untracked key.
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    /**
     * The downloaded file's name in the cache directory; "" for an untracked key.
     */
    public synchronized String getName(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.fileName : "";
    }

    /**
     * The map's own entry (later changes show in it), or CacheItem.getEmpty() for an untracked
     * key.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.getEmpty();
    }

    /*
     * The setters below add an entry for an untracked key only when there is something to record
     * (a status other than NONE, a pin, a path, a value other than 0).
     */

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        CacheItem.CacheStatus newStatus = status != null ? status : CacheItem.CacheStatus.NONE;
        boolean changed = false;
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            CacheItem item = obtain(key, newStatus != CacheItem.CacheStatus.NONE);
            if (item != null && item.status != newStatus)
            {
                item.status = newStatus;
                item.timestamp = System.currentTimeMillis();
                changed = true;
                dropped = trim(key);
            }
        }
        afterChange(changed, key, newStatus, dropped);
    }

    public void setFlag(String key, boolean pinned)
    {
        boolean changed = false;
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            CacheItem item = obtain(key, pinned);
            if (item != null && item.pinned != pinned)
            {
                item.pinned = pinned;
                item.timestamp = System.currentTimeMillis();
                status = item.status;
                changed = true;
                dropped = trim(key);
            }
        }
        afterChange(changed, key, status, dropped);
    }

    public void setValue(String key, int value)
    {
        boolean changed = false;
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            CacheItem item = obtain(key, value != 0);
            if (item != null && item.value != value)
            {
                item.value = value;
                item.timestamp = System.currentTimeMillis();
                status = item.status;
                changed = true;
                dropped = trim(key);
            }
        }
        afterChange(changed, key, status, dropped);
    }

    public void setValueStatus(String key, int value, CacheItem.CacheStatus status)
    {
        CacheItem.CacheStatus newStatus = status != null ? status : CacheItem.CacheStatus.NONE;
        boolean changed = false;
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            CacheItem item = obtain(key, value != 0 || newStatus != CacheItem.CacheStatus.NONE);
            if (item != null && (item.value != value || item.status != newStatus))
            {
                item.value = value;
                item.status = newStatus;
                item.timestamp = System.currentTimeMillis();
                changed = true;
                dropped = trim(key);
            }
        }
        afterChange(changed, key, newStatus, dropped);
    }

    public void setPath(String key, String path)
    {
        String newPath = path != null ? path : "";
        boolean changed = false;
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            CacheItem item = obtain(key, newPath.length() > 0);
            if (item != null && !item.path.equals(newPath))
            {
                item.path = newPath;
                item.fileName = nameOf(newPath);
                item.timestamp = System.currentTimeMillis();
                status = item.status;
                changed = true;
                dropped = trim(key);
            }
        }
        afterChange(changed, key, status, dropped);
    }

    /**
     * Adds other's entries to this map: an entry of other replaces this map's entry for the same
     * key when this map lacks the key, or other's entry changed later, or both changed at the same
     * time and only other's is pinned. The entries are copied; other is left as it is.
     */
    public void merge(AudioCacheMap other)
    {
        if (other == null || other == this)
        {
            return;
        }
        List<CacheItem> incoming = other.snapshot();
        List<CacheItem> dropped;
        synchronized (this)
        {
            for (CacheItem item : incoming)
            {
                CacheItem existing = items.get(item.key);
                if (existing == null
                        || item.timestamp > existing.timestamp
                        || (item.timestamp == existing.timestamp && item.pinned && !existing.pinned))
                {
                    items.put(item.key, item);
                }
            }
            dropped = trim(null);
        }
        deleteDropped(dropped);
    }

    private synchronized List<CacheItem> snapshot()
    {
        List<CacheItem> list = new ArrayList<>(items.size());
        for (CacheItem item : items.values())
        {
            list.add(item.copy());
        }
        return list;
    }

    // Called with the lock held.
    private CacheItem obtain(String key, boolean create)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null && create)
        {
            item = new CacheItem(key);
            item.timestamp = System.currentTimeMillis();
            items.put(key, item);
        }
        return item;
    }

    // Called with the lock held. Drops the unpinned entries changed longest ago, never keepKey's.
    private List<CacheItem> trim(String keepKey)
    {
        List<CacheItem> dropped = null;
        while (items.size() > capacity)
        {
            CacheItem oldest = null;
            for (CacheItem item : items.values())
            {
                if (!item.pinned && !item.key.equals(keepKey)
                        && (oldest == null || item.timestamp < oldest.timestamp))
                {
                    oldest = item;
                }
            }
            if (oldest == null)
            {
                break;  // only pinned entries left
            }
            items.remove(oldest.key);
            if (dropped == null)
            {
                dropped = new ArrayList<>();
            }
            dropped.add(oldest);
        }
        return dropped;
    }

    private void afterChange(boolean changed, String key, CacheItem.CacheStatus status,
            List<CacheItem> dropped)
    {
        deleteDropped(dropped);
        if (changed)
        {
            StatusCallback listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    private void deleteDropped(List<CacheItem> dropped)
    {
        if (dropped == null)
        {
            return;
        }
        for (CacheItem item : dropped)
        {
            final String key = item.key;
            final String path = item.path;
            if (path != null && path.length() > 0 && new File(path).exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    public void deleteFinished(boolean success)
                    {
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                        {
                            listener.onDeleteFinished(key, path, success);
                        }
                    }
                });
                task.execute(path);
            }
        }
    }

    private static String nameOf(String path)
    {
        int begin = path.lastIndexOf('/');
        return begin >= 0 ? path.substring(begin + 1) : path;
    }

    final synchronized String toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
        {
            JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            entry.put("path", item.path);
            entry.put("fileName", item.fileName);
            entry.put("status", item.status.name());
            entry.put("pinned", item.pinned);
            entry.put("value", item.value);
            entry.put("timestamp", item.timestamp);
            array.put(entry);
        }
        JSONObject root = new JSONObject();
        root.put("version", FORMAT_VERSION);
        root.put("items", array);
        return root.toString();
    }

    /**
     * Adds the entries of a saved map. A download can not outlive the process that ran it, so a
     * saved DOWNLOADING entry comes back QUEUED.
     */
    final void readJson(String text) throws JSONException
    {
        JSONObject root = new JSONObject(text);
        JSONArray array = root.optJSONArray("items");
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            if (array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject entry = array.getJSONObject(i);
                    String key = entry.optString("key", "");
                    if (key.length() == 0)
                    {
                        continue;
                    }
                    CacheItem item = new CacheItem(key);
                    item.path = entry.optString("path", "");
                    item.fileName = entry.optString("fileName", nameOf(item.path));
                    item.status = parseStatus(entry.optString("status", ""));
                    if (item.status == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        item.status = CacheItem.CacheStatus.QUEUED;
                    }
                    item.pinned = entry.optBoolean("pinned", false);
                    item.value = entry.optInt("value", 0);
                    item.timestamp = entry.optLong("timestamp", 0);
                    items.put(key, item);
                }
            }
            dropped = trim(null);
        }
        deleteDropped(dropped);
    }

    private static CacheItem.CacheStatus parseStatus(String name)
    {
        try
        {
            return CacheItem.CacheStatus.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Writes this map to the app file filename (through a temporary file, so a reader never sees
     * half a file).
     */
    final void save(Context context, String filename) throws IOException
    {
        byte[] data;
        try
        {
            data = toJson().getBytes("UTF-8");
        }
        catch (JSONException e)
        {
            throw new IOException("Unable to write cache map " + filename, e);
        }
        synchronized (FILE_LOCK)
        {
            String tempName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            File temp = context.getFileStreamPath(tempName);
            File target = context.getFileStreamPath(filename);
            if (!temp.renameTo(target))
            {
                temp.delete();
                throw new IOException("Unable to write " + target.getAbsolutePath());
            }
        }
    }

    /**
     * Reads the app file filename into a new map. Throws FileNotFoundException when there is no
     * such file, and IOException when it can not be read or parsed.
     */
    static AudioCacheMap load(Context context, String filename, int capacity,
            DeleteListener listener) throws IOException
    {
        byte[] data;
        synchronized (FILE_LOCK)
        {
            FileInputStream in = context.openFileInput(filename);
            try
            {
                data = Playlist.readAll(in);
            }
            finally
            {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(capacity, listener);
        try
        {
            map.readJson(new String(data, "UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException("Unable to read cache map " + filename, e);
        }
        return map;
    }
}
