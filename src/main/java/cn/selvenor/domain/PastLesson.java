/*
 * Serializable holder for one past session, so it can be passed as an Intent extra; id is a
 * primitive int, so an unset id reads as 0.
 */
package cn.selvenor.domain;

import java.io.Serializable;

/**
 * 往期课程（期次），id 用于加载该期的正式课程列表
 */
public class PastLesson implements Serializable {

	private static final long serialVersionUID = 1480536637329150427L;

	private int id;
	private String title;
	private String subtitle;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
