/*
 * Adds a rule to the inherited edit check: content must also pass the QQ number rule, otherwise a
 * toast is shown and the content is rejected.
 */
package cn.selvenor.account;

import util.StringUtils;

import cn.selvenor.main.TextEditAct;

/**
 * 修改QQ号
 * 
 */
public class QQEditAct extends TextEditAct {

	@Override
	protected boolean isContentValid() {
		boolean valid = super.isContentValid();
		if (valid && !StringUtils.isValidQqNumber(content)) {
			showToast("QQ号不符合规则");
			valid = false;
		}
		return valid;
	}
}
