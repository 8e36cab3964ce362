/*
 * A plain serializable holder for four reply_ strings, exposed as public fields and filled either
 * one by one or through the four-argument constructor.
 */
package cn.selvenor.domain;

import java.io.Serializable;

/**
 * 试题回复
 * 
 */
public class Reply implements Serializable{
	private static final long serialVersionUID = -8688891740198035228L;

	public String reply_userphoto;
	public String reply_petname;
	public String reply_content;
	public String reply_addtime;

	public Reply() {
	}

	public Reply(String reply_userphoto, String reply_petname,
			String reply_content, String reply_addtime) {
		super();
		this.reply_userphoto = reply_userphoto;
		this.reply_petname = reply_petname;
		this.reply_content = reply_content;
		this.reply_addtime = reply_addtime;
	}

}
