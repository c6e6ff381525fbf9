/*
 * Runs the professional side of a one-to-one OpenTok video call. onCreate connects a Session; once
 * connected, it reports the start time to a server, publishes the local camera, acquires a
 * dim-screen wake lock and starts a 30-second timeout. The first remote stream is subscribed, its
 * name shown and a clock started. The local preview is a small draggable box whose layout params
 * are shared by touch handling, control-bar animations, video toggles and the remote-video
 * callbacks, and a pencil toggle swaps the camera publisher for a screen-sharing one over a
 * drawing pad. endCall runs at most once, disconnects, posts the end time and opens a charge
 * screen only if remote video ever arrived.
 */
package com.britevio.professional;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.britevio.professional.opentok.OpenTokConfig;
import com.britevio.professional.opentok.ScreensharingCapturer;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.Common;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.NetworkConnection;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.VideoHttpClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives session events through the listener set in connectToOpenTok and remote video events
 * through the listener set in subscribeToStream.
 */
public class StartOCallActivity extends AppCompatActivity implements Session.SessionListener, SubscriberKit.VideoListener, PublisherKit.PublisherListener {

    //Services Variable
    private Session mSession;
    /**
     * Replaced when switching between camera and screen-share publishing, and null between leaving
     * drawing mode and a successful setUpPublisher.
     */
    private Publisher mPublisher;
    /**
     * Stays null until the first remote stream is subscribed; onStreamReceived and onStreamCreated
     * subscribe only while it is null, so a single remote stream is shown.
     */
    private Subscriber mSubscriber;

    //Views
    private TextView tvheading, tvCallFrom, tvCallTime;
    private CheckBox cbSwapCamera, cbAudioOnOff, cbVideoOnOff;
    private ImageView ivEndCall;
    private RelativeLayout frCallParemt, rlCallControll;
    private ImageView ivPencil, ivRubber;
    private ProgressBar pbWait;
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the running call screen only while
     * that screen exists.
     */
    public static StartOCallActivity startOCallActivity;

    //Other Declaration
    private OpenTokConfig config;
    private AppBase base;
    private MediaPlayer mp;
    /**
     * Gates the tap-to-toggle control bar on the call area; it starts true and is set true again
     * when a remote stream arrives.
     */
    private boolean processCallAction = true;
    private Activity activity;
    private LinearLayout mPublisherViewContainer, mSubscriberViewContainer;

