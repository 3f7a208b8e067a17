/*
 * Static event hooks for the app. problem assembles a string map describing a reported problem,
 * while the other hooks accept event details and run no code.
 */
package com.garleria.vpn.utils;

import android.app.Application;

import com.garleria.vpn.AppObj;

import java.util.Date;
import java.util.HashMap;

public class EventLogger {
    public static void problem(String... info) {
        // Each call builds a fresh map with the current date, a fixed version string, the device
        // description and, when a user is stored, that user's email.
        HashMap<String, String> eventsMap = new HashMap<>();
        eventsMap.put("date", new Date().toString());
        eventsMap.put("version", "2.2.45");
        eventsMap.put("device_info", DeviceInformation.getDeviceInfo(AppObj.getGlobalContext()).toString());

        if (UserManagement.getCurrentUser() != null) {
            eventsMap.put("current_user", UserManagement.getCurrentUser().email);
        }

        // Extra strings are keyed by their position, so problem("timeout", "retry") adds
        // event#0=timeout and event#1=retry. With no arguments, only the base entries remain.
        for (int i = 0; i < info.length ; i++) {
            eventsMap.put("event#" + i, info[i]);
        }
    }

    public static void completeRegistration() {
    }

    public static void completeLogin()  {
    }

    public static void init(Application app) {
    }

    public static void openScreen(String name) {
    }

    public static void vpnSelected(String countryCode)  {
    }

    public static void vpnStatusChanged(String status)  {
    }

    public static void buttonClicked(String btnName)   {
    }

    public static void setUser(String userId, String userEmail) {
    }

    public static void sharedApp() {
    }

    public static void secondAppOpen() {
    }

    public static void messageShownToUser(String message) {
    }

    public static void autoBootDialog(boolean showed) {
    }

    public static void billingNotAvailable()  {
    }

    public static void fireBillingUnavailable(String localizedISO)  {
    }

    public static void userStartTrial(String userID, String email)  {
    }
}
