/*
 * Makes images in HTML text tappable. For an img tag it finds the ImageSpan at the end of the
 * output built so far and lays a clickable span over the same character. A click looks for a
 * cached copy of the image on external storage. If one exists, its path is passed to
 * ImageViewActivity through the static imagePath field, which that activity reads when it loads.
 */
package cn.selvenor.pic;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;

import org.xml.sax.XMLReader;

public class ImageTagHandler implements Html.TagHandler {
	public static String imagePath;

	private Context context;

	public ImageTagHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (tag.toLowerCase().equals("img")) {
			int len = output.length();
			// Relies on the image span covering the last character of the output produced so far.
			ImageSpan[] images = output.getSpans((len - 1), len,
					ImageSpan.class);
			String imageUrl = images[0].getSource();
			output.setSpan(new ImageClickSpan(context, imageUrl), len - 1, len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private class ImageClickSpan extends ClickableSpan {

		private Context context;
		private String imageUrl;

		public ImageClickSpan(Context context, String url) {
			this.context = context;
			this.imageUrl = url;
		}

		@Override
		public void onClick(View widget) {
			NBSEventTraceEngine.onClickEventEnter(widget, this);
			// 对URL进行MD5编码作为文件名
			String fileName = Md5Util.md5(imageUrl);

			String rootPath = Environment
					.getExternalStorageDirectory().toString();

			// The cached file name is the URL's MD5 plus the text after its last dot, placed in a
			// hidden folder named after the package. Example: a URL ending in ".png" gives the
			// extension png.
			String urlSplit[] = imageUrl.split("\\.");
			String extensionName = urlSplit[urlSplit.length - 1];

			String path = rootPath + "/." + context.getPackageName() + "/"
					+ fileName + "." + extensionName;

			if (new File(path).exists()) {
				Intent intent = new Intent(context, ImageViewActivity.class);
				// imagePath is static and is set before the activity that reads it is started.
				imagePath = path;
				context.startActivity(intent);
			}
			NBSEventTraceEngine.onClickEventExit();
		}
	}
}
