/*
 * Orders City objects by their category string. A "@" category is forced first and a "#" category
 * last; every other pair falls back to String.compareTo, e.g. "B" before "C".
 */
package cn.selvenor.util.SizeBar;

import java.util.Comparator;

/**
 * 根据Category排序的比较器
 */
public class CityComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		City city1 = (City) o1;
		City city2 = (City) o2;
		return compareCities(city1, city2);
	}

	public int compareCities(City city1, City city2) {
		if (city1.getCategory().equals("@")
				|| city2.getCategory().equals("#")) {
			return -1;
		} else if (city1.getCategory().equals("#")
				|| city2.getCategory().equals("@")) {
			return 1;
		} else {
			return city1.getCategory().compareTo(city2.getCategory());
		}
	}
}
