/*
 * In-memory image cache for Volley's ImageLoader, built on Android's LruCache, with both its limit
 * and each entry's size counted in kilobytes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{

    public static int defaultCacheSize ()
    {
        // Example: a 64 MB heap limit gives 65536 KB, so the cache gets 8192 KB.
        final int maxMemory = ( int ) ( Runtime.getRuntime ().maxMemory () / 1024 );

        // Use 1/8th of the available memory for this memory cache.
        return maxMemory / 8;
    }

    public BitmapLruCache ()
    {

        this ( defaultCacheSize () );
    }

    public BitmapLruCache ( int sizeInKiloBytes )
    {

        super ( sizeInKiloBytes );
    }

    @Override
    protected int sizeOf ( String key, Bitmap value )
    {

        return sizeOfBitmap ( key, value );
    }

    protected int sizeOfBitmap ( String key, Bitmap value )
    {

        // Result is in kilobytes, matching the limit. Integer division rounds down, so a 100x100
        // ARGB_8888 bitmap (400 row bytes) counts as 39, and a 10x10 one counts as 0 and never
        // counts toward the limit.
        return value.getRowBytes () * value.getHeight () / 1024;
    }

    @Override
    public Bitmap getBitmap ( String key )
    {

        return get ( key );
    }

    @Override
    public void putBitmap ( String key, Bitmap value )
    {

        put ( key, value );
    }
}
