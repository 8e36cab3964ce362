/*
 * Holds process-wide state: the logged-in account, the shared Volley request queue and image
 * loader, the list of open activities, and the course, unit, paper and question objects that
 * answering screens hand to one another through the single instance. onCreate sets instance,
 * requestQueue and imageLoader, so none of them can be used before the Application is created. The
 * account is cached in memory, stored as Gson JSON in private SharedPreferences and can also be
 * carried in a saved-state Bundle. Activities are recorded with addActivity, and every finish
 * method loops over a locked copy of that list from which destroyed activities have already been
 * dropped.
 */
package cn.selvenor;

import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;

import cn.selvenor.domain.Account;
import cn.selvenor.domain.Comment;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用入口：保存当前登录账号、网络请求队列、图片加载器、打开的页面列表，
 * 以及答题流程中各页面之间共用的当前课程/章节/试卷。
 */
public class App extends Application {

	private static final String ACCOUNT_PREFS = "account";
	/**
	 * The same string serves as the preferences key and as the Bundle key in saveAccountToBundle
	 * and restoreAccountFromBundle.
	 */
	private static final String ACCOUNT_KEY = "account";

	/**
	 * Null until onCreate runs, so getAccount and saveAccount fall back to it only when the caller
	 * passes no context.
	 */
	private static App instance;
	// 当前登录的账号
	private static Account account;
	// 打开的页面
	private static final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Built once in onCreate and shared by every request; imageLoader below is built on top of it.
	 */
	public static RequestQueue requestQueue;
	public static ImageLoader imageLoader;
	// 渠道号，每个请求都带上（market）
	public static String channel = "android";

	// 当前课程
	public Course course;
	// 当前章节
	public Unit unit;
	// 当前试卷（旧版答题）
	public TestPaper testPaper;
	// 当前试卷（新版答题）
	public TestPaperNew testPaperNew;
	// true：答题模式
	public boolean enabled;
	// true：选择考试时不提交 setproject
	public boolean flag;
	// 当前试题（提问、评论用）
	public Question question;
	// 当前评论
	public Comment comment;
	// 需要评分的主观题
	public List<Question> questions;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must come before the ImageLoader line, which needs the queue.
		requestQueue = Volley.newRequestQueue(this);
		org.xutils.x.Ext.init(this);
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * 当前登录账号。内存中没有时从本地读取；context 可以为 null。从未登录时返回一个空账号。
	 */
	public static Account getAccount(Context context) {
		// Only the first call reads storage, or the first call after saveAccount(null); later
		// calls return the cached object.
		if (account == null) {
			Context ctx = context != null ? context : instance;
			if (ctx != null) {
				String json = ctx.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).getString(ACCOUNT_KEY, null);
				if (!TextUtils.isEmpty(json)) {
					try {
						// Malformed stored JSON is logged and treated as if no account had been
						// stored.
						account = new Gson().fromJson(json, Account.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Ensures a non-null result; a fresh Account has a null uid and sessionid.
			if (account == null) {
				account = new Account();
			}
		}
		return account;
	}

	/**
	 * 记录当前登录账号，并保存到本地，下次启动时可直接使用。传 null 清除。
	 */
	public static void saveAccount(Context context, Account newAccount) {
		// The in-memory account changes even when no context is available; only the write to
		// storage is skipped then.
		account = newAccount;
		Context ctx = context != null ? context : instance;
		if (ctx == null) {
			return;
		}
		SharedPreferences.Editor editor = ctx.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit();
		if (newAccount == null) {
			editor.remove(ACCOUNT_KEY);
		} else {
			editor.putString(ACCOUNT_KEY, new Gson().toJson(newAccount));
		}
		// apply writes in the background, so the call returns before the data reaches disk.
		editor.apply();
	}

	public static void saveAccountToBundle(Bundle outState) {
		// With no account in memory, nothing is written.
		if (outState != null && account != null) {
			outState.putSerializable(ACCOUNT_KEY, account);
		}
	}

	/**
	 * 进程被回收后重建页面时取回账号；内存中已有账号时保持不变。
	 */
	public static void restoreAccountFromBundle(Bundle savedInstanceState) {
		// An account already in memory, for example one read from preferences earlier in this
		// process, takes precedence over the saved copy.
		if (savedInstanceState == null || account != null) {
			return;
		}
		Object saved = savedInstanceState.getSerializable(ACCOUNT_KEY);
		// Also false when the key is absent, because getSerializable then yields null.
		if (saved instanceof Account) {
			account = (Account) saved;
		}
	}

	/**
	 * 注册推送服务，收到的消息由 alipush.PushReceiver 存入本地消息表
	 */
	public static void initPush(Activity activity) {
		// The application context is used, so the registration does not keep the activity alive.
		PushServiceFactory.init(activity.getApplicationContext());
		// The callbacks only log; the registration result is not kept anywhere.
		PushServiceFactory.getCloudPushService().register(activity.getApplicationContext(), new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.d("App", "push registered: " + response);
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.d("App", "push register failed: " + errorCode + " " + errorMessage);
			}
		});
	}

	public static void addActivity(Activity activity) {
		// Uses the same lock as snapshot, so adding an activity and pruning the list never
		// overlap.
		synchronized (activities) {
			// Null and already-recorded activities are ignored, so registering twice is harmless.
			if (activity != null && !activities.contains(activity)) {
				activities.add(activity);
			}
		}
	}

	/**
	 * 关闭所有已记录的页面
	 */
	public static void finishAllActivities() {
		for (Activity activity : snapshot()) {
			// Activities that are already finishing are skipped, so finish is not called on them a
			// second time.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭之前打开的页面（新启动的页面尚未记录，不受影响）
	 */
	public static void finishActivities() {
		finishAllActivities();
	}

	/**
	 * 关闭除指定类型以外的所有页面
	 */
	public static void finishActivitiesExcept(Class<?> cls) {
		for (Activity activity : snapshot()) {
			// The classes are compared exactly, so an instance of a subclass of cls counts as
			// different and is finished.
			if (activity.getClass() != cls && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭指定类型的所有页面
	 */
	public static void finishActivitiesOf(Class<?> cls) {
		for (Activity activity : snapshot()) {
			if (activity.getClass() == cls && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭与该页面同类型的所有页面（包括它自己）
	 */
	public static void finishSameActivities(Activity current) {
		// current may never have been recorded, so it is finished directly after the others.
		finishActivitiesOf(current.getClass());
		if (!current.isFinishing()) {
			current.finish();
		}
	}

	private static List<Activity> snapshot() {
		synchronized (activities) {
			// 已销毁的页面不再保留
			for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
				if (it.next().isDestroyed()) {
					it.remove();
				}
			}
			// A copy is returned, so callers loop without holding the lock.
			return new ArrayList<Activity>(activities);
		}
	}

	/**
	 * 图片内存缓存，占用可用内存的 1/8
	 */
	private static class BitmapCache implements ImageLoader.ImageCache {
		private final LruCache<String, Bitmap> cache;

		BitmapCache() {
			// The limit is in bytes, for example 256 MB of maximum heap gives a 32 MB cache.
			int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
			cache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Must use the same unit as maxSize; for a 100×100 ARGB_8888 bitmap, 400 bytes
					// per row × 100 rows = 40,000.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			// The key is whatever string ImageLoader passes in; a miss returns null, and
			// ImageLoader then loads the image.
			return cache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			cache.put(url, bitmap);
		}
	}
}
