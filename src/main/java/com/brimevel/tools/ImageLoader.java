/*
 * Loads bitmaps into Android views, as backgrounds or as image sources, and caches each decoded
 * Bitmap so later loads of the same image reuse it. Integer resource ids go to one cache and image
 * names to another. Both caches are created lazily, so either can be null until the first load or
 * addBitmap call for its key type. Every public load method catches OutOfMemoryError, logs it and
 * returns false instead of throwing. The recycle methods call recycle() on cached bitmaps and
 * remove them from the caches, either all of them or by a set of keys to drop or to keep.
 */
package com.brimevel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImageLoader {

    public static final String TAG = "ImageLoader";
    /**
     * Cache keyed by drawable resource id. It is null until the first id-based load or
     * addBitmap(int, Bitmap).
     */
    private SparseArray<Bitmap> bitmapsForImagesWithIds;
    /**
     * Cache keyed by the name exactly as the caller passed it, not by the full file path built
     * from localStorageImagesPath.
     */
    private Map<String, Bitmap> bitmapsForImagesWithNames;
    private Context context;
    /**
     * Prefix joined directly to the image name with no separator added, e.g. "/imgs/" + "a.png"
     * gives "/imgs/a.png", so it must end with a separator when one is needed.
     */
    private String localStorageImagesPath;
    /**
     * Starts false in the constructor. When true, a name that is not found under
     * localStorageImagesPath is looked up in the assets as well.
     */
    private boolean searchInAssets;

    public ImageLoader(Context context, String localStorageImagesPath){
        this.localStorageImagesPath = localStorageImagesPath;
        this.context = context;
        searchInAssets = false;
    }

    public void setSearchInAssets(boolean searchInAssets){
        this.searchInAssets = searchInAssets;
    }

    /**
     * Wraps the cached Bitmap in a new BitmapDrawable on each call, so views share the Bitmap but
     * not the Drawable.
     */
    public boolean loadImageBackground(int idDrawable, View view){
        Log.i(TAG, "loadImageBackground(int, View)");
        try
        {
            Bitmap bitmap = getBitmap(idDrawable, view);

            // setBackground is available only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            else
                view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
            return true;
        }
        catch(OutOfMemoryError o)
        {
            // An OutOfMemoryError thrown while decoding is swallowed here. Because the cache
            // insert comes after the decode, nothing is cached for that id.
            Log.e(TAG, "out of memory");
        }
        return false;
    }

    public boolean loadNinePatchBackground(int idDrawable, ImageView imageView){
        Log.i(TAG, "loadNinePatchBackground(int, View)");
        try
        {
            Bitmap bitmap = getBitmap(idDrawable, imageView);

            Drawable drawable;
            // A chunk is present only when the bitmap was decoded with nine-patch data. Otherwise
            // the code falls back to a plain BitmapDrawable.
            byte[] chunk = bitmap.getNinePatchChunk();

            if(NinePatch.isNinePatchChunk(chunk)){
                // new Rect() supplies empty padding, and null is passed as the source name.
                drawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
            }else{
                drawable = new BitmapDrawable(bitmap);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                imageView.setBackground(drawable);
            else
                imageView.setBackgroundDrawable(drawable);
            return true;
        }
        catch(OutOfMemoryError o)
        {
            Log.e(TAG, "out of memory");
        }
        return false;
    }

    public boolean loadImageBackground(String bitmapName, View view){
        Log.i(TAG, "loadImageBackground(String, View)");
        try
        {
            Bitmap bitmap = getBitmapWithName(bitmapName, view);
            // A null bitmap means the file and the optional assets lookup both gave nothing. The
            // background is then left unchanged and the method returns false.
            if(bitmap != null){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                else
                    view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
                return true;
            }
            return false;
        }
        catch(OutOfMemoryError o)
        {
            Log.e(TAG, "out of memory");
        }
        return false;
    }

    public boolean loadImageSource(int idDrawable, ImageView imageView){
        Log.i(TAG, "loadImageSource(int, ImageView)");
        try
        {
            Bitmap bitmap = getBitmap(idDrawable, imageView);
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            return true;
        }
        catch(OutOfMemoryError o)
        {
            Log.e(TAG, "out of memory");
        }
        return false;
    }

    public boolean loadImageSource(int idDrawable, ImageView imageView, boolean rounded){
        Log.i(TAG, "loadImageSource(int, ImageView, boolean)");
        try
        {
            Bitmap bitmap = getBitmap(idDrawable, imageView);
            if (rounded)
            {
                // The rounded copy replaces only the local variable. The cache keeps the unrounded
                // original, so every rounded load rounds it again, here with a radius of 100.
                bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 100);
            }

            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            return true;
        }
        catch(OutOfMemoryError o)
        {
            Log.e(TAG, "out of memory");
        }
        return false;
    }

    public boolean loadImageSource(String bitmapName, ImageView imageView){
        // Delegates with rounded set to false, so the image is not passed through
        // getRoundedCornerBitmap.
        return loadImageSource(bitmapName, imageView, false);
    }

    public boolean loadImageSource(String bitmapName, ImageView imageView, boolean rounded){
        Log.i(TAG, "loadImageSource(String, ImageView, boolean");
        try
        {

            Bitmap bitmap = getBitmapWithName(bitmapName, imageView);
            if(bitmap == null){
                return false;
            }

            // Debug log of the decoded width and height.
            Log.d("taille de bitmap", bitmap.getWidth()+"-----"+bitmap.getHeight());
            if (rounded)
            {
                bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 100);
            }

            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            return true;
        }
        catch(OutOfMemoryError o)
        {
            Log.e(TAG, "out of memory");
        }
        return false;
    }

    /**
     * Lookup only: it never decodes. It returns null when the cache has not been created or the id
     * is absent.
     */
    public Bitmap getBitmap(int idDrawable)
    {
        return bitmapsForImagesWithIds == null ? null : bitmapsForImagesWithIds.get(idDrawable);
    }

    /**
     * Get-or-load for resource ids. The OutOfMemoryError from BitmapUtils is declared here, and
     * the public callers catch it.
     */
    private Bitmap getBitmap(int idDrawable, View view) throws OutOfMemoryError {
        Bitmap bitmap = null;
        if(bitmapsForImagesWithIds == null){
            // On the first call the new cache is empty, so the lookup is skipped.
            bitmapsForImagesWithIds = new SparseArray<>();
        }else{
            bitmap = bitmapsForImagesWithIds.get(idDrawable);
        }
        if(bitmap == null){
            bitmap = BitmapUtils.loadToViewFromResource(context.getResources(), idDrawable, view);
            // The result is appended even if it is null. Since a null lookup counts as a miss, the
            // next call decodes again. append is a form of put that is fastest when the key is
            // larger than every existing key.
            bitmapsForImagesWithIds.append(idDrawable, bitmap);
        }else{
            Log.i(TAG, "Bitmap reused");
        }
        return bitmap;
    }

    private Bitmap getBitmapWithName(String bitmapName, View view) throws OutOfMemoryError {

        Bitmap bitmap = null;
        if(bitmapsForImagesWithNames == null){
            bitmapsForImagesWithNames = new HashMap<>();
        }else{
            bitmap = bitmapsForImagesWithNames.get(bitmapName);
        }
        if(bitmap == null){
            // The path is the prefix plus the name, e.g. "/imgs/" and "logo.png" give
            // "/imgs/logo.png".
            bitmap = BitmapUtils.loadToViewFromFile(localStorageImagesPath+bitmapName, view);

            if(bitmap == null && searchInAssets){
                bitmap = BitmapUtils.loadToViewFromAssets(bitmapName, view);
            }

            // Only successful loads are cached, so a name that is never found hits the file
            // system, and the assets when enabled, on every call.
            if(bitmap != null){
                bitmapsForImagesWithNames.put(bitmapName, bitmap);
            }
        }else{
            Log.i(TAG, "Bitmap reused");
        }
        return bitmap;
    }

    public void recycleAllImages(){
        Log.i(TAG, "recycleAllImages()");
        recycleAllImagesWithIds();
        recycleAllImagesWithNames();
        // System.gc() only asks the VM to collect; it gives no guarantee of when or whether memory
        // is freed.
        System.gc();
    }

    public void recycleAllImagesWithIds(){
        Log.i(TAG, "recycleAllImagesWithIds()");
        if(bitmapsForImagesWithIds != null){
            int size = bitmapsForImagesWithIds.size();
            for (int i = 0; i < size; i++) {
                Bitmap bitmap = bitmapsForImagesWithIds.valueAt(i);
                // Skips null entries and bitmaps that were already recycled, for example ones
                // recycled elsewhere by a caller.
                if(bitmap != null && !bitmap.isRecycled()){
                        bitmap.recycle();
                }
            }
            // Clearing after the loop drops every id entry, so the next load for any of these ids
            // decodes afresh.
            bitmapsForImagesWithIds.clear();
        }
    }

    public void recycleAllImagesWithNames(){
        Log.i(TAG, "recycleAllImagesWithNames()");
        if(bitmapsForImagesWithNames != null){
            for(Bitmap bitmap : bitmapsForImagesWithNames.values()){
                if(bitmap != null && !bitmap.isRecycled()){
                        bitmap.recycle();
                }
            }
            // As with ids, all name entries are removed, whatever the state of their bitmaps.
            bitmapsForImagesWithNames.clear();
        }
    }

    public void recycleImagesWithIdsInList(Set<Integer> keySet) {
        Log.i(TAG, "recycleImagesWithIdsInList()");
        if(bitmapsForImagesWithIds != null && keySet != null){
            Bitmap bmp;
            // Each Integer is unboxed for SparseArray.get. Ids that are not cached simply return
            // null and are skipped.
            for(Integer idDrawable : keySet){
                bmp = bitmapsForImagesWithIds.get(idDrawable);
                if(bmp != null && !bmp.isRecycled()){
                        bmp.recycle();
                        // An entry is removed only when its bitmap is non-null and not yet
                        // recycled. An entry holding null or a recycled bitmap stays in the cache.
                        bitmapsForImagesWithIds.remove(idDrawable);
                }
            }
        }
    }

    public void recycleImagesWithIdsNotInList(Set<Integer> keySet) {
        Log.i(TAG, "recycleImagesWithIdsNotInList()");
        if(bitmapsForImagesWithIds != null && keySet != null){
            Bitmap bmp;
            // Walks from the end because remove shifts later entries down. Going backwards keeps
            // the indices of entries not yet visited valid.
            for (int i = bitmapsForImagesWithIds.size()-1; i >= 0; i--) {
                int key = bitmapsForImagesWithIds.keyAt(i);
                if(!keySet.contains(key)){
                    bmp = bitmapsForImagesWithIds.valueAt(i);
                    if(bmp != null && !bmp.isRecycled()){
                            bmp.recycle();
                    }
                    // Unlike the in-list version, a key not in keySet is removed even when its
                    // bitmap is null or already recycled.
                    bitmapsForImagesWithIds.remove(key);
                }
            }
        }
    }

    public void recycleImagesWithNamesInList(Set<String> keySet){
        Log.i(TAG, "recycleImagesWithNamesInList()");
        if(bitmapsForImagesWithNames != null && keySet != null){
            Bitmap bmp;
            for(String bitmapName : keySet){
                // Names that are not cached are skipped. As with ids, a cached entry is removed
                // only when its bitmap was live and has just been recycled.
                if(bitmapsForImagesWithNames.keySet().contains(bitmapName)){
                    bmp = bitmapsForImagesWithNames.get(bitmapName);
                    if(bmp != null && !bmp.isRecycled()){
                            bmp.recycle();
                            bitmapsForImagesWithNames.remove(bitmapName);
                    }
                }
            }
        }

    }

    public void recycleImagesWithNamesNotInList(Set<String> keySet){
        Log.i(TAG, "recycleImagesWithNamesNotInList()");
        if(bitmapsForImagesWithNames != null && keySet != null){
            Bitmap bmp;
            // Remove through the iterator so the map can be changed while iterating
            for(Iterator<String> iterator = bitmapsForImagesWithNames.keySet().iterator(); iterator.hasNext();){
                String bitmapName = iterator.next();
                // Every cached name absent from keySet is dropped, even when its bitmap was null
                // or already recycled. Names in keySet stay cached.
                if(!keySet.contains(bitmapName)){
                    bmp = bitmapsForImagesWithNames.get(bitmapName);
                    if(bmp != null && !bmp.isRecycled()){
                            bmp.recycle();
                    }
                    iterator.remove();
                }
            }
        }

    }

    public void addBitmap(int idDrawable, Bitmap bitmap){
        if(bitmapsForImagesWithIds == null){
            bitmapsForImagesWithIds = new SparseArray<>();
        }
        // put replaces any bitmap already stored for this id without recycling it, and the old
        // bitmap is no longer reachable through the cache.
        bitmapsForImagesWithIds.put(idDrawable, bitmap);
    }

    public void addBitmap(String bitmapName, Bitmap bitmap){
        if(bitmapsForImagesWithNames == null){
            bitmapsForImagesWithNames = new HashMap<>();
        }
        // Replaces any earlier bitmap for the same name without recycling it. The name is used as
        // the key directly, the same way getBitmapWithName looks it up.
        bitmapsForImagesWithNames.put(bitmapName, bitmap);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Later loads take their Resources from this context. Bitmaps already cached are kept.
        this.context = context;
    }

    public String getLocalStorageImagesPath() {
        return localStorageImagesPath;
    }

    public void setLocalStorageImagesPath(String localStorageImagesPath) {
        // Affects only names not yet cached. Names cached under the old path keep their bitmaps.
        this.localStorageImagesPath = localStorageImagesPath;
    }

    public SparseArray<Bitmap> getBitmapsForImagesWithIds() {
        // Returns the live cache itself, which may be null. Changes through it affect the loader's
        // lookups.
        return bitmapsForImagesWithIds;
    }

    public void setBitmapsForImagesWithIds(SparseArray<Bitmap> bitmapsForImagesWithIds) {
        // Replaces the whole id cache without recycling the bitmaps in the old one. Passing null
        // makes the next load create a fresh cache.
        this.bitmapsForImagesWithIds = bitmapsForImagesWithIds;
    }

    public Map<String, Bitmap> getBitmapsForImagesWithNames() {
        return bitmapsForImagesWithNames;
    }

    public void setBitmapsForImagesWithNames(Map<String, Bitmap> bitmapsForImagesWithNames) {
        // Replaces the name cache the same way: the old bitmaps are not recycled, and null leads
        // to lazy re-creation.
        this.bitmapsForImagesWithNames = bitmapsForImagesWithNames;
    }
}
