package lv.welritor.jubilar.helpers;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type, which GlideRequests keeps its default options in.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
