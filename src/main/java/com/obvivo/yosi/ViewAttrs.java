package com.obvivo.yosi;

/** The attribute arrays that the app's custom views read. */
final class ViewAttrs {

    static final class Styleable {
        /**
         * adjust flags, reference view, width ratio, height ratio: the order of the attrs in
         * res/values/attrs.xml, which AspectRatioImageView reads by index.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
