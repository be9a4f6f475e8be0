/*
 * Shows three swipeable statistics pages: like and view percentages as a pie chart by theme and a
 * bar chart by decade, the three most seen and three most liked sheets, and a drill-down over the
 * current person's sessions. The drill-down goes from days, to the sessions of a day, to the
 * sheets of a session, and ends in a detail dialog. The inner pager adapter builds each page when
 * the pager asks for it, wrapping every database query in an open/close pair on a shared static
 * extractor. It also stores the views it finds in public fields of the activity, where the
 * page-change listener, the tutorial sequence and the back handling read them. Two counters tie
 * this together: pos holds the shown page, and listPosition holds the drill-down depth from 0 to
 * 2.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.showCase.MaterialShowcaseSequence;
import com.teltano.esouvenirs.showCase.ShowcaseConfig;
import com.teltano.esouvenirs.utils.EsouvenirsTools;
import com.teltano.esouvenirs.widgets.TypefacedTextView;
import com.teltano.stimart.common.models.Person;
import com.brimevel.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Pager for the 3 pages with statistics. It uses @DataPagerAdapter to create all the different pages.
 * Shows first page with all the graphics.
 * Page 2 shows the most seen and most liked sheets, page 3 the sessions of the current person.
 * The navigation between those views is done with buttons at the borders and with a ListView creating
 * subViews depending on a detail of the main view.
 */
public class DataActivity extends Activity {

    /**
     * Pager holding the three statistics pages; the arrow buttons move it by changing pos and
     * calling setCurrentItem.
     */
    private ViewPager dataPager;
    private DataPagerAdapter adapter;

    /**
     * The three drill-down levels of the sessions page: days, the sessions of one day, and the
     * sheets of one session. Only the level given by listPosition is meant to be visible at a
     * time.
     */
    public ListView listView1;
    public ListView listView2;
    public ListView listView3;

    /**
     * Thumbnails of the three most seen sheets (vue) and the three most liked sheets (aimee) on
     * page 1. vue1 and aimee1 also serve as tutorial targets.
     */
    public ImageView vue1;
    public ImageView vue2;
    public ImageView vue3;
    public ImageView aimee1;
    public ImageView aimee2;
    public ImageView aimee3;
    /**
     * Points to the view count of the most seen sheet once page 1 has been built;
     * presentDataSequence uses it as a tutorial target.
     */
    public TextView number;

    /**
     * prevBtn is the back button inside the sessions page and is reassigned by initializePage2 and
     * initializePage3. iconPrev and iconNext are the pager arrows, bound in instantiateItem.
     */
    public Button prevBtn;
    public Button homeBtn;
    public Button iconPrev;
    public Button iconNext;

    /**
     * Each switch chooses between the likes chart (unchecked) and the views chart (checked) of its
     * section on page 0.
     */
    public Switch switchBars;
    public Switch switchPie;

    /**
     * Title of the sessions page. onBackPressed restores titre1 or titre2 into it when it goes up
     * one drill-down level.
     */
    public TextView sessionsTitle;
    public TextView titleBars;
    public TextView titlePie;

    /**
     * Column headers shown only with listView3. They are looked up only when a session row is
     * clicked, so this field is set before level 2 can be reached.
     */
    public LinearLayout header;
    public LinearLayout barsLayout;
    public LinearLayout barsViewsLayout;
    public LinearLayout pieLayout;
    public LinearLayout pieViewsLayout;

    /**
     * Drill-down depth on the sessions page: 0 for the day list, 1 for the sessions of a day, 2
     * for the sheets of a session. Row clicks raise it, the prev button and back lower it, and
     * destroyItem resets it when page 2 is removed.
     */
    public int listPosition = 0;
    /**
     * Titles of the three drill-down levels, kept so that going back can put the previous level's
     * title back.
     */
    public String titre1 = "";
    public String titre2 = "";
    public String titre3 = "";

    /**
     * Index of the page shown. onPageSelected and the arrow clicks update it, and it selects both
     * the tutorial steps and the behaviour of back.
     */
    public int pos = 0;

    /**
     * Set when the tutorial starts and cleared when back closes it. Together with
     * sequence.mShowcaseView, it decides whether back closes the tutorial or navigates.
     */
    private boolean tutoBtnClicked = false;

    /**
     * Rebuilt by initializeDialogSessionSheetDetail on every sheet-row click, then shown by the
     * click handler.
     */
    private Dialog dialogSessionSheet;

    /**
     * Shared by every page builder of the adapter and set once in onCreate. Each query is wrapped
     * in its own open and close call.
     */
    static ExtractorEsouvenirs extractorEsouvenirs;
    static Context context;

    /**
     * The page view inflated most recently. Each instantiateItem call overwrites it before adding
     * it to the pager.
     */
    public View itemView;
    public View itemViewTest;

    /**
     * Tutorial run, created anew on each tutorial-button tap; it stays null until the first tap.
     */
    private MaterialShowcaseSequence sequence;

    /**
     * Sets up the pager, the page-change listener that keeps pos and the arrows in step, and the
     * home and tutorial buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_data);
        // The application context feeds the extractor and the image loading of the sheet
        // thumbnails.
        context = DataActivity.this.getApplicationContext();
        extractorEsouvenirs = new ExtractorEsouvenirs(context);

        dataPager = (ViewPager) findViewById(R.id.dataPager);
        // The adapter is given the activity itself as context and uses it to get the layout
        // inflater.
        adapter = new DataPagerAdapter(DataActivity.this);

        dataPager.setAdapter(adapter);
        dataPager.setCurrentItem(0);

        // Keeps pos in step with swipes and hides whichever arrow would lead past an end: page 0
        // hides prev, page 2 hides next, and page 1 shows both.
        dataPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pos = position;
                switch (pos) {
                    case 0:
                        iconPrev.setVisibility(View.INVISIBLE);
                        iconNext.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        iconNext.setVisibility(View.VISIBLE);
                        iconPrev.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        iconPrev.setVisibility(View.VISIBLE);
                        iconNext.setVisibility(View.INVISIBLE);
                        break;
                    // getCount returns 3, so only positions 0 to 2 reach this switch; the default
                    // branch shows both arrows.
                    default:
                        iconNext.setVisibility(View.VISIBLE);
                        iconPrev.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Opens the choice screen and finishes this activity, so going back from there does not
        // return here.
        homeBtn = (Button) findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent choice = new Intent(DataActivity.this, ChoiceActivity.class);
                startActivity(choice);
                finish();
            }
        });

        final Button tutoBtn = (Button) findViewById(R.id.tuto_btn);
        tutoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the sequence starts so that a back press during the
                // tutorial closes it instead of leaving the page.
                tutoBtnClicked = true;
                presentDataSequence();
            }
        });
    }

    /**
     * Builds and starts a tutorial whose steps depend on pos. Its targets are view fields filled
     * by instantiateItem, so the page shown must already be built. The final step always points at
     * the home button and carries the closing button label.
     */
    public void presentDataSequence() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(10);
        sequence = new MaterialShowcaseSequence(DataActivity.this,"");
        sequence.setConfig(config);

