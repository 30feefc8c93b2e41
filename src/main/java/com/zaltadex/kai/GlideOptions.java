package com.zaltadex.kai;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options, which GlideRequests keeps as its stored options.
 */
public final class GlideOptions extends RequestOptions {
}
