package cn.selvenor.main;

/**
 * 页面基类（与BaseActivity相同）
 */
public class BaseAct extends BaseActivity {
}
