/*
 * Shows a two-column grid of photos searched from the Pixabay API, and pages more results in as
 * the user scrolls to the bottom. loadFirstPage resets the paging state and empties the collected
 * list. loadPhotosFromServer then requests page mPage asynchronously, appends the response to
 * mGalleryPicturesFullList and rebuilds the adapter from that whole list. mLoading and mHasMore
 * gate the scroll listener, so one extra page is requested at a time and none after an empty page.
 * Tapping a photo opens PhotoActivity with the photo and its position.
 */
package lv.welritor.jubilar.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.PhotoGalleryAdapter;
import lv.welritor.jubilar.api.retrofit.PixabayClient;
import lv.welritor.jubilar.api.retrofit.PixabayInterface;
import lv.welritor.jubilar.api.retrofit.PixabayPhoto;
import lv.welritor.jubilar.api.retrofit.PixabayResponse;
import lv.welritor.jubilar.ui.activities.PhotoActivity;
import lv.welritor.jubilar.utils.SystemUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoGalleryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final int COLUMN_NUM = 2;
    /**
     * Sent as the page size. For example, mPage 3 asks for items 241 to 360 of the result.
     */
    private static final int ITEM_PER_PAGE = 120;

    private PixabayInterface apiInterface;
    private PhotoGalleryAdapter adapter;
    /**
     * Static, so it is shared by every instance. It is cleared each time a request is queued and
     * checked in onResume.
     */
    public static boolean forceRefresh;
    private GridLayoutManager mLayoutManager;

    /**
     * One-based page counter. It is raised before each additional request and reset by a new search.
     */
    private int mPage = 1;
    /**
     * Holds only the last page received; the adapter shows the full list.
     */
    private List<PixabayPhoto> mGalleryPicturesList;
    /**
     * Null until the first response or the first loadFirstPage. loadFirstPage replaces it with an
     * empty list, so later pages add to the new search only.
     */
    private List<PixabayPhoto> mGalleryPicturesFullList;
    /**
     * Set when a request starts and cleared only on a successful response, so the scroll listener
     * waits until a page arrives.
     */
    private boolean mLoading = false;
    /**
     * Becomes false once a page comes back empty, and only loadFirstPage sets it true again.
     */
    private boolean mHasMore = true;
    /**
     * Null means the default search term. It is kept so that refresh and paging repeat the current
     * search.
     */
    private String mQuery;

    private View view;
    AppCompatTextView message;
    RecyclerView recycler;
    SwipeRefreshLayout swipeLayout;
    NestedScrollView nestedScrollView;
    SearchView searchView;

    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        if (view == null) {
            view = layoutInflater.inflate(R.layout.fragment_photo_gallery, viewGroup, false);
            bindLayoutElements(view);

            recycler.setHasFixedSize(true);
            recycler.setItemViewCacheSize(20);
            recycler.setDrawingCacheEnabled(true);
            recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            swipeLayout.setOnRefreshListener(this);
            mLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
            recycler.setLayoutManager(mLayoutManager);

            // The grid sits inside a NestedScrollView, so the paging check watches that outer
            // scroll rather than the recycler.
            nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // We take the last son in the scrollview
                View lastChild = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                int topDetector = nestedScrollView.getMeasuredHeight(); // the only height that will be seen in the screen (all the height vewable)

                // if diff is zero, then the bottom has been reached
                int diff = (lastChild.getMeasuredHeight() - topDetector);
                // if we scroll down... and there are available pictures to get and we have not already asked
                if (scrollY >= diff && scrollY > oldScrollY && !mLoading && mHasMore) {
                    // For example, content 3000 px tall in a 1000 px view gives diff 2000, so the
                    // next page is requested once a downward scroll reaches scrollY 2000.
                    Toast.makeText(getContext(), getActivity().getBaseContext().getResources().getString(R.string.loading_more), Toast.LENGTH_SHORT).show();
                    mPage++; // increment the page number (ITEM_PER_PAGE * mPage)

                    // Uses the stored query rather than the search box text, so paging continues
                    // the last submitted search.
                    loadPhotosFromServer(mQuery);
                }

            });

            searchView.setQueryHint(getActivity().getBaseContext().getResources().getString(R.string.enter_search_keyword));

            // Listening for user input
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    loadFirstPage(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            // Closing the search view or tapping its clear button returns to the default search
            // from page one.
            searchView.setOnCloseListener(() -> {
                loadFirstPage(null);
                return false;
            });

            // This listener replaces the clear button's own handler, so the query text is emptied
            // here by hand before reloading.
            ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(v -> {
                searchView.setQuery("", false);
                loadFirstPage(null);
            });

            SystemUtils.hideSoftKeyboard(getActivity());
            recycler.requestFocus();

            if (mGalleryPicturesFullList == null) {
                loadPhotosFromServer(null);
            } else {
                // A view built again for a new activity shows the photos already loaded.
                updateAdapter(mGalleryPicturesFullList);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the instance with its photo list and paging state across activity re-creation,
        // while onDetach drops only the view.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The view holds the activity it was made with; a retained instance builds it again for
        // the next one.
        view = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** NETWORK HANDLING */
    private void loadFirstPage(String query) {
        // Starts from page 1 with more results assumed. The list is replaced before the request,
        // so the response is appended to an empty list.
        mPage = 1;
        mQuery = query;
        mHasMore = true;
        mGalleryPicturesFullList = new ArrayList<>();
        loadPhotosFromServer(query);
    }

    private void loadPhotosFromServer(String query) {
        mLoading = true;
        // The interface is created again from the shared client for every request.
        apiInterface = PixabayClient.getClient().create(PixabayInterface.class);
        showProgress();
        hideMessage();
        // Arguments follow the order the interface declares. A null query falls back to a fixed
        // term, and the page size and page number are sent as strings.
        Call<PixabayResponse> call = apiInterface.getWallpapers(
                "YOUR_PIXABAY_API_KEY",
                query == null ? "birthday" : query,
                "photo",
                "pretty",
                String.valueOf(ITEM_PER_PAGE),
                String.valueOf(mPage),
                "true",
                "latest");
        // Retrofit delivers these callbacks on the Android main thread by default, which is why
        // they touch views directly.
        call.enqueue(new Callback<PixabayResponse>() {
            @Override
            public void onResponse(Call<PixabayResponse> call, Response<PixabayResponse> response) {
                if (response.isSuccessful()) {
                    PixabayResponse resp = response.body();
                    if (resp != null) {
                        mGalleryPicturesList = resp.getPhotos();
                        // An empty page ends paging but is still appended, so an empty first page
                        // leaves an empty list and the empty message shows.
                        if (mGalleryPicturesList.size() <= 0) {
                            mHasMore = false;
                        }

                        // Null only before any loadFirstPage call, as in the initial load from
                        // onCreateView. The first response's list then becomes the collected list
                        // itself.
                        if (mGalleryPicturesFullList == null) {
                            mGalleryPicturesFullList = mGalleryPicturesList;
                        } else {
                            mGalleryPicturesFullList.addAll(mGalleryPicturesList);
                        }
                        mLoading = false;
                        updateAdapter(mGalleryPicturesFullList);
                    }
                }
                // An unsuccessful HTTP status or a null body only stops the spinner, with no
                // message and mLoading left set.
                hideProgress();
            }

            @Override
            public void onFailure(Call<PixabayResponse> call, Throwable t) {
                hideProgress();
                // The string comes from the message view's own context, so no activity lookup is
                // needed.
                showMessage(message.getContext().getResources().getString(R.string.cant_load_data));
            }
        });
        // Cleared as soon as the request is queued, before it completes.
        forceRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other screens can set this static flag so this screen reloads the current search when it
        // becomes visible again.
        if (forceRefresh) {
            loadFirstPage(mQuery);
        }
    }

    // ADAPTER SETUP
    private void updateAdapter(List<PixabayPhoto> photosList) {
        if (photosList != null && !photosList.isEmpty()) {
            recycler.setVisibility(View.VISIBLE);
            // The adapter is rebuilt with the whole collected list for every page, so positions
            // are indexes into that list.
            adapter = new PhotoGalleryAdapter(getActivity(), photosList, (photo, position) -> {
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                Bundle bundle = new Bundle();
                // The tapped photo's grid position and the photo itself are passed as extras under
                // these keys.
                bundle.putInt("EXTRA_POS_ID", position);
                bundle.putSerializable("EXTRA_PHOTO", photo);
                intent.putExtras(bundle);
                startActivity(intent);
            });
            recycler.setAdapter(adapter);
            mLoading = false;
        } else {
            recycler.setVisibility(View.GONE);
            showMessage(null);
        }
        recycler.requestFocus();
    }



    /** AUXILIARY SUPPORTING METHODS */
    private void showMessage(String text) {
        if (text != null) {
            message.setText(text);
        }
        message.setVisibility(View.VISIBLE);
    }
    private void hideMessage() {
        message.setVisibility(View.GONE);
    }
    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts the current search from page one.
        loadFirstPage(mQuery);
    }
    private void showProgress() {
        swipeLayout.setRefreshing(true);
    }
    private void hideProgress() {
        swipeLayout.setRefreshing(false);
    }
    private void bindLayoutElements(@NonNull View view) {
        swipeLayout = view.findViewById(R.id.fpg_swiperefresh);
        recycler = view.findViewById(R.id.fpg_recycler);
        message = view.findViewById(R.id.fpg_message);
        nestedScrollView = view.findViewById(R.id.fpg_nested_scroll_view);
        searchView = view.findViewById(R.id.fpg_search_view);
    }
}
