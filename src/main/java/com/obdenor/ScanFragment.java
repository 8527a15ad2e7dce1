/*
 * Scan screen with a looping pulse on scan_img, a start button and a link to the product page in
 * WebViewActivity. The start button requests location through App and then notifies
 * fragmentCallback. The pulse is two animations passing control through end listeners: the set
 * ends by starting the fade-out, and the fade-out ends by restarting the set. initView builds the
 * loop and starts it; onDestroyView stops it.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import application.App;

import com.zuipro.obdenor.R;

/**
 * 扫描Fragment
 *
 */
@SuppressLint("ValidFragment") 
public class ScanFragment extends BaseFragment {
    
    private Context context;
    
    private ImageView scan_img;
	
	private AnimationSet animationSet;
	
	private AlphaAnimation fadeInAnimation;
	
	private AlphaAnimation fadeOutAnimation;
	
	private ScaleAnimation animator;
	
	/**
	 * Optional: startScan skips it when null, which it is after the no-argument constructor.
	 */
	public FragmentCallback fragmentCallback;
	
	public ScanFragment(Context context, FragmentCallback fragmentCallback) {
		this.context = context;
		this.fragmentCallback = fragmentCallback;
	}

	/**
	 * For the system, which recreates the fragment with its host; the context is then the host.
	 */
	public ScanFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scan_bluetooth, container, false);
		// Covers the no-argument constructor, which leaves context null.
		if (context == null) context = getActivity();
		
        initView(rootView);
		
		return rootView;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		if(animator != null){
		}
	}
	
	/**
	 * Nulling each animation after cancelling it matters. Both end listeners check for null, so
	 * the scan loop cannot restart once the view is gone. The set goes first: cancelling the
	 * fade-out runs its end listener, which restarts the set while the set is still there.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(animationSet != null){
			animationSet.cancel();
			animationSet = null;
		}
		if(animator != null){
			animator.cancel();
			animator = null;
		}
		if(fadeInAnimation != null){
			fadeInAnimation.cancel();
			fadeInAnimation = null;
		}
		if(fadeOutAnimation != null){
			fadeOutAnimation.cancel();
			fadeOutAnimation = null;
		}
		
	}

	private View.OnClickListener scanListener = new View.OnClickListener() {
		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2) 
		@Override
		public void onClick(View v) {
			startScan();
		}
	};	
	
	private View.OnClickListener jumpListener = new View.OnClickListener() {
		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2) 
		@Override
		public void onClick(View v) {
			WebViewActivity.toWebUrlView(context, "/product.html");
		}
	};

	
	@SuppressLint("NewApi")
	private void startScan () {
		App.getAppInstance().requestLocation(null);
		if( null != fragmentCallback ) fragmentCallback.onCallback();
	}

	public void initView (View rootView) {
		scan_img = (ImageView)rootView.findViewById(R.id.scan_img);
		TextView startBtn = (TextView) rootView.findViewById(R.id.start_found);
		startBtn.setOnClickListener(scanListener);
		View loginBtn = rootView.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(jumpListener);

		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(1500);
		
		// No pivot is given, so the image scales between 90% and 100% from its top-left corner.
		animator = new ScaleAnimation(0.9f,  1.0f ,0.9f, 1.0f);
		animator.setDuration(4000);
		animator.setFillAfter(false);
		
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(1500);
		// Keeps the image at alpha 0 after fading out until the set starts it again.
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setFillBefore(false);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(animationSet != null)
					scan_img.startAnimation(animationSet);
			}
		});
		
		// false lets each child keep its own interpolator. Both children start together, so the
		// set ends with the longer 4000 ms scale, and with the 1500 ms fade-out one cycle lasts
		// 5.5 s.
		animationSet = new AnimationSet(false);
		animationSet.setAnimationListener(new Animation.AnimationListener () {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(fadeOutAnimation != null) 
					scan_img.startAnimation(fadeOutAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		animationSet.addAnimation(fadeInAnimation);
		animationSet.addAnimation(animator);
		
		scan_img.startAnimation(animationSet);
	}

}
