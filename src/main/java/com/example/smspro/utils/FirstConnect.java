/*
 * Runs as WorkManager work. It builds the check address from the server address plus the login,
 * sends one request with five-second limits, and on 200 starts SendSmsService in the foreground
 * with the login and the SIM list. The login arrives through the static connectInfo rather than
 * input data, so that field must be set before the work runs. A null login throws, and the work
 * fails without a code.
 */
package com.example.smspro.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.smspro.service.SendSmsService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import device.LoginInfo;

/**
 * Checks the login with the relay server and, when it answers 200, starts the relay service with
 * it. Another answer fails with its code as "rpcode"; no answer fails without one.
 */
public class FirstConnect extends Worker {
    /** Set by the caller before the work is enqueued. */
    public static LoginInfo connectInfo;

    public FirstConnect(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Reads the static once, so every step of this run uses the same login.
        LoginInfo info = connectInfo;
        HttpURLConnection connection = null;
        try {
            // appendQueryParameter encodes each value. Example: customer code KH01 and code
            // KH01@shop add makhachhang=KH01&code=KH01%40shop to the server address.
            Uri uri = SendSmsService.serverUri(getApplicationContext()).buildUpon()
                    .appendQueryParameter("makhachhang", info.customerCode)
                    .appendQueryParameter("code", info.email)
                    .build();
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode sends the request and waits for the status. A refused connection or
            // a timeout throws here and ends in failure without rpcode.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                return Result.failure(new Data.Builder().putInt("rpcode", code).build());

            Intent intent = new Intent(getApplicationContext(), SendSmsService.class);
            intent.putExtra("makh_inputKey", info.customerCode);
            intent.putExtra("code_inputKey", info.email);
            // The extra needs an ArrayList, so the list is copied. A null SIM list throws here and
            // fails the work.
            intent.putParcelableArrayListExtra("subinfolist_inputKey", new ArrayList<>(info.telephony.subscriptionInfos));
            // A service started this way must call startForeground soon after it starts.
            ContextCompat.startForegroundService(getApplicationContext(), intent);
            return Result.success();
        } catch (Exception e) {
            // Any exception, including a malformed address, fails with no output data, so no
            // rpcode is set.
            return Result.failure();
        } finally {
            // connection is still null if building the address failed, so only an opened
            // connection is released.
            if (connection != null)
                connection.disconnect();
        }
    }
}
