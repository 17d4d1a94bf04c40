/*
 * Holds a device id, an optional wxunid and an order number, and on save sends them as request
 * parameters to a fixed endpoint from a background step. Setters must run before that step
 * executes, because the fields are read when the parameter map is built, not when save is called.
 */
package com.evtavan.celloplayer.pay.bean;

import android.text.TextUtils;

import com.evtavan.celloplayer.d.c_2;
import com.evtavan.celloplayer.e.e_2;
import com.evtavan.celloplayer.e.m.d_2;

import java.util.HashMap;
import java.util.Map;

public class PayDefailInfo {
    private static final String PAY_URL = "https://www.service.example/player/post_payinfo.php";

    private String device;
    private String wxUnid;
    private String orderNumber;

    public String getDevice() {
        return device;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void save(d_2 callback) {
        com.evtavan.celloplayer.e.m.a_2 network = c_2.a().f(com.evtavan.celloplayer.e.m.a_2.class);
        // Posts the payment details in the background and reports the result to the callback
        c_2.a().f(com.evtavan.celloplayer.e.o.c_2.class).b(new com.evtavan.celloplayer.e.o.a_2<String>() {
            @Override
            protected void c(String string, Throwable throwable, boolean b) {
                // A null callback is allowed and the result is then dropped; the third boolean
                // argument is never passed on.
                if (null != callback) {
                    callback.a(string, throwable);
                }
            }

            @Override
            protected String a() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", device);
                // A null or empty wxunid is left out of the map, while device and orderNumber are
                // always put in, even when null.
                if (!TextUtils.isEmpty(wxUnid)) {
                    params.put("wxunid", wxUnid);
                }
                params.put("orderNumber", orderNumber);
                String response = network.c(PAY_URL, params);
                e_2.a("PostPayDefailInfo " + response);
                return response;
            }
        });
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setWxUnId(String wxUnId) {
        wxUnid = wxUnId;
    }
}
