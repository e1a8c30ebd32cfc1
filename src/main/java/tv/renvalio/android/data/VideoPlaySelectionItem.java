package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * An entry of the play selection list. icon names a raw resource.
 */
public class VideoPlaySelectionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String icon;
    private String name;

    public VideoPlaySelectionItem() {
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }
}
