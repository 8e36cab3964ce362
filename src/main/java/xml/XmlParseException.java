/*
 * Checked exception for empty input, a missing root or a parser failure.
 */
package xml;

/**
 * xml字符串无法解析时抛出
 */
public class XmlParseException extends Exception {

	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
