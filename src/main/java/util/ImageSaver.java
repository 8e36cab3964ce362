/*
 * Writes a Bitmap as a PNG into one fixed folder under the external storage root, creating the
 * folder when needed, and returns the file's absolute path, or null when the bitmap is null or
 * writing fails. The stream is closed on every path out.
 */
package util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把图片保存到分享目录(外部存储 /bkw/share)
 */
public class ImageSaver {

	/** 分享图片的目录 */
	public static String getShareDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/bkw/share";
	}

	/**
	 * 以PNG格式保存图片，同名文件会被覆盖
	 * @param bitmap 图片
	 * @param name 文件名，如 "/123.png"
	 * @return 保存后的绝对路径，保存失败时返回 null
	 */
	public static String saveBitmapToShareDir(Bitmap bitmap, String name) {
		if (bitmap == null) {
			return null;
		}
		File dir = new File(getShareDir());
		if (!dir.exists()) {
			// If mkdirs fails, the FileOutputStream below throws FileNotFoundException, an
			// IOException, and the method returns null.
			dir.mkdirs();
		}
		// A leading slash is stripped, so "/123.png" becomes the child file 123.png of the share
		// folder.
		File file = new File(dir, name.startsWith("/") ? name.substring(1) : name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so quality 100 has no effect; a false result from compress returns
			// null.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return null;
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
