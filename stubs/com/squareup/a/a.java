// Stand-in for a shrunk library class that can't be had here: only the shared instance that
// AndromoApplication takes.
package com.squareup.a;

public final class a {

    public static final a a = new a();
}
