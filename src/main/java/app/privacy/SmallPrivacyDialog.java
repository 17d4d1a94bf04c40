/*
 * Shows a full-screen popup with a privacy prompt from a second layout, links two agreement titles
 * in its text to web pages, and tells a listener whether the user agreed or chose to quit. show
 * builds the view, wires the buttons, adds the link spans, starts the fade-in and opens the popup,
 * in that order. animLayer, animBg and popup are assigned only in show, so dismiss and animateIn
 * depend on it having run. The overridden dismiss fades the content out over 250 ms and only then
 * closes the window.
 */
package app.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

public final class SmallPrivacyDialog {

	private Context context;
	private View anchor;

	private PopupWindow popup;
	private View animLayer;
	private View animBg;

	public SmallPrivacyDialog(Context context, View anchor) {
		this.context = context;
		this.anchor = anchor;
	}

	/**
	 * popup is null until show runs, so calling this first throws NullPointerException; it reaches
	 * the animated dismiss override.
	 */
	public void dismiss() {
		popup.dismiss();
	}

	public void show(SmallPrivacyListener listener) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.lingxintech_privacy_dialog2, null);
		v.findViewById(R.id.media_more_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be null; either way the dialog then starts its fade-out.
				if (listener != null)
					listener.onAgree(v);
				dismiss();
			}
		});
		v.findViewById(R.id.media_more_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button reports onQuit rather than a refusal, then closes the dialog.
				if (listener != null)
					listener.onQuit(v);
				dismiss();
			}
		});

		// Both views must be found before animateIn below, which uses them.
		animLayer = v.findViewById(R.id.confirm_dialog_anim_layer);
		animBg = v.findViewById(R.id.confirm_dialog_anim_bg);

		TextView privacyTips = (TextView) v.findViewById(R.id.privacy_tips);
		// LinkMovementMethod lets taps reach the ClickableSpans added below.
		privacyTips.setMovementMethod(LinkMovementMethod.getInstance());

		CharSequence text = privacyTips.getText();
		// A missing title gives -1 and skips the link; 13 is the title's length with both
		// brackets, so a title at index 10 spans 10 to 23.
		int startUser = text.toString().lastIndexOf("《掌上小提琴服务许可协议》");
		if (startUser >= 0) {
			((Spannable) text).setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// A missing handler for the VIEW intent makes startActivity throw; it is
					// caught and printed, so the tap has no effect.
					try {
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setData(Uri.parse("http://service.example/violinplayer/agreement1.html"));
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Link text is drawn in a fixed blue, without underline or shadow.
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#4169E1"));
					ds.setUnderlineText(false);
					ds.clearShadowLayer();
				}
			}, startUser, startUser + 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// The privacy title is 11 characters with brackets, so one at index 30 spans 30 to 41.
		int startPolicy = text.toString().lastIndexOf("《掌上小提琴隐私协议》");
		if (startPolicy >= 0) {
			((Spannable) text).setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					try {
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setData(Uri.parse("http://service.example/violinplayer/agreement.html"));
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#4169E1"));
					ds.setUnderlineText(false);
					ds.clearShadowLayer();
				}
			}, startPolicy, startPolicy + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Sets both layers invisible at once and starts the fade-in from a Runnable posted 30 ms
		// later.
		animateIn();

		popup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
			// fades the content out before the window is really dismissed
			public void dismiss() {
				// The fade-out runs on animLayer alone; animBg only has its animation cleared.
				animLayer.postDelayed(new Runnable() {
					public void run() {
						animLayer.clearAnimation();
						animBg.clearAnimation();

						AlphaAnimation anim = new AlphaAnimation(1f, 0f);
						anim.setDuration(250);
						anim.setFillAfter(true);
						anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								// Uses the helper because super in this nested listener would
								// refer to the listener, and calling dismiss() would loop back
								// into this override.
								superDismiss();
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});

						animLayer.setVisibility(View.VISIBLE);
						animLayer.startAnimation(anim);
					}
				}, 30L);
			};

			private void superDismiss() {
				super.dismiss();
			}
		};

		// Replaces the focusable value passed to the constructor; set before showAtLocation so it
		// takes effect for this showing.
		popup.setFocusable(false);
		popup.setTouchable(true);
		popup.setOutsideTouchable(false);

		// 0x33000000 is black at alpha 51 of 255, about 20 percent, dimming everything behind the
		// dialog.
		ColorDrawable dw = new ColorDrawable(0x33000000);
		popup.setBackgroundDrawable(dw);

		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * One AlphaAnimation drives both views, and fillAfter holds them fully opaque after 250 ms.
	 */
	public void animateIn() {
		animLayer.setVisibility(View.INVISIBLE);
		animBg.setVisibility(View.INVISIBLE);
		animLayer.postDelayed(new Runnable() {
			@Override
			public void run() {
				animLayer.clearAnimation();
				animBg.clearAnimation();

				AlphaAnimation anim = new AlphaAnimation(0f, 1f);
				anim.setDuration(250);
				anim.setInterpolator(new LinearInterpolator());
				anim.setFillAfter(true);

				animLayer.setVisibility(View.VISIBLE);
				animLayer.startAnimation(anim);
				animBg.setVisibility(View.VISIBLE);
				animBg.startAnimation(anim);
			}
		}, 30L);
	}

	/**
	 * Exactly one of these is called per button press, with the pressed view, before the dialog
	 * closes.
	 */
	public interface SmallPrivacyListener {

		void onAgree(View v);

		void onQuit(View v);

	}

}
