/*
 * Shows a two-column grid of photos from Photo.getSamplePhotos and opens PhotoActivity for the one
 * tapped. PhotoAdapter keeps the context and array it is given; binding loads each photo's URL
 * with Glide into the item's ImageView, with a placeholder drawable until the image arrives. Each
 * view holder listens for clicks on its whole item view and looks the photo up by adapter
 * position. The options menu offers logout, which clears the auth token and replaces this screen
 * with LoginActivity, and change password.
 */
package com.ixdadex.busapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixdadex.busapp.models.Photo;
import com.ixdadex.busapp.yeaunglan.R;

public class GalleryActivity extends ActionBarActivity {
	/**
	 * A non-static inner class, so its view holders can call the activity's startActivity
	 * directly.
	 */
	private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>
	{
		public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	    {
	    	public ImageView photoView;
	    	
	    	public PhotoViewHolder(View itemView) 
	    	{
				super(itemView);
				photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
				itemView.setOnClickListener(this);
			}

	    	@Override
			public void onClick(View v) 
			{
	    		// getAdapterPosition gives NO_POSITION while an item is being removed or not yet
	    		// laid out; a tap then does nothing.
	    		int adapterPos = getAdapterPosition();
	    		if (adapterPos != RecyclerView.NO_POSITION)
	    		{
	    			Photo photo = photos[adapterPos];
	    			Intent startPhotoActivity = new Intent(context, PhotoActivity.class);
	    			// PhotoActivity must read the photo back under this exact key.
	    			startPhotoActivity.putExtra("SpacePhotoActivity.SPACE_PHOTO", photo);
	    			startActivity(startPhotoActivity);
	    		}
			}
	    }
		
		private Context context;
		
		private Photo[] photos;

		public PhotoAdapter(Context context, Photo[] photos)
		{
			this.context = context;
			this.photos = photos;
		}
		
		@Override
		public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
			// attachToRoot is false because RecyclerView attaches item views itself.
			View item = LayoutInflater.from(parent.getContext())
		            .inflate(R.layout.item_photo, parent, false);
			
			return new PhotoViewHolder(item);
		}

		@Override
		public void onBindViewHolder(PhotoViewHolder holder, int position) 
		{
			Photo photo = photos[position];
			ImageView photoView = holder.photoView;
    		Glide.with(context)
    			.load(photo.getUrl())
    			.placeholder(R.drawable.placeholder)
    			.into(photoView);
		}

		@Override
		public int getItemCount() 
		{
			return photos.length;
		}
		
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        RecyclerView imageRecyclerView = (RecyclerView) findViewById(R.id.imagesRecyclerView);
        // setHasFixedSize tells RecyclerView that item changes never resize the list view itself.
        imageRecyclerView.setHasFixedSize(true);
        imageRecyclerView.setLayoutManager(layoutManager);
        imageRecyclerView.setAdapter(new PhotoAdapter(this, Photo.getSamplePhotos()));
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {    	
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            ((MainApplication) getApplication()).clearAuthToken();
            startActivity(new Intent(this, LoginActivity.class));
            // finish removes the gallery from the back stack, so Back from the login screen does
            // not return here.
            finish();
            return true;
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

   
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    }
    
}
