/*
 * Handles broadcasts from the push SDK, using the integer "action" extra to choose a branch. In
 * the payload branch the bytes are parsed as a PushMessage JSON. Type 0 records the message in two
 * DataMgr settings, a set of updated series and a running count. Type 1 builds a notification that
 * opens the message URL or the splash screen, loads an optional image through Universal Image
 * Loader, posts the notification from the load callbacks or at once, and reports delivery through
 * TrackNotificationApi. In the client-id branch the new id is compared with the stored one; a
 * changed id is saved and the device record is updated on a background task.
 */
package tv.renvalio.android.ocher.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import tv.renvalio.android.api.ApiUtils;
import tv.renvalio.android.api.TrackNotificationApi;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.PushMessage;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.OcherApplication;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.SchemeActivity;
import tv.renvalio.android.ocher.SplashActivity;

/**
 * The class declares no fields. Its state lives in the DataMgr and ImageLoader singletons and in
 * whatever the anonymous listeners capture from the message being handled.
 */
public class GetuiNotificationReceiver extends BroadcastReceiver {

    /**
     * 此类继承抽象类BroadcastReceiver，接收广播。
     *
     * 此类用于接收个推服务和SDK为开发者返回的数据。 个推服务和SDK为开发者返回的数据以事件形式封装在bundle里面。
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Only the two action values below are handled, and any other value falls to the default,
        // which does nothing.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    try {
                        // Any JSON or I/O error ends up in the catches at the bottom. The message
                        // is then dropped with only a log line, and no delivery tracking is sent.
                        final PushMessage pushMessage = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(payload, PushMessage.class);

                        // There is no default case, so any type other than 0 and 1 is parsed and
                        // then ignored, and it is not tracked.
                        switch (pushMessage.getType()) {
                            case 0:
                            {
                                try {
                                    Setting setting = DataMgr.getInstance().getSetting("Notification.UpdatedSeriesList");
                                    Set<String> updatedSeriesList = null;
                                    // A missing setting or a stored value that is not a Set starts
                                    // a new empty set. The cast to Set<String> is unchecked, so
                                    // the element type is taken on trust.
                                    if (setting != null && setting.getValue() instanceof Set) {
                                        updatedSeriesList = (Set<String>)setting.getValue();
                                    } else {
                                        updatedSeriesList = new HashSet<>();
                                    }
                                    // The message text is the set element. A series that is
                                    // already present is not added twice, but the count below
                                    // still goes up, so two pushes for the same series give set
                                    // size 1 and count 2.
                                    updatedSeriesList.add(pushMessage.getMessage());
                                    setting = new Setting("Notification.UpdatedSeriesList", updatedSeriesList);
                                    DataMgr.getInstance().updateSetting(setting);

                                    setting = DataMgr.getInstance().getSetting("Notification.UpdatedSeriesCount");
                                    Integer count = 0;
                                    // A missing or non-Integer count starts at 0, so the first
                                    // message stores 1.
                                    if (setting != null && setting.getValue() instanceof Integer) {
                                        count = (Integer)setting.getValue();
                                    }
                                    count += 1;
                                    setting = new Setting("Notification.UpdatedSeriesCount", count);
                                    DataMgr.getInstance().updateSetting(setting);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }

                            case 1:
                            {
                                // Every Android object in this branch comes from the application
                                // instance rather than from the receiver's context argument.
                                NotificationManager mNotificationManager = (NotificationManager) OcherApplication.getInstance().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

                                // Both views are final so the anonymous listeners can capture
                                // them. The big-picture layout is used only for style 1 after a
                                // successful image load; every other path uses the normal layout.
                                final RemoteViews mRemoteViews = new RemoteViews(OcherApplication.getInstance().getPackageName(), R.layout.notification_normal);
                                final RemoteViews mBigPicRemoteViews = new RemoteViews(OcherApplication.getInstance().getPackageName(), R.layout.notification_big_pic);
                                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(OcherApplication.getInstance());
                                // The title and text set here are the builder's standard fields.
                                // The custom views below fill their own Title and Message views
                                // separately.
                                mBuilder.setContentTitle(pushMessage.getTitle())
                                        .setContentText(pushMessage.getMessage())
                                        .setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                                PendingIntent contentIntent;
                                // Each message with a URL gets its own request code, so its
                                // PendingIntent keeps its own extras, such as notificationGroup.
                                // Without a URL, tapping opens the splash screen.
                                if (!TextUtils.isEmpty(pushMessage.getUrl())) {
                                    Intent contentIntentTmp = new Intent(OcherApplication.getInstance().getApplicationContext(), SchemeActivity.class);
                                    contentIntentTmp.setData(Uri.parse(pushMessage.getUrl()));
                                    contentIntentTmp.putExtra("fromNotification", true);
                                    contentIntentTmp.putExtra("notificationGroup", pushMessage.getGroup());
                                    // The current time is cast to int to give the request code,
                                    // which keeps only the low 32 bits but still differs between
                                    // messages received in different milliseconds.
                                    contentIntent = PendingIntent.getActivity(OcherApplication.getInstance().getApplicationContext(), (int) System.currentTimeMillis(), contentIntentTmp, PendingIntent.FLAG_UPDATE_CURRENT);
                                } else {
                                    Intent contentIntentTmp = new Intent(OcherApplication.getInstance().getApplicationContext(), SplashActivity.class);
                                    // Request code 0 with flags 0 means every notification without
                                    // a URL resolves to the same PendingIntent. That intent
                                    // carries no extras, so the splash screen cannot tell which
                                    // message was tapped.
                                    contentIntent = PendingIntent.getActivity(OcherApplication.getInstance().getApplicationContext(), 0, contentIntentTmp, 0);
                                }
                                mBuilder.setContentIntent(contentIntent);

                                // Images are cached in an "image/" folder inside the app's own
                                // cache directory.
                                File cacheDir = StorageUtils.getOwnCacheDirectory(OcherApplication.getInstance(), "image/"); // Dir to store cache
                                ImageLoader imageLoader = ImageLoader.getInstance();
                                DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                                        .cacheInMemory(true)
                                        .cacheOnDisc(true)
                                        .build();
                                int maxheight = 800;
                                int maxwidth = 480;
                                // Decoded images are kept at no more than 480x800 in memory and on
                                // disk, and disk copies are stored as PNG at quality 75. Loading
                                // uses two low-priority threads with a 2 MB memory cache and at
                                // most 2048 disk files. The configuration is built and passed to
                                // init for every type 1 message.
                                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(OcherApplication.getInstance())
                                        .memoryCacheExtraOptions(maxwidth, maxheight)
                                        .discCacheExtraOptions(maxwidth, maxheight, Bitmap.CompressFormat.PNG, 75, null)
                                        .threadPoolSize(2)
                                        .threadPriority(Thread.MIN_PRIORITY)
                                        .denyCacheImageMultipleSizesInMemory()
                                        .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
                                        .discCache(new FileCountLimitedDiscCache(cacheDir, 2048))
                                        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                                        .imageDownloader(new BaseImageDownloader(OcherApplication.getInstance(), 10000, 30000)) // connectTimeout (10 s), readTimeout (30 s)
                                        .tasksProcessingOrder(QueueProcessingType.FIFO)
                                        .defaultDisplayImageOptions(defaultOptions)
                                        .build();
                                imageLoader.init(config);

                                // Style 1 shows the bitmap alone in the big-picture layout. Any
                                // other style puts the bitmap into the normal layout together with
                                // the title and message.
                                if (pushMessage.getStyle() == 1) {
                                    if (!TextUtils.isEmpty(pushMessage.getImageUrl())) {
                                        // loadImage is asynchronous, so the notification is posted
                                        // from a callback after onReceive has returned, and the
                                        // delivery tracking below is sent before the notification
                                        // appears.
                                        imageLoader.loadImage(pushMessage.getImageUrl(), new ImageLoadingListener(){
                                            // loadImage's own ImageView, which UIL 1.8.6 holds only
                                            // weakly: kept here, or a GC during the load cancels it.
                                            private View target;

                                            @Override
                                            public void onLoadingStarted(String s, View view) {
                                                target = view;
                                            }

                                            @Override
                                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                                // On a failed load this falls back to the normal
                                                // layout: the image view is hidden, the icon is
                                                // shown, and an empty title or message hides its
                                                // view instead of leaving a blank line.
                                                mRemoteViews.setViewVisibility(R.id.Image, View.GONE);
                                                mRemoteViews.setViewVisibility(R.id.Icon, View.VISIBLE);
                                                if (TextUtils.isEmpty(pushMessage.getTitle())) {
                                                    mRemoteViews.setViewVisibility(R.id.Title, View.GONE);
                                                } else {
                                                    mRemoteViews.setTextViewText(R.id.Title, pushMessage.getTitle());
                                                }
                                                if (TextUtils.isEmpty(pushMessage.getMessage())) {
                                                    mRemoteViews.setViewVisibility(R.id.Message, View.GONE);
                                                } else {
                                                    mRemoteViews.setTextViewText(R.id.Message, pushMessage.getMessage());
                                                }

                                                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                                                mBuilder.setContent(mRemoteViews);

                                                Notification n = mBuilder.build();
                                                // The custom view is set both through setContent and
                                                // directly on the built Notification's contentView.
                                                n.contentView = mRemoteViews;
                                                // Using the time as the ID gives each message its
                                                // own notification rather than replacing the
                                                // previous one; two messages posted in the same
                                                // millisecond would share an ID.
                                                mNotificationManager.notify((int) System.currentTimeMillis(), n);
                                            }

                                            @Override
                                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                                // Only the image is filled in the big-picture
                                                // layout. Title and message are not set on its views
                                                // here.
                                                mBigPicRemoteViews.setImageViewBitmap(R.id.Image, bitmap);

                                                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                                                mBuilder.setContent(mBigPicRemoteViews);

                                                Notification n = mBuilder.build();
                                                n.contentView = mBigPicRemoteViews;
                                                mNotificationManager.notify((int) System.currentTimeMillis(), n);
                                            }

                                            // A cancelled load posts nothing, so the message
                                            // produces no notification at all.
                                            @Override
                                            public void onLoadingCancelled(String s, View view) {

                                            }
                                        });
                                    } else {
                                        // Without an image URL the normal layout is posted at
                                        // once, with the same icon and text handling as the
                                        // failed-load path.
                                        mRemoteViews.setViewVisibility(R.id.Image, View.GONE);
                                        mRemoteViews.setViewVisibility(R.id.Icon, View.VISIBLE);
                                        if (TextUtils.isEmpty(pushMessage.getTitle())) {
                                            mRemoteViews.setViewVisibility(R.id.Title, View.GONE);
                                        } else {
                                            mRemoteViews.setTextViewText(R.id.Title, pushMessage.getTitle());
                                        }
                                        if (TextUtils.isEmpty(pushMessage.getMessage())) {
                                            mRemoteViews.setViewVisibility(R.id.Message, View.GONE);
                                        } else {
                                            mRemoteViews.setTextViewText(R.id.Message, pushMessage.getMessage());
                                        }

                                        mBuilder.setSmallIcon(R.drawable.ic_launcher);
                                        mBuilder.setContent(mRemoteViews);

                                        Notification n = mBuilder.build();
                                        n.contentView = mRemoteViews;
                                        mNotificationManager.notify((int) System.currentTimeMillis(), n);
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(pushMessage.getImageUrl())) {
                                        imageLoader.loadImage(pushMessage.getImageUrl(), new ImageLoadingListener(){
                                            // loadImage's own ImageView, which UIL 1.8.6 holds only
                                            // weakly: kept here, or a GC during the load cancels it.
                                            private View target;

                                            @Override
                                            public void onLoadingStarted(String s, View view) {
                                                target = view;
                                            }

                                            @Override
                                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                                mRemoteViews.setViewVisibility(R.id.Image, View.GONE);
                                                mRemoteViews.setViewVisibility(R.id.Icon, View.VISIBLE);

                                                if (TextUtils.isEmpty(pushMessage.getTitle())) {
                                                    mRemoteViews.setViewVisibility(R.id.Title, View.GONE);
                                                } else {
                                                    mRemoteViews.setTextViewText(R.id.Title, pushMessage.getTitle());
                                                }
                                                if (TextUtils.isEmpty(pushMessage.getMessage())) {
                                                    mRemoteViews.setViewVisibility(R.id.Message, View.GONE);
                                                } else {
                                                    mRemoteViews.setTextViewText(R.id.Message, pushMessage.getMessage());
                                                }

                                                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                                                mBuilder.setContent(mRemoteViews);

                                                Notification n = mBuilder.build();
                                                n.contentView = mRemoteViews;
                                                mNotificationManager.notify((int) System.currentTimeMillis(), n);
                                            }

                                            @Override
                                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                                // Here the bitmap goes into the normal layout. The
                                                // Image and Icon views keep the visibility the
                                                // layout gives them, because only the failure paths
                                                // change it.
                                                mRemoteViews.setImageViewBitmap(R.id.Image, bitmap);

                                                if (TextUtils.isEmpty(pushMessage.getTitle())) {
                                                    mRemoteViews.setViewVisibility(R.id.Title, View.GONE);
                                                } else {
                                                    mRemoteViews.setTextViewText(R.id.Title, pushMessage.getTitle());
                                                }
                                                if (TextUtils.isEmpty(pushMessage.getMessage())) {
                                                    mRemoteViews.setViewVisibility(R.id.Message, View.GONE);
                                                } else {
                                                    mRemoteViews.setTextViewText(R.id.Message, pushMessage.getMessage());
                                                }

                                                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                                                mBuilder.setContent(mRemoteViews);

                                                Notification n = mBuilder.build();
                                                n.contentView = mRemoteViews;
                                                mNotificationManager.notify((int) System.currentTimeMillis(), n);
                                            }

                                            @Override
                                            public void onLoadingCancelled(String s, View view) {

                                            }
                                        });
                                    } else {
                                        mRemoteViews.setViewVisibility(R.id.Image, View.GONE);
                                        mRemoteViews.setViewVisibility(R.id.Icon, View.VISIBLE);
                                        if (TextUtils.isEmpty(pushMessage.getTitle())) {
                                            mRemoteViews.setViewVisibility(R.id.Title, View.GONE);
                                        } else {
                                            mRemoteViews.setTextViewText(R.id.Title, pushMessage.getTitle());
                                        }
                                        if (TextUtils.isEmpty(pushMessage.getMessage())) {
                                            mRemoteViews.setViewVisibility(R.id.Message, View.GONE);
                                        } else {
                                            mRemoteViews.setTextViewText(R.id.Message, pushMessage.getMessage());
                                        }

                                        mBuilder.setSmallIcon(R.drawable.ic_launcher);
                                        mBuilder.setContent(mRemoteViews);

                                        Notification n = mBuilder.build();
                                        n.contentView = mRemoteViews;
                                        mNotificationManager.notify((int) System.currentTimeMillis(), n);
                                    }
                                }

                                // Delivery is reported for every type 1 message once display is
                                // set up, whether or not the image later loads or a notification
                                // is posted.
                                TrackNotificationApi trackNotificationApi = new TrackNotificationApi(TrackNotificationApi.TYPE_DELIVERY, pushMessage.getGroup());
                                NetworkMgr.getInstance().startSync(trackNotificationApi);

                                break;
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                System.out.println("GetuiNotificationReceiver NewClientID: " + cid);

                String oldClientID = null;
                Setting clientId = null;
                try {
                    // A read failure is only logged and leaves clientId null, so the new ID is
                    // then saved as a new Setting.
                    clientId = DataMgr.getInstance().getSetting("Notification.Getui.ClientId");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (clientId != null) {
                    // The stored value is cast to String, so a value of another type would throw
                    // here.
                    oldClientID = (String)clientId.getValue();
                }

                if (oldClientID != null) {
                    System.out.println("GetuiNotificationReceiver OldClientID: " + oldClientID);
                }

                // TextUtils.equals treats two nulls as equal. Stored "abc" with new "abc" skips
                // the update, while stored null with new "abc" saves it and updates the device.
                if (!TextUtils.equals(cid, oldClientID)) {
                    if (clientId != null) {
                        // The existing Setting object is changed in place and saved, keeping any
                        // other fields it holds.
                        clientId.setValue(cid);
                    } else {
                        clientId = new Setting("Notification.Getui.ClientId", cid);
                    }
                    // The ID is saved before the background call, so if that call fails, the next
                    // broadcast with the same ID does not retry it.
                    DataMgr.getInstance().updateSetting(clientId);

                    // onReceive runs on the main thread, so the device update runs in an
                    // AsyncTask. It uses the receiver's context after onReceive has returned.
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            ApiUtils.updateDeviceWithApiCall(context);
                            return null;
                        }
                    }.execute();
                    System.out.println("GetuiNotificationReceiver ClientId Updated.");
                }

                break;

            // Any other SDK action is ignored.
            default:
                break;
        }
    }
}
