/*
 * Adds an ID-card-number check after TextEditAct's own validation, showing a toast and rejecting
 * text that fails it.
 */
package cn.selvenor.account;

import util.StringUtils;

import cn.selvenor.main.TextEditAct;

/**
 * 修改身份证号的页面
 */
public class IdNumEditAct extends TextEditAct {

	@Override
	protected boolean isContentValid() {
		boolean isValid = super.isContentValid();
		if(isValid && !StringUtils.isValidIdCard(content)) {
			showToast("身份证号不符合规则");
			return false;
		}
		return isValid;
	}
}
