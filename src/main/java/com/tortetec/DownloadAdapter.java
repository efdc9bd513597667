/*
 * Shows one row per download URL, paired by index with a display name, and starts that row's
 * download when its start view is tapped. getView picks a photo or movie folder from the name,
 * refuses targets that resolve outside it, and wires callbacks that write status and progress into
 * the row's holder. Successes are counted across rows, and when the count reaches the URL count
 * "finish" is posted on the default EventBus.
 */
package com.tortetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tortetec.canLiDe.R;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> urlList;
    private ArrayList<String> nameList;
    /**
     * Holds the handler of the most recently started download only; each tap overwrites it.
     */
    private HttpHandler httpHandler;
    /**
     * Successful downloads across all rows; compared against urlList.size() to decide when to post
     * "finish".
     */
    private int downLoadedcount = 0;

    /**
     * urlList and nameList are read by the same position, so nameList must be at least as long as
     * urlList or getView fails.
     */
    public DownloadAdapter(Context context, ArrayList<String> urlList,  ArrayList<String> nameList) {
        this.context = context;
        this.urlList = urlList;
        this.nameList = nameList;
    }

    @Override
    public int getCount() {
        return urlList.size();
    }

    @Override
    public Object getItem(int position) {
        return urlList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * As in DownloadAdapter2, every position has its own view type, so a row view is only reused
     * for the same position and the holder a download writes to stays on its row.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, urlList.size());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolders holders;
        // A recycled view carries its holder in its tag, so the findViewById lookups run only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.download, null);
            holders = new ViewHolders();

            holders.progressBar = convertView
                    .findViewById(R.id.down_progress);
            holders.textView = convertView
                    .findViewById(R.id.down_current);
            holders.tvName = convertView
                    .findViewById(R.id.down_name);
            holders.down_start = convertView.findViewById(R.id.down_start);
            holders.down_cancel = convertView.findViewById(R.id.down_cancel);
            convertView.setTag(holders);

        } else {
            holders = (ViewHolders) convertView.getTag();
        }
        final String url = urlList.get(position);
        final String name = nameList.get(position);
        final String path;
        final String folder;
        // The check is case-sensitive and matches anywhere in the name: "IMG_1.JPG" goes to the
        // photo folder, while "img_1.jpg" goes to the movie folder.
        if(name.contains("JPG")){
            folder = Util.local_photo_path;
        } else {
            folder = Util.local_movie_path;
        }
        path = folder+"/"+name;

        holders.tvName.setText(name);
        final HttpUtils utils = new HttpUtils();
        final ViewHolders editHolders = holders;
        holders.down_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name such as "../x.JPG" would resolve outside the folder; such rows silently
                // do nothing on tap.
                if (!isInsideFolder(folder, path)) {
                    return;
                }
                // Blocks a second tap from starting a duplicate download of the same row. A failure
                // makes it clickable again, so the row can be retried.
                editHolders.down_start.setClickable(false);
                //使用utils请求网络数据  下载 url 是下载的路径   target 是下载成功后的存放路径
                httpHandler = utils.download(url, path, true, true, new RequestCallBack<File>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        editHolders.down_start.setText(arg1);
                        editHolders.down_start.setClickable(true);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> arg0) {
                        editHolders.down_start.setText(context.getString(R.string.finish_download));
                        // Failures are not counted here, so the total reaches urlList.size() only
                        // through successes.
                        downLoadedcount++;
                        if(downLoadedcount == urlList.size()){
                            EventBus.getDefault().post("finish");
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        editHolders.down_start.setText(context.getString(R.string.wait_download));//可以显示出需要等待
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        editHolders.down_start.setText(context.getString(R.string.downloding_download));
                        // Progress bar max and progress are set in bytes, and the label is the
                        // integer percentage: 512 of 2048 bytes shows "25%".
                        editHolders.progressBar.setMax((int) total);
                        editHolders.progressBar.setProgress((int) current);
                        editHolders.textView.setText(current * 100 / total + "%");
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test; an
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, String target) {
        try {
            String base = new File(folder).getCanonicalPath();
            String child = new File(target).getCanonicalPath();
            // The appended separator stops a sibling such as "/data/photos2/a" matching folder
            // "/data/photos", and rejects the folder path itself.
            return child.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Caches one row's views; the download callbacks write to the instance captured when the row
     * was bound.
     */
    class ViewHolders {
        ProgressBar progressBar;
        TextView textView;
        TextView tvName;
        TextView down_start;
        TextView down_cancel;
    }
}
