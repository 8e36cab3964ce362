package cn.selvenor.alipush;

/**
 * One stored push message (a row of MessageDao's table).
 */
public class MessageEntity {
	/** Row id in the message table; 0 until the row is read from the table. */
	long id;
	private String messageTitle;
	private String messageContent;
	/** Time the message arrived, as text; it may use "/" as the date separator. */
	private String createTime;
	private boolean read;

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
