/*
 * Shows a popup of one or more image banners over a dimmed, transparent window, configured by a
 * JSON string in the "options" intent extra. onCreate fixes the order. parseOptions fills the
 * option fields and the images list, createLayout builds views from those fields, and
 * setupViewPager attaches the adapter to the ViewPager that createLayout made. The auto-slide and
 * auto-dismiss timers are started last, on main-thread handlers that onDestroy clears. The images
 * list is shared by the adapter, the page dots and the auto-slide step.
 */
package com.syrorex.webapp.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.syrorex.utils.SwingUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerPopupActivity extends AppCompatActivity {

    /**
     * Image URLs in page order; the adapter's page count, the number of dots and the auto-slide
     * wrap-around all come from this list's size.
     */
    public List<String> images = new ArrayList<>();
    /**
     * Defaults kept when the extra or a key is absent; height is in dp, while slideInterval and
     * autoDismiss are milliseconds passed to postDelayed.
     */
    public String position = "bottom";
    public int height = 200;
    public String backgroundColor = "#FFFFFF";
    public boolean showCloseButton = true;
    public boolean showIndicator = true;
    public boolean autoSlide = false;
    public int slideInterval = 3000;
    public int autoDismiss = 0;

    public ViewPager viewPager;
    public LinearLayout pageIndicatorLayout;
    public FrameLayout bannerContainer;
    public ImageButton closeButton;
    public Handler autoSlideHandler;
    public Runnable autoSlideRunnable;
    public Handler autoDismissHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent, dimmed window without a title
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.5f);

        // Draw behind a transparent status bar
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the root extend under the status bar, so the
        // 50dp top margin of the "top" position is counted from the screen's top edge.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Parse options from intent
        parseOptions();

        // Validate images
        if (images.isEmpty()) {
            Log.e("BannerPopupActivity", "No images provided for banner popup");
            finish();
            return;
        }

        // Create UI
        createLayout();

        // Setup ViewPager
        setupViewPager();

        // Setup auto-slide if enabled
        setupAutoSlide();

        // Setup auto-dismiss if set
        setupAutoDismiss();
    }

    /**
     * Every key is optional and falls back to its field default. Without the extra nothing changes
     * and images stays empty, which makes onCreate finish. Malformed JSON fails in the JSONObject
     * constructor, before any field is assigned, so all defaults survive.
     */
    public final void parseOptions() {
        String optionsJson = getIntent().getStringExtra("options");
        if (optionsJson != null) {
            try {
                JSONObject options = new JSONObject(optionsJson);
                position = options.optString("position", "bottom");
                height = options.optInt("height", 200);
                backgroundColor = SwingUtils.colorOrDefault(options.optString("backgroundColor", "#FFFFFF"), "#FFFFFF");
                showCloseButton = options.optBoolean("showCloseButton", true);
                showIndicator = options.optBoolean("showIndicator", true);
                autoSlide = options.optBoolean("autoSlide", false);
                slideInterval = options.optInt("slideInterval", 3000);
                autoDismiss = options.optInt("autoDismiss", 0);

                // Parse images array
                JSONArray imagesArray = options.optJSONArray("images");
                if (imagesArray != null) {
                    // If getString throws part-way, the URLs already appended stay in the list and
                    // the catch skips the rest.
                    for (int i = 0; i < imagesArray.length(); i++) {
                        images.add(imagesArray.getString(i));
                    }
                }

                // Fall back to a single image URL
                String imageUrl = options.optString("imageUrl", null);
                if (imageUrl != null && !imageUrl.isEmpty() && images.isEmpty()) {
                    images.add(imageUrl);
                }

            } catch (JSONException e) {
                Log.e("BannerPopupActivity", "Failed to parse options", e);
            }
        }
    }

    /**
     * Builds a full-screen transparent root holding a rounded banner card, with the ViewPager
     * filling the card and an optional close button and dot row. FrameLayout draws later children
     * on top, so both are added after the pager to stay visible over the images.
     */
    public final void createLayout() {
        // Root layout - full screen, tapping outside the banner closes it
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        // Only taps outside the card reach this listener, because the card's own empty listener
        // consumes taps inside it.
        rootLayout.setOnClickListener(v -> finish());

        // Banner container
        bannerContainer = new FrameLayout(this);
        // For example, 200dp on a density-2.0 screen gives a 400 px tall card that spans the full
        // width minus any side margins.
        int heightPx = dpToPx(height);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPx);

        // Set position
        switch (position) {
            case "top":
                bannerParams.gravity = Gravity.TOP;
                bannerParams.topMargin = dpToPx(50);
                break;
            case "center":
                bannerParams.gravity = Gravity.CENTER;
                bannerParams.leftMargin = dpToPx(20);
                bannerParams.rightMargin = dpToPx(20);
                break;
            case "bottom":
            default:
                bannerParams.gravity = Gravity.BOTTOM;
                bannerParams.bottomMargin = dpToPx(30);
                break;
        }

        bannerContainer.setLayoutParams(bannerParams);
        bannerContainer.setOnClickListener(v -> {}); // Prevent dismiss when clicking banner

        // Apply background with rounded corners
        GradientDrawable bannerBg = new GradientDrawable();
        bannerBg.setShape(GradientDrawable.RECTANGLE);
        bannerBg.setCornerRadius(dpToPx(16));
        // parseOptions kept backgroundColor only if parseColor can read it.
        bannerBg.setColor(Color.parseColor(backgroundColor));
        bannerContainer.setBackground(bannerBg);
        bannerContainer.setElevation(dpToPx(8));
        // Clipping to the outline makes the pager's images follow the background's 16dp rounded
        // corners instead of drawing square corners over them.
        bannerContainer.setClipToOutline(true);

        // ViewPager for images
        viewPager = new ViewPager(this);
        FrameLayout.LayoutParams vpParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(vpParams);
        bannerContainer.addView(viewPager);

        // Close button
        if (showCloseButton) {
            closeButton = new ImageButton(this);
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setColorFilter(Color.WHITE);
            closeButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setShape(GradientDrawable.OVAL);
            closeBg.setColor(Color.parseColor("#66000000"));
            closeButton.setBackground(closeBg);

            closeButton.setOnClickListener(v -> finish());

            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    dpToPx(32), dpToPx(32));
            closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
            closeParams.setMargins(0, dpToPx(8), dpToPx(8), 0);
            closeButton.setLayoutParams(closeParams);
            bannerContainer.addView(closeButton);
        }

        // Page indicator
        if (showIndicator && images.size() > 1) {
            pageIndicatorLayout = new LinearLayout(this);
            pageIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            pageIndicatorLayout.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            indicatorParams.gravity = Gravity.BOTTOM;
            indicatorParams.bottomMargin = dpToPx(12);
            pageIndicatorLayout.setLayoutParams(indicatorParams);
            bannerContainer.addView(pageIndicatorLayout);
        }

        rootLayout.addView(bannerContainer);
        setContentView(rootLayout);
    }

    /**
     * Needs createLayout to have run, since it uses viewPager. Dots are drawn first for page 0,
     * the pager's starting page, and then redrawn on every page selection, whether from a swipe or
     * the auto-slide.
     */
    public final void setupViewPager() {
        BannerAdapter adapter = new BannerAdapter();
        viewPager.setAdapter(adapter);

        // Add page indicators
        if (pageIndicatorLayout != null) {
            updatePageIndicators(0);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                updatePageIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Rebuilds the whole row on each call: one dot per image, the current one 8dp solid white and
     * the others 6dp half-transparent white, each with 4dp side margins. With 3 images and
     * currentPosition 1 the row reads small, large, small.
     */
    public final void updatePageIndicators(int currentPosition) {
        if (pageIndicatorLayout == null) return;

        pageIndicatorLayout.removeAllViews();

        for (int i = 0; i < images.size(); i++) {
            View dot = new View(this);
            int size = dpToPx(i == currentPosition ? 8 : 6);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            dot.setLayoutParams(params);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == currentPosition ? Color.WHITE : Color.parseColor("#80FFFFFF"));
            dot.setBackground(shape);

            pageIndicatorLayout.addView(dot);
        }
    }

    public final void setupAutoSlide() {
        if (!autoSlide || images.size() <= 1) return;

        autoSlideHandler = new Handler(Looper.getMainLooper());
        autoSlideRunnable = new Runnable() {
            @Override
            public void run() {
                // Advances one page and wraps with modulo, so with 3 images index 2 goes to 0. The
                // runnable then reposts itself, so it keeps cycling until onDestroy removes it.
                int nextItem = (viewPager.getCurrentItem() + 1) % images.size();
                viewPager.setCurrentItem(nextItem, true);
                autoSlideHandler.postDelayed(this, slideInterval);
            }
        };

        autoSlideHandler.postDelayed(autoSlideRunnable, slideInterval);
    }

    public final void setupAutoDismiss() {
        // autoDismiss is in milliseconds, and 0 or a negative value turns it off. onDestroy removes
        // the posted finish.
        if (autoDismiss > 0) {
            autoDismissHandler = new Handler(Looper.getMainLooper());
            autoDismissHandler.postDelayed(this::finish, autoDismiss);
        }
    }

    /**
     * Multiplies by the display density and truncates toward zero, so 6dp at density 2.75 gives 16
     * px rather than 16.5.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending callbacks keeps the auto-slide from moving the ViewPager and the
        // auto-dismiss from calling finish after the activity is destroyed.
        if (autoSlideHandler != null && autoSlideRunnable != null) {
            autoSlideHandler.removeCallbacks(autoSlideRunnable);
        }
        if (autoDismissHandler != null) {
            autoDismissHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Provides one page per image URL. Each page is a new ImageView that Glide loads into, with
     * CENTER_CROP filling the card. instantiateItem returns the view itself as the page key, so
     * isViewFromObject compares by identity and destroyItem casts the key back to a View to remove
     * it.
     */
    public class BannerAdapter extends PagerAdapter {
        private BannerAdapter() {}

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(BannerPopupActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(BannerPopupActivity.this)
                    .load(images.get(position))
                    .into(imageView);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
