/*
 * Runs one side of a video call over an OpenTok session. onCreate starts a looping waiting sound
 * and connects using the config's key, session id and token. onConnected takes a wake lock, posts
 * the start time to a server, publishes audio-only and starts a 30-second guard timer. The first
 * received stream sets the caller name, starts a clock thread and subscribes; subscriber video
 * callbacks then move the local preview between a draggable corner box, a 1x1 view and full
 * screen. endCall runs at most once, guarded by callEnded, and ends in ChargeActivity or a plain
 * finish, while onStop, onResume and onDestroy post or cancel an ongoing-call notification.
 */
package com.britevio.professional;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.britevio.professional.opentok.OpenTokConfig;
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
 * Acts as session listener, subscriber video listener and publisher listener at once, so every
 * OpenTok callback lands in this activity and works on the fields below.
 */
public class StartCallActivity extends AppCompatActivity implements Session.SessionListener, SubscriberKit.VideoListener, PublisherKit.PublisherListener {

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver receiver;
    /**
     * processCallAction becomes true in onStreamReceived, and until then taps on the parent do
     * nothing; canCharge is set by subscribeToStream and read by timer and endCall to choose
     * between ChargeActivity and an error message.
     */
    private boolean processCallAction, isStrasmConnected,canCharge;
    /**
     * Holds the live instance between onCreate and onDestroy and is null otherwise.
     */
    public static StartCallActivity startCallActivity;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private LinearLayout mPublisherViewContainer;
    private LinearLayout mSubscriberViewContainer, llCallControll;
    private RelativeLayout frCallParemt;
    private OpenTokConfig config;
    private TextView tvheading;
    private AppBase base;
    private MediaPlayer mp;
    private ProgressBar pbWait;
    private Activity activity;
    private ProgressDialog progressDialog;
    private CheckBox cbAudioOnOff, cbSwapCamera, cbVideoOnOff;
    private PowerManager.WakeLock wl;
    private ImageView ivOnCall, ivEndCall;
    private TextView tvCallFrom, tvCallTime;
    /**
     * Wall-clock milliseconds at the first received stream; the clock thread subtracts it from the
     * current time.
     */
    private long callTime;
    /**
     * Interrupted in onDestroy, which ends its sleep loop.
     */
    private Thread clockThread;
    /**
     * adjust is true after showing the controls moved the preview up, so the next hide moves it
     * back; callEnded makes endCall run its body only once.
     */
    private boolean adjust,callEnded,canRate;
    private float screenDensity;
    /**
     * Copied once in initComponents; endCall sends this copy, and config.clear() runs only after
     * the server response.
     */
    private String otSessionId;
    /**
     * Offsets between the finger and the preview's margins, taken at ACTION_DOWN so the view does
     * not jump to the finger when a drag starts.
     */
    private int _xDelta = 0;
    /**
     * currentMarginFormTop and currentLeft hold the preview's last top and left margins, and are
     * reused when the small box is restored.
     */
    private int _yDelta = 0, currentMarginFormTop;
    /**
     * maxMarginAllowFromTop is the screen height minus the preview height, and maxLeft is the
     * screen width minus pWidth dp in pixels; the drag clamps to these.
     */
    private int maxMarginAllowFromTop, maxLeft, controlHeight, controlWidth, currentLeft;
    /**
     * Preview width in dp, used only for maxLeft; at density 3 it is 240 px, so on a 1080 px wide
     * screen maxLeft is 840.
     */
    private final int pWidth = 80;
    /**
     * True only while the preview is shown as the small draggable box; it gates dragging and the
     * preview shifts in the tap listener.
     */
    private boolean processTouch = false;
    /**
     * True while remote video is flowing; it decides whether turning on our own video gives a
     * small box or a full-screen preview.
     */
    private boolean streamReceiving = false;
    // Drags the publisher preview, keeping it within the screen bounds.
    private View.OnTouchListener myTouch = new View.OnTouchListener() {

        // Always returns true, so the preview consumes every touch even when dragging is disabled.
        public boolean onTouch(View v, MotionEvent event) {

            if (processTouch) {

                // Raw screen coordinates stay stable while the view itself moves, unlike
                // view-relative ones.
                final int X = (int) event.getRawX();

                final int Y = (int) event.getRawY();

                // Masking strips the pointer index bits so multi-touch actions match these cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        // Example: a touch at x 900 on a preview with leftMargin 840 gives _xDelta
                        // 60, and a later move to x 700 puts the left margin at 640.
                        _xDelta = X - lParams.leftMargin;

                        _yDelta = Y - lParams.topMargin;

                        break;

                    case MotionEvent.ACTION_UP:

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        break;

                    case MotionEvent.ACTION_POINTER_UP:

                        break;

                    case MotionEvent.ACTION_MOVE:

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        currentLeft = X - _xDelta;

                        currentMarginFormTop = Y - _yDelta;

                        // Clamps the new position into 0..maxLeft and 0..maxMarginAllowFromTop;
                        // for example, X minus _xDelta of -20 becomes 0, and 900 becomes 840 when
                        // maxLeft is 840.
                        if (currentLeft < 0)
                            currentLeft = 0;

                        if (currentMarginFormTop < 0)
                            currentMarginFormTop = 0;


                        if (currentLeft > maxLeft)
                            currentLeft = maxLeft;

                        if (currentMarginFormTop > maxMarginAllowFromTop)
                            currentMarginFormTop = maxMarginAllowFromTop;

                        layoutParams.leftMargin = currentLeft;

                        layoutParams.topMargin = currentMarginFormTop;

                        // Zeroing the right and bottom margins leaves only left and top
                        // positioning the view.
                        layoutParams.rightMargin = 0;

                        layoutParams.bottomMargin = 0;

                        v.setLayoutParams(layoutParams);

                        break;
                }

                // Redraws the parent so the moved preview is repainted.
                frCallParemt.invalidate();
            }

            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();

        // Registered before the layout is set, so connectivity changes are watched for the whole
        // life of the activity.
        registerReceiver(receiver, filter);

        setContentView(R.layout.activity_start_call);

        activity = this;

        startCallActivity = this;

        // initComponents must run before initListeners, because the listeners are attached to the
        // views it looks up.
        initComponents();

        initListeners();

        // The sound loops until onConnected stops it.
        playWaitingSound();

        // When offline only a message is shown: no session is created, mSession stays null and the
        // waiting sound keeps playing.
        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Please check you internet connection.");
        else
            connectToOpenTok();
    }

