package com.zaltadex.kai;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The application's {@link AppGlideModule}; it lets Glide generate the app's request API
 * ({@link GlideRequests}, {@link GlideRequest}).
 */
@GlideModule
public class MyGlideApp extends AppGlideModule {

}
