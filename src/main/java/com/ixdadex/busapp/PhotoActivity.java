/*
 * Shows one photo full screen: onCreate reads a Photo parcel from the intent and has Glide load
 * its URL as a bitmap into the image view. The placeholder drawable appears if loading fails, and
 * the downloaded source data is cached on disk.
 */
package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.ixdadex.busapp.models.Photo;
import com.ixdadex.busapp.yeaunglan.R;

public class PhotoActivity extends ActionBarActivity {
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        photoView = (ImageView) findViewById(R.id.image);

        // The sender must put the Photo under this exact key; a missing extra leaves photo null
        // and getUrl throws.
        Photo photo = getIntent().getParcelableExtra("SpacePhotoActivity.SPACE_PHOTO");
        Glide.with(this)
                .load(photo.getUrl())
                .asBitmap()
                .error(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(photoView);
    }
}
