package com.belvotor.lagublackpinklengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. A path whose file is already gone
 * counts as deleted; the callback hears false if any existing file could not be deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void deleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        if (paths != null)
        {
            for (String path : paths)
            {
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists() && !file.delete())
                    {
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.deleteFinished(success != null && success);
        }
    }
}
