package util;

/**
 * 与 StringUtils 是同一个工具，部分调用处使用这个名字（encodeUrlFileName、isDoubleClick、
 * getStudyTypeName、indexOfString、indexToLetter、extractImageUrls），方法全部在 StringUtils 中。
 */
public class StringUtil extends StringUtils {
}
