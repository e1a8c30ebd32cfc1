/*
 * Derives display and reporting values from Series data. It produces a category code from type-4
 * tags, groups and sorts variety videos by source, builds update hint strings for TV plays and
 * variety shows, and collects tag names for meta rows. Tags are selected by their numeric type,
 * either through getTagsOfType or through getT. The hint strings are assembled in Chinese for
 * direct display.
 */
package tv.renvalio.android.misc;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.VarietyVideoSet;
import tv.renvalio.android.data.Video;

public class SeriesUtils {
    /**
     * Maps category tag names to lowercase codes. A tag name must equal a key exactly for it to
     * produce a code.
     */
    private static final HashMap<String, String> cateMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("电视剧", "tvplay");
            put("电影", "movie");
            put("综艺", "variety");
            put("动漫", "anime");
            put("纪录片", "documentary");
        }
    };

    
    /**
     * Joins the codes of all type-4 tags with "_"; for example, TV series and anime tags give
     * "tvplay_anime". Returns "" for a null series or when there are no such tags. A name missing
     * from cateMap is skipped.
     */
    public static String getCategory(Series series) {
        StringBuilder sb = new StringBuilder();
        List<Tag> cates = series == null ? null : series.getTagsOfType(4);
        String cate = "";
        if (series == null || cates == null || cates.size() == 0) {
            return cate;
        } else {
            for (int i = 0; i < cates.size(); i++) {
                String name = cateMap.get(cates.get(i).getName());
                if (name == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("_");
                }
                sb.append(name);
            }
            cate = sb.toString();
        }
        return cate;
    }


    /**
     * Groups videos by source, skipping any video whose source is null or empty. A group is sorted
     * newest first by publishedTime only if every video in it has a non-null, non-zero time. A
     * single missing or zero time switches that whole group to sorting by number, highest first.
     * For example, times 100, 300, 200 sort to 300, 200, 100, while times 100 and 0 make the group
     * sort by number instead.
     */
    public static Map<String, VarietyVideoSet> sortVarietyVideos(List<Video> videos) {
        // This is a HashMap, so iterating over the sources gives no defined order.
        Map<String, VarietyVideoSet> result = new HashMap<String, VarietyVideoSet>();
        if (videos == null || videos.size() == 0) {
            return result;
        }

        for (Video video : videos) {
            String source = video.getSource();
            if (TextUtils.isEmpty(source)) {
                continue;
            }
            if (!result.containsKey(source)) {
                result.put(source, new VarietyVideoSet());
            }
            result.get(source).getVideos().add(video);

            // This only ever clears the flag; once it is false for a source, later videos in that
            // source do not restore it.
            if (video.getPublishedTime() == null || video.getPublishedTime() == 0) {
                result.get(source).setShowWithTime(false);
            }
        }

        for (String source : result.keySet()) {
            if (result.get(source).isShowWithTime()) {
                Collections.sort(result.get(source).getVideos(), new Comparator<Video>() {

                    @Override
                    public int compare(Video left, Video right) {
                        long lpub = left.getPublishedTime();
                        long rpub = right.getPublishedTime();
                        // Compares the values directly instead of subtracting them, which avoids
                        // long overflow. Returning -1 when the left value is larger puts the
                        // larger value first.
                        return lpub == rpub ? 0 : (lpub < rpub ? 1 : -1);
                    }
                });
            } else {
                Collections.sort(result.get(source).getVideos(), new Comparator<Video>() {

                    @Override
                    public int compare(Video left, Video right) {
                        int ln = left.getNumber();
                        int rn = right.getNumber();
                        return ln == rn ? 0 : (ln < rn ? 1 : -1);
                    }
                });
            }
        }
        return result;
    }

    /**
     * series must not be null, since it is dereferenced at once. An ended series gives one
     * completion sentence, including the total when it is known. Otherwise a part for the latest
     * episode number and a part for the total count are joined with "/": latest 12 of 40 gives
     * 更新至第12集/共40集. With neither part, the method returns null.
     */
    public static String getTVPlayUpdatingHints(Series series) {
        if (series.isUpdatingEnded()) {
            if (series.getTotalEpisodeCount() != null) {
                return "本剧共" + series.getTotalEpisodeCount() + "集，已完结。";
            } else{
                return "已完结";
            }
        }

        List<String> hintParts = new ArrayList<String>();
        Video latestVideo = series.getLatestVideo(); 
        if (latestVideo != null) {
            hintParts.add("更新至第" + series.getLatestVideo().getNumber() + "集");
        }
        if (series.getTotalEpisodeCount() != null) {
            hintParts.add("共" + series.getTotalEpisodeCount() + "集");
        }

        if (hintParts.size() > 0) {
            return StringUtils.implode(hintParts, "/");
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no latest video. A non-null, non-zero published time is shown as
     * month-day; otherwise the episode number is used, so number 8 gives 更新至第8期.
     */
    public static String getVarietyUpdatingHints(Series series) {
        Video latestVideo = series.getLatestVideo(); 
        if (latestVideo != null) {
            if (latestVideo.getPublishedTime() != null && latestVideo.getPublishedTime() != 0) {
                // The published time is treated as seconds, and multiplying by 1000L converts it
                // to the milliseconds that Date expects.
                Date d = new Date(latestVideo.getPublishedTime() * 1000L);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd", new Locale("CN"));
                return "更新至第" + simpleDateFormat.format(d) + "期";
            } else {
                return "更新至第" + latestVideo.getNumber() + "期";
            }

        } else {
            return null;
        }

    }

    /**
     * Sorts the list returned by getTags in place, then keeps the names of type 10, 8 and 11 tags.
     * The comparator ranks type 10 first, then type 8, then all other types. Collections.sort is
     * stable, so tags of equal rank keep their earlier order. For example, types 11, 8, 10 yield
     * names in the order 10, 8, 11.
     */
    public static List<String> getSeriesBasicMetas(Series series) {
        List<String> metas = new ArrayList<String>();

        List<Tag> tagList = series.getTags();
        Collections.sort(tagList, new Comparator<Tag>() {
            @Override
            public int compare(Tag tag1, Tag tag2) {
                if (tag1.getT() == 10 && tag2.getT() != 10) {
                    return -1;
                }else if(tag2.getT() == 10 && tag1.getT() != 10){
                    return 1;
                }else if(tag1.getT() == 8 && tag2.getT() != 8){
                    return -1;
                }else if(tag2.getT() == 8 && tag1.getT() != 8){
                    return 1;
                }
                return 0;
            }
        });

        for (Tag tag : tagList) {
            if(tag.getT() == 10 || tag.getT() == 8 || tag.getT() == 11){
               metas.add(tag.getName()); 
            }
        }
        return metas;
    }

    /**
     * Adds only the first type-7 name, then every type-3 name, then every type-6 name, keeping
     * that order in the result.
     */
    public static List<String> getSeriesStaffMetas(Series series) {
        List<String> metas = new ArrayList<String>();

        // 填充导演
        List<Tag> directorList = series.getTagsOfType(7);
        if (directorList != null && directorList.size() > 0) {
            metas.add(directorList.get(0).getName());
        }

        // 填充演员
        List<Tag> actorList = series.getTagsOfType(3);
        if (actorList != null && actorList.size() > 0) {
            for (Tag tag : actorList) {
                metas.add(tag.getName());
            }
        }

        // 填充主持人
        List<Tag> compereList = series.getTagsOfType(6);
        if (compereList != null && compereList.size() > 0) {
            for (Tag tag : compereList) {
                metas.add(tag.getName());
            }
        }

        return metas;
    }
}