        // Add showcases, text associated, and button text
        switch (pos) {
            // Steps for the charts page. Only the pie switch is highlighted, not the bars switch.
            case 0 :
                sequence.addSequenceItem(titleBars,getString(R.string.tutorial_bars),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(titlePie,getString(R.string.tutorial_pie),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(switchPie,getString(R.string.tutorial_chart_switch),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(iconNext,getString(R.string.tutorial_swipe_back),getString(R.string.tutorial_ok));
                break;
            // Steps for the sessions page: its title, then the previous-page arrow.
            case 2 :
                sequence.addSequenceItem(sessionsTitle,getString(R.string.tutorial_session_list),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(iconPrev,getString(R.string.tutorial_swipe_back),getString(R.string.tutorial_ok));
                break;
            // Page 1 falls here. It highlights the first most-seen and most-liked thumbnails, the
            // first view count, then both arrows.
            default :
                sequence.addSequenceItem(vue1,getString(R.string.tutorial_most_seen),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(aimee1,getString(R.string.tutorial_most_liked),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(number,getString(R.string.tutorial_nb_views),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(iconPrev,getString(R.string.tutorial_swipe_back),getString(R.string.tutorial_ok));
                sequence.addSequenceItem(iconNext,getString(R.string.tutorial_swipe_forth),getString(R.string.tutorial_ok));
        }
        // Added after the switch, so every page's tutorial ends on the home button.
        sequence.addSequenceItem(homeBtn,getString(R.string.tutorial_home),getString(R.string.tutorial_ok_end));
        sequence.start();
    }


    @Override
    public void onBackPressed() {
        // Logs the flag to show which branch back takes.
        Log.d("onBackPressed()", "tutoBtnClicked is : " + tutoBtnClicked);
        // While the tutorial shows a step, its queue is drained and its current view hidden, so
        // back closes the tutorial instead of leaving the page; once it has ended, back leaves.
        if (tutoBtnClicked && sequence.mShowcaseView != null) {
            tutoBtnClicked = false;
            // Draining the queue stops the remaining steps from appearing once the current step is
            // hidden.
            if (sequence.mShowcaseQueue != null && sequence.mShowcaseQueue.size() > 0)
                while (sequence.mShowcaseQueue.size() > 0) {
                    sequence.mShowcaseQueue.remove();
                }
            if (sequence.mShowcaseView != null) sequence.mShowcaseView.hide();
        } else
            switch (pos) {
                // On the sessions page, back climbs one drill-down level; at level 0, and on every
                // other page, it returns to the choice screen.
                case 2:
                    switch (listPosition) {
                        // From the sessions of a day back to the day list; prevBtn is hidden
                        // because level 0 has nothing above it.
                        case 1:
                            listView2.setVisibility(View.GONE);
                            listView1.setVisibility(View.VISIBLE);
                            sessionsTitle.setText(titre1);
                            prevBtn.setVisibility(View.GONE);
                            listPosition--;
                            break;
                        // From a session's sheets back to the sessions of a day. The header is
                        // hidden and prevBtn gets its single-level background again, as the prev
                        // button listener of level 2 also does.
                        case 2:
                            listView3.setVisibility(View.GONE);
                            header.setVisibility(View.GONE);
                            listView2.setVisibility(View.VISIBLE);
                            prevBtn.setBackgroundResource(R.drawable.background_button_previous_page);
                            sessionsTitle.setText(titre2);
                            listPosition--;
                            break;
                        // At level 0 the drill-down has nothing to close, so back leaves the
                        // activity.
                        default:
                            startActivity(new Intent(DataActivity.this, ChoiceActivity.class));
                            finish();
                            break;
                    }
                    break;
                default:
                    startActivity(new Intent(DataActivity.this, ChoiceActivity.class));
                    finish();
                    break;
            }
    }

    /**
     * Supplies exactly three pages, building each view on demand, and writes the views it creates
     * into the outer activity's fields for the listeners and the tutorial.
     */
    public class DataPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;
        /**
         * Fixed page count: charts, top sheets and sessions.
         */
        static final int NB_SLIDES = 3;

        public DataPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return NB_SLIDES;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        /**
         * Builds the page for position and adds it to container. The arrows live in the activity
         * layout and are found with the activity's findViewById, so every call rebinds the same
         * two buttons with equivalent listeners.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            iconPrev = (Button) findViewById(R.id.prev_icon);
            iconNext = (Button) findViewById(R.id.next_icon);

            iconNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves forward one page; the next arrow is hidden on the last page, so this
                    // button only ever runs from pages 0 and 1.
                    pos++;
                    dataPager.setCurrentItem(pos);
                }
            });

            iconPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves back one page; the prev arrow is hidden on page 0.
                    pos--;
                    dataPager.setCurrentItem(pos);
                }
            });

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (position) {
                case 0:

                    // Page 0: the pie chart by theme and the bar chart by decade, each with a
                    // likes variant and a views variant.
                    itemView = inflater.inflate(R.layout.screen_slide_stats, container, false);
                    itemViewTest =  inflater.inflate(R.layout.screen_slide_stats, container, false);

                    barsLayout = (LinearLayout) itemView.findViewById(R.id.bars);
                    pieLayout = (LinearLayout) itemView.findViewById(R.id.pie);
                    barsViewsLayout = (LinearLayout) itemView.findViewById(R.id.bars2);
                    pieViewsLayout = (LinearLayout) itemView.findViewById(R.id.pie2);

                    // All four percentage queries share one open/close pair.
                    extractorEsouvenirs.open();
                    ArrayList<HashMap<String, Float>> thematicLikePercentage = extractorEsouvenirs.getCategoryLikePercentages();
                    ArrayList<HashMap<String, Float>> thematicViewsPercentage = extractorEsouvenirs.getCategoryViewsPercentages();
                    ArrayList<HashMap<Float, Float>> decadeLikePercentage = extractorEsouvenirs.getDecadeLikePercentages();
                    ArrayList<HashMap<Float, Float>> decadeViewPercentage = extractorEsouvenirs.getDecadeViewPercentages();
                    extractorEsouvenirs.close();
                    switchBars = (Switch) itemView.findViewById(R.id.switch_bars);
                    switchPie = (Switch) itemView.findViewById(R.id.switch_pie);

                    // The flat thumb and track drawables are applied only from Lollipop on; older
                    // versions keep the platform switch look.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        switchBars.setThumbResource(R.drawable.flat_switch_thumb);
                        switchBars.setTrackResource(R.drawable.flat_switch_track);

                        switchPie.setThumbResource(R.drawable.flat_switch_thumb);
                        switchPie.setTrackResource(R.drawable.flat_switch_track);
                    }

                    final TextView prefereBars = (TextView) itemView.findViewById(R.id.prefere_bars);
                    TextView plusVuBars = (TextView) itemView.findViewById(R.id.plusvu_bars);
                    final TextView prefere = (TextView) itemView.findViewById(R.id.prefere_pie);
                    TextView plusVu = (TextView) itemView.findViewById(R.id.plusvu_pie);

                    // Tapping the label beside a switch sets its state directly: the favourite
                    // labels uncheck it (likes chart) and the most-seen labels check it (views
                    // chart). The change listeners below then swap the charts.
                    prefereBars.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchBars.setChecked(false);
                        }
                    });

                    plusVuBars.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchBars.setChecked(true);
                        }
                    });

                    prefere.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchPie.setChecked(false);
                        }
                    });

                    plusVu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchPie.setChecked(true);
                        }
                    });

                    titleBars = (TextView) itemView.findViewById(R.id.decades_title);
                    titlePie = (TextView) itemView.findViewById(R.id.themes_title);

                    // Both theme lists must have data. Otherwise the error text shows, no pie is
                    // drawn, and the switch and both labels are made non-clickable so the user
                    // cannot flip to an empty chart.
                    if (thematicViewsPercentage.size() == 0 || thematicLikePercentage.size() == 0) {
                        TextView error = (TextView) itemView.findViewById(R.id.error_not_enough_views_text_pie);
                        error.setVisibility(View.VISIBLE);
                        switchPie.setClickable(false);
                        prefere.setClickable(false);
                        plusVu.setClickable(false);
                    } else {
                        drawPie(thematicLikePercentage, pieLayout);
                        drawPie(thematicViewsPercentage, pieViewsLayout);
                    }

                    // The same rule for decades: if either list is empty, the bar section shows
                    // its error and its controls stop taking clicks.
                    if (decadeViewPercentage.size() == 0 || decadeLikePercentage.size() == 0) {
                        TextView error = (TextView) itemView.findViewById(R.id.error_not_enough_views_text_bars);
                        error.setVisibility(View.VISIBLE);
                        switchBars.setClickable(false);
                        prefereBars.setClickable(false);
                        plusVuBars.setClickable(false);
                    } else {
                        drawBars(itemView, decadeLikePercentage, barsLayout);
                        drawBars(itemView, decadeViewPercentage, barsViewsLayout);
                    }


                    // Checked shows the views pie and the most-seen title; unchecked shows the
                    // likes pie and the favourite title. The listener is attached after drawing,
                    // so the state from the layout stands until the first change.
                    switchPie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                pieLayout.setVisibility(View.GONE);
                                pieViewsLayout.setVisibility(View.VISIBLE);
                                titlePie.setText(R.string.most_seen_themes);
                            } else {
                                pieViewsLayout.setVisibility(View.GONE);
                                pieLayout.setVisibility(View.VISIBLE);
                                titlePie.setText(R.string.favourite_themes);
                            }
                        }
                    });

                    // The same toggle for the decade bars, swapping barsLayout and barsViewsLayout
                    // and their titles.
                    switchBars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                barsLayout.setVisibility(View.GONE);
                                barsViewsLayout.setVisibility(View.VISIBLE);
                                titleBars.setText(R.string.most_seen_decades);
                            } else {
                                barsViewsLayout.setVisibility(View.GONE);
                                barsLayout.setVisibility(View.VISIBLE);
                                titleBars.setText(R.string.favourite_decades);
                            }
                        }
                    });

                    break;
                case 1:
                    // Page 1: the three most seen and the three most liked sheets, each with
                    // thumbnail, name and count.
                    itemView = inflater.inflate(R.layout.screen_slide_stats_2, container, false);

                    vue1 = (ImageView) itemView.findViewById(R.id.vue1);
                    vue2 = (ImageView) itemView.findViewById(R.id.vue2);
                    vue3 = (ImageView) itemView.findViewById(R.id.vue3);
                    aimee1 = (ImageView) itemView.findViewById(R.id.aimee1);
                    aimee2 = (ImageView) itemView.findViewById(R.id.aimee2);
                    aimee3 = (ImageView) itemView.findViewById(R.id.aimee3);

                    TextView nbVue1 = (TextView) itemView.findViewById(R.id.nb_vue1);
                    TextView nbVue2 = (TextView) itemView.findViewById(R.id.nb_vue2);
                    TextView nbVue3 = (TextView) itemView.findViewById(R.id.nb_vue3);
                    TextView nbAimee1 = (TextView) itemView.findViewById(R.id.nb_aimee1);
                    TextView nbAimee2 = (TextView) itemView.findViewById(R.id.nb_aimee2);
                    TextView nbAimee3 = (TextView) itemView.findViewById(R.id.nb_aimee3);

                    // Aliased so the tutorial can highlight the first view count.
                    number = nbVue1;

                    // The database stays open across both queries and the image loading until
                    // close below.
                    extractorEsouvenirs.open();

                    ArrayList<HashMap<Sheet, Integer>> topSeenSheets = extractorEsouvenirs.getTopSeenSheets();
                    ArrayList<HashMap<Sheet, Integer>> topLikedSheets = extractorEsouvenirs.getTopLikedSheets();

                    ArrayList<Sheet> seenSheets = new ArrayList<>();
                    ArrayList<Integer> seenCounts = new ArrayList<>();
                    ArrayList<Sheet> likedSheets = new ArrayList<>();
                    ArrayList<Integer> likedCounts = new ArrayList<>();

                    // Each result element is a map. They are flattened in iteration order into
                    // parallel lists, so seenSheets index i matches seenCounts index i; if one map
                    // held several entries, HashMap order would decide their sequence.
                    for (HashMap<Sheet, Integer> map : topSeenSheets) {
                        for (Map.Entry<Sheet, Integer> entry : map.entrySet()) {
                            seenSheets.add(entry.getKey());
                            seenCounts.add(entry.getValue());
                        }
                    }
                    for (HashMap<Sheet, Integer> map : topLikedSheets) {
                        for (Map.Entry<Sheet, Integer> entry : map.entrySet()) {
                            likedSheets.add(entry.getKey());
                            likedCounts.add(entry.getValue());
                        }
                    }

                    // Only as many slots as there are results are filled; with two results the
                    // third slot keeps its layout content. A null sheet shows the
                    // deleted-resources text, with no image and no count.
                    if (seenSheets.size() >= 1) {
                        if (seenSheets.get(0) != null) {
                            EsouvenirsTools.loadImageSource(seenSheets.get(0).getResourceNameTh(), vue1, context);
                            TypefacedTextView txtVue1 = (TypefacedTextView) itemView.findViewById(R.id.text_vue1);
                            txtVue1.setText(seenSheets.get(0).getName());
                            nbVue1.setText(seenCounts.get(0) + "");
                        } else {
                            TypefacedTextView txtVue1 = (TypefacedTextView) itemView.findViewById(R.id.text_vue1);
                            txtVue1.setText(R.string.deleted_resources);
                        }

                    }
                    if (seenSheets.size() >= 2) {
                        if (seenSheets.get(1) != null) {
                            EsouvenirsTools.loadImageSource(seenSheets.get(1).getResourceNameTh(), vue2, context);
                            TypefacedTextView txtVue2 = (TypefacedTextView) itemView.findViewById(R.id.text_vue2);
                            txtVue2.setText(seenSheets.get(1).getName());
                            nbVue2.setText(seenCounts.get(1) + "");
                        } else {
                            TypefacedTextView txtVue2 = (TypefacedTextView) itemView.findViewById(R.id.text_vue2);
                            txtVue2.setText(R.string.deleted_resources);
                        }
                    }
                    // Third seen slot; its name view is looked up once before the null check,
                    // unlike the first two slots.
                    if (seenSheets.size() >= 3) {
                        TypefacedTextView txtVue3 = (TypefacedTextView) itemView.findViewById(R.id.text_vue3);
                        if (seenSheets.get(2) != null) {
                            EsouvenirsTools.loadImageSource(seenSheets.get(2).getResourceNameTh(), vue3, context);
                            txtVue3.setText(seenSheets.get(2).getName());
                            nbVue3.setText(seenCounts.get(2) + "");
                        } else {
                            txtVue3.setText(R.string.deleted_resources);
                        }
                    }

                    // The liked slots follow the same rules as the seen slots: filled up to the
                    // result count, with the deleted text for a null sheet.
                    if (likedSheets.size() >= 1) {
                        if (likedSheets.get(0) != null) {
                            EsouvenirsTools.loadImageSource(likedSheets.get(0).getResourceNameTh(), aimee1, context);
                            TypefacedTextView txtAimee1 = (TypefacedTextView) itemView.findViewById(R.id.text_aimee1);
                            txtAimee1.setText(likedSheets.get(0).getName());
                            nbAimee1.setText(likedCounts.get(0) + "");
                        } else {
                            TypefacedTextView txtAimee1 = (TypefacedTextView) itemView.findViewById(R.id.text_aimee1);
                            txtAimee1.setText(R.string.deleted_resources);
                        }
                    }
                    if (likedSheets.size() >= 2) {
                        if (likedSheets.get(1) != null) {
                            EsouvenirsTools.loadImageSource(likedSheets.get(1).getResourceNameTh(), aimee2, context);
                            TypefacedTextView txtAimee2 = (TypefacedTextView) itemView.findViewById(R.id.text_aimee2);
                            txtAimee2.setText(likedSheets.get(1).getName());
                            nbAimee2.setText(likedCounts.get(1) + "");
                        } else {
                            TypefacedTextView txtAimee2 = (TypefacedTextView) itemView.findViewById(R.id.text_aimee2);
                            txtAimee2.setText(R.string.deleted_resources);
                        }
                    }
                    if (likedSheets.size() >= 3) {
                        if (likedSheets.get(2) != null) {
                            EsouvenirsTools.loadImageSource(likedSheets.get(2).getResourceNameTh(), aimee3, context);
                            TypefacedTextView txtAimee3 = (TypefacedTextView) itemView.findViewById(R.id.text_aimee3);
                            txtAimee3.setText(likedSheets.get(2).getName());
                            nbAimee3.setText(likedCounts.get(2) + "");
                        } else {
                            TypefacedTextView txtAimee3 = (TypefacedTextView) itemView.findViewById(R.id.text_aimee3);
                            txtAimee3.setText(R.string.deleted_resources);
                        }
                    }

                    extractorEsouvenirs.close();
                    break;
                default:
                    // Page 2: the sessions drill-down, starting at the day list.
                    itemView = inflater.inflate(R.layout.screen_slide_stats_3, container, false);
                    initializePage1(itemView);
                    break;
            }

            // The view is both added to the pager and returned as the key that isViewFromObject
            // compares.
            container.addView(itemView);

            return itemView;
        }

        /**
         * Removes the page view. When the sessions page goes, listPosition returns to 0 because a
         * rebuilt page starts on the day list.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
            if (position == 2) {
                listPosition = 0;
            }
        }

        /**
         * Fills level 0 with the distinct days on which the current person has sessions and wires
         * a row click to open level 1 for that day.
         */
        public void initializePage1(View v) {
            // Get the list view

            listView1 = (ListView) v.findViewById(R.id.listviewperso1);

            extractorEsouvenirs.open();
            ArrayList<Session> currentPersonSessions = extractorEsouvenirs.getSessionsForCurrentPerson();
            extractorEsouvenirs.close();
            // A null result shows the error text of this layout and hides prevBtn, leaving the
            // list empty.
            if (currentPersonSessions != null) {
                ArrayList<String> datesString = new ArrayList<String>();
                ArrayList<String> datesLastValues = new ArrayList<String>();

                for (Session session : currentPersonSessions) {
                    // Each session date holds a day and a time separated by a space; keeping the
                    // first part gives the day in yyyy-MM-dd, the format the display conversion
                    // below parses.
                    datesString.add(session.getDate().split(" ")[0]);
                }
                // Removes duplicate days while keeping the order of first appearance; contains
                // scans the list, so the cost grows with the square of the day count.
                for (String day : datesString) {
                    if (!datesLastValues.contains(day)) datesLastValues.add(day);
                }

                v.findViewById(R.id.prev_btn).setVisibility(View.GONE);

                final TextView title = (TextView) v.findViewById(R.id.title);
                // Needs Person.currentPerson to be set; the title names that person.
                titre1 = getString(R.string.dateSessionTitle) + " "
                        + Person.currentPerson.getFirstName() + " " + Person.currentPerson.getName();
                title.setText(titre1);
                sessionsTitle = title;

                List<HashMap<String, String>> lesDatesListe = new ArrayList<>();
                // Numbers count down, so the first day in the list gets the highest number: with
                // three distinct days the rows read 3, 2, 1.
                int cpt = datesLastValues.size();
                for (String date : datesLastValues) {
                    HashMap<String, String> item = new HashMap<>();
                    // The row text reads "label n the dd-MM-yyyy" and is stored under the label as
                    // its key. The click handler takes word 3 as the date, which holds only while
                    // the label and the "the" string are each a single word.
                    item.put(getString(R.string.dateSessionLabel),
                            getString(R.string.dateSessionLabel) + " " + cpt
                                    + " " + getString(R.string.the) + " "
                                    + Tools.modifyFormatDate("yyyy-MM-dd", date, "dd-MM-yyyy"));
                    lesDatesListe.add(item);
                    cpt--;
                }

                // The adapter binds the one key of each row map to R.id.item in the dark list item
                // layout.
                final SimpleAdapter sa = new SimpleAdapter(DataActivity.this.getBaseContext(), lesDatesListe,
                        R.layout.list_item_dark, new String[]{getString(R.string.dateSessionLabel)}, new int[]{R.id.item});


                listView1.setAdapter(sa);

                listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                        // Level 0 to level 1.
                        listPosition++;
                        listView1.setVisibility(View.GONE);

                        HashMap<String, String> map = (HashMap<String, String>) listView1.getItemAtPosition(position);
                        String dateSession = map.get(getString(R.string.dateSessionLabel));

                        // For "label 3 the dd-MM-yyyy", words[3] is the date; it is converted back
                        // to yyyy-MM-dd to match the session day strings.
                        String[] words = dateSession.split(" ");
                        String date = words[3];

                        // Builds level 1 inside the same page view; the sessions are queried again
                        // there.
                        initializePage2(v, Tools.modifyFormatDate("dd-MM-yyyy", date, "yyyy-MM-dd"));
                        listView2.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                // Shows the "not enough views" text of this layout in place of the list.
                TextView error = (TextView) v.findViewById(R.id.error_not_enough_views_text_bars);
                error.setVisibility(View.VISIBLE);
                v.findViewById(R.id.prev_btn).setVisibility(View.GONE);
            }
        }

        /* Creates a List containing all the sessions for a given date for a person*/
        public void initializePage2(View v, final String date) {
            // Get the list view
            listView2 = (ListView) v.findViewById(R.id.listviewperso2);

            // Collects the sessions whose day part equals date, compared case-insensitively, in
            // the order the query returns them.
            ArrayList<Session> sessionsToday = new ArrayList<>();

            extractorEsouvenirs.open();
            ArrayList<Session> currentPersonSessions = extractorEsouvenirs.getSessionsForCurrentPerson();
            extractorEsouvenirs.close();
            for (Session session : currentPersonSessions) {
                String day = session.getDate().split(" ")[0];
                if (day.equalsIgnoreCase(date)) {
                    sessionsToday.add(session);
                }
            }


            // Title of level 1; it shows the day converted back to dd-MM-yyyy.
            final TextView title = (TextView) v.findViewById(R.id.title);
            // Change the format of the date.

            titre2 = getString(R.string.sessionsFor) + " "
                    + Tools.modifyFormatDate("yyyy-MM-dd", date, "dd-MM-yyyy");
            title.setText(titre2);

            // prevBtn now refers to this page's back button, shown at level 1. Its listener here
            // goes back to the day list, and initializePage3 replaces that listener once a session
            // is opened.
            prevBtn = (Button) v.findViewById(R.id.prev_btn);
            prevBtn.setVisibility(View.VISIBLE);

            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView2.setVisibility(View.GONE);
                    listView1.setVisibility(View.VISIBLE);
                    title.setText(titre1);
                    prevBtn.setVisibility(View.GONE);
                    listPosition--;
                }
            });

            // Rows are built from the end of sessionsToday, so the last session is listed first
            // and numbered 1: sessions A, B, C give rows "1. C", "2. B", "3. A".
            int cpt = 1;
            List<HashMap<String, String>> rows = new ArrayList<>();
            for (int i = sessionsToday.size(); i > 0; i--) {
                HashMap<String, String> hm = new HashMap<>();
                // Stored under the session key as "label id". initializePage3 reads the id back
                // from this text.
                hm.put(getString(R.string.session), getString(R.string.session) + " " + sessionsToday.get(i - 1).getSessionId());

                // The type must contain a space, and the time part of the date must contain a
                // colon. When the type's second word is "décennie", only its first 18 characters
                // are kept and ")" is added. The time "14:30:00" is shown as "14h30".
                String[] sessionTypeString = sessionsToday.get(i - 1).getType().split(" ");
                String[] dateString = sessionsToday.get(i - 1).getDate().split(" ");

                if (sessionTypeString[1].equals("décennie")) {
                    String type = sessionsToday.get(i - 1).getType().substring(0, 18) + ")";
                    hm.put(getString(R.string.sessionCounter),
                            cpt + ". " + type + " à " + dateString[1].split(":")[0] + "h" + dateString[1].split(":")[1]);
                } else
                    hm.put(getString(R.string.sessionCounter),
                            cpt + ". " + sessionsToday.get(i - 1).getType() + " à " + dateString[1].split(":")[0] + "h" + dateString[1].split(":")[1]);
                // cpt is the display number; it becomes the "N." prefix that initializePage3 turns
                // into its title.
                cpt++;
                rows.add(hm);
            }

            final SimpleAdapter sa = new SimpleAdapter(DataActivity.this.getBaseContext(), rows,
                    R.layout.list_item_dark, new String[]{getString(R.string.sessionCounter)}, new int[]{R.id.item});
            listView2.setAdapter(sa);

            // Opens level 2 for the clicked session. initializePage3 runs before the level switch,
            // so if it throws, the user stays on level 1.
            listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Any failure, such as a sheet lookup returning null or a timer that is not a
                    // number, ends in the toast and the level-1 title, and listPosition is not
                    // raised.
                    try {
                        HashMap<String, String> map = (HashMap<String, String>) listView2.getItemAtPosition(position);

                        initializePage3(v, map.get(getString(R.string.session)), map.get(getString(R.string.sessionCounter)));
                        listPosition++;
                        listView2.setVisibility(View.GONE);
                        listView3.setVisibility(View.VISIBLE);
                        // The header is found here, which is the first point where the field gets
                        // a value.
                        header = (LinearLayout) v.findViewById(R.id.en_tetes);
                        header.setVisibility(View.VISIBLE);
                        // The double background marks that prev now climbs from level 2.
                        prevBtn.setBackgroundResource(R.drawable.background_button_previous_page_double);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Tools.showToast(context, getString(R.string.sheet_was_deleted));
                        title.setText(titre2);

                    }
                }
            });
        }

