package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.zaltadex.kai.GlideRequests;
import com.zaltadex.kai.MyGlideApp;

import java.util.Collections;
import java.util.Set;

/**
 * The glue that Glide's annotation processor would write for {@link MyGlideApp}: Glide finds it by
 * name and asks it for the app's module settings and for {@link GlideRequests}.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyGlideApp appGlideModule = new MyGlideApp();

    /**
     * Glide builds this class by reflection with a Context argument, so the constructor keeps this
     * signature even though it uses the context for nothing.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // Nothing is excluded, so any module found through manifest parsing stays in use when that
        // parsing is on.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every RequestManager Glide hands out is then a GlideRequests; MainActivityTest checks
        // that Glide.with returns one.
        return GlideRequests::new;
    }
}
