/*
 * A node in the exam category tree: a top-level category lists its exams in smallclass.
 * getSmallclass never returns null; a missing list is replaced by a stored empty one, so items
 * added to it are kept.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 考试分类。大类的 smallclass 是其下的小类（考试）。
 * 由 Gson 保存/读取（default_exam），字段名即 JSON 的键名。
 */
public class Exam implements Serializable {

	private static final long serialVersionUID = -4725119480657153209L;

	private String id;
	private String title;
	private List<Exam> smallclass = new ArrayList<Exam>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Exam> getSmallclass() {
		if (smallclass == null) {
			smallclass = new ArrayList<Exam>();
		}
		return smallclass;
	}
}
