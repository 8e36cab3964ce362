package cn.selvenor.questionnew;

/**
 * 需要自行输入作答的题型的基类；切换答案解析见 {@link BaseQuestionFragment#toggleAnalysis()}。
 */
public class BaseFragment extends BaseQuestionFragment {
}
