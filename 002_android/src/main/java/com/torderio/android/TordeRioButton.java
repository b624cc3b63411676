/*
 * Shows a draggable floating button in its own window above the host activity, with a menu of
 * sub-buttons and a trash target for dismissing it. Callers add sub-buttons and then call commit()
 * to build the menu attached to the button; show(), hide() and removeAllViews() then control the
 * windows. A touch listener moves the button's window with the finger and tells taps from drags.
 * When the button is dropped on the trash, it is either hidden at once or hidden after a
 * confirmation dialog, whose "don't show again" choice is kept in preferences. An accelerometer
 * listener brings a hidden button back when the device is turned face down, a chat broadcast
 * receiver shows it at full opacity when a message arrives, and unregisterSensorListener()
 * releases both.
 */
package com.torderio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.floatingactionbutton.FloatingActionButton;
import com.torderio.android.floatingactionbutton.FloatingActionMenu;
import com.torderio.android.floatingactionbutton.SubActionButton;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.GifImageUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.TrashView;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.core.TordeRioSubButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * Also acts as the menu's open/close listener and as the accelerometer listener, so one object
 * owns the button, its menu and both registrations.
 */
public final class TordeRioButton extends FrameLayout implements
        FloatingActionMenu.MenuStateChangeListener,
        SensorEventListener{
    
    /**
     * Largest change in the button's area, in square pixels, that still counts a touch as a click
     * rather than a drag.
     */
    private static final int SENSITIVITY = 1000;
    
    private Activity activity;
    private WindowManager windowManager;
    private FloatingActionButton floatingButton;
    private ImageView imgTordeRio;
    private FloatingActionMenu floatingMenu;
    private FloatingActionMenu.Builder floatingMenuBuilder;
    private SubActionButton.Builder subButtonBuilder;
    /**
     * The same LayoutParams instance is passed when both windows are added; its x and y hold the
     * button window's position and are rewritten while dragging.
     */
    private WindowManager.LayoutParams lpWindowManager;
    private TrashView trashView;
    /**
     * Set on every move event according to whether the button is over the trash, and read through
     * isDestroyView() on release.
     */
    private boolean willViewRemove = false;
    
    private DisplayMetrics displayMetrics;
    
    private ChatheadListener onChatHeadListener;
    
    // Sensors
    private SensorManager sensorManager;

    // Vibrator
    private Vibrator vibrator;

    // Whether the sensor listener and the chat receiver are registered
    private boolean isReceiversRegistered = false;

    private TordeRioPreferences pref;

    // DaoManager
    private DaoManager daoManager;
    private String language;

    /**
     * Picks where the instruction GIF is read from: 1 means the app's assets and 0 means a class
     * resource. It is 1 here and the shown code never changes it.
     */
    private int framework = 1;
    
    /**
     * Opacity read from the image at construction; the button shows it while active and one third
     * of it while idle.
     */
    private float alpha;

    /**
     * When false, move events are consumed but the window stays where it is.
     */
    private boolean draggable = true;

    private MainBroadcastReceiver msgReceiver;
    
    /**
     * Adds two windows and registers a sensor listener and a broadcast receiver as soon as it is
     * constructed, so the owner must later call removeAllViews() and unregisterSensorListener() to
     * release them.
     */
    public TordeRioButton(Activity activity) {
        super(activity);
        this.activity = activity;

        // Init DaoManager for loading resources from SDK
        daoManager = DaoManager.getInstance(activity);

        // Preferences hold the "remember" flag that lets a drop on the trash skip the dialog, and
        // the language used for the dialog's strings.
        pref = TordeRioPreferences.getInstance().init(activity);
        language = pref.getCurrentLanguage();
        
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Attached-dialog windows belong to the activity's window, and FLAG_NOT_FOCUSABLE leaves
        // key input with the activity; TRANSLUCENT lets the reduced alpha show through.
        lpWindowManager = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        
        // Sensor manager
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        // Register the sensors
        if (!isReceiversRegistered) {
            // Activate listener of the accelerometer
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

            // Activate listener of chat message event
            registerChatReceiver();

            // This flag lets unregisterSensorListener() release both registrations once, and makes
            // later calls do nothing.
            isReceiversRegistered = true;
        }
        
        // decode images
        imgTordeRio = new ImageView(activity);
        // The image must be clickable so that taps reach the floating button's click handling.
        imgTordeRio.setClickable(true);
        imgTordeRio.setFocusable(true);
        imgTordeRio.setFocusableInTouchMode(true);
        imgTordeRio.setScaleType(ImageView.ScaleType.FIT_XY);
        imgTordeRio.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ResourceUtil.setImageBitmap(imgTordeRio, daoManager, "com_torderio_sdk_button.png");

        alpha = ViewHelper.getAlpha(imgTordeRio);
        // The button starts in its idle look at one third of its opacity; touches and an open menu
        // restore full opacity.
        ViewHelper.setAlpha(imgTordeRio, alpha / 3);
        
        floatingButton = new FloatingActionButton.Builder(activity).setContentView(imgTordeRio).build();
        
        floatingMenuBuilder = new FloatingActionMenu.Builder(activity);
        subButtonBuilder = new SubActionButton.Builder(activity);
        
        trashView = new TrashView(activity);
        
        // Gravity is set before each addView: the trash is placed at the top centre, and the
        // button is placed from the top-left corner with a (24, 96) pixel offset.
        lpWindowManager.gravity = Gravity.CENTER | Gravity.TOP;
        windowManager.addView(trashView, lpWindowManager);
        lpWindowManager.gravity = Gravity.LEFT | Gravity.TOP;
        lpWindowManager.x = 24;
        lpWindowManager.y = 96;
        windowManager.addView(floatingButton, lpWindowManager);
        
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        setButtonOnTouchListener();
        // The trash stays hidden until a drag starts, because ACTION_MOVE shows it and ACTION_UP
        // hides it again.
        removeTrash();
    }

    /**
     * Creates the chat receiver and registers it on the activity; unregisterSensorListener()
     * unregisters it.
     */
    private void registerChatReceiver() {
        msgReceiver = new MainBroadcastReceiver() {
            @Override
            public void gotBroadcast(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // Only an arrived message is handled: it shows the button at full alpha. Every other
                // type is ignored.
                int msgType = bundle.getInt("msgtype");

                switch (msgType) {
                    // A new message brings the button back even after the user hid it, and shows
                    // it at full opacity as an alert.
                    case ChatService.MQTT_PUBLISH_ARRIVED:
                        // show sdk button
                            floatingButton.setVisibility(View.VISIBLE);
                            ViewHelper.setAlpha(imgTordeRio, alpha);
                        break;

                    default:
                        break;
                }
            }
        };
        activity.registerReceiver(msgReceiver, new IntentFilter(ChatService.MESSAGE_RECEIVER_ACTION));
    }

    public void setOnChatheadClickListener(ChatheadListener listener) {
        this.onChatHeadListener = listener;
    }
    
    /**
     * Sub-buttons are gathered in the menu builder, so they must all be added before commit();
     * later additions do not reach a menu that is already built.
     */
    public void addSubButton(TordeRioSubButton view) {
        SubActionButton sub = subButtonBuilder.setContentView(view).build();
        floatingMenuBuilder.addSubActionView(sub);
    }
    
    /**
     * Builds the menu from the collected sub-buttons and attaches it to the floating button.
     * hide(), removeAllViews() and the drag handler all use floatingMenu, so this must run before
     * any of them.
     */
    public void commit() {
        floatingMenu = floatingMenuBuilder
                        .attachTo(floatingButton)
                        .setStateChangeListener(this)
                        .build();
    }
    
    public void show() {
        floatingButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Closes an open menu with animation before hiding, so sub-buttons are not left showing
     * without their button. The trash is hidden as well.
     */
    public void hide() {
        if (floatingMenu.isOpen()) {
            floatingMenu.close(true);
        }
        floatingButton.setVisibility(View.GONE);
        trashView.setVisibility(View.GONE);
    }

    /**
     * Overrides ViewGroup.removeAllViews with a different meaning: it detaches the button and
     * trash windows from the window manager rather than this layout's children.
     * WindowManager.removeView throws IllegalArgumentException for a view that is not attached,
     * and that exception is swallowed so repeated calls do not throw.
     */
    public void removeAllViews(){
        if (floatingMenu.isOpen()) {
            floatingMenu.close(true);
        }
        try{
            if (floatingButton != null)
                windowManager.removeView(floatingButton);
            if (trashView != null)
                windowManager.removeView(trashView);
        } catch (IllegalArgumentException ex) {

        }
            
    }
    
    @Override
    public void onMenuOpened(FloatingActionMenu menu) {
        // An open menu keeps the button at full opacity until onMenuClosed dims it again; the
        // screen position is only logged.
        ViewHelper.setAlpha(imgTordeRio, alpha);
        
        int[] location = new int[2];
        imgTordeRio.getLocationOnScreen(location);
        
        TordeRioLog.d("TordeRioSDK: x = " + location[0] + " - y = " + location[1]);
    }
    
    @Override
    public void onMenuClosed(FloatingActionMenu menu) {
        ViewHelper.setAlpha(imgTordeRio, alpha / 3);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * Moves the button's window. Because the gravity is LEFT|TOP, the values are pixel offsets
     * from the top-left corner.
     */
    public void setPosition(int posX, int posY) {
        lpWindowManager.x = posX;
        lpWindowManager.y = posY;
        windowManager.updateViewLayout(floatingButton, lpWindowManager);
    }

    public void addTrash() {
        trashView.setVisibility(View.VISIBLE);
    }

    public void removeTrash() {
        trashView.setVisibility(View.GONE);
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private void setButtonOnTouchListener() {
        // The listener's fields keep the window position and raw touch point from ACTION_DOWN, so
        // every move is measured from where the press began.
        floatingButton.setOnTouchListener(new OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = lpWindowManager.x;
                        initialY = lpWindowManager.y;
                        
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        
                        ViewHelper.setAlpha(imgTordeRio, alpha);
                        TordeRioButton.this.invalidate();
                        
                        if (onChatHeadListener != null) {
                            onChatHeadListener.onTouch(floatingButton);
                        }
                        
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // following MOVE and UP events of the gesture.
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                        // The trash is hidden on every release, for clicks and drags alike.
                        removeTrash();
                        
                        ViewHelper.setAlpha(imgTordeRio, alpha / 3);
                        TordeRioButton.this.invalidate();

                        int widthSize = floatingButton.getWidth();
                        int heightSize = floatingButton.getHeight();
                        
                        // A tap is told from a drag by how much the button's area would change if
                        // the finger's distance on each axis were added to its size. For example, a
                        // 100x100 button moved 3 px right and 2 px down gives 103*102 = 10506. That
                        // differs from 10000 by 506, which is within SENSITIVITY, so it counts as a
                        // click.
                        int widthSizeUp = widthSize + Math.abs((int) (event.getRawX() - initialTouchX));
                        int heightSizeUp = heightSize + Math.abs((int) (event.getRawY() - initialTouchY));
                        
                        int initialMultiplication = widthSize * heightSize;
                        int upMultiplication = widthSizeUp * heightSizeUp;
                        
                        int accuracy = Math.abs(upMultiplication - initialMultiplication);
                        
                        // Another example: a 100x100 button moved 10 px gives 110*100 = 11000,
                        // exactly SENSITIVITY away, so it is still a click; 11 px gives 1100 and
                        // counts as a drag.
                        boolean isClick = (accuracy <= SENSITIVITY);
                        
                        if (isClick) {
                            v.performClick();
                        } else {
                            if (onChatHeadListener != null) {
                                onChatHeadListener.onStopDrag(floatingButton);
                            }
                            // The drop decision uses the flag left by the last ACTION_MOVE rather
                            // than testing the release point again.
                            if (isDestroyView()) {
                                // If the user already chose "don't show again", the button is
                                // hidden without asking.
                                if (pref.isRemember()) {
                                    floatingButton.setVisibility(View.GONE);
                                    trashView.setVisibility(View.GONE);
                                } else {
                                    showConfirmDialog();
                                }
                                
                                return true;
                            } else {
                                return true;
                            }
                        }
                        
                        // After a click the switch falls through to return false; performClick has
                        // already run.
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (!draggable)
                            return true;
                        // Each move shows the trash target and closes any open menu without
                        // animation, so the menu does not stay at the button's old place.
                        addTrash();
                        
                        if (floatingMenu.isOpen()) {
                            floatingMenu.close(false);
                        }

                        // The new position is the start position plus the finger's movement; for
                        // example, a start x of 24 and a finger moved 50 px right give x = 74.
                        lpWindowManager.x = initialX + (int) (event.getRawX() - initialTouchX);
                        lpWindowManager.y = initialY + (int) (event.getRawY() - initialTouchY);
                        
                        TordeRioLog.d("Move: " + lpWindowManager.x + "-" + lpWindowManager.y);
                        
                        windowManager.updateViewLayout (floatingButton, lpWindowManager);
                        
                        // Besides setting the removal flag, the trash icon is switched between its
                        // focused and normal images as feedback.
                        if (isTrashMeets(lpWindowManager.x, lpWindowManager.y)) {
                            willViewRemove = true;
                            ResourceUtil.setImageBitmap(trashView.getImageView(), daoManager, "ic_close_sdk_focused.png");
                        } else {
                            willViewRemove = false;
                            ResourceUtil.setImageBitmap(trashView.getImageView(), daoManager, "ic_close_sdk.png");
                        }
                        
                        return true;
                }
                
                return false;
            }
        });
    }
    
    /**
     * A single DisplayMetrics is reused but refilled on every call, so a size change after
     * rotation is picked up.
     */
    private int getDisplayWidth() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
    
    private int getDisplayHeight() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Builds the confirmation dialog in code: an instruction text, an animated guide, a "don't
     * show again" checkbox, a divider, and cancel/OK buttons. The strings are looked up by key in
     * the current language.
     */
    private void showConfirmDialog() {
        Context context = getContext();
        
        int paddingLefPixel = DeviceUtil.convertDpToPixel(context, 8);
        
        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        LinearLayout contentView = new LinearLayout(context);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        
        // Guide label
        TextView txtGuide = new TextView(context);
        txtGuide.setText(daoManager.getStringByKey("show_button_instruction", language));
        txtGuide.setTextColor(Color.parseColor("#8e8e93"));
        txtGuide.setTextSize(14);
        txtGuide.setGravity(Gravity.CENTER);
        txtGuide.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 36)));
        
        // Guide gif image
        InputStream is = null;
        // The GIF stream is read either from assets or from a class resource, depending on
        // framework. An IOException is only printed.
        try {
            if (framework == 1) {
                is = getContext().getAssets().open("sdk_button_instruction.gif");
            } else if (framework == 0) {
                is = getClass().getResourceAsStream("sdk_button_instruction.gif");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        GifImageUtil.GifImageView gifGuide = new GifImageUtil.GifImageView(context, is);
        gifGuide.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        
        // Checkbox
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(daoManager.getStringByKey("dont_show_again", language));
        checkBox.setTextSize(14);
        checkBox.setTextColor(Color.parseColor("#8e8e93"));
        // Adds 8 dp to the checkbox's left padding so its label stands clear of the box.
        checkBox.setPadding(checkBox.getPaddingLeft() + paddingLefPixel, checkBox.getPaddingTop(),
                checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // Line view 1
        View line1 = new View(context);
        line1.setBackgroundColor(Color.parseColor("#8e8e93"));
        line1.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 1)));
        
        // Setting layout action for dialog
        LinearLayout layoutAction = new LinearLayout(context);
        layoutAction.setOrientation(LinearLayout.HORIZONTAL);
        layoutAction.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 36)));

        // Button cancel
        Button btnCancel = new Button(context);
        btnCancel.setText(daoManager.getStringByKey("cancel", language));
        btnCancel.setTextSize(14);
        btnCancel.setTextColor(Color.parseColor("#8e8e93"));
        // A zero width with weight 1 on both buttons splits the action row into equal halves
        // around the 1 dp divider.
        btnCancel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        ResourceUtil.setViewBackground(btnCancel, ResourceUtil.createButtonColorSelector(context,
                        Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the button stays where it was dropped and stays
                // visible.
                dialog.dismiss();
            }
        });
        
        // Line view 2
        View line2 = new View(context);
        line2.setBackgroundColor(Color.parseColor("#8e8e93"));
        line2.setLayoutParams(new FrameLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 1),
                LayoutParams.MATCH_PARENT));
        
        // Button ok
        Button btnAgree = new Button(context);
        ResourceUtil.setViewBackground(btnAgree, null);
        btnAgree.setText(daoManager.getStringByKey("ok", language));
        btnAgree.setTextSize(14);
        btnAgree.setTextColor(Color.parseColor("#8e8e93"));
        btnAgree.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        ResourceUtil.setViewBackground(btnAgree, ResourceUtil.createButtonColorSelector(context,
                        Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
        btnAgree.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // OK stores "remember" only when the box is ticked, so an unticked OK hides the
                // button this time but the dialog will ask again next time.
                dialog.dismiss();
                
                if (checkBox.isChecked()) {
                    pref.setRemember(true);
                }
                
                floatingButton.setVisibility(View.GONE);
                trashView.setVisibility(View.GONE);
            }
        });
        
        layoutAction.addView(btnCancel);
        layoutAction.addView(line2);
        layoutAction.addView(btnAgree);
        
        contentView.addView(txtGuide);
        contentView.addView(gifGuide);
        contentView.addView(checkBox);
        contentView.addView(line1);
        contentView.addView(layoutAction);
        
        dialog.setContentView(contentView);

        dialog.show();
    }
    
    /**
     * Reports whether the last move left the button over the trash.
     */
    public boolean isDestroyView() {
        return willViewRemove;
    }
    
    private boolean isTrashMeets(int positionX, int positionY) {
        int trashX = trashView.getTrashFrame().getLeft();
        int trashY = trashView.getTrashFrame().getTop();
        // With screen width W, the test reduces to valueX = (W - trashLeft)/2 - (W - x) and valueY
        // = y - trashTop. For example, with W = 1080, trashLeft = 440 and x = 800, this gives 320
        // - 280 = 40, which is a hit on that axis; x = 500 gives -260, which is not.
        int trashPosX = getDisplayWidth() - trashX;
        int trashPosY = getDisplayHeight() - trashY;

        int viewPosX = getDisplayWidth() - positionX;
        int viewPosY = getDisplayHeight() - positionY;

        int valueX = (trashPosX / 2) - viewPosX;
        int valueY = trashPosY - viewPosY;

        // Both offsets must fall strictly between -60 and 180 pixels for the button to count as
        // over the trash.
        if (valueX > -60 && valueX < 180 && valueY > -60 && valueY < 180) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Of these callbacks, this class calls only onTouch (on press) and onStopDrag (on release
     * after a drag).
     */
    public interface ChatheadListener {
        public void onTouch(FloatingActionButton button);
        public void onClick(FloatingActionButton button);
        public void onDragging(FloatingActionButton button);
        public void onTrashMeets(FloatingActionButton button);
        public void onTrashNotMeets(FloatingActionButton button);
        public void onStopDrag(FloatingActionButton button);
        public void onDestoryView(FloatingActionButton button);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] gravity = new float[3];
        // The sensor's values are cloned so that normalising them does not write into the event's
        // own array.
        gravity = event.values.clone();

        // Tilt detection
        double norm_Of_g = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);

        // Normalize the accelerometer vector
        gravity[0] = (float) (gravity[0] / norm_Of_g);
        gravity[1] = (float) (gravity[1] / norm_Of_g);
        gravity[2] = (float) (gravity[2] / norm_Of_g);

        // For example, a phone lying face up reads z ≈ +1, giving 0°, while one lying face down
        // reads z ≈ -1, giving 180°. Anything past 155° brings the button back with a 50 ms
        // vibration.
        int inclination = (int) Math.round(Math.toDegrees(Math.acos(gravity[2])));
        // The isShown() check means the vibration happens only when the button is actually hidden,
        // not on every sensor event while it stays turned over.
        if (inclination > 155 && vibrator != null && !floatingButton.isShown()) {
            vibrator.vibrate(50);
            floatingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases both the accelerometer listener and the chat receiver; the flag makes a second call
     * do nothing.
     */
    public void unregisterSensorListener() {
        if (isReceiversRegistered) {
            sensorManager.unregisterListener(this);
            activity.unregisterReceiver(msgReceiver);
            isReceiversRegistered = false;
        }
    }
}
