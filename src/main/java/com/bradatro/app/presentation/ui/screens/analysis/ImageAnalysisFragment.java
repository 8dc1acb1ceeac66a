/*
 * Shows a photo chosen by uri under a GPU filter, lets the user switch filters from a four-button
 * menu that fans out, and saves the filtered result before going back to the day camera screen.
 * The bitmap is loaded in onViewCreated, turned upright from its EXIF orientation, and reused
 * across onConfigurationChanged. initView binds the views, creates a presenter and renderer,
 * applies the current filterType and fills the menu from FilterLab. The menu's open flag, its
 * animation axis and the measured button height are shared fields that a configuration change
 * resets before the layout is inflated again into the same FrameLayout root. Two filter titles
 * stay locked until the BillingProvider activity reports a subscription.
 */
package com.bradatro.app.presentation.ui.screens.analysis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bradatro.app.presentation.R;
import com.bradatro.app.presentation.ui.screens.PathUtils;
import com.bradatro.app.presentation.ui.screens.camera.DayModeCameraFragment;
import com.bradatro.app.presentation.ui.screens.camera.api.CameraRenderer;
import com.bradatro.app.presentation.ui.screens.camera.filters.Filter;
import com.bradatro.app.presentation.ui.screens.camera.filters.FilterLab;
import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;
import com.bradatro.app.presentation.ui.screens.subscription.billing.BillingProvider;

