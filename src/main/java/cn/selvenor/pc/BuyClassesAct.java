/*
 * Converts the selected class packages into Course objects and puts them on the intent as
 * courseList. It then lets OrderBuyClassesAct run its order payment flow and relabels the purchase
 * type.
 */
package cn.selvenor.pc;

import android.os.Bundle;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.Course;

import java.util.ArrayList;
import java.util.List;

/**
 * 班型订单页面
 * @描述 ClassesListAct 下单后的付款页面，参数 orderguid、orderid、orderprice、packages（所选班型）、isSingleBuy。
 * 付款流程（会员折扣、优惠券、金币、余额、提交订单、支付/签署协议）与未完成订单付款相同，
 * 这里把所选班型转换成课程列表交给 OrderBuyClassesAct
 */
public class BuyClassesAct extends OrderBuyClassesAct {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		List<Classes> packages = (List<Classes>) getIntent().getSerializableExtra("packages");
		ArrayList<Course> courses = new ArrayList<Course>();
		if (packages != null) {
			// Each package takes the course id, name and category from its parent course. From
			// itself it takes its name, type, study hours and price formatted to two decimals, and
			// the buy type is always open. A null packages extra yields an empty list.
			for (Classes classes : packages) {
				Course course = new Course();
				course.setCourseId(classes.getParent().getCourseId());
				course.setCourseName(classes.getParent().getCourseName());
				course.setCategoryid(classes.getParent().getCategoryid());
				course.setCtname(classes.getChnName());
				course.setCourseType(String.valueOf(classes.getCoursetype()));
				course.setPrice(StringUtils.format2Decimals(classes.getPrice()));
				course.setStudyTime(classes.getXueshi());
				course.setBuyType("open");
				courses.add(course);
			}
		}
		// The extra is added before super.onCreate, so it is already on the intent when the
		// parent's onCreate runs.
		getIntent().putExtra("courseList", courses);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tvType_act_buy_course)).setText(String.format("购买类型：%s", "购买课程"));
	}
}
