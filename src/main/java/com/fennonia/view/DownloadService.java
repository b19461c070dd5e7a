/*
 * Fetches a small banner details text file, stores its second line in Constants.AD_BANNER_URI and
 * passes its first line with the application context to BannerUtility.downloadBanner. It then
 * broadcasts the com.fennonia.ADV_DOWNLOAD action so listeners can pick up the new banner. Intents
 * run one at a time on the IntentService worker thread.
 */
package com.fennonia.view;

import android.app.IntentService;
import android.content.Intent;

import com.fennonia.util.BannerUtility;
import com.fennonia.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    private static final String BANNER_DETAIL_LINK = "http://banners.example/banner.txt";


    public DownloadService() {
        super("Download Service");
    }

    protected void onHandleIntent(Intent intent) {
        // getBannerUri runs first, so the ad URI constant is set before the download; on failure
        // null is passed, and the broadcast is sent either way.
        BannerUtility.downloadBanner(getBannerUri(), getApplicationContext());

        Intent advDownloadIntent = new Intent("com.fennonia.ADV_DOWNLOAD");
        sendBroadcast(advDownloadIntent);
    }

    private String getBannerUri(){
        try {
            URL bannerDetailUri = new URL (BANNER_DETAIL_LINK);
            URLConnection connection = bannerDetailUri.openConnection();
            InputStream is = connection.getInputStream();

            BufferedReader bis = new BufferedReader(new InputStreamReader(is));

           // First line is the banner to download, second the ad banner URI; a missing line reads
           // as null.
           String s = bis.readLine();

            Constants.AD_BANNER_URI= bis.readLine();
            bis.close();

            return s;


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }



        // Reached only after a malformed URL or an I/O failure.
        return null;
    }
}
