package tv.renvalio.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * This device as the server registered it. Like the server's other objects, its id is "_id" in
 * JSON. The id goes into api URLs (see ApiUtils.getDeviceId).
 */
public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public Device() {
    }

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }
}
