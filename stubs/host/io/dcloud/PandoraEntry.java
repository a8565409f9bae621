package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's entry activity, which the real host provides and which runs
 * the app's script pages. Here it is a plain activity, so that the splash has something to start.
 */
public class PandoraEntry extends Activity {
}
