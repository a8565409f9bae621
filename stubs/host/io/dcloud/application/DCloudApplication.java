package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's application class: a plain Application.
 */
public class DCloudApplication extends Application {
}
