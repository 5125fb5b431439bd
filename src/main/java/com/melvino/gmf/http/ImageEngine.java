/*
 * Lets the user take or pick a picture, crops it to a 180 by 180 square, shows it in imageView and
 * uploads it, keeping the name the server returns in imgName; it can also download and show an
 * image by name. dialogCamera must run first, since it sets parentActive and the dialog that
 * ImageAction later dismisses. The host activity forwards its onActivityResult to ImageAction: a
 * gallery or camera result starts the crop, and the crop result is shown and uploaded. Uploads and
 * downloads run on new threads and report back through the two Handlers, which run on the thread
 * that built this object.
 */
package com.melvino.gmf.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.R;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.entity.HttpReuslts;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

public class ImageEngine {
    /**
     * The three request codes are 10, 11 and 12 (gallery, camera, crop), and ImageAction only acts
     * on codes from 10 up to 12.
     */
    final public static int RESULT_REQUEST_CODE = 0x0000000c;
    final public static String IMAGE_FILE_NAME = "stadioImage.jpg";
    final public static int CAMERA_REQUEST_CODE = 0x0000000b;
    final public static int IMAGE_REQUEST_CODE = 0x0000000a;
    AlertDialog mAlertDialog;
    private static final int ImageActionStart = 0x0000000a;
    private static final int ImageActionEnd = 0x0000000c;
    Activity parentActive;
    /**
     * When true, the next image shown by handlerShowImage is also uploaded once, then the flag
     * clears.
     */
    boolean isUp = false;
    String imgName;
    ImageView imageView;
    Bitmap bitmap;

    public ImageEngine() {

    }

    public ImageEngine(ImageView imageView) {
        this.imageView = imageView;
    }