import java.io.IOException;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ImageAnalysisFragment extends Fragment implements ImageAnalysisContract.IView {

    /**
     * Keys under which newInstance stores its arguments; onCreate must read them back with the
     * same keys.
     */
    private static final String ARG_IMAGE_URI = "imageUri";
    private static final String ARG_FILTER_TYPE = "filterType";
    private static final String KEY_SELECTED_IMAGE_NAME = "selectedImageName";
    private static final String KEY_SELECTED_FILTER = "selectedFilter";

    private Uri uri;
    /**
     * Current filter code. onCreate seeds it from the arguments (0 when absent),
     * getClickedFilterType overwrites it, and setFilter applies it. onConfigurationChanged does
     * not reset it, so the chosen filter survives a rotation.
     */
    private int filterType;
    private GPUImageView mImageView;
    private FrameLayout frameLayout;
    /**
     * Millisecond timestamp used as the saved JPEG's base name; initView assigns a fresh one each
     * time it runs, including after a configuration change.
     */
    private String fileName;

    private ImageButton mOpenExistingImageButton;
    private Button mSaveButton;
    private Button mBackButton;

    /**
     * Source photo after EXIF rotation; it stays null if MediaStore cannot load the uri, and
     * initView then leaves the image view empty.
     */
    private Bitmap bmp;

    private ImageAnalysisContract.IPresenter mPresenter;
    private LinearLayoutCompat filterBtn1Layout;
    private LinearLayoutCompat filterBtn2Layout;
    private LinearLayoutCompat filterBtn3Layout;
    private LinearLayoutCompat filterBtn4Layout;
    private ImageButton filterBtn1;
    private ImageButton filterBtn2;
    private ImageButton filterBtn3;
    private ImageButton filterBtn4;
    private TextView filterBtn1Text;
    private TextView filterBtn2Text;
    private TextView filterBtn3Text;
    private TextView filterBtn4Text;
    private TextView sensitivityText;
    private TextView zoomText;

    /**
     * Axis the three upper filter buttons slide along: TRANSLATION_Y in portrait, TRANSLATION_X in
     * landscape, as chosen in onConfigurationChanged.
     */
    private Property<View, Float> property = View.TRANSLATION_Y;

    /**
     * True while the menu is fanned out; the fourth button's click reads it to choose between
     * opening the menu and applying its own filter.
     */
    private boolean isOpened = false;
    /**
     * Pixel height of the fourth filter button, taken after layout and used to space the
     * fanned-out buttons; it is 0 until the first layout pass.
     */
    private int filterHeight;
    private FilterLab filterLab;

    private ImageButton mTakePhotoButton;
    private CameraRenderer cameraRenderer;
    /**
     * Gates the "Dynamic" and "Enhance" filters; filled from the activity in onCreateView and
     * updated by its subscribe listener.
     */
    private boolean isSubscribed = false;


    public ImageAnalysisFragment() {
    }


    /**
     * Arguments go into a Bundle, so the system can restore uri and filter type when it recreates
     * the fragment.
     */
    public static ImageAnalysisFragment newInstance(Uri uri, int filterType) {
        ImageAnalysisFragment fragment = new ImageAnalysisFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE_URI, uri);
        args.putInt(ARG_FILTER_TYPE, filterType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, uri stays null and filterType stays 0, which setFilter treats as no
        // filter.
        if (getArguments() != null) {
            uri = getArguments().getParcelable(ARG_IMAGE_URI);
            filterType = getArguments().getInt(ARG_FILTER_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must implement BillingProvider, or this cast throws
        // ClassCastException.
        BillingProvider provider = (BillingProvider) getActivity();
        if (provider != null) {
            isSubscribed = provider.isSubscribed();
            // Keeps the field in step with later purchases; the lambda parameter has the same name
            // as the field, so the field needs "this".
            provider.setOnSubscribeListener(isSubscribed -> this.isSubscribed = isSubscribed);
        }
        // A FrameLayout wrapper is returned as the root so onConfigurationChanged can swap the
        // inflated layout inside it without replacing the fragment's view.
        frameLayout = new FrameLayout(getActivity());
        // Let the sensor decide the screen orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        View view = inflater.inflate(R.layout.fragment_image_analysis, container, false);
        frameLayout.addView(view);
        return frameLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // If loading throws IOException, bmp stays null and no rotation is tried.
            bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            bmp = rotateBitmapIfNeeded(bmp, PathUtils.getPathFromUri(getActivity(), uri));
        } catch (IOException e) {
            e.printStackTrace();
        }

        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The freshly inflated buttons start in their collapsed positions, so the open flag must
        // match.
        isOpened = false;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            property = View.TRANSLATION_X;
        } else {
            property = View.TRANSLATION_Y;
        }
        // Discards the old views and inflates the layout again, so the new orientation's resources
        // take effect.
        frameLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.fragment_image_analysis, null, false);
        frameLayout.addView(view);
        initView();
    }

    private void initView() {
        // Views are looked up first because the renderer below needs mImageView, and setFilter
        // needs the renderer.
        getAllViews();
        filterLab = FilterLab.getInstance(getActivity());
        mPresenter = new ImageAnalysisPresenter(this);
        fileName = String.valueOf(System.currentTimeMillis());
        cameraRenderer = new CameraRenderer(getActivity(), mImageView);

        setFilter(filterType);

        if (bmp != null) {
            // The ratio is width over height, e.g. 4000x3000 gives 1.333, so the view keeps the
            // photo's proportions.
            mImageView.setRatio(getRatio(bmp));
            mImageView.setImage(bmp);
        }
        createMenu();
        initButtons();
    }

    private void initButtons() {
        mBackButton.setOnClickListener(view -> getBack());

        // Height is only known after layout, so it is read in a global layout listener rather than
        // here.
        ViewTreeObserver viewTreeObserver = filterBtn4Layout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the height is measured once per initView.
                    filterBtn4Layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    filterHeight = filterBtn4Layout.getHeight();
                }
            });
        }

        filterBtn1Layout.setOnClickListener(view -> performOnFilterButtonClicked(filterBtn1Text));
        filterBtn2Layout.setOnClickListener(view -> performOnFilterButtonClicked(filterBtn2Text));
        filterBtn3Layout.setOnClickListener(view -> performOnFilterButtonClicked(filterBtn3Text));
        // The fourth button stays in place; the first tap fans out the other three, and a tap
        // while open applies the fourth button's own filter.
        filterBtn4Layout.setOnClickListener(view -> {
            if (!isOpened) {
                isOpened = true;
                getShowAnimation(property).start();
            } else {
                performOnFilterButtonClicked(filterBtn4Text);
            }
        });

        // Saving runs on the click thread before the toast and navigation, so the file is written
        // before the screen is left, and the toast tells whether it was.
        mSaveButton.setOnClickListener(view -> {
            boolean saved = mPresenter.saveImage(getContext(), getBitmap(), fileName);
            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), saved ? "Done!" : "Cannot be saved!", Toast.LENGTH_SHORT).show());
            getBack();
        });
    }

    private void performOnFilterButtonClicked(TextView buttonText) {
        // Buttons are told apart by their displayed title, which createMenu sets from FilterLab.
        String buttonTextString = buttonText.getText().toString();

        // Without a subscription, the two premium titles open the subscription dialog and the menu
        // stays open.
        if (!isSubscribed && (buttonTextString.equals("Dynamic") || buttonTextString.equals("Enhance"))) {
            openSubscriptionDialog();
        } else {
            // The filter is applied first; then FilterLab reorders its list, createMenu relabels
            // the buttons from the new order, and the menu collapses.
            setFilter(getClickedFilterType(buttonTextString));
            filterLab.changeFiltersOrder(filterType);
            createMenu();
            isOpened = false;
            getHideAnimation(property).start();
        }
    }

    /**
     * Assigns the filterType field as a side effect; an unmatched title leaves it unchanged and
     * returns the previous code.
     */
    private int getClickedFilterType(String buttonText) {
        switch (buttonText) {
            case "Default":
                filterType = 5;
                break;
            case "RainVision":
                filterType = 1;
                break;
            case "Enhance":
                filterType = 2;
                break;
            case "Dynamic":
                filterType = 4;
                break;
        }
        return filterType;
    }

    private void openSubscriptionDialog() {
        // Looks up the tag first, so repeated taps do not stack a second dialog.
        SubscriptionDialogFragment oldFragment = (SubscriptionDialogFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag("subscriptionDialog");
        if (oldFragment == null) {
            SubscriptionDialogFragment dialogFragment = new SubscriptionDialogFragment();
            dialogFragment.show(getActivity().getSupportFragmentManager(), "subscriptionDialog");
        }
    }

    private void getBack() {
        // Shows the day/night switch again and replaces this fragment with a new day camera
        // fragment; the transaction is not added to the back stack.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        getActivity().findViewById(R.id.day_night_switch).setVisibility(View.VISIBLE);
        Fragment dayCameraFragment = new DayModeCameraFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, dayCameraFragment)
                .commit();
    }

    /**
     * Codes other than 5, 1, 2 and 4 leave the view's current filter unchanged.
     */
    private void setFilter(int filterType) {
        switch (filterType) {
            case 5:
                mImageView.setFilter(cameraRenderer.applyFilter5());
                break;
            case 1:
                mImageView.setFilter(cameraRenderer.applyFilter1());
                break;
            case 2:
                mImageView.setFilter(cameraRenderer.applyFilter2());
                break;
            case 4:
                mImageView.setFilter(cameraRenderer.applyFilter4());
                break;
        }
    }

    private void getAllViews() {
        // Lookups go through the whole activity hierarchy, so these ids must be unique there.
        mBackButton = getActivity().findViewById(R.id.back_button);
        mSaveButton = getActivity().findViewById(R.id.save_button);
        mImageView = getActivity().findViewById(R.id.analysis_image_view);
        filterBtn1Layout = getActivity().findViewById(R.id.filter_btn1_layout_image);
        filterBtn2Layout = getActivity().findViewById(R.id.filter_btn2_layout_image);
        filterBtn3Layout = getActivity().findViewById(R.id.filter_btn3_layout_image);
        filterBtn4Layout = getActivity().findViewById(R.id.filter_btn4_layout_image);


        filterBtn1 = filterBtn1Layout.findViewById(R.id.filter_btn1_menu_image);
        filterBtn1Text = filterBtn1Layout.findViewById(R.id.filter_btn1_text_image);
        filterBtn2 = filterBtn2Layout.findViewById(R.id.filter_btn2_menu_image);
        filterBtn2Text = filterBtn2Layout.findViewById(R.id.filter_btn2_text_image);
        filterBtn3 = filterBtn3Layout.findViewById(R.id.filter_btn3_menu_image);
        filterBtn3Text = filterBtn3Layout.findViewById(R.id.filter_btn3_text_image);
        filterBtn4 = filterBtn4Layout.findViewById(R.id.filter_btn4_menu_image);
        filterBtn4Text = filterBtn4Layout.findViewById(R.id.filter_btn4_text_image);
    }

    /**
     * Buttons 1 to 4 show list entries 3 down to 0, so the fourth (always visible) button shows
     * the list's first entry; the list needs at least four entries or get throws
     * IndexOutOfBoundsException.
     */
    private void createMenu() {
        final List<Filter> filters = filterLab.getFilters();
        filterBtn1.setImageDrawable(filters.get(3).getImage());
        filterBtn1Text.setText(filters.get(3).getTitle());

        filterBtn2.setImageDrawable(filters.get(2).getImage());
        filterBtn2Text.setText(filters.get(2).getTitle());

        filterBtn3.setImageDrawable(filters.get(1).getImage());
        filterBtn3Text.setText(filters.get(1).getTitle());

        filterBtn4.setImageDrawable(filters.get(0).getImage());
        filterBtn4Text.setText(filters.get(0).getTitle());
    }

    private AnimatorSet getShowAnimation(Property<View, Float> property) {
        // Titles become visible before their alpha animates to 1, because the hide animation
        // leaves them INVISIBLE.
        filterBtn3Text.setVisibility(View.VISIBLE);
        filterBtn2Text.setVisibility(View.VISIBLE);
        filterBtn1Text.setVisibility(View.VISIBLE);

        // Gap in pixels, added once per step along with the measured button height.
        final int spaceBetween = 8;

        AnimatorSet animatorSet = new AnimatorSet();
        // Offsets are negative, so the buttons move up or left; with filterHeight 100, buttons 3,
        // 2 and 1 end at -108, -216 and -324.
        ObjectAnimator filterBtn3LayoutAnimatorY = ObjectAnimator.ofFloat(filterBtn3Layout, property, -(filterHeight + spaceBetween));
        ObjectAnimator filterBtn2LayoutAnimatorY = ObjectAnimator.ofFloat(filterBtn2Layout, property, -(filterHeight * 2 + spaceBetween * 2));
        ObjectAnimator filterBtn1LayoutAnimatorY = ObjectAnimator.ofFloat(filterBtn1Layout, property, -(filterHeight * 3 + spaceBetween * 3));
        ObjectAnimator filterBtn3LayoutAnimatorScaleX = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_X, 1);
        ObjectAnimator filterBtn2LayoutAnimatorScaleX = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_X, 1);
        ObjectAnimator filterBtn1LayoutAnimatorScaleX = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_X, 1);
        ObjectAnimator filterBtn3LayoutAnimatorScaleY = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_Y, 1);
        ObjectAnimator filterBtn2LayoutAnimatorScaleY = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_Y, 1);
        ObjectAnimator filterBtn1LayoutAnimatorScaleY = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_Y, 1);
        ObjectAnimator filterBtn3TextAlpha = ObjectAnimator.ofFloat(filterBtn3Text, View.ALPHA, 1);
        ObjectAnimator filterBtn2TextAlpha = ObjectAnimator.ofFloat(filterBtn2Text, View.ALPHA, 1);
        ObjectAnimator filterBtn1TextAlpha = ObjectAnimator.ofFloat(filterBtn1Text, View.ALPHA, 1);

        // Each animator is passed to play() with no before or after, so all twelve start together
        // and run for 300 ms.
        animatorSet.setDuration(300);
        animatorSet.play(filterBtn3LayoutAnimatorY);
        animatorSet.play(filterBtn2LayoutAnimatorY);
        animatorSet.play(filterBtn1LayoutAnimatorY);
        animatorSet.play(filterBtn3LayoutAnimatorScaleX);
        animatorSet.play(filterBtn2LayoutAnimatorScaleX);
        animatorSet.play(filterBtn1LayoutAnimatorScaleX);
        animatorSet.play(filterBtn3LayoutAnimatorScaleY);
        animatorSet.play(filterBtn2LayoutAnimatorScaleY);
        animatorSet.play(filterBtn1LayoutAnimatorScaleY);
        animatorSet.play(filterBtn3TextAlpha);
        animatorSet.play(filterBtn2TextAlpha);
        animatorSet.play(filterBtn1TextAlpha);

        return animatorSet;
    }

    private AnimatorSet getHideAnimation(Property<View, Float> property) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Collapsing moves the three buttons to 5 pixels along the axis, shrinks them to 90% and
        // fades their titles to 0.
        ObjectAnimator filterBtn3LayoutAnimatorY = ObjectAnimator.ofFloat(filterBtn3Layout, property, 5);
        ObjectAnimator filterBtn2LayoutAnimatorY = ObjectAnimator.ofFloat(filterBtn2Layout, property, 5);
        ObjectAnimator filterBtn1LayoutAnimatorY = ObjectAnimator.ofFloat(filterBtn1Layout, property, 5);
        ObjectAnimator filterBtn3LayoutAnimatorScaleX = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_X, 0.9f);
        ObjectAnimator filterBtn2LayoutAnimatorScaleX = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_X, 0.9f);
        ObjectAnimator filterBtn1LayoutAnimatorScaleX = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_X, 0.9f);
        ObjectAnimator filterBtn3LayoutAnimatorScaleY = ObjectAnimator.ofFloat(filterBtn3Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator filterBtn2LayoutAnimatorScaleY = ObjectAnimator.ofFloat(filterBtn2Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator filterBtn1LayoutAnimatorScaleY = ObjectAnimator.ofFloat(filterBtn1Layout, View.SCALE_Y, 0.9f);
        ObjectAnimator filterBtn3TextAlpha = ObjectAnimator.ofFloat(filterBtn3Text, View.ALPHA, 0);
        ObjectAnimator filterBtn2TextAlpha = ObjectAnimator.ofFloat(filterBtn2Text, View.ALPHA, 0);
        ObjectAnimator filterBtn1TextAlpha = ObjectAnimator.ofFloat(filterBtn1Text, View.ALPHA, 0);

        animatorSet.setDuration(300);
        animatorSet.play(filterBtn3LayoutAnimatorY);
        animatorSet.play(filterBtn2LayoutAnimatorY);
        animatorSet.play(filterBtn1LayoutAnimatorY);
        animatorSet.play(filterBtn3LayoutAnimatorScaleX);
        animatorSet.play(filterBtn2LayoutAnimatorScaleX);
        animatorSet.play(filterBtn1LayoutAnimatorScaleX);
        animatorSet.play(filterBtn3LayoutAnimatorScaleY);
        animatorSet.play(filterBtn2LayoutAnimatorScaleY);
        animatorSet.play(filterBtn1LayoutAnimatorScaleY);
        animatorSet.play(filterBtn3TextAlpha);
        animatorSet.play(filterBtn2TextAlpha);
        animatorSet.play(filterBtn1TextAlpha);

        // Titles are hidden only once the fade finishes, so they do not vanish mid-animation.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterBtn3Text.setVisibility(View.INVISIBLE);
                filterBtn2Text.setVisibility(View.INVISIBLE);
                filterBtn1Text.setVisibility(View.INVISIBLE);
            }
        });

        return animatorSet;
    }

    private Bitmap getBitmap() {
        // Renders the source image through the current GPU filter; this filtered copy is what the
        // save button writes.
        return mImageView.getGPUImage().getBitmapWithFilterApplied();
    }

    private Bitmap rotateBitmapIfNeeded(Bitmap bitmap, String path) {
        try {
            ExifInterface ei = new ExifInterface(path);
            // A missing tag gives ORIENTATION_UNDEFINED, which matches no case below.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Only the three rotations are undone; mirrored and transposed orientations return the
            // bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = TransformationUtils.rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = TransformationUtils.rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = TransformationUtils.rotateImage(bitmap, 270);
                    break;
            }

            return bitmap;

        } catch (IOException e) {
            // If EXIF cannot be read, the unrotated bitmap is returned, so loading still succeeds.
            e.printStackTrace();
        }
        return bitmap;
    }

    private float getRatio(Bitmap bitmap) {
        // Float division keeps fractions, e.g. 1080x1920 gives 0.5625.
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
