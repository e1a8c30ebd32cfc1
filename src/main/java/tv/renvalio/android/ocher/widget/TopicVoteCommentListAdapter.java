/*
 * Binds topic comments into list rows that show the owner's avatar, nickname, text and vote count,
 * with a vote toggle and a tap-to-expand area for recent voters and replies. Comments enter
 * through setListData or addData, and both record ids so that setListData skips duplicates.
 * Voting, expanding and replying start requests through NetworkMgr. Vote counts change on the
 * Comment at once, while voter lists, reply lists and new replies arrive later in
 * onApiCallFinished, which finds the comment by id and refreshes the list. Expansion state is a
 * set of comment ids that every row's listeners share, so it survives view recycling.
 */
package tv.renvalio.android.ocher.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.CancelVoteCommentApi;
import tv.renvalio.android.api.NewCommentReplyApi;
import tv.renvalio.android.api.TopicCommentReplyListApi;
import tv.renvalio.android.api.TopicCommentVoteListApi;
import tv.renvalio.android.api.VoteCommentApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Comment;
import tv.renvalio.android.data.CommentReply;
import tv.renvalio.android.data.CommentVote;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.misc.StringUtils;
import tv.renvalio.android.ocher.LoginActivity;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.UserProfileActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class TopicVoteCommentListAdapter extends ImageAdapter implements IHHListAdapter<Comment> {
    /**
     * Shared avatar options: the default user image shows both while loading and when the URL is
     * empty, matching what getView sets before each load.
     */
    public static final DisplayImageOptions AVATER_DISPLAY_IMAGE_OPTIONS = ImageUtil.ROOT_OPTIONS
            .showImageForEmptyUri(R.drawable.user_default_image)
            .showStubImage(R.drawable.user_default_image)
            .displayer(new FadeInBitmapDisplayer(500))
            .displayer(new RoundedBitmapDisplayer(5))
            .build();

    private final BaseActivity activity;
    /**
     * Rows are read from this list by position. setListData and addData append to it, and
     * removeAll empties it.
     */
    private List<Comment> commentList;
    private VoteCommentApi voteCommentApi;
    private CancelVoteCommentApi cancelVoteCommentApi;
    /**
     * Passed as the category of every trackEvent call, so each screen using this adapter reports
     * under its own name.
     */
    private final String prefix;
    /**
     * Ids of the comments in commentList, kept beside it so setListData can drop comments it
     * already holds without scanning the list.
     */
    private Set<String> commentIds;
    /**
     * Ids of comments whose voter and reply sections are shown. Keying by id rather than by row
     * view keeps the state right when ListView reuses a view for another position.
     */
    private HashSet<String> expandedComments;
    /**
     * Fetched once here and used by the reply dialog to show and hide the soft keyboard.
     */
    private InputMethodManager imm;

    public TopicVoteCommentListAdapter(BaseActivity activity, String prefix) {
        super();
        this.activity = activity;
        this.commentList = new ArrayList<Comment>();
        this.prefix = prefix;
        this.commentIds = new HashSet<String>();
        this.expandedComments = new HashSet<String>();
        this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public int getCount() {
        return this.commentList.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.user_default_image;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Comment. Callers that need the data use
        // getListData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<Comment> getListData() {
        return commentList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A new row is inflated only when ListView has no view to reuse. Otherwise the holder
            // stored in the tag gives the child views without repeating findViewById.
            convertView = activity.getLayoutInflater().inflate(R.layout.topic_vote_comment_item, null);
            holder = new ViewHolder();
            holder.ownerAvaterImageView = (ImageView) convertView.findViewById(R.id.ownerAvaterImageView);
            holder.ownerNickName = (TextView) convertView.findViewById(R.id.OwnerNickName);
            holder.commentContent = (TextView) convertView.findViewById(R.id.CommentContent);
            holder.buttonVote = convertView.findViewById(R.id.ButtonVote);
            holder.commentVoteCount = (TextView) convertView.findViewById(R.id.CommentVoteCount);
            holder.voterName = (TextView) convertView.findViewById(R.id.VoterName);
            holder.divider = convertView.findViewById(R.id.Divider);
            holder.replyContent = (TextView) convertView.findViewById(R.id.ReplyContent);
            holder.replyTips = convertView.findViewById(R.id.ReplyTips);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every listener below is set again on each bind, so a reused view always acts on the
        // comment and position bound here, not on the one it showed before.
        final Comment comment = commentList.get(position);

        // Resetting to the default first keeps a reused row from briefly showing the previous
        // comment's avatar.
        holder.ownerAvaterImageView.setImageResource(R.drawable.user_default_image);

        String avatarUrl = null;
        if (comment.getOwner() != null && comment.getOwner().getAvatar() != null) {
            avatarUrl = comment.getOwner().getAvatar().getUrl();
        }

        // Cancels any load still pending for this ImageView from an earlier bind, so a slow
        // download for the old row cannot overwrite the new avatar.
        ImageLoader.getInstance().cancelDisplayTask(holder.ownerAvaterImageView);
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance().displayImage(avatarUrl, holder.ownerAvaterImageView, AVATER_DISPLAY_IMAGE_OPTIONS);
        }
        // Only user-owned comments open a profile. Other owner types clear the listener, because
        // the reused view may still carry one from a user comment.
        if (comment.getOwnerType() == Comment.OWNER_TYPE_USER) {
            holder.ownerAvaterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UserProfileActivity.class);
                    intent.putExtra("userId", comment.getOwnerId());
                    activity.startActivity(intent);
                }
            });
        } else {
            holder.ownerAvaterImageView.setOnClickListener(null);
        }

        String ownerNickName = "";
        if (comment.getOwner() != null && !TextUtils.isEmpty(comment.getOwner().getNick())) {
            ownerNickName = comment.getOwner().getNick();
        }
        holder.ownerNickName.setText(ownerNickName);

        String content = "";
        if (!TextUtils.isEmpty(comment.getContent())) {
            content = comment.getContent();
        }
        holder.commentContent.setText(content);

        //设置投票数
        if (comment.getVoteCount() > 0) {
            holder.commentVoteCount.setText(comment.getVoteCount() + "");
            holder.commentVoteCount.setVisibility(View.VISIBLE);
        } else {
            holder.commentVoteCount.setVisibility(View.GONE);
        }
        // The button's selected state mirrors comment.isVoted(), and the click handler reads that
        // state to choose between voting and cancelling.
        holder.buttonVote.setSelected(comment.isVoted());
        final View buttonVote = holder.buttonVote;
        final TextView commentVoteCount = holder.commentVoteCount;
        holder.buttonVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Optimistic update: the Comment and the button change as soon as the request
                // starts, without waiting for the response. Cancelling clamps at zero, so a count
                // of 0 stays 0 rather than becoming -1.
                if (AccountManager.getInstance().isLogin()) {
                    if (buttonVote.isSelected()) {
                        cancelVoteCommentApi = new CancelVoteCommentApi(comment.getTopicId(), comment.get_id());
                        NetworkMgr.getInstance().startSync(cancelVoteCommentApi);
                        comment.setVoteCount(Math.max(0, comment.getVoteCount() - 1));
                        comment.setVoted(false);
                        activity.trackEvent(prefix, "unvote." + position + ".click");
                    } else {
                        voteCommentApi = new VoteCommentApi(comment.getTopicId(), comment.get_id());
                        NetworkMgr.getInstance().startSync(voteCommentApi);
                        comment.setVoteCount(comment.getVoteCount() + 1);
                        comment.setVoted(true);
                        activity.trackEvent(prefix, "vote." + position + ".click");
                    }
                    // Flips the view itself so the change shows at once, and notifyDataSetChanged
                    // below rebinds from the updated Comment.
                    buttonVote.setSelected(!buttonVote.isSelected());
                    if (comment.getVoteCount() > 0) {
                        commentVoteCount.setText(comment.getVoteCount() + "");
                        commentVoteCount.setVisibility(View.VISIBLE);
                    } else {
                        commentVoteCount.setVisibility(View.GONE);
                    }
                    // Voting also expands the comment and fetches its voters and replies, but only
                    // the first time. An already expanded comment is not fetched again.
                    if (!expandedComments.contains(comment.get_id())) {
                        expandedComments.add(comment.get_id());
                        loadMoreInfo(comment);
                    }
                    notifyDataSetChanged();
                } else {
                    activity.trackEvent(prefix, "unlogin.vote." + position + ".click");
                    buildLoginDialog("投票", prefix);
                }
            }
        });

        // Tapping the row expands it once and loads the extra info. Later taps only send tracking
        // events.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expandedComments.contains(comment.get_id())) {
                    expandedComments.add(comment.get_id());
                    notifyDataSetChanged();
                    loadMoreInfo(comment);
                    activity.trackEvent(prefix, "comment_" + position + ".expand.click");
                }
                activity.trackEvent(prefix, comment.getContent() + ".click");
                activity.trackEvent(prefix, "comment_" + position + ".click");
            }
        });


        // Expanded rows get voter names, reply previews, a divider and the reply prompt. Collapsed
        // rows hide all four, which also clears what a reused view showed before.
        if (expandedComments.contains(comment.get_id())) {
            //评论分隔符是否显示标识
            boolean hasCommentVotes, hasCommentReplies;

            List<String> sl = new ArrayList<String>();
            if (comment.getCommentVotes() != null && comment.getCommentVotes().size() > 0) {
                // Takes at most the first three votes. The current user's own vote is skipped
                // while the comment is not voted, so a vote just cancelled stops showing before
                // the list is reloaded. Example: votes [A, me, B] with isVoted false gives A and
                // B.
                for (int i = 0; i < 3; i++) {
                    if (i >= comment.getCommentVotes().size()) {
                        break;
                    }
                    CommentVote cv = comment.getCommentVotes().get(i);
                    if (cv.getOwner() != null && !TextUtils.isEmpty(cv.getOwner().getNick())) {
                        if (comment.isVoted() || AccountManager.getInstance().getUser() == null || !cv.getOwner().getId().equals(AccountManager.getInstance().getUser().getId())) {
                            sl.add(cv.getOwner().getNick());
                        }
                    }
                }
            }
            // If no names were collected but the user has just voted, the user's own nick is
            // shown, because a freshly started vote is not yet in the fetched vote list.
            if (sl.size() == 0 && comment.isVoted() && AccountManager.getInstance().getUser() != null && !TextUtils.isEmpty(AccountManager.getInstance().getUser().getNick())) {
                sl.add(AccountManager.getInstance().getUser().getNick());
            }
            if (sl.size() > 0) {
                hasCommentVotes = true;
            } else {
                hasCommentVotes = false;
            }
            if (hasCommentVotes) {
                holder.voterName.setText(StringUtils.implode(sl, "、") + "赞过");
                holder.voterName.setVisibility(View.VISIBLE);
            } else {
                holder.voterName.setVisibility(View.GONE);
            }

            hasCommentReplies = false;
            if (comment.getCommentReplies() != null && comment.getCommentReplies().size() > 0) {
                sl = new ArrayList<String>();
                // Shows at most the first two replies as "nick：content", one per line. Replies
                // missing a nick or content are left out.
                for (int i = 0; i < 2; i++) {
                    if (i >= comment.getCommentReplies().size()) {
                        break;
                    }
                    CommentReply cr = comment.getCommentReplies().get(i);
                    if (cr.getOwner() != null && !TextUtils.isEmpty(cr.getOwner().getNick()) && !TextUtils.isEmpty(cr.getContent())) {
                        sl.add(cr.getOwner().getNick() + "：" + cr.getContent());
                    }
                }
                if (sl.size() > 0) {
                    hasCommentReplies = true;
                } else {
                    hasCommentReplies = false;
                }
                if (hasCommentReplies) {
                    holder.replyContent.setText(StringUtils.implode(sl, "\n"));
                    holder.replyContent.setVisibility(View.VISIBLE);
                } else {
                    holder.replyContent.setVisibility(View.GONE);
                }
            } else {
                holder.replyContent.setVisibility(View.GONE);
            }
            // The divider separates the voter line from the replies, so it shows only when both
            // are visible.
            if (hasCommentVotes && hasCommentReplies) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
            holder.replyTips.setVisibility(View.VISIBLE);

        } else {
            holder.voterName.setVisibility(View.GONE);
            holder.replyContent.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.replyTips.setVisibility(View.GONE);
        }

        // Reply opens a dialog with a text field and posts the text as a new reply. The reply
        // shows up only when onApiCallFinished receives the NewCommentReplyApi response.
        holder.replyTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager.getInstance().isLogin()) {
                    activity.trackEvent(prefix, "replyComment." + position + ".click");

                    View replyContainer = activity.getLayoutInflater().inflate(R.layout.comment_reply, null);

                    final EditText replyEditText = (EditText) replyContainer.findViewById(R.id.ReplyEditText);
                    new AlertDialog
                            .Builder(activity)
                            .setView(replyContainer)
                            .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The keyboard closes with the dialog window; each button
                                    // also hides it explicitly.
                                    imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
                                    String content = replyEditText.getText().toString();
                                    // Empty text sends no request and only shows a toast.
                                    if (TextUtils.isEmpty(content)) {
                                        activity.trackEvent(prefix, "postReplyComment.nocontent." + position + ".click");
                                        Toast.makeText(activity.getApplicationContext(), "没有输入任何内容...", Toast.LENGTH_SHORT).show();
                                    } else {
                                        activity.trackEvent(prefix, "postReplyComment.hascontent." + position + ".click");
                                        NewCommentReplyApi api = new NewCommentReplyApi(comment.getTopicId(), comment.get_id());
                                        api.setContent(content);
                                        NetworkMgr.getInstance().startSync(api);
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.trackEvent(prefix, "cancelReplyComment." + position + ".click");
                                    imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
                                }
                            })
                            .show()
                            .getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    replyEditText.requestFocus();
                    // The keyboard is tied to the dialog window and closes with it; the dialog
                    // buttons also hide it explicitly.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    activity.trackEvent(prefix, "unlogin.replyComment." + position + ".click");
                    buildLoginDialog("回复", prefix);
                }
            }
        });

        return convertView;
    }

    /**
     * Requests up to four voters and four replies for one comment. getView shows at most three and
     * two of them, and the results are applied in onApiCallFinished.
     */
    private void loadMoreInfo(Comment comment) {
        TopicCommentVoteListApi voteListApi = new TopicCommentVoteListApi(comment.getTopicId(), comment.get_id());
        voteListApi.setLimit(4);
        NetworkMgr.getInstance().startSync(voteListApi);

        TopicCommentReplyListApi replyListApi = new TopicCommentReplyListApi(comment.getTopicId(), comment.get_id());
        replyListApi.setLimit(4);
        NetworkMgr.getInstance().startSync(replyListApi);
    }

    /**
     * Routes each finished request by its api type. For voter and reply lists, the target comment
     * is taken from the first element's comment id. An empty array therefore matches no comment,
     * and that comment keeps its earlier list. A matching comment's list is replaced wholesale,
     * then the scan stops.
     */
    public void onApiCallFinished(ApiCallResponse<?> res) {
        if (res.getApi() instanceof TopicCommentVoteListApi) {
            if (res.isSucceeded() && res.getData() != null) {
                CommentVote[] cvs = (CommentVote[]) res.getData();
                if (cvs.length > 0 && commentList != null && commentList.size() > 0) {
                    String commentId = cvs[0].getCommentId();
                    for (int i = 0; i < commentList.size(); i++) {
                        Comment comment = commentList.get(i);
                        if (comment != null && comment.get_id().equals(commentId)) {
                            comment.setCommentVotes(new ArrayList<CommentVote>());
                            for (CommentVote cv : cvs) {
                                comment.getCommentVotes().add(cv);
                            }
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        } else if (res.getApi() instanceof TopicCommentReplyListApi) {
            if (res.isSucceeded() && res.getData() != null) {
                CommentReply[] crs = (CommentReply[]) res.getData();
                if (crs.length > 0 && commentList != null && commentList.size() > 0) {
                    String commentId = crs[0].getCommentId();
                    for (int i = 0; i < commentList.size(); i++) {
                        Comment comment = commentList.get(i);
                        if (comment != null && comment.get_id().equals(commentId)) {
                            comment.setCommentReplies(new ArrayList<CommentReply>());
                            for (CommentReply cr : crs) {
                                comment.getCommentReplies().add(cr);
                            }
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        } else if (res.getApi() instanceof NewCommentReplyApi) {
            // A new reply goes to index 0 so it falls within the first two replies that getView
            // shows. A failed call, or a success with null data, shows the retry toast instead.
            if (res.isSucceeded() && res.getData() != null) {
                CommentReply commentReply = (CommentReply) res.getData();
                for (int j = 0; j < commentList.size(); j++) {
                    Comment comment = commentList.get(j);
                    if (comment != null && commentReply.getCommentId().equals(comment.get_id())) {
                        if (comment.getCommentReplies() == null) {
                            comment.setCommentReplies(new ArrayList<CommentReply>());
                        }
                        comment.getCommentReplies().add(0, commentReply);
                        notifyDataSetChanged();
                        return;
                    }
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), "发布失败，重试一下吧", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the ids along with the list so the same comments can be added again later.
     * expandedComments is kept, so a re-added comment comes back expanded.
     */
    public void removeAll() {
        this.commentList.clear();
        this.commentIds.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public boolean setListData(List<Comment> data) {
        if (this.commentList == null) {
            this.commentList = new ArrayList<Comment>();
        }
        for (Comment comment : data) {
            if (!commentIds.contains(comment.get_id())) {
                commentIds.add(comment.get_id());
                commentList.add(comment);
            }
        }

        notifyDataSetChanged();
        return false;
    }

    /**
     * Adds without a duplicate check, but records the id so that a later setListData containing
     * this comment skips it.
     */
    public void addData(Comment comment) {
        if (this.commentList == null) {
            this.commentList = new ArrayList<Comment>();
        }
        commentIds.add(comment.get_id());
        this.commentList.add(comment);
        this.notifyDataSetChanged();
    }

    /**
     * Builds the prompt text from the action word. The "登录" button opens LoginActivity with
     * request code 103, so the result comes back to the host activity's onActivityResult under
     * that code.
     */
    protected void buildLoginDialog(String action, String gaAction) {
        new AlertDialog.Builder(activity)
                .setMessage("您还没有登录，登录后即可" + action + "啦！快去登录吧！")
                .setNegativeButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivityForResult(intent, 103);
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Holds one row's child views, stored in the row's tag so reused rows skip the lookups.
     */
    private class ViewHolder {
        public boolean expanded = false;
        public ImageView ownerAvaterImageView;
        public TextView ownerNickName;
        public TextView commentContent;
        public View buttonVote;
        public TextView commentVoteCount;

        public TextView voterName;
        public View divider;
        public TextView replyContent;
        public View replyTips;
    }
}
