/*
 * Static helpers for input checks, number, date and duration text, percent-encoding of a URL's
 * file name, study-type lookup, option letters and pulling image sources out of HTML. Shared state
 * lives in two fields: lastClickTime, which isDoubleClick reads and moves under the class lock,
 * and one Random used for codes. Number formats are built on each call with US symbols, so the
 * decimal mark is always a dot whatever the device locale.
 */
package util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具：格式校验、数字/日期格式化、URL文件名编码、题目选项转换等。
 * util.StringUtil 是同一个工具的另一个名字（继承本类）。
 */
public class StringUtils {

	/** 两次点击的最小间隔(毫秒) */
	private static final long DOUBLE_CLICK_INTERVAL = 800;
	/**
	 * Time of the last accepted click, shared by every caller in the process; it starts at 0, so
	 * the first call is accepted.
	 */
	private static long lastClickTime;

	private static final Random random = new Random();

	/**
	 * Group 1 captures the src value without its quotes; the value stops at a quote, whitespace or
	 * '>', so an unquoted src ends at the first space.
	 */
	private static final Pattern IMG_SRC = Pattern.compile(
			"<img[^>]*?\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>", Pattern.CASE_INSENSITIVE);

	/** 学习类型编号与名称，与首页模块一致 */
	private static final String[] STUDY_TYPE_IDS = new String[]{"31", "16", "2", "3", "7", "5", "11", "6", "14", "23", "18", "17", "25", "26", "30"};
	/**
	 * Parallel to STUDY_TYPE_IDS: the name at index i belongs to the id at index i, so both arrays
	 * must keep the same order and length.
	 */
	private static final String[] STUDY_TYPE_NAMES = new String[]{"智能刷题", "随手练一练", "章节练习", "章节测试", "错题回顾", "模拟测试", "历年真题", "考前押题", "考点精讲", "习题精讲", "考前串讲", "考点精解", "公开课", "直播课程", "猜你会错"};

	// ---------------------------------------------------------------- 校验

	/** 邮箱格式 */
	public static boolean isEmail(String str) {
		return str != null && str.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	}

	/** 手机号：1开头的11位数字 */
	public static boolean isPhoneNumber(String str) {
		// The second digit must be 3 to 9, so an 11-digit number starting with 12 is refused.
		return str != null && str.matches("^1[3-9]\\d{9}$");
	}

	/** QQ号：5到11位数字，首位不为0 */
	public static boolean isValidQqNumber(String str) {
		return str != null && str.matches("^[1-9]\\d{4,10}$");
	}

	/** 身份证号：15位数字，或17位数字加一位数字/X */
	public static boolean isValidIdCard(String str) {
		// A final X may be upper or lower case; only the shape of the number is tested.
		return str != null && str.matches("^(\\d{15}|\\d{17}[\\dXx])$");
	}

	/** 6位数字验证码(注册时客户端生成的验证码) */
	public static boolean isSixDigitCode(String str) {
		return str != null && str.matches("^\\d{6}$");
	}

	/** 服务器短信验证码：6位数字 */
	public static boolean isValidAuthCode(String str) {
		return str != null && str.matches("^\\d{6}$");
	}

	/** 生成不足6位时前面补0的6位随机数字验证码 */
	public static String randomPaddedCode() {
		// nextInt(1000000) gives 0 to 999999, and %06d pads it, so 4217 becomes "004217"; the
		// result always has six digits and passes isSixDigitCode.
		return String.format(Locale.US, "%06d", random.nextInt(1000000));
	}

