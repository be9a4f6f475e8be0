/*
 * Provides static helpers used across the app: reading a device serial number from system
 * properties through reflection and reporting the raw values, parsing and reformatting date
 * strings, styling and showing toasts, reading booleans and number lists from string resources,
 * small view and window tweaks, and measuring free storage where the APK sits. The serial lookup
 * hands its raw values to buildSerialNumberRequest, which joins them with '+' and passes them to a
 * SaveSerialNumbersTask. The storage helpers chain from getAppSourceDir to the internal or
 * external free-space reader. The class holds no mutable state, and each method works only on its
 * arguments, platform services and the constants declared here.
 */
package com.brimevel.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimevel.platform.AppManager;
import com.brimevel.platform.SaveSerialInterface;
import com.brimevel.platform.server.SaveSerialNumbersTask;
import com.example.dynseolibrary.R;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers reach them through the class name.
 */
public class Tools {

    /**
     * These three strings are the possible results of getAppSourceDir.
     * getAvailableMemorySizeOnDeviceLong compares against INTERNAL_STORAGE and EXTERNAL_STORAGE
     * with equals, so changing their text changes only the labels, not the branching.
     */
    public static final String NOT_INSTALLED = "notInstalled";
    public static final String INTERNAL_STORAGE = "internal";
    public static final String EXTERNAL_STORAGE = "external";

    private static final String TAG = "Tools";

    public static final int FILE_TYPE_AUDIO = 1;
    public static final int FILE_TYPE_IMAGE = 2;


    // Tries the system properties ril, sys, then ro/boot; on failure keeps the last value read
    public static String getManufacturerSerialNumber(SaveSerialInterface ssi) {
        // serial starts as null, so if reflection fails before the first read, the final check
        // below returns "undefined".
        String serial = null, bootSerialNo;
        try {
            // SystemProperties is loaded by name, and its two-argument get(key, default) is called
            // reflectively. get is static, so the Class object passed as receiver is ignored. The
            // default "undefined" is a value isSerialNumberValid rejects.
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) (get.invoke(c, "ril.serialnumber", "undefined"));
            // Example: a ril value of "R58M12XYZ" passes validation and is returned, while
            // "00000000" fails and the sys property is tried next.
            if (isSerialNumberValid(serial)) {
                Log.i(TAG, "serial number from ril = " + serial);
            } else {
                serial = (String) (get.invoke(c, "sys.serialnumber", "undefined"));
                Log.i(TAG, "serial number from sys = " + serial);
                if (!isSerialNumberValid(serial)) {
                    serial = (String) (get.invoke(c, "ro.serialno", "undefined"));
                    Log.i(TAG, "serial number from ro = " + serial);
                    // The boot serial is read after ro.serialno and used when ro.serialno is
                    // invalid; when neither is valid the returned serial becomes "undefined".
                    bootSerialNo = (String) (get.invoke(c, "ro.boot.serialno", "undefined"));
                    // Reached only when ril and sys both failed validation, so the raw values are
                    // saved for later inspection whatever the checks decide.
                    buildSerialNumberRequest(ssi, serial, bootSerialNo);
                    if (!isSerialNumberValid(serial)) {
                        serial = isSerialNumberValid(bootSerialNo) ? bootSerialNo : "undefined";
                    }
                }
            }

        } catch (Exception e) {
            // Any reflection failure lands here. Build.SERIAL is only logged, not assigned, so the
            // result is whatever serial held when the exception struck, or "undefined" if it was
            // still null.
            Log.i(TAG, "serial number from build = " + android.os.Build.SERIAL);
        }

        // On the paths without an exception, serial is by now either a valid value or "undefined".
        // Only an exception part-way through can leave some other value here.
        if (serial == null || serial.equals("undefined")) {
            return "undefined";
        }

