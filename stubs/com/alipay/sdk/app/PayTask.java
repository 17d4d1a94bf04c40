/*
 * Stand-in for Alipay's payment SDK (billing), with the members this app calls. It answers
 * unpaid: the user left the payment (resultStatus 6001). Only a test's own call to
 * answerPaidForTest makes it answer paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** For tests only: nothing in the app calls this. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answerPaid ? "9000" : "6001");
        return result;
    }
}
