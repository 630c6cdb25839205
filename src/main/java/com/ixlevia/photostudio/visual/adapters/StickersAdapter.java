/*
 * Binds sticker miniatures to ImageViews of previewSize pixels and tags each view with its
 * miniature so a tap can find it again. Previews come from getPreview. It uses the miniature's
 * cached bitmap if there is one; otherwise, for a Clipart, it renders the PNG or SVG from a
 * resource or a file and caches the result. A tap treats the context as an Activity: it sets the
 * result and finishes. A single selection index frames one cell in the selection colour.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Miniature;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * A grid of sticker previews. A tap hands the sticker's id ("id") back to the chooser's caller
 * with RESULT_OK and closes the chooser.
 */
public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.Holder> implements View.OnClickListener {
    private final Context context;
    /**
     * The adapter's own vector: setData and release change only this copy, never the caller's
     * vector.
     */
    private final Vector<Miniature> items = new Vector<>();
    private final int previewSize;
    /**
     * -1 frames no cell.
     */
    private int selection = -1;

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView view) {
            super(view);
        }
    }

    public StickersAdapter(Context context, Vector<? extends Miniature> items, int previewSize) {
        this.context = context;
        this.previewSize = previewSize;
        this.items.addAll(items);
    }

    public void setData(Vector<? extends Miniature> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    /** The sticker at the position is framed in the selection colour; -1 frames none. */
    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    public void release() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        // A cell of a grid is as wide as its column; one of a row is square.
        boolean row = ((RecyclerView) parent).getLayoutManager().canScrollHorizontally();
        // In a horizontal row the cell is previewSize square. In a grid it fills the column width
        // and is previewSize tall.
        view.setLayoutParams(new RecyclerView.LayoutParams(row ? previewSize : ViewGroup.LayoutParams.MATCH_PARENT, previewSize));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setOnClickListener(this);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Miniature item = items.get(position);
        ImageView view = (ImageView) holder.itemView;
        // onClick reads the miniature back from this tag.
        view.setTag(item);
        view.setImageBitmap(getPreview(context.getResources(), item, previewSize));
        // Every bind sets one colour or the other, so a recycled view never keeps a stale frame.
        view.setBackgroundColor(context.getResources().getColor(position == selection
                ? R.color.selection_color : R.color.sticker_preview_background));
    }

    @Override
    public void onClick(View view) {
        // The cast requires an Activity context; any other context throws ClassCastException here.
        Activity activity = (Activity) context;
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("id", ((Miniature) view.getTag()).getId()));
        activity.finish();
    }

    /** The cached preview, else one drawn from the sticker's file and cached; null if unreadable. */
    public static Bitmap getPreview(Resources res, Miniature item, int size) {
        // A miniature that reports itself cached but holds a null bitmap is also drawn again.
        Bitmap bitmap = item.isCached() ? item.getBitmap() : null;
        // A non-Clipart miniature without a cached bitmap gets no preview and nothing is cached
        // for it.
        if (bitmap == null && item instanceof Clipart) {
            try {
                bitmap = drawPreview(res, (Clipart) item, size);
            } catch (Exception e) {
                // a missing or broken file has no preview
            }
            item.saveToCache(bitmap);
        }
        return bitmap;
    }

    private static Bitmap drawPreview(Resources res, Clipart clipart, int size) throws Exception {
        int resId = clipart.getResourceId();
        if (clipart.isPng()) {
            // A resource id of 0 means the sticker is read from its file path instead. If decoding
            // returns null, the next line throws, and getPreview's catch turns that into a null
            // preview.
            Bitmap bitmap = resId != 0 ? BitmapFactory.decodeResource(res, resId) : BitmapFactory.decodeFile(clipart.getFullPath());
            // The scale is capped at 1, so a PNG is only ever shrunk. For example, 400 x 200 into
            // 100 gives a scale of 0.25 and a 100 x 50 result, while 50 x 30 stays as it is. The
            // max(1, …) keeps a very thin side from rounding to 0.
            float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        Picture picture = (resId != 0 ? com.larvalabs.svgandroid.SVGParser.getSVGFromResource(res, resId)
                : com.larvalabs.svgandroid.SVGParser.getSVGFromInputStream(new FileInputStream(clipart.getFullPath()))).getPicture();
        // Fitted into the square and centred, e.g. a 200 x 100 picture in 100 px: scale 0.5, 25 px down.
        float scale = Math.min((float) size / picture.getWidth(), (float) size / picture.getHeight());
        // An ARGB_8888 bitmap starts fully transparent, so the area around the fitted picture
        // stays clear.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The translate comes before the scale, so the centring offset is in output pixels, not
        // picture units.
        canvas.translate((size - picture.getWidth() * scale) / 2, (size - picture.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawPicture(picture);
        return bitmap;
    }
}
