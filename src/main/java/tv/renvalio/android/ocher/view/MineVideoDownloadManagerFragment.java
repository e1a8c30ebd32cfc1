/*
 * Shows the offline download list in a fragment, with a header that shows the task count and
 * toggles an edit mode, plus a line of storage figures. onCreateView builds the views, wires the
 * row click handler and sends start-up requests to VideoDownloadService as intents carrying an
 * integer "type" extra. While the fragment is resumed, progress messages arrive over EventBus and
 * are passed to DownloadingAdapter. A row tap branches first on isEdit, which confirms and deletes
 * the task, and otherwise on the task's state: pause, resume, or play the finished local files.
 * Each handler updates the adapter, the header text and the service together.
 */
package tv.renvalio.android.ocher.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.VideoPlayInfo;
import tv.renvalio.android.data.VideoPlaySection;
import tv.renvalio.android.misc.CounterUtils;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.ocher.download.VideoDownloadMessage;
import tv.renvalio.android.ocher.download.VideoDownloadMessage.VideoDownloadProgress;
import tv.renvalio.android.ocher.download.VideoDownloadService;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;
import tv.renvalio.android.ocher.widget.DownloadingAdapter;
import tv.renvalio.android.ocher.widget.DownloadingAdapter.ViewHolder;

public class MineVideoDownloadManagerFragment extends Fragment {
	private static final String GA_PREFIX = "mineVideoDownloadManager";
	private View view;
	private View header;
	private ListView downloadList;
	private TextView downloadTips;
	private TextView deleteButton;
	/**
	 * Public flag shared by the header toggle and the row click handler; while it is true, a tap
	 * on a row asks to delete the task instead of pausing, resuming or playing it.
	 */
	public boolean isEdit = false;

	/**
	 * Created in onCreateView and used by every handler; updateDownloadTips reads its count.
	 */
	DownloadingAdapter downAdapter;

