/*
 * Holds one purchasable package: id, title, description, price, a selection flag and a list of
 * PackageDetail rows. getContentDesc groups those rows by their title into one line per group,
 * joined by <br>, builds the string on first use and keeps it in contentDesc for later calls.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Packages implements Serializable{
	private int id;
	private String title;
	private String describe;
	private double price = 0.00;
	/**
	 * Starts empty, so a new package yields zero groups in getContentDesc.
	 */
	private List<PackageDetail> content = new ArrayList<>();
	private boolean isSelected = false;//是否选中
	private String contentDesc;//阶段+科目组成的描述字符串；
	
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

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public List<PackageDetail> getContent() {
		return content;
	}

	public void setContent(List<PackageDetail> content) {
		this.content = content;
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * Groups details by title in first-seen order through a LinkedHashMap, then writes each title,
	 * a full-width colon and the joined course types. For rows (A,x), (A,y), (B,z) the result is
	 * A：x+y<br>B：z. A non-empty result is stored and returned as is on later calls, and setContent
	 * does not clear it; an empty result is rebuilt on every call.
	 */
	public String getContentDesc() {
		if(TextUtils.isEmpty(contentDesc)){
			Map<String, List<String>> mapData = new LinkedHashMap<>();
			for (PackageDetail d : content) {
				if(!mapData.containsKey(d.getTitle()))mapData.put(d.getTitle(), new ArrayList<String>());
				mapData.get(d.getTitle()).add(d.getCoursetypetitle());
			}
			
			// Each group line ends with the four-character <br>, so trimming four characters from
			// the end removes only the last one; with no rows the builder stays empty and the
			// result is an empty string.
			StringBuilder sb = new StringBuilder();
			for (String stage : mapData.keySet()) {
				sb.append(stage).append("：").append(listToString(mapData.get(stage))).append("<br>");
			}
			
			//去掉末尾的<br>
			contentDesc = sb.length() >= 4 ? sb.subSequence(0, sb.length()-4).toString() : "";
		}
		
		return contentDesc;
	}
	
	/**
	 * Returns an empty string for a null or empty list.
	 */
	private String listToString(List<String> list) {
		String text = "";
		
		if(null != list && !list.isEmpty()){
			text = list.toString();
			text = text.substring(1, text.length()-1).replace(", ", "+");//去掉字符串头尾的[]，各项以+连接
		}
	
		return text;
	}

}
