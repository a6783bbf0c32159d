/*
 * A single shared instance, reached only through Holder.INSTANCE.
 */
package com.obvivo.yosi;

/** The session's shared instance, made at startup by AndromoApplication. */
final class AppSession {

    static final class Holder {
        static final AppSession INSTANCE = new AppSession();
    }
}
