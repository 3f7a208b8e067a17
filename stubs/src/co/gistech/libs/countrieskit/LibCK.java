package co.gistech.libs.countrieskit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Stand-in for the countries kit library (not served): country names from the JVM's locale data,
 * flags from the app's drawable named like the country code, drawn into a bitmap.
 */
public final class LibCK {

    /** Null when there is no drawable of that name. */
    public static Drawable getFlagDrawable(Context context, String countryCode) {
        if (countryCode == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(countryCode.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        Drawable flag = id == 0 ? null : ContextCompat.getDrawable(context, id);
        if (flag == null || flag instanceof BitmapDrawable) {
            return flag;
        }
        int width = Math.max(1, flag.getIntrinsicWidth());
        int height = Math.max(1, flag.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        flag.setBounds(0, 0, width, height);
        flag.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Null when the code is no ISO country. */
    public static String getCountryNameByCode(Context context, String code) {
        if (code == null || code.length() != 2) {
            return null;
        }
        String name = new Locale("", code.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
        return name.isEmpty() || name.equalsIgnoreCase(code) ? null : name;
    }
}
