/*
 * Two steps that must run in this order with the same file name. copyLibrary writes the library's
 * bytes to getFilesDir()/libraryFileName, and loadLibrary then hands that file's absolute path to
 * System.load.
 */
package com.oblario.GameBoost;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a native library out of the apk into the app's files directory and loads it from there.
 */
final class LibraryCopier
{
    /**
     * resourceID 0 takes the library from the app's assets under libraryFileName; any other value
     * takes it from that raw resource.
     */
    static void copyLibrary(Context context, String libraryFileName, int resourceID) throws IOException
    {
        InputStream in = (resourceID == 0) ? context.getAssets().open(libraryFileName)
                : context.getResources().openRawResource(resourceID);
        try
        {
            // Any existing file of that name is truncated and overwritten. It is opened inside the
            // outer try, so the input stream is still closed if opening fails.
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), libraryFileName));
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in chunks of at most 8192 bytes, so a 20000-byte library typically takes
                // reads of 8192, 8192 and 3616.
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    static void loadLibrary(Context context, String libraryFileName)
    {
        System.load(new File(context.getFilesDir(), libraryFileName).getAbsolutePath());
    }
}
