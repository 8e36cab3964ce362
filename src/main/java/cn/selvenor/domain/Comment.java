/*
 * Holds a comment on a question and its replies in public fields. reply starts empty, so callers
 * can add to it without a null check.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Comment implements Serializable {
    private static final long serialVersionUID = -1689431233223099559L;
	public String qustionid;
    public String commentid;
    public String title;
    public String content;
    public String petname;
    public String addtime;
    public String userphoto;
    public List<Reply> reply = new ArrayList<Reply>();
}
