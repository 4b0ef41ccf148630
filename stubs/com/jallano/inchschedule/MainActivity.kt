// Stand-in for the app's main screen, a Flutter screen that cannot be had here: the launcher
// activity that the widget's tap opens.
package com.jallano.inchschedule

import android.app.Activity

class MainActivity : Activity()
