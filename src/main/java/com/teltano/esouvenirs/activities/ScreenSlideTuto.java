/*
 * Shows a fixed six-page tutorial as swipeable full-screen images, with a dot indicator bound to
 * the pager. onCreate builds the drawable array, hands it to the inner adapter, ties the indicator
 * to the pager and keeps every page in memory. Each slide has its own quit button. Both that
 * button and the back key go through leaveTuto, which asks for confirmation before returning to
 * WelcomeActivity.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.indicator.CirclePageIndicator;
import com.teltano.esouvenirs.utils.DialogManager;

/**
 * Mini tuto displaying instructions talking about E-Souvenirs functions/buttons
 */
public class ScreenSlideTuto extends Activity {

    /**
     * Page count used by the adapter and as the off-screen limit. The drawable array built in
     * onCreate must hold at least this many entries, or instantiateItem would index past its end.
     */
    private static int NB_SLIDE_TUTO=6;

    int[] tuto;
    ViewPager viewPager;
    PagerAdapter adapter;
    CirclePageIndicator titleIndicator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.viewpager_main);

        //Tuto picture array
        tuto = new int[] {R.drawable.tuto1, R.drawable.tuto2, R.drawable.tuto3, R.drawable.tuto4, R.drawable.tuto5, R.drawable.tuto6};

        //get the View pager
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new ViewPagerAdapter(ScreenSlideTuto.this, tuto);

        //view pager adapter
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        //  init Circles indicator
        titleIndicator =
                (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(viewPager);

        // The limit equals the page count, so every slide stays inflated on both sides of the
        // current one and none is destroyed while swiping.
        viewPager.setOffscreenPageLimit(NB_SLIDE_TUTO);
        viewPager.setOnPageChangeListener(mOnpageListener);

    }

    /***
     * listener for slide changing
     */
    ViewPager.OnPageChangeListener mOnpageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        @Override
        public void onPageSelected(int position) {

            // Reads the pager's current item instead of the position argument. Both name the newly
            // selected page, so the dots follow each swipe.
            titleIndicator.setCurrentItem(viewPager.getCurrentItem());
        }
        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    public void leaveTuto(){

        // The dialog reuses the leave-series title and message resources. Only its yes button gets
        // a listener here; other ways of closing it come from setCloseListener.
        final DialogManager currentDialog = new DialogManager(ScreenSlideTuto.this, R.drawable.background_button_dialog, R.drawable.background_dialog_menu, R.string.dialog_leaveSerie_title, R.string.dialog_leaveSerie_main_message);
        currentDialog.setDialog();

        currentDialog.yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScreenSlideTuto.this, WelcomeActivity.class);
                // The dialog is closed before WelcomeActivity starts, and finish removes the
                // tutorial from the back stack.
                currentDialog.endDialog();
                startActivity(intent);
                finish();
            }
        });

        currentDialog.setCloseListener(false, true);
        currentDialog.showDialog();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it opens the same confirmation as the quit buttons on the
        // slides.
        leaveTuto();
    }

    /**
     * Builds one slide per position from the image array and wires each slide's quit button to the
     * outer activity's leaveTuto, which needs a non-static inner class.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        int[] tuto;

        //Activity Context
        Context context;

        //Layout Inflater
        LayoutInflater inflater;

        //Public Constructor
        public ViewPagerAdapter(Context context, int[] tutoImages) {

            this.context = context;
            this.tuto = tutoImages;
        }

        @Override
        public int getCount() {
            // Ignores the length of the array it was given and returns the shared constant.
            return ScreenSlideTuto.NB_SLIDE_TUTO; //Count of images
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated slide itself, so identity comparison is enough.
            return view == object;
        }

        /**
         * Inflates with attachToRoot false, then adds the view itself and returns that view as the
         * page key, so isViewFromObject can compare by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            //get the Layout inflater to inflate the
            //layout to be added.

            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

            //instance of item
            View view_item = inflater.inflate(R.layout.slide_tuto, container, false);

            //instance of image
            ImageView imageView = (ImageView) view_item.findViewById(R.id.img_view_sheet);

            //set image resource
            imageView.setImageResource(tuto[position]);

            Button quit_btn = (Button) view_item.findViewById(R.id.exit_btn);

            quit_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leaveTuto();
                }
            });


            //add to view to the container
            container.addView(view_item);

            return view_item;
        }
        /**
         * The cast requires the root of slide_tuto to be a RelativeLayout; any other root type
         * would throw here.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //remove view
            container.removeView((RelativeLayout) object);
        }
    }
}
