package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A user ranked as expert of a series, with the score gained on it.
 */
public class SeriesExpert implements Serializable {
    private static final long serialVersionUID = 1L;

    private int score;
    private User user;

    public SeriesExpert() {
    }

    public int getScore() {
        return score;
    }

    public User getUser() {
        return user;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
