/*
 * Downloads a PDF from a URL and shows its pages in a zoomable, pannable view. onCreate reads
 * options from the intent, builds the view tree in code, then starts DownloadPDFTask, which saves
 * the file to the cache directory on a background thread. onPostExecute starts a plain thread
 * running openPDF, which opens a PdfRenderer, renders every page into a screen-width Bitmap in
 * pageCache, and then hands that list to ZoomableScrollView on the UI thread. The view stacks the
 * pages vertically, handles pinch zoom, double-tap zoom and dragging, and reports page changes
 * that update the "n / total" indicator. pageCache is also the lock that openPDF and onDestroy
 * share around the renderer and the bitmaps.
 */
package com.syrorex.webapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.utils.SwingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDF 뷰어 Activity
 * Custom View를 사용하여 터치 이벤트를 부모 뷰가 가로채는 것을 방지
 */
public class PDFViewerActivity extends AppCompatActivity {

    private static final String TAG = "PDFViewerActivity";

    // UI 컴포넌트
    public ZoomableScrollView pdfView;
    public ProgressBar loadingProgress;
    public TextView pageIndicator;
    public ImageButton closeButton;
    public TextView titleText;

    // PDF 관련
    public PdfRenderer pdfRenderer;
    public ParcelFileDescriptor parcelFileDescriptor;
    /**
     * Holds the rendered pages in order. The same list object becomes the view's pages and serves
     * as the monitor for renderer access and teardown.
     */
    public List<Bitmap> pageCache = new ArrayList<>();
    public DownloadPDFTask downloadPDFTask;
    /**
     * Stays 0 until openPDF reads the document, and while it is 0 updatePageIndicator shows
     * nothing.
     */
    public int pageCount = 0;

    // 옵션
    public String pdfUrl;
    /**
     * Defaults used when no "options" extra is given or a key is absent from it.
     */
    public String title = "PDF 뷰어";
    public boolean showPageIndicator = true;
    public String backgroundColor = "#F5F5F5";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 옵션 파싱
        parseOptions();

        // 레이아웃 생성
        createLayout();

