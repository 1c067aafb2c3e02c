/*
 * Runs the camera AR screen. It starts the index download service and listens for its broadcasts.
 * When that download ends, it loads trigger sets, brochures, adverts and accessories from
 * applicationData and builds cover-mode content: a tap-to-open image on every brochure cover, plus
 * feature content for adverts and accessories, keyed by marker name in mContentMap. When a
 * brochure cover is tracked or tapped, the brochure is downloaded and the screen switches to
 * brochure mode through the renderer clutch; the scan-new-brochure menu item switches back.
 * Dialogs go through a queue that waits until fragments are resumed, and a view flipper switches
 * between the camera, an image gallery and an accessory wishlist.
 */
package uk.co.evrirel.vision.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.app.AudiVisionAppApplication;
import uk.co.evrirel.vision.app.CleanData;
import uk.co.evrirel.vision.ar.ARAugmentation;
import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.contenttypes.Content;
import uk.co.evrirel.vision.contenttypes.ContentHotspot;
import uk.co.evrirel.vision.contenttypes.ContentImage;
import uk.co.evrirel.vision.contenttypes.ContentLinearParallaxImage;
import uk.co.evrirel.vision.contenttypes.ContentVideo;
import uk.co.evrirel.vision.model.ContentData;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.model.brochure.Page;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.accessories.AccessoryDetailActivity;
import uk.co.evrirel.vision.ui.accessories.SendWishlistActivity;
import uk.co.evrirel.vision.ui.accessories.TermsAndConditionsDialogFragment;
import uk.co.evrirel.vision.ui.accessories.ViewWishlistActivity;
import uk.co.evrirel.vision.ui.adapters.AccessoryPagerAdapter;
import uk.co.evrirel.vision.ui.adapters.PlaceSlidesFragmentAdapter;
import uk.co.evrirel.vision.ui.coach.CoachMarksActivity;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ui.dialogs.ProgressDialogFragment;
import uk.co.evrirel.vision.ui.dialogs.WifiDialogFragment;
import uk.co.evrirel.vision.ui.locatecentre.LocateCentreActivity;
import uk.co.evrirel.vision.ui.menu.MenuDialogFragment;
import uk.co.evrirel.vision.ui.requestbrochure.OrderBrochureActivity;
import uk.co.evrirel.vision.ui.testdrive.OrderTestDriveActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;
import uk.co.evrirel.vision.ui.views.CustomViewFlipper;
import uk.co.evrirel.vision.ui.views.effects.MenuButtonExpandContractEffect;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.util.Util;
import uk.co.evrirel.vision.ws.DownloadBrochureContentTask;
import uk.co.evrirel.vision.ws.DownloadIndexService;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;
import uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver;
import uk.co.evrirel.vision.ws.rest.BrochureRestHelper;

import static uk.co.evrirel.vision.util.LogUtils.LOGD;
import static uk.co.evrirel.vision.util.LogUtils.LOGE;
import static uk.co.evrirel.vision.util.LogUtils.LOGI;

/**
 * Also acts as the host for the menu dialog, alert dismissals, gallery close requests, the
 * accessory detail dialog, wishlist changes and the menu button's expand and contract animation.
 */
