/*
 * Shows the sheets passed in the launching intent under "selectedSheet" as a swipeable series, one
 * page per sheet, with a video, audio or image layout chosen by the sheet's resource type. It also
 * records, in the database through ExtractorEsouvenirs, the viewing time, like and legend of each
 * sheet for the current session. When the page changes, the listener saves the sheet being left
 * (at previousSheetPosition) and then moves on. The leave dialog saves the sheet still on screen,
 * releases media, stores a Session row and returns to ChoiceActivity. Like choices and legends
 * made on a page go into the static SessionSheet.currentSessionSheet, which the save step merges
 * into the row and then clears.
 */
package com.teltano.esouvenirs.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.indicator.CirclePageIndicator;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.esouvenirs.utils.DialogManager;
import com.teltano.esouvenirs.utils.EsouvenirsTools;
import com.teltano.esouvenirs.widgets.CustomViewPager;
import com.teltano.esouvenirs.widgets.TouchImageView;
import com.teltano.stimart.common.models.Person;
import com.brimevel.tools.Tools;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends YouTubeBaseActivity so YouTubePlayerView can initialize inside it, and is its own
 * OnInitializedListener; the player it receives cues whatever videoLink holds at that moment.
 */
public class ScreenSlideSheet extends YouTubeBaseActivity implements
		OnInitializedListener
{

	private static String TAG = "ScreenSlideSheet";
	/**
	 * Sheets in page order, read by the adapter, the listeners and onActivityResult, which
	 * replaces an edited entry in place without changing the size.
	 */
	private static List<Sheet> sheetList;

	/**
	 * Application context; the legend button reassigns it before building a new extractor.
	 */
	static Context context;
	
	/**
	 * Opened and closed around each group of database calls; the legend button replaces it with a
	 * fresh instance.
	 */
	static ExtractorEsouvenirs extractorEsouvenirs;

	/**
	 * One more than the last stored session id, read once in onCreate, so every row saved during
	 * this run shares it.
	 */
	private static int sessionId;
	private static int lastSessionId;

	/**
	 * Indexed by page position; an entry is set once its page has been left or the series ended,
	 * which the legend button uses to tell whether the sheet was already saved in this run.
	 */
	private SessionSheet[] mSessionSheets;

	/**
	 * Seconds spent on the sheet being saved, derived from beginSessionSheet.
	 */
	private static long timerSessionSheet;
	/**
	 * Time in milliseconds at which the current page began to be viewed; reset after each page
	 * change save.
	 */
	private static long beginSessionSheet;

	/**
	 * Request code for AddSheetActivity, matched in onActivityResult.
	 */
	private static int REQUEST_CODE_ADDSHEET = 20;

	/**
	 * Sheet count fixed in onCreate; sizes the per-page arrays, the offscreen limit and getCount.
	 */
	private static int NB_SHEET;

	/**
	 * Holds the page now on screen: onPageSelected saves this position first, then sets it to the
	 * new page. Starts at 0 to match setCurrentItem(0).
	 */
	private int previousSheetPosition = 0;

	/**
	 * One player per page position; null for non-audio pages, for audio that could not be created
	 * and after the series is left.
	 */
	private MediaPlayer[] mMediaPlayers;

	CustomViewPager viewPager;
	CirclePageIndicator titleIndicator;

	/**
	 * Milliseconds, shared by every audio page since they are static.
	 */
	private static double timeElapsed, finalTime;

	/**
	 * WebView of each video page by position; destroyed and then the array set to null when the
	 * series is left.
	 */
	private static WebView[] mWebView;

	/**
	 * View whose initialize call is pending; set when a video page is built or selected.
	 */
	private YouTubePlayerView youTubePlayerView;
	String videoLink;
	/**
	 * Last player handed back by a successful initialize; released before the next video page
	 * initializes another.
	 */
	private YouTubePlayer youtubePlayer;
	/**
	 * Holds this activity as the listener, for use inside anonymous classes where this means the
	 * inner object.
	 */
	OnInitializedListener activity;

	/**
	 * Receives 0 when page 0 is a video; set to null when the series is left.
	 */
	private List<Integer> videoExistId = new ArrayList<Integer>();

	/**
	 * Leave-series confirmation dialog.
	 */
	DialogManager currentDialog;
	/**
	 * Created lazily by the page buttons and reused for the let's-talk, hints and legend dialogs.
	 */
	DialogManager dialog;

	/**
	 * Kept so onActivityResult can set it on the pager again to rebuild the pages.
	 */
	PagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, so this has to stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewpager_main);

		activity=this;
		context = getApplicationContext();
		extractorEsouvenirs = new ExtractorEsouvenirs(context);

		// The launching intent must carry this list; without it the size call below throws.
		sheetList = this.getIntent().getParcelableArrayListExtra(
				"selectedSheet");
		NB_SHEET=sheetList.size();
		mSessionSheets = new SessionSheet[NB_SHEET];


		viewPager = (CustomViewPager) findViewById(R.id.pager);

		adapter = new ViewPagerAdapter(this, sheetList);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);

		titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
		titleIndicator.setViewPager(viewPager);

		// Starts timing the first page, which never gets a page-selected event.
		beginSessionSheet = System.currentTimeMillis();
		extractorEsouvenirs.open();
		// Reads the highest stored session id; e.g. a last id of 7 gives this run session id 8.
		lastSessionId = extractorEsouvenirs.getLastSessionId();
		sessionId = lastSessionId + 1;
		extractorEsouvenirs.close();

		// A limit equal to the sheet count keeps every built page alive while swiping, so
		// onPageSelected can find a video page by tag and players stay attached to their pages.
		viewPager.setOffscreenPageLimit(NB_SHEET);
		viewPager.setOnPageChangeListener(mOnpageListener);

		mMediaPlayers = new MediaPlayer[NB_SHEET];
		mWebView = new WebView[NB_SHEET];

	}

	/**
	 * Runs on each page change: prepares the YouTube player if the new page is a video, pauses
	 * audio on the old page, then inserts or updates the old page's session row before making the
	 * new page current.
	 */
	ViewPager.OnPageChangeListener mOnpageListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageSelected(int position)
		{
			// Keeps the dot indicator in step with the pager.
			titleIndicator.setCurrentItem(viewPager.getCurrentItem());
			Log.d(TAG, "je passe position : " + position);
			if (sheetList.get(position).getResourceType() == Sheet.Type.VIDEO)
			{
				// Must be set before initialize, because onInitializationSuccess cues whatever
				// videoLink holds.
				videoLink = sheetList.get(position)
						.getResourceName();
				// Releases the player of the previous video page, so at most one player is held at
				// a time.
				if (youtubePlayer != null)
					youtubePlayer.release();

				// Video pages are tagged with their boxed position in instantiateItem; the lookup
				// relies on that page still being attached.
				youTubePlayerView = (YouTubePlayerView) viewPager
						.findViewWithTag(position).findViewById(
								R.id.youtube_player_view);

				try
				{
					ApplicationInfo ai = context.getPackageManager()
							.getApplicationInfo(
									context.getPackageName(),
									PackageManager.GET_META_DATA);
					Bundle metaData = ai.metaData;
					// The API key comes from the manifest meta-data. If there is no meta-data
					// block, metaData is null.
					String apikey = metaData
							.getString("com.youtube.API_KEY");
					// The result arrives in onInitializationSuccess or onInitializationFailure of
					// this activity.
					youTubePlayerView.initialize(apikey, activity);
				}
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}

			}

			// Audio on the page being left is only paused, not released, so returning to that page
			// resumes from the same point.
			if (mMediaPlayers[previousSheetPosition] != null
					&& mMediaPlayers[previousSheetPosition].isPlaying())
			{
				mMediaPlayers[previousSheetPosition].pause();
			}

			extractorEsouvenirs.open();

			// Looks for a row already saved in this session for the sheet being left; none means
			// this is the first time it is left in this run.
			SessionSheet currentSessionSheet = extractorEsouvenirs
					.getSessionSheetBySessionIdAndSheetId(sessionId,
							sheetList.get(previousSheetPosition).getId());

				if (currentSessionSheet == null)
				{

					// First visit: a new row starts from the sheet's own like and legend.
					mSessionSheets[previousSheetPosition] = new SessionSheet();
					if (sheetList.get(previousSheetPosition).getLike() != null)
						mSessionSheets[previousSheetPosition]
								.setLike(sheetList.get(previousSheetPosition)
										.getLike());
					if (sheetList.get(previousSheetPosition).getLegend() != null)
						mSessionSheets[previousSheetPosition]
								.setLegend(sheetList.get(previousSheetPosition)
										.getLegend());

					// Whole seconds on the page, truncated by integer division; e.g. 4500 ms gives
					// 4.
					timerSessionSheet = ((System
							.currentTimeMillis()) - beginSessionSheet) / 1000;
					String timer = Long.toString(timerSessionSheet);

					mSessionSheets[previousSheetPosition]
							.setIdSheet(sheetList.get(previousSheetPosition)
									.getId());
					mSessionSheets[previousSheetPosition]
							.setTimer(timer);
					mSessionSheets[previousSheetPosition]
							.setSessionId(sessionId);

					// Choices made on the page override the sheet's defaults.
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLike() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLike(SessionSheet.currentSessionSheet
										.getLike());
					}
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLegend() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLegend(SessionSheet.currentSessionSheet
										.getLegend());
					}

					extractorEsouvenirs
							.insertSessionSheet(mSessionSheets[previousSheetPosition]);

					Log.d("*******************", " ***********************");
					Log.d("insertion", "insertion");
					Log.d("SessionId", "SessionId : "
							+ mSessionSheets[previousSheetPosition]
							.getSessionId());
					Log.d("SheetId",
							"SheetId : "
									+ mSessionSheets[previousSheetPosition]
									.getSheetId());
					Log.d("timer",
							"timer : "
									+ mSessionSheets[previousSheetPosition]
									.getSessionSheetTimer());
					Log.d("like", "like : "
							+ mSessionSheets[previousSheetPosition]
							.getLike());
					Log.d("legend",
							"legend : "
									+ mSessionSheets[previousSheetPosition]
									.getLegend());
					Log.d("*******************", " ***********************");

					extractorEsouvenirs.close();


				} else
				{
					// Revisit: the stored row is reused and the new time added to it; e.g. stored
					// "12" plus 7 seconds now gives "19". A non-numeric stored timer makes
					// parseLong throw NumberFormatException.
					mSessionSheets[previousSheetPosition] = currentSessionSheet;

					long timerInDb = Long
							.parseLong(mSessionSheets[previousSheetPosition]
									.getSessionSheetTimer());
					long timerSessionSheetLast = (((System
							.currentTimeMillis()) - beginSessionSheet) / 1000)
							+ timerInDb;
					String timer = Long.toString(timerSessionSheetLast);

					mSessionSheets[previousSheetPosition]
							.setTimer(timer);
					// As on insert, like and legend chosen on this visit replace the stored ones.
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLike() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLike(SessionSheet.currentSessionSheet
										.getLike());
					}
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLegend() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLegend(SessionSheet.currentSessionSheet
										.getLegend());
					}
					extractorEsouvenirs.open();
					extractorEsouvenirs
							.updateSessionSheet(mSessionSheets[previousSheetPosition]);
					extractorEsouvenirs.close();
					Log.d("*******************", " ***********************");
					Log.d("update ", "update ");
					Log.d("SessionId", "SessionId : "
							+ mSessionSheets[previousSheetPosition]
							.getSessionId());
					Log.d("SheetId",
							"SheetId : "
									+ mSessionSheets[previousSheetPosition]
											.getSheetId());
					Log.d("timer",
							"timer : "
									+ mSessionSheets[previousSheetPosition]
											.getSessionSheetTimer());
					Log.d("like", "like : "
							+ mSessionSheets[previousSheetPosition].getLike());
					Log.d("legend",
							"legend : "
									+ mSessionSheets[previousSheetPosition]
											.getLegend());
					Log.d("*******************", " ***********************");
				

			}

			// The new page becomes the one saved at the next change; its clock restarts and the
			// previous page's choices are cleared so they do not carry over.
			previousSheetPosition = position;
			beginSessionSheet = System.currentTimeMillis();
			SessionSheet.currentSessionSheet = null;

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			

		}

	};

	/**
	 * Shows a confirmation dialog; on yes the page on screen is saved the same way a page change
	 * saves it, then all media is freed, the whole session is stored and the user returns to
	 * ChoiceActivity.
	 */
	public void leaveSerie(final int position)
	{
		Log.d(TAG, "exitSession()");
		currentDialog = new DialogManager(this,
				R.drawable.background_button_dialog,
				R.drawable.background_dialog_menu,
				R.string.dialog_leaveSerie_title,
				R.string.dialog_leaveSerie_main_message);

		currentDialog.setDialog();

		// we set listeners
		currentDialog.yes.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				extractorEsouvenirs.open();
							// previousSheetPosition holds the page on screen here, so this saves
							// the last sheet viewed.
							SessionSheet currentSessionSheet = extractorEsouvenirs
							.getSessionSheetBySessionIdAndSheetId(sessionId,
									sheetList.get(previousSheetPosition).getId());

				// Same insert path as a page change: sheet defaults, then page choices, with whole
				// seconds since the page was shown.
				if (currentSessionSheet == null)
				{

					mSessionSheets[previousSheetPosition] = new SessionSheet();
					if (sheetList.get(previousSheetPosition).getLike() != null)
						mSessionSheets[previousSheetPosition]
								.setLike(sheetList.get(previousSheetPosition)
										.getLike());
					if (sheetList.get(previousSheetPosition).getLegend() != null)
						mSessionSheets[previousSheetPosition]
								.setLegend(sheetList.get(previousSheetPosition)
										.getLegend());

					timerSessionSheet = ((System
							.currentTimeMillis()) - beginSessionSheet) / 1000;
					String timer = Long.toString(timerSessionSheet);

					mSessionSheets[previousSheetPosition]
							.setIdSheet(sheetList.get(previousSheetPosition)
									.getId());
							mSessionSheets[previousSheetPosition]
							.setTimer(timer);
					mSessionSheets[previousSheetPosition]
							.setSessionId(sessionId);

					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLike() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLike(SessionSheet.currentSessionSheet
										.getLike());
					}
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLegend() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLegend(SessionSheet.currentSessionSheet
										.getLegend());
					}

					extractorEsouvenirs
							.insertSessionSheet(mSessionSheets[previousSheetPosition]);

					Log.d("*******************", " ***********************");
					Log.d("insertion : Last sheet ", "insertion Last sheet");
					Log.d("SessionId", "SessionId : "
							+ mSessionSheets[previousSheetPosition]
									.getSessionId());
					Log.d("SheetId",
							"SheetId : "
									+ mSessionSheets[previousSheetPosition]
											.getSheetId());
					Log.d("timer",
							"timer : "
									+ mSessionSheets[previousSheetPosition]
											.getSessionSheetTimer());
					Log.d("like", "like : "
							+ mSessionSheets[previousSheetPosition].getLike());
					Log.d("legend",
							"legend : "
									+ mSessionSheets[previousSheetPosition]
											.getLegend());
					Log.d("*******************", " ***********************");
					extractorEsouvenirs.close();

				} else
				{
					// Same update path as a page change: the stored timer plus the seconds of this
					// visit.
					mSessionSheets[previousSheetPosition] = currentSessionSheet;

					long timerInDb = Long
							.parseLong(mSessionSheets[previousSheetPosition]
									.getSessionSheetTimer());
					long timerSessionSheetLast = (((System
							.currentTimeMillis()) - beginSessionSheet) / 1000)
							+ timerInDb;
					String timer = Long.toString(timerSessionSheetLast);
					mSessionSheets[previousSheetPosition]
							.setTimer(timer);
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLike() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLike(SessionSheet.currentSessionSheet
										.getLike());
					}
					if (SessionSheet.currentSessionSheet != null
							&& SessionSheet.currentSessionSheet.getLegend() != null)
					{
						mSessionSheets[previousSheetPosition]
								.setLegend(SessionSheet.currentSessionSheet
										.getLegend());
					}

					extractorEsouvenirs.open();

					extractorEsouvenirs
							.updateSessionSheet(mSessionSheets[previousSheetPosition]);
					extractorEsouvenirs.close();
					Log.d("*******************", " ***********************");

					Log.d("update last sheet", "update : last sheet");
					Log.d("SessionId", "SessionId : "
							+ mSessionSheets[previousSheetPosition]
									.getSessionId());
					Log.d("SheetId",
							"SheetId : "
									+ mSessionSheets[previousSheetPosition]
											.getSheetId());
					Log.d("timer",
							"timer : "
									+ mSessionSheets[previousSheetPosition]
											.getSessionSheetTimer());
					Log.d("like", "like : "
							+ mSessionSheets[previousSheetPosition].getLike());
					Log.d("legend",
							"legend : "
									+ mSessionSheets[previousSheetPosition]
											.getLegend());
					Log.d("************test*******", " ***********************");

				}

				// Clears the page choices so they cannot leak into a later series.
				SessionSheet.currentSessionSheet = null;

				if (mMediaPlayers[previousSheetPosition] != null)
					mMediaPlayers[previousSheetPosition].pause();

				// The players are released; nulling them also stops the seek bar updaters, which
				// repost only while their player is non-null.
				for (int k = 0; k < NB_SHEET; k++)
				{
					if (mMediaPlayers[k] != null)
						mMediaPlayers[k].release();
					mMediaPlayers[k] = null;
					if (mWebView[k] != null)
						mWebView[k].destroy();
				}
				mWebView = null;
				videoExistId = null;
				
				
				
				//timerSession
				long beginSession = getIntent().getLongExtra("beginSession", 1);
				// Session length in whole seconds from the start time passed by the launching
				// intent to now.
				long endSession = System.currentTimeMillis();
				long timerSession = ((( endSession) - beginSession) / 1000);
				String timerSessionString = Long.toString(timerSession);
				Log.d("timerSession ","timerSession :"+timerSessionString);
				
				extractorEsouvenirs.open();

				// Builds the session from the current person's id, the duration, the fixed text
				// "Satisfaction" and the session type chosen in ChoiceActivity;
				// Person.currentPerson must be non-null here.
				Session session = new Session(Person.currentPerson.getId(),timerSessionString, "Satisfaction",ChoiceActivity.typeSession);
				extractorEsouvenirs.insertSession(session);
				Log.d("Insertion de la session", "Insertion de la session");
				
				extractorEsouvenirs.close();
				
				//remise à null de celui si
				ChoiceActivity.typeSession = null;
				
				// The dialog is closed before ChoiceActivity starts, and finish removes this
				// screen so back does not return to it.
				Intent intent = new Intent(ScreenSlideSheet.this,
						ChoiceActivity.class);
				currentDialog.endDialog();
				startActivity(intent);
				finish();
			}
		});
		currentDialog.setCloseListener(false, true);
		currentDialog.showDialog();
	}

	/**
	 * Back goes through the leave confirmation instead of closing the screen directly.
	 */
	@Override
	public void onBackPressed()
	{
		Log.d(TAG, "onBackPressed()");
		leaveSerie(previousSheetPosition);
	}

	/**
	 * isNormalPage true is the normal page: background image, indicator, small image and control
	 * buttons shown, and paging enabled. false is the zoomed view: black background, only the
	 * touch image and de-zoom button, and swiping disabled so pan gestures stay on the image.
	 */
	public void manageZoomOnImage(boolean isNormalPage, View rootView)
	{
		// Switches the page's background: the sheet background in normal view, black in zoomed
		// view.
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.font_layout);

		Drawable textRootBackground = ContextCompat.getDrawable(context,
				R.drawable.fond_2);

		Drawable imgRootBackground = ContextCompat.getDrawable(context,
				R.color.black);

		mainLayout
				.setBackground(!isNormalPage ? imgRootBackground : textRootBackground);

		// Local lookup of the same indicator as the field.
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
		titleIndicator.setVisibility(isNormalPage ? View.VISIBLE : View.GONE);

		TouchImageView imgView = (TouchImageView) rootView
				.findViewById(R.id.touch_img_view);
		imgView.setVisibility(isNormalPage ? View.GONE : View.VISIBLE);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		rootView.findViewById(R.id.img_view_sheet)
				.setVisibility(isNormalPage ? View.VISIBLE : View.GONE);

		// Edit picture title
		rootView.findViewById(R.id.frame_layout)
				.setVisibility(isNormalPage ? View.VISIBLE : View.GONE);

		// Config Bar
		rootView.findViewById(R.id.btnNotLike).setVisibility(
				isNormalPage ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.btnLike).setVisibility(isNormalPage ? View.VISIBLE
				: View.GONE);
		rootView.findViewById(R.id.btn_lets_talk).setVisibility(isNormalPage ? View.VISIBLE
				: View.GONE);
		rootView.findViewById(R.id.exit_btn).setVisibility(isNormalPage ? View.VISIBLE
				: View.GONE);
		rootView.findViewById(R.id.btn_legend).setVisibility(isNormalPage ? View.VISIBLE
				: View.GONE);
		rootView.findViewById(R.id.tuto_btn).setVisibility(isNormalPage ? View.VISIBLE
				: View.GONE);

		// De-zoom button
		rootView.findViewById(R.id.dezoom_btn)
				.setVisibility(isNormalPage ? View.GONE : View.VISIBLE);

		// Disabling paging while zoomed keeps pan and zoom gestures on the image instead of
		// turning the page.
		viewPager.setPagingEnabled(isNormalPage);
	}

	/**
	 * Shows or hides the edit button only on layouts that have one and only for sheets without a
	 * category; currentSheet must be non-null.
	 */
	public void manageEditSheetButtonVisiblity(boolean visible, View rootView,
			Sheet currentSheet)
	{
		Button editBtn = (Button) rootView.findViewById(R.id.edit_sheet_btn);
		if (editBtn != null && currentSheet.getCategory() == null)
		{
			editBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds one page per sheet on demand; all pages share this adapter's page-type logic and the
	 * button wiring at the end of instantiateItem.
	 */
	public class ViewPagerAdapter extends PagerAdapter
	{
		Context context;
		List<Sheet> list;
		LayoutInflater inflater;

		public ViewPagerAdapter(Context context, List<Sheet> list)
		{
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount()
		{

			// Uses the count fixed in onCreate; onActivityResult replaces entries without changing
			// it.
			return NB_SHEET;
		}

		/**
		 * Inflates the layout for the sheet's type, wires its type-specific controls, then wires
		 * the buttons every page has, adds the page to the container and returns it as the page
		 * key.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container,
				final int position)
		{
			View itemView;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Log.i("OUI", "oui");
			Sheet.Type typeRessource = sheetList.get(position)
					.getResourceType();

			if (typeRessource == Sheet.Type.VIDEO)
			{

				itemView = inflater.inflate(R.layout.slide_sheet_film,
						container, false);
				// Tag used by onPageSelected to find this page's player view.
				itemView.setTag(position);
				// Only the first video page built while the field is null sets it here; other
				// video pages get their view in onPageSelected.
				if (youTubePlayerView == null)
				{
					youTubePlayerView = (YouTubePlayerView) itemView
							.findViewById(R.id.youtube_player_view);
					Log.d(TAG, "youTubePlayerView.initialized");
				}
				Log.d("VIDEOID", "link: "
						+ sheetList.get(position).getResourceName());

				mWebView[position] = (WebView) itemView
						.findViewById(R.id.WebView);

				// The page-change listener is set after setCurrentItem(0), so no page-selected
				// event comes for page 0; a video on page 0 is initialized here instead.
				if (position == 0)
				{
					videoExistId.add(0);
					videoLink = sheetList.get(position).getResourceName();
					try
					{
						ApplicationInfo ai = context
								.getPackageManager()
								.getApplicationInfo(context.getPackageName(),
										PackageManager.GET_META_DATA);
						Bundle metaData = ai.metaData;
						String apikey = metaData
								.getString("com.youtube.API_KEY");
						youTubePlayerView.initialize(apikey, activity);
					}
					catch (NameNotFoundException e)
					{
						e.printStackTrace();
					}

				}

				Log.d("Apres init", "after init");

			}

			else

			{
				if (typeRessource == Sheet.Type.AUDIO)
				{

					itemView = inflater.inflate(R.layout.slide_sheet_music,
							container, false);

					final Handler myHandler = new Handler();

					// Audio is read from Constants.SAVE_PATH plus the resource name. If the file
					// cannot be played, create returns null: the page shows without sound.
					mMediaPlayers[position] = MediaPlayer.create(context,
							Uri.parse(Constants.SAVE_PATH
									+ sheetList.get(position)
											.getResourceName()));

					final SeekBar seekbar = (SeekBar) itemView
							.findViewById(R.id.seekBar);

					seekbar.setClickable(false);

					ImageButton mButtonPlay = (ImageButton) itemView
							.findViewById(R.id.media_play);
					
					ImageButton mButtonPause = (ImageButton) itemView
							.findViewById(R.id.media_pause);
					
					Button description = (Button) itemView
							.findViewById(R.id.btnDescription);

					

					// Duration in milliseconds, or 0 when no player could be created, so the seek
					// bar has an empty range.
					finalTime = mMediaPlayers[position] != null ? mMediaPlayers[position].getDuration() : 0;
					seekbar.setMax((int) finalTime);

					// Updating SeekBar every 100 miliseconds
					Runnable UpdateSongTime = new Runnable()
					{
						// Moves the seek bar to the player's position and reposts itself every 100
						// ms while the player is non-null.
						public void run()
						{
							if (mMediaPlayers[position] != null)
							{
								timeElapsed = mMediaPlayers[position]
										.getCurrentPosition();
								seekbar.setProgress((int) timeElapsed);
								myHandler.postDelayed(this, 100);
							}
						}
					};

					mButtonPlay.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Play does nothing when the audio could not be loaded.
							if (mMediaPlayers[position] == null)
								return;
							mMediaPlayers[position].start();
							timeElapsed = mMediaPlayers[position]
									.getCurrentPosition();
							seekbar.setProgress((int) timeElapsed);
							// Starts the seek bar updates that follow the playback.
							myHandler.postDelayed(UpdateSongTime, 100);

						}
					});

					mButtonPause.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							if (mMediaPlayers[position] != null)
								mMediaPlayers[position].pause();

						}
					});

					description.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Log.d(TAG, "buttonDescriptionClicked");
							Log.d(TAG, sheetList.get(position).getDescription());

							// Shows the sheet's description as a toast.
							Tools.showToast(
									getApplicationContext(),
									sheetList.get(position).getDescription());

						}
					});
					
				}

				else

				{
					Log.d("IMAGETYPE", " " + typeRessource);
					// Image layout is chosen by orientation and size; any other type falls back to
					// the personalized layout.
					if (typeRessource == Sheet.Type.IMAGE_V)
					{
						itemView = inflater.inflate(
								R.layout.slide_sheet_img_vertical, container,
								false);
					}

					else if (typeRessource == Sheet.Type.IMAGE_V_B)
					{
						itemView = inflater.inflate(
								R.layout.slide_sheet_img_vertical_big,
								container, false);
					}

					else if (typeRessource == Sheet.Type.IMAGE_S)
					{
						itemView = inflater.inflate(
								R.layout.slide_sheet_img_square, container,
								false);
					}

					else if (typeRessource == Sheet.Type.IMAGE_H)
					{
						itemView = inflater.inflate(
								R.layout.slide_sheet_img_horizontal, container,
								false);
					}

					else if (typeRessource == Sheet.Type.IMAGE_H_B)
					{
						itemView = inflater.inflate(
								R.layout.slide_sheet_img_horizontal_big,
								container, false);
					}

					else
					{
						itemView = inflater.inflate(R.layout.slide_sheet_img_personailzed, container, false);
					}

					// The same image goes into both views: the small one in normal view and the
					// touch view for zoom.
					final TouchImageView imageViewTouch = (TouchImageView) itemView
							.findViewById(R.id.touch_img_view);
					final ImageView imageView = (ImageView) itemView
							.findViewById(R.id.img_view_sheet);

					final RelativeLayout pictureTitleFrame = (RelativeLayout) itemView
							.findViewById(R.id.frame_layout);

					imageViewTouch.setScaleType(ScaleType.FIT_CENTER);
					// Tapping the zoomed image returns to normal view; tapping the small image
					// opens the zoomed view.
					imageViewTouch.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Log.i("TouchImage", "clicked");
							manageZoomOnImage(true, itemView);
							manageEditSheetButtonVisiblity(true, itemView,
									sheetList.get(position));

						}
					});

					imageView.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Log.i("IMAGE", "clicked");
							manageZoomOnImage(false, itemView);
							manageEditSheetButtonVisiblity(false, itemView,
									sheetList.get(position));
						}
					});

					final String imgPath = sheetList.get(position)
							.getResourceName();

					EsouvenirsTools.loadImageSource(imgPath, imageView, context);
					EsouvenirsTools.loadImageSource(imgPath, imageViewTouch,
							context);

					Button btnDeZoom = (Button) itemView
							.findViewById(R.id.dezoom_btn);
					btnDeZoom.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							manageZoomOnImage(true, itemView);
							manageEditSheetButtonVisiblity(true, itemView,
									sheetList.get(position));
						}
					});

					// Only the horizontal layout gets this edit button: it is hidden first and
					// shown only for sheets without a category.
					if (typeRessource == Sheet.Type.IMAGE_H)
					{

						Button editSheetBtn = (Button) itemView
								.findViewById(R.id.edit_sheet_btn);
						editSheetBtn.setVisibility(View.GONE);

						if(sheetList.get(position).getCategory()==null)
						{
							editSheetBtn.setVisibility(View.VISIBLE);
							editSheetBtn.setOnClickListener(new OnClickListener()
							{
								
								@Override
								public void onClick(View v)
								{
									// Opens the editor with this sheet; the edited sheet id comes
									// back in onActivityResult.
									Intent addSheetIntent = new Intent(ScreenSlideSheet.this, AddSheetActivity.class);
									addSheetIntent.putExtra("sheetForModification", sheetList.get(position));
									startActivityForResult(addSheetIntent, ScreenSlideSheet.REQUEST_CODE_ADDSHEET);
								}
							});
						}
					}
				}

			}

			
			// The buttons below are wired for every page type, so every page layout must contain
			// these ids, or the setOnClickListener calls throw.
			Button letsTalkBtn = (Button) itemView
					.findViewById(R.id.btn_lets_talk);
			
			letsTalkBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					
					if (dialog==null)
						dialog = new DialogManager(ScreenSlideSheet.this);
					
					dialog.setLetsTalkDialog(sheetList.get(position).getQuestions());
					// Window attributes are changed on the shared dialog before it is shown:
					// anchored at the bottom, offset 10 and 1024 wide.
					dialog.getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM;
					dialog.getDialog().getWindow().getAttributes().y = 10;
					dialog.getDialog().getWindow().getAttributes().width = 1024;
					
					dialog.showDialog();
				}
			});
			
			Button hintsBtn = (Button) itemView
					.findViewById(R.id.btn_hints);
			
			// The hints button is hidden, though its listener is still attached.
			hintsBtn.setVisibility(View.INVISIBLE);
			hintsBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					
					if (dialog==null)
						dialog = new DialogManager(ScreenSlideSheet.this);
					
dialog.setHintsDialog(sheetList.get(position).getHints());
					dialog.getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM;
					dialog.getDialog().getWindow().getAttributes().width = 800;

					
					dialog.showDialog();
				}
			});

			Button legendBtn = (Button) itemView.findViewById(R.id.btn_legend);
			legendBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					// Picks the legend to show from the page choices, the row saved when this page
					// was left earlier and the last legend stored in the database, as traced in
					// the branches below.
					if (dialog==null)
						dialog = new DialogManager(ScreenSlideSheet.this);
					

					// If nothing is recorded for this page yet, page choices are seeded with the
					// sheet's own legend. After this block, page choices are non-null whenever the
					// page has no saved row.
					if (SessionSheet.currentSessionSheet == null
							&& mSessionSheets[viewPager.getCurrentItem()] == null)
					{
						

						SessionSheet.currentSessionSheet = new SessionSheet();
						SessionSheet.currentSessionSheet.setLegend(sheetList
								.get(viewPager.getCurrentItem()).getLegend());
					} else
					{
						if (SessionSheet.currentSessionSheet != null
								&& (SessionSheet.currentSessionSheet
										.getLegend() == null && mSessionSheets[viewPager
										.getCurrentItem()] == null))
						{
							SessionSheet.currentSessionSheet
									.setLegend(sheetList.get(
											viewPager.getCurrentItem())
											.getLegend());

						}

					}

					if (SessionSheet.currentSessionSheet == null
							&& mSessionSheets[viewPager.getCurrentItem()] == null)
					{

						context = getApplicationContext();
						extractorEsouvenirs = new ExtractorEsouvenirs(context);

						extractorEsouvenirs.open();

						// previousSheetPosition is the page on screen, so this is the current
						// sheet's id.
						int idSheet = sheetList.get(previousSheetPosition)
								.getId();

						String legend = extractorEsouvenirs
								.getLastSessionSheetLegend(idSheet);

							extractorEsouvenirs.close();
						
						
						dialog.setLegendDialog(legend);
						dialog.showDialog();

					}

					else
					{
						// Page left before in this run but nothing chosen on this visit: show the
						// last legend stored for the sheet.
						if (SessionSheet.currentSessionSheet == null
								&& mSessionSheets[viewPager.getCurrentItem()] != null)
						{
							context = getApplicationContext();
							extractorEsouvenirs = new ExtractorEsouvenirs(
									context);

							extractorEsouvenirs.open();

							int idSheet = sheetList.get(previousSheetPosition)
									.getId();

							String legend = extractorEsouvenirs
									.getLastSessionSheetLegend(idSheet);
							extractorEsouvenirs.close();
							dialog.setLegendDialog(legend);

							dialog.showDialog();
						}

						else if (SessionSheet.currentSessionSheet != null)
						{
							// Choices exist without a legend: show the legend of the row saved
							// earlier for this page, or, if there is none, the last legend stored
							// for the sheet.
							if (SessionSheet.currentSessionSheet.getLegend() == null)
							{
								if (mSessionSheets[viewPager.getCurrentItem()] != null
										&& SessionSheet.currentSessionSheet
												.getLegend() == null)
								{
									String legend = mSessionSheets[viewPager
											.getCurrentItem()].getLegend();
									
									dialog.setLegendDialog(legend);

									dialog.showDialog();
								}

								if (SessionSheet.currentSessionSheet.getLegend() == null
										&& mSessionSheets[viewPager
												.getCurrentItem()] == null)
								{

									context = getApplicationContext();
									extractorEsouvenirs = new ExtractorEsouvenirs(
											context);

									extractorEsouvenirs.open();

									int idSheet = sheetList.get(
											previousSheetPosition).getId();

									String legend = extractorEsouvenirs
											.getLastSessionSheetLegend(idSheet);

									extractorEsouvenirs.close();
									
									dialog.setLegendDialog(legend);

									dialog.showDialog();
								}

							}
							// A legend already in the page choices is shown as is.
							if (SessionSheet.currentSessionSheet.getLegend() != null)
							{
								
								dialog.setLegendDialog(SessionSheet.currentSessionSheet.getLegend());

								dialog.showDialog();
							}

						}

						else
						{
							dialog.setLegendDialog(null);

							dialog.showDialog();

						}

					}

				}
			});

			Button exitSerie = (Button) itemView.findViewById(R.id.exit_btn);
			exitSerie.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Same confirmation as the back button.
					leaveSerie(position);
				}
			});

			final Button notLike_btn = (Button) itemView
					.findViewById(R.id.btnNotLike);
			final Button like_btn = (Button) itemView.findViewById(R.id.btnLike);

			// Initial like state comes from the sheet's text "true" or "false", compared ignoring
			// case; null or any other value keeps the layout's default backgrounds.
			if (sheetList.get(position).getLike() != null)
			{

				if (sheetList.get(position).getLike().equalsIgnoreCase("true"))
				{

					like_btn.setBackgroundResource(R.drawable.icone_like_on);
					notLike_btn
							.setBackgroundResource(R.drawable.background_button_not_like);

				} else if (sheetList.get(position).getLike()
						.equalsIgnoreCase("false"))
				{

					like_btn.setBackgroundResource(R.drawable.background_button_like);
					notLike_btn
							.setBackgroundResource(R.drawable.icone_unlike_on);

				}
			}
			
			// Records "true" in the page choices, which are written to the database when the page
			// is left or the series ends.
			like_btn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					if (SessionSheet.currentSessionSheet == null)
						SessionSheet.currentSessionSheet = new SessionSheet();

					SessionSheet.currentSessionSheet.setLike("true");

					Tools.showToast(getApplicationContext(),
							getString(R.string.i_like));
					like_btn.setBackgroundResource(R.drawable.icone_like_on);
					notLike_btn
							.setBackgroundResource(R.drawable.background_button_not_like);
					
					Log.d(TAG, "curretSheetDescription "+sheetList.get(position).getDescription());

				}

			});

			// Records "false" in the page choices, saved the same way as a like.
			notLike_btn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					if (SessionSheet.currentSessionSheet == null)
						SessionSheet.currentSessionSheet = new SessionSheet();

					SessionSheet.currentSessionSheet.setLike("false");

					Tools.showToast(getApplicationContext(),
							getString(R.string.i_dont_like));
					like_btn.setBackgroundResource(R.drawable.background_button_like);
					notLike_btn.setBackgroundResource(R.drawable.icone_unlike_on);

				}
			});

			
			
			Button tutorial = (Button) itemView.findViewById(R.id.tuto_btn);
			tutorial.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					Intent intentTuto = new Intent(ScreenSlideSheet.this,
							TutoScreenSlideSheet.class);
					
					// Makes sure page choices exist before the tutorial opens.
					if (SessionSheet.currentSessionSheet == null){
						SessionSheet.currentSessionSheet = new SessionSheet();
					}
	
					int currentSheetId = sheetList.get(previousSheetPosition).getId();
					// Sheet id is passed as text; e.g. 42 becomes "42".
					intentTuto.putExtra("currentSheetId", currentSheetId+"");
					
					ScreenSlideSheet.this.startActivity(intentTuto);
				
				}
			});

			TextView titleLabel = (TextView) itemView
					.findViewById(R.id.name_sheet);

			titleLabel.setText(sheetList.get(position).getName());

			TextView dateLabel = (TextView) itemView.findViewById(R.id.item_date);
				
			// Not every layout has a date label; it shows only the text before the first hyphen,
			// after two spaces. A null date would throw here.
			if (dateLabel != null)
				dateLabel.setText("  " + sheetList.get(position).getDate().split("-")[0]);
			

			// The page view is itself the key returned to the pager, which isViewFromObject checks
			// by identity.
			container.addView(itemView);

			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{

			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Every page root must be a RelativeLayout, or this cast throws ClassCastException.
			container.removeView((RelativeLayout) object);
		}
	}

	@Override
	public void onInitializationSuccess(Provider provider,
			YouTubePlayer youtubePlayer, boolean wasRestored)
	{
		// Only a fresh player is cued; cueVideo loads the video without starting playback.
		if (!wasRestored)
		{
			this.youtubePlayer = youtubePlayer;
			Log.d("HERE CUE VIDEO", " " + videoLink);
			this.youtubePlayer.cueVideo(videoLink);
		}

	}

	@Override
	public void onInitializationFailure(Provider provider,
			YouTubeInitializationResult errorReason)
	{
		Log.d(TAG, "onInitializationFailure");
		// Recoverable errors show the YouTube library's own dialog; any other failure is shown as
		// a long toast.
		if (errorReason.isUserRecoverableError())
		{
			errorReason.getErrorDialog(this, 1).show();
		} else
		{
			String errorMessage = String.format("Failure: %s",
					errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}

	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
	        // After a successful edit, the sheet with the returned id (0 if the extra is missing)
	        // is reloaded from the database and put in its slot. Resetting the adapter rebuilds
	        // the pages, and setting i to the size stops the loop after the first match.
	        if(requestCode == REQUEST_CODE_ADDSHEET && resultCode == RESULT_OK ){
	        	int resultSheetId = data.getIntExtra("resultSheetForModification", 0);
	        	for(int i=0; i<sheetList.size() ; i++){
	        		if(sheetList.get(i).getId() == resultSheetId){
	        		extractorEsouvenirs.open();
	        		sheetList.set(i, extractorEsouvenirs.getSheetById(resultSheetId));
	        		extractorEsouvenirs.close();
	           		viewPager.setAdapter(adapter);
	        		i = sheetList.size();
	        		}
	        	}
	        }
	 }

}
