/*
 * Shows a paged popup whose settings and pages come from a JSON string in the launching intent's
 * "options" extra, either as a rounded card centred over a dimmed screen (types "promotion" and
 * "notice") or as a full-screen pager (any other type). onCreate first copies the options into the
 * public fields, then builds one of the two layouts, and then wires the pager. Both layouts assign
 * viewPager and actionButton, and they may also create the page-dot row and the checkbox. The
 * page-change listener keeps currentPage, the dots and the button label in step with the visible
 * page. Every exit goes through sendResultAndFinish, which returns the action, a page index and
 * the checkbox state to the caller.
 */
package com.syrorex.webapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Full-Screen Popup Activity
 * 
 * 전체화면 투어, 프로모션, 공지사항 등을 네이티브로 표시
 */
public class FullScreenPopupActivity extends AppCompatActivity {
    
    // Options from the launching intent
    public String popupId;
    /**
     * Only the exact values "promotion" and "notice" select the modal card; any other value,
     * including this default, gets the full-screen layout.
     */
    public String popupType = "tour";  // tour, promotion, notice
    /**
     * Filled once by parseOptions; its size sets the adapter's page count, the number of indicator
     * dots and the last-page test behind the action button.
     */
    public List<JSONObject> pages = new ArrayList<>();
    public boolean showCloseButton = true;
    public boolean showPageIndicator = true;
    /**
     * Decides only whether the checkbox is built; the user's choice is kept in dontShowAgain,
     * which stays false when no checkbox is shown.
     */
    public boolean showDontShowAgain = false;
    public String backgroundColor = "#000000";
    /**
     * Shown only on the last page; earlier pages get a fixed label unless a page supplies its own
     * buttonText.
     */
    public String actionButtonText = "\uc2dc\uc791\ud558\uae30";
    /**
     * Only the exact string "topLeft" puts the close button on the left; every other value places
     * it top-right.
     */
    public String closeButtonPosition = "topRight";
    public String accentColor = "#4CAF50";
    public boolean dontShowAgain = false;
    
    // Views
    public ViewPager viewPager;
    public LinearLayout pageIndicatorLayout;
    public Button actionButton;
    public ImageButton closeButton;
    public CheckBox dontShowAgainCheckbox;
    public FrameLayout modalContainer;
    
    // State
    public int currentPage = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Parse options
        parseOptions();
        
        // Promotion, Notice 타입은 모달 형태로 표시
        if ("promotion".equals(popupType) || "notice".equals(popupType)) {
            // 모달 형태 - 둥근 모서리, 반투명 배경
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window itself is transparent, so only the card is drawn, and the dim flag with
            // amount 0.5 darkens whatever sits behind the activity.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5f);
            
            createModalLayout();
        } else {
            // 전체화면 형태 - 투어 등
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor only takes effect when the window draws its own system bar
            // backgrounds, which is why that flag is added first.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            
            // Each layout method must run before setupViewPager, which dereferences viewPager and
            // actionButton without null checks.
            createFullScreenLayout();
        }
        
