/*
 * Static helpers that check for an active connection and find a local IP address, preferring the
 * Wi-Fi address and otherwise scanning network interfaces.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import cn.selvenor.App;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Null active network info means no connection.
		return ni != null && ni.isConnected();
	}

    public static String getLocalIpAddress(){
        // Uses the application instance, not a caller's context.
        String ipAddress=getWifiIpAddress(App.getInstance());
        // isEmpty covers both null from the Wi-Fi path and an empty string.
        if (TextUtils.isEmpty(ipAddress)){
            ipAddress=getInetAddressFallback();
        }
        return ipAddress;
    }

    /**
     * 获取并返回WIFI Ip地址
     * @param context 上下文实例
     * @return Wifi Ip地址, WIFI未开启时为null
     */
    private static String getWifiIpAddress(Context context){
        WifiManager wifiManager= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) return null;
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // An address of 0 means no assigned Wi-Fi IP, so null sends the caller to the interface
        // scan.
        return ip == 0 ? null : formatIpAddress(ip);
    }

    private static String formatIpAddress(int ipAddress) {
        // The int stores the first octet in its low byte; 0x0100A8C0 formats as 192.168.0.1.
        return (ipAddress & 0xff) + "." +
                (ipAddress >> 8 & 0xff) + "." +
                (ipAddress >> 16 & 0xff) + "." +
                (ipAddress >> 24 & 0xff);
    }

    private static String getInetAddressFallback(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address in enumeration order, which may be
                    // IPv6; none found or a SocketException yields an empty string.
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip=inetAddress.getHostAddress().toString();
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }

}
