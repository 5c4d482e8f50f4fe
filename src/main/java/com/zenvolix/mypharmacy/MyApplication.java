/*
 * Initialises the image loader when the process starts and exposes settings from the private
 * "settings" preferences, each falling back to a resource default when its key is absent.
 */
package com.zenvolix.mypharmacy;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/*
 *全局变量：后台地址、上传地址、分页大小、当前用户，取自应用设置
 */
public class MyApplication extends Application {

    private SharedPreferences settings;//应用设置

    @Override
    public void onCreate() {
        super.onCreate();
        // The getters read this field, so they work only after onCreate has run.
        settings = getSharedPreferences("settings", MODE_PRIVATE);

        //图片加载器必须先初始化
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    //后台地址 host[:port]
    public String getServerURL() {
        return settings.getString("ServerURL", getString(R.string.default_server_url));
    }

    //上传文件所在地址 host[:port]
    public String getUploadURL() {
        return settings.getString("UploadURL", getString(R.string.default_upload_url));
    }

    public int getPageSize() {
        // Stored as an int, unlike the string settings; its default is an integer resource.
        return settings.getInt("PageSize", getResources().getInteger(R.integer.default_page_size));
    }

    public String getUserID() {
        return settings.getString("UserID", getString(R.string.default_user_id));
    }
}
