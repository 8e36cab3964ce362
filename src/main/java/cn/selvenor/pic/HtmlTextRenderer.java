/*
 * Turns html into a Spanned with a custom image getter and sets it on the TextView. Unless the
 * text sits in a clickable row, ImageTagHandler first adds image click spans. Images come from
 * this renderer's map of downloads or from the cache file. An image found in neither place gets a
 * 1x1 transparent placeholder and, for an http or https source, a background download. When a
 * download finishes, the main thread stores the bitmap and renders again, but only if the
 * TextView's tag still points at this renderer.
 */
package cn.selvenor.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;

import cn.selvenor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 把html(可含img)显示到TextView中。
 * 图片从外部存储缓存 <ext>/.<包名>/<md5(url)>.<扩展名> 读取(与 ImageTagHandler 查找的路径相同)；
 * 没有缓存时先显示空白占位，后台下载并写入缓存，下载完成后 TextView 仍显示本次内容时重新显示。
 * 每张图片经 ImageTagHandler 处理，点击后用 ImageViewActivity 查看大图。
 * 构造方法完成全部工作。
 */
public class HtmlTextRenderer {

	/**
	 * Main-thread handler shared by all renderers, used to post finished downloads back.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Context context;
	private TextView textView;
	private String html;
	/** true：TextView在可点击的选项行中，不接管点击(图片不可点)，点击交给选项行 */
	private boolean inClickableRow;
	/** 本次显示下载到的图片 */
	private final Map<String, Bitmap> downloaded = new HashMap<String, Bitmap>();

	/**
	 * @param context 上下文
	 * @param textView 显示的TextView
	 * @param html html文本，null按空串处理
	 * @param inClickableRow 是否是选项文字(所在行自己处理点击)
	 */
	public HtmlTextRenderer(Context context, TextView textView, String html, boolean inClickableRow) {
		this.context = context;
		this.textView = textView;
		this.html = html == null ? "" : html;
		this.inClickableRow = inClickableRow;
		// Tagging the view with this renderer lets a late download tell whether a newer renderer
		// has since taken the view over.
		textView.setTag(R.id.html_text_renderer, this);
		render();
	}

	private void render() {
		Spanned spanned = Html.fromHtml(html, new CachedImageGetter(), null);
		ImageSpan[] images = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		// Without images, the spanned text is set as is and the movement method is left untouched.
		if (images.length == 0) {
			textView.setText(spanned);
			return;
		}
		SpannableStringBuilder text = new SpannableStringBuilder(spanned);
		if (!inClickableRow) {
			attachImageClicks(spanned, text, images);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		textView.setText(text);
	}

	/**
	 * 让 ImageTagHandler 处理每张图片：以图片结尾的前缀交给它，它在最后一个字符(图片)上加的点击span
	 * 再放到完整文本的同一位置。
	 */
	private void attachImageClicks(Spanned spanned, SpannableStringBuilder text, ImageSpan[] images) {
		ImageTagHandler tagHandler = new ImageTagHandler(context);
		for (ImageSpan image : images) {
			int end = spanned.getSpanEnd(image);
			// An end of zero would make end - 1 negative, so such spans are skipped.
			if (end <= 0) {
				continue;
			}
			// A copy of the text up to and including the image gives the handler output that ends
			// with that image.
			SpannableStringBuilder prefix = new SpannableStringBuilder(spanned, 0, end);
			tagHandler.handleTag(false, "img", prefix, null);
			for (ClickableSpan click : prefix.getSpans(end - 1, end, ClickableSpan.class)) {
				// 只取 ImageTagHandler 新加的span，html自带的链接已在 text 中
				if (text.getSpanStart(click) < 0) {
					text.setSpan(click, end - 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	/** 图片缓存文件路径，与 ImageTagHandler 中的规则一致 */
	private static String getCachePath(Context context, String url) {
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String urlSplit[] = url.split("\\.");
		String extensionName = urlSplit[urlSplit.length - 1];
		return rootPath + "/." + context.getPackageName() + "/" + Md5Util.md5(url) + "." + extensionName;
	}

	private class CachedImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			if (source == null || source.length() == 0) {
				return placeholder();
			}
			// Downloaded bitmaps are looked up first, then the cache file on disk.
			Bitmap bitmap = downloaded.get(source);
			if (bitmap == null) {
				String path = getCachePath(context, source);
				if (new File(path).exists()) {
					bitmap = BitmapFactory.decodeFile(path);
				}
			}
			if (bitmap == null) {
				download(source);
				return placeholder();
			}
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float width = bitmap.getWidth() * metrics.density;
			float height = bitmap.getHeight() * metrics.density;
			// Width available for content; before layout it is zero or less, so the screen width
			// minus 60dp is used instead.
			int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
			if (maxWidth <= 0) {
				maxWidth = metrics.widthPixels - (int) (60 * metrics.density);
			}
			// Scales by density, then shrinks to fit while keeping the aspect ratio: a 400x300
			// bitmap at density 2 becomes 800x600, and with 600px available it becomes 600x450.
			if (width > maxWidth && maxWidth > 0) {
				height = height * maxWidth / width;
				width = maxWidth;
			}
			// Bounds are at least 1x1, so a tiny image never gets zero size.
			drawable.setBounds(0, 0, Math.max(1, Math.round(width)), Math.max(1, Math.round(height)));
			return drawable;
		}

		private Drawable placeholder() {
			Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
			drawable.setBounds(0, 0, 1, 1);
			return drawable;
		}
	}

	/** 后台下载图片，写入缓存后在主线程重新显示 */
	private void download(final String source) {
		// Protocol-relative urls get http: in front, and any other source that is not http or
		// https is not downloaded and keeps its placeholder.
		String url = source.startsWith("//") ? "http:" + source : source;
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			return;
		}
		final String imageUrl = url;
		final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = fetch(imageUrl);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bitmap != null) {
							// Cached under the original source string, not the rewritten url, so
							// getDrawable finds it with the same key.
							saveToCache(getCachePath(appContext, source), data);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					final Bitmap image = bitmap;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The map is written here on the main thread, and the next render
							// picks the bitmap up by its source key.
							downloaded.put(source, image);
							if (textView.getTag(R.id.html_text_renderer) == HtmlTextRenderer.this) {
								render();
							}
						}
					});
				}
			}
		}).start();
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 20 s between reads.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(20000);
		InputStream in = null;
		try {
			// Any status other than 200 gives null; the finally block still closes the stream and
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}

	/** 写缓存文件，失败时只记录(图片仍在内存中可用，但点击无法查看大图) */
	private static void saveToCache(String path, byte[] data) {
		File file = new File(path);
		File dir = file.getParentFile();
		// Creates the hidden cache directory on first use.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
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
