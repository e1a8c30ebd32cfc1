/*
 * Series subtype that adds two optional parts, a SeriesSellingPoint feature and a
 * SeriesEpisodeTopic that ties the series to a topic and episode number; everything else comes
 * from Series.
 */
package tv.renvalio.android.data;

/**
 * 推荐作品
 *
 */
public class SellingPointSeries extends Series {
    private static final long serialVersionUID = 1L;

    private SeriesSellingPoint feature;
    private SeriesEpisodeTopic seriesEpisodeTopic;

    public SeriesSellingPoint getFeature() {
        return feature;
    }

    public SeriesEpisodeTopic getSeriesEpisodeTopic() {
        return seriesEpisodeTopic;
    }

    public void setFeature(SeriesSellingPoint feature) {
        this.feature = feature;
    }

    public void setSeriesEpisodeTopic(SeriesEpisodeTopic seriesEpisodeTopic) {
        this.seriesEpisodeTopic = seriesEpisodeTopic;
    }

}
