// Stand-in for the ZoomPreviewPicture library's preview screen, subclassed by PreviewActivity. It pages
// through the items in the subclass's layout (ids viewPager and ltAddDot, looked up by name) and shows
// each one through ZoomMediaLoader's loader. A tap closes it; with scaling on, a double tap zooms; with
// fling on, a vertical fling closes it.
package com.previewlibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GPreviewActivity extends AppCompatActivity {
    static final String KEY_DATA = "imagePaths";
    static final String KEY_INDEX = "position";
    static final String KEY_SINGLE_SHOW = "isSingleShow";
    static final String KEY_FLING = "isSingleFling";
    static final String KEY_SCALE = "isScale";
    static final String KEY_TYPE = "type";

    private List<IThumbViewInfo> items;
    private TextView indicator;
    private boolean showNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass must supply the layout: setContentView(0) fails here, whereas the library
        // falls back to its own layout when setContentLayout returns 0.
        setContentView(setContentLayout());
        Intent intent = getIntent();
        items = intent.getParcelableArrayListExtra(KEY_DATA);
        int index = intent.getIntExtra(KEY_INDEX, 0);
        if (intent.getBooleanExtra(KEY_SINGLE_SHOW, false)) {
            items = Collections.singletonList(items.get(index));
            index = 0;
        }
        final boolean scale = intent.getBooleanExtra(KEY_SCALE, false);
        final boolean fling = intent.getBooleanExtra(KEY_FLING, false);
        showNumber = intent.getSerializableExtra(KEY_TYPE) == GPreviewBuilder.IndicatorType.Number;
        indicator = findViewById(viewId("ltAddDot"));
        ViewPager pager = findViewById(viewId("viewPager"));
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return PhotoFragment.newInstance(items.get(position), scale, fling);
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        pager.setCurrentItem(index, false);
        showIndex(pager.getCurrentItem());
    }

    // The layout holding viewPager and ltAddDot; subclasses give it.
    public int setContentLayout() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZoomMediaLoader.getInstance().getLoader().clearMemory(this);
    }

    private int viewId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void showIndex(int position) {
        if (showNumber && items.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setText((position + 1) + "/" + items.size());
        } else {
            indicator.setVisibility(View.GONE);
        }
    }

    public static class PhotoFragment extends Fragment {
        static PhotoFragment newInstance(IThumbViewInfo info, boolean scale, boolean fling) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_DATA, info);
            args.putBoolean(KEY_SCALE, scale);
            args.putBoolean(KEY_FLING, fling);
            PhotoFragment fragment = new PhotoFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = requireArguments();
            IThumbViewInfo info = args.getParcelable(KEY_DATA);
            final boolean scale = args.getBoolean(KEY_SCALE);
            final boolean fling = args.getBoolean(KEY_FLING);
            Context context = requireContext();
            FrameLayout root = new FrameLayout(context);
            final ImageView image = new ImageView(context);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final ProgressBar loading = new ProgressBar(context);
            root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            // Closes at once, while the library plays an exit animation back to the item's
            // getBounds rectangle, which this stub never reads.
            image.setOnClickListener(v -> requireActivity().finish());
            final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return image.performClick();
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!scale) return false;
                    // Only toggles between 1x and 2x about the view centre, with no pinch or pan,
                    // unlike the library's zoomable photo view.
                    float s = image.getScaleX() > 1f ? 1f : 2f;
                    image.setScaleX(s);
                    image.setScaleY(s);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    if (!fling || Math.abs(vy) <= Math.abs(vx)) return false;
                    requireActivity().finish();
                    return true;
                }
            });
            image.setOnTouchListener((v, e) -> detector.onTouchEvent(e));

            MySimpleTarget target = new MySimpleTarget() {
                @Override
                public void onResourceReady() {
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    loading.setVisibility(View.GONE);
                    if (errorDrawable != null) image.setImageDrawable(errorDrawable);
                }
            };
            // Only the image URL is used: getVideoUrl is ignored, so video items get no play
            // button as they do in the library.
            String url = info.getUrl();
            String path = Uri.parse(url).getPath();
            IZoomMediaLoader loader = ZoomMediaLoader.getInstance().getLoader();
            if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".gif")) {
                loader.displayGifImage(this, url, image, target);
            } else {
                loader.displayImage(this, url, image, target);
            }
            return root;
        }

        @Override
        public void onStop() {
            super.onStop();
            ZoomMediaLoader.getInstance().getLoader().onStop(this);
        }
    }
}
