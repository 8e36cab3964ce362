/*
 * Adds an email-format check after TextEditAct's own validation, showing a toast and rejecting
 * text that fails it.
 */
package cn.selvenor.account;

import util.StringUtils;

import cn.selvenor.main.TextEditAct;

/**
 * 修改邮箱的界面
 */
public class EmailEditAct extends TextEditAct {

	@Override
	protected boolean isContentValid() {
		boolean isValid = super.isContentValid();
		if(isValid && !StringUtils.isEmail(content)) {
			showToast("邮箱不符合规则");
			return false;
		}
		return isValid;
	}
}
