/*
 * File and media helpers: the download folder on external storage, a mount check, human-readable
 * sizes, a frame grabbed from a video, and single-file deletion.
 */
package util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

public class MediaUtil {

    public static String getDownloadDir() {
        // The path ends with a slash, so callers can append a file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/bkw/download/";
    }

    // Read-only storage does not count as mounted
    public static Boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static String formatFileSize(long size){
        if(size<=0){
            return "0";
        }
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // The unit index is the floor of log base 1024 of size: 1536 gives 1.06, so index 1, and
        // 1536/1024 = 1.5 prints "1.5 kB". Only sizes below 1024^5 map to a unit in the array.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Returns null when the source cannot be opened or no frame is decoded. The retriever is
     * released in every case, and errors on release are ignored.
     */
    public static Bitmap getVideoFrame(String path)
    {
        Bitmap bitmap =null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
            bitmap = retriever.getFrameAtTime();
        }
        catch(IllegalArgumentException e)
        {
            bitmap=null;
        }
        catch (RuntimeException e)
        {
            bitmap=null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    public static boolean deleteFile(String path){
        File file = new File(path);
        // Returns false for directories and missing paths; only regular files are deleted.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }
}
