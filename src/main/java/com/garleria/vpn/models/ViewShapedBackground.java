/*
 * Custom RelativeLayout that paints a decorative backdrop behind its children: five filled
 * concentric circles centred horizontally above the top edge, largest first so each smaller one
 * covers the middle of the last, plus two cloud bitmaps at the left and right edges. Sizes and
 * offsets are scaled down when VersionUtils reports Android TV.
 */
package com.garleria.vpn.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garleria.vpn.R;
import com.garleria.vpn.utils.VersionUtils;

public class ViewShapedBackground extends RelativeLayout {

    public ViewShapedBackground(Context context) {
        super(context);
    }

    public ViewShapedBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewShapedBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewShapedBackground(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    /**
     * Android calls onDraw for a ViewGroup only when it is not marked will-not-draw, which by
     * default takes a background; children are drawn after this method returns.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        final int x = width / 2;
        // Centre sits 100 px above the view, so only the lower parts of the circles show.
        final int y = -100;
        final int radius1 = 100;
        final int cloud1Margin = 300;
        final int cloud2Margin = 350;

        // Example at width 1080: x and radius are 540, giving circle radii 1080, 890, 740, 590 and
        // 440; on TV radius is 270 and the radii are 980, 620, 470, 320 and 170.
        int radius = x;

        if(VersionUtils.isAndroidTV()){
            radius = x / 2;
        }

        Resources res = getResources();

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(res.getColor(R.color.color1));
        paint1.setStyle(Paint.Style.FILL);
        paint1.setAntiAlias(true);
        if(VersionUtils.isAndroidTV()){
            // Outermost circle uses the full view width as radius, less 100 on TV.
            canvas.drawCircle(x, y, width - radius1, paint1);
        }else {
            canvas.drawCircle(x, y, width, paint1);
        }

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(res.getColor(R.color.color2));
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        canvas.drawCircle(x, y, radius + 350, paint2);

        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setColor(res.getColor(R.color.color3));
        paint3.setStyle(Paint.Style.FILL);
        paint3.setAntiAlias(true);
        canvas.drawCircle(x, y, radius + 200, paint3);

        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint4.setColor(res.getColor(R.color.color4));
        paint4.setStyle(Paint.Style.FILL);
        paint4.setAntiAlias(true);
        canvas.drawCircle(x, y, radius + 50, paint4);

        Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint5.setColor(res.getColor(R.color.color5));
        paint5.setStyle(Paint.Style.FILL);
        paint5.setAntiAlias(true);
        canvas.drawCircle(x, y, radius - 100, paint5);

        // cloud_1 sits flush left and cloud_2 flush right, with tops at 300 and 350 px, halved to
        // 150 and 175 on TV; both bitmaps are decoded on each draw.
        if(VersionUtils.isAndroidTV()) {
            canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.cloud_1), 0, cloud1Margin - 150, new Paint());
            Bitmap cloud2 = BitmapFactory.decodeResource(res, R.drawable.cloud_2);
            canvas.drawBitmap(cloud2, width - cloud2.getWidth(), cloud2Margin - 175, new Paint());
        }else{
            canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.cloud_1),
                    0, cloud1Margin,
                    new Paint());
            Bitmap cloud2 = BitmapFactory.decodeResource(res,
                    R.drawable.cloud_2);
            canvas.drawBitmap(cloud2, width - cloud2.getWidth(),
                    cloud2Margin, new Paint());
        }


        // Runs after the custom shapes, so anything the parent draws lands on top of them.
        super.onDraw(canvas);
    }
}
