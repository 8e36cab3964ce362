/*
 * Reads and changes screen brightness through two separate channels. System-wide values live in
 * Settings.System: the automatic-mode flag, the brightness level and the manual mode. The
 * per-window screenBrightness attribute affects only the given activity. Levels use the 0–255
 * system scale, and writing Settings.System values needs the WRITE_SETTINGS permission.
 */
package util;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class ScreenBrightness {

    /**
     * 判断是否开启了自动亮度调节
     * 
     * @param aContentResolver
     * @return 是否开启了
     */
    public static boolean isAutoBrightness(ContentResolver aContentResolver) {
        boolean automicBrightness = false;
        try {
            // A missing setting is treated as manual mode, and false is returned.
            automicBrightness = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }

    /***
     * 获取屏幕亮度
     * 
     * @param activity
     */
    public static int getBrightness(Activity activity) {
        ContentResolver cr = activity.getContentResolver();
        int nowBrightnessValue = 0;
        try {
            // Returns 0 when the setting cannot be read.
            nowBrightnessValue = android.provider.Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    /**
     * 设置屏幕的亮度
     * 
     * @param activity
     * @param progress
     */
    public static void setWindowBrightness(Activity activity, int progress) {
        Window mWindow = activity.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Maps the 0–255 level to the window's 0–1 range: 128 gives about 0.502. Values outside
        // 0–255 are not clamped here.
        lp.screenBrightness = Float.valueOf(progress) * (1f / 255f);

        Log.d("lxy", "set  lp.screenBrightness == " + lp.screenBrightness);
        
        mWindow.setAttributes(lp);

    }

    /**
     * 把屏幕亮度调为手动调节模式
     * 
     * @param entity
     */
    public static void setManualBrightnessMode(Activity entity) {
        ContentResolver contentResolver = entity.getContentResolver();

        // Writes only the mode; the current brightness level is left as it is.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * 保存系统亮度
     * 
     * @param contentResolver
     * @param brightness
     */
    public static void saveSystemBrightness(ContentResolver contentResolver, int brightness) {
        Uri mUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        // Notifies observers registered on the brightness setting's URI so they see the new value.
        contentResolver.notifyChange(mUri, null);
    }
}
