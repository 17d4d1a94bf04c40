/*
 * Posts an order's payment details to a remote endpoint on a background task and hands the
 * server's reply to a callback. Callers fill the device id, order number and optional wxUnid
 * through the setters, then call submit. The fields are read inside doInBackground, so the request
 * uses whatever values they hold when the task runs.
 */
package app.payment;

import android.text.TextUtils;

import app.context.AppContextHolder;
import app.util.Logger;

import lib.common.core.util.analytics.AnalyticsService;
import lib.common.core.util.analytics.ResultCallback;
import lib.common.core.util.task.BackgroundTask;
import lib.common.core.util.task.TaskManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交支付信息
 */
public class PayInfoSubmitter {

	private String wxUnid;
	private String orderNumber;
	private String deviceId;

	public void submit(final ResultCallback resultCallback) {

		final AnalyticsService analytics = AppContextHolder.getContext().getService(AnalyticsService.class);

		AppContextHolder.getContext().getService(TaskManager.class).execute(new BackgroundTask<String>() {

			@Override
			protected String doInBackground() {
				/*
				 * 提交支付信息
				 */
				final String url = "https://service.example/celloplayer/post_payinfo.php";

				Map<String, String> params = new HashMap<>();
				params.put("deviceId", deviceId);

				// wxunid is sent only when wxUnid is non-null and non-empty, while deviceId and
				// orderNumber are always put, even when null.
				if (!TextUtils.isEmpty(wxUnid)) {
					params.put("wxunid", wxUnid);
				}
				params.put("orderNumber", orderNumber);

				String result = analytics.postForString(url, params);

				Logger.log("PostPayDefailInfo " + result);

				return result;
			}

			@Override
			protected void onResult(String result, Throwable error, boolean cancelled) {
				// The callback is optional and receives the reply text and any error; the
				// cancelled flag is not passed on.
				if (resultCallback != null) {
					resultCallback.onResult(result, error);
				}
			}
		});
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setWxUnid(String wxUnid) {
		this.wxUnid = wxUnid;
	}

}
