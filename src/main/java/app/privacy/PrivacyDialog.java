/*
 * Shows a full-screen popup with a privacy prompt, turns two agreement titles in its text into
 * links that open web pages, and reports the user's agree or refuse choice to a listener. show
 * inflates the layout, wires both buttons, adds the link spans, starts the fade-in and finally
 * opens the popup. The animLayer and animBg fields are set in show and are used by animateIn and
 * by the popup's overridden dismiss, so both need show to have run first. Closing fades the
 * content out over 250 ms before the window really goes away.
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

public final class PrivacyDialog {

	private Context context;
	private View anchor;

	private PopupWindow popup;
	private View animLayer;
	private View animBg;

	public PrivacyDialog(Context context, View anchor) {
		this.context = context;
		this.anchor = anchor;
	}

	/**
	 * popup is created only in show, so calling this earlier throws NullPointerException; the call
	 * goes to the overridden dismiss, which fades out first.
	 */
	public void dismiss() {
		this.popup.dismiss();
	}

	/**
	 * Returns false before show has created the popup.
	 */
	public boolean isShowing() {
		return popup != null && popup.isShowing();
	}

	public void show(PrivacyListener listener) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.lingxintech_privacy_dialog, null);
		v.findViewById(R.id.media_more_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is optional; after it is told, dismiss starts the fade-out that
				// closes the window.
				if (listener != null)
					listener.onAgree(v);
				dismiss();
			}
		});
		v.findViewById(R.id.media_more_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onRefuse(v);
				dismiss();
			}
		});

		// These must be set before animateIn runs below, since it uses both views.
		animLayer = v.findViewById(R.id.confirm_dialog_anim_layer);
		animBg = v.findViewById(R.id.confirm_dialog_anim_bg);

		TextView privacyTips = (TextView) v.findViewById(R.id.privacy_tips);
		// Without LinkMovementMethod, taps on the ClickableSpans below would not reach their
		// onClick.
		privacyTips.setMovementMethod(LinkMovementMethod.getInstance());

		CharSequence text = privacyTips.getText();
		// lastIndexOf gives -1 when the title is absent, and then no link is added; the span
		// length 13 is the title's length including both brackets, so a title at index 20 spans 20
		// to 33.
		int startUser = text.toString().lastIndexOf("《掌上大提琴服务许可协议》");
		if (startUser >= 0) {
			((Spannable) text).setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// startActivity throws when no app handles the VIEW intent; the error is only
					// printed, so the tap does nothing.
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
					// Draws the link in a fixed blue with no underline and no shadow.
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#4169E1"));
					ds.setUnderlineText(false);
					ds.clearShadowLayer();
				}
			}, startUser, startUser + 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Same lookup for the 11-character privacy title, so a title at index 40 spans 40 to 51.
		int startPolicy = text.toString().lastIndexOf("《掌上大提琴隐私协议》");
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

		// Hides both layers now; the fade-in itself runs from a Runnable posted 30 ms later.
		animateIn();

		// The window fills the screen, so the dim background covers all of it.
		popup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
			// fades the content out before the window is really dismissed
			public void dismiss() {
				// Only animLayer fades out; animBg just has its animation cleared.
				animLayer.postDelayed(new Runnable() {
					public void run() {
						animLayer.clearAnimation();
						animBg.clearAnimation();

						AlphaAnimation anim = new AlphaAnimation(1f, 0f);
						anim.setDuration(250);
						anim.setFillAfter(true);
						anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								// Goes through the helper because super inside the nested listener
								// would mean the listener's own class, and calling dismiss() here
								// would start the fade again.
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

		// Overrides the focusable flag given to the constructor; these settings come before
		// showAtLocation so they apply to this showing.
		popup.setFocusable(false);
		popup.setTouchable(true);
		popup.setOutsideTouchable(false);

		// ARGB 0x33000000 is black at alpha 51 of 255, about 20 percent, dimming the screen behind
		// the content.
		ColorDrawable dw = new ColorDrawable(0x33000000);
		popup.setBackgroundDrawable(dw);

		// Centred in the window of anchor, which supplies the window to attach to.
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Shares one AlphaAnimation between both views; fillAfter keeps them at full opacity once it
	 * ends.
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
	 * Each button press calls exactly one of these, with the clicked view, and then the dialog
	 * closes.
	 */
	public interface PrivacyListener {

		void onAgree(View v);

		void onRefuse(View v);

	}

}
