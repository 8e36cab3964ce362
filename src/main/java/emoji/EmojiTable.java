/*
 * Holds one shared, fixed-order array of EmojiSpan values, built once when the class loads, 95
 * entries in all. Each entry's text comes from Character.toChars, so every code point above U+FFFF
 * becomes a two-char surrogate pair, and the three below it become a single char.
 */
package emoji;

/**
 * The emoji offered by the chat input's emoji panel, in display order: the Unicode faces block
 * (U+1F600..U+1F64F) followed by a few hands, hearts and symbols.
 */
public class EmojiTable {

	/**
	 * The first 80 entries run through consecutive code points 0x1F600 to 0x1F64F; the last 15 are
	 * picked one by one. Order here is display order, so inserting an entry shifts every entry
	 * after it. Example: 0x1F600 yields a string of length 2 while 0x270C yields length 1, which
	 * matters wherever text length or cursor moves are counted in chars.
	 */
	public static final EmojiSpan[] EMOJIS = new EmojiSpan[] {
			new EmojiSpan(0x1F600), new EmojiSpan(0x1F601), new EmojiSpan(0x1F602), new EmojiSpan(0x1F603),
			new EmojiSpan(0x1F604), new EmojiSpan(0x1F605), new EmojiSpan(0x1F606), new EmojiSpan(0x1F607),
			new EmojiSpan(0x1F608), new EmojiSpan(0x1F609), new EmojiSpan(0x1F60A), new EmojiSpan(0x1F60B),
			new EmojiSpan(0x1F60C), new EmojiSpan(0x1F60D), new EmojiSpan(0x1F60E), new EmojiSpan(0x1F60F),
			new EmojiSpan(0x1F610), new EmojiSpan(0x1F611), new EmojiSpan(0x1F612), new EmojiSpan(0x1F613),
			new EmojiSpan(0x1F614), new EmojiSpan(0x1F615), new EmojiSpan(0x1F616), new EmojiSpan(0x1F617),
			new EmojiSpan(0x1F618), new EmojiSpan(0x1F619), new EmojiSpan(0x1F61A), new EmojiSpan(0x1F61B),
			new EmojiSpan(0x1F61C), new EmojiSpan(0x1F61D), new EmojiSpan(0x1F61E), new EmojiSpan(0x1F61F),
			new EmojiSpan(0x1F620), new EmojiSpan(0x1F621), new EmojiSpan(0x1F622), new EmojiSpan(0x1F623),
			new EmojiSpan(0x1F624), new EmojiSpan(0x1F625), new EmojiSpan(0x1F626), new EmojiSpan(0x1F627),
			new EmojiSpan(0x1F628), new EmojiSpan(0x1F629), new EmojiSpan(0x1F62A), new EmojiSpan(0x1F62B),
			new EmojiSpan(0x1F62C), new EmojiSpan(0x1F62D), new EmojiSpan(0x1F62E), new EmojiSpan(0x1F62F),
			new EmojiSpan(0x1F630), new EmojiSpan(0x1F631), new EmojiSpan(0x1F632), new EmojiSpan(0x1F633),
			new EmojiSpan(0x1F634), new EmojiSpan(0x1F635), new EmojiSpan(0x1F636), new EmojiSpan(0x1F637),
			new EmojiSpan(0x1F638), new EmojiSpan(0x1F639), new EmojiSpan(0x1F63A), new EmojiSpan(0x1F63B),
			new EmojiSpan(0x1F63C), new EmojiSpan(0x1F63D), new EmojiSpan(0x1F63E), new EmojiSpan(0x1F63F),
			new EmojiSpan(0x1F640), new EmojiSpan(0x1F641), new EmojiSpan(0x1F642), new EmojiSpan(0x1F643),
			new EmojiSpan(0x1F644), new EmojiSpan(0x1F645), new EmojiSpan(0x1F646), new EmojiSpan(0x1F647),
			new EmojiSpan(0x1F648), new EmojiSpan(0x1F649), new EmojiSpan(0x1F64A), new EmojiSpan(0x1F64B),
			new EmojiSpan(0x1F64C), new EmojiSpan(0x1F64D), new EmojiSpan(0x1F64E), new EmojiSpan(0x1F64F),
			new EmojiSpan(0x1F44D), new EmojiSpan(0x1F44E), new EmojiSpan(0x1F44F), new EmojiSpan(0x1F44C),
			new EmojiSpan(0x1F4AA), new EmojiSpan(0x1F91D), new EmojiSpan(0x270C), new EmojiSpan(0x2764),
			new EmojiSpan(0x1F494), new EmojiSpan(0x1F339), new EmojiSpan(0x1F381), new EmojiSpan(0x1F389),
			new EmojiSpan(0x1F4AF), new EmojiSpan(0x1F525), new EmojiSpan(0x2B50),
	};
}
