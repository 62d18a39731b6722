package lv.welritor.jubilar.helpers;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module
 */
public class GlideModule extends AppGlideModule {
}