        // 뷰페이저 초기화
        setupViewPager();
    }
    
    /**
     * With no "options" extra every field keeps its default and pages stays empty. On a
     * JSONException the fields already read keep their parsed values, but the rest keep their
     * defaults. For example, "pages": [{...}, 5] adds the first page, then getJSONObject throws on
     * the number and parsing stops there.
     */
    public final void parseOptions() {
        String optionsJson = getIntent().getStringExtra("options");
        if (optionsJson != null) {
            try {
                JSONObject options = new JSONObject(optionsJson);
                
                popupId = options.optString("id", "default");
                popupType = options.optString("type", "tour");
                showCloseButton = options.optBoolean("showCloseButton", true);
                showPageIndicator = options.optBoolean("showPageIndicator", true);
                showDontShowAgain = options.optBoolean("showDontShowAgain", false);
                backgroundColor = SwingUtils.colorOrDefault(options.optString("backgroundColor", "#000000"), "#000000");
                actionButtonText = options.optString("actionButtonText", "\uc2dc\uc791\ud558\uae30");
                closeButtonPosition = options.optString("closeButtonPosition", "topRight");
                accentColor = SwingUtils.colorOrDefault(options.optString("accentColor", "#4CAF50"), "#4CAF50");
                
                // Parse pages
                JSONArray pagesArray = options.optJSONArray("pages");
                // optJSONArray returns null when the key is missing or is not an array, and pages
                // then stays empty.
                if (pagesArray != null) {
                    for (int i = 0; i < pagesArray.length(); i++) {
                        pages.add(pagesArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                Log.e("FullScreenPopupActivity", "Failed to parse options", e);
            }
        }
    }
    
    /**
     * Builds a transparent full-size root holding a centred white card. A tap on the root outside
     * the card finishes with "dismiss". The pager fills the card except for a 120dp band at the
     * bottom, where the dots, checkbox and action button sit.
     */
    public final void createModalLayout() {
        // 전체 화면 컨테이너 (배경 클릭용)
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        
        // 배경 클릭 시 모달 닫기
        rootLayout.setOnClickListener(v -> sendResultAndFinish("dismiss", -1));
        
        // 모달 컨테이너 (둥근 모서리, 그림자)
        modalContainer = new FrameLayout(this);
        
        // 화면 너비의 85%, 화면 높이의 70%
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Sizes come from raw display pixels: on a 1080 x 2400 px screen the card is (int) 918.0 =
        // 918 px wide and (int) 1680.0 = 1680 px tall.
        int modalWidth = (int) (screenWidth * 0.85);
        int modalHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        
        FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(modalWidth, modalHeight);
        modalParams.gravity = Gravity.CENTER;
        modalContainer.setLayoutParams(modalParams);
        
        // 모달 클릭 시 닫히지 않도록
        modalContainer.setOnClickListener(v -> {});
        
        // 둥근 모서리 배경
        GradientDrawable modalBg = new GradientDrawable();
        modalBg.setShape(GradientDrawable.RECTANGLE);
        modalBg.setCornerRadius(dpToPx(20));
        modalBg.setColor(Color.WHITE);
        modalContainer.setBackground(modalBg);
        modalContainer.setElevation(dpToPx(16));
        // Clipping children to the rounded background keeps page images from drawing over the 20dp
        // corners.
        modalContainer.setClipToOutline(true);
        
        // ViewPager
        viewPager = new ViewPager(this);
        FrameLayout.LayoutParams vpParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // This margin equals the 120dp height of bottomArea below, so the pages end where the
        // controls begin; change both together.
        vpParams.bottomMargin = dpToPx(120); // 하단 버튼 영역 공간
        viewPager.setLayoutParams(vpParams);
        modalContainer.addView(viewPager);
        
        // 닫기 버튼 (상단 좌측 또는 우측)
        if (showCloseButton) {
            closeButton = new ImageButton(this);
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setColorFilter(Color.DKGRAY);
            closeButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
            closeButton.setOnClickListener(v -> sendResultAndFinish("close", -1));
            
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44));
            // The margins are symmetric, so only the gravity decides which corner the button sits
            // in.
            closeParams.gravity = "topLeft".equals(closeButtonPosition) ? Gravity.TOP | Gravity.LEFT : Gravity.TOP | Gravity.RIGHT;
            closeParams.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), 0);
            closeButton.setLayoutParams(closeParams);
            modalContainer.addView(closeButton);
        }
        
        // 하단 영역 (페이지 인디케이터 + 버튼)
        LinearLayout bottomArea = new LinearLayout(this);
        bottomArea.setOrientation(LinearLayout.VERTICAL);
        bottomArea.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomArea.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(20));
        bottomArea.setBackgroundColor(Color.WHITE);
        
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(120));
        bottomParams.gravity = Gravity.BOTTOM;
        bottomArea.setLayoutParams(bottomParams);
        
        // 페이지 인디케이터
        if (showPageIndicator && pages.size() > 1) {
            // Created only for two or more pages; with a single page the field stays null and
            // updatePageIndicators returns at once.
            pageIndicatorLayout = new LinearLayout(this);
            pageIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            pageIndicatorLayout.setGravity(Gravity.CENTER);
            pageIndicatorLayout.setPadding(0, 0, 0, dpToPx(16));
            bottomArea.addView(pageIndicatorLayout);
        }
        
        // 다시 보지 않기 체크박스
        if (showDontShowAgain) {
            dontShowAgainCheckbox = new CheckBox(this);
            dontShowAgainCheckbox.setText("\ub2e4\uc2dc \ubcf4\uc9c0 \uc54a\uae30");
            dontShowAgainCheckbox.setTextColor(Color.GRAY);
            dontShowAgainCheckbox.setTextSize(13);
            dontShowAgainCheckbox.setPadding(0, 0, 0, dpToPx(12));
            // The listener writes straight into the field, so any later exit reports the latest
            // checked state.
            dontShowAgainCheckbox.setOnCheckedChangeListener((btn, checked) -> dontShowAgain = checked);
            bottomArea.addView(dontShowAgainCheckbox);
        }
        
        // 액션 버튼
        actionButton = new Button(this);
        actionButton.setText(actionButtonText);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(16);
        actionButton.setAllCaps(false);
        
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.RECTANGLE);
        btnBg.setCornerRadius(dpToPx(25));
        // parseOptions kept accentColor and backgroundColor only if Color.parseColor can read them.
        btnBg.setColor(Color.parseColor(accentColor));
        actionButton.setBackground(btnBg);
        actionButton.setElevation(dpToPx(4));
        actionButton.setPadding(dpToPx(40), dpToPx(14), dpToPx(40), dpToPx(14));
        
        // Before the last page a click only moves the pager; onPageSelected then updates
        // currentPage and the label. On the last page it finishes with "complete". With no pages,
        // size - 1 is -1, so the first click finishes with index 0.
        actionButton.setOnClickListener(v -> {
            if (currentPage < pages.size() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            } else {
                sendResultAndFinish("complete", currentPage);
            }
        });
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(50));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        actionButton.setLayoutParams(buttonParams);
        bottomArea.addView(actionButton);
        
        modalContainer.addView(bottomArea);
        rootLayout.addView(modalContainer);
        setContentView(rootLayout);
    }
    
    /**
     * The pager fills the coloured root, and the close button and bottom controls are added after
     * it, so they draw over the pages. The adapter's 180dp bottom padding in this mode keeps page
     * content clear of that overlay.
     */
    public final void createFullScreenLayout() {
        // Root layout
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The parsed background colour is applied only in this layout; the modal card is always
        // white.
        rootLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        
        // ViewPager for content
        viewPager = new ViewPager(this);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(viewPager);
        
        // Close button (top right or left)
        if (showCloseButton) {
            closeButton = new ImageButton(this);
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setColorFilter(Color.WHITE);
            closeButton.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
            closeButton.setOnClickListener(v -> sendResultAndFinish("close", -1));
            
            // Create rounded background
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setShape(GradientDrawable.OVAL);
            // The close button sits on a translucent white circle so it stays visible over any
            // page content.
            closeBg.setColor(Color.parseColor("#33FFFFFF"));
            closeButton.setBackground(closeBg);
            
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
            closeParams.topMargin = dpToPx(50);
            closeParams.leftMargin = dpToPx(20);
            closeParams.rightMargin = dpToPx(20);
            
            if ("topLeft".equals(closeButtonPosition)) {
                closeParams.gravity = Gravity.TOP | Gravity.LEFT;
            } else {
                closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
            }
            closeButton.setLayoutParams(closeParams);
            rootLayout.addView(closeButton);
        }
        
        // Bottom container (indicator + button)
        LinearLayout bottomContainer = new LinearLayout(this);
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        bottomContainer.setGravity(Gravity.CENTER);
        // The container wraps its content and is pinned to the bottom, so its height grows when
        // the dots and checkbox are present.
        bottomContainer.setPadding(dpToPx(40), dpToPx(20), dpToPx(40), dpToPx(50));
        
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomContainer.setLayoutParams(bottomParams);
        
        // Page indicator
        if (showPageIndicator && pages.size() > 1) {
            pageIndicatorLayout = new LinearLayout(this);
            pageIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            pageIndicatorLayout.setGravity(Gravity.CENTER);
            pageIndicatorLayout.setPadding(0, 0, 0, dpToPx(24));
            bottomContainer.addView(pageIndicatorLayout);
        }
        
        // Don't show again checkbox
        if (showDontShowAgain) {
            dontShowAgainCheckbox = new CheckBox(this);
            dontShowAgainCheckbox.setText("\ub2e4\uc2dc \ubcf4\uc9c0 \uc54a\uae30");
            dontShowAgainCheckbox.setTextColor(Color.WHITE);
            // Tinting the box white matches the white label on the dark full-screen background.
            dontShowAgainCheckbox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
            dontShowAgainCheckbox.setPadding(0, 0, 0, dpToPx(16));
            dontShowAgainCheckbox.setOnCheckedChangeListener((btn, checked) -> dontShowAgain = checked);
            bottomContainer.addView(dontShowAgainCheckbox);
        }
        
        // Action button
        actionButton = new Button(this);
        actionButton.setText(actionButtonText);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(16);
        actionButton.setAllCaps(false);
        
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.RECTANGLE);
        btnBg.setCornerRadius(dpToPx(28));
        btnBg.setColor(Color.parseColor(accentColor));
        actionButton.setBackground(btnBg);
        actionButton.setElevation(dpToPx(6));
        actionButton.setPadding(dpToPx(50), dpToPx(16), dpToPx(50), dpToPx(16));
        
        // Same advance-or-complete rule as the modal button, using the 56dp full-screen styling.
        actionButton.setOnClickListener(v -> {
            if (currentPage < pages.size() - 1) {
                // Go to next page
                viewPager.setCurrentItem(currentPage + 1);
            } else {
                // Complete
                sendResultAndFinish("complete", currentPage);
            }
        });
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(56));
        buttonParams.gravity = Gravity.CENTER;
        actionButton.setLayoutParams(buttonParams);
        bottomContainer.addView(actionButton);
        
        rootLayout.addView(bottomContainer);
        setContentView(rootLayout);
    }
    
    /**
     * ViewPager does not call onPageSelected for the initial page, so the dots and button label
     * for position 0 are set here by direct calls.
     */
    public final void setupViewPager() {
        PageAdapter adapter = new PageAdapter();
        
        viewPager.setAdapter(adapter);
        
        // Setup page indicators
        if (pageIndicatorLayout != null) {
            updatePageIndicators(0);
        }
        
        // Page change listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageSelected(int position) {
                // currentPage must be updated here because both action buttons and onBackPressed
                // read it rather than asking the pager.
                currentPage = position;
                updatePageIndicators(position);
                
                // Update button text
                updateActionButton(position);
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        
        updateActionButton(0);
    }
    
    /**
     * Rebuilds every dot on each call. For example, with 3 pages and position 1 the dots are 8dp,
     * 10dp and 8dp, and only the middle one gets the active colour: the accent colour on the card,
     * or white in full-screen, where inactive dots are half-transparent white.
     */
    public final void updatePageIndicators(int currentPosition) {
        if (pageIndicatorLayout == null) return;
        
        pageIndicatorLayout.removeAllViews();
        
        // Repeats the type test from onCreate, so the dot colours match the layout that was
        // actually built.
        boolean isModal = "promotion".equals(popupType) || "notice".equals(popupType);
        int activeColor = isModal ? Color.parseColor(accentColor) : Color.WHITE;
        int inactiveColor = isModal ? Color.parseColor("#DDDDDD") : Color.parseColor("#80FFFFFF");
        
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(this);
            int size = dpToPx(i == currentPosition ? 10 : 8);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
            dotParams.setMargins(dpToPx(5), 0, dpToPx(5), 0);
            dot.setLayoutParams(dotParams);
            
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(i == currentPosition ? activeColor : inactiveColor);
            dot.setBackground(dotBg);
            
            pageIndicatorLayout.addView(dot);
        }
    }
    
    /**
     * Picks the label in two steps: first by position, then by an override from the page. With 3
     * pages, positions 0 and 1 get the fixed next label and position 2 gets actionButtonText. A
     * non-empty "buttonText" in a page's JSON then replaces either one.
     */
    public final void updateActionButton(int position) {
        if (position < pages.size() - 1) {
            actionButton.setText("\ub2e4\uc74c");
        } else {
            actionButton.setText(actionButtonText);
        }
        
        // Check for custom button text in page data
        try {
            // With an empty pages list this get throws IndexOutOfBoundsException, which the catch
            // below swallows, leaving actionButtonText as the label.
            JSONObject pageData = pages.get(position);
            // A null fallback makes optString return null when the key is absent, so a missing or
            // empty buttonText both keep the label chosen above.
            String customButtonText = pageData.optString("buttonText", null);
            if (customButtonText != null && !customButtonText.isEmpty()) {
                actionButton.setText(customButtonText);
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Always reports RESULT_OK; the caller tells the outcomes apart by "action". "dismiss" and
     * "close" carry index -1, "complete" carries the last page index, and "back" carries the
     * visible page. All of them also carry the checkbox state.
     */
    public final void sendResultAndFinish(String action, int index) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("index", index);
        resultIntent.putExtra("dontShowAgain", dontShowAgain);
        
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        // Called right after finish so the closing transition uses the platform fade animations.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    @Override
    public void onBackPressed() {
        // Replaces the default back handling, so the caller still receives a result with the page
        // the user was on.
        sendResultAndFinish("back", currentPage);
    }
    
    /**
     * Truncates rather than rounds: at density 2.625, 10dp gives 26.25, which becomes 26 px, and
     * 8dp gives exactly 21 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    
    // Builds one page (image, title, description) per entry in pages
    public class PageAdapter extends PagerAdapter {
        /**
         * The private constructor means only the enclosing activity, which setupViewPager uses,
         * creates adapters.
         */
        private PageAdapter() {}
        
        @Override
        public int getCount() {
            return pages.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is enough here.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Modal pages get small padding inside the card. Full-screen pages get 80dp at the top
            // and 180dp at the bottom to stay clear of the overlaid close button and controls.
            boolean isModal = "promotion".equals(popupType) || "notice".equals(popupType);
            
            LinearLayout pageLayout = new LinearLayout(FullScreenPopupActivity.this);
            pageLayout.setOrientation(LinearLayout.VERTICAL);
            pageLayout.setGravity(Gravity.CENTER);
            pageLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            
            if (isModal) {
                pageLayout.setPadding(dpToPx(20), dpToPx(50), dpToPx(20), dpToPx(20));
            } else {
                pageLayout.setPadding(dpToPx(40), dpToPx(80), dpToPx(40), dpToPx(180));
            }
            
            try {
                JSONObject pageData = pages.get(position);
                
                // Image
                String imageUrl = pageData.optString("image", null);
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    ImageView imageView = new ImageView(FullScreenPopupActivity.this);
                    // Zero height with weight 1 gives the image all vertical space left over after
                    // the title and description.
                    LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1.0f);
                    imgParams.setMargins(0, 0, 0, dpToPx(24));
                    imageView.setLayoutParams(imgParams);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    
                    // Glide loads the URL asynchronously and tied to this activity, so the page
                    // appears first and the image fills in when it arrives.
                    Glide.with(FullScreenPopupActivity.this)
                            .load(imageUrl)
                            .into(imageView);
                    
                    pageLayout.addView(imageView);
                }
                
                // Title
                String title = pageData.optString("title", null);
                if (title != null && !title.isEmpty()) {
                    TextView titleView = new TextView(FullScreenPopupActivity.this);
                    titleView.setText(title);
                    // Dark text on the white card, light text on the full-screen background.
                    titleView.setTextColor(isModal ? Color.parseColor("#333333") : Color.WHITE);
                    titleView.setTextSize(isModal ? 22 : 26);
                    titleView.setTypeface(null, android.graphics.Typeface.BOLD);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setPadding(0, 0, 0, dpToPx(12));
                    pageLayout.addView(titleView);
                }
                
                // Description
                String description = pageData.optString("description", null);
                if (description != null && !description.isEmpty()) {
                    TextView descView = new TextView(FullScreenPopupActivity.this);
                    descView.setText(description);
                    descView.setTextColor(isModal ? Color.parseColor("#666666") : Color.parseColor("#CCFFFFFF"));
                    descView.setTextSize(isModal ? 15 : 17);
                    descView.setGravity(Gravity.CENTER);
                    descView.setLineSpacing(dpToPx(4), 1.0f);
                    pageLayout.addView(descView);
                }
                
            } catch (Exception e) {
                // The page is still added after an error, possibly with only the views built
                // before the exception, so the pager keeps one view per position.
                Log.e("FullScreenPopupActivity", "Error creating page", e);
            }
            
            container.addView(pageLayout);
            return pageLayout;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }
    }
}