public class InitialArActivity extends MainArActivity
        implements MenuDialogFragment.OnMenuSelectedListener,
        AlertDialogFragment.AlertDialogDismissListener, PlaceSlidesFragmentAdapter.OnCloseRequestedListener,
        Wishlist.DetailDialogHost, Wishlist.OnWishlistChangedObserver,MenuButtonExpandContractEffect.OnEffectContractFinishListener,
        MenuButtonExpandContractEffect.OnEffectFinishListener{

    public static final String TAG = InitialArActivity.class.getSimpleName();
    public final static String TAG_DOWNLOAD = "AR_DOWNLOAD";
    /**
     * Request code for the coach marks screen; onActivityResult uses it to resume the initial
     * download flow when the user comes back.
     */
    public final static int ACTIVITY_RESPONSE_FROM_COACH_CODE = 77;

    /**
     * Asset name of the texture that setupCoverModeAugmentations places on every brochure cover
     * marker.
     */
    public final static String IMAGE_SCAN = "taptoopen.png";
    /**
     * Reason code for the wishlist close confirmation; onAlertDialogDismiss uses it to choose
     * between send and discard.
     */
    private final static int ALERT_RESPONSE_WISHLIST = 1;
    /**
     * Reason code for the alert shown when no brochures are available; dismissing that alert
     * finishes the activity.
     */
    private static final int ERROR_FATAL = -1;

    /**
     * Child indexes of mViewFlipperAR; they must match the order of the flipper's children in the
     * layout.
     */
    private static final int VIEW_FLIPPER_MAIN_CONTENT = 0;
    private static final int VIEW_FLIPPER_GALLERY = 1;
    private static final int VIEW_FLIPPER_WISH_LIST = 2;
    /**
     * Set when the user presses OK on the wifi dialog; after that,
     * downloadBrochureCheckingWifiConnection no longer shows the dialog while offline.
     */
    private boolean mWifiDialogAccepted = false;

    private ViewPager mPagerGallery;
    private ViewPager mPagerAccessories;
    private CustomViewFlipper mViewFlipperAR;
    private View mWishlistCountLayout;
    private TextView mWishlistCountText;
    private TextView mWishlistTitle;
    private DialogFragment menuDialogFragment;
    private ProgressDialogFragment progressDialogFragment;
    private WifiDialogFragment wifiDialogFragment;
    private List<TriggerSet> mTriggerSets;
    /**
     * Maps a marker name to the content drawn on that marker; it stays null until
     * setupCoverModeAugmentations creates it, and getContentFromTrackable allows for that.
     */
    private Map<String, List<Content>> mContentMap;
    /**
     * Features opened in the accessory detail screen, keyed by part number.
     */
    private Map<String, Feature> mFeatureMap = new HashMap<String, Feature>();
    /**
     * Adverts keyed by marker name; onInitDownloadCompleted replaces this map with the one held by
     * applicationData.
     */
    private Map<String, Brochure> mSavedAdverts = new HashMap<String, Brochure>();
    /**
     * Accessory brochures keyed by marker name; processForTrackable uses them to set the wishlist
     * title.
     */
    private Map<String, Brochure> mSavedAccessories = new HashMap<String, Brochure>();
    /**
     * Non-null only while the accessory wishlist view is open; showInitWishListControls creates it
     * and hideWishlistControls drops it.
     */
    protected Wishlist mWishlist;
    private ImageButton menuButton;

    /**
     * Dialogs asked for while the fragment manager could not show them, with their tags;
     * onResumeFragments shows them in FIFO order.
     */
    private LinkedList<Pair<DialogFragment, String>> mPendingFragments = new LinkedList<Pair<DialogFragment, String>>();
    /**
     * True from onResumeFragments until onSaveInstanceState; spawnWhenResumed shows a dialog at
     * once only while this is set.
     */
    private boolean mFragmentsResumed;
    /**
     * Set when the user chose to send the wishlist on close; the wishlist is hidden only after the
     * send screen returns RESULT_OK.
     */
    private boolean mWishlistHidePending;
    private String mTermsAndConditions;
    /**
     * Gate that lets one brochure download start at a time; see startBrochureForTarget.
     */
    private boolean mScanActive;
    /**
     * Cleared on every onResume. It is set once a full-screen video has been started or video
     * content has been zoomed, so later showVideo calls do not start playback again until the next
     * resume.
     */
    private boolean mLockTillResumed;
    /**
     * Set by a single-target touch; while it is true, processForTrackable does nothing. onResume
     * and the wifi dialog buttons reset it.
     */
    private Boolean touched = false;
    /**
     * Wishlist size seen at the last change, used to tell an added item from a removed one.
     */
    private int mWishlistSize;
    /**
     * Stays false until the initial download completes, so the menu button remains invisible until
     * then.
     */
    private boolean mMenuButtonVisible ;
    /**
     * True while the menu button expand or contract animation runs; onBackPressed ignores back
     * presses during that time.
     */
    private boolean mBackLocked =false ;

    private MenuButtonExpandContractEffect effectOnMenuExpandContract ;


    /**
     * mContentMap must already exist. Because putAll is used, a marker already in the map has its
     * whole list replaced rather than extended.
     */
    protected void putAllContent(HashMap<String, List<Content>> auxMap) {
        mContentMap.putAll(auxMap);
    }



    /**
     * Unlike putAllContent, this appends to the marker's existing list, creating the list on first
     * use.
     */
    protected void putContent(String markerName, Content c) {
        List<Content> content = mContentMap.get(markerName);

        if (content == null) {
            content = new ArrayList<Content>();
            mContentMap.put(markerName, content);
        }

        content.add(c);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before initViews and initViewsMenuEffect look up their views.
        // mTriggerSets is read here and read again in onInitDownloadCompleted, because the
        // download may not have finished yet.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_initial);
        initApplicationAR();
        startProcessOfInitializeOrResetAR();
        CleanData.cleanDataIfIsNewAppVersion(getApplicationContext()) ;
        runInitialProcessAndDownloadServices();
        mTriggerSets = applicationData.getTriggerSets();
        initViews();
        initViewsMenuEffect();
        setScanActive();
    }

    /**
     * Finds the flipper, pagers and wishlist controls and wires up their clicks. Every change of
     * flipper child hides open popups.
     */
    private void initViews() {
        mViewFlipperAR = (CustomViewFlipper) findViewById(R.id.viewflipper_ar);
        mViewFlipperAR.setOnChildChangeListener(new CustomViewFlipper.OnChildChangeListener() {
            @Override
            public void onViewFlipperChildChange() {
                hidePopups();
            }

        });
        mPagerGallery = (ViewPager) findViewById(R.id.viewpager_gallery);
        mPagerAccessories = (ViewPager) findViewById(R.id.viewpager_accessories);
        rotateDeviceButton = (Button) findViewById(R.id.ar_initial_rotate_your_device_button);

        mWishlistTitle = (TextView) findViewById(R.id.text_title);
        View mWishlistCloseButton = findViewById(R.id.button_close);
        mWishlistCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty wishlist closes at once. Otherwise an alert asks whether to send or
                // discard it, and onAlertDialogDismiss acts on the answer using the reason
                // ALERT_RESPONSE_WISHLIST.
                if (mWishlist.isEmpty()) {
                    hideWishlistControls();
                } else {
                    // Show confirmation
                    spawnWhenResumed(new AlertDialogFragment.Builder().setReason(ALERT_RESPONSE_WISHLIST)
                            .setTitle(R.string.alert_wishlist_title).setCopy(R.string.alert_wishlist_copy)
                            .setActionButton(R.string.alert_wishlist_send)
                            .setDismissButton(R.string.alert_wishlist_lose)
                            .build(), AlertDialogFragment.TAG);
                }
            }
        });

        mWishlistCountText = (TextView) findViewById(R.id.text_wishlist_count);
        mWishlistCountLayout = findViewById(R.id.layout_wishlist_counter);
        mWishlistCountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showWishlist();
            }
        });
        // Set the active view to main content
        mViewFlipperAR.setDisplayedChild(VIEW_FLIPPER_MAIN_CONTENT);
    }

    /**
     * The button's visibility comes from mMenuButtonVisible. A click locks the back key and starts
     * the expand animation, and onEffectExpandFinish then opens the menu dialog.
     */
    private void initViewsMenuEffect() {
        ImageView effectMenuImageView = (ImageView) findViewById(R.id.ar_initial_expanded_effect_menu_button_view);
        menuButton = (ImageButton) findViewById(R.id.ar_initial_menu_button) ;
        setMenuButtonVisibility();
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackLocked =true ;
                effectOnMenuExpandContract.applyExpandEffectFromView();
            }
        });

        // The listener above reads this field only when the button is clicked, and that happens on
        // the UI thread after onCreate has assigned it.
        effectOnMenuExpandContract = new MenuButtonExpandContractEffect(getApplicationContext(),this);
        effectOnMenuExpandContract.setViewsEffect(menuButton,effectMenuImageView);

    }




    /**
     * Does nothing once the index service has run. Otherwise it starts the service if no instance
     * exists, and registers the receivers in either case so that progress from an instance already
     * running still arrives.
     */
    private void runInitialProcessAndDownloadServices() {

        if (!DownloadIndexService.hasServiceBeenExecuted()) {
            if (!DownloadIndexService.isInstanceCreated()) {
                LogUtils.LOGD(TAG_DOWNLOAD, " Starting Service ");
                Intent serviceIntent = new Intent(this, DownloadIndexService.class);
                startService(serviceIntent);
            }
            registerLocalReceivers();
        }

    }


    private void registerLocalReceivers() {

        // onCreate and onResume both get here; a second registration would deliver each
        // broadcast twice.
        if (mReceiversRegistered) {
            return;
        }
        mReceiversRegistered = true;
        LogUtils.LOGD(TAG_DOWNLOAD, "registerLocal Receivers");
        // Setting up local broadcasts receivers
        IntentFilter filterRefreshUpdate = new IntentFilter();
        // The filter takes the update, completion and error actions, which updateDownloadReceiver
        // passes to its listener below.
        filterRefreshUpdate.addAction("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.UPDATE_CONTENT");
        filterRefreshUpdate.addAction("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_COMPLETED");
        filterRefreshUpdate.addAction("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_ERROR");

        // Registered through Context.registerReceiver, so it must be balanced by
        // unregisterReceiver in unRegisterLocalReceivers.
        registerReceiver(updateDownloadReceiver, filterRefreshUpdate);


    }

    /**
     * The flag is cleared before unregistering, so a later registerLocalReceivers call can
     * register again. Android throws IllegalArgumentException when the receiver is not registered,
     * for example in onDestroy after onCompleted has already unregistered it; that case is logged
     * and reported.
     */
    private void unRegisterLocalReceivers() {
        try {
            LogUtils.LOGD(TAG_DOWNLOAD, "UN-registerLocalReceivers");
            mReceiversRegistered = false;

            unregisterReceiver(updateDownloadReceiver);

        }catch (IllegalArgumentException ex) {
            LogUtils.LOGE(TAG, "exception  when unregister receiver", ex);
            Crashlytics.logException(ex);
        }
    }


    @Override
    public void onResume() {

        super.onResume();
        // A new resume allows a full-screen video to start again in showVideo.
        mLockTillResumed = false;

        // On first use, receivers are removed while the coach marks screen is open; the coach
        // request code in onActivityResult takes up the download flow again when it returns.
        if(!ApplicationPreferences.isCoachPageBeenShown()) {
            unRegisterLocalReceivers();
            startActivityForResult(new Intent(this, CoachMarksActivity.class),ACTIVITY_RESPONSE_FROM_COACH_CODE);
        }else {
            runInitialProcessAndDownloadServices();
            // Lets tracking start a brochure again after a touch made before the activity was
            // paused.
            touched = false;
        }

    }

    /**
     * Applies mMenuButtonVisible. The null check covers calls made before initViewsMenuEffect has
     * found the button.
     */
    protected void setMenuButtonVisibility(){

        if (menuButton != null) {
        menuButton.setVisibility(mMenuButtonVisible ? View.VISIBLE: View.INVISIBLE);
        }
    }

    /**
     * Stores the value first, so that initViewsMenuEffect also applies it if it runs later.
     */
    protected void setMenuButtonVisibility(boolean visible){
        mMenuButtonVisible = visible;
        setMenuButtonVisibility() ;
    }

    private boolean mReceiversRegistered;

    /**
     * Progress updates drive the INIT_AR progress dialog. Completion and error both end in
     * onInitDownloadCompleted, so the AR screen starts even if the index download fails.
     */
    private UpdateDownloadReceiver updateDownloadReceiver = new UpdateDownloadReceiver(new UpdateDownloadReceiver.UpdateDownloadProcessListener() {


        @Override
        public void onUpdate(int process) {
            LogUtils.LOGD(TAG_DOWNLOAD, " InitAR update: " + process);
            updateProgressSpinner(ProgressType.INIT_AR, null, process);
        }

        @Override
        public void onCompleted() {
            unRegisterLocalReceivers();
            onInitDownloadCompleted();
        }

        @Override
        public void onError() {
            onInitDownloadCompleted();
            unRegisterLocalReceivers();
        }
    });

    /**
     * Runs from the receiver, or from onActivityResult when the service finished while the coach
     * screen was open. It reloads every list from applicationData, hands the trigger sets to AR,
     * reloads the trackers and closes the progress dialog one second later.
     */
    private void onInitDownloadCompleted() {
        LogUtils.LOGD(TAG_DOWNLOAD, " onInitDownloadCompleted ");

        // The button is changed on the UI thread, since this method can be reached from a receiver
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               setMenuButtonVisibility(true);
            }
        });

        mTriggerSets = applicationData.getTriggerSets();
        mSavedAdverts = applicationData.getAdvertsList();
        mSavedAccessories = applicationData.getAccessoriesList();
        mBrochureMap = applicationData.getBrochures();

        if (mBrochureMap == null) {
            LogUtils.LOGD(TAG, "mBrochureMap null");
        }
        // copyDataSet passes the trigger sets to the AR data set first; the LoadTrackerTask then
        // loads the trigger sets held by ARTrackableManager.
        copyDataSet();
        new LoadTrackerTask().execute(ARTrackableManager.getInstance().getTriggerSets());

        hideProgressAfterDelay();
    }


    protected void hideProgressAfterDelay(){
        // new Handler() binds to the calling thread's looper; after 1000 ms the dialog is hidden
        // on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }
        }, 1000);
    }


    @Override
    public List<Content> getContentFromTrackable(ARTrackable trackable) {
        // Returns null when the map has not been built yet or the target has no content.
        return mContentMap == null ? null : mContentMap.get(trackable.getTargetName());
    }

    /**
     * With no trigger sets, the network error toast is shown and the data set is left unchanged.
     * Otherwise the trigger images are cached and the data set is set.
     */
    public void copyDataSet() {
        if (mTriggerSets == null) {
            Toast.makeText(this, R.string.err_network_title, Toast.LENGTH_LONG).show();
        } else {
            ImageLoader.cacheTriggerData(this, mTriggerSets);
            setDataSet(mTriggerSets);
        }
    }

    /**
     * Does nothing while no brochure is selected. An IOException shows the network error toast and
     * is reported; NoSuchAlgorithmException is rethrown unchecked, which ends the current call.
     */
    public void copyDataSetFromSelectedBrochure() {
        try {
            if (mBrochure != null) {
                ArrayList<TriggerSet> dataSet = mBrochure.copyBrochureDataSet(getApplicationContext());
                setDataSet(dataSet);
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.err_network_title, Toast.LENGTH_LONG).show();
            LOGD(TAG, "copyBrochureDataSet", e);
            Crashlytics.logException(e);
        } catch (NoSuchAlgorithmException e) {
            LOGD(TAG, "copyBrochureDataSet", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setupAugmentations() {

        // The mode flag lives in the Data singleton; setupBrochureCreatingContentFromItself sets
        // it to true and onMenuScanNewBrochure sets it back to false.
        if (Data.getInstance().mBrochureMode) {
            setupBrochureModeAugmentations();
        } else {
            setupCoverModeAugmentations();
        }
    }

    /**
     * Depends on mBrochure and on mContentMap already existing. Lists from the brochure replace
     * any list stored under the same marker name.
     */
    protected void setupBrochureModeAugmentations() {
        try {
            Map<String, List<Content>> auxMap = mBrochure.setUpModeAugmentations(this);
            mContentMap.putAll(auxMap);
        } catch (IOException e) {

            Toast.makeText(this, R.string.err_network_title, Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds cover-mode content. With no brochures, it queues an alert whose dismissal finishes
     * the activity. Otherwise it puts the tap-to-open texture on each cover trackable and creates
     * feature content for adverts and accessories.
     */
    protected void setupCoverModeAugmentations() {
        ARTrackableManager mgr = ARTrackableManager.getInstance();
        Texture img = mgr.makeTextureFromAsset(IMAGE_SCAN);

        // Created here, on the first cover-mode setup; later calls keep the existing entries.
        if (mContentMap == null) {
            mContentMap = new HashMap<String, List<Content>>();
        }

        if (mBrochureMap == null || mBrochureMap.isEmpty()) {
            spawnWhenResumed(new AlertDialogFragment.Builder()
                            .setAutoDismiss()
                            .setTitle(R.string.err_network_titlier_title)
                            .setCopy(R.string.err_network_title)
                            .setReason(ERROR_FATAL)
                            .build()
                    , AlertDialogFragment.TAG);


        } else {

            ARTrackable trackable;
            // A failure for one brochure, such as an unknown cover marker, is logged and reported,
            // and the loop carries on with the rest.
            for (Brochure brochure : mBrochureMap.values()) {
                try {

                    trackable = mgr.getTrackable(brochure.getCoverMarkerName());
                    ARAugmentation a = new ARAugmentation(img, 1);
                    a.setScale(1f);
                    trackable.addAugmentation(a);
                } catch (Exception e) {

                    LogUtils.LOGE(TAG, " SetupCoverModeAugmentations ", e);
                    Crashlytics.logException(e);
                }
            }


            // Adverts and accessories get content only when brochures exist, because both loops
            // are inside this else branch.
            for (Map.Entry<String, Brochure> entryAdvert : mSavedAdverts.entrySet()) {
                setupAdvertCreatingContentFromBrochure(entryAdvert.getValue(), entryAdvert.getKey());
            }

            for (Map.Entry<String, Brochure> entryAccessory : mSavedAccessories.entrySet()) {
                setupAccessoryCreatingContentFromBrochure(entryAccessory.getValue(), entryAccessory.getKey());
            }
        }
    }


    /**
     * Showing a dialog after onSaveInstanceState makes FragmentManager throw
     * IllegalStateException, so until fragments are resumed the dialog is queued and shown from
     * onResumeFragments.
     */
    private void spawnWhenResumed(DialogFragment fragment, String tag) {
        if (mFragmentsResumed) {
            fragment.show(getSupportFragmentManager(), tag);
        } else {
            mPendingFragments.add(new Pair<DialogFragment, String>(fragment, tag));
        }
    }


    /**
     * Saves the brochure map back to applicationData, runs SetupARTask and closes the progress
     * dialog.
     */
    @Override
    protected void startAR() {
        applicationData.setBrochureList(mBrochureMap);
        new SetupARTask().execute();
        hideProgress();
    }


    /**
     * Creates the advert's feature content under its marker and tags each item with the advert
     * brochure. Lists for keys already in mContentMap are replaced.
     */
    private void setupAdvertCreatingContentFromBrochure(final Brochure brochure, final String markerName) {

        LOGI("AR", "setupAdvertCreatingContentFromBrochure ==> " + brochure.getName() + brochure.getPages().size());
        HashMap<String, List<Content>> auxMap = ContentData.createContentForFeatures(this, brochure.getFeatures(), markerName);
        setBrochureOfContent(auxMap, brochure);
        putAllContent(auxMap);

    }

    /**
     * Builds accessory content the same way as adverts. processForTrackable later ticks this
     * content when the accessory marker is seen.
     */
    private void setupAccessoryCreatingContentFromBrochure(final Brochure brochure, final String markerName) {

        LOGI("AR", "setupAccessoryCreatingContentFromBrochure ==> " + brochure.getName() + brochure.getPages().size());
        HashMap<String, List<Content>> auxMap = ContentData.createContentForFeatures(this, brochure.getFeatures(), markerName);
        setBrochureOfContent(auxMap, brochure);
        putAllContent(auxMap);

    }

    // Adverts and accessories are set up in cover mode, while getBrochure() is still null, so
    // their content is given the brochure it comes from.
    private static void setBrochureOfContent(Map<String, List<Content>> contentMap, Brochure brochure) {
        for (List<Content> contents : contentMap.values()) {
            for (Content content : contents) {
                content.setBrochure(brochure);
            }
        }
    }

    /**
     * Enters brochure mode for a downloaded brochure: it becomes mBrochure, and the tracker
     * manager state is pushed so onMenuScanNewBrochure can pop back to cover mode.
     */
    private void setupBrochureCreatingContentFromItself(final Brochure brochure, final String markerName) {
        mBrochure = brochure;
        ARTrackableManager.push();

        final List<Page> pages = brochure.getPages();

        // With an empty marker name, no page content is created. Since putAll is used, a key
        // produced by a later page replaces an earlier page's list for that key.
        if (!TextUtils.isEmpty(markerName)) {
            for (Page page : pages) {
                HashMap<String, List<Content>> auxMapPages = ContentData.createContentForFeatures(this, page.getFeatures(), markerName);
                putAllContent(auxMapPages);
            }
        }

        // The mode flag, data set copy and tracker reload run inside the runnable given to
        // mRenderer.clutch, not directly in this method.
        mRenderer.clutch(new Handler(), new Runnable() {
            @Override
            public void run() {

                Data.getInstance().mBrochureMode = true;
                copyDataSetFromSelectedBrochure();
                new LoadTrackerTask().execute(ARTrackableManager.getInstance().getTriggerSets());
            }
        }, false);


    }

    /**
     * The menu is dismissed and contracted first, and the chosen screen starts only when the
     * contraction finishes. The back key is unlocked after the screen has been launched.
     */
    @Override
    public void onMenuItemIsSelected(final MenuDialogFragment.MENU_ITEM item) {

        hideMenuApplyingContractEffect(new MenuButtonExpandContractEffect.OnEffectContractFinishListener(){
            @Override
            public void onEffectContractFinish() {

                if (MenuDialogFragment.MENU_ITEM.LOCATE_CENTRE == item) {
                    AnalyticsHelper.trackOnLocateCentreOpen();
                    startActivity(new Intent(InitialArActivity.this, LocateCentreActivity.class));

                } else if (MenuDialogFragment.MENU_ITEM.TEST_DRIVE == item) {
                    AnalyticsHelper.trackOnArrangeTestDriveOpen();
                    startActivityForResult(new Intent(InitialArActivity.this, OrderTestDriveActivity.class),
                            OrderTestDriveActivity.REQUEST_CODE);

                } else if (MenuDialogFragment.MENU_ITEM.REQUEST_BROCHURE == item) {
                    AnalyticsHelper.trackRequestBrochureOpen();
                   startActivityForResult(new Intent(InitialArActivity.this, OrderBrochureActivity.class),
                            OrderBrochureActivity.REQUEST_CODE);

                 } else if (MenuDialogFragment.MENU_ITEM.HOW_IT_WORKS == item) {
                    AnalyticsHelper.trackHowItWorksOpen();
                    Intent intent = new Intent(InitialArActivity.this,CoachMarksActivity.class);
                    intent.putExtra(CoachMarksActivity.ARG_SHOW_HOW_IT_WORKS, Boolean.TRUE);
                    startActivity(intent);
                }

                mBackLocked =false ;
            }
        }) ;
    }

    @Override
    public void onMenuIsClosed() {
        hideMenuApplyingContractEffect(this);
    }

    @Override
    public void onMenuScanNewBrochure() {
        Data.getInstance().mBrochureMode = false;

        mRenderer.clutch(new Handler(), new Runnable() {
            @Override
            public void run() {

                ARTrackableManager.pop();
                new LoadTrackerTask().execute(ARTrackableManager.getInstance().getTriggerSets());
                hideMenuApplyingContractEffect(InitialArActivity.this);
            }
        }, false);
    }


    /**
     * Locks the back key for the length of the animation. menuDialogFragment is assigned in
     * onEffectExpandFinish, so this must only be called after the menu has opened.
     */
    private void hideMenuApplyingContractEffect(MenuButtonExpandContractEffect.OnEffectContractFinishListener listener) {
        mBackLocked = true ;
        menuDialogFragment.dismiss();
        effectOnMenuExpandContract.applyContractEffectFromView(listener);
    }

    @Override
    public void processForTrackable(final ARTrackable trackable) {

        updateLastTrackedItemTime();

        if (!touched) {
            if (mBrochureMap.containsKey(trackable.getTargetName())) {

                Brochure brochure = mBrochureMap.get(trackable.getTargetName());
                AudiVisionAppApplication audiVisionApplication = (AudiVisionAppApplication) getApplication();

                // The title is written only when it differs, so tracking the same cover again
                // leaves it alone.
                if (audiVisionApplication.getActionbarTitle() == null || !audiVisionApplication.getActionbarTitle().equals(brochure.getTitle())) {
                    audiVisionApplication.setActionbarTitle(brochure.getTitle());
                }
                // These steps run only for the first frame in which nothing was being watched, so
                // a cover held in view records one scan.
                if (getIsWatchingTrackable() == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AnalyticsHelper.trackItemScanned(trackable.getTargetName(), AnalyticsHelper.BROCHURE);
                        }
                    });

                    onNewTrackableVisible();

                    startBrochureForTarget(trackable.getTargetName());
                }

            } else if (mSavedAdverts.containsKey(trackable.getTargetName())) {
                if (getIsWatchingTrackable() == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AnalyticsHelper.trackItemScanned(trackable.getTargetName(), AnalyticsHelper.ADVERTISEMENT);
                        }
                    });

                    onNewTrackableVisible();

                }
            } else if (mSavedAccessories.containsKey(trackable.getTargetName())) {
                if (getIsWatchingTrackable() == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AnalyticsHelper.trackItemScanned(trackable.getTargetName(), AnalyticsHelper.ACCESSORY);
                        }
                    });

                    onNewTrackableVisible();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because tracking callbacks may arrive on
                            // another thread; the title comes from the accessory brochure.
                            mWishlistTitle.setText(mSavedAccessories.get(trackable.getTargetName()).getTitle());
                        }
                    });

                    // Accessory markers get their list in
                    // setupAccessoryCreatingContentFromBrochure during cover-mode setup.
                    for (Content content : mContentMap.get(trackable.getTargetName())) {

                        content.tick();

                    }
                }
            }

            if (mContentMap.containsKey(trackable.getTargetName())) {

                for (final Content item : mContentMap.get(trackable.getTargetName())) {

                // For each parallax image, the rotate button is shown. Its click hides the button
                // again and opens the 360 prompt with that image's URL; every new call sets a new
                // click listener.
                if (item instanceof ContentLinearParallaxImage) {

                    runOnUiThread(new Runnable() {


                        @Override
                        public void run() {
                            rotateDeviceButton.setVisibility(View.VISIBLE);
                            rotateDeviceButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    rotateDeviceButton.setVisibility(View.GONE);
                                    show360prompt(((ContentLinearParallaxImage) item).getThreeSixtyUrl());
                                }
                            });
                        }
                    });
                }
                }
            }
        }
    }

    @Override
    public void multipleTargetAugmentationTouched(String markerName, ARAugmentation augmentation) {
        LogUtils.LOGD("MENU","multiple augmentation touched");
        List<Content> content = mContentMap.get(markerName);
        if (content != null) {
            for (Content c : content) {
                if (c instanceof ContentImage) {
                    ContentImage ci = (ContentImage) c;
                    // The tapped image is the one whose augmentation was touched.
                    if (ci.getAugmentation() == augmentation) {
                        ci.tick();
                    }

                }
                if (c instanceof ContentHotspot) {
                    AnalyticsHelper.trackOnScanHotSpot(((ContentHotspot) c).getFeatureTitle());
                }
            }
        }
    }

    @Override
    public void singleTargetAugmentationTouched(String targetName) {
        touched = true;
        LogUtils.LOGD("MENU","single augmentation touched");
        startBrochureForTargetIfAvailable(targetName);

        if (mContentMap.containsKey(targetName)) {
            List<Content> content = mContentMap.get(targetName);
            for (Content c : content) {
                if (c instanceof ContentHotspot) {
                    AnalyticsHelper.trackOnScanHotSpot(((ContentHotspot) c).getFeatureTitle());
                }
                c.tick();
            }
        }
    }

    /**
     * Adverts and accessories are not in mBrochureMap, so a touch on them starts no download.
     */
    protected void startBrochureForTargetIfAvailable(String targetName){
        if (mBrochureMap.containsKey(targetName)) {
            startBrochureForTarget(targetName);
        }
    }



    private void setScanActive() {
        mScanActive = Boolean.TRUE;
    }

    protected synchronized void startBrochureForTarget(final String targetName) {

        // mScanActive lets only one brochure download start at a time; it is cleared here, under
        // the lock, by whichever of the tracker and a touch comes first, and set again after the
        // download response or error, a wifi dialog cancel, or buttonActionScan.
        if (mScanActive) {

            mScanActive = false;
            // The brochure is looked up before switching threads. On the UI thread it becomes
            // mBrochure and goes through the network check.
            final Brochure brochure = mBrochureMap.get(targetName);
            runOnUiThread(new Runnable() {
                public void run() {

                    mBrochure = brochure;
                    LOGD(TAG, "From AR check: Loading " + mBrochure.getTitle() + " brochure...");
                    downloadBrochureCheckingWifiConnection(brochure);
                }
            });

        }
    }

    /**
     * Takes a View so it can act as a click handler; it lets tracking or a touch start a brochure
     * again.
     */
    public void buttonActionScan(View v) {

        setScanActive();

    }


    protected void downloadBrochureCheckingWifiConnection(final Brochure brochure) {

        // if no network then inform/request network
        if (!Util.isNetworkAvailable(this.getApplicationContext()) && (!mWifiDialogAccepted || Util.isNetworkAvailable(this.getApplicationContext()))) {
            wifiDialogFragment = WifiDialogFragment.newInstance();
            wifiDialogFragment.setOnWifiDialogButtonsListener(new WifiDialogFragment.OnWifiDialogButtonsListener() {
                @Override
                public void onCancel() {
                    //reset everything
                    touched = false;
                    setScanActive();
                    if (isAppInitialized()) {
                        hideProgress();
                    }
                }

                @Override
                public void onOk() {
                    // OK records the acceptance, so later offline scans skip the dialog, and then
                    // starts the download.
                    touched = false;
                    mWifiDialogAccepted = true;
                    downloadAndLaunchBrochure(brochure);
                }

            });

            spawnWhenResumed(wifiDialogFragment, WifiDialogFragment.TAG);
        }else{
            // An open progress dialog is restarted for the new download; otherwise the first
            // progress update creates one.
            if (progressDialogFragment != null) {
                progressDialogFragment.restartStatusProgressBar();
            }
            downloadAndLaunchBrochure(brochure);
        }

    }

    /**
     * Fetches the brochure through BrochureRestHelper's Response.Listener and ErrorListener
     * callbacks. A brochure with at least one page or feature has its content downloaded by
     * DownloadBrochureContentTask; an empty one is dropped without a message.
     */
    private void downloadAndLaunchBrochure(final Brochure brochure) {
        //then start downloading brochures
        BrochureRestHelper.getBrochure(brochure, new Response.Listener<Brochure>() {

            @Override
            public void onResponse(Brochure newBrochure) {
                try {
                    AnalyticsHelper.trackBrochureScanned(newBrochure);

                    if (!newBrochure.getPages().isEmpty() || !newBrochure.getFeatures().isEmpty()) {
                        LOGD(TAG, "downloadAndLaunchBrochure==>" + newBrochure.getPages().size());
                        new DownloadBrochureContentTask(getApplicationContext(), onDownloadBrochureListener).execute(newBrochure);
                    }
                } catch (Exception ex) {
                    LOGE(TAG, "New brochure download failed:", ex);
                    Crashlytics.logException(ex);
                } finally {
                    setScanActive();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Scanning is re-enabled first, so a network error does not leave the gate closed.
                setScanActive();
                LOGE(TAG, "error downloading a brochure " + volleyError.getMessage() + " is ignored: " + brochure.isAdvertisement(),
                        volleyError);
                hideProgress();
                setMessage(R.string.err_network_title);
            }
        });

    }

    /**
     * Reports content download progress in the brochure progress dialog. onMessage ignores the id
     * it is given and shows the network error.
     */
    private DownloadBrochureContentTask.OnDownloadBrochureListener onDownloadBrochureListener = new DownloadBrochureContentTask.OnDownloadBrochureListener() {

        @Override
        public void onMessage(int idStringMessage) {
            hideProgress();
            setMessage(R.string.err_network_title);
        }

        @Override
        public void onPreExecute(int progress) {
            updateProgressSpinner(ProgressType.DOWNLOADING_BROCHURE, null, progress);
        }

        @Override
        public void onProgressUpdate(Integer intProgress) {
            LOGD("onProgressUpdate", "Progress" + intProgress);
            updateProgressSpinner(ProgressType.DOWNLOADING_BROCHURE, null, intProgress);

        }

        @Override
        public void onPostExecute(Brochure brochureDownloaded) {

            updateProgressSpinner(ProgressType.DOWNLOADING_BROCHURE, brochureDownloaded, 100);
            hideProgressAfterDelay();
            setupBrochureCreatingContentFromItself(brochureDownloaded, brochureDownloaded.getCoverMarkerName());

        }
    };


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("Video Finished", "VIDEO FINISHED");
    }


    /**
     * Fills the progress dialog's texts for the download kind, creating and queueing the dialog on
     * first use. Only DOWNLOADING_BROCHURE with a brochure uses the title; every other case uses
     * the cover-mode texts.
     */
    protected void updateProgressSpinner(ProgressType progressType, Brochure brochure, int progressPercent) {
        String textProcess;
        String textLoading;
        String textComplete;

        switch (progressType) {
            case DOWNLOADING_BROCHURE:

                textProcess = getString(R.string.check_for_content);
                textLoading = getString(R.string.brochure_mode_progress_message);
                if (brochure == null) {
                    textComplete = getString(R.string.cover_mode_complete_message);
                } else {
                    // Split long titles over several lines
                    String[] titleFragments = brochure.getTitle().split("\\s+");
                    StringBuilder title = new StringBuilder(titleFragments[0]);
                    for (int i = 1; i < titleFragments.length; i++) {
                        if (i % 2 == 0) {
                            title.append(' ');
                        } else {
                            title.append('\n');
                        }
                        title.append(titleFragments[i]);
                    }
                    textComplete = String.format(getString(R.string.brochure_mode_complete_message), title.toString());
                }

                break;


            default: //including downloading init ar
                textProcess = getString(R.string.check_for_content);
                textLoading = getString(R.string.cover_mode_progress_message);
                textComplete = getString(R.string.cover_mode_complete_message);
        }

        // The setters below run straight away, even while the new dialog is still waiting in
        // mPendingFragments.
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment.newInstance();
            spawnWhenResumed(progressDialogFragment, ProgressDialogFragment.TAG);
        }

        progressDialogFragment.setProgress(progressPercent);
        progressDialogFragment.setTitle(textProcess);
        progressDialogFragment.setLoadingText(textLoading);
        progressDialogFragment.setCompleteText(textComplete);
    }

    @Override
    protected void hideProgress() {
        super.hideProgress();

        // Remove any pending progress dialogs which might still be present
        synchronized (mPendingFragments) {
            for (int i = 0; i < mPendingFragments.size(); i++) {
                Pair<DialogFragment, String> pair = mPendingFragments.get(i);
                if (pair.first instanceof ProgressDialogFragment) {
                    mPendingFragments.remove(i);
                    i--;
                }
            }
        }

        // The reference is cleared after dismissing, so the next progress update builds a fresh
        // dialog.
        if (progressDialogFragment != null) {
            progressDialogFragment.setTitle("");
            progressDialogFragment.setLoadingText(null);
            progressDialogFragment.setCompleteText(null);
            progressDialogFragment.dismiss();
            progressDialogFragment = null;
        }
    }


    @Override
    public void showVideo(final String markerName, String url, final boolean inline) {

        VideoPlayerHelper videoPlayerHelper = ARTrackableManager.getInstance().getTrackable(markerName).getVideoPlayerHelper();

        LogUtils.LOGD("VIDEO", "showing video " + markerName + " url " + url + " " + inline + " this video playing " + videoPlayerHelper.isPlaying());

        AnalyticsHelper.trackShowVideo(markerName);
        videoMarker = markerName;
        videoUrl = url;

        if (inline && videoPlayerHelper.isPlaying()) {
            toggleInlineVideo(markerName, false);
        } else  if (inline){
            playInlineVideo(markerName, false);
        } else {
            // bool is set so it does nothing till its time to play
            if (!mLockTillResumed) {
                videoPlayerHelper.play(true, -1);
            }
            mLockTillResumed = true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code; unknown codes fall through and do nothing.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case ACTIVITY_RESPONSE_FROM_COACH_CODE : {
                LogUtils.LOGD(TAG_DOWNLOAD, " Back from tutorial ");
                // If the service finished while the coach screen was open, its completion
                // broadcast went nowhere, so initialisation is finished here; otherwise the
                // service and receivers are started now.
                if ( DownloadIndexService.hasServiceBeenExecuted()) {
                    onInitDownloadCompleted();
                }else{
                    runInitialProcessAndDownloadServices();
                }
                break;
            }
            // Handle wishlist send request
            case ViewWishlistActivity.REQUEST_CODE:
            case SendWishlistActivity.REQUEST_CODE:
            case AccessoryDetailActivity.REQUEST_CODE:
                // A successful send shows a confirmation and, if a close was waiting for it, hides
                // the wishlist. Any other result notifies observers so the counter is redrawn.
                if (resultCode == RESULT_OK) {
                    spawnWhenResumed(new AlertDialogFragment.Builder()
                                    .setAutoDismiss()
                                    .setTitle(R.string.success)
                                    .setCopy(R.string.audi_will_email)
                                    .build()
                            , AlertDialogFragment.TAG);
                    // If we were told to hide wishlist, and the send was successful, do it
                    if (mWishlistHidePending) {
                        hideWishlistControls();
                        mWishlistHidePending = false;
                    }
                } else {
                    if (mWishlist != null) {
                        mWishlist.notifyObservers();
                    }
                }
                break;
            case OrderBrochureActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The confirmation text is formatted with the model name the brochure screen
                    // returns in its extra.
                    spawnWhenResumed(new AlertDialogFragment.Builder()
                                    .setAutoDismiss()
                                    .setTitle(R.string.success)
                                    .setCopy(String.format(getResources().getString(R.string.audi_will_brochurize), data.getStringExtra(OrderBrochureActivity.EXTRA_MODEL_NAME)))
                                    .build()
                            , AlertDialogFragment.TAG);
                }
                break;
            case OrderTestDriveActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    spawnWhenResumed(new AlertDialogFragment.Builder()
                                    .setAutoDismiss()
                                    .setTitle(R.string.success)
                                    .setCopy(R.string.audi_will_contact)
                                    .build()
                            , AlertDialogFragment.TAG);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super, so any dialog requested from now on is queued instead of committed
        // after the state has been saved.
        mFragmentsResumed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mFragmentsResumed = true;
        // Shows the queued dialogs in the order they were asked for, once fragment transactions
        // are allowed again.
        while (!mPendingFragments.isEmpty()) {
            Pair<DialogFragment, String> pair = mPendingFragments.poll();
            pair.first.show(getSupportFragmentManager(), pair.second);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still queued are dropped; unregistering a receiver that is not registered is
        // caught in unRegisterLocalReceivers.
        mPendingFragments.clear();
        unRegisterLocalReceivers();
    }

    @Override
    protected void loadTextures(AssetManager assets) {
        // All textures are now being loaded from the ARTrackableManager!
    }

    @Override
    protected void onTrackableNotVisible() {
        super.onTrackableNotVisible();
        ((AudiVisionAppApplication) getApplication()).setActionbarTitle("");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during the menu animation and first closes any open popup. Next it
        // dismisses a visible wifi dialog, resetting touched, and only then falls back to the
        // default behaviour.
        if (!mBackLocked &&  !hidePopups()) {
            if (wifiDialogFragment != null && wifiDialogFragment.isVisible()) {
                touched = false;
                wifiDialogFragment.dismiss();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onTracked(ARTrackable trackable) {
    }

    @Override
    public void singleTargetAugmentationZoomed(String targetName) {
        // Zooming on a target that has video content sets the lock, so a full-screen showVideo
        // does not start playback until the next onResume.
        if (!mLockTillResumed && mContentMap.containsKey(targetName)) {
            List<Content> content = mContentMap.get(targetName);
            for (Content c : content) {
                if (c instanceof ContentVideo) {
                    mLockTillResumed = true;
                }
            }
        }
    }

    @Override
    public void multipleTargetAugmentationZoomed(ARAugmentation augmentation) {
    }

    /**
     * The adapter is removed before flipping back to the camera; the flip also hides popups
     * through the flipper listener.
     */
    private void hideGallery() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPagerGallery != null) {
                    mPagerGallery.setAdapter(null);
                }
                // Change the view to main content (camera)
                mViewFlipperAR.setDisplayedChild(VIEW_FLIPPER_MAIN_CONTENT);
            }
        });
    }

    /**
     * Does nothing when the layout has no gallery pager. The offscreen limit of 2 keeps two pages
     * on each side of the current one alive.
     */
    public void showGallery(final String markerName, final List<String> list) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mPagerGallery != null) {
                    LOGD("AR", "showing gallery");
                    // Change the view to the gallery
                    mViewFlipperAR.setDisplayedChild(VIEW_FLIPPER_GALLERY);

                    mPagerGallery.setOffscreenPageLimit(2);
                    mPagerGallery.setAdapter(new PlaceSlidesFragmentAdapter(InitialArActivity.this, markerName, list));
                }
            }
        });

    }

    /**
     * Opens the wishlist view with an accessory pager. Terms are stored for the detail and
     * wishlist screens, and the terms link appears if any feature has an offer.
     */
    public void showAccessoryGallery(String markerName, final List<Feature> features, final String title, final String termsAndConditions) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mPagerAccessories != null) {
                    LOGD("AR", "showing gallery");
                    // Change the view to the wishlist
                    showInitWishListControls();

                    final Resources res = getResources();
                    DisplayMetrics metrics = res.getDisplayMetrics();
                    // Each page's width is a fraction of the screen width: the item width plus 32
                    // dp of margin. Example: 600 px items at density 2 on a 1080 px screen give
                    // (600 + 64) / 1080 ≈ 0.61.
                    float pageWidth = (res.getDimensionPixelSize(R.dimen.item_accessory_pager_width) + 32 * metrics.density) / metrics.widthPixels;

                    mPagerAccessories.setOffscreenPageLimit(2);
                    AccessoryPagerAdapter adapter = new AccessoryPagerAdapter(mWishlist, pageWidth, title);
                    adapter.setFeatures(features);
                    mPagerAccessories.setAdapter(adapter);
                    mTermsAndConditions = termsAndConditions;

                    TextView termsButton = (TextView) findViewById(R.id.text_terms);
                    termsButton.setVisibility(View.GONE);
                    for (Feature feature : features) {
                        if (feature.isOfferAvailable()) {
                            termsButton.setVisibility(View.VISIBLE);
                        }
                    }
                    termsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TermsAndConditionsDialogFragment.showTermsDialog(getSupportFragmentManager(), termsAndConditions);
                        }
                    });
                }
            }
        });
    }

    protected void showInitWishListControls() {

        // A new, empty Wishlist is made when the accessory gallery opens, and is shared through
        // Data; an open gallery whose page is found again (as on coming back from its screens)
        // keeps its wishlist.
        if (mWishlist == null) {
            mWishlist = new Wishlist(this);
            mWishlist.addOnChangedObserver(this);
            Data.getInstance().setWishlist(mWishlist);
        }
        // Change the view to the wishlist
        mViewFlipperAR.setDisplayedChild(VIEW_FLIPPER_WISH_LIST);
    }

    /**
     * Requires an open wishlist. Observers are notified while mWishlist is still set, because
     * onWishlistChanged reads mWishlist.size(); only then are the reference and the copy in Data
     * cleared.
     */
    protected void hideWishlistControls() {

        if (!mWishlist.isEmpty()) {
            AnalyticsHelper.trackRemoveFromWishList();
        }
        mWishlist.clear();
        mWishlist.notifyObservers();

        mWishlist = null;
        Data.getInstance().setWishlist(mWishlist);
        // Change the view to main content (camera)
        mViewFlipperAR.setDisplayedChild(VIEW_FLIPPER_MAIN_CONTENT);
    }

    @Override
    public void showAccessoryDetailDialog(Wishlist wishlist, Feature feature) {
        AnalyticsHelper.trackAccessoryView(feature.getTitle());
        startActivityForResult(new Intent(this, AccessoryDetailActivity.class)
                .putExtra(AccessoryDetailActivity.EXTRA_FEATURE, feature)
                .putExtra(AccessoryDetailActivity.EXTRA_TERMS_AND_CONDITIONS, mTermsAndConditions),
                AccessoryDetailActivity.REQUEST_CODE);
        mFeatureMap.put(feature.getPartNumber(), feature);
    }

    @Override
    public void onAlertDialogDismiss(int reason, boolean actionRequired) {
        switch (reason) {
            case ERROR_FATAL: {
                finish();
                break;
            }
            case ALERT_RESPONSE_WISHLIST:
                if (actionRequired) {
                    // Need to send the request to AUDI
                    startActivityForResult(new Intent(this, SendWishlistActivity.class),
                            SendWishlistActivity.REQUEST_CODE);
                    mWishlistHidePending = true;
                } else {
                    hideWishlistControls();
                }
                break;
        }
    }

    @Override
    public void onCloseRequested() {
        hideGallery();
    }

    @Override
    public void onWishlistChanged(Wishlist wishlist) {
        if (wishlist.size() > 0) {
            mWishlistCountLayout.setVisibility(View.VISIBLE);
            mWishlistCountText.setText(getString(R.string.view_wishlist_count, wishlist.size()));
        } else {
            mWishlistCountLayout.setVisibility(View.GONE);
        }

        if (mWishlist.size() > mWishlistSize) {
            spawnWhenResumed(new AlertDialogFragment.Builder()
                    .setAutoDismiss(900)
                    .setCopy(R.string.added_to_wishlist)
                    .build(), AlertDialogFragment.TAG);
        }
        mWishlistSize = mWishlist.size();
    }

    /**
     * Terms are passed only if at least one wishlisted feature has an offer; otherwise the extra
     * is null.
     */
    public void showWishlist() {
        String termsAndConditions = null;
        for (String featureKey:mWishlist.keySet()){
            Feature feature = mWishlist.get(featureKey);
            if(feature.isOfferAvailable()){
                termsAndConditions = mTermsAndConditions;
            }
        }
        Intent showWishlistIntent = new Intent(this, ViewWishlistActivity.class);
        showWishlistIntent.putExtra(ViewWishlistActivity.EXTRA_TERMS_AND_CONDITIONS, termsAndConditions);
        startActivityForResult(showWishlistIntent, ViewWishlistActivity.REQUEST_CODE);
    }

    @Override
    public void onEffectContractFinish() {
        mBackLocked = false ;
    }

    @Override
    public void onEffectExpandFinish() {
        mBackLocked = false;
        menuDialogFragment = MenuDialogFragment.showDialog(getSupportFragmentManager());
    }
}