    /**
     * Wires the tap, camera, audio, video, end-call and drag handlers. A tap on the parent slides
     * the control bar in or out over 900 ms, and moves the preview out of its way while the bar
     * shows.
     */
    private void initListeners() {

        frCallParemt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processCallAction) {
                    // Bar visible, so this tap hides it.
                    if (llCallControll.getVisibility() == View.VISIBLE) {
                        Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.popup_hide);
                        animation1.setDuration(900);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                animation.setFillAfter(true);
                                // The bar becomes GONE only after the slide-out ends, so it stays
                                // drawn while it animates.
                                llCallControll.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        llCallControll.startAnimation(animation1);

                        // Undo the upward shift only when a previous show made one and dragging is
                        // enabled.
                        if (adjust && processTouch) {
                            adjust = false;
                            // The listener copies the top margin from the layout params back into
                            // currentMarginFormTop when the layout animation ends.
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
                            // translationY is absolute, so this returns the preview to its place;
                            // with the preview at the bottom limit (current equals max) the
                            // translation goes back to 0.
                            if (maxMarginAllowFromTop - currentMarginFormTop <= controlHeight)
                                mPublisherViewContainer.animate().translationY(maxMarginAllowFromTop - currentMarginFormTop).setDuration(800);
                        }

                    } else {
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.popup_show);
                        animation.setDuration(900);
                        // Keeps the shown end state after the slide-in finishes.
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Made visible at the start so the slide-in is drawn.
                                llCallControll.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        llCallControll.startAnimation(animation);

