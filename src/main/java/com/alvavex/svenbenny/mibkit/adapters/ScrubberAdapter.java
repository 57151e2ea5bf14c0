/*
 * Supplies thumbnails for a Gallery, one per vertical of an MIBIssue. getView builds each
 * thumbnail path from the issue's base path, the vertical's folder name and an orientation suffix,
 * then decodes the file through MibUtils with a key built from the issue's key fields. For
 * center-cropped issues it leaves side strips undrawn, and when the issue has an overlay vertical
 * it draws that vertical's thumbnail on top. Every returned view gets the same Gallery layout
 * params, sized from dimension resources in the constructor.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PageMetrics;

import java.io.File;

public final class ScrubberAdapter extends BaseAdapter
{
    private MIBIssue issue;
    private int previewHeight;
    private int previewWidth;
    private Gallery.LayoutParams galleryParams;

    public ScrubberAdapter(Resources resources, MIBIssue issue)
    {
        // getDimension returns pixels as a float, and the cast truncates, so 119.8 becomes 119.
        this.previewHeight = (int) resources.getDimension(R.dimen.default_scrubber_preview_height);
        this.previewWidth = (int) resources.getDimension(R.dimen.default_scrubber_preview_width);
        // Created once and shared by every view that getView returns.
        this.galleryParams = new Gallery.LayoutParams(this.previewWidth, this.previewHeight);

        this.issue = issue;
    }

    @Override
    public final int getCount()
    {
        return this.issue.verticals.size();
    }

    @Override
    public final Object getItem(int position)
    {
        // No model object is handed out, and getItemId returns the position itself, so callers
        // work by index.
        return null;
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(int index, View convertView, ViewGroup parent)
    {
        // A recycled view is reused as it is. The code below overwrites its bitmap and layout
        // params, so nothing from its previous position survives.
        ImageView thumbnail = (ImageView) convertView;

        if (thumbnail == null)
        {
            thumbnail = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.scrubber_thumbnail,null);
        }

        int orientation = thumbnail.getContext().getResources().getConfiguration().orientation;

        VerticalListElement vertical = this.issue.verticals.get(index);

        String path = this.issue.basePath + File.separator +
                "verticals" + File.separator + vertical.folderName;
        path = path + File.separator + "thumbnails" + File.separator +
                vertical.folderName;
        String thumbPath;
        // Configuration orientation 1 is portrait and selects the _stwt_ file, and any other value
        // picks _stlwt_. For a folder named v1 in portrait, the path ends in
        // verticals/v1/thumbnails/v1_stwt_00.jpg.
        if (orientation == 1)
        {
            thumbPath = path +  "_stwt_00.jpg";
        }
        else
        {
            thumbPath = path +  "_stlwt_00.jpg";
        }

        String key = MibUtils.buildKey(this.issue.keyBase, this.issue.keySalt);
        // decodeFile returns null when the file cannot be decoded, and that null is carried
        // through and checked below.
        Bitmap thumb1 = BitmapFactory.decodeFile(MibUtils.getDecryptedPath(thumbPath,key));

        int halfCenterOffset = 0;
        if (this.issue.centerCrop && (thumb1 != null))
        {
            PageMetrics metrics = new PageMetrics(thumb1.getWidth(),
                    thumb1.getHeight(), orientation, this.issue.pageWidth,this.issue.pageHeight);


            float targetWidthF = this.issue.pageWidth;
            float targetHeightF = this.issue.pageHeight;

            // The short and the long side make the scale independent of how the thumbnail is
            // rotated.
            float shortSide = Math.min(thumb1.getWidth(), thumb1.getHeight());
            float longSide = Math.max(thumb1.getWidth(), thumb1.getHeight());

            // Takes the smaller of the two ratios. A 200x300 thumbnail against a 100x150 page
            // gives 2 and 2, so scale is 2; against a 100x100 page it gives 2 and 3, so scale is
            // still 2.
            float scale = shortSide / targetWidthF < longSide / targetHeightF
                    ? shortSide / targetWidthF : longSide / targetHeightF;

            // treat scales very close to 1 as exactly 1
            if ((scale > 0.99F) && (scale < 1.01F))
            {
                scale = 1.0F;
            }

            // Rounded to the nearest pixel, this many pixels are left undrawn at each side below.
            halfCenterOffset = (int) (metrics.scaledWidth * scale + 0.5F);
        }

        Bitmap thumb2;
        Rect sub;

        if (this.issue.overlay != null)
        {
            path = this.issue.basePath + File.separator +
                    "verticals" + File.separator;
            path = path + this.issue.overlay.folderName;
            path = path + File.separator + "thumbnails" + File.separator + this.issue.overlay.folderName;

            if (orientation == 1)
            {
                thumbPath = path +  "_stwt_00.png";
            }
            else
            {
                thumbPath = path + "_stlwt_00.png";
            }

            thumb2 = BitmapFactory.decodeFile(MibUtils.getDecryptedPath(thumbPath,
                    key));

            // Both layers are drawn into a bitmap as large as the bigger of the two, with the
            // overlay on top. If either bitmap failed to decode, the view's image is cleared.
            if ((thumb1 != null) && (thumb2 != null))
            {
                int newWidth = Math.max(thumb1.getWidth(), thumb2.getWidth());
                int newHeight = Math.max(thumb1.getHeight(), thumb2.getHeight());
                // With a 400-pixel-wide result and an offset of 50, the copied region runs from x
                // 50 to 350. Source and destination rects are equal, so nothing is scaled; only
                // the side strips are skipped.
                sub = new Rect(halfCenterOffset, 0, newWidth - halfCenterOffset, newHeight);	// left, top, right, bottom

                // The composite takes the overlay's config, and only the region inside sub is
                // drawn into it from either layer.
                Bitmap result = Bitmap.createBitmap(newWidth, newHeight, thumb2.getConfig());

                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(thumb1, sub, sub, null);
                canvas.drawBitmap(thumb2, sub, sub, null);

                thumbnail.setImageBitmap(result);
            }
            else
            {
                thumbnail.setImageBitmap(null);
            }
        }
        else
        {
            if (this.issue.centerCrop && (thumb1 != null))
            {
                int newWidth = thumb1.getWidth();
                int newHeight = thumb1.getHeight();

                sub = new Rect(halfCenterOffset, 0, newWidth - halfCenterOffset, newHeight);	// left, top, right, bottom

                thumb2 = Bitmap.createBitmap(newWidth, newHeight, thumb1.getConfig());

                Canvas canvas = new Canvas(thumb2);
                canvas.drawBitmap(thumb1, sub, sub, null);
            }
            else
            {
                // Without center crop the decoded bitmap is shown directly, and that includes null
                // when decoding failed.
                thumb2 = thumb1;
            }

            thumbnail.setImageBitmap(thumb2);
        }

        thumbnail.setLayoutParams(galleryParams);
        return thumbnail;
    }
}
