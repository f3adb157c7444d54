/*
 * Caches a row's ImageView so a recycled view skips the lookup.
 */
package net.zalsano.pipphoto;

import android.widget.ImageView;

class StickerHolder {
    ImageView imageView;
}
