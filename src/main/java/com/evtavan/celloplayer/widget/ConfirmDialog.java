/*
 * Shows a confirmation sheet built from an inflated layout inside a full-screen, focusable
 * PopupWindow. showDetailed() fills the title, message and one or two buttons, starts the
 * slide-in, then shows the window; show() is the shortcut with no cancel label. Every close path
 * in this class goes through an overridden dismiss() that slides the sheet down before really
 * closing. animLayer and animBg are shared between the show call and the delayed runnables, and
 * each show replaces them.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

/**
 * Bottom sheet in a full-screen PopupWindow that slides in and out. The anchor is only passed to
 * showAtLocation.
 */
public final class ConfirmDialog {
	private Context ctx;
	/**
	 * Null until showDetailed() runs; isShowing() checks for that.
	 */
	private PopupWindow pop;
	private View anchor;
	private View animLayer;
	private View animBg;
	
	public ConfirmDialog(Context ctx, View anchor){
		this.ctx = ctx;
		this.anchor = anchor;
	}
	
	/**
	 * Called before showAtLocation(), while the sheet has no height yet, so the height is read
	 * inside the runnable after 30 ms. The sheet then slides up from one height below its place
	 * over 250 ms, and fill-after keeps it in its final position.
	 */
	private void animateIn(){
		animLayer.setVisibility(View.INVISIBLE);
		animBg.setVisibility(View.INVISIBLE);
		animLayer.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				animLayer.clearAnimation();
				animBg.clearAnimation();
				TranslateAnimation anim = new TranslateAnimation(0f, 0f, animLayer.getHeight(), 0f);
				anim.setDuration(250);
				anim.setInterpolator(new LinearInterpolator());
				anim.setFillAfter(true);
				animLayer.setVisibility(View.VISIBLE);
				animLayer.startAnimation(anim );
				animBg.setVisibility(View.VISIBLE);
			}
		}, 30);
	}
	
	public void dismiss(){
		pop.dismiss();
	}
	
	public boolean isShowing(){
		return pop != null && pop.isShowing();
	}
	
	/**
	 * Receives the tapped confirm view just before the dismiss animation starts; cancel and
	 * background taps never call it.
	 */
	public interface ConfirmListener{
		void onConfirm(View v);
	}
	
	
	public void show(String title, String msg, String label, final ConfirmListener listener){
		showDetailed(title, msg, label, null, false, listener);
	}
	
	/**
	 * detail is parsed as HTML and scrolls in its view, and detailCenter switches to the msg_short
	 * view. A non-empty cancelLabel selects the two-button row; otherwise a single button is
	 * shown, with okLabel as its text when given.
	 */
	public void showDetailed(String title, String detail, String okLabel, String cancelLabel, boolean detailCenter, final ConfirmListener listener){
		LayoutInflater  inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View popup = inflater.inflate(R.layout.lingxintech_confirm_dialog, null);
		
		
		
		TextView titleV = (TextView)popup.findViewById(R.id.confirm_dilog_title);
		if(!TextUtils.isEmpty(title)){
			titleV.setText(title);
		}else{
			titleV.setVisibility(View.GONE);
			titleV.setPadding(0, 0, 0, 0);
		}
		
		if(detailCenter){
			popup.findViewById(R.id.confirm_dilog_msg).setVisibility(View.GONE);
			TextView cont = (TextView)popup.findViewById(R.id.confirm_dilog_msg_short);
			cont.setVisibility(View.VISIBLE);
			cont.setText(Html.fromHtml(detail));
			cont.setMovementMethod(ScrollingMovementMethod.getInstance());
		}else{
			TextView cont = (TextView)popup.findViewById(R.id.confirm_dilog_msg);
			cont.setText(Html.fromHtml(detail));
			cont.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		
		if(!TextUtils.isEmpty(cancelLabel)){
			popup.findViewById(R.id.media_more_cancel).setVisibility(View.GONE);
			popup.findViewById(R.id.media_more_ok_cancel).setVisibility(View.VISIBLE);
			TextView okButton = (TextView)popup.findViewById(R.id.media_more_ok_tv);
			if(!TextUtils.isEmpty(okLabel)){
				okButton.setText(okLabel);
			}
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onConfirm(v);
					}
					dismiss();
				}
			});
			TextView cancelTv = (TextView)popup.findViewById(R.id.media_more_cancel_tv2);
			cancelTv.setText(cancelLabel);
			cancelTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}else{
			// The single-button row reuses the cancel ids but still runs the listener.
			popup.findViewById(R.id.media_more_cancel).setVisibility(View.VISIBLE);
			popup.findViewById(R.id.media_more_ok_cancel).setVisibility(View.GONE);
			TextView cancelTv = (TextView)popup.findViewById(R.id.media_more_cancel_tv);
			if(!TextUtils.isEmpty(okLabel)){
				cancelTv.setText(okLabel);
			}
			popup.findViewById(R.id.media_more_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onConfirm(v);
					}
					dismiss();
				}
			});
		}
		animLayer = popup.findViewById(R.id.confirm_dialog_anim_layer);
		animBg = popup.findViewById(R.id.confirm_dialog_anim_bg);
		animBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		animateIn();
		
		// dismiss() waits 30 ms, slides animLayer down by its height over 250 ms, and calls the
		// real PopupWindow dismissal only from onAnimationEnd. As a result the window stays open
		// for about 280 ms after each request.
		pop = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true){
			private void dismissNow(){
				super.dismiss();
			}
			@Override
			public void dismiss() {
				animLayer.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						animLayer.clearAnimation();
						animBg.clearAnimation();
						TranslateAnimation anim = new TranslateAnimation(0, 0, 0, animLayer.getHeight());
						anim.setDuration(250);
						anim.setFillAfter(true);
						anim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								dismissNow();
								
							}
						});
						animLayer.setVisibility(View.VISIBLE);
						animLayer.startAnimation(anim );
						
					}
				}, 30);
			}
		};
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		// The window background is black at alpha 0x33, which dims the screen behind the sheet.
		ColorDrawable dw = new ColorDrawable(0x33000000);
		pop.setBackgroundDrawable(dw);
		pop.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		// A tap on the root outside the handled children closes without confirming.
		popup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	
}
