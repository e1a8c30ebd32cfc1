package tv.renvalio.android.data.deserializer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper shared by the app. The beans hold only the fields the app uses, so properties
 * they lack are skipped.
 */
public class DeserializerUtils {

    public static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DeserializerUtils() {
    }
}
