/*
 * Wraps the chosen package list in one Serializable object so it can travel as a single Intent
 * extra; the list stays null until setList.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 把选中的套餐列表包成一个对象，作为 Intent 参数传递
 */
public class ClassesWrapper implements Serializable {

	private static final long serialVersionUID = 5873296021847731602L;

	private ArrayList<Classes> list;

	public ArrayList<Classes> getList() {
		return list;
	}

	public void setList(ArrayList<Classes> list) {
		this.list = list;
	}
}
