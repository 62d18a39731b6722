/*
 * Shows Pixabay photo results as preview thumbnails with an author caption, and reports a tap on
 * an image to the listener with that photo and its position. Glide loads each preview into the
 * row's ImageView. The list passed to the constructor is stored and changed in place by addAll and
 * clear, so the caller's list and the adapter share the same contents.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.api.retrofit.PixabayPhoto;

public class PhotoGalleryAdapter extends RecyclerView.Adapter<PhotoGalleryAdapter.ViewHolder> {

	private List<PixabayPhoto> mList;
	private Context mContext;
	private OnClickListener mListener;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView mImageView;
		public TextView txtAuthorImg;

		public ViewHolder(View v) {
			super(v);

			mImageView = v.findViewById(R.id.gallery_item);
			txtAuthorImg = v.findViewById(R.id.authorImg);
		}
	}

	// Provide a suitable constructor (depends on the kind of dataset)

	public PhotoGalleryAdapter(Context mContext, List<PixabayPhoto> pixabayPhotoList, OnClickListener listener) {

		this.mContext = mContext;
		this.mList = pixabayPhotoList;
		mListener = listener;
	}


	// Create new views (invoked by the layout manager)
	@Override
	public PhotoGalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.photo_gallery_list_item, parent, false);

		return new ViewHolder(v);
	}

	// Called by RecyclerView to display the data
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// Any exception during binding is caught and dropped, so the holder keeps whatever it
		// showed before.
		try {

			final PixabayPhoto item = mList.get(position);
			// The click handler captures the position from bind time together with the photo.
			holder.mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mListener != null) {
						mListener.onItemClicked(item, position);
					}
				}
			});
			// A user name such as "abc" shows as "abc (Pixabay)".
			holder.txtAuthorImg.setText(item.getUser() + " (Pixabay)");

			// override(100, 80) makes Glide decode the preview at 100x80 pixels, and
			// thumbnail(0.5f) first shows a copy at half that size.
			Glide
					.with(mContext)
					.load(item.getPreviewURL())
					.apply(new RequestOptions().override(100, 80))
					.thumbnail(0.5f)
					.into(holder.mImageView);

		} catch (Exception ignored) {
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {

		return mList.size();
	}

	/**
	 * Neither addAll nor clear notifies the RecyclerView, so the caller must call a notify method
	 * afterwards for the list to redraw.
	 */
	public void addAll(List<PixabayPhoto> list) {
		mList.addAll(list);
	}


	public void clear() {
		mList.clear();
	}

	public interface OnClickListener {
		void onItemClicked(PixabayPhoto item, int pos);
	}
}