    // 选择拍照
    public void dialogCamera(final Activity activity) {
        // Starts each selection with an empty name, so getImgName returns "" until an upload reply
        // sets it.
        imgName = "";
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_camera, null);
        parentActive = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        mAlertDialog = builder.create();
        mAlertDialog.show();
        mAlertDialog.getWindow().setContentView(view);
        Button btn1 = (Button) view.findViewById(R.id.tvgetImg);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentFromGallery = new Intent();
                intentFromGallery.setType("image/*");
                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                activity
                        .startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);

            }
        });
        Button btn2 = (Button) view.findViewById(R.id.tvgetCamera);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 利用系统自带的相机应用:拍照
                Intent intentFromCapture = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // 判断存储卡是否可用，存储照片文件
                if (comm.hasSdcard()) {
                    // With storage present the camera writes the full photo to IMAGE_FILE_NAME in
                    // external storage, the same path ImageAction later hands to the crop; without
                    // it no output file is set.
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(),
                                    IMAGE_FILE_NAME)));
                }
                activity.startActivityForResult(intentFromCapture,
                        CAMERA_REQUEST_CODE);
            }
        });
        Button btn3 = (Button) view.findViewById(R.id.camera_cancel);
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
    }

    public AlertDialog getmAlertDialog() {
        return mAlertDialog;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public void setIsUp(boolean isUp) {
        this.isUp = isUp;
    }

    public String getImgName() {
        return this.imgName;
    }

    // 传送图片
    Handler handlerUpImage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // An empty name, which the worker sends when the upload failed, is kept and reported
            // with a toast, and the toast needs imageView to be set.
            imgName = data.getString("value");
            if (imgName.length() == 0) {
                Toast.makeText(imageView.getContext(), "图片上传不成功！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs on a worker thread. The first element of the reply's data list becomes the image name;
     * an empty, unreadable or empty-data reply (a failed upload) sends "".
     */
    Runnable runnableUpImage = new Runnable() {
        @Override
        public void run() {
            // Blocks on the network, which is why it runs on a thread started by startUpImage
            // rather than on the Handler's thread.
            String responseText = HttpCookieHelper.Save(bitmap,
                    MyApp.getInstance().getUpLoadUrl());
            Message msg = new Message();
            Bundle data = new Bundle();
            Gson gson = new Gson();
            Type type = new TypeToken<HttpReuslts<String>>() {
            }.getType();
            String imageName = "";
            try {
                HttpReuslts<String> res = gson.fromJson(responseText, type);
                imageName = res.getdata().get(0);
            } catch (Exception e) {
                // the upload failed: "" is sent
            }
            data.putString("value", imageName);
            msg.setData(data);
            handlerUpImage.sendMessage(msg);
        }
    };

    public void startUpImage() {
        Thread thread = new Thread(runnableUpImage);
        thread.start();
    }

    // 显示图片
    public Handler handlerShowImage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            byte[] imgs = data.getByteArray("value");

            // A null byte array, as when the download returned nothing, leaves the view unchanged.
            if (imgs != null) {
                bitmap = ImageHelper.Bytes2Bitmap(imgs);
                imageView.setImageBitmap(bitmap);
                // Clearing isUp after one upload keeps later downloads from being uploaded again.
                if (isUp) {
                    startUpImage();
                    isUp = false;
                }
            }
        }
    };

    Runnable runnableShowImage = new Runnable() {
        @Override
        public void run() {
            try {
                String url;
                // A name containing "http" is used as a full URL; any other, e.g. "a.jpg", is
                // appended to the file URL from MyApp.
                if (imgName.indexOf("http") > -1) {
                    url = imgName;
                } else {
                    url = MyApp.getInstance().getFileUrl() + imgName;
                }

                byte[] imgs = ImageHelper.getImageViewInputStream(url);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putByteArray("value", imgs);
                msg.setData(data);
                handlerShowImage.sendMessage(msg);
            } catch (Exception exp) {
                // On failure no message is sent, so the view keeps its old image.
                Log.i("zph", "", exp);
            }

        }
    };

    public void startShowImage() {
        Thread thread = new Thread(runnableShowImage);
        thread.start();
    }

    public void getImageToView(Intent data) {
        // A result with a data URI is loaded through the content resolver; otherwise the bitmap is
        // read from the "data" extra, which the crop supplies because it is asked for return-data.
        // Both paths show the image and start an upload.
        Uri mImageCaptureUri = data.getData();

        if (mImageCaptureUri != null) {
            Bitmap image;
            try {

                image = MediaStore.Images.Media.getBitmap(
                        parentActive.getContentResolver(), mImageCaptureUri);
                if (image != null) {
                    imageView.setImageBitmap(image);
                    bitmap = image;
                    startUpImage();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {

            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap image = extras.getParcelable("data");

                if (image != null) {
                    bitmap = image;
                    imageView.setImageBitmap(image);
                    startUpImage();
                }
            }
        }

    }

    // 裁剪图片
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        // return-data asks the crop to put the bitmap in the result's "data" extra, which
        // getImageToView reads.
        intent.putExtra("return-data", true);
        parentActive.startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    public void ImageAction(int requestCode, Intent data) {
        if (requestCode >= ImageActionStart
                && requestCode <= RESULT_REQUEST_CODE) {
            switch (requestCode) {
                case IMAGE_REQUEST_CODE:
                    startPhotoZoom(data.getData());
                    break;
                // 如果是照camera
                case CAMERA_REQUEST_CODE:
                    if (comm.hasSdcard()) {
                        // 创建File对象，存储路径
                        File tempFile = new File(Environment
                                .getExternalStorageDirectory().toString()
                                + "/" + ImageEngine.IMAGE_FILE_NAME);
                        startPhotoZoom(Uri.fromFile(tempFile));
                    } else {
                        Toast.makeText(parentActive, "未找到存储卡，无法存储照片！",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // 裁剪完成后
                case RESULT_REQUEST_CODE:
                    if (data != null) {
                        getImageToView(data);
                    }
                    break;
            }
            // Dismisses the dialog for every code in the range, so it needs mAlertDialog from
            // dialogCamera.
            getmAlertDialog().dismiss();
        }
    }
}
