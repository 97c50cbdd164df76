/*
 * Runs a four-page introductory tour that shows one page layout at a time and moves between pages
 * with the previous and next buttons. tourViewIndex is the only navigation state: each click hides
 * the layout at the old index and shows the one at the new index. Stepping back from the first
 * page or past the last one adds the entry screen over the tour, and only finishing the last page
 * stores a tour-completed flag. On start the action bar is hidden and the welcome logo and text
 * are animated in.
 */
package com.welretec.android.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.utils.ObscuredSharedPreferences;
import com.welretec.android.views.KSButton;

public class KSTourFragment extends KSFragment implements KSButtonClick {
  private static final String TAG = "KSTourFragment";
  private ViewGroup welcomeLayout;
  private ViewGroup sendLayout;
  private ViewGroup receiveLayout;
  private ViewGroup printLayout;
  /**
   * The order of this array is the tour order, and tourViewIndex indexes into it.
   */
  private ViewGroup[] tourLayouts = new ViewGroup[4];
  private KSButton prevButton;
  private int tourViewIndex;
  private ImageView welreTecImageLogo;
  private ImageView welreTecImageText;
  /**
   * Must be set before the view is created; it opens the tour on the last page with the previous
   * button showing.
   */
  boolean startAtEndOfTour;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_tour, container, false);
    
    welcomeLayout = (ViewGroup) view.findViewById(R.id.fragment_tour_layout_welcome);
    sendLayout = (ViewGroup) view.findViewById(R.id.fragment_tour_layout_send);
    receiveLayout = (ViewGroup) view.findViewById(R.id.fragment_tour_layout_receive);
    printLayout = (ViewGroup) view.findViewById(R.id.fragment_tour_layout_print);
    
    tourLayouts[0] = welcomeLayout;
    tourLayouts[1] = sendLayout;
    tourLayouts[2] = receiveLayout;
    tourLayouts[3] = printLayout;
    
    prevButton = (KSButton) view.findViewById(R.id.fragment_tour_button_prev);
    
    if (startAtEndOfTour) {
      welcomeLayout.setVisibility(View.GONE);
      sendLayout.setVisibility(View.GONE);
      receiveLayout.setVisibility(View.GONE);
      printLayout.setVisibility(View.VISIBLE);
      tourViewIndex = 3;
    } else {
      // When starting on page 0 there is nothing to go back to.
      prevButton.setVisibility(View.GONE);
    }
    
    welreTecImageLogo = (ImageView) welcomeLayout.findViewById(R.id.fragment_tour_welcome_image);
    welreTecImageText = (ImageView) welcomeLayout.findViewById(R.id.fragment_tour_welcome_text_image);

    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getSherlockActivity().getSupportActionBar().hide();
    KSUtils.recordEvent(R.string.km_tour, getActivity().getApplicationContext());
    
    // With zero delay the animation still runs on a later pass of the main thread's queue, not
    // inside onActivityCreated.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        final Animation flyInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
        final Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeAnimation.setDuration(1000L); // 1 second
        flyInAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) { }
          @Override
          public void onAnimationRepeat(Animation animation) { }
          @Override
          public void onAnimationEnd(Animation animation) {
            // The text fades in over one second, and only after the logo has finished flying in.
            welreTecImageText.startAnimation(fadeAnimation);
            welreTecImageText.setVisibility(View.VISIBLE);
          }
        });
        welreTecImageLogo.startAnimation(flyInAnimation);
      }
      }, 0);
  }
  
  @Override
  public void onButtonClick(View v) {
    switch (v.getId()) {
    case R.id.fragment_tour_button_prev:
      tourViewIndex--;
      // Going back from page 0 adds the entry screen over the tour and resets the index, without
      // marking the tour completed.
      if (tourViewIndex < 0) {
        // go back to the entry screen
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.none, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.add(android.R.id.content, new KSEntryFragment());
        ft.commit();
        tourViewIndex = 0;
      } else {
        // The index was already decremented, so index + 1 is the page being left.
        tourLayouts[tourViewIndex + 1].setVisibility(View.GONE);
        tourLayouts[tourViewIndex].setVisibility(View.VISIBLE);
      }
      break;
    case R.id.fragment_tour_button_next:
      tourViewIndex++;
      // Moving past page 3 finishes the tour.
      if (tourViewIndex > tourLayouts.length - 1) {
        // go back to the entry screen
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.none, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.add(android.R.id.content, new KSEntryFragment());
        ft.commit();
        tourViewIndex = 0;
        // The completion flag goes into the obscured preferences and is written by commit.
        SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(),
            getActivity().getSharedPreferences(getActivity().getString(R.string.kPrefsStorage), 0));
        ObscuredSharedPreferences.Editor editor = (ObscuredSharedPreferences.Editor) prefs.edit();
        editor.putBoolean(getActivity().getString(R.string.kPrefsTourCompleted), true).commit();
      } else {
        tourLayouts[tourViewIndex - 1].setVisibility(View.GONE);
        tourLayouts[tourViewIndex].setVisibility(View.VISIBLE);        
      }
      break;
    default:
      break;
    }
    
    // Runs after every click, including unknown ids, so the previous button is hidden only on page
    // 0.
    if (tourViewIndex == 0) {
      prevButton.setVisibility(View.GONE);
    } else {
      prevButton.setVisibility(View.VISIBLE);
    }
  }
}
