/*
 * Uploads a local image. It returns silently if the path does not exist; otherwise it decodes the
 * image through PopueWindow, writes the bitmap back to a file and starts an UploadTask to
 * /fileupload.
 */
package model;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import third.PopueWindow;

public class FileModel {

    private Context context;
    private UploadTask uploadTask;

    public FileModel(Context context) {
        this.context = context;
    }

    /**
     * 上传文件
     */
    public void uploadFile(String fileUrl, Map<String, Object> params, UploadTask.UploadCallback callback) {
        File tempSrcFile = new File(fileUrl);
        if (!tempSrcFile.exists()) {
            return;
        }
        Bitmap imageBitmap = PopueWindow.getimage(fileUrl);
        File file = PopueWindow.saveBitmapFile(imageBitmap, tempSrcFile);
        // The caller's params map is modified in place with the file name, a fresh random id and
        // the file size.
        params.put("qqfilename", file.getName());
        params.put("qquuid", UUID.randomUUID());
        params.put("qqtotalfilesize", file.length());

        uploadTask = new UploadTask(context, file, "/fileupload", params, callback);
        uploadTask.execute(50);
    }

}
