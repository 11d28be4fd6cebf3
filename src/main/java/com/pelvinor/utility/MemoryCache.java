/*
 * Holds bitmaps by string key in an access-ordered LinkedHashMap and keeps a running byte total.
 * Once the total passes a limit of a quarter of the maximum heap, it evicts the least recently
 * used entries.
 */
package com.pelvinor.utility;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * Access order (third argument true) means each get moves the entry to the tail, so iteration
     * starts at the least recently used entry.
     */
    private Map<String, Bitmap> cache=Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(10,1.5f,true));//Last argument true for LRU ordering
    /**
     * Running sum of sizeOf over the stored bitmaps, changed in put, trimToSize and clear while
     * the cache lock is held.
     */
    private long size=0;//current allocated size
    private long maxSize=1024*1024;//max memory in bytes

    /**
     * For example, a 256 MB maximum heap gives a 64 MB limit; the 1 MB initializer is always
     * overwritten here.
     */
    public MemoryCache(){
        //use 25% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory()/4);
    }

    public void setMaxSize(long i){
        maxSize=i;
    }
    public Bitmap get(String imageThumb){
        Bitmap bmap=null;
        try{

            if(!cache.containsKey(imageThumb))
                return null;
            bmap=cache.get(imageThumb);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        return bmap;

    }

    public void put(String id, Bitmap bitmap){
        synchronized(cache){
        try{
            // Subtracting the old bitmap's size before replacing it keeps size equal to the sum of
            // stored bitmaps when a key is reused.
            if(cache.containsKey(id)){
                size-=sizeOf(cache.get(id));
            }
            cache.put(id, bitmap);
            size+=sizeOf(bitmap);
            trimToSize();
        }catch(Throwable th){
            th.printStackTrace();
        }
        }
    }

    private void trimToSize() {
        if(size>maxSize){
            Iterator<Map.Entry<String, Bitmap>> iter=cache.entrySet().iterator();//least recently accessed item will be the first one iterated
            while(iter.hasNext()){
                Map.Entry<String, Bitmap> entry=iter.next();
                // Evicts from the head until the total is at or under the limit. Iterating is only
                // done while put holds the cache lock.
                size-=sizeOf(entry.getValue());
                iter.remove();
                if(size<=maxSize)
                    break;
            }
        }

    }

    public void clear() {
        try{
            synchronized(cache){
                cache.clear();
                size=0;
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }

    }

    long sizeOf(Bitmap bitmap) {
        // Counts bytes of pixel data. For example, a 1080-pixel-wide ARGB_8888 bitmap has 4320 row
        // bytes, so 720 rows give 3,110,400 bytes.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
