package com.zenmevik.gematakbirremix;

/**
 * Resource ids that the library views read, under the names they use.
 */
final class LibraryResources {

    static final class Styleable {

        /**
         * fitMode, heightRatio, parentId and widthRatio, at indices 0 to 3.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
