package com.tortetec;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tortetec.Bean.MediaFile;
import com.tortetec.canLiDe.R;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts one download per media file the first time its row is bound and tracks each one by
 * position across three maps.
 */
public class DownloadAdapter2 extends RecyclerView.Adapter<DownloadAdapter2.ViewHolder> {
    private Context context;
    private HttpUtils utils;
    private List<MediaFile> dates;
    private int downLoadedcount = 0;
    List<FileRequest> fileRequests = new ArrayList<FileRequest>();

    /**
     * requestMap and fileMap use "file_"+position as the key, while httpHandlerMap uses
     * "files_"+position. Every lookup must use the matching prefix.
     */
    private Map<String,FileRequest> requestMap = new HashMap<String,FileRequest>();
    private Map<String,File> fileMap = new HashMap<String,File>();
    private Map<String,HttpHandler<File>> httpHandlerMap = new HashMap<String,HttpHandler<File>>();
    public DownloadAdapter2(Context context, List<MediaFile> dates) {
        this.context = context;
        this.dates = dates;
        utils = new HttpUtils();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download,parent,false);
        return new ViewHolder(view);
    }

    /**
     * Giving every position its own view type means a holder is only reused for the same row, so
     * the holder each FileRequest writes to stays on its row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final MediaFile mediaFile = dates.get(position);
        holder.tvName.setText(mediaFile.getName());
        Log.e("test1", "position" + position);
        FileRequest fileRequest = requestMap.get("file_" + position);

        if (fileRequest == null){//保证每个位置的下载仅创建一次
            String folder;
            if (mediaFile.getName().contains("JPG")) {
                folder = Util.local_photo_path;
            } else {
                folder = Util.local_movie_path;
            }
            String localPath = folder + "/" + mediaFile.getName();
            // Both the local name and the download target must stay inside the folder. If either
            // check fails, no request is stored, the row gets no cancel handler, and the check
            // runs again on the next bind.
            if (!isInsideFolder(folder, localPath)
                    || !isInsideFolder(folder, mediaFile.getFilePath())) {
                return;
            }
            fileRequest = new FileRequest(holder);
            requestMap.put("file_" + position, fileRequest);
            HttpHandler<File> handler = httpHandlerMap.get("files_"+position);
            if (handler == null) {
                // The download writes to mediaFile.getFilePath(), which fileMap tracks below.
                // Cancel and cleanup act on the fileMap entry.
                handler = utils.download(mediaFile.getUrl(), mediaFile.getFilePath(),
                        true,
                        true, fileRequest
                );
                httpHandlerMap.put("files_" + position, handler);
            }

            // path is one field shared by all rows and holds the download target of the last new
            // row bound.
            path = mediaFile.getFilePath();
            File file = fileMap.get("file_"+position);
            if (file == null){
                File file1 = new File(path);
                fileMap.put("file_" + position, file1);
            }

            // The number of files to download: every row of the list, bound or not, less the
            // cancelled ones (bound rows that have left fileMap). All cancel handlers share and
            // decrement this field.
            size = getItemCount() - (requestMap.size() - fileMap.size());
            holder.down_cancel.setTag(position);//为cancel 按钮设置位置 下标
            holder.down_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(size>=1) {
                        // Cancels the tagged position's download, deletes its tracked file and
                        // lowers the count. If every remaining file has already settled, "finish"
                        // is posted.
                        HttpHandler<File> handler1 = httpHandlerMap.get("files_" + ((Integer) v.getTag()).intValue());
                        handler1.cancel();
                        File file1 = fileMap.get("file_" + ((Integer) v.getTag()).intValue());
                        if(file1 != null){
                            fileMap.get("file_" + ((Integer) v.getTag()).intValue()).delete();
                            fileMap.remove("file_"+position);
                            size = size -1;
                            if(downLoadedcount == size){
                                EventBus.getDefault().post("finish");
                            }
                        }
                        holder.down_start.setText(context.getString(R.string.cancel_dd));
                        Log.e("大小", "" + size);
                        holder.down_cancel.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private int size;
    /**
     * For each tracked position, cancels the download and then, unless it finished, deletes the
     * file if no video height can be read from it. This removes any unfinished file without a
     * readable video track, and keeps finished photos and videos.
     */
    public void cancelDowload(){
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        for (int i = 0; i < getItemCount(); i++) {
            HttpHandler<File> handler1 = httpHandlerMap.get("files_" + i);
            if (handler1 == null || fileMap.get("file_"+i) == null) {
                continue;
            }
            handler1.cancel();
            if (requestMap.get("file_" + i).finished) {
                continue;
            }
            String height = null;
            try {
                retr.setDataSource(fileMap.get("file_"+i).getPath());
                // 读不到视频高度时删除该文件
                height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            } catch (RuntimeException e) {
                // A file not yet written, or too short to read, has no video height either.
            }
            if( TextUtils.isEmpty(height)){
                fileMap.get("file_"+i).delete();
            }
        }
        try {
            retr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dates != null ? dates.size() : 0;
    }

    /**
     * Same strictly-below rule as in DownloadAdapter. A null target also counts as outside.
     */
    private static boolean isInsideFolder(String folder, String target) {
        if (target == null) {
            return false;
        }
        try {
            String base = new File(folder).getCanonicalPath();
            String child = new File(target).getCanonicalPath();
            return child.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;
        public TextView textView;
        public TextView tvName;
        public TextView down_start;
        public TextView down_cancel;
        public ViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.down_progress);
            textView = itemView.findViewById(R.id.down_current);
            tvName = itemView.findViewById(R.id.down_name);
            down_start = itemView.findViewById(R.id.down_start);
            down_cancel = itemView.findViewById(R.id.down_cancel);
        }

    }

    private String path;
/**
 * Updates the one holder it was created with, which stays on its row because view types are per
 * position.
 */
public class FileRequest extends RequestCallBack<File> {
private ViewHolder holder;
    // Set once the download has succeeded; cancelDowload keeps such files.
    boolean finished;

    public FileRequest(ViewHolder holder) {
        this.holder = holder;
    }
        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            holder.down_start.setText(context.getString(R.string.finish_download));
            holder.down_cancel.setVisibility(View.GONE);
            finished = true;

            settle();
            Log.e("完成大小", ""+downLoadedcount);
        }

        @Override
        public void onFailure(HttpException e, String s) {
            // A failed row is settled too: it shows why, can no longer be cancelled, and counts
            // toward "finish".
            holder.down_start.setText(s);
            holder.down_cancel.setVisibility(View.GONE);
            settle();
        }

        /**
         * Counts this row as settled. "finish" fires when the settled downloads, finished or
         * failed, equal the number of files to download. Cancels lower that number, so cancelled
         * rows do not hold it back.
         */
        private void settle() {
            downLoadedcount = downLoadedcount + 1;
            if (downLoadedcount == size) {
                EventBus.getDefault().post("finish");
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            holder.down_start.setText(context.getString(R.string.wait_download));
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            super.onLoading(total, current, isUploading);

            holder.down_start.setText(context.getString(R.string.downloding_download));
            holder.progressBar.setMax((int) total);
            holder.progressBar.setProgress((int) current);
            // Uses whole-number long division, so 300 of 1200 bytes shows "25%".
            holder.textView.setText(current * 100 / total + "%");
            Log.e("下载进度",total+"-"+current);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }
    }
}
