/*
 * Renders one TIMMessage into a reused ChatViewHolder row. bindView first hides every optional
 * view through resetViews, then picks a binder by conversation type. For group messages it fills
 * the left bubble for incoming messages or the right bubble for the user's own, with name, avatar,
 * time and text. For system conversations it fills only the system text line, and any other type
 * leaves the row blank. Both binders share buildMessageText, which joins the message's elements
 * into one string, and each instance renders only the message given to its constructor.
 */
package util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import adapter.ChatMessageAdapter.ChatViewHolder;
import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.emojiUtil.EmojiconTextView;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CircleNetworkImage;

import com.tencent.TIMConversation;
import com.tencent.TIMElem;
import com.tencent.TIMFaceElem;
import com.tencent.TIMGroupSystemElem;
import com.tencent.TIMGroupTipsElem;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMProfileSystemElem;
import com.tencent.TIMTextElem;
import com.tencent.TIMUserProfile;

import java.nio.charset.Charset;

public class ChatItemRenderer {
    private BaseActivity activity;
    private TIMMessage message;
    /**
     * Read only by resetViews to show or hide the loadMore marker. It is unboxed there, so it must
     * not be null.
     */
    private Boolean showMarker;

    public ChatItemRenderer(BaseActivity activity, TIMMessage message, Boolean showMarker) {
        this.activity = activity;
        this.message = message;
        this.showMarker = showMarker;
    }

    public void bindView(ChatViewHolder holder) {
        // Rows are recycled, so every section is hidden before one is turned back on. Without
        // this, a row last used for a system message would keep its system text next to a new
        // bubble.
        resetViews(holder);
        TIMConversation conversation = message.getConversation();
        switch (conversation.getType()) {
        case Group:
            bindGroupItem(holder);
            break;
        case System:
            bindSystemItem(holder);
            break;
        // Conversation types other than Group and System end here, leaving both bubbles and the
        // system text hidden; only the loadMore marker may show.
        default:
        }
    }

    /**
     * Fills either the left (incoming) or the right (own) bubble. For own messages the left-named
     * local variables are re-pointed at the right-hand views, so the shared code after the if/else
     * writes into whichever side was made visible.
     */
    private void bindGroupItem(ChatViewHolder holder) {
        View leftLayout = holder.leftLayout;
        TextView leftTime = holder.leftDate;
        TextView leftName = holder.leftName;
        CircleNetworkImage leftImage = holder.leftIcon;
        EmojiconTextView leftText = holder.leftContent;

        View rightLayout = holder.rightLayout;
        TextView rightTime = holder.rightDate;
        TextView rightName = holder.rightName;
        CircleNetworkImage rightImage = holder.rightIcon;
        EmojiconTextView rightText = holder.rightContent;

        TIMUserProfile profile = message.getSenderProfile();
        String icon = null;
        String name = "";
        String id = null;
        if (!message.isSelf()) {
            leftLayout.setVisibility(View.VISIBLE);
            // With no sender profile the name stays empty and falls back to the fixed guest label
            // below, and icon and id stay null.
            if (profile != null) {
                name = profile.getNickName();
                icon = profile.getFaceUrl();
                id = profile.getIdentifier();
            }
            if (TextUtils.isEmpty(name)) {
                name = "游客";
            }
            // 判断是否为主持人
            if (id != null && (id.equals("A896A3DBB17F42F6")||id.equals("014F4E0FB0BA7CB3")||id.equals("AAD5DAB6908A11C9"))) { // 是否为主持人账号
                // Senders whose identifier is one of the three fixed accounts get a bordered,
                // white name label, and their nickname is replaced with a fixed display name.
                leftName.setBackgroundResource(R.drawable.chat_tvname_textview_border);
                leftName.setTextColor(leftText.getResources().getColor(R.color.white));
                name = "主持人";
            } else {
                // Both branches set background and color explicitly, because a recycled row may
                // still carry the highlighted style from an earlier message.
                leftName.setBackgroundResource(android.R.color.transparent);
                leftName.setTextColor(leftText.getResources().getColor(R.color.darker_gray));
            }


        } else {
            rightLayout.setVisibility(View.VISIBLE);
            // For own messages the name and avatar come from the locally stored account, not from
            // the message's sender profile. The same three fixed identifiers get the fixed display
            // name.
            String uid = App.getAccount(activity).getUid();
            if (uid != null && (uid.equals("A896A3DBB17F42F6")||uid.equals("014F4E0FB0BA7CB3")||uid.equals("AAD5DAB6908A11C9"))) { // 是否为主持人账号
                name = "主持人";
            } else {
                name = App.getAccount(activity).getNickname();
            }
            icon = App.getAccount(activity).getIcon();
            // From here on the left-named variables point at the right bubble's views, so the code
            // below needs no side check.
            leftTime = rightTime;
            leftName = rightName;
            leftImage = rightImage;
            leftText = rightText;
        }

        // Emits only when LogUtil2.enabled is true.
        LogUtil2.logWarn(activity.className, name + "::Icon::" + icon);

        // Changes the progress bar only for own messages. For incoming ones it stays hidden from
        // resetViews.
        updateSendStatus(holder);

        leftImage.setDefaultImageResId(R.drawable.default_headicon);
        leftImage.setErrorImageResId(R.drawable.default_headicon);
        leftImage.setImageUrl(icon, App.imageLoader);
        // formatShortTime treats this value as seconds and multiplies it by 1000. A value of 0
        // prints the current time instead.
        long timestamp = message.timestamp();
        leftTime.setText(DateFormatUtil.formatShortTime(timestamp));
        leftName.setText(name);

        String msg = buildMessageText();
        leftText.setText(msg);

    }