	/**
	 * 防止重复点击
	 * @return true：距上次点击不足间隔时间
	 */
	public static synchronized boolean isDoubleClick() {
		long now = System.currentTimeMillis();
		// Only an accepted click moves lastClickTime. With clicks at 0, 500 and 900 ms, the 500 ms
		// click is refused and the 900 ms click is accepted, because it comes 900 ms after the
		// last accepted one.
		if (now - lastClickTime < DOUBLE_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	// ---------------------------------------------------------------- 格式化

	private static DecimalFormat decimalFormat(String pattern) {
		// US symbols fix the decimal separator to '.', where some default locales would give a
		// comma.
		return new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
	}

	/** 保留两位小数，如 12.5 → "12.50" */
	public static String format2Decimals(double value) {
		return decimalFormat("0.00").format(value);
	}

	/** 保留两位小数；不是数字的字符串原样返回 */
	public static String format2Decimals(String value) {
		if (TextUtils.isEmpty(value)) {
			// Null or empty input shows as "0.00"; whitespace around a number is trimmed before
			// parsing.
			return format2Decimals(0);
		}
		try {
			return format2Decimals(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/** 保留一位小数，如 66.666 → "66.7" */
	public static String format1Decimal(double value) {
		return decimalFormat("0.0").format(value);
	}

	/** 去掉多余的小数位，最多两位，如 62.5 → "62.5"，3.0 → "3" */
	public static String formatNumber(double value) {
		// '#' drops trailing zeros, so 3.10 gives "3.1" and 3.0 gives "3".
		return decimalFormat("0.##").format(value);
	}

	/** 取整显示，如 99.0 → "99" */
	public static String formatInteger(double value) {
		// Math.round rounds halves upward, so 2.5 gives "3" and -2.5 gives "-2".
		return String.valueOf(Math.round(value));
	}

	/** 折扣率乘以10，用于“折”的显示，如 0.85 → "8.5" */
	public static String scaleByTen(double value) {
		// Going through String.valueOf keeps the decimal as printed, so 0.85 gives exactly 8.5
		// rather than the binary value's long expansion. stripTrailingZeros with toPlainString
		// turns 1.0 times ten into "10", not "10.0".
		return new BigDecimal(String.valueOf(value)).multiply(BigDecimal.TEN)
				.stripTrailingZeros().toPlainString();
	}

	/** 当前时间按指定格式输出 */
	public static String formatCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/** "2016-05-20 10:00:00" → "2016年05月20日"；无法解析时原样返回 */
	public static String formatChineseDate(String date) {
		if (TextUtils.isEmpty(date)) {
			return "";
		}
		// Slashes become dashes so "2016/05/20" parses too, and only the first ten characters, the
		// date part, are parsed, which drops any time.
		String day = date.trim().replace('/', '-');
		if (day.length() > 10) {
			day = day.substring(0, 10);
		}
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// Strict parsing refuses impossible dates such as month 13; those fall through to the
			// catch.
			in.setLenient(false);
			Date d = in.parse(day);
			return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(d);
		} catch (ParseException e) {
			// The catch returns the caller's string untouched, not the trimmed and cut-down day.
			return date;
		}
	}

	/** 秒数显示为时钟格式，如 "05:30"，超过一小时为 "01:05:30" */
	public static String formatClockDuration(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// With 3930 seconds: hour 1, minute 5, second 30, giving "01:05:30"; below an hour the
		// hour field is left out.
		int hour = seconds / 3600;
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		if (hour > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
		}
		return String.format(Locale.US, "%02d:%02d", minute, second);
	}

	/** 秒数显示为中文时长，如 "5分30秒"、"1小时5分30秒"、"30秒" */
	public static String formatChineseDuration(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int hour = seconds / 3600;
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		StringBuilder builder = new StringBuilder();
		if (hour > 0) {
			builder.append(hour).append("小时");
		}
		// Minutes show whenever there are hours, even zero, so 3605 seconds gives "1小时0分5秒";
		// seconds always show, so 0 gives "0秒".
		if (hour > 0 || minute > 0) {
			builder.append(minute).append("分");
		}
		builder.append(second).append("秒");
		return builder.toString();
	}

	/** 按字面替换全部（不按正则），replacement 为 null 时替换为空串 */
	public static String replaceAllWith(String src, String target, String replacement) {
		// An empty target returns src unchanged, since String.replace with an empty target would
		// put the replacement between every character.
		if (src == null || TextUtils.isEmpty(target)) {
			return src;
		}
		return src.replace(target, replacement == null ? "" : replacement);
	}

	// ---------------------------------------------------------------- URL

	/**
	 * 对URL的文件名部分进行编码(中文、空格等)，协议、主机、路径分隔符和查询串保持不变。
	 * 已编码的部分('%xx')不会重复编码，所以对结果再次调用得到相同的值。
	 */
	public static String encodeUrlFileName(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		// The file name ends at the first '?' or '#', whichever comes first, and starts after the
		// last '/' before that end.
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = url.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		// When no '/' comes before the end, lastIndexOf gives -1 and start becomes 0, so
		// everything before the query counts as the name.
		int start = url.lastIndexOf('/', end - 1) + 1;
		String name = url.substring(start, end);
		StringBuilder encoded = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// '%' is in the safe set, so existing "%xx" sequences pass through and a second call
			// changes nothing.
			if (isUrlSafe(c)) {
				encoded.append(c);
			} else {
				// Unsafe characters are taken as whole code points, so a surrogate pair is encoded
				// as one character and i skips its low half.
				int cp = name.codePointAt(i);
				String ch = new String(Character.toChars(cp));
				if (Character.charCount(cp) == 2) {
					i++;
				}
				try {
					// Each UTF-8 byte becomes %XX in upper-case hex: a space gives "%20", and a
					// three-byte character gives three such groups.
					for (byte b : ch.getBytes("UTF-8")) {
						encoded.append('%').append(String.format(Locale.US, "%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
					encoded.append(ch);
				}
			}
		}
		// Scheme, host, directories and the query or fragment are copied around the encoded name,
		// so "/a/b c.mp4?x=1" becomes "/a/b%20c.mp4?x=1".
		return url.substring(0, start) + encoded + url.substring(end);
	}

	private static boolean isUrlSafe(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| "-_.~!$&'()*+,;=:@%".indexOf(c) >= 0;
	}

	// ---------------------------------------------------------------- 题目

	/** 学习类型编号对应的中文名称 */
	public static String getStudyTypeName(String learnType) {
		// Linear lookup by id; null or an unknown id falls through to the default name.
		for (int i = 0; i < STUDY_TYPE_IDS.length; i++) {
			if (STUDY_TYPE_IDS[i].equals(learnType)) {
				return STUDY_TYPE_NAMES[i];
			}
		}
		return "视频";
	}

	/** id 在 ids 中的位置，不存在时返回 -1 */
	public static int indexOfString(String id, String[] ids) {
		if (id == null || ids == null) {
			return -1;
		}
		for (int i = 0; i < ids.length; i++) {
			if (id.equals(ids[i])) {
				return i;
			}
		}
		return -1;
	}

	/** 选项位置转字母：0→"A"，1→"B"……；负数返回 "" */
	public static String indexToLetter(int index) {
		if (index < 0) {
			return "";
		}
		// Adds the index to 'A', so 2 gives "C".
		return String.valueOf((char) ('A' + index));
	}

	/** 取出html中每个img标签的src */
	public static List<String> extractImageUrls(String html) {
		List<String> urls = new ArrayList<String>();
		if (TextUtils.isEmpty(html)) {
			return urls;
		}
		Matcher matcher = IMG_SRC.matcher(html);
		// Each match adds its src in document order, and duplicates are kept.
		while (matcher.find()) {
			urls.add(matcher.group(1));
		}
		return urls;
	}
}