        // A fixed locale makes upper-casing give the same result on every device, whatever its
        // default locale. Example: "r58m12xyz" becomes "R58M12XYZ".
        return serial.toUpperCase(Locale.FRENCH);
    }

    // Collects the serial number properties and saves them through SaveSerialNumbersTask
    public static void buildSerialNumberRequest(SaveSerialInterface ssi, String serialno, String bootSerialNo) {
        // The request reads the ril and sys properties again itself but takes the ro and boot
        // values from the arguments, so callers pass in the values they have already read.
        String serialNumberRequest;

        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // A full request looks like
            // "ril.serialnumber:A+sys.serialnumber:B+ro.serialno:C+ro.boot.serialno:D", with the
            // key prefixes taken from the constants below.
            serialNumberRequest = RIL + get.invoke(c, "ril.serialnumber", "undefined");
            serialNumberRequest = serialNumberRequest + "+" + SYS + get.invoke(c, "sys.serialnumber", "undefined");
            serialNumberRequest = serialNumberRequest + "+" + RO + serialno;
            serialNumberRequest = serialNumberRequest + "+" + BOOT + bootSerialNo;

        } catch (Exception ex) {
            ex.printStackTrace();

            // If reflection fails, only the two values passed in are sent, for example
            // "ro.serialno:C+ro.boot.serialno:D".
            serialNumberRequest = RO + serialno + "+" + BOOT + bootSerialNo;
        }

        // The task receives the callback interface, both raw values and the joined string, and is
        // started with execute().
        SaveSerialNumbersTask saveSerialNumbersTask =
                new SaveSerialNumbersTask(ssi, serialno, bootSerialNo, serialNumberRequest);
        saveSerialNumbersTask.execute();
    }

    /**
     * These are the key labels placed before each value in the request, each spelled as the
     * property name it stands for.
     */
    private final static String RIL = "ril.serialnumber:";
    private final static String RO = "ro.serialno:";
    private final static String SYS = "sys.serialnumber:";
    private final static String BOOT = "ro.boot.serialno:";

    /**
     * A serial is rejected when it is null, equals "undefined" in any case, starts with six zeros,
     * or contains the run 123456 or ABCDEF, the last checked case-insensitively. Examples:
     * "0000001A" fails on the zero prefix, "X123456Y" on the digit run and "r5abcdefz" on the
     * letter run, while "R58M12" passes.
     */
    protected static boolean isSerialNumberValid(String serialNumber) {
        return serialNumber != null
                && !serialNumber.equalsIgnoreCase("undefined")
                && !serialNumber.startsWith("000000")
                && !serialNumber.contains("123456")
                && !serialNumber.toUpperCase().contains("ABCDEF");
    }

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9]"
            + "[a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");


    /**
     * Parses in the default locale and time zone. It returns null for null input or text that
     * fails to parse. SimpleDateFormat is lenient by default, so out-of-range fields roll over
     * instead of failing, and parse ignores trailing text after the day.
     */
    public static Date parseDate(String dateString) {
        Date formattedDate = null;
        if (dateString != null) {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                formattedDate = inFormat.parse(dateString);
            } catch (ParseException ex) {

            }
        }

        return formattedDate;
    }

    /**
     * This is the same as parseDate but needs hours and minutes too. A string holding only the
     * date part fails and gives null.
     */
    public static Date parseDateComplete(String dateString) {
        Date formattedDate = null;
        if (dateString != null) {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                formattedDate = inFormat.parse(dateString);
            } catch (ParseException ex) {

            }
        }

        return formattedDate;
    }


    /**
     * Locale.US keeps the digits ASCII. The pattern matches the one parseDateComplete reads, so
     * the two round-trip to the minute. Null input gives the empty string, not null.
     */
    public static String dateTimeToString(Date dat) {
        String dateString = "";
        if (dat != null) {

            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            dateString = out.format(dat);
        }
        return dateString;
    }


    /**
     * The three one-argument formatters take their output pattern from AppManager's singleton,
     * while the two-argument forms take it from the caller.
     */
    public static String formattedAsDate(String date) {
        return genericDateTimeFormatter(date, "yyyy-MM-dd", AppManager.getAppManager().getDateFormat());
    }

    public static String formattedAsDateTime(String date) {
        return genericDateTimeFormatter(date, "yyyy-MM-dd HH:mm", AppManager.getAppManager().getDateTimeFormat());
    }

    public static String formattedAsDateTimeWithoutYear(String date) {
        return genericDateTimeFormatter(date, "yyyy-MM-dd HH:mm", AppManager.getAppManager().getDateTimeWithoutYearFormat());
    }

    public static String formattedAsDate(String date, String format) {

        return genericDateTimeFormatter(date, "yyyy-MM-dd", format);
    }

    public static String formattedAsDateTime(String date, String format) {

        return genericDateTimeFormatter(date, "yyyy-MM-dd HH:mm", format);
    }

    /**
     * Returns the input unchanged when it is null, when the output pattern equals the input
     * pattern, or when anything throws, including an unparseable date. Callers therefore get
     * either the reformatted text or their own string back. outputFormat must be non-null because
     * equals is called on it. Input is parsed with Locale.US, but output uses the default locale,
     * so month names follow the device language.
     */
    private static String genericDateTimeFormatter(String date, String inputFormat, String outputFormat) {
        if (date != null && !outputFormat.equals(inputFormat)) {
            try {
                SimpleDateFormat inFormat = new SimpleDateFormat(inputFormat, Locale.US);
                Date datetimeInput = inFormat.parse(date);
                SimpleDateFormat outFormat = new SimpleDateFormat(outputFormat);
                return outFormat.format(datetimeInput);
            } catch (Exception e) {
                return date;
            }
        } else
            return date;
    }

    /**
     * Both dates are compared by formatting them with the date_time_format_slashes pattern, so
     * whether two instants count as the same day depends on which fields that pattern prints.
     */
    public static String formatTodayYesterdayOrTommorrow(Context context, Date date) {
        Date today = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat(context.getResources().getString(R.string.date_time_format_slashes));
        String fin = "";
        Calendar cal = Calendar.getInstance();

        String todayStr = fmt.format(today);
        String dateStr = fmt.format(date);
        if (todayStr.equals(dateStr)) {
            fin = context.getString(R.string.today);
        } else {
            cal.setTime(today);
            cal.add(Calendar.DATE, -1);

            if (fmt.format(cal.getTime()).equals(dateStr)) {
                fin = context.getString(R.string.yesterday);
            } else {
                // The step is +2 because cal already sits one day before today, so this lands on
                // tomorrow.
                cal.add(Calendar.DATE, 2);

                if (fmt.format(cal.getTime()).equals(dateStr)) {
                    fin = context.getString(R.string.tomorrow);
                } else {
                    // None of the three matched, so the date is shown in the same pattern used for
                    // the comparisons.
                    fin = fmt.format(date);
                }
            }
        }

        return fin;
    }

    /**
     * Both patterns use the default locale. Only ParseException is caught, so an invalid pattern
     * in either argument throws IllegalArgumentException to the caller, while an unparseable date
     * returns modifiedDate unchanged.
     */
    public static String modifyFormatDate(String initFormat, String modifiedDate, String endFormat) {
        try {
            SimpleDateFormat outputFormat = new SimpleDateFormat(endFormat);
            return outputFormat.format(
                    new SimpleDateFormat(initFormat).parse(modifiedDate)
            );
        } catch (ParseException e) {
            Log.d("ERROR", "parsing Date");
        }

        return modifiedDate;
    }

    /**
     * Returns true only when dateToVerify falls strictly after reference shifted by days calendar
     * days. Example: with days = 7 and reference at noon, a date eight days later at noon gives
     * true, but exactly seven days later gives false, since before is strict. Negative days shift
     * backwards.
     */
    public static boolean isOlderThan(Date reference, Date dateToVerify, int days) {
        GregorianCalendar date2 = new GregorianCalendar();
        date2.setTime(reference);
        date2.add(Calendar.DATE, days);
        return date2.getTime().before(dateToVerify);
    }

    /**
     * The one-argument toast helpers pass Gravity.CENTER to their three-argument forms below.
     */
    public static Toast showToastBackgroundWhite(Context context, CharSequence text) {
        return showToastBackgroundWhite(context, text, Gravity.CENTER);
    }

    public static Toast showToast(Context context, CharSequence text) {
        return showToast(context, text, Gravity.CENTER);
    }

    /**
     * Every toast helper here uses LENGTH_LONG. The two Long variants differ from the
     * three-argument ones only by a fixed centre gravity and by calling show() twice on the same
     * Toast.
     */
    public static Toast showToastLongBackgroundWhite(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The text is styled by finding the platform id android.R.id.message inside the toast's
        // own view.
        toast.getView().setBackgroundResource(R.drawable.background_round_white_half_transparent2);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTypeface(null, Typeface.BOLD);
        // A zero-radius shadow layer removes any shadow the default toast text style draws.
        tv.setShadowLayer(0, 0, 0, 0);
        toast.show();
        toast.show();

        return toast;
    }

    public static Toast showToastLong(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.getView().setBackgroundResource(R.drawable.background_round_black);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTypeface(null, Typeface.BOLD);
        toast.show();
        toast.show();

        return toast;
    }

    /**
     * The gravity argument places the toast with zero x and y offsets. The centring on the inner
     * TextView only aligns the text inside the toast.
     */
    public static Toast showToastBackgroundWhite(Context context, CharSequence text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.getView().setBackgroundResource(R.drawable.background_round_white_half_transparent2);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setShadowLayer(0, 0, 0, 0);
        toast.show();

        return toast;
    }

    public static Toast showToast(Context context, CharSequence text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);

        toast.getView().setBackgroundResource(R.drawable.background_round_black);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tv.setTypeface(null, Typeface.BOLD);
        toast.show();

        return toast;
    }

    /**
     * The match is case-insensitive, so "TRUE" or "True" count, while any other text, including
     * "1" or "yes", yields false. Resources.getString throws for an unknown id.
     */
    public static boolean isResourceTrue(Context context, int id) {
        boolean res = false;
        String s = context.getResources().getString(id);
        if (s != null && s.equalsIgnoreCase("true"))
            res = true;

        return res;
    }

    /**
     * The name is looked up as a string resource in this package. An unknown name gives id 0, and
     * so false rather than an exception.
     */
    public static boolean isResourceTrue(Context context, String s) {
        boolean res = false;
        int resId = context.getResources().getIdentifier(s, "string", context.getPackageName());
        if (resId != 0)
            res = Tools.isResourceTrue(context, resId);

        return res;
    }

    /**
     * Works like the lookup above for any resource type. If the name is not found, defId is
     * returned unchanged.
     */
    public static int getResourceIdByName(Context context, String s, int defId, String type) {
        int id = defId;
        int resId = context.getResources().getIdentifier(s, type, context.getPackageName());
        if (resId != 0)
            id = resId;

        return id;
    }

    /**
     * Splits on commas without trimming, so a piece with spaces never equals "true". Example:
     * "true, true" gives [true, false], and an empty string gives a single false.
     */
    public static boolean[] booleanResourceArray(Context context, int id) {
        boolean[] res = null;
        String s = context.getResources().getString(id);

        if (s != null) {
            String[] sa = s.split(",");
            res = new boolean[sa.length];

            for (int i = 0; i < sa.length; i++)
                res[i] = sa[i].equalsIgnoreCase("true");
        }

        return res;
    }

    /**
     * Integer.parseInt gets each piece as it is, so "1,2,3" gives [1, 2, 3], while "1, 2" or an
     * empty piece throws NumberFormatException.
     */
    public static int[] intResourceArray(Context context, int id) {
        int[] res = null;
        String s = context.getResources().getString(id);

        if (s != null) {
            String[] s2 = s.split(",");
            res = new int[s2.length];

            for (int i = 0; i < s2.length; i++)
                res[i] = Integer.parseInt(s2[i]);
        }

        return res;
    }

    /**
     * Unlike the int version, Float.parseFloat accepts spaces around each piece, so "0.5, 1" gives
     * [0.5, 1.0]. An empty piece still throws NumberFormatException.
     */
    public static float[] floatResourceArray(Context context, int id) {
        float[] res = null;
        String s = context.getResources().getString(id);

        if (s != null) {
            String[] s2 = s.split(",");
            res = new float[s2.length];

            for (int i = 0; i < s2.length; i++)
                res[i] = Float.parseFloat(s2[i]);
        }

        return res;
    }

    /**
     * Draws the resource bitmap through a clamped shader into a new bitmap of the same size,
     * filling only a rounded rectangle with 100-pixel corner radii. For a 200x200 image the radius
     * is half the side, so the result is a circle. The drawable must be a BitmapDrawable, or the
     * cast throws.
     */
    public static void setRoundedCornersImageView(Context context, int img, ImageView iv) {
        Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(img)).getBitmap();
        Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        RectF rect = new RectF(0.0f, 0.0f, bm.getWidth(), bm.getHeight());
        float roundPx = 100;
        canvas.drawRoundRect(rect, roundPx, roundPx, paint);
        iv.setImageBitmap(output);
    }

    /**
     * matches() requires the whole string to fit the pattern, and a null email throws
     * NullPointerException.
     */
    public static boolean isEmailValid(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * The home screen is started before this process kills itself, so the launcher comes forward,
     * and code after this call in the caller does not run.
     */
    public static void quitAppCompletely(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Holding the button scrolls by 100 pixels after 300 ms and then every 100 ms until release.
     * Because onTouch returns false, the button still gets the events, so its click listener adds
     * one more 100-pixel step on release, and a plain tap scrolls once.
     */
    public static void scrollToOnButtonClick(HorizontalScrollView hsv, Button button, boolean scrollToRight) {

        button.setOnTouchListener(new View.OnTouchListener() {
            // mHandler is non-null exactly while a press is active, and it doubles as the flag
            // checked by both touch branches.
            private Handler mHandler;

            private long mInitialDelay = 300;
            private long mRepeatDelay = 100;

            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    if (scrollToRight)
                        hsv.scrollTo(hsv.getScrollX() + 100, hsv.getScrollY());
                    else
                        hsv.scrollTo(hsv.getScrollX() - 100, hsv.getScrollY());
                    // The runnable posts itself again, so scrolling repeats until removeCallbacks
                    // runs on UP or CANCEL.
                    mHandler.postDelayed(mAction, mRepeatDelay);
                }
            };


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // A second DOWN during an active press is consumed here, so no second
                        // repeat loop starts.
                        if (mHandler != null)
                            return true;
                        mHandler = new Handler();
                        mHandler.postDelayed(mAction, mInitialDelay);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null)
                            return true;
                        // Removing the pending runnable and clearing the handler stops the loop
                        // and lets the next DOWN start a fresh one.
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                }

                return false;
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrollToRight)
                    hsv.scrollTo(hsv.getScrollX() + 100, hsv.getScrollY());
                else
                    hsv.scrollTo(hsv.getScrollX() - 100, hsv.getScrollY());
            }

        });
    }

    /**
     * The Handler is created on the calling thread, which must therefore have a Looper. A
     * background thread sleeps for duration ms, then posts show() back to that thread. context
     * must be an Activity because it is cast to check isFinishing, so the dialog is not shown over
     * an activity that is closing.
     */
    public static void showDelayedDialog(final Context context, final Dialog aDialog, final int duration) {

        final Handler handlerDelayedDialog = new Handler();
        final Runnable task = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                handlerDelayedDialog.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!((Activity) context).isFinishing()) {
                            aDialog.show();
                        }
                    }
                });
            }
        };
        new Thread(task).start();
    }

    /**
     * Setting FLAG_FULLSCREEN on the window hides the status bar. A null activity or window is
     * ignored.
     */
    public static void hideActionBar(Activity activityCallback) {
        if (activityCallback != null) {
            if (activityCallback.getWindow() != null) {
                activityCallback.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * On API 16 and later this hides both the navigation and status bars through system UI flags.
     * Older versions get 0, which clears the flags.
     */
    public static void hideButtonBar(Window window) {
        window.getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
    }

    /**
     * The view becomes invisible at once and visible again on the UI thread after duration ms. The
     * finally block restores it even if the sleep is interrupted.
     */
    public static void hideMainView(final View toHide, final Activity context, final int duration) {

        toHide.setVisibility(View.INVISIBLE);

        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toHide.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Returns true without checking below API 23, where runtime grants do not apply, or when
     * context or permissions is null. Otherwise it returns false as soon as one permission is not
     * granted, and an empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads FLAG_DEBUGGABLE from this package's own ApplicationInfo. A NameNotFoundException for
     * the app's own package is rethrown unchecked as IllegalStateException.
     */
    public static boolean isDevelopmentMode(Context context) {
        boolean isInDevelopmentMode = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
            isInDevelopmentMode = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return isInDevelopmentMode;
    }

    /**
     * Only the fully mounted state counts, so a read-only mount returns false.
     */
    private static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Divides by 1024 up to three times with integer truncation, then inserts a comma every three
     * digits from the right. Example: 5,000,000 becomes 4882 and then 4, giving "4MB", and
     * 3,000,000,000,000 becomes "2,793GB". Values below 1024 get no suffix.
     */
    private static String formatSize(long size) {
        String suffix = null;
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "GB";
                    size /= 1024;
                }
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Free space is available blocks times block size. Both counts are held in long before
     * multiplying, so large cards do not overflow int. The result is 0 when external storage is
     * not mounted.
     */
    private static long getAvailableExternalMemorySizeLong() {
        if (externalMemoryAvailable()) {
            File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            Log.d(TAG, "exists an external memory with :\n" +
                    availableBlocks + " * " + blockSize + " = " +
                    (availableBlocks * blockSize) + " bits of memory");
            return (availableBlocks * blockSize);
        } else {
            Log.d(TAG, "no external memory");
            return 0;
        }
    }

    /**
     * The cast to long comes before the multiplication. Example: 4,000,000 blocks of 4096 give
     * 16,384,000,000, far beyond int range.
     */
    private static long getAvailableInternalMemorySizeLong() {
        File path = android.os.Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        Log.d(TAG, "internal memory has : " + ((long) stat.getAvailableBlocks() * stat.getBlockSize()) + "bits of memory");
        return ((long) stat.getBlockSize() * stat.getAvailableBlocks());
    }

    /**
     * Picks the storage that holds the APK. NOT_INSTALLED or any other label gives 0.
     */
    public static long getAvailableMemorySizeOnDeviceLong(Context context) {
        String pathForMemory = getAppSourceDir(context);
        if (pathForMemory.equals(INTERNAL_STORAGE)) {
            return getAvailableInternalMemorySizeLong();
        } else if (pathForMemory.equals(EXTERNAL_STORAGE)) {
            return getAvailableExternalMemorySizeLong();
        } else {
            return 0;
        }
    }

    /**
     * The comparison is strict, so exactly discNeeded free is not enough. discNeeded is an int, so
     * it cannot exceed 2,147,483,647. getAppSourceDir is called a second time only for the log
     * line.
     */
    public static boolean isAvailableMemoryEnoughForDownload(Context context, int discNeeded) {
        long availableMemory = getAvailableMemorySizeOnDeviceLong(context);

        Log.d(TAG, "Available Memory on " + getAppSourceDir(context) + " storage : " + availableMemory);
        return availableMemory > discNeeded;
    }

    /**
     * Classifies by the APK's sourceDir prefix: "/data/" means internal, "/mnt/" or "/sdcard/"
     * means external, and any other path gives NOT_INSTALLED.
     */
    public static String getAppSourceDir(Context context) {
        ApplicationInfo ai = context.getApplicationContext().getApplicationInfo();

        Log.d(TAG, ai.sourceDir);

        if (ai.sourceDir.startsWith("/data/")) {
            return INTERNAL_STORAGE;
        } else if (ai.sourceDir.startsWith("/mnt/") || ai.sourceDir.startsWith("/sdcard/")) {
            return EXTERNAL_STORAGE;
        } else {
            return NOT_INSTALLED;
        }
    }

    /**
     * The delimiter goes between items but not after the last. Example: ("-", {"a","b","c"}) gives
     * "a-b-c", an empty array gives "", and a null array throws.
     */
    public static String arrayToString(String delimiter, String[] items) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < items.length; i++) {
            if(i == items.length - 1){
                sb.append(items[i]);
            }
            else{
                sb.append(items[i] + delimiter);
            }
        }
        return sb.toString();
    }


    /**
     * Each int is turned into text by concatenating it with the delimiter, so (",", {1,2,3}) gives
     * "1,2,3". A single item gives just that number.
     */
    public static String arrayToString(String delimiter, int[] items) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < items.length; i++) {
            if(i == items.length - 1){
                sb.append(items[i]);
            }
            else{
                sb.append(items[i] + delimiter);
            }
        }
        return sb.toString();
    }

}
