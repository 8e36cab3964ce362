/*
 * Plain holder that pairs a region's display name with the letter used to sort it and group it in
 * the list.
 */
package cn.selvenor.util.SizeBar;

/**
 * 地区对象
 */
public class City {
    private String name;// 地区的名字
    private String category;// 地区拼音简写 和用作归类的 字母

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
