/*
 * Hosts the collection screen's two header tabs and swaps a child fragment below them: the image
 * tab shows a CollectionFragment, and the like tab, offered only with a user session, shows a
 * CollectionLikeFragment. A pyramid image under the header is resized by animation to a width
 * stored for each tab, so its edge follows the selected tab. The child fragment manager is
 * published in a static field so the static show helpers can swap content from outside an
 * instance. The active tab survives in the host CollectionFA's isActive flag: selectImageTab and
 * selectLikeTab write it, and onResume reads it to restore that tab.
 */
package com.pelvinor.main.collection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.utility.ResizeAnimation;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;

/*
 * Collection main page
 */

public class CollectionMainFragment extends Fragment {

    protected Button	imageColButton, likeColButton, deleteMultiButton, confirmButton, backButton;

    // imagelistfragment
    private CollectionFragment imageFragment = new CollectionFragment();

    /**
     * Static and reassigned in every onCreateView, so the static helpers always act on the child
     * manager of the most recently created instance. Before any view is created, and after that
     * instance's view is destroyed, it is null.
     */
    public static FragmentManager childFragmentManager;

    private ImageView pyramidImage, imageIcon, likeIcon;
    private TextView	imageText, likeText;
    private RelativeLayout topBar;

    /**
     * array to save pyramid width for different tabs
     */
    int tabOffsets[] = new int[2];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_fa_main, container, false);

        // Published before the view is returned so that onResume, which calls
        // showFragmentWithBackStack, and any outside caller of the static helpers find a manager;
        // while it is null, replaceFragment returns without doing anything.
        childFragmentManager = getChildFragmentManager();

        initViews(view);

        topBar = (RelativeLayout) view.findViewById(R.id.top_bar);

        // Passing false marks the image button selected and animates the pyramid toward
        // tabOffsets[0]; it must follow initViews, which looks up the buttons and fills
        // tabOffsets.
        setTabSelected(imageColButton, false);
        return view;
    }

    /**
     * replace the fragment shown in the child container
     * 
     * @param fragment
     */
    public static void showFragment(Fragment fragment) {
        replaceFragment(fragment, false);
    }

    public static void showFragmentWithBackStack(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    // the back stack flag is not used, both variants only replace the fragment
    private static void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // A swap requested before any view exists, or after the view is gone, is dropped instead
        // of failing.
        if (childFragmentManager == null) {
            return;
        }
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        // Replaces whatever sits in the simple_fragment container; commit is asynchronous, so the
        // new child appears on a later pass of the main thread.
        transaction.replace(R.id.simple_fragment, fragment);

        transaction.commit();
    }

    private void animatePyramid(final int index) {
        ViewGroup.LayoutParams lp = pyramidImage.getLayoutParams();
        // Only the width animates, from the current layout width to the tab's stored offset; the
        // height is passed as both start and end.
        ResizeAnimation resizeAnimation = new ResizeAnimation(pyramidImage, lp.width, lp.height,
                tabOffsets[index], lp.height);
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The target width is written into the layout params once the animation ends, so
                // the final size is held by the params themselves and the next animation starts
                // from it.
                ViewGroup.LayoutParams lp = pyramidImage.getLayoutParams();
                lp.width = tabOffsets[index];
                pyramidImage.setLayoutParams(lp);
            }
        });
        pyramidImage.startAnimation(resizeAnimation);
    }

    private void initViews(View view) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The screen width in pixels comes from the default display and drives both pyramid widths
        // below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        deleteMultiButton = (Button) view.findViewById(R.id.delete_multi);
        confirmButton = (Button) view.findViewById(R.id.confirm);
        // The multi-delete button is shown only when a user session exists; the check runs once,
        // when the view is built.
        if (Main.hasUserSession()) {
            deleteMultiButton.setVisibility(View.VISIBLE);
        } else {
            deleteMultiButton.setVisibility(View.GONE);
        }

        imageIcon = (ImageView) view.findViewById(R.id.image_icon);
        likeIcon = (ImageView) view.findViewById(R.id.like_icon);

        pyramidImage = (ImageView) view.findViewById(R.id.pyramid);

        // Index 0 is half the screen width and index 1 is one and a half times it, e.g. 540 and
        // 1620 on a 1080 px screen; integer division drops any odd pixel.
        tabOffsets[0] = displaymetrics.widthPixels / 2;
        tabOffsets[1] = displaymetrics.widthPixels * 3 / 2;

        imageText = (TextView) view.findViewById(R.id.image_text);
        likeText = (TextView) view.findViewById(R.id.like_text);

        imageColButton = (Button) view.findViewById(R.id.image_col);
        likeColButton = (Button) view.findViewById(R.id.like_col);
        backButton = (Button) view.findViewById(R.id.back);

        imageColButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the image tab re-enables the like button, swaps the content and moves
                // the pyramid back to the first offset.
                likeColButton.setEnabled(true);
                selectImageTab();
                animatePyramid(0);
            }
        });
        // Starts the pyramid at the image tab's width, so the first animation, run from
        // onCreateView, begins from a known size.
        ViewGroup.LayoutParams lp = pyramidImage.getLayoutParams();
        lp.width = tabOffsets[0];
        pyramidImage.setLayoutParams(lp);

        likeColButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a session the like tab is not selected: a toast is shown, and the
                // content, the pyramid and the isActive flag stay as they were.
                if (Main.hasUserSession()) {
                    selectLikeTab();
                    animatePyramid(1);
                } else {
                    UiHelper.showNoServerToast(getActivity());
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host's tab widget to its first tab; the host instance and its
                // TabHost are both checked for null, and if either is missing the click does
                // nothing.
                Main main = Main.getInstance();
                if (main != null) {
                    TabHost th = main.getTabHost();
                    if (th != null) {
                        th.setCurrentTab(0);
                    }
                }
            }
        });
    }

    /**
     * set the selected state of a header button and move the pyramid to a selected one
     */
    private void setTabSelected(Button tabButton, boolean isSelected) {
        // Passing true clears the button's selected state; passing false sets it and, for the two
        // tab buttons, animates the pyramid to that tab's offset, while any other button is only
        // marked selected.
        if (isSelected) {
            tabButton.setSelected(false);
        } else {
            tabButton.setSelected(true);
            if (tabButton == imageColButton) {
                animatePyramid(0);
            } else if (tabButton == likeColButton) {
                animatePyramid(1);
            }
        }
    }

    private void selectImageTab() {
        setTabSelected(imageColButton, false);
        setTabSelected(likeColButton, true);

        imageIcon.setImageResource(R.drawable.drag_down2);
        likeIcon.setImageResource(R.drawable.like);

        imageText.setTextColor(getResources().getColor(R.color.cyphy_purple));
        likeText.setTextColor(getResources().getColor(R.color.profile_gray));

        ((CollectionFA) getActivity()).isActive = false;
        // The isActive value written just above is what onResume reads; a new CollectionFragment
        // is built on each switch, separate from the imageFragment instance that onResume shows.
        showFragment(new CollectionFragment());
    }

    private void selectLikeTab() {
        setTabSelected(imageColButton, true);
        setTabSelected(likeColButton, false);

        imageIcon.setImageResource(R.drawable.drag_up2);
        likeIcon.setImageResource(R.drawable.likeb);

        imageText.setTextColor(getResources().getColor(R.color.profile_gray));
        likeText.setTextColor(getResources().getColor(R.color.cyphy_purple));

        ((CollectionFA) getActivity()).isActive = true;
        // Mirror of selectImageTab: isActive becomes true so the next onResume reselects this tab,
        // and a new CollectionLikeFragment replaces the child.
        showFragment(new CollectionLikeFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared only while the static still holds this instance's child manager; if a newer
        // instance has already replaced it, that newer value is kept.
        if (childFragmentManager == getChildFragmentManager()) {
            childFragmentManager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The host activity's parent is cast to Main, so this fragment expects a CollectionFA
        // nested inside Main; the tab bar is made visible on every resume.
        Main main = (Main) getActivity().getParent();
        main.getTabWidget().setVisibility(View.VISIBLE);
        TabBarVisibility.setTabBarVisible(true);

        // isActive chooses the tab to restore: true reruns selectLikeTab, which also rebuilds the
        // like child; false shows the kept imageFragment without touching the header state.
        if (((CollectionFA) getActivity()).isActive) {
            selectLikeTab();
        } else {
            showFragmentWithBackStack(imageFragment);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state and does not call super
    }

    /**
     * Returns the header bar found in onCreateView; it is null before the first view is built.
     */
    protected RelativeLayout getTopBar() {
        return topBar;
    }

}
