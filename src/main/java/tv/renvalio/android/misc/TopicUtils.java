/*
 * Stores and reads a per-user "voted" flag in the local cache, keyed by "Topic.Voted:" plus a
 * topic id or URL plus the logged-in user id. The setters save Boolean flags, which the getters
 * read back with Boolean.parseBoolean. Nothing is stored or read when no user is logged in or the
 * user id is empty.
 */
package tv.renvalio.android.misc;

import android.text.TextUtils;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Topic;

public class TopicUtils {
    /**
     * Returns true only for a logged-in user and a non-null topic. The flag that
     * setCurrentUserVoted saved (the user's latest vote or unvote, on any screen) comes first; a
     * topic without one counts as voted when it carries a vote.
     */
    public static boolean isCurrentUserVoted(Topic topic) {
        boolean res = false;

        if (AccountManager.getInstance().isLogin() && null != topic) {
            final String userId = AccountManager.getInstance().getUserId();
            // With an empty user id the cache is skipped, and the answer comes only from the
            // topic's own vote.
            CachedData data = TextUtils.isEmpty(userId) ? null
                    : CachedData.readFromDatabase("Topic.Voted:" + topic.get_id() + ":" + userId);
            if (null == data) {
                res = null != topic.getTopicVote();
            } else {
                // A saved Boolean prints as "true" or "false"; any other stored value parses to
                // false.
                res =  Boolean.parseBoolean(data.getData().toString());
            }
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Unlike the Topic overload, this one has no fallback: without a cached true flag the answer
     * is false.
     */
    public static boolean isCurrentUserVoted(String tiebaUrl) {
        boolean res = false;

        if (AccountManager.getInstance().isLogin()) {
            final String userId = AccountManager.getInstance().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                CachedData data = CachedData.readFromDatabase("Topic.Voted:" + tiebaUrl + ":" + userId);
                if (null != data && Boolean.parseBoolean(data.getData().toString())) {
                    res = true;
                }
            }
        }

        return res;
    }

    public static void setCurrentUserVoted(Topic topic, boolean val) {
        if (null == topic) {
            return;
        }

        if (AccountManager.getInstance().isLogin()) {
            final String userId = AccountManager.getInstance().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                CachedData data = new CachedData();
                data.setData(val);
                data.setUpdatedAt(System.currentTimeMillis());
                // Saving under the same key replaces the earlier flag, so the latest call wins.
                data.save(DataMgr.getInstance(), "Topic.Voted:" + topic.get_id() + ":" + userId);
            }
        }
    }

    public static void setCurrentUserVoted(String tiebaUrl, boolean val) {
        if (AccountManager.getInstance().isLogin()) {
            final String userId = AccountManager.getInstance().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                CachedData data = new CachedData();
                data.setData(val);
                data.setUpdatedAt(System.currentTimeMillis());
                // A URL that equals some topic id maps to the same key as that topic.
                data.save(DataMgr.getInstance(), "Topic.Voted:" + tiebaUrl + ":" + userId);
            }
        }
    }
}
