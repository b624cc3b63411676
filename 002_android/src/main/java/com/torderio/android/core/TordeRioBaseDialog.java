/*
 * Base class for dialogs that show a circular header image overlapping the top of a body view
 * supplied by a subclass. onCreate gathers the shared web service, preferences, DAO manager and
 * language. onCreateView then stacks the body, with a nine-patch background read from the DAO,
 * under the header. onStart and onConfigurationChanged size the window to a share of the screen
 * that depends on orientation.
 */
package com.torderio.android.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import android.support.v4.app.DialogFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;

public abstract class TordeRioBaseDialog extends DialogFragment {
    protected Context context;
    protected TordeRioWS ws;
    protected TordeRioPreferences pref;
    protected DaoManager daoManager;
    protected CircularNetworkImageView imgHeader;
    protected String language;

    /**
     * Called from onCreateView to get the dialog body. It must return a view, because its layout
     * params and background are set straight away.
     */
    protected abstract View setContentView();

    /**
     * Resizes the window whenever orientation changes, using the same rules as onStart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        int screenWidth = DeviceUtil.getScreenWidth(context);
        int screenHeight = DeviceUtil.getScreenHeight(context);
        int layoutPadding = DeviceUtil.convertDpToPixel(context, 8);

        Window window = getDialog().getWindow();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: full width minus 8dp on each side, two thirds of the height. With a
            // 1080x1920 screen and 8dp = 24px this gives 1032x1280; landscape is the transpose
            // rule.
            window.setLayout(screenWidth - 2 * layoutPadding, 2 * screenHeight / 3);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.setLayout(2 * screenWidth / 3, screenHeight - 2 * layoutPadding);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        TordeRioLog.d("TordeRioBaseDialog onStart");
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();

                layoutParams.dimAmount = 0.2f;
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // Assignment replaces every existing flag with these two; touches outside the
                // dialog reach the windows behind it, which are dimmed by dimAmount.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                // These wrap sizes are overridden by the setLayout call below.
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Transparent, so only the body's nine-patch and the header circle are visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                int screenWidth = DeviceUtil.getScreenWidth(context);
                int screenHeight = DeviceUtil.getScreenHeight(context);
                int layoutPadding = DeviceUtil.convertDpToPixel(context, 8);

                // Orientation is read from Util here because onStart receives no Configuration.
                int orientation = Util.getScreenOrientation(context);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout(screenWidth - 2 * layoutPadding, 2 * screenHeight / 3);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(2 * screenWidth / 3, screenHeight - 2 * layoutPadding);
                }

            }
        }
    }

    /**
     * Fills the shared fields; onCreateView and onActivityCreated depend on them, and the fragment
     * lifecycle runs this first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        ws = TordeRioWS.getInstance().initialize(context);
        // Each new dialog calls cancelAll on the shared web-service instance.
        ws.cancelAll();
        pref = TordeRioPreferences.getInstance().init(context);
        daoManager = DaoManager.getInstance(context);

        language = pref.getCurrentLanguage();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before any content is attached to the window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        int circularDiameter = DeviceUtil.convertDpToPixel(context, 64);

        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imgHeader = new CircularNetworkImageView(context);
        ResourceUtil.setViewBackground(imgHeader, createCircularBackground());
        RelativeLayout.LayoutParams lpImgHeader = new RelativeLayout.LayoutParams(circularDiameter, circularDiameter);
        lpImgHeader.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imgHeader.setLayoutParams(lpImgHeader);

        View view = setContentView();
        RelativeLayout.LayoutParams lpContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The top margin is one third of the header diameter, so the circle overlaps the body's
        // top edge. At 64dp = 128px the margin is 42px, after integer division.
        lpContainer.setMargins(0, circularDiameter / 3, 0, 0);
        view.setLayoutParams(lpContainer);

        Bitmap bm;
        bm = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_window_background.9.png"));
        // The chunk read from the bitmap supplies the stretch regions; the empty Rect means no
        // extra padding.
        ResourceUtil.setViewBackground(view, new NinePatchDrawable(getResources(), bm, bm.getNinePatchChunk(), new Rect(), null));

        rootLayout.addView(view);
        // Added after the body so the header is drawn on top of it.
        rootLayout.addView(imgHeader);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives activity recreation instead of being rebuilt.
        setRetainInstance(true);
        // The default and error images come from the same stored avatar entry.
        imgHeader.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png")));
        imgHeader.setErrorImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png")));
    }

    @SuppressWarnings("deprecation")
    private Drawable createCircularBackground() {
        final int PADDING_1 = DeviceUtil.convertDpToPixel(context, 1);
        final int PADDING_2 = DeviceUtil.convertDpToPixel(context, 3);

        ShapeDrawable lightGrayCircle = new ShapeDrawable(new OvalShape());
        lightGrayCircle.getPaint().setColor(Color.parseColor("#e8eaf1"));
        lightGrayCircle.setPadding(PADDING_1, PADDING_1, PADDING_1, PADDING_1);

        ShapeDrawable whiteCircle2 = new ShapeDrawable(new OvalShape());
        whiteCircle2.getPaint().setColor(Color.WHITE);
        whiteCircle2.setPadding(PADDING_2, PADDING_2, PADDING_2, PADDING_2);

        ShapeDrawable whiteCircle3 = new ShapeDrawable(new OvalShape());
        whiteCircle3.getPaint().setColor(Color.WHITE);

        // LayerDrawable draws each layer inside the padding of the earlier ones. The result is a
        // 1dp light-gray ring, then a white disc, with the last white circle inset by 4dp.
        Drawable[] drawables = {lightGrayCircle, whiteCircle2, whiteCircle3};
        return new LayerDrawable(drawables);
    }
}
