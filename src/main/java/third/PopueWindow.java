package third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zuipro.obdenor.R;

import img.ImgUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Avatar picker at the bottom of the screen: take a photo (result request code 1, the photo at
 * mCurrentPhotoPath) or pick one from the gallery (request code 4, the image's Uri in the result).
 * The results go to the activity's onActivityResult. Also the bitmap file helpers.
 */
public class PopueWindow extends PopupWindow implements View.OnClickListener {

    private static final int TAKE_PHOTO = 1;
    private static final int CHOOSE_PHOTO = 4;

    private final Context context;
    public String mCurrentPhotoPath;

    public PopueWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popue_window, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopWindowAnimStyle);
        View view = getContentView();
        view.findViewById(R.id.pop_camera).setOnClickListener(this);
        view.findViewById(R.id.pop_gallery).setOnClickListener(this);
        view.findViewById(R.id.pop_cancel).setOnClickListener(this);
    }

    public void showPopueWindow() {
        showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        Activity activity = (Activity) context;
        if (v.getId() == R.id.pop_camera) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File photo = new File(dir != null ? dir : context.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            mCurrentPhotoPath = photo.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            activity.startActivityForResult(intent, TAKE_PHOTO);
        } else if (v.getId() == R.id.pop_gallery) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, CHOOSE_PHOTO);
        }
    }

    /**
     * Lets the media scanner add the taken photo to the gallery.
     */
    public void galleryAddPic() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(mCurrentPhotoPath)));
        context.sendBroadcast(intent);
    }

    public static Bitmap getimage(String path) {
        return ImgUtil.getimage(path);
    }

    /**
     * Writes a JPEG copy of the bitmap, named like file, into the temporary directory (the app's
     * cache on a phone), so the picked original stays untouched. Null when it cannot be written.
     */
    public static File saveBitmapFile(Bitmap bitmap, File file) {
        return writeJpeg(bitmap, new File(System.getProperty("java.io.tmpdir"), file.getName()));
    }

    /**
     * Writes the bitmap to a JPEG in the app's external cache, where other apps can read it.
     */
    public static File bitMap2File(Bitmap bitmap, Context context) {
        File dir = context.getExternalCacheDir();
        return writeJpeg(bitmap, new File(dir != null ? dir : context.getCacheDir(), "share.jpg"));
    }

    private static File writeJpeg(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
