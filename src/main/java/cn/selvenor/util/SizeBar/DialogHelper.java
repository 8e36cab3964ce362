/*
 * Converts Chinese text to toneless lowercase pinyin using a fixed character table built once in a
 * lazily created singleton. Each known character becomes one syllable, and syllables are
 * concatenated with no separator. Unknown characters are lowercased and kept, and null input gives
 * an empty string.
 */
package cn.selvenor.util.SizeBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 汉字转拼音(小写、不带声调)，用于省份列表按首字母归类。
 * 字表覆盖省份列表(R.array.provinces)及省/市/自治区/特别行政区名称中用到的汉字；
 * 多音字按字表取一个读音(如“重”读作 zhong，所以“重庆”得到 zhongqing)。
 * 不在字表中的字符原样保留。
 */
public class DialogHelper {

	private static DialogHelper instance;

	/**
	 * Filled only in the constructor. An entry whose second string has several characters maps
	 * each of them to the same syllable, e.g. 庆 and 青 both to qing.
	 */
	private final Map<Character, String> table = new HashMap<Character, String>();

	private DialogHelper() {
		String[][] entries = {
				{"bei", "北"}, {"jing", "京"}, {"tian", "天"}, {"jin", "津"}, {"shang", "上"},
				{"hai", "海"}, {"zhong", "重"}, {"qing", "庆青"}, {"he", "河"}, {"shan", "山陕"},
				{"xi", "西"}, {"liao", "辽"}, {"ning", "宁"}, {"ji", "吉"}, {"lin", "林"},
				{"hei", "黑"}, {"long", "龙"}, {"jiang", "江疆"}, {"su", "苏肃"}, {"zhe", "浙"},
				{"an", "安"}, {"hui", "徽回"}, {"fu", "福"}, {"jian", "建"}, {"dong", "东"},
				{"nan", "南"}, {"hu", "湖"}, {"guang", "广"}, {"si", "四"}, {"chuan", "川"},
				{"gui", "贵"}, {"zhou", "州"}, {"yun", "云"}, {"gan", "甘"}, {"tai", "台"},
				{"wan", "湾"}, {"nei", "内"}, {"meng", "蒙"}, {"gu", "古"}, {"zang", "藏"},
				{"xia", "夏"}, {"xin", "新"}, {"xiang", "香"}, {"gang", "港"}, {"ao", "澳"},
				{"men", "门"}, {"sheng", "省"}, {"shi", "市"}, {"zi", "自"}, {"zhi", "治"},
				{"qu", "区"}, {"te", "特"}, {"bie", "别"}, {"xing", "行"}, {"zheng", "政"},
				{"wei", "维"}, {"wu", "吾"}, {"er", "尔"}, {"zu", "族"}, {"zhuang", "壮"},
		};
		for (String[] entry : entries) {
			for (int i = 0; i < entry[1].length(); i++) {
				table.put(entry[1].charAt(i), entry[0]);
			}
		}
	}

	/**
	 * synchronized so concurrent first calls build only one table.
	 */
	public static synchronized DialogHelper getInstance() {
		if (instance == null) {
			instance = new DialogHelper();
		}
		return instance;
	}

	/**
	 * 转为拼音，字与字之间不加分隔，如“北京”→“beijing”
	 */
	public String toPinyin(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Example: 山西省 gives shanxisheng; 北京A gives beijinga.
			String pinyin = table.get(c);
			if (pinyin != null) {
				builder.append(pinyin);
			} else {
				// Locale.US keeps lowercasing independent of the device locale.
				builder.append(String.valueOf(c).toLowerCase(Locale.US));
			}
		}
		return builder.toString();
	}
}
