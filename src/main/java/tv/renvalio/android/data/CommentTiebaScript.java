/*
 * Serializable wrapper holding one string, addComment, with a no-argument constructor plus one
 * getter and one setter.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class CommentTiebaScript implements Serializable {
    private static final long serialVersionUID = 1L;

    private String addComment;

    public CommentTiebaScript() {
    }

    public String getAddComment() {
        return addComment;
    }

    public void setAddComment(String addComment) {
        this.addComment = addComment;
    }

}