        // PDF 로드
        loadPDF();
    }

    /**
     * JSON 옵션 파싱
     */
    public final void parseOptions() {
        // A malformed "options" JSON is only logged, leaving the defaults in place. Whatever url
        // it gave is then still subject to the fallback below.
        Intent intent = getIntent();
        String optionsJson = intent.getStringExtra("options");

        if (optionsJson != null) {
            try {
                JSONObject options = new JSONObject(optionsJson);
                pdfUrl = options.optString("url", "");
                title = options.optString("title", "PDF 뷰어");
                showPageIndicator = options.optBoolean("showPageIndicator", true);
                backgroundColor = SwingUtils.colorOrDefault(options.optString("backgroundColor", "#F5F5F5"), "#F5F5F5");
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse options", e);
            }
        }

        // options에 url이 없으면 url extra 사용
        if (pdfUrl == null || pdfUrl.isEmpty()) {
            // May still be null here; loadPDF checks for that and closes the activity.
            pdfUrl = intent.getStringExtra("url");
        }
    }

    /**
     * 레이아웃 동적 생성
     */
    public final void createLayout() {
        // The children of this FrameLayout overlap: the page view fills it below an 80dp margin,
        // the spinner is centred over it, and the top bar is added last, so it is drawn above
        // both.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // parseOptions kept backgroundColor only if Color.parseColor can read it.
        rootLayout.setBackgroundColor(Color.parseColor(backgroundColor));

        // PDF 스크롤뷰 (커스텀 View 사용)
        pdfView = new ZoomableScrollView(this);
        FrameLayout.LayoutParams pdfParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Equal to the top bar's 80dp height, so the first page starts just below the bar instead
        // of under it.
        pdfParams.topMargin = dpToPx(80); // 상단 바 높이만큼
        pdfView.setLayoutParams(pdfParams);
        pdfView.setBackgroundColor(Color.parseColor(backgroundColor));
        rootLayout.addView(pdfView);

        // 로딩 프로그레스
        loadingProgress = new ProgressBar(this);
        loadingProgress.setIndeterminate(true);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        progressParams.gravity = Gravity.CENTER;
        loadingProgress.setLayoutParams(progressParams);
        rootLayout.addView(loadingProgress);

        // 상단 바 (닫기 버튼 + 제목 + 페이지 번호)
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // Within the 80dp bar, the 40dp top and 12dp bottom padding leave 28dp of height for the
        // button, title and indicator.
        topBar.setPadding(dpToPx(8), dpToPx(40), dpToPx(16), dpToPx(12));
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(80)
        );
        topBarParams.gravity = Gravity.TOP;
        topBar.setLayoutParams(topBarParams);
        topBar.setBackgroundColor(Color.WHITE);
        topBar.setElevation(dpToPx(4));

        // 닫기 버튼 (✕)
        closeButton = new ImageButton(this);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        // Closing goes through finish, so onDestroy still releases the renderer and the bitmaps.
        closeButton.setOnClickListener(v -> finish());
        topBar.addView(closeButton);

        // 제목
        titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setTextSize(17);
        titleText.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        // A width of 0 with weight 1 makes the title take whatever width the close button and
        // indicator leave.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleText.setLayoutParams(titleParams);
        topBar.addView(titleText);

        // 페이지 번호
        if (showPageIndicator) {
            pageIndicator = new TextView(this);
            pageIndicator.setTextColor(Color.parseColor("#666666"));
            pageIndicator.setTextSize(14);
            pageIndicator.setPadding(dpToPx(12), 0, dpToPx(12), 0);
            topBar.addView(pageIndicator);
        }

        rootLayout.addView(topBar);

        setContentView(rootLayout);
    }

    /**
     * PDF 다운로드 및 로드
     */
    public final void loadPDF() {
        // Without a URL, no task starts: a toast is shown and the activity closes.
        if (pdfUrl == null || pdfUrl.isEmpty()) {
            Toast.makeText(this, "PDF URL이 없습니다", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        downloadPDFTask = new DownloadPDFTask();
        downloadPDFTask.execute(pdfUrl);
    }

    /**
     * PDF 다운로드 AsyncTask
     */
    public class DownloadPDFTask extends AsyncTask<String, Void, File> {
        @Override
        public File doInBackground(String... urls) {
            HttpURLConnection connection = null;
            File tempFile = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // 임시 파일로 저장
                tempFile = new File(getCacheDir(), "temp_pdf_" + System.currentTimeMillis() + ".pdf");
                fos = new FileOutputStream(tempFile);
                is = connection.getInputStream();

                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }

                // Closed here on success; the finally block repeats the closing so the failure
                // path releases the streams and connection too.
                fos.close();
                is.close();
                connection.disconnect();

                return tempFile;
            } catch (IOException e) {
                Log.e(TAG, "Failed to download PDF", e);
                if (tempFile != null) tempFile.delete();
                return null;
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close the PDF download", e);
                }
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        public void onPostExecute(File file) {
            if (file != null && file.exists()) {
                // the pages are rendered off the main thread; openPDF hands them to it
                new Thread(() -> openPDF(file)).start();
            } else {
                Toast.makeText(PDFViewerActivity.this, "PDF를 불러올 수 없습니다", Toast.LENGTH_SHORT).show();
                // On failure only the spinner is hidden; the activity stays open with an empty
                // page view.
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * PDF 파일 열기 및 페이지 렌더링
     */
    public final void openPDF(File file) {
        try {
            // onDestroy closes the renderer and recycles the pages under the same lock
            synchronized (pageCache) {
                if (isDestroyed()) return;
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // the open descriptor keeps the contents readable; the cache file itself goes
                file.delete();
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                pageCount = pdfRenderer.getPageCount();
            }

            // 모든 페이지를 Bitmap으로 렌더링
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < pageCount; i++) {
                synchronized (pageCache) {
                    if (isDestroyed()) return;
                    // The loop checks isDestroyed under the lock before each page, so it stops at
                    // the next page once the activity has been destroyed.
                    PdfRenderer.Page page = pdfRenderer.openPage(i);

                    // 화면 너비에 맞춰 비율 계산
                    float scaleFactor = (float) screenWidth / page.getWidth();
                    int pageWidth = screenWidth;
                    int pageHeight = (int) (page.getHeight() * scaleFactor);

                    Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                    // Filled white first so areas the page leaves transparent show as white paper
                    // rather than as the view background.
                    bitmap.eraseColor(Color.WHITE);

                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pageCache.add(bitmap);

                    // PdfRenderer allows only one open page at a time, so each page is closed
                    // before the next openPage.
                    page.close();
                }
            }

            // UI 업데이트
            runOnUiThread(() -> {
                pdfView.setPages(pageCache);
                pdfView.setOnPageChangeListener(() -> {
                    updatePageIndicator();
                });

                loadingProgress.setVisibility(View.GONE);
                updatePageIndicator();
            });

        } catch (IOException e) {
            Log.e(TAG, "Failed to open PDF", e);
            runOnUiThread(() -> {
                Toast.makeText(this, "PDF를 열 수 없습니다", Toast.LENGTH_SHORT).show();
                loadingProgress.setVisibility(View.GONE);
            });
        }
    }

    /**
     * 페이지 번호 업데이트
     */
    public final void updatePageIndicator() {
        // Example: currentPage 0 of a 12-page document shows "1 / 12".
        if (pageIndicator != null && pageCount > 0) {
            int currentPage = pdfView.getCurrentPage() + 1;
            pageIndicator.setText(currentPage + " / " + pageCount);
        }
    }

    /**
     * dp를 px로 변환
     */
    public final int dpToPx(int dp) {
        // Example: at density 2.75, 80dp becomes 220 px and 4dp becomes 11; fractions are
        // truncated.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadPDFTask != null) {
            // cancel(true) interrupts a download still running; a finished task is not affected.
            downloadPDFTask.cancel(true);
        }

        synchronized (pageCache) {
            // 리소스 정리 - 먼저 PdfRenderer를 닫고 그 다음에 ParcelFileDescriptor를 닫아야 함
            try {
                if (pdfRenderer != null) {
                    pdfRenderer.close();
                }
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing PDF resources", e);
            }

            // Bitmap 정리
            for (Bitmap bitmap : pageCache) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            pageCache.clear();
        }
    }

    /**
     * 확대/축소 및 팬 기능을 제공하는 커스텀 View
     */
    public class ZoomableScrollView extends View {
        /**
         * Replaced by setPages with the activity's pageCache list.
         */
        public List<Bitmap> pages = new ArrayList<>();
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 확대/축소 및 이동
        public float scale = 1.0f;
        /**
         * Pinch zoom stays between 1x and 5x; double tap uses only 1x and 2.5x.
         */
        public float minScale = 1.0f;
        public float maxScale = 5.0f;
        public float translateX = 0;
        public float translateY = 0;

        // 제스처 감지
        public ScaleGestureDetector scaleDetector;
        public GestureDetector gestureDetector;

        // 터치 상태
        public float lastTouchX;
        public float lastTouchY;
        public boolean isScaling = false;

        // 페이지 정보
        public float totalHeight = 0;
        /**
         * In content pixels, so the gap grows and shrinks with the pages.
         */
        public int pageGap = 20;
        /**
         * Zero-based index of the page nearest the top of the view, as computed by
         * updateCurrentPage.
         */
        public int currentPage = 0;

        // 페이지 변경 리스너
        public Runnable onPageChangeListener;

        public ZoomableScrollView(Context context) {
            super(context);
            init();
        }

        public final void init() {
            // Scale gesture detector로 핀치 줌 처리
            scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // Captured once at the start of the gesture, so the whole pinch zooms around
                    // where the fingers first met.
                    private float focusX, focusY;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        isScaling = true;
                        focusX = detector.getFocusX();
                        focusY = detector.getFocusY();
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();
                        // A step that would leave the 1x–5x range is dropped, not clamped: at 4.8
                        // a factor of 1.1 gives 5.28, and the scale stays at 4.8. Returning true
                        // still tells the detector that the dropped step was handled.
                        float newScale = scale * scaleFactor;

                        // 스케일 제한
                        if (newScale >= minScale && newScale <= maxScale) {
                            // 포커스 포인트를 기준으로 확대/축소
                            float focusPointX = (focusX - translateX) / (getWidth() * scale);
                            // no pages yet (totalHeight 0): there is no vertical point to keep
                            float focusPointY = totalHeight > 0 ? (focusY - translateY) / (totalHeight * scale) : 0;

                            scale = newScale;

                            // 포커스 포인트를 유지하도록 translate 조정
                            translateX = focusX - getWidth() * focusPointX * scale;
                            translateY = focusY - totalHeight * focusPointY * scale;

                            constrainTranslation();
                            updateCurrentPage();
                            invalidate();
                        }
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        isScaling = false;
                    }
                });

            // Gesture detector로 더블탭 줌 처리
            gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Any scale above 1.5 zooms back out to 1x; otherwise the view zooms to
                        // 2.5x around the tap.
                        if (scale > 1.5f) {
                            // 축소: the same content stays at the top, at the new scale
                            translateY = Math.min(translateY / scale, 0);
                            scale = 1.0f;
                            translateX = 0;
                            constrainTranslation();
                        } else {
                            // 확대
                            float tapX = e.getX();
                            float tapY = e.getY();

                            // 탭 위치를 기준으로 2.5배 확대
                            float focusPointX = (tapX - translateX) / (getWidth() * scale);
                            float focusPointY = totalHeight > 0 ? (tapY - translateY) / (totalHeight * scale) : 0;

                            scale = 2.5f;

                            translateX = tapX - getWidth() * focusPointX * scale;
                            translateY = tapY - totalHeight * focusPointY * scale;

                            constrainTranslation();
                        }
                        updateCurrentPage();
                        invalidate();
                        return true;
                    }
                });
        }

        /**
         * Recomputes the content height for the new list; the current zoom and offset are kept.
         */
        public void setPages(List<Bitmap> pages) {
            this.pages = pages;
            calculateTotalHeight();
            invalidate();
        }

        public void setOnPageChangeListener(Runnable listener) {
            this.onPageChangeListener = listener;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        /**
         * Every page adds its gap, including the last. Example: three pages 1397 high give 3 ×
         * 1417 = 4251.
         */
        public final void calculateTotalHeight() {
            totalHeight = 0;
            for (Bitmap page : pages) {
                totalHeight += page.getHeight() + pageGap;
            }
        }

        public final void constrainTranslation() {
            float scaledWidth = getWidth() * scale;
            float scaledHeight = totalHeight * scale;

            // 가로 제한
            if (scaledWidth <= getWidth()) {
                translateX = (getWidth() - scaledWidth) / 2;
            } else {
                // When the content is wider than the view, translateX is held between width −
                // scaledWidth and 0, so no blank area shows at either side.
                translateX = Math.min(0, Math.max(translateX, getWidth() - scaledWidth));
            }

            // 세로 제한
            float minY = getHeight() - scaledHeight;
            translateY = Math.min(0, Math.max(translateY, minY));
        }

        public final void updateCurrentPage() {
            if (pages.isEmpty()) return;

            // Converts the offset back to the content y at the top of the view.
            float scrollY = -translateY / scale;
            float currentY = 0;
            int newPage = 0;

            for (int i = 0; i < pages.size(); i++) {
                // A page counts as current while the top of the view is above its midpoint; the
                // division is on integers. Example: with pages 1397 high, scrollY 600 < 698 gives
                // page 0, and scrollY 800 < 1417 + 698 gives page 1. Past every midpoint, the last
                // page is chosen.
                if (scrollY < currentY + pages.get(i).getHeight() / 2) {
                    newPage = i;
                    break;
                }
                currentY += pages.get(i).getHeight() + pageGap;
                newPage = i;
            }

            // The listener runs only when the page actually changes, not on every move.
            if (newPage != currentPage) {
                currentPage = newPage;
                if (onPageChangeListener != null) {
                    onPageChangeListener.run();
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (pages.isEmpty()) return;

            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.scale(scale, scale);

            float yOffset = 0;
            for (Bitmap page : pages) {
                // 페이지가 화면에 보이는지 확인 (최적화)
                float pageTop = yOffset * scale + translateY;
                float pageBottom = (page.getHeight() + yOffset) * scale + translateY;

                if (pageBottom > 0 && pageTop < getHeight()) {
                    canvas.drawBitmap(page, 0, yOffset, paint);
                }

                yOffset += page.getHeight() + pageGap;
            }

            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event before the switch, so pinch and double tap work
            // alongside dragging.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    // 부모 뷰가 터치 이벤트를 가로채지 않도록 방지
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Pans only with one finger and no pinch running, moving by the change since
                    // the last event.
                    if (!isScaling && event.getPointerCount() == 1) {
                        // 드래그로 이동
                        float deltaX = event.getX() - lastTouchX;
                        float deltaY = event.getY() - lastTouchY;

                        translateX += deltaX;
                        translateY += deltaY;

                        constrainTranslation();
                        invalidate();

                        lastTouchX = event.getX();
                        lastTouchY = event.getY();

                        // 현재 페이지 업데이트
                        updateCurrentPage();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // the finger that stays down pans on from where it is now
                    int staying = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouchX = event.getX(staying);
                    lastTouchY = event.getY(staying);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 터치 이벤트 인터셉트 허용
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Returning true claims the whole gesture, so this view goes on receiving its move and
            // up events.
            return true;
        }
    }
}
