package cn.selvenor.main;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.account.LoginAct;

/** The start as a user runs it: splash, entry, login, home; then a new start signs in by itself. */
public class AppStartTest extends BackendTestCase {

	private MainAct signInAfterAWrongPassword() throws Exception {
		LoginAct login = loginScreen();
		((EditText) login.findViewById(R.id.txt_account)).setText("13800000001");
		((EditText) login.findViewById(R.id.txt_password)).setText("wrong1");
		login.findViewById(R.id.btn_login).performClick();
		waitForDialog("密码错误");

		((EditText) login.findViewById(R.id.txt_password)).setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		return follow(login, MainAct.class);
	}

	@Test
	public void newUserSignsInAndReachesHomeWithTheExamsCourses() throws Exception {
		MainAct main = signInAfterAWrongPassword();
		// side menu: the default exam's courses, the owned one first; home: the owned course's modules
		waitForText(main, "建设工程法规");
		waitForText(main, "智能刷题");
		assertTrue(texts(main.getWindow().getDecorView()).contains("建设工程经济"));
	}

	@Test
	public void aNewStartSignsInByItselfFromTheSavedCredentials() throws Exception {
		signIn();
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		advance(1000);
		follow(splash, MainAct.class);
	}
}
