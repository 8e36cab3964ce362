/*
 * Lists the user's own comments for the current course, taken from App.getInstance().course, in a
 * pull-to-refresh XListView. onResume and onRefresh reset to page 1; onLoadMore increments the
 * page. Each calls requestComments, which posts the page index with a page size of 10.
 * onJsonResponse parses the returned list into the shared comments list, replacing it on page 1
 * and appending otherwise, and turns load-more on or off by comparing the server count with the
 * items held. CommentAdapter renders each comment with up to three reply rows built by
 * addReplyView, and a tap opens CommentDeatilAct for that comment.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.CommentDeatilAct;
import cn.selvenor.domain.Comment;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.Reply;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.question.AskAnswerAct;
import cn.selvenor.view.CircularImage;
import cn.selvenor.view.xlist.XListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommentAct extends BaseActivity implements View.OnClickListener, XListView.XListViewListener{

	private Course course;
	private XListView listView;
	private List<Comment> comments = new ArrayList<Comment>();
	private CommentAdapter adapter;
	/**
	 * Page requested by the next requestComments call, starting at 1. onRefresh resets it and
	 * onLoadMore advances it before each request.
	 */
	private int pageIndex = 1;
    private int renderCount = 0;
    private Comment selectedComment;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		App.addActivity(this);
		
		// The course is read once at creation; its id becomes the courseid parameter of every page
		// request.
		course = App.getInstance().course;
		
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_my_comment);
		listView = (XListView) findViewById(R.id.list_order);
		listView.setEmptyView(findViewById(R.id.comment_none_img));
		adapter = new CommentAdapter(context, comments);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The detail screen receives a Question built from the comment's title and
				// question id, plus the comment itself.
				selectedComment = (Comment) parent.getAdapter().getItem(position);
				Intent intent = new Intent(context, CommentDeatilAct.class);
				
				Question question = new Question();
				question.setTitle(selectedComment.title);
				question.setqId(selectedComment.qustionid);
				
				intent.putExtra("question", question);
				intent.putExtra("comment", selectedComment);
				
				// This static flag on AskAnswerAct is cleared before the detail screen starts.
				AskAnswerAct.commentDetailOpened = false;
				
				startActivity(intent);
			}
		});
		// Load-more starts off and is enabled only once a response reports more comments than are
		// held.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Handles the title bar menu button as a back press.
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Sends the session, course, uid, page index and a fixed page size of 10. The result comes
	 * back through onJsonResponse.
	 */
	private void requestComments(){
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("sessionid", App.getAccount(context).getSessionid());
		paramsMap.put("courseid", course.getCourseId()+"");
		paramsMap.put("uid", App.getAccount(context).getUid());
		paramsMap.put("pageindex", pageIndex+"");
		paramsMap.put("pagesize", "10");
		requestData("https://api.study.example/App/mycomment.ashx",paramsMap);
		dismissLoading();
	}
	
	@Override
	protected void onJsonResponse(JSONObject json, int requestCode) {
		super.onJsonResponse(json, requestCode);
		// A missing or zero "count" takes the else branch. There, page 1 clears the list (leaving
		// the empty view), while a later page keeps what is already shown.
		int total = json.optInt("count");
		if (total > 0) {
			JSONArray jsonArray = json.optJSONArray("list");
			if (jsonArray != null) {
				int len = jsonArray.length();
				// Only page 1 replaces the list; later pages append to it.
				if (1 == pageIndex) {
					comments.clear();
				}
				// Walks the array from the end, so each page's items are added in reverse of the
				// order the server sent them.
				for (int i = len - 1; i >= 0; i--) {
					comments.add(new Gson().fromJson(jsonArray.optJSONObject(i).toString(), Comment.class));
				}
			}
			finishLoading();
			adapter.notifyDataSetChanged();
			// 如果包含的总数多于现在页数的数据, 则有分页
			if(total>comments.size()){
				listView.setPullLoadEnable(true);	
			}else{
				listView.setPullLoadEnable(false);
			}
			
		}else{
			finishLoading();
			if(pageIndex==1){
				comments.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds one reply row and appends it to add_reply. The row is a horizontal line with a 10dp
	 * top margin, a 35dp avatar inside a RelativeLayout, and a grey single-line text with a 10dp
	 * left margin.
	 */
	private void addReplyView(LinearLayout add_reply, String replyUserPhoto, String replyContent) {
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		linearLayout.setLayoutParams(layoutParams);
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
		ll.topMargin = dpToPx(this, 10);
		linearLayout.setLayoutParams(ll);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
				dpToPx(this, 35),
				dpToPx(this, 35))
		);

		CircularImage circularImage = new CircularImage(context);
		circularImage.setLayoutParams(new LinearLayout.LayoutParams(
				dpToPx(this, 35),
				dpToPx(this, 35))
		);
		circularImage.setLayoutParams((LinearLayout.LayoutParams)circularImage.getLayoutParams());
		// With a null photo URL the avatar falls back to the no-avatar drawable instead of
		// loading.
		if(circularImage.getDrawable() == null ){
			if(replyUserPhoto != null){
				circularImage.setUrl(replyUserPhoto);
			}else{
				circularImage.setImageResource(R.drawable.ask_answer_noavatar_middle);
			}
		}
		
		TextView textView = new TextView(context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT)
		);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)textView.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = dpToPx(this, 10);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setSingleLine(true);
		// Placeholder text, replaced just below whenever replyContent is non-null.
		textView.setText("那么问题就来了");
		textView.setTextColor(Color.parseColor("#9d9d9d"));
		textView.setLayoutParams(lp);
		if(replyContent != null){
			textView.setText(replyContent);
		}
		
		relativeLayout.addView(circularImage);
		linearLayout.addView(relativeLayout);
		linearLayout.addView(textView);
		add_reply.addView(linearLayout);
	}

    /**
     * Converts dp to pixels, rounding to nearest. For example density 1.5 and 35dp give 52.5 + 0.5
     * = 53, then cast to 53.
     */
    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (scale * dp + 0.5f);
    }
    
    /**
     * Ends both the refresh and load-more indicators, whichever was running, and stamps the
     * current time as the last refresh.
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss"));
    }

	@Override
	public void onRefresh() {
		// Must be reset before requestComments so the response clears the list instead of
		// appending.
		pageIndex = 1;
		requestComments();
        renderCount = 0;
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request so the next page is fetched. onJsonResponse then appends
		// because the index is no longer 1.
		pageIndex++;
		requestComments();
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Reloads page 1 on every return to this screen, so changes made in the detail screen show
	    // up.
	    onRefresh();
	}

	/**
	 * list评论展示
	 */
	public class CommentAdapter extends ArrayAdapter<Comment> {
		public CommentAdapter(Context context, List<Comment> list) {
			// Resource id 0 is passed because getView inflates item_my_comment itself.
			super(context, 0, list);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the views found once and stored in the tag; new rows inflate the
			// layout and cache their views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_my_comment, null);
				holder.avatar = (CircularImage) convertView.findViewById(R.id.userphoto);
				holder.replyContainer = (LinearLayout) convertView.findViewById(R.id.add_reply);
				holder.replyDivider = convertView.findViewById(R.id.add_reply_line);
				holder.petName = (TextView) convertView.findViewById(R.id.petname);
				holder.titleText = (TextView) convertView.findViewById(R.id.title);
				holder.contentText = (TextView) convertView.findViewById(R.id.content);
				holder.addTimeText = (TextView) convertView.findViewById(R.id.addtime);
				holder.replyCountText = (TextView) convertView.findViewById(R.id.reply_replyCount);
				holder.replyAllText = (TextView) convertView.findViewById(R.id.reply_replyAll);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Comment comment = getItem(position);

			holder.avatar.setUrl(comment.userphoto);
			holder.replyContainer.setVisibility(View.VISIBLE);
			// Recycled rows may still hold reply rows from another comment, so the container is
			// emptied before any rows are added.
			holder.replyContainer.removeAllViews();
			if (comment.reply!=null && comment.reply.size() > 0) {
				holder.replyCountText.setText(comment.reply.size() + "");
				holder.replyAllText.setText("查看全部" + comment.reply.size() + "条回复");
				holder.replyDivider.setVisibility(View.VISIBLE);
				
				// sum counts rows added, and the loop stops once it passes 2 or reaches the list
				// size. For example 5 replies give 3 rows, and 2 replies give 2.
				int sum = 0;
				for (Reply reply : comment.reply) {
                    // fromHtml runs twice: the first pass decodes entities into markup text, and
                    // the second strips that markup. For example "&lt;b&gt;hi&lt;/b&gt;" becomes
                    // "<b>hi</b>" and then "hi".
                    addReplyView(holder.replyContainer, reply.reply_userphoto, reply.reply_petname + ":" + Html.fromHtml(Html.fromHtml(reply.reply_content).toString()));
					sum++;
					if (sum > 2 || sum == comment.reply.size()) {
						break;
					}
				}
				renderCount++;
			} else {
				holder.replyCountText.setText("0");
				holder.replyAllText.setText("查看全部回复");
				holder.replyDivider.setVisibility(View.GONE);
			}
			
			holder.petName.setText(comment.petname);
			holder.titleText.setText(comment.title);
			// The two full-width spaces indent the first line of the comment body; the body is
			// decoded twice, as the reply text is.
			holder.contentText.setText("　　" + Html.fromHtml(Html.fromHtml(comment.content).toString()));
			holder.addTimeText.setText(comment.addtime);
			return convertView;
		}

		class ViewHolder {
			private CircularImage avatar;
			private TextView petName, titleText, contentText, addTimeText, replyCountText, replyAllText;
			private LinearLayout replyContainer;
			private View replyDivider;
		}
	}
}