        /**
         * Fills level 2 with the sheets of one session, keeping per-row data in parallel lists for
         * the detail dialog.
         */
        public void initializePage3(View v, String sessionLabel, String counterLabel) {
            listView3 = (ListView) v.findViewById(R.id.listviewperso3);
            // Get the sessionId
            String[] labelWords = sessionLabel.split(" ");
            Log.d("SessionId ", "SessionId " + labelWords[2]);
            int sessionId = Integer.parseInt(labelWords[2]);

            extractorEsouvenirs.open();
            ArrayList<SessionSheet> sessionSheets = extractorEsouvenirs.getSessionSheetsBySessionId(sessionId);
            extractorEsouvenirs.close();

            final TextView title = (TextView) v.findViewById(R.id.title);
            // The counter label begins with "N."; dropping the last character of that first word
            // gives the number, so "2. ..." yields the title "details 2".
            String[] parts = counterLabel.split(" ");

            titre3 = getString(R.string.detailsSession) + " " + parts[0].substring(0, parts[0].length() - 1);
            Log.d("titre3", titre3);
            title.setText(titre3);

            prevBtn = (Button) v.findViewById(R.id.prev_btn);
            prevBtn.setVisibility(View.VISIBLE);
            // Handles both depths on the same button. At listPosition 2 it returns to the session
            // list and restores the single background; otherwise it returns to the day list and
            // hides itself.
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listPosition != 2) {
                        listView2.setVisibility(View.GONE);
                        listView1.setVisibility(View.VISIBLE);
                        title.setText(titre1);
                        prevBtn.setVisibility(View.GONE);
                        listPosition--;
                    } else {
                        listView3.setVisibility(View.GONE);
                        header.setVisibility(View.GONE);
                        listView2.setVisibility(View.VISIBLE);
                        prevBtn.setBackgroundResource(R.drawable.background_button_previous_page);
                        title.setText(titre2);
                        listPosition--;
                    }

                }
            });
            List<HashMap<String, String>> rows = new ArrayList<>();


            // Indexed by row position, like rows, so the click handler can read the same index
            // from each list.
            ArrayList<Integer> sheetsId = new ArrayList<>();
            ArrayList<String> sheetsSessionTimers = new ArrayList<>();
            ArrayList<Integer> like = new ArrayList<>();
            final ArrayList<String> notes = new ArrayList<>();

            for (SessionSheet sessionSheet : sessionSheets) {
                sheetsId.add(sessionSheet.getSheetId());

                HashMap<String, String> hm = new HashMap<>();

                // One open/close pair per sheet lookup. A null Sheet makes getName throw, which
                // the caller's try block catches.
                extractorEsouvenirs.open();
                Sheet sheet = extractorEsouvenirs.getNameSheetByIdSheet(sessionSheet.getSheetId());
                extractorEsouvenirs.close();

                hm.put(getString(R.string.sheet), sheet.getName());
                // The timer is a whole number of seconds. From 60 up it becomes minutes and
                // seconds: 135 becomes minutes 2 and seconds 15, that is "2" + minute + "15" +
                // second. Seconds are not zero-padded, so 125 gives 2 and 5.
                String timerString = sessionSheet.getSessionSheetTimer();
                int secondTimer = Integer.parseInt(sessionSheet.getSessionSheetTimer());
                if (secondTimer >= 60) {
                    int minutes = secondTimer / 60;
                    int seconds = secondTimer - minutes * 60;
                    timerString = minutes + getString(R.string.minute) + seconds;
                }
                timerString += getString(R.string.second);
                hm.put(getString(R.string.timer), timerString);
                sheetsSessionTimers.add(timerString);

                // If there is no information for this feature
                if (sessionSheet.getLike() != null && sessionSheet.getLike().equalsIgnoreCase("true")) {
                    hm.put(getString(R.string.like), getString(R.string.yes));
                    like.add(1);
                } else if (sessionSheet.getLike() != null && sessionSheet.getLike().equalsIgnoreCase("false")) {
                    hm.put(getString(R.string.like), getString(R.string.no));
                    like.add(0);
                } else {
                    hm.put(getString(R.string.like), "   " + getString(R.string.neither));
                    like.add(null); // Allow to check afterwards if this attribute was saved.
                }

                // The row shows the legend with line breaks replaced by spaces, cut to 20
                // characters plus "..."; notes keeps the full legend, or null, for the dialog.
                String legende = null;
                if (sessionSheet.getLegend() != null)
                    legende = sessionSheet.getLegend();
                notes.add(sessionSheet.getLegend());
                if (legende != null) {
                    legende = legende.replaceAll("\n", " ");
                    if (legende.length() > 20)
                        legende = legende.substring(0, 20) + "...";
                    hm.put(getString(R.string.detailLegend), legende);
                } else
                    hm.put(getString(R.string.detailLegend), getString(R.string.neither));

                rows.add(hm);
            }

            // The four keys of each row map, bound in the same order to the four views of the
            // session-detail item.
            String[] from = {getString(R.string.sheet),
                    getString(R.string.timer),
                    getString(R.string.like),
                    getString(R.string.detailLegend)};
            int[] to = {R.id.sheetName, R.id.timer, R.id.like, R.id.legend};

            final SimpleAdapter sa = new SimpleAdapter(DataActivity.this.getBaseContext(), rows,
                    R.layout.list_item_details_session_dark, from, to);


            listView3.setAdapter(sa);

            // Reads the row's data from the parallel lists, rebuilds the dialog and shows it.
            listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    int sheetId = sheetsId.get(position);
                    String timer = sheetsSessionTimers.get(position);
                    Integer sheetLike = like.get(position);
                    String note = notes.get(position);

                    initializeDialogSessionSheetDetail(sheetId, timer, sheetLike, note);
                    dialogSessionSheet.show();
                }
            });
        }

        /**
         * Builds a fresh detail dialog for one sheet of a session, with thumbnail, name, like
         * state, time and full note. WelcomeActivity.initDialog runs on the new dialog before its
         * content is set.
         */
        public void initializeDialogSessionSheetDetail(int sheetId, String timer, Integer like, String correspondingNote) {
            dialogSessionSheet = new Dialog(DataActivity.this);
            WelcomeActivity.initDialog(dialogSessionSheet);
            extractorEsouvenirs.open();
            Sheet sheet = extractorEsouvenirs.getNameSheetByIdSheet(sheetId);
            extractorEsouvenirs.close();

            dialogSessionSheet.setContentView(R.layout.dialog_detail_sessionsheet);

            ImageView img = (ImageView) dialogSessionSheet.findViewById(R.id.sheet);
            EsouvenirsTools.loadImageSource(sheet.getResourceNameTh(), img, context);

            TextView sheetName = (TextView) dialogSessionSheet.findViewById(R.id.sheet_name);
            sheetName.setText(sheet.getName());

            // 1 highlights the like button and any other number highlights dislike; null leaves
            // both as the layout draws them.
            if (like != null) {
                if (like == 1) {
                    Button btnLike = (Button) dialogSessionSheet.findViewById(R.id.like);
                    btnLike.setBackgroundResource(R.drawable.icone_like_on);
                } else {
                    Button btnDislike = (Button) dialogSessionSheet.findViewById(R.id.dislike);
                    btnDislike.setBackgroundResource(R.drawable.icone_unlike_on);
                }
            }

            TextView timerTV = (TextView) dialogSessionSheet.findViewById(R.id.timer);
            TextView bigTimerTV = (TextView) dialogSessionSheet.findViewById(R.id.big_timer);

            // Only times of a minute or more contain the minute text, so they go into the larger
            // view and the small one is hidden. A null timer hides the small view.
            if (timer != null) {
                if (timer.contains(getString(R.string.minute))) {
                    timerTV.setVisibility(View.GONE);
                    bigTimerTV.setVisibility(View.VISIBLE);
                    bigTimerTV.setText(timer);
                } else {
                    timerTV.setText(timer);
                }
            } else {
                timerTV.setVisibility(View.GONE);
            }

            // Without a note, the legend view keeps its layout content.
            if (correspondingNote != null) {
                TextView notes = (TextView) dialogSessionSheet.findViewById(R.id.legend);
                notes.setText(correspondingNote);
            }
            Button backBtn = (Button) dialogSessionSheet.findViewById(R.id.prev_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogSessionSheet.dismiss();
                }
            });
        }

        /**
         * Draws one bar chart from decade-to-value maps. The Y axis runs from 0 to the largest
         * value and the X axis is fixed from 1920 to 2000, so decades outside that range fall off
         * the axis.
         */
        private void drawBars(View v, List<HashMap<Float, Float>> percentages, LinearLayout totalLayout) {

            // The legend is hidden below, so this series title is not displayed on the likes chart
            // or the views chart.
            XYSeries series = new XYSeries("Nombre de J'aime");

            XYSeriesRenderer renderer = new XYSeriesRenderer();

            List<Float> decades = new ArrayList<>();
            List<Float> nbLikeOrView = new ArrayList<>();
            Float maxValue = 0.f;
            for (HashMap<Float, Float> hash : percentages) {
                for (Map.Entry<Float, Float> entry : hash.entrySet()) {
                    Float decade = entry.getKey();
                    Float nb = entry.getValue();
                    // maxValue ends as the largest value, used as the top of the Y axis; with all
                    // values at or below zero it stays 0.
                    if (nb > maxValue) maxValue = nb;
                    decades.add(decade);
                    nbLikeOrView.add(nb);
                }
            }

            // Pairs built by the same loop, so decades index i and nbLikeOrView index i belong
            // together. For values 12.5, 40 and 7, maxValue is 40 and the tallest bar reaches the
            // top of the axis.
            for (int i = 0; i < nbLikeOrView.size(); i++) {
                series.add(decades.get(i), nbLikeOrView.get(i));
            }

            renderer.setLineWidth(2);
            renderer.setColor(Color.rgb(133, 208, 251));
            renderer.setDisplayBoundingPoints(true);
            // sets point style
            renderer.setPointStyle(PointStyle.CIRCLE);
            renderer.setPointStrokeWidth(3);

            XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
            mRenderer.addSeriesRenderer(renderer);
            XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
            mDataset.addSeries(series);
            // Alpha 0 makes the margins transparent, so the page background shows around the
            // chart.
            mRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
            mRenderer.setYAxisMax(maxValue);
            mRenderer.setYAxisMin(0);
            mRenderer.setXAxisMin(1920);
            mRenderer.setXAxisMax(2000);
            mRenderer.setShowGrid(false);
            mRenderer.setBarSpacing(4);

            // Panning and zooming are off on both axes, so the chart stays on the fixed ranges set
            // above.
            mRenderer.setPanEnabled(false, false);
            mRenderer.setZoomEnabled(false, false);
            // These setters receive resolved colour values, not resource ids.
            mRenderer.setAxesColor(getResources().getColor(R.color.charts_labels));
            mRenderer.setXLabelsColor(getResources().getColor(R.color.charts_labels));
            mRenderer.setYLabelsColor(0, getResources().getColor(R.color.charts_labels));

            mRenderer.setShowLegend(false);

            // The chart view is added after any views the layout already holds; the layout is not
            // cleared first.
            View chart = ChartFactory.getBarChartView(DataActivity.this, mDataset, mRenderer, BarChart.Type.DEFAULT);

            totalLayout.addView(chart);
        }

        /**
         * Draws one pie from theme-to-value maps. names, nbLikes, colors and properNames are
         * parallel lists, so slice i takes its label and colour from the same index.
         */
        private void drawPie(ArrayList<HashMap<String, Float>> percentages, LinearLayout totalLayout) {
            // Instantiating CategorySeries to plot Pie Chart
            List<String> names = new ArrayList<String>();
            List<Float> nbLikes = new ArrayList<Float>();
            for (HashMap<String, Float> hash : percentages) {
                for (Map.Entry<String, Float> entry : hash.entrySet()) {
                    names.add(entry.getKey());
                    nbLikes.add(entry.getValue());
                }
            }
            // Colours
            List<Integer> colors = themeColors(names);

            List<String> properNames = themesStrings(names);

            // Each slice gets the display name from themesStrings and its value from the same
            // position.
            CategorySeries distributionSeries = new CategorySeries(
                    "Thèmes préférés"
            );

            for (int i = 0; i < nbLikes.size(); i++) {

                distributionSeries.add(properNames.get(i), nbLikes.get(i));
            }

            // Instantiating a renderer for the Pie Chart
            DefaultRenderer defaultRenderer = new DefaultRenderer();
            // One renderer per slice, in slice order. The DefaultRenderer setters inside the loop
            // set the same values on every pass.
            for (int i = 0; i < nbLikes.size(); i++) {
                SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
                seriesRenderer.setColor(colors.get(i));
                seriesRenderer.setDisplayChartValues(true);
                // Adding a renderer for a slice
                defaultRenderer.setLabelsTextSize(20);
                defaultRenderer.setLegendTextSize(20);
                defaultRenderer.setClickEnabled(false);
                defaultRenderer.setPanEnabled(false);
                defaultRenderer.setZoomEnabled(false);

                defaultRenderer.addSeriesRenderer(seriesRenderer);
            }

            defaultRenderer.setChartTitleTextSize(30);
            defaultRenderer.setZoomButtonsVisible(false);

            // A resolved colour value, read from resources, goes to the label setter.
            defaultRenderer.setLabelsColor(getResources().getColor(R.color.charts_labels));

            defaultRenderer.setShowLegend(false);

            // Clear the layout
            totalLayout.removeAllViews();

            // Adding Pie Chart to the layout
            View pieView = ChartFactory.getPieChartView(getBaseContext(),
                    distributionSeries, defaultRenderer);
            // Added after removeAllViews, so the layout holds exactly one pie.
            totalLayout.addView(pieView);
        }

        /**
         * Maps each database theme name to its display string by case-insensitive comparison with
         * the bd_theme resources. It returns one entry per input, in the same order. An unknown
         * name gives "CategoryNotKnown", and null gives the frize theme.
         */
        public List<String> themesStrings(List<String> names) {
            List<String> properNames = new ArrayList<>();
            for (String name : names) {
                if (name != null) {
                    if (name.equalsIgnoreCase(getString(R.string.bd_theme_big_event)))
                        properNames.add(getString(R.string.theme_big_event));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_cinema)))
                        properNames.add(getString(R.string.theme_cinema));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_discovery_and_travel)))
                        properNames.add(getString(R.string.theme_discovery_and_travel));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_fine_arts)))
                        properNames.add(getString(R.string.theme_fine_arts));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_food_and_gastronomy)))
                        properNames.add(getString(R.string.theme_food_and_gastronomy));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_music)))
                        properNames.add(getString(R.string.theme_music));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_perfum)))
                        properNames.add(getString(R.string.theme_perfum));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_passions_and_hobbies)))
                        properNames.add(getString(R.string.theme_passions_and_hobbies));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_slices_of_life)))
                        properNames.add(getString(R.string.theme_slices_of_life));
                    else properNames.add("CategoryNotKnown");
                } else
                    properNames.add(getString(R.string.theme_frize));
            }
            return properNames;
        }

        /**
         * Gives each theme a colour, using the same branch order as themesStrings so the indexes
         * line up. An unknown name gets grey, and null gets the red used for the frize theme; a
         * new theme needs a branch in both methods.
         */
        public List<Integer> themeColors(List<String> names) {
            List<Integer> colors = new ArrayList<Integer>();
            for (String name : names) {
                if (name != null) {
                    if (name.equalsIgnoreCase(getString(R.string.bd_theme_big_event)))
                        colors.add(Color.rgb(160, 255, 128));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_cinema)))
                        colors.add(Color.rgb(255, 207, 68));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_discovery_and_travel)))
                        colors.add(Color.rgb(207, 178, 235));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_fine_arts)))
                        colors.add(Color.rgb(145, 240, 255));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_food_and_gastronomy)))
                        colors.add(Color.rgb(255, 255, 99));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_music)))
                        colors.add(Color.rgb(30, 210, 189));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_perfum)))
                        colors.add(Color.rgb(255, 167, 182));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_passions_and_hobbies)))
                        colors.add(Color.rgb(67, 168, 145));
                    else if (name.equalsIgnoreCase(getString(R.string.bd_theme_slices_of_life)))
                        colors.add(Color.rgb(216, 170, 75));
                    else
                        colors.add(Color.rgb(156, 156, 156));
                } else
                    colors.add(Color.rgb(182, 59, 59));
            }
            return colors;
        }
    }
}
