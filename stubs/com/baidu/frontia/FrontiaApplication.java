/* Stand-in for the push/cloud library's Application base class; the library needs no set-up here. */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