	/**
	 * Fills the memory info text with three sizes: total storage, the size of the download base
	 * directory, and available space, each formatted by StorageUtils.size with "0MB" as its second
	 * argument. It reads from view, so it can only run after onCreateView has inflated the layout.
	 */
	private void calcuMemory() {
		File file = new File(VideoDownloadUtils.getBasePath(getActivity()
				.getApplicationContext()));

		StringBuilder sb = new StringBuilder();
		sb.append(" 总容量 ")
				.append(StorageUtils.size(StorageUtils.getSDTotalSize(), "0MB"))
				.append("   本地视频 ")
				.append(StorageUtils.size(StorageUtils.getDirSize(file), "0MB"))
				.append("   剩余空间 ")
				.append(StorageUtils.size(StorageUtils.getSDAvailableSize(),
						"0MB"));

		TextView info = (TextView) view.findViewById(R.id.memory_info_text);
		info.setText(sb.toString());
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = mInflater.inflate(R.layout.video_download_manager, null);
		view.findViewById(R.id.TitleBar).setVisibility(View.GONE);

		// The header is added to the list as a header view, which shifts every row position by one
		// in the click handler below.
		this.header = mInflater.inflate(R.layout.video_download_manager_header, null);
		this.downloadTips = (TextView) header.findViewById(R.id.DownloadTips);
		this.deleteButton = (TextView) header.findViewById(R.id.DeleteButton);
		this.deleteButton.setText("删除");
		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips edit mode and the button label together, so the label names the
				// next action: the delete label while browsing, the done label while editing.
				isEdit = !isEdit;
				if (isEdit) {
					deleteButton.setText("完成");
					downAdapter.setEdit(true);
					CounterUtils.countEvent(GA_PREFIX, "edit_download_list");		
				} else {
					deleteButton.setText("删除");
					downAdapter.setEdit(false);
					CounterUtils.countEvent(GA_PREFIX, "cancel_edit_download_list");		
				}
				trackEvent(GA_PREFIX, "delete_toggle.click");
			}
		});

		downAdapter = new DownloadingAdapter(
				(BaseActivity)getActivity());
		downloadList = (ListView) view.findViewById(R.id.List);
		// addHeaderView is called before setAdapter, the order that older ListView versions
		// require.
		downloadList.addHeaderView(header);
		downloadList.setAdapter(downAdapter);
		downAdapter.setList(downloadList);
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int pos, long id) {
				// the list has a header view, so shift the position by one
				final int position = pos - 1;
				// A tap on the header arrives as pos 0, which becomes position -1 and is ignored.
				if (position < 0) return;

				// The task is read from the row view under the R.id.Url tag key; the row's
				// ViewHolder is read under the R.id.List key further down.
				final VideoDownloadProgress process = (VideoDownloadProgress) view
						.getTag(R.id.Url);

				if (isEdit) {
					String title = "确定删除当前任务？";
					// A task in state 4, the state whose tap plays local files below, gets a
					// confirmation title about deleting the local file rather than the task.
					if (process.getState() == 4) {
						title = "确定删除本地离线文件？";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					
					trackEvent(GA_PREFIX, "delete_" + position + ".click");
					builder.setTitle("温馨提示")
							.setMessage(title)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// On confirmation the row is removed from the adapter
											// by position and the count is refreshed. Then a type
											// 6 request with the videoId goes to the service, the
											// same request sent below when a finished download's
											// files turn out to be damaged.
											downAdapter
													.removeItem(position);
											updateDownloadTips();
											Intent intent = new Intent(
													getActivity()
															.getApplicationContext(),
													VideoDownloadService.class);
											intent.putExtra("type", 6);
											intent.putExtra(
													"videoId",
													process.getVideoId());
											getActivity().startService(
													intent);
											CounterUtils
											.countEvent(
													GA_PREFIX,
													"downloading_item_delete_confirm");
									
											trackEvent(GA_PREFIX, "delete_" + position + ".confirm");
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											CounterUtils
													.countEvent(
															GA_PREFIX,
															"downloading_item_delete_cancel");
											
											trackEvent(GA_PREFIX, "delete_" + position + ".cancel");
										}
									}).create().show();

					CounterUtils.countEvent(GA_PREFIX,
							"downloading_item_delete_clicked");
					// show() returns at once, so this refresh runs before the user answers. The
					// return keeps the state switch from running in edit mode.
					updateDownloadTips();
					return;
				}

				final int state = process.getState();
				
				final ViewHolder holder = (ViewHolder) view.getTag(R.id.List);
				
				// State 1 and state 2 switch into each other through service types 4 and 5, and
				// state 4 plays local files. A tap on a task in any other state does nothing.
				switch (state) {
				case 1:
					
					((VideoDownloadProgress) downAdapter.getData().get(position))
						.setState(2);
					
					Intent intent = new Intent(getActivity()
							.getApplicationContext(),VideoDownloadService.class);
					intent.putExtra("type", 4);
					intent.putExtra("videoId", process.getVideoId());
						getActivity().startService(intent);
					
						// Only this row's status text and icon are changed in place, by swapping
						// one status phrase for the other; the adapter is not asked to redraw.
						holder.info.setText(holder.info.getText().toString().replace("正在离线", "任务暂停"));
						holder.icon.setImageResource(R.drawable.icon_download);
					
					CounterUtils.countEvent(GA_PREFIX, "downloading_item_pause");
					
					trackEvent(GA_PREFIX, "pause_" + position + ".click");
					break;
				case 2:
					
					((VideoDownloadProgress) downAdapter.getData().get(position))
						.setState(1);
					
					Intent continueIntent = new Intent(getActivity()
							.getApplicationContext(),
							VideoDownloadService.class);
					continueIntent.putExtra("type", 5);
					continueIntent.putExtra("videoId", process.getVideoId());
					getActivity().startService(continueIntent);
					
					holder.icon.setImageResource(R.drawable.icon_pause);
					holder.info.setText(holder.info.getText().toString().replace("任务暂停", "正在离线"));
					
					CounterUtils.countEvent(GA_PREFIX, "downloading_item_resume");
					
					trackEvent(GA_PREFIX, "resume_" + position + ".click");
					
					break;
				case 4:
					
					// A finished task with no file paths does nothing on click.
					if (process.getFilePaths() == null
							|| process.getFilePaths().size() <= 0) {
						break;
					}

					List<String> list = process.getFilePaths();
					String[] uriStr = new String[list.size()];
					// Every path is turned into a file URI, but a single missing or zero-length
					// file marks the whole set incomplete, and the loop still runs to the end. For
					// example, three paths where the second file is empty give filesComplete
					// false.
					boolean filesComplete = true;
					for (int i = 0; i < list.size(); i++) {
						File localFile = new File(list.get(i));
						if (!localFile.isFile() || localFile.length() == 0) filesComplete = false;
						uriStr[i] = Uri.fromFile(localFile)
								.toString();
					}

					if (filesComplete) {
						// Each local file becomes one VideoPlaySection in list order, so a
						// download stored as several files plays as consecutive sections.
						VideoPlayInfo videoPlayInfo = new VideoPlayInfo();
						videoPlayInfo.setVideoId(process.getVideoId());
						videoPlayInfo.setVideoPageUrl(process.getVideoPageUrl());
						videoPlayInfo.setSections(new VideoPlaySection[uriStr.length]);

						for (int k = 0; k < uriStr.length; k++) {
							videoPlayInfo.getSections()[k] = new VideoPlaySection();
							videoPlayInfo.getSections()[k].setVideoUrl(uriStr[k]);
						}

						Intent playIntent = new Intent(getActivity()
								.getApplicationContext(),
								VideoPlayerActivity.class);
						playIntent.putExtra("videoPlayInfo", videoPlayInfo);
						playIntent.putExtra("title", process.getTitle());
						playIntent.putExtra("seriesId", process.getSeriesId());
						playIntent.putExtra("seriesName", process.getSeriesName());
						// The player receives the localFile flag together with the play info,
						// title and series extras.
						playIntent.putExtra("localFile", true);
						startActivity(playIntent);
						CounterUtils.countEvent(GA_PREFIX, "play_downloaded_video");

					} else {
						Toast.makeText(
								getActivity()
										.getApplicationContext(),
								"视频源文件损坏或不完整，正在重新下载", Toast.LENGTH_SHORT)
								.show();
						// Damaged files: the row is removed by object rather than by position, and
						// the service gets a type 6 request for the videoId. Two type 2 requests
						// follow: the first carries only the videoId, and the second also carries
						// the series id, series name and title.
						downAdapter.removeItem(process);
						Intent deleteIntent = new Intent(
								getActivity()
										.getApplicationContext(),
								VideoDownloadService.class);
						deleteIntent.putExtra("type", 6);
						deleteIntent.putExtra("videoId", process.getVideoId());
						getActivity().startService(
								deleteIntent);
						Intent addByIdIntent = new Intent(
								getActivity()
										.getApplicationContext(),
								VideoDownloadService.class);
						addByIdIntent.putExtra("type", 2);
						addByIdIntent.putExtra("videoId", process.getVideoId());
						getActivity().startService(
								addByIdIntent);
						
						Intent addIntent = new Intent(getActivity().getApplicationContext(), 
								VideoDownloadService.class);
						addIntent.putExtra("type", 2);
						addIntent.putExtra("seriesId", process.getSeriesId());
						addIntent.putExtra("videoId", process.getVideoId());
						addIntent.putExtra("seriesName", process.getSeriesName());
						addIntent.putExtra("title", process.getTitle());
						getActivity().startService(addIntent);
						CounterUtils.countEvent(GA_PREFIX, "play_downloaded_video_failed");

					}
					trackEvent(GA_PREFIX, "play_" + position + ".click");
					break;
				}
			}
		});

		// Called once per view creation; no other code shown here updates the storage figures.
		calcuMemory();

		// 向service请求状态
		Intent intent = new Intent(getActivity().getApplicationContext(),
				VideoDownloadService.class);
		intent.putExtra("type", 11);
		getActivity().startService(intent);
		
		// 向service报告已显示
		intent = new Intent(getActivity().getApplicationContext(),
				VideoDownloadService.class);
		intent.putExtra("type", 12);
		getActivity().startService(intent);

		return view;
	}
	
	/**
	 * Forwards to the hosting activity, which must be a BaseActivity or the cast throws
	 * ClassCastException.
	 */
	public void trackEvent(String pageName, String eventName) {
		((BaseActivity) getActivity()).trackEvent(pageName, eventName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 向service报告未显示
		Intent intent = new Intent(getActivity().getApplicationContext(),
				VideoDownloadService.class);
		// Type 13 is sent on destroy, matching the type 12 sent when the view is created.
		intent.putExtra("type", 13);
		getActivity().startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registration is tied to onResume and onPause, so download messages reach this fragment
		// only while it is resumed.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	/**
	 * EventBus calls this method on the main thread, matched by its name and parameter type. Type
	 * 1 updates an item's progress and type 3 marks it complete. Every message, whatever its type,
	 * also refreshes the task count.
	 */
	public void onEventMainThread(VideoDownloadMessage msg) {
		switch (msg.getType()) {
		case 1:
			if (downAdapter != null && msg.getProgress() != null)
				downAdapter.updateItem(msg.getProgress());
			break;
		case 3:
			if (downAdapter != null && msg.getProgress() != null)
				downAdapter.completeItem(msg.getProgress());
			break;
		}
		updateDownloadTips();
	}

	private void updateDownloadTips() {
		// getCount comes from downAdapter, not from the ListView, so the header row is not
		// counted; three tasks show as 3 followed by the task-count label.
		downloadTips.setText(downAdapter.getCount() + "个下载任务");
	}
}