                        // Moves the preview up by its overlap with the bar; for example, with max
                        // 1620, current 1620 and controlHeight 300, 1920 is over 1620, so
                        // translationY becomes -300.
                        if ((currentMarginFormTop + controlHeight) > maxMarginAllowFromTop && processTouch) {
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

                            // Records the shift so the next hide reverses it.
                            adjust = true;
                        } else {
                            adjust = false;
                        }
                    }
                }
            }
        });


        // Before a publisher exists the call throws a runtime exception, which is caught and its
        // message shown.
        cbSwapCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mPublisher.swapCamera();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Message.show(StartCallActivity.this, e.getMessage());
                }
            }
        });

        // The checked state maps straight onto audio publishing; it is ignored until the publisher
        // exists.
        cbAudioOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mPublisher != null)
                    mPublisher.setPublishAudio(isChecked);
            }
        });

        cbVideoOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the checkbox, so this is the new state.
                boolean isChecked = cbVideoOnOff.isChecked();

                // Turning video on: if remote video flows, the small draggable box is restored at
                // its last position and size; otherwise the preview is stretched to full screen
                // after a one-second delay.
                if (isChecked) {

                    ivOnCall.setVisibility(View.GONE);
                    if (mPublisher != null)
                        mPublisher.setPublishVideo(true);
                    cbVideoOnOff.setChecked(true);
                    if (streamReceiving) {
                        processTouch = true;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                        layoutParams.topMargin = currentMarginFormTop;
                        layoutParams.leftMargin = currentLeft;
                        layoutParams.height = controlHeight;
                        layoutParams.width = controlWidth;
                        mPublisherViewContainer.setLayoutParams(layoutParams);
                    } else {


                        // Hides the control bar, since the local preview is about to fill the
                        // screen.
                        llCallControll.setVisibility(View.GONE);


                        // Resets any upward shift; for example, when current equals max the
                        // translation returns to 0.
                        if (maxMarginAllowFromTop - currentMarginFormTop <= controlHeight)
                            mPublisherViewContainer.animate().translationY(maxMarginAllowFromTop - currentMarginFormTop).setDuration(800);

                        // A one-second timer used as a delay; ticks are ignored and onFinish
                        // stretches the preview to the display size.
                        new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                Display disPlay = getWindowManager().getDefaultDisplay();
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                                layoutParams.height = disPlay.getHeight();
                                layoutParams.width = disPlay.getWidth();
                                layoutParams.topMargin = 0;
                                layoutParams.bottomMargin = 0;
                                layoutParams.leftMargin = 0;

                                mPublisherViewContainer.setLayoutParams(layoutParams);
                            }
                        }.start();
                    }

                } else {
                    // Turning video off stops publishing video and disables dragging. The preview
                    // shrinks to 1x1 at the top left, which keeps it in the layout but effectively
                    // invisible.
                    if (mPublisher != null)
                        mPublisher.setPublishVideo(false);
                    processTouch = false;
                    cbVideoOnOff.setChecked(false);
                    if (!streamReceiving)
                        ivOnCall.setVisibility(View.VISIBLE);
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
        // onVideoDisabled removes this drag listener and onVideoEnabled restores it.
        mPublisherViewContainer.setOnTouchListener(myTouch);
    }


    /**
     * Looks up the views, builds the progress dialog and config, and derives the drag limits from
     * the screen size and the preview's layout size. It then starts the preview at the
     * bottom-right corner.
     */
    private void initComponents() {
        base = new AppBase(activity, null);
        screenDensity = getResources().getDisplayMetrics().density;
        tvheading = base.getBoldTextView(R.id.tv_start_call_heading);
        mPublisherViewContainer = (LinearLayout) findViewById(R.id.ll_start_call_publisher_view);
        mSubscriberViewContainer = (LinearLayout) findViewById(R.id.ll_start_call_subscriber_view);
        ivOnCall = (ImageView) findViewById(R.id.iv_on_call);
        pbWait = (ProgressBar) findViewById(R.id.pb_start_call_wait);
        // Tints the indeterminate spinner orange by multiplying its colours.
        pbWait.getIndeterminateDrawable().setColorFilter(Color.rgb(236, 110, 26), PorterDuff.Mode.MULTIPLY);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        // Not cancellable; it is passed to the ProfessionalConnected request to show while that
        // runs.
        progressDialog.setCancelable(false);


        config = new OpenTokConfig(activity);

        llCallControll = (LinearLayout) findViewById(R.id.ll_start_call_control);
        frCallParemt = (RelativeLayout) findViewById(R.id.fr_start_call_parent);

        cbSwapCamera = (CheckBox) findViewById(R.id.cb_start_call_rotet_camera);
        cbAudioOnOff = (CheckBox) findViewById(R.id.cb_start_call_audio);
        cbVideoOnOff = (CheckBox) findViewById(R.id.cb_start_call_video);
        ivEndCall = (ImageView) findViewById(R.id.iv_start_call_end_now);
        tvCallFrom = (TextView) findViewById(R.id.tv_start_call_from);
        tvCallTime = (TextView) findViewById(R.id.tv_start_call_time);
        Display disPlay = getWindowManager().getDefaultDisplay();
        currentMarginFormTop = 0;
        currentLeft = 0;
        // Uses the preview height from the layout, which must be a fixed size for this to be a
        // position; for example, a 1920 px tall display and a 300 px preview give 1620.
        maxMarginAllowFromTop = disPlay.getHeight() - mPublisherViewContainer.getLayoutParams().height;
        maxLeft = disPlay.getWidth() - (int) (pWidth * screenDensity);
        // The preview's layout size, kept so the small box can be restored after it was made 1x1
        // or full screen.
        controlHeight = mPublisherViewContainer.getLayoutParams().height;
        controlWidth = mPublisherViewContainer.getLayoutParams().width;
        // Requires the container to have a LayoutTransition from its layout; otherwise
        // getLayoutTransition returns null.
        mPublisherViewContainer.getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_APPEARING, 1000);
        mPublisherViewContainer.getLayoutTransition().setDuration(2000);
        // The initial position is the bottom-right corner, at the clamp limits.
        currentLeft = maxLeft;
        currentMarginFormTop = maxMarginAllowFromTop;

        otSessionId = config.getOTSessionId();
    }

    /**
     * Creates the session from the config's API key and session id and registers this activity as
     * its listener before connecting, so onConnected and onError arrive here.
     */
    public void connectToOpenTok() {
        showLog("connectToOpenTok");
        mSession = new Session(activity, config.getApiKey(), config.getOTSessionId());
        mSession.setSessionListener(this);
        mSession.connect(config.getOTToken());
    }

    /**
     * Creates the publisher once, named from the stored first and last names, with video off so
     * the call starts audio-only; later calls reuse it and only publish again. Exceptions are
     * printed and otherwise dropped.
     */
    public void setUpPublisher() {

        try {
            showLog("setUpPublisher");
            if (mPublisher == null) {

                // Offline on first setup: nothing is created or published.
                if (!NetworkConnection.getInstance(activity).isOnline(activity)) {
                    Common.showMessage(activity, "Network not Available.");
                    return;
                }

                mPublisher = new Publisher(activity, SPUser.getString(activity, "firstName") + " " + SPUser.getString(activity, "lastName"));

                mPublisher.setPublishVideo(false);

            }
            // Runs on every call, including when the publisher already exists.
            mSession.publish(mPublisher);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Enables dragging, fills the preview with video and puts the view in the container at the
     * bottom-right limits, not at the last dragged spot. Called from onStreamReceived and
     * onResume.
     */
    private void attachPublisherView(Publisher publisher) {
        showLog("attachPublisherView");
        processTouch = true;
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        // Removing the view first lets this method run repeatedly, since adding a view that
        // already has a parent throws.
        dettachPublisherView(publisher);
        mPublisherViewContainer.addView(publisher.getView());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
        layoutParams.leftMargin = maxLeft;
        layoutParams.topMargin = maxMarginAllowFromTop;
        mPublisherViewContainer.setLayoutParams(layoutParams);
    }

    private void dettachPublisherView(Publisher publisher) {
        showLog("dettachPublisherView");
        // Removes only this publisher's view from the preview container.
        mPublisherViewContainer.removeView(publisher.getView());
    }

    /**
     * Marks the call as chargeable before checking the network, so canCharge is true even when the
     * subscription itself is skipped for being offline. The on-call image shows until remote video
     * arrives.
     */
    private void subscribeToStream(Stream stream) {

        canCharge = true;

        ivOnCall.setVisibility(View.VISIBLE);

        showLog("subscribeToStream");

        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Network not Available.");
        else {
            mSubscriber = new Subscriber(activity, stream);
            // Routes the subscriber's video events to onVideoDataReceived, onVideoDisabled and
            // onVideoEnabled here.
            mSubscriber.setVideoListener(this);
            mSession.subscribe(mSubscriber);
        }

    }

    /**
     * Adds the subscriber's view to fill its container and sets it to fill with video; it takes
     * the view from the mSubscriber field and styles the parameter.
     */
    private void attachSubscriberView(Subscriber subscriber) {
        showLog("attachSubscriberView");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSubscriberViewContainer.addView(mSubscriber.getView(), layoutParams);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
    }

    /**
     * Removes the subscriber view and clears mSubscriber only when the given stream is the
     * subscribed one; mSubscriber must be non-null.
     */
    private void unsubscribeFromStream(Stream stream) {
        showLog("unsubscribeFromStream");
        if (mSubscriber.getStream().equals(stream)) {
            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSubscriber = null;
        }
    }

    /**
     * Offline: only a message is shown, and no wake lock, publishing or guard timer is started.
     */
    @Override
    public void onConnected(Session session) {
        showLog("onConnected");

        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Network not Available.");
        else {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Keeps the screen on, dimmed, until onDestroy releases the lock.
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            wl.acquire();

            // Order here: report the start to the server, publish, start the 30-second guard, and
            // then stop the waiting sound.
            professionalConnected();

            setUpPublisher();

            timer();

            stopMediaPlayer();
        }
    }

    /**
     * endCall itself disconnects the session, which lands here again; callEnded stops that from
     * sending a second end request.
     */
    @Override
    public void onDisconnected(Session session) {
        showLog("onDisconnected");

        if (!callEnded)
            endCall();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        showLog("onStreamReceived");

        // A stream has arrived, so the waiting heading and spinner go and taps on the parent start
        // toggling the controls.
        tvheading.setVisibility(View.GONE);

        pbWait.setVisibility(View.GONE);

        processCallAction = true;

        // Re-places the preview at the bottom-right on every received stream; mPublisher must
        // already exist.
        attachPublisherView(mPublisher);

        // Only the first received stream sets the caller name and start time and gets subscribed.
        // Later streams only re-place the preview.
        if (mSubscriber == null) {

            tvCallFrom.setText(stream.getName());

            callTime = System.currentTimeMillis();

            updateTime();

            subscribeToStream(stream);
        }
    }

    /**
     * Starts a background thread that wakes every second and posts the elapsed-time text to the UI
     * thread, since views may only be changed there. It runs until interrupted: an interrupt
     * during sleep throws and ends run().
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
                                // Example: 3725000 ms elapsed is 3725 s, which shows as 01:02:05.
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
     * Splits seconds into hours, minutes and seconds with no day wrap, so 90000 becomes 25:00:00;
     * %02d pads to at least two digits, so hours over 99 show three digits.
     */
    private String convertToTime(int sec) {

        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;
        int seconds = sec % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Any dropped stream ends the whole call.
     */
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        endCall();
        showLog("onStreamDropped");
        if (mSubscriber != null) {

        }
    }

    /**
     * Session error: when offline the activity finishes without endCall, so no end request is sent
     * and ChargeActivity is not opened; otherwise the call ends normally.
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

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        // Marks remote video as flowing and then adds the subscriber view to its container.
        streamReceiving = true;
        showLog("onVideoDataReceived");

        attachSubscriberView(mSubscriber);

    }

    /**
     * Remote video stopped: dragging is turned off and the touch listener removed, the bar is
     * hidden, any shift is undone in 1 ms, and after one second the local preview fills the
     * screen, unless we are offline.
     */
    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {

        streamReceiving = false;
        processTouch = false;
        // The on-call image shows only when our own video is off too.
        if (!cbVideoOnOff.isChecked())
            ivOnCall.setVisibility(View.VISIBLE);
        mPublisherViewContainer.setOnTouchListener(null);
        llCallControll.setVisibility(View.GONE);
        if (maxMarginAllowFromTop - currentMarginFormTop <= controlHeight)
            mPublisherViewContainer.animate().translationY(maxMarginAllowFromTop - currentMarginFormTop).setDuration(1);
        showLog("onVideoDisabled");
        if (!NetworkConnection.getInstance(activity).isOnline(activity))
            Common.showMessage(activity, "Please check you internet connection.");
        else {
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    Display disPlay = getWindowManager().getDefaultDisplay();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
                    layoutParams.height = disPlay.getHeight();
                    layoutParams.width = disPlay.getWidth();
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = 0;
                    layoutParams.leftMargin = 0;

                    mPublisherViewContainer.setLayoutParams(layoutParams);
                }
            }.start();
        }
    }


    /**
     * Remote video is back: dragging is restored. With our own video on, the preview returns to
     * the small box at its last spot; with it off, the preview stays 1x1.
     */
    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        processTouch = true;
        streamReceiving = true;
        ivOnCall.setVisibility(View.GONE);
        mPublisherViewContainer.setOnTouchListener(myTouch);
        showLog("onVideoEnabled");

        if (cbVideoOnOff.isChecked()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
            layoutParams.height = controlHeight;
            layoutParams.width = controlWidth;
            layoutParams.topMargin = currentMarginFormTop;
            layoutParams.leftMargin = currentLeft;
            mPublisherViewContainer.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublisherViewContainer.getLayoutParams();
            layoutParams.height = 1;
            layoutParams.width = 1;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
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
     * Subscribes to the given stream only when nothing is subscribed yet, which also sets
     * canCharge.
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
     * Runs its body once: it disconnects the session and posts the session id and end time. The
     * activity finishes only in the response callback, either into ChargeActivity with the
     * returned duration when canCharge is set, or with an error message.
     */
    private void endCall() {

        if (!callEnded) {

            callEnded = true;

            if (mSession != null)
                mSession.disconnect();

            JSONObject jsonObject = new JSONObject();
            try {
                Date date = new Date();
                date.setTime(System.currentTimeMillis());
                // A 12-hour clock with an AM/PM marker in that time zone, so 14:05 there gives
                // 02:05 PM after the date.
                DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
                TimeZone tz = TimeZone.getTimeZone("EST");
                outputFormat.setTimeZone(tz);
                String current_date = outputFormat.format(date);

                jsonObject.put("otSessionId", otSessionId);
                jsonObject.put("callEndTime", current_date);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // No progress dialog is passed for this request.
            new VideoHttpClient(activity).executeHttp("https://www.app.example/mobileapp/apis/video/EndCall", jsonObject.toString(), null, new VideoHttpClient.OnResponse() {
                @Override
                public void onResponse(String result) {
                    try {

                        if (canCharge) {
                            JSONObject jObj = new JSONObject(result);
                            Intent intent = new Intent(activity, ChargeActivity.class);
                            intent.putExtra("otSessionId", otSessionId);
                            // optString gives an empty string when the response lacks
                            // CallDuration.
                            intent.putExtra("CallDuration", jObj.optString("CallDuration"));
                            activity.startActivity(intent);
                            finish();

                            // Cleared after finish(); otSessionId was copied earlier, so the
                            // request above did not depend on it.
                            config.clear();
                        } else {
                            finish();
                            config.clear();
                            Message.show(activity, "Sorry unable to connect call at this time");
                        }
                    } catch (Exception e) {
                        // A response that is not valid JSON lands here, and the activity still
                        // finishes.
                        e.printStackTrace();
                        finish();
                    }
                }
            }, VideoHttpClient.Method.POST);

        }

    }

    /**
     * Posts the start time, in the same format and zone as endCall, with the session id, showing
     * progressDialog meanwhile. The response body is ignored and only connectivity is rechecked.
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

        new VideoHttpClient(activity).executeHttp("https://www.app.example/mobileapp/apis/video/ProfessionalConnected", jsonObject.toString(), progressDialog, new VideoHttpClient.OnResponse() {
            @Override
            public void onResponse(String result) {
                if (!NetworkConnection.getInstance(activity).isOnline(activity))
                    Message.show(activity, "Network not Available.");
            }
        }, VideoHttpClient.Method.POST);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the player and then releases it, so no sound plays after the activity is gone.
        stopMediaPlayer();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        // Interrupting ends the clock thread's sleep loop.
        if (clockThread != null)
            clockThread.interrupt();

        try {
            // If onConnected never took the lock, wl is null and the catch absorbs the failure.
            wl.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        startCallActivity = null;
        // Matches the registration in onCreate.
        unregisterReceiver(receiver);

        ((BritevioPRO) getApplication()).setOnGoingCall(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted in onStop, by the same id.
        mNotificationManager.cancel(1403);
    }

    /**
     * While the activity is not visible, an ongoing notification is posted whose tap reopens it,
     * the app is marked as having an ongoing call, and video publishing is paused; a missing
     * publisher is caught.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Intent intent = new Intent(this, StartCallActivity.class);
        // SINGLE_TOP reuses this activity when it is on top instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code equals the notification id; FLAG_ONE_SHOT lets the pending intent be used
        // only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, 1403, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("VideoCall")
                        .setContentText("Ongoing Call")
                        .setOngoing(true)
                        .setSound(null)
                         .setContentIntent(pIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        ((BritevioPRO) getApplication()).setOnGoingCall(true);
        mNotificationManager.notify(1403, mBuilder.build());

        try {
            mPublisher.setPublishVideo(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes video if the checkbox is on, re-places the preview at the bottom-right, and clears
     * the ongoing-call flag and notification. On the first resume the publisher does not exist
     * yet, so that part is skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mPublisher != null) {
                if (cbVideoOnOff.isChecked())
                    mPublisher.setPublishVideo(true);
                attachPublisherView(mPublisher);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((BritevioPRO) getApplication()).setOnGoingCall(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1403);
    }


    /**
     * Releases any previous player before creating a new looping one, so only one waiting sound
     * plays.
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

    void stopMediaPlayer() {
        // Stops only a playing player; the instance is kept so onDestroy can release it.
        if (mp != null && mp.isPlaying())
            mp.stop();
    }

    /**
     * If the sound is playing, it only stops; if not, the player is replaced by a one-shot message
     * sound.
     */
    void stopOrAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            else {
                mp.reset();
                mp.release();
                mp = MediaPlayer.create(this, R.raw.message);
                mp.start();
            }
        }
    }

    /**
     * Always ends with the message sound playing, stopping the current sound first.
     */
    void stopAndAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.reset();
            mp.release();
            mp = MediaPlayer.create(this, R.raw.message);
            mp.start();
        }
    }

    void showLog(String message) {
        // Logs at error level under a fixed tag.
        Log.e("John Sample", message);
    }


    /**
     * Counts 30000 ms with a 1000 ms interval and is not cancelled anywhere; after the call ends,
     * endCall's callEnded guard makes its finish a no-op.
     */
    public void timer() {
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // This timer is started on connecting. 30000 ms after that, it ends the call if
                // no subscription has set canCharge. Ticks are ignored.
                if (!canCharge) {
                    Message.show(activity, "Sorry unable to connect call at this time");
                    endCall();
                }
            }
        }.start();
    }


    /**
     * An inner class so it can call finish on this activity. On each connectivity broadcast it
     * finishes the activity if no network is connected, without calling endCall.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                Log.v("status", "Receieved notification about network status");
                ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mgr != null) {
                    boolean isConnected = false;
                    final NetworkInfo[] info = mgr.getAllNetworkInfo();
                    if (info != null) {
                        // Any single connected network counts; the loop keeps scanning and logs
                        // each match.
                        for (int i = 0; i < info.length; i++) {
                            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                                isConnected = true;
                                Log.v("status", "Now you are connected to Internet? " + isConnected);
                            }
                        }
                        // A null network list leaves the activity running.
                        if (!isConnected) {
                            Common.showMessage(StartCallActivity.this, "Please check you internet connection.");
                            finish();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
