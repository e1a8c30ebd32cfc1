package tv.renvalio.android.data;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of the server objects that carry their own id. The id is the server's "_id" (for a vote,
 * the vote's own id). Subclasses say how they are written to a table row; those that are never
 * stored in a table return null.
 */
public abstract class Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _id;

    public Entity() {
    }

    @JsonProperty("_id")
    public String getId() {
        return _id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this._id = id;
    }

    /**
     * All columns, for an insert.
     */
    public abstract ContentValues toContentValues();

    /**
     * The columns an update may change.
     */
    public abstract ContentValues toUpdateContentValues();
}