    //Publisher Size And Draging Variable
    private int _xDelta = 0;
    private int _yDelta = 0;
    /**
     * Last top and left margins, in pixels, where the preview was placed by dragging or by the
     * initial corner position.
     */
    private int currentMarginFormTop, currentLeft;
    /**
     * Largest top margin that keeps the preview on screen: display height minus the preview's
     * layout height.
     */
    private int maxMarginAllowFromTop;
    /**
     * Largest left margin that keeps the preview on screen: display width minus the preview width
     * in pixels.
     */
    private int maxLeft;
    /**
     * Pixels per dp, used to turn pWidth into pixels.
     */
    private float screenDensity;
    /**
     * Preview size taken from the layout in initComponents, used to restore the small box after it
     * was enlarged or shrunk.
     */
    private int controlHeight, controlWidth;
    /**
     * True when showing the control bar lifted the preview upward, so hiding the bar moves it
     * back.
     */
    private boolean adjust;
    /**
     * Preview width in dp; at a density of 3.0 it becomes 240 px.
     */
    private final int pWidth = 80;
    /**
     * Enables dragging the preview; it is false while the own video is off or the remote video is
     * disabled.
     */
    private boolean processTouch = false;
    /**
     * Whether remote video is flowing; it decides if turning own video on restores the small box
     * or fills the screen.
     */
    private boolean streamReceiving = false;
    private boolean moment = true;
    private String otSessionId;
    private boolean callEnded;
    private SignaturePad spDrawing;
    /**
     * Set when remote video data arrives; endCall and the 30-second timer use it to tell a real
     * call from a failed one.
     */
    private boolean canCharge;
    /**
     * Top margin saved when entering drawing mode and restored when leaving it.
     */
    private int currentTop;
    /**
     * Wall-clock milliseconds at which the first remote stream arrived; the clock shows time
     * elapsed since then.
     */
    private long callTime;
    private Thread clockThread;
    /**
     * Acquired in onConnected and released in onDestroy.
     */
    private PowerManager.WakeLock wl;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o_start_call);
        activity = this;
        startOCallActivity = this;

        // The connectivity receiver is registered before connecting so that losing the network at
        // any point during the call finishes the activity.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        this.registerReceiver(receiver, filter);

        // initComponents has to run first because initListeners attaches to the views it looks up.
        initComponents();
        initListeners();
        // The waiting sound loops until onConnected stops it.
        playWaitingSound();
        showLog("playWaitingSound");
        // When offline only a message is shown and no session is created.
        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Network not Available.");
        else
            connectToOpenTok();

    }

    private void initListeners() {


        // Tapping the call area shows or hides the control bar with popup animations, but only
        // while processCallAction is true.
        frCallParemt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (processCallAction) {

                    if (rlCallControll.getVisibility() == View.VISIBLE) {

                        // The bar is set GONE only when the hide animation ends, so the animation
                        // stays visible while it plays.
                        Animation animHide = AnimationUtils.loadAnimation(activity, R.anim.popup_hide);
                        animHide.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                rlCallControll.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        rlCallControll.startAnimation(animHide);

                        // If showing the bar lifted the preview, it slides back to its
                        // untranslated position over 800 ms.
                        if (adjust && processTouch) {
                            adjust = false;
                            mPublisherViewContainer.setLayoutAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    currentMarginFormTop = ((RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams()).topMargin;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            // True when the preview sits within one preview height of its lowest
                            // allowed position, i.e. near the bottom where the bar overlaps it.
                            if ((maxMarginAllowFromTop - currentMarginFormTop) <= controlHeight) {
                                mPublisherViewContainer.animate().translationY(0).setDuration(800);
                            }
                        }
                    } else {
                        Animation animShow = AnimationUtils.loadAnimation(activity, R.anim.popup_show);
                        // The preview is lifted when its bottom edge would pass the lowest allowed
                        // top margin plus its height. Example: max top 1000, current top 900 and
                        // height 200 give 1100 > 1000, so translationY is 1000 - 1100 = -100 px;
                        // adjust records the lift.
                        if (((currentMarginFormTop + controlHeight) > (maxMarginAllowFromTop)) && processTouch) {

                            mPublisherViewContainer.animate().translationY(maxMarginAllowFromTop - (currentMarginFormTop + controlHeight)).setDuration(800);
                            mPublisherViewContainer.setLayoutAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                    currentMarginFormTop = ((RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams()).topMargin;
                                }
                            });
                            adjust = true;
                        } else {
                            adjust = false;
                        }
                        rlCallControll.setVisibility(View.VISIBLE);
                        rlCallControll.startAnimation(animShow);
                    }
                }
            }
        });
        // Camera switch failures are printed and shown as a message instead of crashing the
        // screen.
        cbSwapCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mPublisher.swapCamera();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Message.show(StartOCallActivity.this, e.getMessage());
                }
            }
        });
        // Audio publishing follows the checkbox; changes before a publisher exists are ignored.
        cbAudioOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mPublisher != null) {
                    mPublisher.setPublishAudio(isChecked);
                }
            }
        });
        cbVideoOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isChecked = cbVideoOnOff.isChecked();

                // Turning own video on allows dragging again and publishes video if a publisher
                // exists.
                if (isChecked) {
                    processTouch = true;
                    if (mPublisher != null) {
                        mPublisher.setPublishVideo(true);
                    }
                    cbVideoOnOff.setChecked(true);
                    // With remote video flowing, the preview goes back to its original size in the
                    // bottom-right corner.
                    if (streamReceiving) {

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                        layoutParams.topMargin = maxMarginAllowFromTop;
                        layoutParams.leftMargin = maxLeft;
                        layoutParams.height = controlHeight;
                        layoutParams.width = controlWidth;
                        mPublisherViewContainer.setLayoutParams(layoutParams);
                    } else {

                        // Without remote video the preview becomes the only picture: the control
                        // bar is hidden and the preview fills the whole display.
                        rlCallControll.setVisibility(View.GONE);
                        if ((maxMarginAllowFromTop - currentMarginFormTop) <= controlHeight) {
                            mPublisherViewContainer.animate().translationY(maxMarginAllowFromTop - currentMarginFormTop).setDuration(800);
                        }
                        Display disPlay = getWindowManager().getDefaultDisplay();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                        layoutParams.height = disPlay.getHeight();
                        layoutParams.width = disPlay.getWidth();
                        layoutParams.topMargin = 0;
                        layoutParams.bottomMargin = 0;
                        layoutParams.leftMargin = 0;
                        mPublisherViewContainer.setLayoutParams(layoutParams);
                    }
                } else {
                    // Turning own video off stops video publishing and disables dragging.
                    if (mPublisher != null) {
                        mPublisher.setPublishVideo(false);
                    }
                    processTouch = false;

                    cbVideoOnOff.setChecked(false);
                    // The container is shrunk to 1x1 px at the top-left, which keeps it in the
                    // layout while hiding it.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                    layoutParams.topMargin = 0;
                    layoutParams.leftMargin = 0;
                    layoutParams.height = 1;
                    layoutParams.width = 1;
                    mPublisherViewContainer.setLayoutParams(layoutParams);
                }
            }
        });
        ivEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall();
            }
        });

        // Dragging is handled by myTouch, which also checks processTouch.
        mPublisherViewContainer.setOnTouchListener(myTouch);

        // Tapping the drawing pad toggles the control bar directly, without animation.
        spDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rlCallControll.getVisibility() == View.GONE) {
                    rlCallControll.setVisibility(View.VISIBLE);
                } else {
                    rlCallControll.setVisibility(View.GONE);
                }
            }
        });

        // The eraser appears once drawing starts and is hidden again when the pad is cleared.
        spDrawing.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                ivRubber.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {
                ivRubber.setVisibility(View.GONE);
            }
        });
        // Clears the drawing and hides the eraser together.
        ivRubber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spDrawing.clear();
                ivRubber.setVisibility(View.GONE);
            }
        });

        // The pencil toggles drawing mode, which decides whether a screen-share publisher or a
        // camera publisher is published.
        ivPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout.LayoutParams layoutParams;
                if (!(spDrawing.getVisibility() == View.VISIBLE)) {
                    spDrawing.setVisibility(View.VISIBLE);
                    cbSwapCamera.setVisibility(View.INVISIBLE);
                    cbVideoOnOff.setVisibility(View.INVISIBLE);

                    // The preview position is saved so that leaving drawing mode can put the
                    // camera preview back where it was.
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                    currentTop = p.topMargin;
                    currentLeft = p.leftMargin;
                    layoutParams = new RelativeLayout.LayoutParams(1, 1);
                    mPublisherViewContainer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    mPublisherViewContainer.setLayoutParams(layoutParams);
                    // The camera publisher is unpublished before the screen publisher is created,
                    // even when the network check below fails.
                    mSession.unpublish(mPublisher);
                    if (!NetworkConnection.getInstance(activity).isOnline(activity))
                        Common.showMessage(activity, "Network not Available.");
                    else{
                        // Publish the drawing area as a screen-sharing stream
                        mPublisher = new Publisher(StartOCallActivity.this,"a");
                        // Screen video type, with a capturer that reads from the subscriber
                        // container; the drawing pad is laid over the remote video there.
                        mPublisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
                        mPublisher.setAudioFallbackEnabled(false);
                        ScreensharingCapturer screenCapturer = new ScreensharingCapturer(StartOCallActivity.this,mSubscriberViewContainer);
                        mPublisher.setCapturer(screenCapturer);
                        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
                        mPublisherViewContainer.removeAllViews();
                        mPublisherViewContainer.addView(mPublisher.getView());
                        mSession.publish(mPublisher);
                    }

                } else {

                    // Leaving drawing mode hides the pad and eraser and shows the camera controls
                    // again.
                    spDrawing.setVisibility(View.GONE);
                    ivRubber.setVisibility(View.GONE);
                    cbSwapCamera.setVisibility(View.VISIBLE);
                    cbVideoOnOff.setVisibility(View.VISIBLE);
                    // The screen stream is swapped back for a camera stream.
                    mSession.unpublish(mPublisher);
                    // Clearing the field makes setUpPublisher build a new camera publisher; if it
                    // returns early because the device is offline, the field stays null and
                    // nothing is attached.
                    mPublisher = null;
                    setUpPublisher();
                    if (mPublisher != null) {
                        attachPublisherView(mPublisher);
                    }

                    // The preview is restored to pWidth dp by controlHeight at the saved margins;
                    // at density 3.0 that is 240 px wide.
                    layoutParams = new RelativeLayout.LayoutParams((int)(pWidth*screenDensity),controlHeight);
                    layoutParams.topMargin = currentTop;
                    layoutParams.leftMargin = currentLeft;
                    mPublisherViewContainer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    mPublisherViewContainer.setLayoutParams(layoutParams);
                }
            }
        });

    }

    private void initComponents() {

        // AppBase supplies the bold heading text view.
        base = new AppBase(activity, null);
        screenDensity = getResources().getDisplayMetrics().density;
        tvheading = base.getBoldTextView(R.id.tv_start_call_heading);
        mPublisherViewContainer = (LinearLayout) findViewById(R.id.ll_start_call_publisher_view);
        mSubscriberViewContainer = (LinearLayout) findViewById(R.id.ll_start_call_subscriber_view);
        pbWait = (ProgressBar) findViewById(R.id.pb_start_call_wait);
        // Tints the indeterminate spinner orange by multiplying its drawable colours.
        pbWait.getIndeterminateDrawable().setColorFilter(Color.rgb(236, 110, 26), PorterDuff.Mode.MULTIPLY);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        // The loading dialog cannot be dismissed by the user; it is passed to the start-call
        // request.
        progressDialog.setCancelable(false);

        config = new OpenTokConfig(activity);
        rlCallControll = (RelativeLayout) findViewById(R.id.rl_start_call_control);
        frCallParemt = (RelativeLayout) findViewById(R.id.fr_start_call_parent);
        cbSwapCamera = (CheckBox) findViewById(R.id.cb_start_call_rotet_camera);
        cbAudioOnOff = (CheckBox) findViewById(R.id.cb_start_call_audio);
        cbVideoOnOff = (CheckBox) findViewById(R.id.cb_start_call_video);
        ivEndCall = (ImageView) findViewById(R.id.iv_start_call_end_now);
        tvCallFrom = (TextView) findViewById(R.id.tv_start_call_from);
        tvCallTime = (TextView) findViewById(R.id.tv_start_call_time);
        Display disPlay = getWindowManager().getDefaultDisplay();
        ivRubber = (ImageView) findViewById(R.id.iv_start_call_rubber);
        ivPencil = (ImageView) findViewById(R.id.iv_start_call_pencil);
        spDrawing = (SignaturePad) findViewById(R.id.sp_start_call_drawing);

        otSessionId = config.getOTSessionId();

        currentMarginFormTop = 0;
        currentLeft = 0;

        // The limits come from the container's layout height and pWidth, so the layout must give
        // the container a fixed pixel size. Example: display height 1920 and preview height 300
        // give a max top margin of 1620; width 1080 at density 3.0 gives maxLeft 1080 - 240 = 840.
        maxMarginAllowFromTop = disPlay.getHeight() - mPublisherViewContainer.getLayoutParams().height;
        maxLeft = disPlay.getWidth() - (int) (pWidth * screenDensity);
        controlHeight = mPublisherViewContainer.getLayoutParams().height;
        controlWidth = mPublisherViewContainer.getLayoutParams().width;
        // The container must have a LayoutTransition, since getLayoutTransition() returns null
        // otherwise. CHANGE_APPEARING starts 1000 ms late, and every transition type runs 2000 ms.
        mPublisherViewContainer.getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_APPEARING, 1000);
        // Every transition type of the container runs for 2000 ms.
        mPublisherViewContainer.getLayoutTransition().setDuration(2000);

        // The preview starts in the bottom-right corner, the same place attachPublisherView puts
        // it.
        currentLeft = maxLeft;
        currentMarginFormTop = maxMarginAllowFromTop;
    }
    /**
     * Connects with the API key, session id and token from config; onConnected or onError follow
     * asynchronously through this listener.
     */
    public void connectToOpenTok() {
        showLog("connectToOpenTok");
        mSession = new Session(activity, config.getApiKey(), config.getOTSessionId());
        mSession.setSessionListener(this);
        mSession.connect(config.getOTToken());
    }

    /**
     * Reuses an existing publisher or creates a camera publisher named from the stored first and
     * last name, then publishes it. Any exception is printed and swallowed, so the caller can't
     * tell that publishing failed.
     */
    public void setUpPublisher() {
        try {
            showLog("setUpPublisher");
            if (mPublisher == null) {
                if (!NetworkConnection.getInstance(activity).isOnline(activity)) {
                    Common.showMessage(activity, "Network not Available.");
                    return;
                }
                mPublisher = new Publisher(activity, SPUser.getString(activity, "firstName") + " " + SPUser.getString(activity, "lastName"));
            }
            mSession.publish(mPublisher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables dragging, replaces whatever the container held with this publisher's view and moves
     * the box to the bottom-right corner.
     */
    private void attachPublisherView(Publisher publisher) {
        showLog("attachPublisherView");
        processTouch = true;
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mPublisherViewContainer.removeAllViews();
        mPublisherViewContainer.addView(publisher.getView());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
        layoutParams.leftMargin = maxLeft;
        layoutParams.topMargin = maxMarginAllowFromTop;
        mPublisherViewContainer.setLayoutParams(layoutParams);
    }

    /**
     * Removes only the given publisher's view and leaves other children of the container in place.
     */
    private void dettachPublisherView(Publisher publisher) {
        showLog("dettachPublisherView");
        mPublisherViewContainer.removeView(publisher.getView());
    }

    /**
     * Registering this activity as the video listener lets onVideoDataReceived attach the
     * subscriber view once frames arrive.
     */
    private void subscribeToStream(Stream stream) {
        showLog("subscribeToStream");
        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Network not Available.");
        else {
            mSubscriber = new Subscriber(activity, stream);
            mSubscriber.setVideoListener(this);
            mSession.subscribe(mSubscriber);
        }
    }

    /**
     * The remote video fills its container and is scaled to fill the view.
     */
    private void attachSubscriberView(Subscriber subscriber) {
        showLog("attachSubscriberView");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mSubscriberViewContainer.addView(mSubscriber.getView(), layoutParams);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
    }

    /**
     * Only the current subscriber's stream is removed; clearing the field lets a later stream be
     * subscribed. mSubscriber must be non-null here.
     */
    private void unsubscribeFromStream(Stream stream) {
        showLog("unsubscribeFromStream");
        if (mSubscriber.getStream().equals(stream)) {
            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSubscriber = null;
        }
    }

    /**
     * Runs in this order once connected: keep the screen on dimmed, report the start time,
     * publish, start the 30-second no-video timeout and stop the waiting sound.
     */
    @Override
    public void onConnected(Session session) {
        showLog("onConnected");
        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Network not Available.");
        else {

            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
             wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            wl.acquire();
            professionalConnected();
            setUpPublisher();
            timer();
            stopMediaPlayer();
        }
    }

    /**
     * endCall sets callEnded before it disconnects, so a disconnect it caused does not run it
     * again; any other disconnect ends the call.
     */
    @Override
    public void onDisconnected(Session session) {
        showLog("onDisconnected");
        if (!callEnded) {
            endCall();
        }
    }

    /**
     * Each remote stream hides the waiting UI and re-attaches the publisher. Only the first one
     * sets the caller name, starts the clock and is subscribed.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        showLog("onStreamReceived");
        tvheading.setVisibility(View.GONE);
        pbWait.setVisibility(View.GONE);
        processCallAction = true;
        attachPublisherView(mPublisher);
        if (mSubscriber == null) {
            tvCallFrom.setText(stream.getName());
            callTime = System.currentTimeMillis();
            updateTime();
            subscribeToStream(stream);
        }
    }

    /**
     * A background thread wakes every second and posts the elapsed time to the UI thread. The
     * interrupt in onDestroy ends it, either through the loop check or through
     * InterruptedException from sleep.
     */
    private void updateTime() {

        clockThread = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvCallTime.setText(convertToTime((int) ((System.currentTimeMillis() - callTime) / 1000)));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        clockThread.start();


    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds. Example: 3725 gives 1 hour, 125
     * % 3600 / 60 = 2 minutes and 5 seconds, so "01:02:05". Hours above 99 simply use more digits.
     */
    private String convertToTime(int sec) {
        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;
        int seconds = sec % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Any dropped remote stream ends the whole call.
     */
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        endCall();
        showLog("onStreamDropped");
        if (mSubscriber != null) {
        }
    }

    /**
     * When offline the activity finishes without endCall, so no end time is posted; otherwise a
     * message is shown and the call ends normally.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {
        try {
            showLog("onError" + opentokError.getMessage());
            if (!NetworkConnection.getInstance(activity).isOnline(activity)) {
                Common.showMessage(activity, "Call ended due to weak internet connection.");
                finish();
            } else {
                Common.showMessage(activity, "Sorry unable to connect call at this time.");
                endCall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first remote video makes the call chargeable and puts the subscriber view on screen.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        canCharge = true;
        streamReceiving = true;
        showLog("onVideoDataReceived");
        attachSubscriberView(mSubscriber);
    }

    /**
     * While remote video is off, dragging and the control bar are disabled and the own preview
     * takes over.
     */
    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        streamReceiving = false;
        processTouch = false;
        mPublisherViewContainer.setOnTouchListener(null);
        rlCallControll.setVisibility(View.GONE);
        // A preview near the bottom first slides by the gap to its lowest position.
        if ((maxMarginAllowFromTop - currentMarginFormTop) <= controlHeight) {
            mPublisherViewContainer.animate().translationY(maxMarginAllowFromTop - currentMarginFormTop).setDuration(800);
        }
        showLog("onVideoDisabled");
        if (!NetworkConnection.getInstance(activity).isOnline(activity)) {
            Common.showMessage(activity, "Please check you internet connection.");
        } else {
            // Online, the preview then fills the whole display as the only picture.
            Display disPlay = getWindowManager().getDefaultDisplay();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
            layoutParams.height = disPlay.getHeight();
            layoutParams.width = disPlay.getWidth();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.leftMargin = 0;
            mPublisherViewContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Remote video is back, so dragging is restored and, only if own video is on, the preview
     * returns to its small size at its last dragged position.
     */
    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        processTouch = true;
        streamReceiving = true;
        mPublisherViewContainer.setOnTouchListener(myTouch);
        showLog("onVideoEnabled");
        if (cbVideoOnOff.isChecked()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
            layoutParams.height = controlHeight;
            layoutParams.width = controlWidth;
            layoutParams.topMargin = currentMarginFormTop;
            layoutParams.leftMargin = currentLeft;
            mPublisherViewContainer.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        showLog("onVideoDisableWarning");

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        showLog("onVideoDisableWarningLifted");
    }

    /**
     * Subscribes to the given stream only when no subscriber exists yet, the same guard
     * onStreamReceived uses.
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        showLog("onStreamCreated");
        if (mSubscriber == null) {
            subscribeToStream(stream);
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        showLog("onStreamDestroyed");

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

        showLog("onError");
    }

    /**
     * callEnded makes this run at most once, whichever of the button, stream drop, disconnect,
     * error or timer calls it first.
     */
    private void endCall() {
        if (!callEnded) {

            callEnded = true;
            if (mSession != null) {
                mSession.disconnect();
            }

            JSONObject jsonObject = new JSONObject();

            try {
                Date date = new Date();
                date.setTime(System.currentTimeMillis());
                // The timestamp uses a 12-hour clock with an AM/PM marker in the "EST" zone, the
                // same format professionalConnected sends.
                DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
                TimeZone tz = TimeZone.getTimeZone("EST");
                outputFormat.setTimeZone(tz);
                String current_date = outputFormat.format(date);

                jsonObject.put("otSessionId", otSessionId);
                jsonObject.put("callEndTime", current_date);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // No progress dialog is passed here. With remote video seen, the response's
            // CallDuration goes to ChargeActivity; otherwise the screen closes with a message. A
            // response that is not valid JSON lands in the catch and just finishes.
            new VideoHttpClient(activity).executeHttp("https://www.videocall.example/mobileapp/apis/video/EndCall", jsonObject.toString(), null, new VideoHttpClient.OnResponse() {
                @Override
                public void onResponse(String result) {
                    try {
                        if (canCharge) {

                            JSONObject jObj = new JSONObject(result);
                            Intent intent = new Intent(activity, ChargeActivity.class);
                            intent.putExtra("otSessionId", otSessionId);
                            intent.putExtra("CallDuration",jObj.optString("CallDuration"));

                            activity.startActivity(intent);

                            finish();

                            // The call configuration is cleared after the next screen is started.
                            config.clear();
                        } else {
                            finish();
                            config.clear();
                            Message.show(activity, "Sorry unable to connect call at this time");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            }, VideoHttpClient.Method.POST);
        }

    }

    /**
     * Posts the start time and session id with the loading dialog; the response body is ignored
     * and only a network check follows.
     */
    private void professionalConnected() {

        JSONObject jsonObject = new JSONObject();
        try {
            Date date = new Date();
            date.setTime(System.currentTimeMillis());
            DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
            TimeZone tz = TimeZone.getTimeZone("EST");
            outputFormat.setTimeZone(tz);
            String current_date = outputFormat.format(date);
            jsonObject.put("callStartTime", current_date);
            jsonObject.put("otSessionId", config.getOTSessionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new VideoHttpClient(activity).executeHttp("https://www.videocall.example/mobileapp/apis/video/ProfessionalConnected", jsonObject.toString(), progressDialog, new VideoHttpClient.OnResponse() {
            @Override
            public void onResponse(String result) {

                if (!NetworkConnection.getInstance(activity).isOnline(activity))
                    Message.show(activity, "Network not Available.");
            }
        }, VideoHttpClient.Method.POST);

    }

    // Lets the publisher preview be dragged within the screen bounds
    private View.OnTouchListener myTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Touches are consumed even while dragging is disabled, because true is returned in
            // every case.
            if (processTouch) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // Stores the finger-to-margin offset. Example: left margin 840 with the
                        // finger at x 900 gives 60, so moving the finger to 700 places the box at
                        // 640.
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        currentLeft = X - _xDelta;
                        currentMarginFormTop = Y - _yDelta;

                        // The new margins are clamped to 0..maxLeft and 0..maxMarginAllowFromTop
                        // so the box cannot leave the screen.
                        if (currentLeft < 0) {
                            currentLeft = 0;
                        }
                        if (currentMarginFormTop < 0) {
                            currentMarginFormTop = 0;
                        }
                        if (currentLeft > maxLeft) {
                            currentLeft = maxLeft;
                        }

                        if (currentMarginFormTop > maxMarginAllowFromTop) {
                            currentMarginFormTop = maxMarginAllowFromTop;
                        }

                        layoutParams.leftMargin = currentLeft;
                        layoutParams.topMargin = currentMarginFormTop;
                        // Right and bottom margins are zeroed so only left and top margins set the
                        // position.
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;

                        v.setLayoutParams(layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                }
                // Redraws the parent so the moved box is drawn at once.
                frCallParemt.invalidate();
            }
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown releases the player, disconnects, stops the clock thread, releases the wake
        // lock and unregisters the receiver. An exception from the wake lock release is printed
        // and teardown continues.
        stopMediaPlayer();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        if (mSession != null) {
            mSession.disconnect();
        }
        if (clockThread != null) {
            clockThread.interrupt();
        }
        try{
            wl.release();
        }catch (Exception e){
            e.printStackTrace();
        }
        startOCallActivity = null;

        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any previous player is released before the looping waiting sound is created and started.
     */
    protected void playWaitingSound() {
        if (mp != null) {
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(this, R.raw.waiting);
        mp.setLooping(true);
        mp.start();
    }

    /**
     * Stops without releasing; onDestroy releases the player later.
     */
    void stopMediaPlayer() {
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
    }

    /**
     * A playing sound is only stopped; an idle player is replaced by the message sound, which
     * plays once.
     */
    void stopOrAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            } else {
                mp.reset();
                mp.release();
                mp = MediaPlayer.create(this, R.raw.message);
                mp.start();
            }
        }
    }

    /**
     * Whatever is playing, the player is replaced by the message sound played once; nothing
     * happens when no player exists.
     */
    void stopAndAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
            mp = MediaPlayer.create(this, R.raw.message);
            mp.start();
        }
    }

    /**
     * On each connectivity broadcast, every network is checked; if none is CONNECTED, the user is
     * told and the activity finishes. Errors are printed and ignored.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            try{
            Log.v("status", "Receieved notification about network status");
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null) {
                NetworkInfo[] info = cm.getAllNetworkInfo();
                boolean isConnected = false;
                if(info!=null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            isConnected = true;
                            Log.v("status", "Now you are connected to Internet? " + isConnected);
                        }
                    }
                    if (!isConnected) {
                        Common.showMessage(activity, "Please check you internet connection.");
                        finish();
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        }

    }

    /**
     * Logs at error level under one fixed tag.
     */
    void showLog(String s) {
        Log.e("Sam Carter", s);
    }

    /**
     * Thirty seconds after connecting, a call that never received remote video is ended with a
     * message; ticks do nothing, and a call already ended is left alone by endCall's guard.
     */
    public void timer() {

        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {

                if (!canCharge) {
                    Message.show(activity, "Sorry unable to connect call at this time");
                    endCall();
                }
            }
        }.start();
    }

}
