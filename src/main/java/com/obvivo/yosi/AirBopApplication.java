package com.obvivo.yosi;

import android.app.Application;

/** Base application that AndromoApplication builds on. */
public class AirBopApplication extends Application {
}
