/*
 * Robolectric tests for the book video and gif screens, each started with an intent and checked
 * through its views, toasts and finishing state. Before each test a MockWebServer is started and
 * handed with the application to BookTestSupport.configure, and it is shut down afterwards. The
 * ExoPlayer screen downloads its file from that server. The MediaPlayer screen plays sources
 * registered on ShadowMediaPlayer and is started by handing it a surface. The gif screen reads a
 * file written beforehand into the BookManager cache.
 */
package jalrorix.booksdk;

import static jalrorix.booksdk.BookTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The video and gif screens, started with the intent the click-read page builds. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        BookTestSupport.configure(app, server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the launch intent the video tests share: the URL under "video_url", a size of 1 under
     * "video_size", and source bounds of a 100 by 100 square whose top left corner is at (10,
     * 100).
     */
    private Intent intent(Class<?> screen, String url) {
        Intent intent = new Intent(app, screen);
        intent.putExtra("video_url", url);
        intent.putExtra("video_size", 1f);
        intent.setSourceBounds(new Rect(10, 100, 110, 200));
        return intent;
    }

    @Test
    public void exoVideoScreenPlaysTheFile() throws Exception {
        // The mock server answers the next request with the bytes from
        // BookTestSupport.silentMp3(50).
        server.enqueue(new MockResponse().setBody(new Buffer().write(BookTestSupport.silentMp3(50))));
        final Activity activity = Robolectric.buildActivity(ExoVideoActivity.class,
                intent(ExoVideoActivity.class, server.url("/v.mp4").toString())).setup().get();
        // takeRequest blocks until a request arrives, so the screen must have asked for the file
        // by the end of setup() or the test hangs here.
        RecordedRequest request = server.takeRequest();
        assertEquals("/v.mp4", request.getPath());
        // the book token goes with the video request
        assertEquals("token1", request.getHeader("User-Agent"));
        // Playback must already have begun by the time setup() returns, and the close button must
        // then finish the screen.
        assertTrue(((ExoVideoActivity) activity).isPlaying());
        activity.findViewById(R.id.video_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaPlayerVideoScreenStartsOnItsSurface() throws Exception {
        String url = server.url("/v2.mp4").toString();
        // The source is registered under the same DataSource key that toDataSource builds for this
        // URI. MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final Activity activity = Robolectric.buildActivity(VideoActivity.class, intent(VideoActivity.class, url)).setup().get();
        TextureView texture = activity.findViewById(R.id.video_texture);
        // Robolectric never creates a real surface, so the test calls the view's listener itself
        // to report a 320 by 180 surface, which is when the screen starts its player.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Waits until the loading indicator is gone, which the assertions below take as the sign
        // that playback has started.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.video_loading).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, texture.getVisibility());
        assertTrue(((VideoActivity) activity).isPlaying());
    }

    @Test
    public void mediaPlayerVideoScreenClosesWhenItsSourceFails() throws Exception {
        String url = server.url("/v3.mp4").toString();
        // addException makes setting this data source throw the IOException. Once the surface
        // arrives, the screen must finish and show its failure toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(url)), new java.io.IOException("unreadable"));
        Activity activity = Robolectric.buildActivity(VideoActivity.class, intent(VideoActivity.class, url)).setup().get();
        TextureView texture = activity.findViewById(R.id.video_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        assertTrue(activity.isFinishing());
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifScreenClosesWithoutItsFile() {
        Intent intent = new Intent(app, GifActivity.class);
        intent.putExtra("gif_url", "http://gifs/missing.gif");
        // Only create() is run: nothing was written to the cache for this URL, so the screen is
        // expected to finish and toast during onCreate.
        Activity activity = Robolectric.buildActivity(GifActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("动图文件不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifScreenShowsTheGifAtItsSize() throws Exception {
        // Writes the gif into the cache file BookManager maps this URL to, so the screen finds it
        // locally; the decoded drawable is 12 by 8, as asserted below.
        FileOutputStream out = new FileOutputStream(BookManager.getInstance().getCacheFile("http://gifs/g.gif"));
        out.write(BookTestSupport.gif(12, 8, 10, 10));
        out.close();
        Intent intent = new Intent(app, GifActivity.class);
        intent.putExtra("gif_url", "http://gifs/g.gif");
        intent.putExtra("gif_ratio", 2f);
        // The source bounds span 34 - 10 = 24 by 116 - 100 = 16, the same size the ratio of 2
        // gives: 12 × 2 = 24 and 8 × 2 = 16.
        intent.setSourceBounds(new Rect(10, 100, 34, 116));
        Activity activity = Robolectric.buildActivity(GifActivity.class, intent).setup().get();
        ImageView gif = activity.findViewById(R.id.gif);
        assertEquals(12, gif.getDrawable().getIntrinsicWidth());
        assertEquals(8, gif.getDrawable().getIntrinsicHeight());
        // twice its size at the density of 1
        assertEquals(24, gif.getLayoutParams().width);
        assertEquals(16, gif.getLayoutParams().height);
    }
}
