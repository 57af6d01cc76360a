/*
 * Robolectric tests of GlideToImage.setImage loading pictures from AppHost's server into a 40×40
 * ImageView. Each test checks which placeholder resource appears at once and what is shown after
 * Glide finishes. The PNG case expects ic_ad_default and then a bitmap scaled to 20×10; the GIF
 * case expects ic_fail and then an animated drawable.
 */
package com.privalio.crowcity.utils;

import static com.privalio.crowcity.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.privalio.crowcity.AppHost;
import com.privalio.crowcity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideToImageTest {

    private AppHost host;
    private ImageView image;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        image = new ImageView(activity);
        // A fixed 40×40 layout gives Glide a measured view size to wait for.
        activity.setContentView(image, new ViewGroup.LayoutParams(40, 40));
    }

    private static byte[] picture(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64×32 RGB picture, so a 20×10 result shows that resizing took place.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** The image shown, past Glide's cross-fade from the placeholder. */
    private Drawable shown() {
        Drawable drawable = image.getDrawable();
        // Layer 0 holds the placeholder and layer 1 the loaded image; without a fade the drawable
        // is returned as is.
        return drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : drawable;
    }

    @Test
    public void showsDefaultPlaceholderThenTheImageAtTheGivenSize() throws Exception {
        host.files.put("/img/ad.png", picture("png"));
        GlideToImage.setImage(host.url("/img/ad.png"), image, 20, 10, true, 0);
        // The placeholder is checked straight after setImage returns, before any network work
        // completes.
        assertEquals(R.mipmap.ic_ad_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        waitUntil(() -> shown() instanceof GlideBitmapDrawable);
        Bitmap bitmap = ((GlideBitmapDrawable) shown()).getBitmap();
        // The 64×32 source must arrive scaled to the requested 20 by 10.
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
    }

    @Test
    public void gifUrlLoadsAnimatedWithFailPlaceholder() throws Exception {
        host.files.put("/img/ad.gif", picture("gif"));
        GlideToImage.setImage(host.url("/img/ad.gif"), image, 0, 0, false, 1);
        assertEquals(R.mipmap.ic_fail, shadowOf(image.getDrawable()).getCreatedFromResId());
        // A .gif address must end as a GifDrawable, not a still bitmap.
        waitUntil(() -> shown() instanceof GifDrawable);
    }
}