    /**
     * Concatenates all elements in order with no separator. Text is appended as is, and Face data
     * bytes are decoded as UTF-8 and skipped when null. ProfileTips append the nickname, plus a
     * fixed tag for friend-profile changes. Group tips and group system elements append the
     * operator's name followed by a joined, kicked or left phrase. Element types and subtypes not
     * handled here add nothing, so a message made only of them yields an empty string.
     */
    private String buildMessageText() {
        StringBuilder msg = new StringBuilder();
        int size = message.getElementCount();
        for (int i = 0; i < size; i++) {
            TIMElem elem = message.getElement(i);
            switch (elem.getType()) {
            case Text:
                TIMTextElem text = (TIMTextElem) elem;
                msg.append(text.getText());
                break;
            case Face:
                TIMFaceElem face = (TIMFaceElem) elem;
                byte[] ds = face.getData();
                if (ds != null) {
                    msg.append(new String(ds, Charset.forName("UTF-8")));
                }
                break;
            case ProfileTips:
                TIMProfileSystemElem tips = (TIMProfileSystemElem) elem;
                msg.append(tips.getNickName());
                switch (tips.getSubType()) {
                case TIM_PROFILE_SYSTEM_FRIEND_PROFILE_CHANGE:
                    msg.append(" ").append("TIM_PROFILE_SYSTEM_FRIEND_PROFILE_CHANGE");
                    break;
                default:
                    break;
                }
                break;
            case GroupTips:
                TIMGroupTipsElem gTips = (TIMGroupTipsElem) elem;
                TIMUserProfile opProfile = gTips.getOpUserInfo();
                // The operator id is only the fallback. When a profile is attached its nickname
                // wins, even if that nickname is empty.
                String name = gTips.getOpUser();
                if (opProfile != null) {
                    name = opProfile.getNickName();
                }
                switch (gTips.getTipsType()) {
                case Join:
                    msg.append(name).append("加入聊天室");
                    break;
                case Kick:
                    msg.append(name).append("被踢出聊天室");
                    break;
                case Quit:
                    msg.append(name).append("退出聊天室");
                    break;
                default:
                    break;
                }
                break;
            case GroupSystem:
                TIMGroupSystemElem gsElem = (TIMGroupSystemElem) elem;
                TIMUserProfile gOpProfile = gsElem.getOpUserInfo();
                String gName = gsElem.getOpUser();
                if (gOpProfile != null) {
                    gName = gOpProfile.getNickName();
                }
                switch (gsElem.getSubtype()) {
                case TIM_GROUP_SYSTEM_KICK_OFF_FROM_GROUP_TYPE:
                    msg.append(gName).append("被踢出聊天室");
                    break;
                // Accepted join requests and invitations both read as a join.
                case TIM_GROUP_SYSTEM_ADD_GROUP_ACCEPT_TYPE:
                case TIM_GROUP_SYSTEM_INVITED_TO_GROUP_TYPE:
                    msg.append(gName).append("加入聊天室");
                    break;
                case TIM_GROUP_SYSTEM_QUIT_GROUP_TYPE:
                    msg.append(gName).append("退出聊天室");
                    break;
                default:
                    break;
                }
            default:
                break;
            }
        }
        return msg.toString();
    }

    /**
     * System conversations show only the system text line; both bubbles stay hidden from
     * resetViews.
     */
    private void bindSystemItem(ChatViewHolder holder) {
        holder.systemText.setVisibility(View.VISIBLE);
        String msg = buildMessageText();
        holder.systemText.setText(msg);
    }

    /**
     * Sending shows the spinner, while success and failure both hide it; no separate failure
     * indicator is set here. Other statuses leave the bar as resetViews set it.
     */
    private void updateSendStatus(ChatViewHolder holder) {
        if (message.isSelf()) {
            TIMMessageStatus state = message.status();
            switch (state) {
            case Sending:
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
            case SendSucc:
                holder.progressBar.setVisibility(View.GONE);
                break;
            case SendFail:
                holder.progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Hides the system text, both bubbles and the progress bar, so each binder only turns on what
     * it needs. The loadMore marker is the one view set both ways, from showMarker.
     */
    private void resetViews(ChatViewHolder holder) {
        holder.systemText.setVisibility(View.GONE);
        holder.leftLayout.setVisibility(View.GONE);
        holder.rightLayout.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);

        if (this.showMarker) {
            holder.loadMore.setVisibility(View.VISIBLE);
        } else {
            holder.loadMore.setVisibility(View.GONE);
        }
    }
}
