/*
 * Draws a round floating button that opens a vertical column of labelled mini buttons, all built
 * in code from a JSON configuration. The constructor's init creates the main button and a hidden
 * container once. configure then copies settings into the public fields, restyles and places the
 * button through setupUI, and builds one row per item through setupMenuItems. Tapping the main
 * button, or a short touch when dragging is on, runs toggleMenu, whose expand and collapse
 * animations share the isExpanded flag with the rows' click handlers. Icons given as URLs are
 * fetched off the main thread and swapped in once decoded.
 */
package com.syrorex.webapp.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingMenuView extends FrameLayout {

    public ImageView mainButton;
    public LinearLayout menuContainer;
    /**
     * Raw item objects in configuration order; the index passed to the listener is the position in
     * this list.
     */
    public List<JSONObject> items = new ArrayList<>();
    /**
     * Set by expandMenu and cleared by collapseMenu; toggleMenu reads it to choose the next
     * action.
     */
    public boolean isExpanded = false;

    public String position = "bottomRight";
    /**
     * In dp; dpToPx turns it into pixels when the button is laid out.
     */
    public int buttonSize = 56;
    public String buttonColor = "#4CAF50";
    public String buttonIcon = null;
    public boolean draggable = false;

    /**
     * Offset from the finger's raw screen position to the button's position, taken on touch-down
     * so the button keeps its grip point while moving.
     */
    public float dX, dY;
    /**
     * Raw screen position at touch-down, compared on release to tell a tap from a drag.
     */
    public float initialX, initialY;

    /**
     * May be null; a row click then only collapses the menu.
     */
    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String id, String label, int index);
    }

    public FloatingMenuView(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Runs before configure, so the drawable uses the field defaults and the button has no size or
     * gravity until setupUI.
     */
    public final void init() {
        // Create main button
        mainButton = new ImageView(getContext());
        mainButton.setImageResource(android.R.drawable.ic_menu_add);
        mainButton.setColorFilter(Color.WHITE);
        mainButton.setScaleType(ImageView.ScaleType.CENTER);
        // While dragging is enabled the touch listener consumes the events and toggles the menu
        // itself.
        mainButton.setOnClickListener(v -> toggleMenu());

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor(buttonColor));
        mainButton.setBackground(bg);

        // Add shadow effect
        mainButton.setElevation(12f);

        addView(mainButton);

        // Create menu container
        menuContainer = new LinearLayout(getContext());
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setVisibility(GONE);
        menuContainer.setElevation(8f);

        addView(menuContainer);
    }

    /**
     * A missing key falls back to the field's default, so an empty object resets the look, while a
     * missing items array keeps the previous items. A non-object entry in items, or a buttonColor
     * that Color.parseColor rejects, ends in the catch with the already-assigned fields kept and
     * the remaining rebuild steps skipped.
     */
    public void configure(JSONObject config) {
        try {
            position = config.optString("position", "bottomRight");
            buttonSize = config.optInt("buttonSize", 56);
            buttonColor = config.optString("buttonColor", "#4CAF50");
            buttonIcon = config.optString("buttonIcon", null);
            draggable = config.optBoolean("draggable", false);

            JSONArray jsonItems = config.optJSONArray("items");
            if (jsonItems != null) {
                // Cleared only when a new array arrives, so items are replaced rather than
                // appended to.
                items.clear();
                for (int i = 0; i < jsonItems.length(); i++) {
                    items.add(jsonItems.getJSONObject(i));
                }
            }

            setupUI();
            setupMenuItems();

        } catch (Exception e) {
            Log.e("FloatingMenuView", "Failed to configure", e);
        }
    }

    /**
     * For example buttonSize 56 on a density-2 screen gives a 112 px square with 32 px margins on
     * each side.
     */
    public final void setupUI() {
        // Setup main button size
        LayoutParams params = new LayoutParams(
                dpToPx(buttonSize),
                dpToPx(buttonSize)
        );

        int margin = dpToPx(16);
        params.setMargins(margin, margin, margin, margin);

        // Set gravity based on position
        switch (position) {
            case "bottomLeft":
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case "topLeft":
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case "topRight":
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case "bottomRight":
            default:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }

        mainButton.setLayoutParams(params);

        // Update background color
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor(buttonColor));
        mainButton.setBackground(bg);

        // Load custom icon if provided
        if (buttonIcon != null && !buttonIcon.isEmpty()) {
            loadIcon(buttonIcon, mainButton);
        }

        // Setup dragging if enabled
        if (draggable) {
            setupDraggable();
        } else {
            // Clearing the touch listener when dragging is off lets plain taps reach the click
            // listener again.
            mainButton.setOnTouchListener(null);
        }
    }

    public final void setupMenuItems() {
        // Every row is rebuilt from scratch, so repeated calls never leave stale rows.
        menuContainer.removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            try {
                JSONObject item = items.get(i);
                final int index = i;
                // An item without an id gets item_ plus its position, for example item_2.
                final String id = item.optString("id", "item_" + i);
                final String label = item.optString("label", "");
                final String icon = item.optString("icon", null);
                final String iconColor = item.optString("color", "#333333");

                // Create menu item container
                LinearLayout itemContainer = new LinearLayout(getContext());
                itemContainer.setOrientation(LinearLayout.HORIZONTAL);
                itemContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                itemContainer.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

                // Add label if provided
                if (!label.isEmpty()) {
                    TextView labelView = new TextView(getContext());
                    labelView.setText(label);
                    labelView.setTextColor(Color.WHITE);
                    labelView.setTextSize(14);
                    labelView.setBackgroundColor(Color.parseColor("#CC333333"));
                    labelView.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));

                    GradientDrawable labelBg = new GradientDrawable();
                    labelBg.setCornerRadius(dpToPx(16));
                    labelBg.setColor(Color.parseColor("#CC333333"));
                    labelView.setBackground(labelBg);

                    itemContainer.addView(labelView);
                }

                // Create mini FAB
                ImageView miniFab = new ImageView(getContext());
                int fabSize = dpToPx(40);
                LinearLayout.LayoutParams fabParams = new LinearLayout.LayoutParams(fabSize, fabSize);
                fabParams.setMargins(dpToPx(8), 0, 0, 0);
                miniFab.setLayoutParams(fabParams);
                miniFab.setScaleType(ImageView.ScaleType.CENTER);
                // The white tint keeps the built-in default icon readable on the colored circle.
                miniFab.setColorFilter(Color.WHITE);
                miniFab.setElevation(6f);

                GradientDrawable fabBg = new GradientDrawable();
                fabBg.setShape(GradientDrawable.OVAL);
                // A color string that cannot be parsed throws here, before addView, so that row is
                // logged and skipped while later rows are still built.
                fabBg.setColor(Color.parseColor(iconColor));
                miniFab.setBackground(fabBg);

                // Load icon
                if (icon != null && !icon.isEmpty()) {
                    loadIcon(icon, miniFab);
                } else {
                    // Default icon
                    miniFab.setImageResource(android.R.drawable.ic_menu_more);
                }

                itemContainer.addView(miniFab);

                // Set click listener
                itemContainer.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onItemClick(id, label, index);
                    }
                    collapseMenu();
                });

                // Start hidden; animated in on expand
                itemContainer.setAlpha(0f);
                itemContainer.setTranslationY(20f);

                menuContainer.addView(itemContainer);

            } catch (Exception e) {
                Log.e("FloatingMenuView", "Error creating menu item", e);
            }
        }
    }

    public final void toggleMenu() {
        if (isExpanded) {
            collapseMenu();
        } else {
            expandMenu();
        }
    }

    public final void expandMenu() {
        isExpanded = true;

        // Position menu container
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        // Places the column beyond the button: its size, its 16 dp margin and an 8 dp gap, so
        // buttonSize 56 gives 80 dp.
        int buttonMargin = dpToPx(buttonSize + 16 + 8);

        switch (position) {
            case "bottomLeft":
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = buttonMargin;
                params.leftMargin = dpToPx(16);
                break;
            case "topLeft":
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.topMargin = buttonMargin;
                params.leftMargin = dpToPx(16);
                break;
            case "topRight":
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.topMargin = buttonMargin;
                params.rightMargin = dpToPx(16);
                break;
            case "bottomRight":
            default:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.bottomMargin = buttonMargin;
                params.rightMargin = dpToPx(16);
        }

        menuContainer.setLayoutParams(params);
        // Shown before the row animations start; the rows are still transparent at this point.
        menuContainer.setVisibility(VISIBLE);

        // Rotate main button
        mainButton.animate()
                .rotation(45)
                .setDuration(200)
                .setListener(null)
                .start();

        // Animate menu items
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            // Each row is reset, then faded and raised in, 50 ms later than the row above, so with
            // four rows the last starts at 150 ms. Clearing the listener stops a hide-on-end
            // listener left on row 0 by collapseMenu from firing for this animation.
            View child = menuContainer.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationY(20f);
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(i * 50L)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();
        }
    }

    public final void collapseMenu() {
        // The flag flips at once, before the animations finish, so a quick second tap expands
        // again straight away.
        isExpanded = false;

        // Rotate main button back
        mainButton.animate()
                .rotation(0)
                .setDuration(200)
                .setListener(null)
                .start();

        // Animate menu items out
        int childCount = menuContainer.getChildCount();
        // Rows leave bottom-up: the last row starts at once and each row above waits 30 ms more,
        // so row 0 starts last and, with equal 150 ms durations, ends last. Only row 0 carries the
        // listener that hides the container; with three rows it ends at 60 + 150 = 210 ms.
        for (int i = childCount - 1; i >= 0; i--) {
            View child = menuContainer.getChildAt(i);
            final int index = i;
            child.animate()
                    .alpha(0f)
                    .translationY(20f)
                    .setStartDelay((childCount - 1 - i) * 30L)
                    .setDuration(150)
                    .setListener(index == 0 ? new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            menuContainer.setVisibility(GONE);
                            // A view's animator keeps its listener until replaced, so removing it
                            // stops the hide from also running at row 0's next animation.
                            child.animate().setListener(null);
                        }
                    } : null)
                    .start();
        }
    }

    /**
     * Returning true for the handled actions consumes the touch sequence, so the click listener no
     * longer fires and ACTION_UP decides between tap and drag.
     */
    public final void setupDraggable() {
        mainButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dX = v.getX() - event.getRawX();
                    dY = v.getY() - event.getRawY();
                    initialX = event.getRawX();
                    initialY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // The saved offset keeps the button under the same point of the finger; a
                    // button at x 900 touched at raw 950 gives dX -50, and a finger at 700 puts
                    // the button at 650.
                    v.setX(event.getRawX() + dX);
                    v.setY(event.getRawY() + dY);
                    return true;

                case MotionEvent.ACTION_UP:
                    // Check if it was a click (not drag)
                    float deltaX = Math.abs(event.getRawX() - initialX);
                    float deltaY = Math.abs(event.getRawY() - initialY);
                    // Movement under 10 pixels on both axes counts as a tap, so a release 6 px
                    // right and 3 px down still toggles the menu.
                    if (deltaX < 10 && deltaY < 10) {
                        toggleMenu();
                    }
                    return true;
            }
            // Other actions, such as cancel, are not consumed and do not toggle.
            return false;
        });
    }

    /**
     * Fetches and decodes the image on a background thread and sets it on the main thread; a
     * failed fetch or undecodable data yields null, and the current image is then kept.
     */
    public final void loadIcon(String iconUrl, ImageView imageView) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    URL url = new URL(iconUrl);
                    try (InputStream in = url.openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // Dropping the white tint lets the downloaded bitmap show in its own colors.
                    imageView.setColorFilter(null);
                }
            }
        }.execute();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public final int dpToPx(int dp) {
        // Scales by display density and truncates, so 40 dp at density 2.625 is 105 px and 16 dp
        // is 42 px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }
}
