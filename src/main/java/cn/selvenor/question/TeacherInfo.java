/*
 * Plain bean holding a live-course teacher's avatar address, name and introduction, with a getter
 * and setter for each.
 */
package cn.selvenor.question;

/**
 * 直播课的授课老师
 */
public class TeacherInfo {

	private String icon;		// 头像地址
	private String truename;
	private String introduce;	// 简介

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
}
