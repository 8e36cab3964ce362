/*
 * Adds a rule to the inherited edit check: content must also be a phone number, otherwise a toast
 * is shown and the content is rejected.
 */
package cn.selvenor.account;

import util.StringUtils;

import cn.selvenor.main.TextEditAct;

/**
 * 修改手机号
 * 
 */
public class MobileEditAct extends TextEditAct {

	@Override
	protected boolean isContentValid() {
		boolean valid = super.isContentValid();
		if (valid && !StringUtils.isPhoneNumber(content)) {
			showToast("手机号不符合规则");
			valid = false;
		}
		return valid;
	}
}
