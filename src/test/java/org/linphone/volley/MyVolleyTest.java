/*
 * Serves one generated 8×8 PNG from an HttpServer and fetches it twice through MyVolley's
 * ImageLoader, counting requests. The first get must reach the ImageView; the second must come
 * from the cache, leaving the count at 1.
 */
package org.linphone.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sc.org.mobilelink.Wait;

@RunWith(RobolectricTestRunner.class)
public class MyVolleyTest {

    @Test
    public void anImageReachesItsViewAndTheSecondGetIsServedFromTheCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/image.png", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/image.png";
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            MyVolley.getImageLoader().get(url, ImageLoader.getImageListener(view, 0, 0));
            // Volley answers from its own threads; Wait.until runs the main looper until the
            // listener sets the drawable.
            Wait.until(() -> view.getDrawable() != null);

            ImageLoader.ImageContainer again = MyVolley.getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // On a cache hit get fills the container at once, so the bitmap is there with no wait.
            assertNotNull(again.getBitmap());
            assertEquals(1, served.get());
        } finally {
            // Stops at once, delay 0, even when an assertion failed.
            server.stop(0);
        }
    }
}
