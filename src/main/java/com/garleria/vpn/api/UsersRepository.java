/*
 * Wraps the backend's user-account calls. Each method builds a fresh UserApi Retrofit service
 * through ApiClient and returns its Observable. It adds this device's id and, for account-bound
 * calls, the stored user's token. For TV sign-in, generateEmail and generatePassword derive fixed
 * credentials from the device id, so repeated calls on one device give the same pair.
 */
package com.garleria.vpn.api;

import android.content.Context;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.api.beans.UserResponse;
import com.garleria.vpn.tv.api.ExistsResponse;
import com.garleria.vpn.tv.api.UserApi;
import com.garleria.vpn.utils.DeviceInformation;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.utils.VersionUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import io.reactivex.Observable;

/**
 * Accounts on the backend. Calls that need a signed-in user send the stored user's token.
 */
public class UsersRepository {

    private static UsersRepository instance;

    /**
     * Created on the first call and reused after that.
     */
    public static UsersRepository getInstance() {
        if (instance == null) {
            instance = new UsersRepository();
        }
        return instance;
    }

    /**
     * The account of this device (TVs sign in without typing): the same on every call.
     */
    public static String generateEmail() {
        return "tv-" + DeviceInformation.getDeviceId(AppObj.getGlobalContext()) + "@vpn-service.example";
    }

    public static String generatePassword() {
        try {
            // Hashes the generated email followed by the package name with SHA-256.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (generateEmail() + AppObj.getGlobalContext().getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder password = new StringBuilder();
            // The first 12 digest bytes become 24 lowercase hex characters. %02x prints a byte as
            // two unsigned digits, so -1 gives "ff".
            for (int i = 0; i < 12; i++) {
                password.append(String.format(Locale.ROOT, "%02x", digest[i]));
            }
            return password.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public Observable<ExistsResponse> exists(String email) {
        return userApi().exists(email);
    }

    public Observable<UserResponse> login(String email, String password) {
        return userApi().login(email, password, deviceId());
    }

    /**
     * subExpire is in seconds; purchaseData is "-" when there is no purchase.
     */
    public Observable<UserResponse> registerManual(String email, String password, long subExpire, String purchaseData) {
        Context context = AppObj.getGlobalContext();
        // The name is the part before '@': "ann@host" gives "ann". Without an '@', indexOf returns
        // -1, Math.max raises it to 0, and the name is empty. The registration time is sent in
        // seconds.
        return userApi().registerManual(email, email.substring(0, Math.max(0, email.indexOf('@'))), password,
                deviceId(), DeviceInformation.getDeviceInfo(context).toString(), purchaseData,
                System.currentTimeMillis() / 1000, subExpire,
                VersionUtils.isAndroidTV() ? "androidtv" : "android", "110");
    }

    public Observable<String> resetPassword(String email) {
        return userApi().resetPassword(email);
    }

    public Observable<UserResponse> updatePayment(String originalJson, String sku, long paymentDate) {
        return userApi().updatePaymentSku(token(), originalJson, sku, paymentDate);
    }

    public Observable<UserResponse> updatePaymentWithExpire(String purchaseData, long subExpire) {
        return userApi().updatePayment(token(), purchaseData, subExpire);
    }

    public Observable<UserResponse> validateUser() {
        return userApi().validateUser(token());
    }

    private static UserApi userApi() {
        return ApiClient.createRetrofitService(UserApi.class);
    }

    private static String deviceId() {
        return DeviceInformation.getDeviceId(AppObj.getGlobalContext());
    }

    /** The stored user's token, empty when there is none. */
    static String token() {
        UserBean user = UserManagement.getCurrentUser();
        // When nobody is signed in, account-bound calls send an empty token.
        return user == null || user.token == null ? "" : user.token;
    }
}
