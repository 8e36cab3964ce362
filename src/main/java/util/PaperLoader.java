package util;

import android.content.Context;

/**
 * 练习试卷加载器：章节/考点列表、开始章节练习。
 * 全部实现在 util.TitleFragment（名字取错了的同一个类，不是Fragment），
 * 内部接口 PaperLoadCallback 也继承自它。
 */
public class PaperLoader extends TitleFragment {

	public PaperLoader(Context context, String learnType) {
		super(context, learnType);
	}
}
