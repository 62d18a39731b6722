/*
 * Tests the photo gallery fragment and PhotoActivity against a local PhotoServerStub, whose base
 * URL reaches the app through the "jubilar.pixabay.url" system property. setUp starts the default
 * stub. tearDown stops the stub, clears the property and tears Glide down, so no server, URL or
 * image loader outlives a test. openTab hosts a new fragment and waits for the swipe spinner to
 * stop, which every helper takes as the sign that a request has answered. authors reads the author
 * label of each row in adapter order.
 */
package lv.welritor.jubilar.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.stubs.MediaStoreStub;
import lv.welritor.jubilar.stubs.PhotoServerStub;
import lv.welritor.jubilar.ui.activities.PhotoActivity;
import lv.welritor.jubilar.ui.fragments.PhotoGalleryFragment;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    /**
     * Holds the generated images served in the paging test, and is removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private PhotoServerStub server;
    private PhotoGalleryFragment fragment;
    private View tab;

    @Before
    public void setUp() throws Exception {
        startServer(new PhotoServerStub());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so a later test cannot reach a stopped server through a stale URL.
        System.clearProperty("jubilar.pixabay.url");
        Glide.tearDown();
    }

    @Test
    public void tabShowsBirthdayPhotosWithAuthorsAndSearchShowsAnotherTag() {
        openTab();
        // The opening tag lists three photos, with each author followed by " (Pixabay)".
        assertEquals(List.of("janis (Pixabay)", "anna (Pixabay)", "olga (Pixabay)"), authors());

        search("flowers");
        assertEquals(List.of("peteris (Pixabay)", "maria (Pixabay)"), authors());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndANewSearchOrRefreshStartsOver() throws Exception {
        // The path is relative to the working directory. One image's bytes are copied 125 times as
        // birthday_u000.png through birthday_u124.png, since "%03d" pads 7 to "007".
        byte[] png = Files.readAllBytes(new File("stubs/photos/cake_ivan.png").toPath());
        for (int i = 0; i < 125; i++) {
            Files.write(temp.getRoot().toPath().resolve(String.format("birthday_u%03d.png", i)), png);
        }
        Files.write(temp.getRoot().toPath().resolve("flowers_maria.png"), png);
        // The default stub is stopped before a stub serving the temporary folder takes its place
        // and its URL.
        server.stop();
        startServer(new PhotoServerStub(temp.getRoot(), 0));
        openTab();
        // The first page holds 120 of the 125 matching photos.
        assertEquals(120, recycler().getAdapter().getItemCount());

        NestedScrollView scroll = tab.findViewById(R.id.fpg_nested_scroll_view);
        // Scrolling to the bottom of the scroll view's content should fetch the rest: 120 + 5 =
        // 125.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitForLoad();
        assertEquals(125, recycler().getAdapter().getItemCount());

        // A refresh must start over from the first page, so the count drops back to 120.
        fragment.onRefresh();
        waitForLoad();
        assertEquals(120, recycler().getAdapter().getItemCount());

        search("flowers");
        assertEquals(List.of("maria (Pixabay)"), authors());

        // A refresh keeps the current query, so the flowers result stays.
        fragment.onRefresh();
        waitForLoad();
        assertEquals(List.of("maria (Pixabay)"), authors());
    }

    @Test
    public void aRecreatedScreenShowsTheLoadedPhotosInAViewOfTheNewActivity() {
        // The controller is kept because only it can recreate the activity.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        fragment = new PhotoGalleryFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        tab = fragment.getView();
        waitForLoad();

        // After recreation, the same fragment object is expected to own a view in the new
        // activity, with its adapter set again and the loaded authors still shown.
        host.recreate();
        tab = fragment.getView();
        assertSame(host.get(), tab.getContext());
        TestSupport.waitFor(() -> recycler().getAdapter() != null);
        assertEquals(List.of("janis (Pixabay)", "anna (Pixabay)", "olga (Pixabay)"), authors());
    }

    @Test
    public void searchMatchingNothingOrServerStoppedShowsTheMessage() {
        AppCompatActivity host = openTab();
        TextView message = tab.findViewById(R.id.fpg_message);

        search("zebra");
        // A query with no results hides the grid and shows the message view instead.
        assertEquals(View.GONE, recycler().getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());

        search("cake");
        assertEquals(View.GONE, message.getVisibility());
        // With the server down, the next search must fail and show the cant_load_data text.
        server.stop();
        search("flowers");
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(tab.getContext().getString(R.string.cant_load_data), message.getText().toString());

        // The tab is closed before the failed search answers.
        message.setText("");
        ((SearchView) tab.findViewById(R.id.fpg_search_view)).setQuery("cake", true);
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitForLoad();
        assertEquals(tab.getContext().getString(R.string.cant_load_data), message.getText().toString());
    }

    @Test
    public void tappingAPhotoOpensItWithAuthorAndLinkAndShareOffersTheSavedJpeg() {
        // Registers MediaStoreStub under the "media" authority, so saving the shared image has a
        // provider to write to.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        AppCompatActivity host = openTab();
        // Tapping the first photo must start PhotoActivity, and that intent is then used to build
        // the activity itself.
        recycler().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gallery_item).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), opened.getComponent().getClassName());

        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, opened).setup().get();
        TextView author = photo.findViewById(R.id.ap_author);
        TextView link = photo.findViewById(R.id.ap_sourcelink);
        // On this screen the author appears without the " (Pixabay)" suffix.
        assertEquals("janis", author.getText().toString());
        assertTrue(link.getText().toString().endsWith("/photos/birthday-balloons_janis.png"));
        // Clicking the link must start an activity whose data is the link's own URI.
        link.performClick();
        assertEquals(Uri.parse(link.getText().toString()), shadowOf(photo).getNextStartedActivity().getData());

        View share = photo.findViewById(R.id.ap_send_photo_btn);
        // The share button only appears after some delay, so the test waits for it.
        TestSupport.waitFor(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does. The
        // share intent sends a JPEG with a content Uri.
        Intent sent = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", sent.getType());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        // The shared copy is expected under Pictures/JubilarShared, named jubilar- plus the
        // author.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/JubilarShared/jubilar-janis.jpg");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void thePhotoScreenStartedWithoutAPhotoCloses() {
        // An intent with no photo extras must make the activity finish at once.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent()).setup().get();
        assertTrue(photo.isFinishing());
    }

    private void startServer(PhotoServerStub stub) {
        server = stub;
        server.start();
        // The property is set only after start, from the running stub's base URL.
        System.setProperty("jubilar.pixabay.url", server.getBaseUrl());
    }

    private AppCompatActivity openTab() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new PhotoGalleryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        tab = fragment.getView();
        waitForLoad();
        return activity;
    }

    private void search(String query) {
        ((SearchView) tab.findViewById(R.id.fpg_search_view)).setQuery(query, true);
        waitForLoad();
    }

    private RecyclerView recycler() {
        return tab.findViewById(R.id.fpg_recycler);
    }

    private List<String> authors() {
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            View item = recycler().findViewHolderForAdapterPosition(i).itemView;
            authors.add(((TextView) item.findViewById(R.id.authorImg)).getText().toString());
        }
        return authors;
    }

    /** Waits for the Retrofit callback, which ends the refresh spinner, then lays the grid out. */
    private void waitForLoad() {
        SwipeRefreshLayout swipe = tab.findViewById(R.id.fpg_swiperefresh);
        // Only the spinner is checked, so callers must have triggered a load before waiting.
        TestSupport.waitFor(() -> !swipe.isRefreshing());
    }
}
