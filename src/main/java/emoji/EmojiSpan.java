package emoji;

import java.io.Serializable;

/**
 * One emoji. Emoji are plain Unicode text, so the value is the character string of its code point
 * and is drawn by the system font wherever it is put into a text.
 */
public class EmojiSpan implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String emoji;

	public EmojiSpan(int codePoint) {
		this.emoji = new String(Character.toChars(codePoint));
	}

	/**
	 * The emoji as text, ready to append to a String or insert into an EditText.
	 */
	public String getEmoji() {
		return emoji;
	}
}
